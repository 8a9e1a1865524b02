// Stand-in for the container host: the kinds of executor the host offers.
package com.alibaba.ariver.kernel.common.service.executor;

public enum ExecutorType {
    URGENT,
    NETWORK
}
