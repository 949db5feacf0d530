/*
 * Builds one node of a resolve solution graph from a resolver Bundle and the Requirement that led
 * to it. The constructor copies the bundle's localized display data, turns the bundle's failure
 * code into a list of state reasons, and then adds itself to its solution's count and size. The
 * builder wires the graph afterwards: next entries, the previous entry and the sibling arrays are
 * set through setters, and the next and previous links must belong to the same result number.
 * Entries sort by the string built from global id and version.
 */
package com.zalnoren.eclipse.mprm.resolve;

import com.zalnoren.mprm.admin.softrepository.ClientBundle;
import com.zalnoren.mprm.admin.softrepository.SoftwareRepositoryException;
import com.zalnoren.mprm.admin.softrepository.resolve.Bundle;
import com.zalnoren.mprm.admin.softrepository.resolve.Capability;
import com.zalnoren.mprm.admin.softrepository.resolve.Requirement;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implementation of {@link IResolveSolutionEntry}.
 * 
 */
final class ResolveSolutionEntry implements IResolveSolutionEntry, Comparable<ResolveSolutionEntry> {

  /**
   * Used as the reason name when the conflict cause is another bundle; the value then carries that
   * bundle's global id and version.
   */
  private final static String BUNDLE_STATE_REASON_KEY = "Bundle";

  /**
   * May be null; isExtend, isOptional and isSatisfied each give a fixed answer in that case.
   */
  private final Requirement requirement;
  private List<IResolveSolutionEntry> next;
  private List<IStateReason> stateReasons;
  private IResolveSolutionEntry previous;
  private IResolveSolutionEntry[][] alternativeSiblings;
  private IResolveSolutionEntry[][] multipleSiblings;
  private final ResolveSolution solution;
  private long size;
  private String description;
  private String vendor;
  private String version;
  private String id;
  private String globalId;
  private final Locale locale;
  /**
   * Computed once in initEntryData; both toString and compareTo depend on it.
   */
  private String stringRepresentation;
  private final int failureCode;

  /**
   * The order matters: locale must be set before initEntryData reads it, and updateSolution runs
   * last so that the real size is added. An exception from the state step leaves the solution
   * totals untouched.
   */
  public ResolveSolutionEntry(Requirement requirement, Bundle bundle, ResolveSolution solution,
      Locale locale) throws SoftwareRepositoryException {
    this.requirement = requirement;
    this.solution = solution;
    this.locale = locale;
    this.failureCode = bundle.getFailureCode();
    initEntryData(bundle);
    initEntryState(bundle);
    updateSolution();
  }

  @Override
  public IResolveSolutionEntry[][] getAlternativeSiblings() {
    return alternativeSiblings;
  }

  @Override
  public IResolveSolutionEntry[][] getMultipleSiblings() {
    return multipleSiblings;
  }

  @Override
  public List<IResolveSolutionEntry> getNextEntries() {
    return next;
  }

  @Override
  public IResolveSolution getSolution() {
    return solution;
  }

  @Override
  public IResolveSolutionEntry getPreviousEntry() {
    return previous;
  }

  @Override
  public boolean isExtend() {
    if (requirement == null) {
      return false;
    }
    return requirement.isExtend();
  }

  @Override
  public boolean isOptional() {
    // An entry without a requirement is treated as optional.
    if (requirement == null) {
      return true;
    }
    return requirement.isOptional();
  }

  @Override
  public boolean isSatisfied() {
    // Without a requirement, only failure code 1 makes the entry unsatisfied; codes 0 and 2 count
    // as satisfied.
    if (requirement == null) {
      // failure code 1: failed due to requirements
      if (failureCode == 1) {
        return false;
      }
      return true;
    }
    return canBeSatisfiedRequirement(requirement);
  }

