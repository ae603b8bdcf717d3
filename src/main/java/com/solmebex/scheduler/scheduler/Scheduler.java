package com.solmebex.scheduler.scheduler;

/**
 * 调度器接口: named tasks are submitted now or after a delay, and cancelled by their id.
 */
public interface Scheduler {
    void submit(String taskId, Runnable runnable);

    void submit(String taskId, long delay, Runnable runnable);

    void cancel(String taskId);

    void cancelAll();
}
