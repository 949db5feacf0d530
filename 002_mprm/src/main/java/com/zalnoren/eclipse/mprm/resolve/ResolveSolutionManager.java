package com.zalnoren.eclipse.mprm.resolve;

import com.zalnoren.mprm.admin.softrepository.SoftwareRepositoryException;
import com.zalnoren.mprm.admin.softrepository.resolve.Bundle;
import com.zalnoren.mprm.admin.softrepository.resolve.Requirement;
import com.zalnoren.mprm.admin.softrepository.resolve.ResolutionResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Builds one ResolveSolution per solution number of a ResolutionResult. Each root is an entry for
 * a satisfying bundle of an initial requirement, and entries are linked by previous/next and
 * sibling relations. One instance is used per findBestResolveSolution call.
 */
public final class ResolveSolutionManager {

    /**
     * Shared result for a null result, or when no failure is found. Its number is -1, so it cannot
     * collide with built solutions, which are numbered from 0.
     */
    private static final ResolveSolution RESOLVE_SOLUTION_EMPTY = new ResolveSolution(new Integer(-1), IResolveSolution.STATE_EMPTY);
    private final Locale locale;
    private final ResolutionResult resolutionResult;
    /**
     * One ResolveSolution per number, so every entry of a solution refers to the same object.
     */
    private Map<Integer, ResolveSolution> solutionsCache;
    /**
     * For each bundle, the numbers of the result solutions it appears in.
     */
    private Map<Bundle, HashSet<Integer>> bundlesToSolutions;
    /**
     * Per bundle, the entries built so far, keyed by solution number. A null value is a number
     * reserved by markBundleAsUsed whose entry is not built yet.
     */
    private Map<Bundle, HashMap<Integer, ResolveSolutionEntry>> usedInternalBundles;

    private ResolveSolutionManager(ResolutionResult resolutionResult, Locale locale) {
        this.locale = locale;
        this.resolutionResult = resolutionResult;
    }

    /**
     * Returns the solution with the lowest number, because the solutions are collected in a
     * TreeMap. Also throws IllegalStateException when getResolveSolutions gives null, which
     * happens when a satisfying bundle does not yield one entry per solution.
     */
    public static IResolveSolution findBestResolveSolution(ResolutionResult resolutionResult, Locale locale) throws SoftwareRepositoryException {
        if (locale == null) {
            locale = Locale.getDefault();
        }

        ResolveSolutionManager pathManager = new ResolveSolutionManager(resolutionResult, locale);

        ResolveSolution[] solutions = pathManager.getResolveSolutions();

        if (solutions == null || solutions.length == 0) {
            throw new IllegalStateException("Can not find resolve solutions in the resolution result!");
        }

        return solutions[0];
    }

