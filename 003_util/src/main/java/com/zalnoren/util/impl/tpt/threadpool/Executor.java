package com.zalnoren.util.impl.tpt.threadpool;

/**
 * Marks a pooled worker thread of the thread pool manager.
 */
public interface Executor {
}
