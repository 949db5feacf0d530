package com.zalnoren.util.common;

/**
 * Thread helpers.
 */
public class ThreadUtils {

    private ThreadUtils() {
    }

    /**
     * Base class for threads that keep thread specific state in their own fields.
     */
    public static class ThreadTSS extends Thread {

        /**
         * @param group  the thread group, or null for the current one
         * @param target the runnable, or null when the subclass overrides run()
         * @param name   the thread name
         */
        public ThreadTSS(ThreadGroup group, Runnable target, String name) {
            super(group, target, name);
        }
    }
}
