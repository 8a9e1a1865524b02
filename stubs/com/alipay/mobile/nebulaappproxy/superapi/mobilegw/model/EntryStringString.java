// Stand-in for the container host: one key and value of a gateway map.
package com.alipay.mobile.nebulaappproxy.superapi.mobilegw.model;

public class EntryStringString {
    public String key;
    public String value;
}
