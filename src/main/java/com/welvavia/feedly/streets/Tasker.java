/*
 * Process-wide thread pool shared by the services; it is created on the first getInstance and
 * names its own daemon threads.
 */
package com.welvavia.feedly.streets;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Tasker implements ThreadFactory {
    static Tasker INSTANCE;
    final ThreadPoolExecutor fPool;
    static int fThreadId = 0;

    private Tasker() {
        // Because the queue is unbounded, at most the 3 core threads run and further tasks wait in
        // FIFO order.
        this.fPool = new ThreadPoolExecutor(3, 6, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        fPool.setThreadFactory(this);
    }

    public static Tasker getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new Tasker();
        }
        return INSTANCE;
    }

    public void execute(Runnable r) {
        this.fPool.execute(r);
    }

    public ThreadPoolExecutor pool() {
        return this.fPool;
    }

    @Override
    public Thread newThread(Runnable r) {
        fThreadId++;
        Thread t = new Thread(r);
        t.setName("streets#" + fThreadId);
        // Daemon threads do not keep the process alive, and each thread gets an increasing
        // streets# name.
        t.setDaemon(true);
        return t;
    }
}
