package com.zalnoren.tools.common.ui.installation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Locale;

/**
 * An item made of one file. The item holds a copy of the file in a temporary folder, so that the
 * preparation (e.g. signing) leaves the file itself unchanged; {@link #dispose()} deletes the copy.
 */
public class FileInstallationItem implements InstallationItem {

	/** The file name extensions and their MIME types. */
	private static final String[][] MIME_TYPES = { { ".jar", "application/java-archive" }, //$NON-NLS-1$ //$NON-NLS-2$
			{ ".zip", "application/zip" } }; //$NON-NLS-1$ //$NON-NLS-2$

	private final File copy;

	private final String mimeType;

	/**
	 * Creates the item from a copy of the file.
	 * 
	 * @param file
	 *            the file
	 * @throws IOException
	 *             if the file cannot be copied
	 */
	public FileInstallationItem(File file) throws IOException {
		File folder = Files.createTempDirectory("installation").toFile(); //$NON-NLS-1$
		copy = new File(folder, file.getName());
		try {
			Files.copy(file.toPath(), copy.toPath());
		} catch (IOException e) {
			dispose();
			throw e;
		}
		String type = null;
		for (String[] entry : MIME_TYPES) {
			if (file.getName().toLowerCase(Locale.ROOT).endsWith(entry[0])) {
				type = entry[1];
			}
		}
		mimeType = type;
	}

	public InstallationItem[] getChildren() {
		return null;
	}

	public InputStream getInputStream() throws IOException {
		return new FileInputStream(copy);
	}

	public String getLocation() {
		return copy.getPath();
	}

	public String getName() {
		return copy.getName();
	}

	public String getMimeType() {
		return mimeType;
	}

	public void dispose() {
		copy.delete();
		copy.getParentFile().delete();
	}
}
