/*
 * Highlights the selected cell, a composite with its label, by painting both in the system
 * list-selection colors, and puts their saved colors back when another cell is chosen or the
 * selection is cleared. Only one cell is highlighted at a time: its widgets and original colors
 * stay in the fields until clearPrevSelection restores them. Clearing also deselects the selected
 * row of the table.
 */
package com.zalnoren.eclipse.mprm.internal.dependency;

import com.zalnoren.eclipse.mprm.resolve.IResolveSolutionEntry;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;

public final class TableCellColorDecoratorListener implements IBundleDependenciesSelectionListener {
    private Composite prevSelectedComposite;
    
    private Label prevSelectedLabel;
    
    /**
     * Original colors of the highlighted cell, captured before repainting; all four are null while
     * no cell is highlighted.
     */
    private Color compositeBG;
    
    private Color compositeFG;
    
    private Color labelBG;
    
    private Color labelFG;
    
    private final Table table;

    public TableCellColorDecoratorListener(final Table table) {
        this.table = table;
    }

    @Override
    public void selectionClear() {
        clearPrevSelection();
        clearTableSelection();
    }

    @Override
    public void selectionOccurred(final Composite composite, final Label label, final IResolveSolutionEntry entry) {
        // The same cell chosen again is already highlighted, so nothing changes.
        if ((composite == prevSelectedComposite) && (label == prevSelectedLabel)) {
            return;
        }
        
        // Restore first, because updateSelection overwrites the saved colors; in the reverse order
        // the old cell would keep the highlight and its original colors would be lost.
        clearPrevSelection();
        updateSelection(composite, label);
    }
    
    @Override
    public void dispose() {
        /* do nothing */
    }
    
    private void clearTableSelection() {
        table.deselect(table.getSelectionIndex());
    }
    
    private void clearPrevSelection() {
        // Nothing is highlighted, or it was already restored; the fields are nulled below, so a
        // second clear does nothing.
        if ((prevSelectedComposite == null) || (prevSelectedLabel == null)) {
            return;
        }
        
        updateColors(compositeBG, compositeFG, labelBG, labelFG);
        
        prevSelectedComposite = null;
        prevSelectedLabel = null;
        
        compositeBG = null;
        compositeFG = null;
        
        labelBG = null;
        labelFG = null;
    }
    
    private void updateSelection(final Composite composite, final Label label) {
        // A null composite or label leaves no cell highlighted after the restore done by the
        // caller.
        if ((composite == null) || (label == null)) {
            return;
        }
        
        prevSelectedComposite = composite;
        prevSelectedLabel = label;
        
        compositeBG = prevSelectedComposite.getBackground();
        compositeFG = prevSelectedComposite.getForeground();
        
        labelBG = label.getBackground();
        labelFG = label.getForeground();
        
        final Display display = label.getDisplay();
        final Color listSelection = display.getSystemColor(SWT.COLOR_LIST_SELECTION);
        final Color listSelectionText = display.getSystemColor(SWT.COLOR_LIST_SELECTION_TEXT);
        
        updateColors(listSelection, listSelectionText, listSelection, listSelectionText);
    }
    
    private void updateColors(final Color compBG, final Color compFG, final Color labelBG, final Color labelFG) {
        // SWT throws when a disposed widget is accessed, so restoring colors is skipped.
        if (prevSelectedComposite.isDisposed()) {
            return; // nothing to do
        }
        
        prevSelectedComposite.setBackground(compBG);
        prevSelectedComposite.setForeground(compFG);
        
        prevSelectedLabel.setBackground(labelBG);
        prevSelectedLabel.setForeground(labelFG);
    }
}
