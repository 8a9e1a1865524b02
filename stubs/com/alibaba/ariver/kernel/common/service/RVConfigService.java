// Stand-in for the container host: config reads, from the shared config store.
package com.alibaba.ariver.kernel.common.service;

public interface RVConfigService {
    String getConfigWithProcessCache(String key, String defaultValue);
}
