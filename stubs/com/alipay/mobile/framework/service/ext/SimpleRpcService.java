// Stand-in for the container host: sends one RPC by its operation type.
package com.alipay.mobile.framework.service.ext;

import java.util.Map;

public interface SimpleRpcService {
    String executeRPC(String operationType, String requestData, Map<String, String> extHeaders);

    byte[] executeRPC(String operationType, byte[] requestData, Map<String, String> extHeaders);
}
