// Stand-in for the container host: the extension point told of every request's answer.
package com.alibaba.ariver.engine.api.point.network;

import com.alibaba.fastjson.JSONObject;

public interface HttpRequestResponseHandlePoint {
    void onHandleResponse(String url, String body, JSONObject extInfo);
}