  /**
   * Returns false only when the requirement reports that it cannot be satisfied.
   */
  private static boolean canBeSatisfiedRequirement(Requirement requirement) {
    if (!requirement.canBeSatisfied()) {
      return false;
    }
    Bundle[] satisfyingBundles = requirement.getSatisfyingBundles();
    if (ResolveUtil.isEmptyArray(satisfyingBundles)) {
      return true;
    }
    return true;
  }

  @Override
  public int getFailureCode() {
    return failureCode;
  }

  @Override
  public String toString() {
    return stringRepresentation;
  }

  @Override
  public IResolveSolutionEntry[] getEntryPath() {
    // Collects this entry followed by every entry reachable through next links, depth first;
    // previous links are not followed.
    List<IResolveSolutionEntry> result = new ArrayList<IResolveSolutionEntry>();
    addEntryToList(this, result);
    IResolveSolutionEntry[] resultArray = new IResolveSolutionEntry[result.size()];
    return result.toArray(resultArray);
  }

  @Override
  public long getSize() {
    return size;
  }

  @Override
  public Locale getLocale() {
    return locale;
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public String getVendor() {
    return vendor;
  }

  @Override
  public String getVersion() {
    return version;
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public String getGlobalId() {
    return globalId;
  }

  @Override
  public List<IStateReason> getStateReasons() {
    return stateReasons;
  }

  @Override
  public boolean equalsBySource(IResolveSolutionEntry anotherEntry) {
    // Uses this entry's id and version as the receivers of equals.
    if (anotherEntry == null) {
      return false;
    }
    if (getId().equals(anotherEntry.getId()) && getVersion().equals(anotherEntry.getVersion())) {
      return true;
    }
    return false;
  }

  /**
   * Does not check for duplicates; the contains check in addEntryToList keeps the flattened output
   * free of repeats.
   */
  public void addNextEntry(IResolveSolutionEntry nextEntry) {
    checkEntry(nextEntry);
    if (next == null) {
      next = new ArrayList<IResolveSolutionEntry>();
    }
    next.add(nextEntry);
  }

  /**
   * Only sets this side of the link; the previous entry's next list is not updated, so traversal
   * from roots reaches this entry only if addNextEntry is also called.
   */
  public void setPreviousEntry(IResolveSolutionEntry previous) {
    checkEntry(previous);
    this.previous = previous;
  }

  /**
   * Stored as given, with no same-solution check.
   */
  public void setAlternativeSiblings(IResolveSolutionEntry[][] alternativeSiblings) {
    this.alternativeSiblings = alternativeSiblings;
  }

  public void setMultipleSiblings(IResolveSolutionEntry[][] multipleSiblings) {
    this.multipleSiblings = multipleSiblings;
  }

  /**
   * Pre-order depth-first walk, in which the contains check stops cycles and shared children. For
   * example, root A with next [B, C], where B has next [C], yields A, B, C.
   */
  static void addEntryToList(IResolveSolutionEntry entry, List<IResolveSolutionEntry> entriesList) {
    if (entry == null || entriesList.contains(entry)) {
      return;
    }
    entriesList.add(entry);
    List<IResolveSolutionEntry> nextEntries = entry.getNextEntries();
    if (nextEntries == null || nextEntries.size() == 0) {
      return;
    }
    int size = nextEntries.size();
    for (int i = 0; i < size; i++) {
      addEntryToList(nextEntries.get(i), entriesList);
    }
  }

  /**
   * Runs once per constructed entry: the count goes up by 1, and the size is added unless it is
   * zero or negative.
   */
  private void updateSolution() throws SoftwareRepositoryException {
    solution.increaseLength(1);
    solution.increaseSize(size);
  }

  private void checkEntry(IResolveSolutionEntry entry) {
    if (entry == null) {
      throw new NullPointerException("The entry can not be null!");
    }
    if (!solution.getResultNumber().equals(entry.getSolution().getResultNumber())) {
      throw new IllegalArgumentException("The entries must be in same solution!");
    }
  }

  private void initEntryData(Bundle bundle) throws SoftwareRepositoryException {
    ClientBundle clientBundle = bundle.getClientBundle();
    // Description and vendor are resolved for this entry's locale; the size comes from the
    // ResolveUtil helper.
    this.size = ResolveUtil.getClientBundleSize(clientBundle);
    this.description = clientBundle.getDescription(locale);
    this.vendor = clientBundle.getVendor(locale);
    this.version = clientBundle.getVersion();
    this.id = clientBundle.getBundleID();
    this.globalId = clientBundle.getGlobalId();
    this.stringRepresentation = ResolveUtil.toString(globalId, version);
  }

  private void initEntryState(Bundle bundle) throws SoftwareRepositoryException {
    // initialize the state reasons
    // failure codes: 0 no failure, 1 requirements, 2 conflict, 3 access denied
    switch (bundle.getFailureCode()) {
      // Codes 0 and 1 both build one reason per bundle requirement. Code 2 builds reasons from the
      // failure reasons instead. Code 3 or an unknown code throws, which aborts construction.
      case 0:
      case 1:
        initEntryState(bundle.getBundleRequirements());
        break;
      case 2:
        initEntryConflictState(bundle.getFailureReasons());
        break;
      case 3:
        throw new IllegalArgumentException("The access is denied to the bundle!");
      default:
        throw new IllegalArgumentException("The bundle failure code is unknown: "
            + bundle.getFailureCode());
    }
  }

  private void initEntryState(Requirement[] requirements) {
    // With no requirements, stateReasons stays null, so getStateReasons returns null rather than
    // an empty list.
    if (requirements == null) {
      return;
    }
    stateReasons = new ArrayList<IStateReason>(requirements.length);
    for (int i = 0; i < requirements.length; i++) {
      Requirement currentRequirement = requirements[i];
      // For example, three requirements where only the first two can be satisfied give two
      // TYPE_SATISFIED reasons and one TYPE_NOT_SATISFIED reason, in array order.
      if (currentRequirement.canBeSatisfied()) {
        stateReasons.add(new StateReason(this, IStateReason.TYPE_SATISFIED, currentRequirement
            .getName(), currentRequirement.getValue()));
      } else {
        stateReasons.add(new StateReason(this, IStateReason.TYPE_NOT_SATISFIED, currentRequirement
            .getName(), currentRequirement.getValue()));
      }
    }
  }

  private void initEntryConflictState(Object[] conflictObjects) throws SoftwareRepositoryException {
    if (conflictObjects == null) {
      return;
    }
    stateReasons = new ArrayList<IStateReason>(conflictObjects.length);
    for (int i = 0; i < conflictObjects.length; i++) {
      Object currentConflictObject = conflictObjects[i];
      // A Bundle becomes a reason keyed by BUNDLE_STATE_REASON_KEY, and a Capability keeps its own
      // name and value. Objects of any other type are skipped, so the list can be shorter than the
      // array.
      if (currentConflictObject instanceof Bundle) {
        ClientBundle currentClientBundle = ((Bundle) currentConflictObject).getClientBundle();
        final String stateReasonValue = ResolveUtil.toString(currentClientBundle.getGlobalId(),
            currentClientBundle.getVersion());
        stateReasons.add(new StateReason(this, IStateReason.TYPE_CONFLICTED,
            BUNDLE_STATE_REASON_KEY, stateReasonValue));
      } else if (currentConflictObject instanceof Capability) {
        Capability currentCapability = (Capability) currentConflictObject;
        stateReasons.add(new StateReason(this, IStateReason.TYPE_CONFLICTED, currentCapability
            .getName(), currentCapability.getValue()));
      }
    }
  }

  @Override
  public int compareTo(ResolveSolutionEntry object) {
    // A plain String comparison of the global-id-and-version text, so ordering is lexicographic,
    // not numeric by version.
    return this.toString().compareTo(object.toString());
  }
}
