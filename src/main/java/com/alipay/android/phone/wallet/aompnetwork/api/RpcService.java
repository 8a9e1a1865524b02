package com.alipay.android.phone.wallet.aompnetwork.api;

/**
 * Sends the RPC of a prefetch task.
 */
public interface RpcService {
    /**
     * One call per task. The success flag and result come back in AOMPRpcResponse.
     */
    AOMPRpcResponse rpcCall(Task task);
}
