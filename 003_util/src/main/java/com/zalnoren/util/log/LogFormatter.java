package com.zalnoren.util.log;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Turns log entries into lines: time, level, message and cause.
 */
public class LogFormatter {

    private static final String[] LEVELS = {"0", "ERROR", "WARNING", "INFO", "DEBUG"};
    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneId.systemDefault());
    private static final String NL = System.lineSeparator();

    /**
     * Called when the logger accepts the entry; records the time, as the entry may be written
     * later.
     *
     * @param entry the entry
     */
    public void preprocess(LogEntry entry) {
        entry.time = System.currentTimeMillis();
    }

    /**
     * @param entry the entry
     * @return one line, e.g. "2024-01-31 12:00:00.000 ERROR message : java.io.IOException: x"
     */
    public String format(LogEntry entry) {
        StringBuilder sb = new StringBuilder(64);
        sb.append(time(entry.time)).append(' ');
        sb.append(entry.level >= 0 && entry.level < LEVELS.length ? LEVELS[entry.level]
                : String.valueOf(entry.level));
        sb.append(' ').append(entry.message);
        if (entry.throwable != null) {
            sb.append(" : ").append(entry.throwable);
        }
        return sb.append(NL).toString();
    }

    /**
     * @return the line that starts a log file
     */
    public String getHeader() {
        return "---- Log opened " + time(System.currentTimeMillis()) + " ----" + NL;
    }

    /**
     * @return the line that ends a log file before it becomes a backup
     */
    public String getFooter() {
        return "---- Log closed " + time(System.currentTimeMillis()) + " ----" + NL;
    }

    private static String time(long millis) {
        return TIME.format(Instant.ofEpochMilli(millis));
    }
}
