package com.zalnoren.eclipse.mprm.logic;

import com.zalnoren.eclipse.mprm.resolve.IResolveSolutionEntry;
import com.zalnoren.eclipse.mprm.wizard.BundleData;
import com.zalnoren.mprm.admin.softrepository.ClientBundle;
import com.zalnoren.mprm.admin.softrepository.SoftwareRepositoryException;
import com.zalnoren.mprm.admin.softrepository.resolve.Bundle;

import java.util.Arrays;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.jar.Attributes;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Control;

/**
* Contains helper methods.
 *
 */
public final class Utility 
{
  private Utility()
  {}
  
  /**
   * Makes a {@link Dictionary} from the specified {@link Attributes} object.
   *  
   * @param attributes the {@link Attributes} to make {@link Dictionary} from
   * @return {@link Dictionary} that has the same entries as the specified {@link Attributes}
   */
  public static Dictionary<Object, Object> convertToDictionary(Attributes attributes)
  {
    if (attributes == null) {
      return null;
    }
    
    // Capacity equals the entry count and load factor is 1, so the table never rehashes while
    // filling. Keys are stored as their string form, so plain string lookups work.
    Dictionary<Object, Object> dictionary = new Hashtable<Object, Object>(attributes.size(), 1);

    Iterator<Object> keysIter = attributes.keySet().iterator();
    while (keysIter.hasNext()) {
      Object currentKey = keysIter.next();
      dictionary.put(currentKey.toString(), attributes.get(currentKey).toString());
    }
    
    return dictionary;
  }
  
  public static String getOSGiSpecificationVersion(String version) 
  {
    // 5 is the length of "OSGi/", e.g. "4.0" becomes "OSGi/4.0".
    StringBuffer specVersion = new StringBuffer(5 + version.length());
    specVersion
      .append("OSGi/") //$NON-NLS-1$
      .append(version);
    
    return specVersion.toString();
  }
  
  /**
   * Converts the data in IResolveSolutionEntry array to BundleData instances.
   * 
   * @param solutionEntries the array containing the data to use
   * 
   * @return the converted array containing the data in BundleData instances
   */
  public static BundleData[] toBundleData(IResolveSolutionEntry[] solutionEntries) 
  {
    // Output order matches input order, one BundleData per entry.
    BundleData[] bundlesData = new BundleData[solutionEntries.length];
    for (int i = 0; i < bundlesData.length; i++) {
      IResolveSolutionEntry currentEntry = solutionEntries[i];
      bundlesData[i] = new BundleData(
          currentEntry.getId(),
          currentEntry.getGlobalId(),
          currentEntry.getVersion());
    }
    
    return bundlesData;
  }
  
  /**
   * Converts the data in ClientBundle array to BundleData instances.
   * 
   * @param bundles the array containing the data to use
   * 
   * @return the converted array containing the data in BundleData instances
   */
  public static BundleData[] toBundleData(ClientBundle[] bundles) 
  {
    BundleData[] bundlesData = new BundleData[bundles.length];
    for (int i = 0; i < bundlesData.length; i++) {
      bundlesData[i] = new BundleData(bundles[i]);
    }
    
    return bundlesData;
  }
  
  /**
   * Converts the data in Bundle array to BundleData instances.
   * 
   * @param bundles the array containing the data to use
   * 
   * @return the converted array containing the data in BundleData instances
   * @throws SoftwareRepositoryException if problem occur while getting the information about the specified bundles
   */
  public static BundleData[] toBundleData(Bundle[] bundles) throws SoftwareRepositoryException 
  {
    BundleData[] bundlesData = new BundleData[bundles.length];
    for (int i = 0; i < bundlesData.length; i++) {
      bundlesData[i] = new BundleData(bundles[i].getClientBundle());
    }
    
    return bundlesData;
  }
  
  /**
   * Unites the passed BundleData arrays into one that contains only the different elements from all passed arrays.
   * 
   * @param arr1 array containing BundleData elements to unite
   * @param arr2 array containing BundleData elements to unite
   * 
   * @return the united array
   */
  public static BundleData[] uniteDifferentElements(BundleData[] arr1, BundleData[] arr2)
  {
    // If one array is null the other array itself is returned, not a copy.
    if (arr1 == null) {
      return arr2;
    }
    
    if (arr2 == null) {
      return arr1;
    }
    
    // Duplicates are removed by BundleData equality, and the result order is not kept because a
    // HashSet is used.
    Set<BundleData> resultSet = new HashSet<BundleData>(arr1.length + arr2.length, 1);
    for (int i = 0; i < arr1.length; i++) {
      resultSet.add(arr1[i]);
    }
    
    for (int i = 0; i < arr2.length; i++) {
      resultSet.add(arr2[i]);
    }

    return resultSet.toArray(new BundleData[resultSet.size()]);
  }
  
  /**
   * Makes string of the globalId + '(' + version + ')'.
   * 
   * @param globalId the part before the '('
   * @param version the part between the braces
   * @return given globalId and version in format: globalId + '(' + version + ')'
   */
  public static String toString(String globalId, String version)
  {
    // The 2 extra characters are the parentheses, e.g. "a.b" and "1.0" give "a.b(1.0)".
    StringBuffer strBuffer = new StringBuffer(globalId.length() + version.length() + 2);
    strBuffer
      .append(globalId).append('(')
      .append(version).append(')');
    
    return strBuffer.toString();
  }
  
  /**
   * Creates a <code>Locale</code> instance based on the given <code>nl</code> parameter.
   * 
   * @param nl the NL in the form "language_country".
   * @return the new <code>Locale</code> object
   */
  public static Locale getLocale(String nl) {
    // A null NL falls back to the JVM default locale.
    if (nl == null) {
      return Locale.getDefault();
    }
    
    // Only the first underscore splits, so "en_US_x" gives language "en" and country "US_x". "fr"
    // gives a language-only locale.
    int delimiterIndex = nl.indexOf('_');
    if (-1 == delimiterIndex) {
      return new Locale(nl);
    }
    
    String language = nl.substring(0, delimiterIndex);
    String country = nl.substring(delimiterIndex + 1);
    return new Locale(language, country);
  }
  
  /**
   * Converts the passed dialog units to pixels relative to the given Control object.
   * 
   * @param dialogUnits the dialog units to convert
   * @param control the Control object to calculate conversion for
   * @return the pixels representation of the dialog units
   */
  public static int convertDUtoPixels(int dialogUnits, Control control)
  {
    // The GC must be disposed even if conversion throws, hence the finally block.
    GC gc = new GC(control);
    try {
      // The control's font is set so the metrics match what the control draws. The vertical DLU
      // conversion is used.
      gc.setFont(control.getFont());
      FontMetrics fontMetrics = gc.getFontMetrics();
      return Dialog.convertVerticalDLUsToPixels(fontMetrics, dialogUnits); 
    } finally {
      // does nothing if the gc is already disposed
      gc.dispose();
    }
  }
  
  /**
   * Adds the elements of the passed array to the passed list.
   * 
   * @param array the array to add to the list
   * @param list the list to add the array to
   */
  public static void addArrayToList(BundleData[] array, List<BundleData> list) 
  {
    // Null or empty input is a no-op. Elements are appended, the list is not cleared.
    if ((array == null) || (array.length == 0) || (list == null)) {
      return;
    }
    
    list.addAll(Arrays.asList(array));
  }
}
