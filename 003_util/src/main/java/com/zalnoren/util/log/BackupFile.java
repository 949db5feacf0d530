package com.zalnoren.util.log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * A file with numbered backups next to it: name.0 is the newest, name.(max-1) the oldest.
 */
public class BackupFile extends File {

    private static final long serialVersionUID = 1L;

    /** Backups kept when the constructor is given a negative count. */
    public static final int DEFAULT_MAX_BACKUPS = 1;

    private int maxBackups;

    /**
     * @param dir     the folder
     * @param name    the file name
     * @param backups the most backups kept, or a negative value for DEFAULT_MAX_BACKUPS
     */
    public BackupFile(File dir, String name, int backups) {
        super(dir, name);
        maxBackups = backups < 0 ? DEFAULT_MAX_BACKUPS : backups;
    }

    /**
     * @param name    the file path
     * @param backups the most backups kept, or a negative value for DEFAULT_MAX_BACKUPS
     */
    public BackupFile(String name, int backups) {
        this(null, name, backups);
    }

    /**
     * @return the most backups kept
     */
    public int getMaxBackups() {
        return maxBackups;
    }

    /**
     * Sets the most backups kept and deletes the backups beyond it.
     *
     * @param maxBackups the most backups kept (a negative value counts as 0)
     */
    public void setMaxBackups(int maxBackups) {
        this.maxBackups = Math.max(0, maxBackups);
        for (int i = this.maxBackups; createBackupFile(i).delete(); i++) {
            // deleted one backup beyond the maximum
        }
    }

    /**
     * @return the number of backups that exist, counted from backup 0
     */
    public int getBackupCount() {
        int n = 0;
        while (createBackupFile(n).exists()) {
            n++;
        }
        return n;
    }

    /**
     * @param index the backup number, 0 for the newest
     * @return the file of that backup
     */
    public File createBackupFile(int index) {
        return new File(getParentFile(), getName() + '.' + index);
    }

    /**
     * Moves this file to backup 0 after shifting each older backup up by one; the oldest is
     * deleted when maxBackups exist. With no backups allowed the file is deleted.
     *
     * @throws IOException if a file cannot be moved
     */
    public void backup() throws IOException {
        if (maxBackups == 0) {
            delete();
            return;
        }
        createBackupFile(maxBackups - 1).delete();
        for (int i = maxBackups - 2; i >= -1; i--) {
            File from = i < 0 ? this : createBackupFile(i);
            if (from.exists() && !from.renameTo(createBackupFile(i + 1))) {
                throw new IOException("Cannot move " + from);
            }
        }
    }

    /**
     * Opens a file for writing, creating its folder.
     *
     * @param file   the file
     * @param append whether to write at its end
     * @return the stream
     * @throws IOException if the file cannot be opened
     */
    public OutputStream getOutputStream(File file, boolean append) throws IOException {
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        return new FileOutputStream(file, append);
    }

    /**
     * @param file the file, e.g. this file or a backup
     * @return a stream reading it
     * @throws IOException if the file cannot be read
     */
    public InputStream getInputStream(File file) throws IOException {
        return new FileInputStream(file);
    }

    /**
     * Copies this file to the target, replacing it.
     *
     * @param target the copy
     * @throws IOException if copying fails
     */
    public void copyTo(File target) throws IOException {
        Files.copy(toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
