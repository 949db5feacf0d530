// Stand-in: a plain replacement for the mPRM client API, written from its callers in 002_mprm; not the real product.
package com.zalnoren.mprm.admin.softrepository.task;

import java.io.Serializable;

/**
 * The report of importing one bundle.
 */
public class BundleReport implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final String[] errors;
	private final String[] warnings;

	/**
	 * @param name the file or bundle name
	 * @param errors the errors
	 * @param warnings the warnings
	 */
	public BundleReport(String name, String[] errors, String[] warnings) {
		this.name = name;
		this.errors = errors;
		this.warnings = warnings;
	}

	/**
	 * @return the file or bundle name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the errors
	 */
	public String[] getErrors() {
		return errors;
	}

	/**
	 * @return the warnings
	 */
	public String[] getWarnings() {
		return warnings;
	}
}
