/*
 * Holds the task given at construction; execute passes that same task to the subclass's onExecute.
 */
package com.alipay.android.phone.wallet.aompnetwork.prefetch.task;

public abstract class Executor {
    private TaskImpl task;

    public Executor(TaskImpl task) {
        this.task = task;
    }

    public void execute() {
        onExecute(task);
    }

    public abstract void onExecute(TaskImpl task);
}
