// Stand-in for the container host: start-up pipeline control; start and end do nothing here.
package com.alipay.mobile.framework.pipeline;

public class TaskControlManager {
    private static final TaskControlManager INSTANCE = new TaskControlManager();

    public static TaskControlManager getInstance() {
        return INSTANCE;
    }

    public void start() {
    }

    public void end() {
    }
}
