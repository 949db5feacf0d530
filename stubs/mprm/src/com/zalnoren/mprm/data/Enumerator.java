// Stand-in: a plain replacement for the mPRM client API, written from its callers in 002_mprm; not the real product.
package com.zalnoren.mprm.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * An enumeration of results, transferred as a whole.
 */
public class Enumerator implements Serializable {
	private static final long serialVersionUID = 1L;

	private final List<Object> elements;
	private int next;

	/**
	 * @param elements the elements (copied)
	 */
	public Enumerator(List<?> elements) {
		this.elements = new ArrayList<Object>(elements);
	}

	/**
	 * @return true if there are more elements
	 */
	public boolean hasMoreElements() {
		return next < elements.size();
	}

	/**
	 * @return the next element
	 */
	public Object nextElement() {
		if (!hasMoreElements()) {
			throw new NoSuchElementException();
		}
		return elements.get(next++);
	}
}
