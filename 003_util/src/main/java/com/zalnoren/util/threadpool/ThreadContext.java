package com.zalnoren.util.threadpool;

/**
 * Marks a thread that runs jobs in the context of the code that handed them over.
 */
public interface ThreadContext {
}
