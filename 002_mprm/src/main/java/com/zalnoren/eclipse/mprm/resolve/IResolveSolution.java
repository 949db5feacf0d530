package com.zalnoren.eclipse.mprm.resolve;

import java.util.List;

/**
 * Represents a solution for a client unit. Each solution is assigned with
 * unique number (index), according to this number is returned in which
 * order the solution was found.<br>
 * 
 */
public interface IResolveSolution {

	/**
	 * The state "empty" indicates that the resolve operation was successful,
	 * but the solution is empty.
	 */
	int STATE_EMPTY = 0;

	/**
	 * The state "fail" indicates that the resolve operation was not
	 * successful. In this case the resolve report contains details about the
	 * failure(it explains why the resolve failed).
	 */
	int STATE_FAIL = 1;

	/**
	 * The state "success" indicates that a solution was computed.<br> Each
	 * solution is assigned with unique number (index), according to this
	 * number is returned in which order the solution was found.
	 */
	int STATE_SOLUTION = 2;

	/**
	 * Returns the state of this solution:
	 * <ul>
	 * <li> {@link IResolveSolution#STATE_SOLUTION}
	 * <li> {@link IResolveSolution#STATE_FAIL}
	 * <li> {@link IResolveSolution#STATE_EMPTY}
	 * </ul>
	 * 
	 * @return the state of this solution.
	 */
	int getState();

	/**
	 * Returns the unique number (index) of this solution.<br> Each solution
	 * is assigned with unique number (index), according to this number is
	 * returned in which order the solution was found.
	 *  
	 * @return the unique number (index) of this solution.
	 */
	Integer getResultNumber();

	/**
	 * Returns the list with some entries, ex: some entry X and some entry Y,
	 * which satisfies all previous entries, entry X and entry Y. The
	 * meaning of the entry, which satisfy some other entries, is in
	 * dependency.
	 * 
	 * @return list with some entries, ex: some entry X and some entry Y,
	 *         which satisfies all previous entries, entry X and entry Y.
	 */
	List<IResolveSolutionEntry> getRoots();

	/**
	 * Returns how much entries this solution has.
	 * 
	 * @return how much entries this solution has.
	 */
	int length();

	/**
	 * Returns how much approximately this solution needs for do the
	 * installation.<br> The returned value can be bytes or kilobytes,
	 * depends on the units of the install client bundles solution entries.
	 * 
	 * @return how much approximately this solution needs for do the
	 *         installation.
	 */
	long size();

	/**
	 * Returns all entries of this solution as array.
	 * 
	 * @return all entries of this solution as array.
	 */
	IResolveSolutionEntry[] toArray();
}
