// Stand-in for the container host: config reads, from the shared config store.
package com.alipay.mobile.nebula.provider;

import com.alibaba.fastjson.JSONArray;

public interface H5ConfigProvider {
    String getConfig(String key);

    String getConfigWithProcessCache(String key);

    JSONArray getConfigJSONArray(String key);
}
