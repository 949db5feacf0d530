// Stand-in: a plain replacement for the mPRM client API, written from its callers in 002_mprm; not the real product.
package com.zalnoren.mprm.admin.softrepository.resolve;

import java.io.Serializable;

/**
 * A capability (name and value) that a resolve failure refers to.
 */
public class Capability implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final String value;

	/**
	 * @param name the name
	 * @param value the value
	 */
	public Capability(String name, String value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * @return the name
	 * @throws com.zalnoren.mprm.admin.softrepository.SoftwareRepositoryException never here
	 */
	public String getName() throws com.zalnoren.mprm.admin.softrepository.SoftwareRepositoryException {
		return name;
	}

	/**
	 * @return the value
	 * @throws com.zalnoren.mprm.admin.softrepository.SoftwareRepositoryException never here
	 */
	public String getValue() throws com.zalnoren.mprm.admin.softrepository.SoftwareRepositoryException {
		return value;
	}

	@Override
	public String toString() {
		return name + ": " + value; //$NON-NLS-1$
	}
}
