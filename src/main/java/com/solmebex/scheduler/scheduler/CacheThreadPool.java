/*
 * Eager singleton holding one cached thread pool, built in the private constructor and shut down
 * by a JVM shutdown hook. Tasks submitted here are not tracked and cannot be cancelled by id.
 */
package com.solmebex.scheduler.scheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 缓存线程池
 */
public class CacheThreadPool {
    private static CacheThreadPool instance = new CacheThreadPool();
    private static ExecutorService executors;

    private CacheThreadPool(){
        init();
    }

    public static CacheThreadPool newInstance(){
        return instance;
    }

    void init(){
        // With no core threads and a SynchronousQueue, each task goes straight to an idle thread
        // or a new one, up to 20 per processor (80 on 4 processors). Beyond that, the default
        // policy throws RejectedExecutionException. A keep-alive of 0 ends idle threads at once.
        executors = new ThreadPoolExecutor(0, Runtime.getRuntime().availableProcessors() * 20, 0L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new ThreadFactory() {

            AtomicInteger sn = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
                // Threads join the security manager's group when one is set, and otherwise the
                // creating thread's group.
                SecurityManager s = System.getSecurityManager();
                ThreadGroup group = s != null ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();

                Thread t = new Thread(group, r);
                // Names count up from 1 over the life of the pool.
                t.setName("imageLoader - " + sn.incrementAndGet());
                return t;
            }
        });
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                destoryThreadPool();
            }
        }));
    }

    public void destoryThreadPool(){
        try {
            // No new tasks, then up to 500 ms for those queued or running to finish.
            executors.shutdown();
            executors.awaitTermination(500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    public void submit(Runnable runnable){
        executors.submit(runnable);
    }

    public <V> Future<V> submitFutrue(Callable<V> callable){
        return executors.submit(callable);
    }

}
