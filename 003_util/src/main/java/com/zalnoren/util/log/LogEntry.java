package com.zalnoren.util.log;

/**
 * One log message. Entries are reused: release() returns an entry to a small pool.
 */
public class LogEntry {

    private static final LogEntry[] pool = new LogEntry[32];
    private static int pooled;

    /** The level, e.g. Logger.ERROR (1). */
    public int level;
    /** The message. */
    public String message;
    /** The cause, or null. */
    public Throwable throwable;
    /** The time in milliseconds, set by LogFormatter.preprocess. */
    public long time;

    static LogEntry get(int level, String message, Throwable throwable) {
        LogEntry e = null;
        synchronized (pool) {
            if (pooled > 0) {
                e = pool[--pooled];
                pool[pooled] = null;
            }
        }
        if (e == null) {
            e = new LogEntry();
        }
        e.level = level;
        e.message = message;
        e.throwable = throwable;
        e.time = 0;
        return e;
    }

    /**
     * Clears this entry and returns it to the pool. The entry must not be used afterwards.
     */
    public void release() {
        message = null;
        throwable = null;
        synchronized (pool) {
            if (pooled < pool.length) {
                pool[pooled++] = this;
            }
        }
    }
}
