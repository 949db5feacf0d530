package com.zalnoren.eclipse.mprm.resolve;

import java.util.List;
import java.util.Locale;

/**
 * Describes an entry of a client unit solution.<br> An entry contains
 * information about a service(implemented by bundle), dependencies to other
 * entries and states.<br> An entry may represent Bundle, Configuration, or
 * File.
 * 
 */
public interface IResolveSolutionEntry {

	/**
	 * Returns the next entries(if there are such) that are dependent for
	 * this entry, e.g. the current entry is master for the next entries.
	 *  
	 * @return the next entries.
	 */
	List<IResolveSolutionEntry> getNextEntries();

	/**
	 * Returns the previous dependent entry(if there is such) for this entry,
	 * e.g. the current entry is dependent for the previous entries.
	 *  
	 * @return the previous entry.
	 */
	IResolveSolutionEntry getPreviousEntry();
	
	/**
	 * Returns all alternative(subject to a solution) entries(if there are
	 * such) for this entry.<br><br>
	 *   
	 * Description of this method: In a section like
	 *   
	 *   <pre>
	 *          | Import-Package: A, 
	 *          |   B, 
	 *          |   C;version="1.0.0"
	 *   </pre>
	 *   
	 * A, B and C are alternative packages. This means that the module
	 * containing the section will be satisfied if it gets any of these
	 * packages.
	 *   
	 * @return the alternative entries.
	 */
	IResolveSolutionEntry[][] getAlternativeSiblings();

	/**
	 * Returns all multiple(subject to a solution) entries(if there are
	 * such) for the same service(PackageExport/VersionRange), exported from
	 * entry X.
	 *   
	 * @return the multiple entries.
	 */
	IResolveSolutionEntry[][] getMultipleSiblings();
	
	/**
	 * Returns the solution, which contains this entry.
	 *  
	 * @return the solution, which contains this entry.
	 */
	IResolveSolution getSolution();

	/**
	 * Returns the path as array from the current entry to the root.<br> In
	 * this path can have only alternative or mandatory dependencies
	 * 
	 * @return Returns the path as array from the current entry to the
	 *         root.<br> In this path can have only alternative or mandatory
	 *         dependencies
	 */
	IResolveSolutionEntry[] getEntryPath();

	/**
	 * Returns whether this entry is optional.<br> If the master entry for
	 * this entry is not resolved, but this entry is optional, then is not
	 * necessary to be resolved.<br> If the master entry is resolved, then
	 * this flag should be skipped.
	 * 
	 * @return <code>true</code> if this entry is optional,
	 *         <code>false</code> otherwise.
	 */
	boolean isOptional();

	/**
	 * Returns whether this entry is for fragment HOST.<br> An Import-Package
	 * header with resolution:=dynamic attribute and extend:=TRUE directive
	 * is defined to indicate that this Fragment should not be considered for
	 * resolution. It should only be attached when the importing bundle
	 * resolves to which this fragment is a match.
	 *  
	 * @return <code>true</code> if this entry is extends,
	 *         <code>false</code> otherwise.
	 */
	boolean isExtend();

	/**
	 * Returns whether this entry is resolved.<br> Im some resolved entries
	 * it is mentioned state reasons.
	 * 
	 * @return <code>true</code> if this entry is resolved,
	 *         <code>false</code> otherwise.
	 */
	boolean isSatisfied();

	/**
	 * Returns the failure code of entry, to which the current entry is
	 * dependent.<br> The failure may be <i>Bundle.FAILED_DUE_REQUIREMENTS</i> or 
	 * <i>Bundle.FAILED_DUE_CONFLICT</i>. If is <i>Bundle.NO_FAILURE</i>, the entry
	 * is resolved.
	 * 
	 * @return the failure code of entry, to which the current entry is
	 *         dependent.
	 */
	int getFailureCode();

	/**
	 * Returns the total size of current entry.
	 * 
	 * @return the total size of current entry.
	 */
	long getSize();

	/**
	 * Returns the locale of this entry, it is used in description, vendor
	 * etc.
	 * 
	 * @return the locale of this entry, it is used in description, vendor
	 *         etc.
	 */
	Locale getLocale();

	/**
	 * Returns the description of this entry, according to current locale.
	 * 
	 * @return the description of this entry, according to current locale.
	 */
	String getDescription();

	/**
	 * Returns the vendor of this entry, according to current locale.
	 * 
	 * @return the vendor of this entry, according to current locale.
	 */
	String getVendor();

	/**
	 * Returns the version of this entry.
	 * 
	 * @return the version of this entry.
	 */
	String getVersion();

	/**
	 * Returns the id of this entry.
	 * 
	 * @return the id of this entry.
	 */
	String getId();

	/**
	 * Returns the global id of this entry.
	 * 
	 * @return the global id of this entry.
	 */
	String getGlobalId();

	/**
	 * Returns list with the reasons, because of which, the current is
	 * resolved or not resolved. Each reason can be <i>Bundle</i> or
	 * <i>Capability</i>.
	 * 
	 * @return the reasons, because of which, the current is resolved.
	 */
	List<IStateReason> getStateReasons();

	/**
	 * Compare two entries by ID and Version.
	 * 
	 * @param anotherEntry The entry to compare.
	 * @return <code>true</code> it the specified entry have the same id and version
	 *         with this entry.
	 */
	boolean equalsBySource(IResolveSolutionEntry anotherEntry);
}
