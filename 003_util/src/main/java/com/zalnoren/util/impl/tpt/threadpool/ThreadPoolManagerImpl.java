package com.zalnoren.util.impl.tpt.threadpool;

/**
 * Hands out executors, reusing the idle ones that finished a job.
 */
public class ThreadPoolManagerImpl {

    /**
     * Idle executors; an executor that the pool refuses, or that finds no pool, ends.
     */
    static ObjectPool threadPool = new ObjectPool(10);

    private ThreadPoolManagerImpl() {
    }

    /**
     * Takes a live idle executor from the pool, or starts a new one.
     *
     * @return an executor waiting for setRunnable
     */
    public static ExecutorImpl getExecutor() {
        ObjectPool pool = threadPool;
        Object o;
        while (pool != null && (o = pool.getObject()) != null) {
            ExecutorImpl e = (ExecutorImpl) o;
            if (e.isAlive()) {
                return e;
            }
        }
        return new ExecutorImpl();
    }
}
