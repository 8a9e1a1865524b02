// Stand-in for the container host: the signed-in user; the host registers one only when a user is signed in.
package com.alipay.mobile.nebula.provider;

public interface H5LoginProvider {
    String getUserId();
}
