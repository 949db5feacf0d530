/*
 * A row marker that wraps no entry, so every delegated getter yields null, false or zero; only
 * toString returns the given label.
 */
package com.zalnoren.eclipse.mprm.internal.dependency;

public final class ResolveSolutionEntrySeparator extends ResolveSolutionEntryWrapper {
    private final String stringRepresentation;

    public ResolveSolutionEntrySeparator(final String stringRepresentation) {
        super(null);
        
        this.stringRepresentation = stringRepresentation;
    }

    @Override
    public String toString() {
        return stringRepresentation;
    }
}
