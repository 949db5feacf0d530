/*
 * Wraps an entry and forwards every call to it, except getAlternativeSiblings, which always
 * returns null and so hides any alternatives.
 */
package com.zalnoren.eclipse.mprm.internal.dependency;

import com.zalnoren.eclipse.mprm.resolve.IResolveSolutionEntry;

final class ResolveSolutionEntryImmutable extends ResolveSolutionEntryWrapper {
    
    public ResolveSolutionEntryImmutable(final IResolveSolutionEntry entry) {
        super(entry);
    }
    
    @Override
    public IResolveSolutionEntry[][] getAlternativeSiblings() {
        return null;
    }
}
