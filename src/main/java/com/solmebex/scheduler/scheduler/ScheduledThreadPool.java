/*
 * Eager singleton scheduler that keeps every AbstractScheduler behaviour unchanged and is sized
 * from the processor count.
 */
package com.solmebex.scheduler.scheduler;

import java.util.concurrent.ScheduledThreadPoolExecutor;

public class ScheduledThreadPool extends AbstractScheduler{
    private static ScheduledThreadPool instance = new ScheduledThreadPool();

    private ScheduledThreadPool(){
    }

    public static ScheduledThreadPool getInstance(){
        return instance;
    }

    @Override
    public int getCorePoolSize() {
        // Two threads per processor plus one, so 4 processors give 9 threads.
        return Runtime.getRuntime().availableProcessors() * 2 + 1;
    }

    @Override
    protected void initialize() {

    }

    public ScheduledThreadPoolExecutor getExecutor(){
        // The cast relies on Executors.newScheduledThreadPool returning a
        // ScheduledThreadPoolExecutor.
        return (ScheduledThreadPoolExecutor)executors;
    }

    @Override
    protected String getThreadName() {
        return "processThread";
    }
}
