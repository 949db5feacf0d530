package com.zalnoren.util.log;

/**
 * Base of the loggers. The logging calls create a LogEntry and hand it to entry().
 */
public abstract class Logger {

    /** Level of errors. */
    public static final int ERROR = 1;
    /** Level of warnings. */
    public static final int WARNING = 2;
    /** Level of information messages. */
    public static final int INFO = 3;
    /** Level of debug messages. */
    public static final int DEBUG = 4;

    /**
     * Whether the settings of this logger may be changed.
     */
    protected boolean mutable = true;

    private final LogFormatter formatter = new LogFormatter();

    /**
     * @return the formatter that turns entries into text
     */
    public LogFormatter getFormatter() {
        return formatter;
    }

    /**
     * Logs an error.
     *
     * @param message the message
     * @param t       the cause, or null
     */
    public void error(String message, Throwable t) {
        entry(LogEntry.get(ERROR, message, t));
    }

    /**
     * Logs a warning.
     *
     * @param message the message
     * @param t       the cause, or null
     */
    public void warning(String message, Throwable t) {
        entry(LogEntry.get(WARNING, message, t));
    }

    /**
     * Logs an information message.
     *
     * @param message the message
     * @param t       the cause, or null
     */
    public void info(String message, Throwable t) {
        entry(LogEntry.get(INFO, message, t));
    }

    /**
     * Logs a debug message.
     *
     * @param message the message
     * @param t       the cause, or null
     */
    public void debug(String message, Throwable t) {
        entry(LogEntry.get(DEBUG, message, t));
    }

    /**
     * Takes over a new entry; it is released once written.
     *
     * @param entry the entry
     */
    protected abstract void entry(LogEntry entry);
}
