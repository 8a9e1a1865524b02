// Stand-in for the container host: a transport response.
package com.alipay.mobile.common.transport;

public class Response {
}
