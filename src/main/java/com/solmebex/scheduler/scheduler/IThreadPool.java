/*
 * Declares handing a Runnable to a pool to run. SingleThreadPool implements it.
 */
package com.solmebex.scheduler.scheduler;

/**
 * 线程池接口
 */

public interface IThreadPool {
    void submit(Runnable runnable);
}
