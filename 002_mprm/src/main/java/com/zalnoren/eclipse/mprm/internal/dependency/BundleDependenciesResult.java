/*
 * Turns an IResolveSolution into the flat array of entries that the dependency table shows.
 * getSolutionEntries picks a layout by the solution's state: a lone separator when empty, the raw
 * entries on failure, and for a solution the entries with duplicate ids cut down to roots plus the
 * paths of chosen multiple siblings. When separateRoots is set, roots move in front of a separator
 * row, each wrapped as immutable, and both groups are sorted.
 */
package com.zalnoren.eclipse.mprm.internal.dependency;

import com.zalnoren.eclipse.mprm.internal.NLSMessages;
import com.zalnoren.eclipse.mprm.resolve.IResolveSolution;
import com.zalnoren.eclipse.mprm.resolve.IResolveSolutionEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class BundleDependenciesResult {
	private final IResolveSolution resolveSolution;
	/**
	 * When true, getSolutionEntries places the roots before a separator row; otherwise entries
	 * keep the order attachSiblings gives.
	 */
	private final boolean separateRoots;

	public BundleDependenciesResult(final IResolveSolution resolveSolution,
			final boolean separateRoots) {
		// The solution is required up front, so getSolutionEntries reads its state without further
		// null checks.
		if (resolveSolution == null) {
			throw new NullPointerException(
					NLSMessages.BundleDependenciesResult_Resolve_Solution_NPE_Message);
		}
		this.resolveSolution = resolveSolution;
		this.separateRoots = separateRoots;
	}

	public IResolveSolution getResolveSolution() {
		return resolveSolution;
	}

	public IResolveSolutionEntry[] getSolutionEntries() {
		IResolveSolutionEntry[] solutionEntries = null;

		final int resolveSolutionState = resolveSolution.getState();
		switch (resolveSolutionState) {
		// An empty solution still yields one row, a separator with the no-dependencies message, so
		// the returned array has one element in this state.
		case IResolveSolution.STATE_EMPTY:
			return new IResolveSolutionEntry[] { new ResolveSolutionEntrySeparator(
					NLSMessages.BundleDependenciesResult_No_Dependencies_Separator) };
		case IResolveSolution.STATE_FAIL:
			// On failure the entries come back as the solution lists them, with no sibling merging
			// or root separation.
			return resolveSolution.toArray();

		case IResolveSolution.STATE_SOLUTION: {
			final Map<IResolveSolutionEntry, IResolveSolutionEntry> roots = toMap(resolveSolution
					.getRoots());
			solutionEntries = attachSiblings(resolveSolution.toArray(), roots);
			return separateRoots ? separatedRoots(solutionEntries)
					: solutionEntries;
		}
		default:
			throw new IllegalStateException(
					NLSMessages.BundleDependenciesResult_Resolve_Solution_Unknown_State);
		}
	}

	private static IResolveSolutionEntry[] attachSiblings(
			final IResolveSolutionEntry[] solutionEntries,
			final Map<IResolveSolutionEntry, IResolveSolutionEntry> roots) {
		if (Utility.isEmptyArray(solutionEntries)) {
			return null;
		}

		final int length = solutionEntries.length;
		final List<IResolveSolutionEntry> solutionEntriesList = new ArrayList<IResolveSolutionEntry>(
				length);

		// Groups entries by id so the second pass can tell which ids occur more than once.
		final Map<String, List<IResolveSolutionEntry>> idMap = new Hashtable<String, List<IResolveSolutionEntry>>(
				length);
		for (int i = 0; i < length; i++) {
			final IResolveSolutionEntry currentEntry = solutionEntries[i];
			final String id = currentEntry.getId();

			List<IResolveSolutionEntry> list = idMap.get(id);
			if (list == null) {
				list = new ArrayList<IResolveSolutionEntry>();
			}
			list.add(currentEntry);
			idMap.put(id, list);
		}

		for (int i = 0; i < length; i++) {
			final IResolveSolutionEntry currentEntry = solutionEntries[i];
			final String id = currentEntry.getId();
			final List<IResolveSolutionEntry> list = idMap.get(id);

			// An id seen more than once keeps only its root entries; e.g. with A(id x), B(id x,
			// root) and C(id y), A is skipped while B and C are kept.
			if (list.size() > 1) {
				// multiple entries
				if (!roots.containsKey(currentEntry)) {
					continue;
				}
			}
			// already listed on the path of an earlier multiple sibling
			if (solutionEntriesList.contains(currentEntry)) {
				continue;
			}

			solutionEntriesList.add(currentEntry);
			final IResolveSolutionEntry[][] multipleSiblings = currentEntry
					.getMultipleSiblings();
			// For each group of multiple siblings, Utility.findBestSolutionEntry picks one entry
			// and its whole entry path is appended in path order, skipping entries already listed,
			// so shared path entries appear once.
			if (!Utility.isEmptyArray(multipleSiblings)) {
				for (int ii = 0; ii < multipleSiblings.length; ii++) {
					final IResolveSolutionEntry[] multipleSiblinEntries = multipleSiblings[ii];
					final IResolveSolutionEntry bestMultipleSiblingEntry = Utility
							.findBestSolutionEntry(multipleSiblinEntries);
					final IResolveSolutionEntry[] entryPath = bestMultipleSiblingEntry
							.getEntryPath();

					for (int iii = 0; iii < entryPath.length; iii++) {
						if (!solutionEntriesList.contains(entryPath[iii])) {
							solutionEntriesList.add(entryPath[iii]);
						}
					}
				}
			}
		}

		final IResolveSolutionEntry[] result = new IResolveSolutionEntry[solutionEntriesList
				.size()];
		solutionEntriesList.toArray(result);
		return result;
	}

	private IResolveSolutionEntry[] separatedRoots(IResolveSolutionEntry[] solutionEntries) {
		final Map<IResolveSolutionEntry, IResolveSolutionEntry> roots = toMap(resolveSolution.getRoots());
		// With r roots, roots fill slots r-1 down to 0, the separator takes slot r and other
		// entries fill r+1 upward; e.g. 2 roots among 5 entries give a length-6 array with the
		// separator at index 2.
		int beforeSeparator = roots.size() - 1;
		int afterSeparator = roots.size() + 1;
		final int rootsSize = roots.size();
		
		IResolveSolutionEntry[] separatedSolutionEntries = new IResolveSolutionEntry[solutionEntries.length + 1];
		// If every entry is a root, nothing follows the separator, so it carries the
		// no-dependencies text instead of the matched one.
		if (solutionEntries.length != roots.size()) {
			separatedSolutionEntries[roots.size()] = new ResolveSolutionEntrySeparator(
					NLSMessages.BundleDependenciesResult_Matched_Dependencies_Separator);
		} else {
			separatedSolutionEntries[roots.size()] = new ResolveSolutionEntrySeparator(
					NLSMessages.BundleDependenciesResult_No_Dependencies_Separator);
		}
		
		for (int i = 0; i < solutionEntries.length; i++) {
			final IResolveSolutionEntry currentEntry = solutionEntries[i];
			if (roots.containsKey(currentEntry)) {
				separatedSolutionEntries[beforeSeparator--] = new ResolveSolutionEntryImmutable(
						currentEntry);
				// Removing a placed root sends a second occurrence of the same entry after the
				// separator instead of into a root slot.
				roots.remove(currentEntry);
			} else {
				separatedSolutionEntries[afterSeparator++] = currentEntry;
			}
		}

		// Roots and non-roots are sorted apart so the separator keeps slot r; Arrays.sort needs
		// the entries to be mutually comparable, and the second sort is skipped when no slot
		// follows the separator.
		Arrays.sort(separatedSolutionEntries, 0, rootsSize);
		if (solutionEntries.length != rootsSize) {
			Arrays.sort(separatedSolutionEntries, rootsSize + 1, 
					separatedSolutionEntries.length);
		}
		return separatedSolutionEntries;
	}

	private static Map<IResolveSolutionEntry, IResolveSolutionEntry> toMap(
			final List<IResolveSolutionEntry> list) {
		// A Hashtable keyed and valued by the entry itself serves as a set of roots; a null root
		// throws NullPointerException because Hashtable rejects null keys.
		final Map<IResolveSolutionEntry, IResolveSolutionEntry> result = new Hashtable<IResolveSolutionEntry, IResolveSolutionEntry>(
				list.size(), 1);
		final Iterator<IResolveSolutionEntry> listIter = list.iterator();
		while (listIter.hasNext()) {
			final IResolveSolutionEntry nextEntry = listIter.next();
			result.put(nextEntry, nextEntry);
		}
		return result;
	}
}
