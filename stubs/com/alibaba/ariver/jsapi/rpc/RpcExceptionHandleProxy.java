// Stand-in for the container host: the host's handler of RPC errors; none is set here.
package com.alibaba.ariver.jsapi.rpc;

public interface RpcExceptionHandleProxy {
}
