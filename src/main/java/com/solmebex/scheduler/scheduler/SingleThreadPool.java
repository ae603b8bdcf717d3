/*
 * Lazily created singleton that runs submitted tasks one at a time, in submission order, on a
 * single worker thread.
 */
package com.solmebex.scheduler.scheduler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 单任务线程池
 */

public class SingleThreadPool implements IThreadPool {
    /**
     * volatile lets the unlocked first check in getInstance see only a fully constructed instance.
     */
    private static volatile SingleThreadPool sInstance;

    private ExecutorService mSingleThreadExecutor = null;

    public static SingleThreadPool getInstance() {
        if (sInstance == null) {
            synchronized (SingleThreadPool.class) {
                if (sInstance == null) {
                    sInstance = new SingleThreadPool();
                }
            }
        }
        return sInstance;
    }

    private SingleThreadPool() {
        mSingleThreadExecutor = Executors.newSingleThreadExecutor();
    }

    public void submit(Runnable runnable) {
        mSingleThreadExecutor.submit(runnable);
    }

}
