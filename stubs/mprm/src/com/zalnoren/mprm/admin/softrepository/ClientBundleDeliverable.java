// Stand-in: a plain replacement for the mPRM client API, written from its callers in 002_mprm; not the real product.
package com.zalnoren.mprm.admin.softrepository;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import javax.provisioning.Deliverable;

/**
 * The content file of a bundle: its size and, when downloaded, its bytes.
 */
public class ClientBundleDeliverable implements Deliverable, Serializable {
	private static final long serialVersionUID = 1L;

	private final long size;
	private final byte[] content;

	/**
	 * @param size the size in bytes
	 * @param content the bytes, or null when only described
	 */
	public ClientBundleDeliverable(long size, byte[] content) {
		this.size = size;
		this.content = content;
	}

	/**
	 * @return the size in bytes
	 */
	public long getSize() {
		return size;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		if (content == null) {
			throw new IOException("Content not transferred; use SoftwareRepository.getBundleByID"); //$NON-NLS-1$
		}
		return new ByteArrayInputStream(content);
	}
}
