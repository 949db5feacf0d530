/*
 * Tests FileLogger, which writes formatted entries to files in a JUnit temporary folder. The tests
 * check that the "Log opened" header is written once, that reopening appends, that files rotate
 * into numbered backups past a size limit, and that the chosen character encoding is used. read()
 * decodes a whole file as UTF-8.
 */
package com.zalnoren.util.log;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileLoggerTest {

    @TempDir
    File dir;

    private static String read(File f) throws IOException {
        return Files.readString(f.toPath(), StandardCharsets.UTF_8);
    }

    @Test
    void writesHeaderOnceAndAppends() throws IOException {
        FileLogger logger = new FileLogger(dir, "app.log", 1, null, false);
        logger.info("first", null);
        logger.close();
        logger = new FileLogger(dir, "app.log", 1, null, false);
        logger.error("second", null);
        logger.close();
        String text = read(new File(dir, "app.log"));
        assertTrue(text.startsWith("---- Log opened "), text);
        // Equal first and last positions mean the header appears once: reopening the existing file
        // adds no second header.
        assertEquals(text.indexOf("Log opened"), text.lastIndexOf("Log opened"));
        assertTrue(text.indexOf("INFO first") < text.indexOf("ERROR second"));
    }

    @Test
    void rotatesPastMaxFileSize() throws IOException {
        FileLogger logger = new FileLogger(dir, "app.log", 2, null, false);
        // Each line is about 70 bytes (a 23-character time, " INFO " and a 39-character message),
        // so two lines fill a 150-byte file and nine messages force several rotations.
        logger.setMaxFileSize(150);
        for (int i = 0; i < 9; i++) {
            logger.info("message number " + i + " with some padding text", null);
        }
        logger.close();
        File[] files = logger.getFiles();
        // The current file comes first and holds the last message; app.log.1 comes last, and no
        // app.log.2 is kept.
        assertEquals(3, files.length);
        assertEquals(new File(dir, "app.log.1"), files[2]);
        assertFalse(new File(dir, "app.log.2").exists());
        String newestBackup = read(files[1]);
        // A backup keeps the header and gets the getFooter line before it is rotated out.
        assertTrue(newestBackup.startsWith("---- Log opened ") && newestBackup.contains("---- Log closed "));
        assertTrue(read(files[0]).contains("number 8"));
    }

    @Test
    void honoursEncoding() throws IOException {
        FileLogger logger = new FileLogger(dir, "utf.log", 1, "utf8", false);
        // The alias "utf8" is expected to come back as the canonical charset name.
        assertEquals("UTF-8", logger.getEncoding());
        logger.info("caf\u00e9", null);
        logger.close();
        assertTrue(read(new File(dir, "utf.log")).contains("INFO caf\u00e9"));

        logger = new FileLogger(dir, "latin.log", 1, "ISO-8859-1", false);
        logger.info("caf\u00e9", null);
        logger.close();
        // Decoding as ISO-8859-1 succeeds only if é was written as that charset's single byte.
        assertTrue(Files.readString(new File(dir, "latin.log").toPath(), StandardCharsets.ISO_8859_1)
                .contains("INFO caf\u00e9"));
    }
}
