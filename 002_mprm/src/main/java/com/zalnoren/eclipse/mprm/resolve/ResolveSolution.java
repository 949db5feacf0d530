/*
 * Holds the root entries of one numbered resolve result, together with an entry count and a total
 * size. Each ResolveSolutionEntry adds itself to these totals when it is constructed, and the
 * builder registers roots through addRoot. toArray flattens the entry graph from the roots and
 * checks that it reaches exactly as many entries as were counted.
 */
package com.zalnoren.eclipse.mprm.resolve;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of {@link IResolveSolution}.
 * 
 */
final class ResolveSolution implements IResolveSolution {

  /**
   * Stays null until the first addRoot call, so getRoots returns null for a solution that has no
   * roots.
   */
  private List<IResolveSolutionEntry> rootEntries;
  private int length;
  private long size;
  private final Integer resultNumber;
  private final int state;

  public ResolveSolution(Integer resultNumber, int state) {
    this.resultNumber = resultNumber;
    this.state = state;
  }

  @Override
  public int getState() {
    return state;
  }

  @Override
  public List<IResolveSolutionEntry> getRoots() {
    return rootEntries;
  }

  /**
   * Rejects null entries and entries whose solution has a different result number; an entry
   * already in the list (by equals) is ignored, so each root appears once.
   */
  public void addRoot(IResolveSolutionEntry rootEntry) {
    checkEntry(rootEntry);
    if (rootEntries == null) {
      rootEntries = new ArrayList<IResolveSolutionEntry>();
    }
    if (rootEntries.contains(rootEntry)) {
      return;
    }
    rootEntries.add(rootEntry);
  }

  @Override
  public int length() {
    return length;
  }

  /**
   * Zero and negative values are ignored, so the count only grows; each entry constructor calls
   * this with 1.
   */
  public void increaseLength(int value) {
    if (value <= 0) {
      return;
    }
    length += value;
  }

  @Override
  public long size() {
    return size;
  }

  /**
   * Same rule as increaseLength; for example, entries of size 10, 0 and 5 give a total of 15.
   */
  public void increaseSize(long value) {
    if (value <= 0) {
      return;
    }
    size += value;
  }

  @Override
  public Integer getResultNumber() {
    return resultNumber;
  }

  /**
   * Returns null rather than an empty array when there are no roots; entries shared by several
   * roots are listed once.
   */
  @Override
  public IResolveSolutionEntry[] toArray() {
    if (rootEntries == null || rootEntries.size() == 0) {
      return null;
    }
    List<IResolveSolutionEntry> entriesList = new ArrayList<IResolveSolutionEntry>();
    int size = rootEntries.size();
    for (int i = 0; i < size; i++) {
      ResolveSolutionEntry.addEntryToList(rootEntries.get(i), entriesList);
    }
    // Fails when an entry was constructed for this solution but cannot be reached from any root
    // through next links.
    if (length != entriesList.size()) {
      throw new IllegalStateException("The solution length and the number of entries in the array must be equal!");
    }
    IResolveSolutionEntry[] entriesArray = new IResolveSolutionEntry[entriesList.size()];
    return entriesList.toArray(entriesArray);
  }

  private void checkEntry(IResolveSolutionEntry entry) {
    if (entry == null) {
      throw new NullPointerException("The entry can not be null!");
    }
    // Compares the numbers with equals, so an entry of a distinct solution object that has an
    // equal number is accepted.
    if (!resultNumber.equals(entry.getSolution().getResultNumber())) {
      throw new IllegalArgumentException("The entry solution number does not match!");
    }
  }
}
