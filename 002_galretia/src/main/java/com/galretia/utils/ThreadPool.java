package com.galretia.utils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Small pool of daemon threads running short background tasks (icon loading...).
 */
public class ThreadPool {

    /** number of threads of the pool */
    private static final int POOLSIZE = 4;
    /** seconds an idle thread is kept */
    private static final int KEEPALIVE = 10;

    private final ThreadPoolExecutor executor;

    public ThreadPool() {
        executor = new ThreadPoolExecutor(POOLSIZE, POOLSIZE, KEEPALIVE, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, "ThreadPool");
                        t.setDaemon(true);
                        return t;
                    }
                });
        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * Run a task on a thread of the pool (queued when all threads are busy).
     */
    public void execute(Runnable task) {
        executor.execute(task);
    }
}
