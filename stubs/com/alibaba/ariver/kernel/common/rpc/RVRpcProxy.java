// Stand-in for the container host: the RPC proxy the bundle gives the host.
package com.alibaba.ariver.kernel.common.rpc;

public interface RVRpcProxy {
}
