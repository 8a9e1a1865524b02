// Stand-in for the container host: a bridge answer; get() is the JSON the page receives.
package com.alibaba.ariver.engine.api.bridge.extension;

import com.alibaba.fastjson.JSONObject;

public class BridgeResponse {
    public static final BridgeResponse SUCCESS = newValue("success", true);
    public static final BridgeResponse INVALID_PARAM = new Error(2, "invalid parameter!");
    public static final BridgeResponse UNKNOWN_ERROR = new Error(3, "unknown error!");

    private final JSONObject data;

    BridgeResponse(JSONObject data) {
        this.data = data;
    }

    public static BridgeResponse newError(int errorCode, String errorMessage) {
        return new Error(errorCode, errorMessage);
    }

    public static BridgeResponse newValue(String key, Object value) {
        JSONObject data = new JSONObject();
        data.put(key, value);
        return new BridgeResponse(data);
    }

    /**
     * Host side: the JSON this answer gives the page.
     */
    public JSONObject get() {
        return new JSONObject(data);
    }

    public static class Error extends BridgeResponse {
        public Error(int errorCode, String errorMessage) {
            super(errorObject(errorCode, errorMessage));
        }

        private static JSONObject errorObject(int errorCode, String errorMessage) {
            JSONObject data = new JSONObject();
            data.put("error", errorCode);
            data.put("errorMessage", errorMessage);
            return data;
        }
    }
}
