package com.zalnoren.util.log;

import java.io.PrintStream;

/**
 * Queues log entries and writes them from a daemon thread. Writing happens when timeThreshold ms
 * pass or when more than entriesThreshold entries are queued.
 */
public class AsyncLogger extends Logger implements Runnable {

    private final LogEntryQueue queue;
    private boolean running;
    private boolean waiting;
    private long timeThreshold;
    private int entriesThreshold;
    private Thread thread;
    private static AsyncLogger instance;
    Runnable callback;
    
    /**
     * Lazily created shared instance. close() ignores it.
     */
    public static synchronized AsyncLogger getInstance() {
        if (instance == null) {
            instance = new AsyncLogger();
        }
        return instance;
    }
    
    public AsyncLogger() {
        this(512);
    }

    public AsyncLogger(int queueSize) {
        this(queueSize, "[Logger] Console Output");
    }
    
    public AsyncLogger(int queueSize, String threadName) {
        this(queueSize, threadName, true);
    }
    
    /**
     * With useThread false no thread is started, and entries are written only by explicit flush()
     * or close().
     */
    public AsyncLogger(int queueSize, String threadName, boolean useThread) {
        queue = new LogEntryQueue(queueSize);
        running = true;
        if (useThread) {
            /*
             * Create a daemon Thread with MIN_PRIORITY and start the logger
             * thread
             */
            thread = new Thread(this, threadName);
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Waits on the queue and then flushes outside the lock, so printing never blocks entry(). A
     * timeThreshold of 0 makes wait() block until notified.
     */
    public final void run() {
        while (true) {
            synchronized (queue) {
                // After close the loop keeps releasing the lock until close()'s flush has drained
                // the queue, then returns.
                if (!running) {
                    if (queue.size() == 0) {
                        // the logger is closed and the queue is flushed
                        return;
                    }
                    // the remaining entries are flushed by close()
                    continue;
                } else {
                    // waiting lets the setters and entry() skip notify when the thread is busy
                    // flushing.
                    waiting = true;
                    try {
                        queue.wait(timeThreshold);
                    } catch (InterruptedException ie) {
                        // ignore
                    }
                    waiting = false;
                }
            }
            flush();
        }
    }
    
    /**
     * Closes this logger. Example: flush() and also any thread
     * operations and cleanup operations such as closing opened files,
     * release other resources, etc.
     */
    public void close() {
        // the logger that was opened as singleton cannot be closed
        if (this == instance) {
            return;
        }
        // running is cleared first so entry() drops new entries. Then the queue is flushed and
        // run() is woken so it finds the queue empty and returns. The join waits at most one
        // minute.
        if (running) {
            running = false;
            flush();
            synchronized (queue) {
                queue.notifyAll();  //notify run()
            }
            if (thread != null) {
                try {
                    thread.join(60000);   //signal and wait for the thread to die
                } catch (Throwable t) {
                    //don't care if interrupted
                }
            }
        }
    }
    
    public long getTimeThreshold() {
        return timeThreshold;
    }
    
    /**
     * Specifies the maximum time interval between two sequential flushes.
     * It can be used in cases when the number of the accumulated log entries
     * is insufficient whereby the log can be never flush.
     * Setting this threshold overrides any previous values and has
     * immediate effect.
     * 
     * @param timeThreshold the new time interval in milliseconds
     */
    public void setTimeThreshold(long timeThreshold) {
        // Waking the waiting thread makes the new interval apply from its next wait.
        if (mutable && timeThreshold != this.timeThreshold) {
            this.timeThreshold = timeThreshold;
            synchronized (queue) {
                if (waiting) {      // the thread is waiting?
                    queue.notifyAll();
                }
            }
        }
    }

    public int getEntriesThreshold() {
        return entriesThreshold;
    }

    
    /**
     * Specifies the maximum number of accumulated log entries. It can be used
     * in cases when the accumulated log entries are too many and the buffer
     * size must been newly claimed.
     * Setting this threshold overrides any previous values and has
     * immediate effect.
     * 
     * @param entriesThreshold the new number of accumulated log entries
     */
    public void setEntriesThreshold(int entriesThreshold) {
        if (mutable && entriesThreshold != this.entriesThreshold) {
            this.entriesThreshold = entriesThreshold;
            synchronized (queue) {
                if (waiting) {   // the thread is waiting?
                    queue.notifyAll();
                }
            }
        }
    }
    
    public void setCallback(Runnable callback) {
        this.callback = callback;
    }
    
    protected void entry(LogEntry entry) {
        synchronized (queue) {
            if (running) {
                getFormatter().preprocess(entry);
                queue.put(entry);
                // The thread is woken early only once the count exceeds the threshold, e.g. on the
                // 101st entry for a threshold of 100.
                if (waiting && queue.size() > entriesThreshold) {
                    queue.notifyAll();
                }
            }
        }
        // The callback runs outside the lock, also when the entry was dropped because the logger
        // is closed.
        if (callback != null) {
            callback.run();
        }
    }
    
    protected void print(LogEntry entry) {
        // Errors go to System.err, all other levels to System.out.
        PrintStream out = entry.level == ERROR ? System.err : System.out;
        out.print(getFormatter().format(entry));
    }
    
    public void flush() {
        LogEntry[] entries;
        synchronized (queue) {
            // The snapshot is taken under the lock; printing happens outside it.
            entries = queue.flushAndGet();
        }
        
        int size = entries.length;
        for (int i = 0; i < size; i++) {
            LogEntry le = entries[i];
            if (le != null) {
                // A failing print does not stop the remaining entries, and every entry is
                // released.
                try {
                    print(le);
                } catch (Throwable t) {
                    // ignore
                }
                le.release();
            }
        }
        if (size > 0) {
            flushStreams();
        }
    }
    
    /**
     * Hook for subclasses; this class has no stream to flush.
     */
    protected void flushStreams() {
    }
}