    /**
     * bundlesToSolutions must be filled before any buildSolution call, and both caches start empty
     * for each build.
     */
    private ResolveSolution[] getResolveSolutions() throws SoftwareRepositoryException {
        ResolveSolution emptyOrFailSolution = getEmptryOrFailSolution();
        if (emptyOrFailSolution != null) {
            return new ResolveSolution[] {emptyOrFailSolution};
        }

        // init bundles to solutions
        initBundleToSolutions();
        solutionsCache = new Hashtable<Integer, ResolveSolution>();
        usedInternalBundles = new Hashtable<Bundle, HashMap<Integer, ResolveSolutionEntry>>();

        Map<Integer, ResolveSolution> solutions = new TreeMap<Integer, ResolveSolution>();
        Requirement[] initialRequirements = resolutionResult.getInitialRequirements();
        Requirement currentRequirement;
        for (int i = 0; i < initialRequirements.length; i++) {

            currentRequirement = initialRequirements[i];
            Bundle[] satisfyingBundles = currentRequirement.getSatisfyingBundles();
            if (satisfyingBundles != null && satisfyingBundles.length != 0) {

                Map<Integer, ResolveSolution> currentRequirementSolutions = new Hashtable<Integer, ResolveSolution>();
                ResolveSolutionEntry[][] satisfyingBundleEntries = new ResolveSolutionEntry[satisfyingBundles.length][];
                for (int ii = 0; ii < satisfyingBundles.length; ii++) {
                    Bundle currentBundle = satisfyingBundles[ii];
                    // check if we have another roots to the same bundle. If we have another root to this bundle
                    // remove the used bundles as we must have new entry for it - we can have different entries for the same bundle but we can not
                    // have the same entry for the single bundle!
                    HashMap<Integer, ResolveSolutionEntry> hashMap = usedInternalBundles.get(currentBundle);
                    if (hashMap != null) {
                        usedInternalBundles.remove(currentBundle);
                    }

                    // The bundle's own set from bundlesToSolutions is passed here, so the first
                    // filter removes nothing. Deeper calls pass filtered copies.
                    ResolveSolutionEntry[] solutionEntries = buildSolution(currentBundle, currentRequirement, getBundleSolutions(currentBundle), currentRequirementSolutions);
                    int solutionEntriesLength = (solutionEntries != null ? solutionEntries.length : 0);
                    // Every solution number gathered for this bundle needs exactly one root entry.
                    // For example, a bundle in solutions {0, 1} with an entry only for 0 gives 1
                    // != 2, and the whole build returns null.
                    if (solutionEntriesLength != currentRequirementSolutions.size()) {
                        // we have a solution that does not have at least one
                        // possible valid
                        // probably because of the sub-requirement
                        // elimination, then we have to quit the execution in this
                        // case also
                        // because it cannot find a valid solution at all. Even
                        // if we continue
                        // we won't be able to find the requested solution.
                        return null;
                    }

                    // addSolutionsRoots skips on a size mismatch, but the check above guarantees
                    // the sizes are equal here.
                    addSolutionsRoots(solutionEntries, currentRequirementSolutions);
                    satisfyingBundleEntries[ii] = solutionEntries;
                    // no check for solution entries. Even if we result with
                    // false
                    // solutions here, they can be valid from other branch
                    solutions.putAll(currentRequirementSolutions);
                    // The map is reused for the next satisfying bundle, so it is emptied only
                    // after being merged into solutions.
                    currentRequirementSolutions.clear();
                }

                // Entries of different bundles satisfying the same initial requirement become
                // siblings of each other.
                setSiblingRelation(satisfyingBundleEntries, currentRequirement);
            }
        }

        ResolveSolution[] result = new ResolveSolution[solutions.size()];
        return solutions.values().toArray(result);
    }

    /**
     * Returns one entry per solution number that both allows and contains the bundle, or null if
     * there is none. possibleSolutions is narrowed in place.
     */
    private ResolveSolutionEntry[] buildSolution(Bundle bundle, Requirement requirement, HashSet<Integer> possibleSolutions, Map<Integer, ResolveSolution> solutions) throws SoftwareRepositoryException {
        // this is only in the case of the first call - the getBundleSolutions should return always non empty list. Otherwise we will have
        // exception during the resolution result parsing - we can't have children requirements that can not be satisfied
        filterPossibleSolutions(possibleSolutions, bundle);
        if (possibleSolutions.isEmpty()) {
            return null;
        }

        Requirement[] bundleRequirements = bundle.getBundleRequirements();
        if (bundleRequirements == null || bundleRequirements.length == 0) {
            // we have leaf node
            updateSolutions(possibleSolutions, solutions);

            // no need to update the possible solution as the possible solutions are the ones we have in the solutions structure
            return createLeafEntries(bundle, requirement, possibleSolutions, solutions);
        } else {// we have internal node
            // A copy, so that numbers served from the cache can be dropped without changing the
            // caller's set.
            HashSet<Integer> internalPossibleSolutions = new HashSet<Integer>(possibleSolutions);
            List<ResolveSolutionEntry> result = filterInternalPossibleSolutions(bundle, requirement, internalPossibleSolutions, solutions);
            // mark the bundle to have it's possible solutions calculated. If this method is called for the same bundle the
            // solutions for this bundle are all calculated otherwise this structure must be "repaired" according to different input for
            // the current bundle!
            markBundleAsUsed(bundle, internalPossibleSolutions);

            ResolveSolutionEntry[] newEntries = createInternalEntries(bundle, requirement, internalPossibleSolutions, solutions);
            if (newEntries != null && newEntries.length != 0) {// solution found
                result.addAll(Arrays.asList(newEntries));
            }

            ResolveSolutionEntry[] resultArray = new ResolveSolutionEntry[result.size()];
            result.toArray(resultArray);
            return resultArray;
        }
    }

