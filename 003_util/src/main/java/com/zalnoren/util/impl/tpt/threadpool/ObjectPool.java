package com.zalnoren.util.impl.tpt.threadpool;

import java.util.ArrayDeque;

/**
 * Keeps up to a fixed number of idle objects for reuse.
 */
public class ObjectPool {

    private final ArrayDeque<Object> idle = new ArrayDeque<Object>();
    private final int size;

    /**
     * @param size the most objects the pool keeps
     */
    public ObjectPool(int size) {
        this.size = size;
    }

    /**
     * Offers an idle object to the pool.
     *
     * @param o the object
     * @return true if the pool keeps it, false if the pool is full
     */
    public synchronized boolean releaseObject(Object o) {
        if (idle.size() >= size) {
            return false;
        }
        idle.push(o);
        return true;
    }

    /**
     * Takes the most recently released object out of the pool.
     *
     * @return the object, or null if the pool is empty
     */
    public synchronized Object getObject() {
        return idle.poll();
    }
}
