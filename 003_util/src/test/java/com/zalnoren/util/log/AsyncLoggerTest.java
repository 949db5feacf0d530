/*
 * Tests AsyncLogger, which queues entries and writes them later: INFO and DEBUG lines go to
 * System.out and ERROR lines to System.err. Each test captures both streams in byte buffers and
 * restores the originals afterwards. Tests built with false expect no output until flush or close.
 */
package com.zalnoren.util.log;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AsyncLoggerTest {

    private final PrintStream oldOut = System.out, oldErr = System.err;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();

    @BeforeEach
    void capture() {
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
    }

    @AfterEach
    void restore() {
        System.setOut(oldOut);
        System.setErr(oldErr);
    }

    @Test
    void writesQueuedEntriesOnFlushAndClose() {
        AsyncLogger logger = new AsyncLogger(8, "test", false);
        logger.info("one", null);
        logger.error("two", new IllegalStateException("bad"));
        assertEquals("", out.toString() + err.toString());
        logger.flush();
        // The pattern matches LogFormatter's "yyyy-MM-dd HH:mm:ss.SSS" time, then the level and
        // message, and \R allows any line ending.
        assertTrue(out.toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} INFO one\\R"), out::toString);
        assertTrue(err.toString().endsWith(" ERROR two : java.lang.IllegalStateException: bad" + System.lineSeparator()));
        logger.debug("three", null);
        logger.close();
        // Entries logged after close are expected to be dropped, even across a later flush.
        logger.warning("after close", null);
        logger.flush();
        assertTrue(out.toString().contains("DEBUG three"));
        assertFalse(out.toString().contains("after close"));
    }

    @Test
    void threadWritesAfterTimeThreshold() throws InterruptedException {
        AsyncLogger logger = new AsyncLogger(8, "test");
        // One entry never reaches the threshold of 10 entries, so only the 300 ms time threshold
        // can make the thread write. The loop waits up to 2 seconds for that.
        logger.setEntriesThreshold(10);
        logger.setTimeThreshold(300);
        logger.info("late", null);
        assertEquals("", out.toString());
        for (int i = 0; i < 100 && out.size() == 0; i++) {
            Thread.sleep(20);
        }
        assertTrue(out.toString().contains("INFO late"));
        logger.close();
    }

    @Test
    void fullQueueDropsOldestEntry() {
        // Capacity 2: LogEntryQueue.put drops and releases the oldest entry, "a", when "c"
        // arrives.
        AsyncLogger logger = new AsyncLogger(2, "test", false);
        logger.info("a", null);
        logger.info("b", null);
        logger.info("c", null);
        logger.close();
        assertFalse(out.toString().contains("INFO a"));
        assertTrue(out.toString().contains("INFO b") && out.toString().contains("INFO c"));
    }
}
