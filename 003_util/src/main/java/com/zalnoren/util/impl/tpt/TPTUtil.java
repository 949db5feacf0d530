package com.zalnoren.util.impl.tpt;

import com.zalnoren.util.log.AsyncLogger;
import com.zalnoren.util.log.Logger;

/**
 * Settings and the per-thread context of the thread pool.
 */
public class TPTUtil {

    private static final ThreadLocal<String> context = new ThreadLocal<String>();

    /**
     * Whether executors name their threads after their state and job.
     */
    public static boolean useNames = true;

    /**
     * The context that executors return to after each job.
     */
    public static String myContext = "ThreadPool";

    /**
     * The logger for failed jobs, or null to drop the errors.
     */
    public static Logger log = AsyncLogger.getInstance();

    private TPTUtil() {
    }

    /**
     * Sets the context of the current thread.
     *
     * @param name the context name
     */
    public static void switchToContext(String name) {
        context.set(name);
    }

    /**
     * @return the context of the current thread, or null if none was set
     */
    public static String currentContext() {
        return context.get();
    }
}
