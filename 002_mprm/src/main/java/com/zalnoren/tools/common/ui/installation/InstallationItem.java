package com.zalnoren.tools.common.ui.installation;

import java.io.IOException;
import java.io.InputStream;

/**
 * Something to install, e.g. a bundle archive.
 */
public interface InstallationItem {

	/**
	 * Returns the items that this one is made of.
	 * 
	 * @return the children, or <code>null</code> if the item is a single file
	 */
	InstallationItem[] getChildren();

	/**
	 * Opens the content of the item. The caller closes the stream.
	 * 
	 * @return a new stream of the content
	 * @throws IOException
	 *             if the content cannot be read
	 */
	InputStream getInputStream() throws IOException;

	/**
	 * Returns the path of the file that holds the item.
	 * 
	 * @return the file path
	 */
	String getLocation();

	/**
	 * Returns the name shown to the user.
	 * 
	 * @return the name
	 */
	String getName();

	/**
	 * Returns the MIME type of the content, e.g. <code>application/java-archive</code>.
	 * 
	 * @return the MIME type, or <code>null</code> if unknown
	 */
	String getMimeType();

	/**
	 * Releases whatever the item holds.
	 */
	void dispose();
}
