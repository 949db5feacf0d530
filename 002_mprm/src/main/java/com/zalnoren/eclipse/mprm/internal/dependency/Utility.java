/*
 * Static helpers for a dependency-resolution view. They pick, for each group of resolve entries,
 * the one whose solution has the lowest result number, and pair off entries that match by source.
 * They also turn requirements, state reasons, solutions, entries and client bundles into display
 * text, and bold the label before the first colon of each line for SWT styled text. Each
 * getDescription method builds its text in a StringBuffer through private add helpers and calls
 * addNewLine after each helper, so a skipped field leaves no blank line. descriptionToString
 * substitutes a localized "not available" text when nothing was written.
 */
package com.zalnoren.eclipse.mprm.internal.dependency;

import com.zalnoren.eclipse.mprm.internal.NLSMessages;
import com.zalnoren.eclipse.mprm.resolve.IResolveSolution;
import com.zalnoren.eclipse.mprm.resolve.IResolveSolutionEntry;
import com.zalnoren.eclipse.mprm.resolve.IStateReason;
import com.zalnoren.eclipse.mprm.resolve.ResolveUtil;
import com.zalnoren.mprm.admin.softrepository.ClientBundle;
import com.zalnoren.mprm.admin.softrepository.ClientBundleRequirement;
import com.zalnoren.mprm.admin.softrepository.RequirementValue;
import com.zalnoren.mprm.admin.softrepository.SoftwareRepositoryException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * Abstract with a private constructor, so it can be neither instantiated nor subclassed from
 * outside; every member is static.
 */
public abstract class Utility
{

    private Utility()
    {

    }

    /**
     * A null array and a zero-length array both count as empty, but an outer array holding only
     * empty or null rows does not.
     */
    public static boolean isEmptyArray(Object[][] array)
    {
        if (array == null || array.length == 0)
        {
            return true;
        }

        return false;
    }

    public static boolean isEmptyArray(Object[] array)
    {
        if (array == null || array.length == 0)
        {
            return true;
        }

        return false;
    }

    /**
     * Returns the entry whose solution has the smallest getResultNumber, or null for a null or
     * empty array. For result numbers 3, 1, 1 the second entry wins, because the strict comparison
     * keeps the earliest entry on ties. Each element and its solution are dereferenced, so none
     * may be null.
     */
    public static IResolveSolutionEntry findBestSolutionEntry(
        IResolveSolutionEntry[] entries)
    {
        if (isEmptyArray(entries))
        {
            return null;
        }

        IResolveSolutionEntry bestSolutionEntry = entries[0];
        int entrySolutionNumber = bestSolutionEntry.getSolution().getResultNumber();

        for (int i = 1; i < entries.length; i++)
        {
            int currentSolutionNumber = entries[i].getSolution().getResultNumber();

            if (currentSolutionNumber < entrySolutionNumber)
            {
                bestSolutionEntry = entries[i];
                entrySolutionNumber = currentSolutionNumber;
            }
        }

        return bestSolutionEntry;
    }

    /**
     * Produces one best entry per row, with the same length and order as the input. A null or
     * empty row yields null in its slot rather than shortening the result.
     */
    public static IResolveSolutionEntry[] findBestSolutionEntries(
        IResolveSolutionEntry[][] entries)
    {
        if (isEmptyArray(entries))
        {
            return null;
        }

        IResolveSolutionEntry[] result = new IResolveSolutionEntry[entries.length];

        for (int i = 0; i < result.length; i++)
        {
            result[i] = findBestSolutionEntry(entries[i]);
        }

        return result;
    }

    /**
     * Returns the entry stored as a Button's data, and null for any other widget. The cast
     * requires that the button's data was set to an IResolveSolutionEntry, or is null.
     */
    public static IResolveSolutionEntry getButtonSolutionEntry(SelectionEvent se)
    {
        if (!(se.widget instanceof Button))
        {
            return null;
        }

        return (IResolveSolutionEntry)se.widget.getData();
    }

    /**
     * Bolds the label of each line: the range runs from the start of the text, or from the
     * character after a newline, up to the first ':' on that line. For "Vendor: X\nSize: 5" this
     * gives start 0 with length 6, and start 10 with length 4. Lines without a colon get no range.
     * A ':' at a line's first character gives a zero-length range. Returns null instead of an
     * empty array when there is no text or no range.
     */
    public static StyleRange[] getDescriptionStyleRanges(String description)
    {
        if (description == null || description.length() == 0)
        {
            return null;
        }

        int styleRangeStart = 0;
        List<StyleRange> result = new ArrayList<StyleRange>();

        for (int i = 0, length = description.length(); i < length; i++)
        {
            char currentChar = description.charAt(i);

            // Setting styleRangeStart to -1 after a range is recorded means later colons on the
            // same line are ignored until the next newline reopens a range.
            if (styleRangeStart != -1 && currentChar == ':')
            {
                StyleRange currentStyleRange = new StyleRange();
                currentStyleRange.start = styleRangeStart;
                currentStyleRange.length = i - styleRangeStart;
                currentStyleRange.fontStyle = SWT.BOLD;

                result.add(currentStyleRange);

                styleRangeStart = -1;
            }
            else if (currentChar == '\n' && i < length - 1)
            {
                // A newline as the last character opens no range, since nothing follows it.
                styleRangeStart = i + 1;
            }
        }

        if (result.size() == 0)
        {
            return null;
        }

        StyleRange[] resultArray = new StyleRange[result.size()];
        result.toArray(resultArray);

        return resultArray;
    }

