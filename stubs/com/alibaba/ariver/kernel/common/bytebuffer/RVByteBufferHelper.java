// Stand-in for the container host: wraps bytes for an arraybuffer answer.
package com.alibaba.ariver.kernel.common.bytebuffer;

import java.nio.ByteBuffer;

public class RVByteBufferHelper {
    public static ByteBuffer wrap(byte[] bytes, int length) {
        return ByteBuffer.wrap(bytes, 0, length);
    }
}
