package com.zalnoren.util.impl.tpt.threadpool;

/**
 * The factory on whose behalf an executor runs its current job.
 */
public class ThreadPoolFactoryImpl {
}