    /**
     * Used for the dependency list in addEntryDependencies; a null entry becomes an empty string
     * there instead of "null".
     */
    public static String getListName(IResolveSolutionEntry entry)
    {
        if (entry == null)
        {
            return "";
        }

        return entry.toString();
    }

    /**
     * Formats the requirement as "name: v1; v2". The values array must be non-null.
     */
    public static String getListName(ClientBundleRequirement requirement)
    {
        StringBuffer listName = new StringBuffer();
        listName.append(requirement.getName());
        listName.append(": ");

        RequirementValue[] requirementValues = requirement.getValues();
        for (int i = 0; i < requirementValues.length; i++)
        {
            listName.append(requirementValues[i].getValue());
            listName.append("; ");
        }

        // Drops the last two characters: the trailing "; " after the final value, or, when there
        // are no values, the ": " after the name, leaving only the name.
        listName.delete(listName.length() - 2, listName.length());

        return listName.toString();
    }

    /**
     * Formats "name: value". The buffer is sized to both strings plus 2 for the separator, so
     * neither may be null.
     */
    public static String getListName(IStateReason stateReason)
    {
        String reasonName = stateReason.getName();
        String reasonValue = stateReason.getValue();

        StringBuffer result = new StringBuffer(reasonName.length() + reasonValue.length() + 2);
        result.append(reasonName).append(": ").append(reasonValue);

        return result.toString();
    }

    /**
     * Passes a null entry to addSize, so only the solution size line is written, followed by the
     * solution length. Both lines are always written, so the not-available fallback never applies
     * here.
     */
    public static String getDescription(IResolveSolution solution)
    {
        StringBuffer description = new StringBuffer();
        int descrPrevSize = description.length();
        // set size
        addSize(null, solution, description);
        addNewLine(description, descrPrevSize);

        descrPrevSize = description.length();
        // set solution length
        addLength(solution, description);
        addNewLine(description, descrPrevSize);

        return descriptionToString(description);
    }

    /**
     * Vendor and description are read for the given locale, and the size comes from ResolveUtil
     * and is formatted by convertBytes. The description is the last field, so no newline follows
     * it.
     */
    public static String getDescription(ClientBundle clientBundle, Locale locale)
        throws SoftwareRepositoryException
    {
        StringBuffer description = new StringBuffer();
        int descrPrevSize = description.length();
        // set vendor
        addVendor(clientBundle.getVendor(locale), description);
        addNewLine(description, descrPrevSize);

        descrPrevSize = description.length();
        // set version
        addVersion(clientBundle.getVersion(), description);
        addNewLine(description, descrPrevSize);

        descrPrevSize = description.length();
        // set size
        long clientBundleSize = ResolveUtil.getClientBundleSize(clientBundle);
        addSize(convertBytes(clientBundleSize), description);
        addNewLine(description, descrPrevSize);

        // set description
        addBundleDescription(clientBundle.getDescription(locale), description);

        return descriptionToString(description);
    }

    /**
     * Fields appear in this order: vendor, version, entry size with solution size, solution
     * length, dependencies, and description. Vendor, version and description are omitted when
     * empty, while the sizes, the length and the dependencies label are always written.
     */
    public static String getDescription(IResolveSolutionEntry entry)
    {
        IResolveSolution solution = entry.getSolution();

        StringBuffer description = new StringBuffer();
        int descrPrevSize = description.length();
        // set vendor
        addVendor(entry.getVendor(), description);
        addNewLine(description, descrPrevSize);

        descrPrevSize = description.length();
        // set version
        addVersion(entry.getVersion(), description);
        addNewLine(description, descrPrevSize);

        descrPrevSize = description.length();
        // set size
        addSize(entry, solution, description);
        addNewLine(description, descrPrevSize);

        descrPrevSize = description.length();
        // set solution length
        addLength(solution, description);
        addNewLine(description, descrPrevSize);

        descrPrevSize = description.length();
        // set dependencies
        addEntryDependencies(entry, description);
        addNewLine(description, descrPrevSize);

        // set description
        addBundleDescription(entry.getDescription(), description);

        return descriptionToString(description);
    }

