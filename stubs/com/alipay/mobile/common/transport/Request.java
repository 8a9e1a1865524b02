// Stand-in for the container host: a transport request.
package com.alipay.mobile.common.transport;

public class Request {
}