    /**
     * Leaf entries come from the per-bundle cache, so a leaf bundle has one entry per solution
     * number, shared by every parent that reaches it. Their order follows HashSet iteration.
     */
    private ResolveSolutionEntry[] createLeafEntries(Bundle bundle, Requirement requirement, HashSet<Integer> possibleSolutions, Map<Integer, ResolveSolution> solutions) throws SoftwareRepositoryException {
        ResolveSolutionEntry[] result = new ResolveSolutionEntry[possibleSolutions.size()];
        int i = 0;
        for (Iterator<Integer> possibleSolutionsIter = possibleSolutions.iterator(); possibleSolutionsIter.hasNext(); i++) {
            result[i] = getResolveSolutionEntry(bundle, requirement, solutions.get(possibleSolutionsIter.next()));
        }

        return result;
    }

    /**
     * A null value left by markBundleAsUsed counts as absent, so an entry is created and stored in
     * its place.
     */
    private ResolveSolutionEntry getResolveSolutionEntry(Bundle bundle, Requirement requirement, ResolveSolution solution) throws SoftwareRepositoryException {
        HashMap<Integer, ResolveSolutionEntry> bundleSolutions = usedInternalBundles.get(bundle);
        if (bundleSolutions == null) {
            bundleSolutions = new HashMap<Integer, ResolveSolutionEntry>();
            usedInternalBundles.put(bundle, bundleSolutions);
        }

        Integer solutionNumber = solution.getResultNumber();
        ResolveSolutionEntry solutionEntry = bundleSolutions.get(solutionNumber);
        if (solutionEntry == null) {// no entry with this bundle exists at this point - add it to the bundle solutions
            solutionEntry = new ResolveSolutionEntry(requirement, bundle, solution, locale);
            bundleSolutions.put(solutionNumber, solutionEntry);
        }

        return solutionEntry;
    }

    /**
     * Returns null only when the result has solutions, meaning a normal build follows. With zero
     * solutions, it returns a failed solution if some initial requirement surely cannot be
     * satisfied, else the empty one.
     */
    private ResolveSolution getEmptryOrFailSolution() throws SoftwareRepositoryException {
        if (resolutionResult == null) {
            return RESOLVE_SOLUTION_EMPTY;
        } else if (resolutionResult.getSolutionsCount() != 0) {
            return null;
        } else {// no solution
            Requirement[] requirements = resolutionResult.getInitialRequirements();
            for (int i = 0; i < requirements.length; i++) {
                // A null set gives each initial requirement its own visited-bundle set.
                if (!canBeSatisfiedRequirement(requirements[i], null, locale)) {
                    return createFailedSolution(resolutionResult);
                }
            }

            return RESOLVE_SOLUTION_EMPTY;
        }
    }

