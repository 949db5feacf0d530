// Stand-in: a plain replacement for the mPRM client API, written from its callers in 002_mprm; not the real product.
package com.zalnoren.mprm.common;

/**
 * A failure of a management call (connection, authentication or server side).
 */
public class ManagementException extends Exception {
	private static final long serialVersionUID = 1L;

	private final Throwable original;

	/**
	 * @param message the message
	 * @param original the cause, may be null
	 */
	public ManagementException(String message, Throwable original) {
		super(message, original);
		this.original = original;
	}

	/**
	 * @param message the message
	 */
	public ManagementException(String message) {
		this(message, null);
	}

	/**
	 * @return the cause, or null
	 */
	public Throwable getOriginal() {
		return original;
	}
}
