// Stand-in: a plain replacement for the mPRM client API, written from its callers in 002_mprm; not the real product.
package com.zalnoren.mprm.admin.softrepository;

import java.io.Serializable;

/**
 * A requirement of a bundle: a header name (Import-Package, Require-Bundle) and its entries.
 */
public class ClientBundleRequirement implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final RequirementValue[] values;

	/**
	 * @param name the name
	 * @param values the values
	 */
	public ClientBundleRequirement(String name, RequirementValue[] values) {
		this.name = name;
		this.values = values;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the values
	 */
	public RequirementValue[] getValues() {
		return values;
	}
}
