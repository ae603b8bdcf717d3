/*
 * Runs tasks on a scheduled thread pool and tracks them by string id in tasks, so a caller can
 * replace a task, cancel it or read its remaining delay. Every id-based submit first cancels the
 * task held under that id, then schedules a wrapper from newTask and records its future. One-shot
 * wrappers delete their own entry after running, and latest lets only the most recently submitted
 * wrapper for an id do so. Periodic tasks stay until cancelled. Subclasses supply the pool size
 * and an initialize hook, both called from the constructor.
 */
package com.solmebex.scheduler.scheduler;

import com.solmebex.log.Log;

import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 抽象带调度线程池
 */
public abstract class AbstractScheduler implements Scheduler {
    protected static final String TAG = "ThreadPool";
    /**
     * Maps each id to the future of its pending or running tracked task. Anonymous and Callable
     * submissions never enter it.
     */
    protected final Map<String, Future<?>> tasks = new ConcurrentHashMap<>();
    // The one-shot task last submitted under each id: only it may remove that id's entry.
    private final Map<String, Runnable> latest = new ConcurrentHashMap<>();
    protected ScheduledExecutorService executors;

    protected AbstractScheduler(){
        // Runs inside the superclass constructor, so subclass overrides of getCorePoolSize and
        // initialize execute before subclass field initializers.
        init();
    }

    void init(){
        executors = Executors.newScheduledThreadPool(getCorePoolSize());
        // The hook shuts the pool down when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                destoryThreadPool();
            }
        }));
        initialize();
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

    /**
     * Wraps task so that any Throwable it throws is logged rather than reaching the executor. For
     * a fixed-delay task, an exception that escaped would stop all later runs.
     */
    protected Runnable newTask(final String taskId, final Runnable task, final boolean removeAfterExecute){

        return new Runnable(){

            @Override
            public String toString() {
                // Delegates so that printing the wrapper shows the inner task.
                return task.toString();
            }

            @Override
            public void run() {
                try {
                    task.run();
                } catch (Throwable t){
                    Log.e(TAG, "线程运行错误", t);
                }
                // 匿名任务没有 id，不在任务表中
                if (removeAfterExecute && taskId != null && latest.remove(taskId, this)){
                    tasks.remove(taskId);
                }
            }
        };
    }

    public void submit(String taskId, long delay, Runnable runnable){
        cancel(taskId); // 取消之前的任务
        Runnable task = newTask(taskId, runnable, true);
        // The wrapper is registered before scheduling, so a task that runs at once still finds
        // itself in latest.
        latest.put(taskId, task);
        ScheduledFuture<?> scheduledFuture =  executors.schedule(task, delay, TimeUnit.MILLISECONDS);
        // A future that has already finished or been cancelled is not tracked.
        if (scheduledFuture.isDone() || scheduledFuture.isCancelled()){
            return;
        }
        tasks.put(taskId, scheduledFuture);
        // A task that ran before the put has left latest, and its entry is dropped here.
        if (latest.get(taskId) != task){
            tasks.remove(taskId, scheduledFuture);
        }
    }

    /**
     * Untracked: the returned future is the only handle for cancelling it.
     */
    public <V> ScheduledFuture<V> submitFutrue(long delay,  Callable<V> callable){
        return executors.schedule(callable, delay, TimeUnit.MILLISECONDS);
    }

    public void submit(String taskId, Runnable runnable){
        cancel(taskId);
        Runnable task = newTask(taskId, runnable, true);
        latest.put(taskId, task);
        Future<?> future = executors.submit(task);
        if (future.isDone() || future.isCancelled()){
            return;
        }
        tasks.put(taskId, future);
        if (latest.get(taskId) != task){
            tasks.remove(taskId, future);
        }
    }
    
    /**
     * taskId stays null, so the task is not tracked and null is returned.
     */
    public String submit(Runnable runnable){
        String taskId = null;
        executors.submit(newTask(taskId, runnable, true));
        return taskId;
    }

    public String submit(long delay, Runnable runnable){
        String taskId = UUID.randomUUID().toString();
        submit(taskId, delay, runnable);
        return taskId;
    }

    public String submit(Date date, Runnable runnable){
        String taskId = UUID.randomUUID().toString();
        submit(taskId, date, runnable);
        return taskId;
    }

    /**
     * A date in the past or now gives delay 0, and a date 1500 ms ahead gives 1500.
     */
    public void submit(String taskId, Date date, Runnable runnable){
        Date current = new Date();
        long interval = 0L;
        if (current.before(date)){
            interval = date.getTime() - current.getTime();
        }
        submit(taskId, interval, runnable);
    }

    public String submit(Date date, long period, Runnable runnable){
        Date current = new Date();
        long interval = 0L;
        if (current.before(date)){
            interval = date.getTime() - current.getTime();
        }
        return submit(interval, period, runnable);
    }

    public String submit(long delay, long period, Runnable runnable){
        String taskId = UUID.randomUUID().toString();
        submit(taskId, delay, period, runnable);
        return taskId;
    }

    public void submit(String taskId, Date date, long period, Runnable runnable){
        Date current = new Date();
        long interval = 0L;
        if (current.before(date)){
            interval = date.getTime() - current.getTime();
        }
        submit(taskId, interval, period, runnable);
    }

    /**
     * Fixed delay counts from the end of one run to the start of the next: with delay 0, period
     * 1000 and runs of 300 ms, runs start at 0, 1300 and 2600 ms. The task is not entered in
     * latest, and its entry stays until it is cancelled.
     */
    public void submit(String taskId, long delay, long period, Runnable runnable){
        cancel(taskId);
        Runnable task = newTask(taskId, runnable, false);
        ScheduledFuture<?> scheduledFuture =  executors.scheduleWithFixedDelay(task, delay, period,  TimeUnit.MILLISECONDS);
        if (scheduledFuture.isDone() || scheduledFuture.isCancelled()){
            return;
        }

        tasks.put(taskId, scheduledFuture);
    }

    /**
     * cancel(true) also interrupts the task if it is running.
     */
    public void cancel(String taskId){
        if (taskId ==null || !tasks.containsKey(taskId)){
            return;
        }
        Future<?> future = tasks.get(taskId);
        if (future == null){
            return;
        }
        future.cancel(true);
        tasks.remove(taskId);
    }

    public void cancelAll() {
        // ConcurrentHashMap allows removing entries while iterating, and tasks added during the
        // loop may be missed.
        for (String taskId : tasks.keySet()) {
            Future<?> future = tasks.get(taskId);
            if (future == null){
                continue;
            }
            future.cancel(true);
            tasks.remove(taskId);
        }
    }
    
    /**
     * Returns milliseconds until the next run, a negative value once the task is due, or -1 for an
     * unknown id or a future that is not a ScheduledFuture.
     */
    public long getDelay(String taskId){
        if (taskId ==null || !tasks.containsKey(taskId)){
            return -1L;
        }
        Future<?> future = tasks.get(taskId);
        if (future == null) {
            return -1L;
        }
        if (future instanceof ScheduledFuture){
            ScheduledFuture<?> scheduledFuture = (ScheduledFuture) future;
            return scheduledFuture.getDelay(TimeUnit.MILLISECONDS);
        }
        return -1L;
    }
    
    public boolean isContainTask(String taskId){
        return taskId != null? tasks.containsKey(taskId) : false;
    }
    
    /**
     * Read once, in init, to size the pool.
     */
    protected abstract int getCorePoolSize();
    protected abstract String getThreadName();
    protected abstract void initialize();
}
