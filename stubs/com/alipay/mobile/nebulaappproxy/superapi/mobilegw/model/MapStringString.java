// Stand-in for the container host: a string map as the gateway carries it.
package com.alipay.mobile.nebulaappproxy.superapi.mobilegw.model;

import java.util.List;

public class MapStringString {
    public List<EntryStringString> entries;
}
