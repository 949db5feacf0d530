package com.zalnoren.eclipse.mprm.resolve;

/**
 * The instances in this interface describe the state of a resolved solution entry.<br>
 * By this object it is possible to get the entry, to which the current
 * state belongs. It is possible to get what is the state reason satisfied
 * or not satisfied or is in conflict.
 * 
 */
public interface IStateReason {

	/**
	 * The type of this state reason is <i>satisfied</i>.
	 */
	int TYPE_SATISFIED = 0;

	/**
	 * The type of this state reason is <i>not satisfied</i>.
	 */
	int TYPE_NOT_SATISFIED = 1;

	/**
	 * The type of this state reason is <i>conflicted</i>.
	 */
	int TYPE_CONFLICTED = 2;

	/**
	 * Return the solution entry to which this state reason belongs.
	 * 
	 * @return the solution entry to which this state reason belongs.
	 */
	IResolveSolutionEntry getSolutionEntry();

	/**
	 * Return the type of this state reason:
	 * <ul>
	 * <li> {@link IStateReason#TYPE_SATISFIED}
	 * <li> {@link IStateReason#TYPE_NOT_SATISFIED}
	 * <li> {@link IStateReason#TYPE_CONFLICTED}
	 * </ul>
	 * 
	 * @return the type of this state reason.
	 */
	int getType();

	/**
	 * Return the name of this state reason,
	 * ex. <code>global.id</code> or <code>filter</code>.
	 * 
	 * @return the name of this state reason,
	 *         ex. <code>global.id</code> or <code>filter</code>.
	 */
	String getName();

	/**
	 * Returns the value of this state reason.
	 * 
	 * @return the value of this state reason.
	 */
	String getValue();
}
