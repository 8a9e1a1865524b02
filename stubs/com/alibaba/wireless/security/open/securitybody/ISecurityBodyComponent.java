// Stand-in for the container host: gives the security token of the device.
package com.alibaba.wireless.security.open.securitybody;

import com.alibaba.wireless.security.open.SecException;

import java.util.HashMap;

public interface ISecurityBodyComponent {
    String getSecurityBodyDataEx(String a, String b, String c, HashMap<String, String> d, int level, int e) throws SecException;
}
