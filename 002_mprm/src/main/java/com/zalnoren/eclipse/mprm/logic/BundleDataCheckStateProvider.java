package com.zalnoren.eclipse.mprm.logic;

import com.zalnoren.eclipse.mprm.wizard.BundleData;

import org.eclipse.jface.viewers.ICheckStateProvider;

/**
 * Provides ability to a tree viewer which
 * shows items with {@link BundleData}
 * as elements to provide information
 * about the check status of its items.
 */
public class BundleDataCheckStateProvider implements ICheckStateProvider {

    /**
     * Only BundleData elements report a check state, read straight from their checked flag; any
     * other element is shown unchecked.
     */
    public boolean isChecked(Object element) {
        if (element instanceof BundleData) {
            BundleData bData = (BundleData) element;
            return bData.checked;
        }
        return false;
    }

    /**
     * Indicates that the elements does not have a gray check box
     * because there is no "partial check strategy"
     * it's just checked or unchecked
     */
    public boolean isGrayed(Object element) {
        return false;
    }

}
