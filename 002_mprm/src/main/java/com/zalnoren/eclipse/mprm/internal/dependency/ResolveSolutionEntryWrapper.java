/*
 * Delegates each IResolveSolutionEntry method to a wrapped entry and tolerates a null one: with no
 * entry, every getter returns null, false or zero, and toString returns the literal "null".
 * Subclasses override single methods to change behaviour, as the separator does with toString and
 * the immutable variant does with getAlternativeSiblings. Ordering uses the text from toString, so
 * wrapped entries sort by their displayed name.
 */
package com.zalnoren.eclipse.mprm.internal.dependency;

import com.zalnoren.eclipse.mprm.resolve.IResolveSolution;
import com.zalnoren.eclipse.mprm.resolve.IResolveSolutionEntry;
import com.zalnoren.eclipse.mprm.resolve.IStateReason;

import java.util.List;
import java.util.Locale;

class ResolveSolutionEntryWrapper implements IResolveSolutionEntry, Comparable<ResolveSolutionEntryWrapper> {
    /**
     * May be null; each method checks for that before delegating instead of throwing.
     */
    private final IResolveSolutionEntry entry;
    
    public ResolveSolutionEntryWrapper(final IResolveSolutionEntry entry) {
        this.entry = entry;
    }

    /**
     * With no entry this is false, so an empty wrapper never matches any entry by source.
     */
    @Override
    public boolean equalsBySource(final IResolveSolutionEntry anotherEntry) {
        if (entry == null) {
            return false;
        }
        
        return entry.equalsBySource(anotherEntry);
    }

    @Override
    public IResolveSolutionEntry[][] getAlternativeSiblings() {
        if (entry == null) {
            return null;
        }
        
        return entry.getAlternativeSiblings();
    }

    @Override
    public String getDescription() {
        if (entry == null) {
            return null;
        }
        
        return entry.getDescription();
    }

    @Override
    public IResolveSolutionEntry[] getEntryPath() {
        if (entry == null) {
            return null;
        }
        
        return entry.getEntryPath();
    }

    @Override
    public String getGlobalId() {
        if (entry == null) {
            return null;
        }
        
        return entry.getGlobalId();
    }

    @Override
    public String getId() {
        if (entry == null) {
            return null;
        }
        
        return entry.getId();
    }

    @Override
    public Locale getLocale() {
        if (entry == null) {
            return null;
        }
        
        return entry.getLocale();
    }

    @Override
    public IResolveSolutionEntry[][] getMultipleSiblings() {
        if (entry == null) {
            return null;
        }
        
        return entry.getMultipleSiblings();
    }

    @Override
    public List<IResolveSolutionEntry> getNextEntries() {
        if (entry == null) {
            return null;
        }
        
        return entry.getNextEntries();
    }

    @Override
    public IResolveSolutionEntry getPreviousEntry() {
        if (entry == null) {
            return null;
        }
        
        return entry.getPreviousEntry();
    }

    /**
     * Zero, not null, is the empty value because the size is a primitive.
     */
    @Override
    public long getSize() {
        if (entry == null) {
            return 0;
        }
        
        return entry.getSize();
    }

    @Override
    public IResolveSolution getSolution() {
        if (entry == null) {
            return null;
        }
        
        return entry.getSolution();
    }

    @Override
    public List<IStateReason> getStateReasons() {
        if (entry == null) {
            return null;
        }
        
        return entry.getStateReasons();
    }

    @Override
    public String getVendor() {
        if (entry == null) {
            return null;
        }
        
        return entry.getVendor();
    }

    @Override
    public String getVersion() {
        if (entry == null) {
            return null;
        }
       
        return entry.getVersion();
    }

    @Override
    public boolean isExtend() {
        if (entry == null) {
            return false;
        }
        
        return entry.isExtend();
    }

    @Override
    public boolean isOptional() {
        if (entry == null) {
            return false;
        }
        
        return entry.isOptional();
    }

    @Override
    public boolean isSatisfied() {
        if (entry == null) {
            return false;
        }
        
        return entry.isSatisfied();
    }

    @Override
    public int getFailureCode() {
        if (entry == null) {
            return 0;
        }
        
        return entry.getFailureCode();
    }

    /**
     * With no entry this gives "null", so compareTo still has a string to compare.
     */
    @Override
    public String toString() {
        if (entry == null) {
            return "null";
        }
        
        return entry.toString();
    }

    /**
     * Compares the toString texts by char value, so "a.b" sorts before "a.c", and "Zeta" before
     * "alpha" because uppercase letters come first. The argument must not be null, and neither
     * toString may return null, or String.compareTo throws.
     */
    @Override
    public int compareTo(final ResolveSolutionEntryWrapper object) {
        return toString().compareTo(object.toString());
    }
}
