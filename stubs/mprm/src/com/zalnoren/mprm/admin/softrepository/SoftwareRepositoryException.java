// Stand-in: a plain replacement for the mPRM client API, written from its callers in 002_mprm; not the real product.
package com.zalnoren.mprm.admin.softrepository;

import com.zalnoren.mprm.common.ManagementException;

/**
 * A failure of a software repository call.
 */
public class SoftwareRepositoryException extends ManagementException {
	private static final long serialVersionUID = 1L;

	/**
	 * @param message the message
	 * @param original the cause, may be null
	 */
	public SoftwareRepositoryException(String message, Throwable original) {
		super(message, original);
	}

	/**
	 * @param message the message
	 */
	public SoftwareRepositoryException(String message) {
		super(message);
	}
}
