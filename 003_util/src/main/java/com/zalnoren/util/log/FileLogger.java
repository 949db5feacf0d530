/*
 * Writes formatted log entries to a file and rotates it into backups once it reaches a size limit.
 * AsyncLogger queues the entries, and its flush calls print for each one. print writes a header to
 * a fresh file, then the message bytes in the chosen encoding. When the size limit is reached,
 * print writes a footer, backup moves the file aside, and init opens a new one. init must have set
 * logFile and logOut before print runs. The constructor calls it, and print calls it again if the
 * file disappears.
 */
package com.zalnoren.util.log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class FileLogger extends AsyncLogger {

    static final String DEFAULT_LOG_NAME = "log.txt";
    /**
     * 32 KiB, which is 32768; any value of zero or less turns off rotation, since print checks
     * maxFileSize > 0.
     */
    protected long maxFileSize = 32 * 1024;
    protected long currentFileSize;
    protected BackupFile logFile;
    protected File logDir;
    /**
     * -1 is handed to BackupFile when no count is given; after the file is created this field is
     * refreshed from logFile.getBackupCount().
     */
    protected int backupFilesCount = -1;
    private final String encoding;
    private final String logName;
    private OutputStream logOut;
    private boolean headerWritten;
    
    private static final String PLATFORM_UTF_ENCODING;
    private static final String UTF_8_ENCODING = "UTF-8";
    private static final String UTF8_ENCODING = "UTF8";

    static {
        String e;
        try {
            e = UTF_8_ENCODING; "".getBytes(e);
        } catch (UnsupportedEncodingException uee) {
            try {
                e = UTF8_ENCODING; "".getBytes(e);
            } catch (UnsupportedEncodingException uee1) {
                e = null;
            }
        }
        PLATFORM_UTF_ENCODING = e;
    }

    public FileLogger() throws IOException {
        this(null, DEFAULT_LOG_NAME, -1, null);
    }

    public FileLogger(File baseDir) throws IOException {
        this(baseDir, DEFAULT_LOG_NAME, -1, null);
    }

    public FileLogger(File baseDir, String fileName) throws IOException {
        this(baseDir, fileName, -1, null);
    }

    public FileLogger(File baseDir, int backupFilesCount) throws IOException {
        this(baseDir, DEFAULT_LOG_NAME, backupFilesCount, null);
    }

    public FileLogger(File baseDir, String fileName, int backupFilesCount) throws IOException {
        this(baseDir, fileName, backupFilesCount, null);
    }

    public FileLogger(File baseDir, String fileName, int backupFilesCount,
            String encoding) throws IOException {
        this(baseDir,fileName,backupFilesCount,encoding,true);
    }

    public FileLogger(File baseDir, String fileName, int backupFilesCount,
            String encoding, boolean useThread) throws IOException {
        // The thread name is "[Logger] File " plus the file name, and the queue holds 512 entries.
        super(512, new StringBuffer().append("[Logger] File ").append(fileName).toString(), useThread);
        logDir = baseDir;
        logName = null != fileName ? fileName : DEFAULT_LOG_NAME;
        this.backupFilesCount = backupFilesCount;
        // Opens the log file; if it cannot be opened, the IOException leaves the constructor.
        init();
        // The logger thread flushes at least every 10 seconds, or sooner once more than 100
        // entries are queued.
        setTimeThreshold(10000);
        setEntriesThreshold(100);
        // Either UTF-8 spelling is replaced with whichever name the static block found to be
        // supported.
        if (encoding != null && (encoding.equalsIgnoreCase(UTF8_ENCODING)
                || encoding.equalsIgnoreCase(UTF_8_ENCODING))) {
            encoding = PLATFORM_UTF_ENCODING;
        }
        //just check for support
        if (null != encoding) {
            try {
                "".getBytes(encoding);
            } catch (UnsupportedEncodingException e) {
                // The logger thread has already started, so it is stopped and the file closed
                // before the exception is rethrown.
                close();
                throw e;
            }
        }
        this.encoding = encoding;
    }
    
    public void close() {
        // super.close flushes the pending entries and joins the thread before the stream is
        // closed, so those entries are still written.
        super.close();
        close(logOut);
    }

    public long getMaxFileSize() {
        return maxFileSize;
    }
    
    public int getBackupFilesCount() {
        return backupFilesCount;
    }
    
    public void setMaxFileSize(long maxFileSize) {
        if (mutable) {
            this.maxFileSize = maxFileSize;
        }
    }

    public synchronized int getMaxBackups() {
        return logFile.getMaxBackups();
    }

    public synchronized void setMaxBackups(int backupCount) {
        if (mutable) {
            logFile.setMaxBackups(backupCount);
            backupFilesCount = logFile.getBackupCount();
        }
    }

    /**
     * The current file comes first, then each existing backup up to the smaller of the backup
     * count and the maximum; with count 5 and maximum 3, indices 0 to 2 are checked.
     */
    public File[] getFiles() {
        int backupCount = logFile.getBackupCount();
        int maxBackup = logFile.getMaxBackups();
        if (backupCount > maxBackup) {
            backupCount = maxBackup;
        }
        ArrayList ret = new ArrayList(1 + backupCount);
        ret.add(logFile);
        File backupF = null;
        for (int i = 1; i <= backupCount; i++) {
            backupF = logFile.createBackupFile(i - 1);
            if (FileHelper.isFile(backupF)) {
                ret.add(backupF);
            }
        }
        return (File[]) ret.toArray(new File[ret.size()]);
    }

    public boolean delete() {
        close();
        return logFile.delete();
    }

    public void copyTo(File target) throws IOException {
        logFile.copyTo(target);
    }

    public InputStream getInputStream(File file) throws IOException {
        return logFile.getInputStream(file);
    }

    public final String getEncoding() {
        return encoding;
    }
    
    protected synchronized void print(LogEntry entry) {
        String message = getFormatter().format(entry);
        try {
            // If the file was removed from outside, it is reopened; init sees no file and clears
            // headerWritten, so a new header follows.
            if (!logFile.exists()) {
                close(logOut);
                init();
            }
            if (!headerWritten) {

                byte[] header = getBytes(getFormatter().getHeader());
                logOut.write(header);
                // Writing the header resets the size count to the header's byte length.
                currentFileSize = header.length;
                headerWritten = true;
            }
            logOut.write(getBytes(message));
        } catch (Throwable e) {
            // ignore
        }
        // The size grows by the message's character count, not its encoded byte count, and it
        // grows even when the write failed. Example: with a 100-byte header, a 32768 limit and
        // 200-character messages, the 164th message brings the count to 32900 and triggers
        // rotation.
        currentFileSize += message.length();
        if (maxFileSize > 0 && currentFileSize >= maxFileSize) {
            try {
                // The footer is written before the file is moved to a backup. init() then opens a
                // fresh file, which gets a new header on the next print; if the move fails, it
                // opens the old file again.
                logOut.write(getBytes(getFormatter().getFooter()));
                try {
                    backup();
                } finally {
                    init();
                }
            } catch (Throwable e) {
            }
        }
    }
    
    protected void backup() throws IOException {
        // The stream is closed before logFile.backup moves the file.
        logOut.close();
        logFile.backup();
        backupFilesCount = logFile.getBackupCount();
    }
    
    protected void init() throws IOException {
        if (logFile == null) {
            logFile = createLogFile();
            backupFilesCount = logFile.getBackupCount();
        }

        // The file is appended to only if it exists and is not empty; the size is then taken from
        // its length and its header is assumed to be written already.
        boolean append = logFile.exists() && logFile.length() != 0;
        OutputStream fos = null;
        try {
            fos = logFile.getOutputStream(logFile, append);
            // This 2048-byte buffer reaches the disk when flushStreams runs after each non-empty
            // flush.
            logOut = new BufferedOutputStream(fos, 2048);
        } catch (Throwable e) {
            e.printStackTrace();
            close(fos);
            close(logOut);
            // Failures that are not IOExceptions are wrapped, so callers only see IOException.
            throw e instanceof IOException ? (IOException) e
                    : new IOException(e.toString());
        }
        if (append) {
            currentFileSize = logFile.length();
            headerWritten = true;
        } else {
            headerWritten = false;
        }
    }
    
    protected BackupFile createLogFile() {
        // Without logDir, only the log name is passed to BackupFile.
        return logDir != null ? new BackupFile(logDir, logName, backupFilesCount)
                : new BackupFile(logName, backupFilesCount);
    }

    protected void flushStreams() {
        try {
            if (logOut != null) {
                logOut.flush();
            }
        } catch (IOException ignore) {
        }
    }
    
    protected final byte[] getBytes(String str) {
        try {
            // When encoding is null or unsupported, the platform default charset is used.
            return null != encoding ? str.getBytes(encoding) : str.getBytes();
        } catch (UnsupportedEncodingException uee) {
            return str.getBytes();
        }
    }
    /**
     * Accepts null and ignores any IOException from closing.
     */
    static final void close(OutputStream os) {
        try {
            if (os != null) {
                os.close();
            }
        } catch (IOException ignore) {
        }
    }
}
