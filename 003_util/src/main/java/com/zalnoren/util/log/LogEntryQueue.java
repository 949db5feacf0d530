package com.zalnoren.util.log;

/**
 * Bounded queue of log entries. When it is full, put() drops and releases the oldest entry.
 * Callers synchronize on the queue.
 */
public class LogEntryQueue {

    private final LogEntry[] entries;
    private int head;
    private int size;

    /**
     * @param capacity the most entries kept (at least 1)
     */
    public LogEntryQueue(int capacity) {
        entries = new LogEntry[Math.max(1, capacity)];
    }

    /**
     * Adds an entry at the end.
     *
     * @param entry the entry
     */
    public void put(LogEntry entry) {
        if (size == entries.length) {
            entries[head].release();
            entries[head] = entry;
            head = (head + 1) % entries.length;
        } else {
            entries[(head + size++) % entries.length] = entry;
        }
    }

    /**
     * @return the number of queued entries
     */
    public int size() {
        return size;
    }

    /**
     * Empties the queue.
     *
     * @return the queued entries, oldest first
     */
    public LogEntry[] flushAndGet() {
        LogEntry[] result = new LogEntry[size];
        for (int i = 0; i < size; i++) {
            int j = (head + i) % entries.length;
            result[i] = entries[j];
            entries[j] = null;
        }
        head = 0;
        size = 0;
        return result;
    }
}
