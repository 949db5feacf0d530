package com.zalnoren.eclipse.mprm.logic;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.provisioning.Capabilities;

/**
 * The implementation for the MPRM specific capabilities, required for the MPRM Integration
 */
public class MprmIntegrationCapabilities implements Capabilities {
  
  /** The capability name to value. */
  // capability properties
  private final Map<String, List<String>> capabilityNameToValue = new Hashtable<String, List<String>>();

  /*
   * (non-Javadoc)
   * 
   * @see javax.provisioning.Capabilities#getCapability(java.lang.String)
   */
  public List<?> getCapability(final String name) {
    // This returns the stored list itself, not a copy, or null for an unknown name.
    return capabilityNameToValue.get(name);
  }

  /*
   * (non-Javadoc)
   * 
   * @see javax.provisioning.Capabilities#getCapabilityNames()
   */
  public Set<?> getCapabilityNames() {
    // The key set is a live view of the map.
    return capabilityNameToValue.keySet();
  }

  /**
   * Adds the given name to the MPRM capabilities.
   *
   * @param name the name
   * @param values the values
   */
  public void addCapability(final String name, final List<String> values) {
    // Hashtable rejects null keys and values, so both are filtered out here.
    if (name == null || values == null) {
      // do nothing - invalid parameters
      return;
    }
    // check if not added already
    List<String> availableValues = capabilityNameToValue.get(name);

    if (availableValues == null) {
      // The first list for a name is stored as a copy, so later additions under that name leave
      // the caller's list alone. Duplicates are kept.
      availableValues = new ArrayList<String>(values);
    } else {
      availableValues.addAll(values);
    }
    capabilityNameToValue.put(name, availableValues);
  }

  /**
   * Adds the given capabilities to the MPRM capabilities
   * 
   * @param newCapabilities
   *          the new capabilities to be added to the existing list
   */
  public void addCapabilities(final Map<?, ?> newCapabilities) {
    if (newCapabilities == null) {
      // do nothing - invalid parameters
      return;
    }
    Iterator<?> keysIter = newCapabilities.keySet().iterator();
    while (keysIter.hasNext()) {
      // check if the current entry is with String key
      Object currentObj = keysIter.next();
      if (currentObj instanceof String) {
        String currentKeyStr = (String) currentObj;
        // try to obtain the corresponding list of values
        currentObj = newCapabilities.get(currentKeyStr);
        // Non-String keys, non-List values and non-String elements are skipped. The fresh
        // ArrayList means lists added here are not shared with the caller.
        if (currentObj instanceof List<?>) {
          // check the content of the list and add it to the current entries
          List<?> currentValues = (List<?>) currentObj;
          // copy the values and skip the non-string entries
          List<String> currentStringValues = new ArrayList<String>(currentValues.size());
          for (int i = 0, size = currentValues.size(); i < size; i++) {
            Object currentValueObj = currentValues.get(i);
            if (currentValueObj instanceof String) {
              currentStringValues.add((String) currentValueObj);
            }
          }
          addCapability(currentKeyStr, currentStringValues);
        }
      }
    }
  }
}
