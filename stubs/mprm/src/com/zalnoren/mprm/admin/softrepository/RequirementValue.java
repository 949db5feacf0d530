// Stand-in: a plain replacement for the mPRM client API, written from its callers in 002_mprm; not the real product.
package com.zalnoren.mprm.admin.softrepository;

import java.io.Serializable;

/**
 * One value of a bundle requirement, e.g. one Import-Package entry.
 */
public class RequirementValue implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String value;

	/**
	 * @param value the value
	 */
	public RequirementValue(String value) {
		this.value = value;
	}

	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}
}
