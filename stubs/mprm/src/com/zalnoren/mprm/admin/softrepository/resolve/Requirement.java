// Stand-in: a plain replacement for the mPRM client API, written from its callers in 002_mprm; not the real product.
package com.zalnoren.mprm.admin.softrepository.resolve;

import java.io.Serializable;

/**
 * A requirement met during resolving: a name (e.g. Import-Package) and value, with the bundles
 * that satisfy it.
 */
public class Requirement implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final String value;
	private final boolean optional;
	private final boolean multiple;
	private final boolean extend;
	private boolean satisfiable;
	private Bundle[] satisfyingBundles = new Bundle[0];

	/**
	 * @param name the name
	 * @param value the value
	 * @param optional true if optional
	 * @param multiple true if several satisfying bundles are taken together
	 * @param extend true if an extended (not a plain package/bundle) requirement
	 */
	public Requirement(String name, String value, boolean optional, boolean multiple, boolean extend) {
		this.name = name;
		this.value = value;
		this.optional = optional;
		this.multiple = multiple;
		this.extend = extend;
	}

	/**
	 * @param bundles the satisfying repository bundles
	 * @param canBeSatisfied true if the client or some bundle satisfies it
	 */
	public void setSatisfaction(Bundle[] bundles, boolean canBeSatisfied) {
		satisfyingBundles = bundles;
		satisfiable = canBeSatisfied;
	}

	/**
	 * @return the repository bundles that satisfy it (empty when the client does)
	 */
	public Bundle[] getSatisfyingBundles() {
		return satisfyingBundles;
	}

	/**
	 * @return true if the client or some bundle satisfies it
	 */
	public boolean canBeSatisfied() {
		return satisfiable;
	}

	/**
	 * @return true if several satisfying bundles are taken together
	 */
	public boolean isMultiple() {
		return multiple;
	}

	/**
	 * @return true if an extended requirement
	 */
	public boolean isExtend() {
		return extend;
	}

	/**
	 * @return true if optional
	 */
	public boolean isOptional() {
		return optional;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return name + ": " + value; //$NON-NLS-1$
	}
}
