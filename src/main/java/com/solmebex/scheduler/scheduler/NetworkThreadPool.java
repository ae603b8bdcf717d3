/*
 * Eager singleton scheduler with 12 core threads, whose implicit super() call builds the executor
 * through AbstractScheduler.init. Its cancel and cancelAll behave the same as the inherited ones.
 */
package com.solmebex.scheduler.scheduler;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * 网络线程池
 */

public class NetworkThreadPool extends AbstractScheduler {
    private static NetworkThreadPool instance = new NetworkThreadPool();

    private NetworkThreadPool() {
    }

    public static NetworkThreadPool getInstance() {
        return instance;
    }

    @Override
    public int getCorePoolSize() {
        return 12;
    }


    @Override
    protected String getThreadName() {
        return "processThread";
    }

    @Override
    protected void initialize() {

    }

    public ScheduledThreadPoolExecutor getExecutor() {
        // The cast relies on init creating the executor with Executors.newScheduledThreadPool,
        // which yields a ScheduledThreadPoolExecutor.
        return (ScheduledThreadPoolExecutor) executors;
    }

    @Override
    public void cancel(String taskId) {
        if (taskId == null || !tasks.containsKey(taskId)) {
            return;
        }
        Future<?> future = tasks.get(taskId);
        if (future == null) {
            return;
        }
        // Interrupts the task if it is running, then drops its entry either way.
        future.cancel(true);
        tasks.remove(taskId);
    }

    @Override
    public void cancelAll() {
        for (String taskId : tasks.keySet()) {
            Future<?> future = tasks.get(taskId);
            if (future == null) {
                continue;
            }
            future.cancel(true);
            tasks.remove(taskId);
        }
    }

}