    /**
     * Pairs entries in place: each first entry is matched against the second array, and on the
     * first equalsBySource match both slots are set to null. The break ensures that one first
     * entry consumes at most one second entry. Afterwards the arrays hold nulls, which
     * clearNullEntries compacts away.
     */
    public static void clearEqualBySource(IResolveSolutionEntry[] firstEntries,
        IResolveSolutionEntry[] secondEntries)
    {
        if (isEmptyArray(firstEntries) || isEmptyArray(secondEntries))
        {
            return;
        }

        for (int i = 0; i < firstEntries.length; i++)
        {
            IResolveSolutionEntry currentFirstEntry = firstEntries[i];
            for (int ii = 0; ii < secondEntries.length; ii++)
            {
                if (currentFirstEntry.equalsBySource(secondEntries[ii]))
                {
                    firstEntries[i] = null;
                    secondEntries[ii] = null;
                    break;
                }
            }
        }
    }

    /**
     * Returns a new array without the nulls, keeping the original order; the input array itself
     * must not be null.
     */
    public static IResolveSolutionEntry[] clearNullEntries(IResolveSolutionEntry[] entries)
    {
        List<IResolveSolutionEntry> result = new ArrayList<IResolveSolutionEntry>();
        for (int i = 0; i < entries.length; i++)
        {
            if (entries[i] != null)
            {
                result.add(entries[i]);
            }
        }

        IResolveSolutionEntry[] resultArray = new IResolveSolutionEntry[result.size()];
        result.toArray(resultArray);

        return resultArray;
    }

    private static String descriptionToString(StringBuffer description)
    {
        if (description == null || description.length() == 0)
        {
            return NLSMessages.Utility_Not_Available_Description;
        }

        return description.toString();
    }

    /**
     * prevLength is the buffer length before the helper ran, so an unchanged length means the
     * helper wrote nothing and no line break is added.
     */
    private static void addNewLine(StringBuffer description, int prevLength)
    {
        if (description.length() == prevLength)
        {
            return;
        }

        description.append('\n');
    }

    /**
     * Checks only for zero length, so a whitespace-only vendor is still shown, unlike version and
     * description, which go through the trimming isEmptyString check.
     */
    private static void addVendor(String vendor, StringBuffer description)
    {
        if (vendor != null && vendor.length() > 0)
        {
            description.append(NLSMessages.Utility_Vendor_Label);
            description.append(vendor);
        }
    }

    private static void addVersion(String version, StringBuffer description)
    {
        if (isEmptyString(version))
        {
            return;
        }

        description.append(NLSMessages.Utility_Version_Label);
        description.append(version);
    }

    private static void addLength(IResolveSolution solution, StringBuffer description)
    {
        description.append(NLSMessages.Utility_Solution_Length_Label);
        description.append(solution.length());
    }

    private static void addSize(String size, StringBuffer description)
    {
        description.append(NLSMessages.Utility_Entry_Size_Label);
        description.append(size);
    }

    /**
     * With a non-null entry, writes the entry's own size and a line break before the solution
     * size. With a null entry, only the solution size is written.
     */
    private static void addSize(IResolveSolutionEntry entry, IResolveSolution solution,
        StringBuffer description)
    {
        if (entry != null)
        {
            addSize(convertBytes(entry.getSize()), description);
            description.append('\n');
        }

        description.append(NLSMessages.Utility_Solution_Size_Label);
        description.append(convertBytes(solution.size()));
    }

    private static void addBundleDescription(String bundleDescription,
        StringBuffer description)
    {
        if (isEmptyString(bundleDescription))
        {
            return;
        }

        description.append(NLSMessages.Utility_Description_Label);
        description.append(bundleDescription);
    }

    /**
     * Lists each dependency on its own line, indented by two spaces and followed by a comma; the
     * final deleteCharAt removes the last comma. For entries A and B the result is the label
     * followed by "\n  A,\n  B". With no dependencies, the not-available label follows instead.
     */
    private static void addEntryDependencies(IResolveSolutionEntry entry,
        StringBuffer description)
    {
        description.append(NLSMessages.Utility_Dependencies_Label);

        List<IResolveSolutionEntry> nextEntries = entry.getNextEntries();
        if (nextEntries == null || nextEntries.size() == 0)
        {
            description.append(NLSMessages.Utility_Not_Available_Label);
        }
        else
        {
            int size = nextEntries.size();
            for (int i = 0; i < size; i++)
            {
                description.append("\n  ");
                description.append(getListName(nextEntries.get(i)));
                description.append(',');
            }
            description.deleteCharAt(description.length() - 1);
        }
    }

    /**
     * Only exactly 1 takes the singular: 1 becomes "1 byte", while 0 and 2 become "0 bytes" and "2
     * bytes".
     */
    private static String convertBytes(long bytes)
    {
        String strBytes = Long.toString(bytes);
        if (bytes == 1L)
        {
            return strBytes.concat(" byte");
        }
        else
        {
            return strBytes.concat(" bytes");
        }
    }

    /**
     * Trims before measuring, so a whitespace-only string counts as empty.
     */
    private static boolean isEmptyString(String str)
    {
        if (str == null || str.trim().length() == 0)
        {
            return true;
        }

        return false;
    }

}
