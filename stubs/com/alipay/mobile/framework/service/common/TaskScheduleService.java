// Stand-in for the container host: hands out the host's thread pools.
package com.alipay.mobile.framework.service.common;

import com.alibaba.ariver.kernel.common.utils.ExecutorUtils;

import java.util.concurrent.ThreadPoolExecutor;

public class TaskScheduleService {

    public enum ScheduleType {
        URGENT
    }

    public ThreadPoolExecutor acquireExecutor(ScheduleType type) {
        return ExecutorUtils.pool("schedule-" + type);
    }
}
