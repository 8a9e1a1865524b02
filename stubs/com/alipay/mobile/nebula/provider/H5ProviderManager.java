// Stand-in for the container host: finds the host's providers by name.
package com.alipay.mobile.nebula.provider;

public interface H5ProviderManager {
    <T> T getProvider(String name);
}
