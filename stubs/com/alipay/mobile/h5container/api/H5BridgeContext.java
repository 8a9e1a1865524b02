// Stand-in for the container host: where a plugin sends the answer to an event.
package com.alipay.mobile.h5container.api;

import com.alibaba.fastjson.JSONObject;

public interface H5BridgeContext {
    boolean sendBridgeResult(JSONObject result);

    boolean sendError(H5Event event, H5Event.Error error);

    boolean sendError(int error, String errorMessage);
}
