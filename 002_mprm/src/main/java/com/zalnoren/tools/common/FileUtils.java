package com.zalnoren.tools.common;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

/**
 * File and stream helpers.
 */
public final class FileUtils {

	private static final int BUFFER_SIZE = 8192;

	private FileUtils() {
	}

	/**
	 * Copies everything that is left in the input stream to the output stream. Neither stream is
	 * closed.
	 * 
	 * @param in
	 *            the stream to read
	 * @param out
	 *            the stream to write
	 * @throws IOException
	 *             if reading or writing fails
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Closes each of the given objects in turn, skipping <code>null</code> ones and ignoring any
	 * error.
	 * 
	 * @param closeables
	 *            the objects to close; may be <code>null</code>
	 */
	public static void close(Closeable... closeables) {
		if (closeables == null) {
			return;
		}
		for (Closeable closeable : closeables) {
			if (closeable != null) {
				try {
					closeable.close();
				} catch (Exception e) {
					// ignored: closing is best effort
				}
			}
		}
	}

	/**
	 * Lists the files and folders in a folder.
	 * 
	 * @param dir
	 *            the folder
	 * @return its entries, never <code>null</code>
	 * @throws CoreException
	 *             if the given file is not a readable folder
	 */
	public static File[] listFiles(File dir) throws CoreException {
		File[] files = dir.isDirectory() ? dir.listFiles() : null;
		if (files == null) {
			throw new CoreException(new Status(IStatus.ERROR, FileUtils.class,
					NLS.bind(Messages.FileUtils_Not_Readable_Folder, dir), null));
		}
		return files;
	}
}