    /**
     * Note: the method may return true but the root requirement to fail as the failure is after "processing" fake bundles. This method is just speedup that
     * tries to stop resolution - if the method returns false we are sure that no resolution will be performed for the requirement!
     */
    private static boolean canBeSatisfiedRequirement(Requirement requirement, Set<Bundle> usedBundles, Locale locale) {
        if (!requirement.canBeSatisfied()) {
            return false;
        }

        // if we have satisfying bundles we have to check if any of them can't be resolved (used bundles and their requirement sub-tree can be omitted)
        // we may have null here - meaning that this bundle does not have subrequirements and is already verified
        // we may have empty array - meaning that this bundle does not have subrequirements and is resolvable itself
        Bundle[] satisfyingBundles = requirement.getSatisfyingBundles();
        if (ResolveUtil.isEmptyArray(satisfyingBundles)) {
            return true;
        }

        // check if this bundle can be satisfied
        if (usedBundles == null) {
            usedBundles = new HashSet<Bundle>();
        }

        for (int i = 0; i < satisfyingBundles.length; i++) {
            Bundle currentBundle = satisfyingBundles[i];
            // The visited set is shared through the whole recursion, so each bundle is checked
            // once per top-level call and cycles end.
            if (!usedBundles.contains(currentBundle)) {// if the bundle is used it is already verified
                usedBundles.add(currentBundle);
                // check if its requirements can be resolved
                Requirement[] bundleRequirements = currentBundle.getBundleRequirements();
                if (!ResolveUtil.isEmptyArray(bundleRequirements)) {// verify the bundle requirements
                    for (int ii = 0; ii < bundleRequirements.length; ii++) {
                        if (!canBeSatisfiedRequirement(bundleRequirements[ii], usedBundles, locale)) {
                            // if any of the bundles can't be satisfied stop the verification process
                            return false;
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Roots are the result's bundles with a null requirement; bundles with failure code 3 are left
     * out. The solution is numbered -1, like the empty one.
     */
    private ResolveSolution createFailedSolution(ResolutionResult resolutionResult) throws SoftwareRepositoryException {
        Bundle[] resolutionBundles = resolutionResult.getBundles();// the bundles with the failures that are included
                                                                   // in the failed solution
        if (resolutionBundles == null || resolutionBundles.length == 0) {
            return RESOLVE_SOLUTION_EMPTY;
        }

        // create failed solution with the failed bundles as roots with null requirement
        ResolveSolution failedSolution = new ResolveSolution(new Integer(-1), IResolveSolution.STATE_FAIL);

        // create failed entries, skipping bundles with failure code 3
        Bundle currentBundle;
        for (int i = 0; i < resolutionBundles.length; i++) {
            currentBundle = resolutionBundles[i];
            if (3 != currentBundle.getFailureCode()) {
                IResolveSolutionEntry currentEntry = new ResolveSolutionEntry(null, currentBundle, failedSolution, locale);
                failedSolution.addRoot(currentEntry);
            }
        }

        return failedSolution;
    }

    /**
     * Does nothing on null input or when the two sizes differ. Otherwise every entry's solution
     * number must already be in the map.
     */
    private static void addSolutionsRoots(ResolveSolutionEntry[] rootEntries, Map<Integer, ResolveSolution> solutions) {
        if (rootEntries == null || solutions == null || rootEntries.length != solutions.size()) {
            return;
        }

        ResolveSolution currentSolution;
        ResolveSolutionEntry currentEntry;
        for (int i = 0; i < rootEntries.length; i++) {
            currentEntry = rootEntries[i];
            currentSolution = solutions.get(currentEntry.getSolution().getResultNumber());
            if (currentSolution == null) {
                throw new IllegalStateException("Can not find solution for the current entry: " + currentEntry);
            }

            currentSolution.addRoot(currentEntry);
        }
    }

    /**
     * First looks in the map for this call, then in the per-bundle cache. All requirements of one
     * bundle therefore share a single parent entry per solution number.
     */
    private ResolveSolutionEntry addResolveSolutionEntry(Map<Integer, ResolveSolutionEntry> solutionToEntry, Bundle bundle, Requirement requirement, ResolveSolution solution) throws SoftwareRepositoryException {
        Integer solutionNumber = solution.getResultNumber();
        ResolveSolutionEntry solutionEntry = solutionToEntry.get(solutionNumber);
        if (solutionEntry == null) {
            solutionEntry = getResolveSolutionEntry(bundle, requirement, solution);
            solutionToEntry.put(solutionNumber, solutionEntry);
        }
        return solutionEntry;
    }

    /**
     * Maps each bundle to every solution index whose result bundles contain it; a bundle in
     * results 0 and 2 maps to {0, 2}. When there are no solutions, all bundles map to 0. A null
     * bundle array throws.
     */
    private void initBundleToSolutions() {
        bundlesToSolutions = new Hashtable<Bundle, HashSet<Integer>>();

        if (resolutionResult.getSolutionsCount() == 0) {
            // no solutions - all bundles of the result are mapped to solution 0
            Bundle[] resultBundles = resolutionResult.getBundles();
            if (resultBundles == null) {
                throw new IllegalStateException("Null is returned as the result bundles!");
            }

            Bundle currentBundle;
            Integer solutionNumber = new Integer(0);
            for (int ii = 0; ii < resultBundles.length; ii++) {
                currentBundle = resultBundles[ii];
                HashSet<Integer> currentBundleSolutions = bundlesToSolutions.get(currentBundle);
                if (currentBundleSolutions == null) {
                    currentBundleSolutions = new HashSet<Integer>();
                    bundlesToSolutions.put(currentBundle, currentBundleSolutions);
                }

                currentBundleSolutions.add(solutionNumber);
            }

            return;
        }

        int solutionsCount = resolutionResult.getSolutionsCount();
        for (int i = 0; i < solutionsCount; i++) {
            Bundle[] resultBundles = resolutionResult.getResultBundles(i);
            if (resultBundles == null) {
                throw new IllegalStateException("Null is returned as the result bundles!");
            }

            Bundle currentBundle;
            Integer solutionNumber = new Integer(i);
            for (int ii = 0; ii < resultBundles.length; ii++) {
                currentBundle = resultBundles[ii];
                HashSet<Integer> currentBundleSolutions = bundlesToSolutions.get(currentBundle);
                if (currentBundleSolutions == null) {
                    currentBundleSolutions = new HashSet<Integer>();
                    bundlesToSolutions.put(currentBundle, currentBundleSolutions);
                }

                currentBundleSolutions.add(solutionNumber);
            }
        }
    }

    /**
     * Each array gets all the other arrays as siblings: multiple siblings if the requirement
     * isMultiple, else alternative siblings. For arrays A, B and C, A gets [B, C] and B gets [A,
     * C]. A single array gets none.
     */
    private static void setSiblingRelation(ResolveSolutionEntry[][] entries, Requirement requirement) {
        if (entries == null || requirement == null || 1 == entries.length) {
            return;
        }

        for (int i = 0; i < entries.length; i++) {
            ResolveSolutionEntry[][] siblings = new ResolveSolutionEntry[entries.length - 1][];
            for (int ii = 0, j = 0; ii < entries.length; ii++) {
                if (i != ii) {
                    siblings[j] = entries[ii];
                    j++;
                }
            }

            ResolveSolutionEntry[] solutionEntries = entries[i];
            for (int ii = 0; ii < solutionEntries.length; ii++) {
                if (requirement.isMultiple()) {
                    solutionEntries[ii].setMultipleSiblings(siblings);
                } else {
                    solutionEntries[ii].setAlternativeSiblings(siblings);
                }
            }
        }
    }

    /**
     * Links both directions, or neither if either side is null.
     */
    private static void setPreviousNextRelation(ResolveSolutionEntry parent, ResolveSolutionEntry child) {
        if (parent == null || child == null) {
            return;
        }

        parent.addNextEntry(child);
        child.setPreviousEntry(parent);
    }

    /**
     * Builds at most one entry of this bundle per solution number and makes it the previous entry
     * of the sub-entries it reaches. Returns null if no number yields an entry, or if a satisfying
     * bundle covers fewer numbers than it was filtered to.
     */
    private ResolveSolutionEntry[] createInternalEntries(Bundle bundle, Requirement requirement, HashSet<Integer> possibleSolutions, Map<Integer, ResolveSolution> solutions) throws SoftwareRepositoryException {
        Map<Integer, ResolveSolutionEntry> solutionToEntry = new Hashtable<Integer, ResolveSolutionEntry>();

        Requirement[] bundleRequirements = bundle.getBundleRequirements();
        Requirement currentRequirement;
        for (int i = 0; i < bundleRequirements.length; i++) {
            currentRequirement = bundleRequirements[i];
            Bundle[] currentRequirementBundles = currentRequirement.getSatisfyingBundles();
            // A requirement without satisfying bundles gives every possible solution a parent
            // entry without recursing.
            if (currentRequirementBundles == null || currentRequirementBundles.length == 0) {
                // leaf requirement. No need to update subsolutions
                updateSolutions(possibleSolutions, solutions);
                for (Iterator<Integer> possibleSolutionsIter = possibleSolutions.iterator(); possibleSolutionsIter.hasNext();) {
                    Integer solutionNumber = possibleSolutionsIter.next();
                    ResolveSolution solution = solutions.get(solutionNumber);
                    addResolveSolutionEntry(solutionToEntry, bundle, requirement, solution);
                }
            } else {// we have internal requirement node - we have to manually set previous next relations
                Vector<ResolveSolutionEntry[]> currentRequirementBundleEntriesV = new Vector<ResolveSolutionEntry[]>();

                Bundle currentRequirementBundle;
                for (int ii = 0; ii < currentRequirementBundles.length; ii++) {
                    currentRequirementBundle = currentRequirementBundles[ii];

                    // A fresh copy per satisfying bundle, because buildSolution narrows the set in
                    // place.
                    HashSet<Integer> subPossibleSolutions = new HashSet<Integer>(possibleSolutions);

                    // we may calculate the same internal requirement twice for the same bundle and different subrequirements
                    // possible solutions
                    ResolveSolutionEntry[] subEntries = buildSolution(currentRequirementBundle, currentRequirement, subPossibleSolutions, solutions);

                    // A bundle belonging to none of the allowed solutions is skipped; this is not
                    // an error.
                    if (subEntries == null || subEntries.length == 0) {
                        // no solution through this bundle
                        continue;
                    } else if (subEntries.length != subPossibleSolutions.size()) {
                        // we have solution that does not have at least one possible valid - probably because of the sub-requirement elimination
                        // then we have to quit the execution in this case also

                        // it cannot find a valid solution at all. Even if we continue
                        // we won't be able to find the requested solution.
                        return null;
                    }

                    currentRequirementBundleEntriesV.addElement(subEntries);

                    for (int iii = 0; iii < subEntries.length; iii++) {
                        ResolveSolutionEntry currentSubEntry = subEntries[iii];
                        ResolveSolutionEntry solutionEntry = addResolveSolutionEntry(solutionToEntry, bundle, requirement, (ResolveSolution) currentSubEntry.getSolution());
                        setPreviousNextRelation(solutionEntry, subEntries[iii]);
                    }
                }

                ResolveSolutionEntry[][] currentRequirementBundleEntries = new ResolveSolutionEntry[currentRequirementBundleEntriesV.size()][];
                for (int ii = 0; ii < currentRequirementBundleEntriesV.size(); ii++) {
                    currentRequirementBundleEntries[ii] = currentRequirementBundleEntriesV.elementAt(ii);
                }
                // Only bundles that produced entries become siblings.
                setSiblingRelation(currentRequirementBundleEntries, currentRequirement);
            }
        }

        if (solutionToEntry.size() == 0) {
            return null;
        }
        ResolveSolutionEntry[] result = new ResolveSolutionEntry[solutionToEntry.size()];
        solutionToEntry.values().toArray(result);
        return result;
    }

    /**
     * A null map throws; a null or empty set changes nothing.
     */
    private void updateSolutions(HashSet<Integer> possibleSolutions, Map<Integer, ResolveSolution> solutions) {
        if (solutions == null) {
            throw new NullPointerException("The solutions list must not be null");
        }

        if (possibleSolutions == null || possibleSolutions.size() == 0) {
            return;
        }

        Integer tmpSolution;
        for (Iterator<Integer> possibleSolutionsIter = possibleSolutions.iterator(); possibleSolutionsIter.hasNext();) {
            tmpSolution = possibleSolutionsIter.next();
            updateSolution(tmpSolution, solutions);
        }
    }

    /**
     * Reuses the cached ResolveSolution for the number, so the same number always maps to the same
     * object throughout the build.
     */
    private void updateSolution(Integer possibleSolution, Map<Integer, ResolveSolution> solutions) {
        ResolveSolution tmpResolveSolution = solutionsCache.get(possibleSolution);
        if (tmpResolveSolution == null) {
            tmpResolveSolution = new ResolveSolution(possibleSolution, IResolveSolution.STATE_SOLUTION);
            solutionsCache.put(possibleSolution, tmpResolveSolution);
        }

        solutions.put(possibleSolution, tmpResolveSolution);
    }

    /**
     * Keeps only numbers the bundle appears in. Removing through the iterator avoids
     * ConcurrentModificationException. An unknown bundle throws from getBundleSolutions.
     */
    private void filterPossibleSolutions(HashSet<Integer> possibleSolutions, Bundle bundle) {
        // filter the possible solutions
        HashSet<Integer> bundleSolutions = getBundleSolutions(bundle);

        Integer currentKey;
        Iterator<Integer> keysIterator = possibleSolutions.iterator();
        while (keysIterator.hasNext()) {
            currentKey = keysIterator.next();
            if (!bundleSolutions.contains(currentKey)) {
                keysIterator.remove();
            }
        }
    }

    /**
     * For a bundle visited before, numbers it already holds are moved out of
     * internalPossibleSolutions and their entries are returned. A reserved null slot gets an entry
     * without its sub-requirements being built. Returns an empty list for an unvisited bundle.
     */
    private List<ResolveSolutionEntry> filterInternalPossibleSolutions(Bundle bundle, Requirement requirement, HashSet<Integer> internalPossibleSolutions, Map<Integer, ResolveSolution> solutions) throws SoftwareRepositoryException {
        List<ResolveSolutionEntry> result = new ArrayList<ResolveSolutionEntry>();
        if (usedInternalBundles.containsKey(bundle)) {
            Map<Integer, ResolveSolutionEntry> bundleSolutions = usedInternalBundles.get(bundle);
            Iterator<Integer> iter = internalPossibleSolutions.iterator();
            while (iter.hasNext()) {
                Integer nextSolution = iter.next();
                if (bundleSolutions.containsKey(nextSolution)) {
                    iter.remove();
                    // a reused entry belongs to the caller's solutions too
                    updateSolution(nextSolution, solutions);
                    ResolveSolutionEntry solutionEntry = bundleSolutions.get(nextSolution);
                    // could be null in the case of other call that used all the subsolutions and as the subentry
                    // calculation is the expensive operation we could not calculate the entry as it will be needed
                    // later on
                    if (solutionEntry == null) {
                        // we may receive a solution that was filtered in previous call - don't need to calculate the sub solutions for it
                        solutionEntry = new ResolveSolutionEntry(requirement, bundle, solutions.get(nextSolution), locale);
                        bundleSolutions.put(nextSolution, solutionEntry);
                    }
                    result.add(solutionEntry);
                }
            }
            return result;
        }

        return result;
    }

    /**
     * Existing entries are kept, because the numbers that had them were already removed from
     * internalPossibleSolutions.
     */
    private void markBundleAsUsed(Bundle bundle, HashSet<Integer> internalPossibleSolutions) {
        HashMap<Integer, ResolveSolutionEntry> bundleSolutions = usedInternalBundles.get(bundle);
        if (bundleSolutions == null) {
            bundleSolutions = new HashMap<Integer, ResolveSolutionEntry>(internalPossibleSolutions.size());
        }

        for (Iterator<Integer> iter = internalPossibleSolutions.iterator(); iter.hasNext();) {
            bundleSolutions.put(iter.next(), null);
        }

        usedInternalBundles.put(bundle, bundleSolutions);
    }

    /**
     * Never returns null or an empty set: a null bundle throws NullPointerException and an
     * unmapped bundle throws IllegalStateException. The returned set is the one stored in the map.
     */
    private HashSet<Integer> getBundleSolutions(Bundle bundle) {
        if (bundle == null) {
            throw new NullPointerException("The bundle in solution build must not be null!");
        }

        HashSet<Integer> bundleSolutions = bundlesToSolutions.get(bundle);
        if (bundleSolutions == null || bundleSolutions.size() == 0) {
            throw new IllegalStateException("The bundle is not found for any solution!");
        }

        return bundleSolutions;
    }
}
