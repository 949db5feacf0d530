/*
 * Fills a details area for whichever resolve entry the user selects: a styled description text, a
 * table, and the table's caption label. The constructor's mode picks one of two views: the entry's
 * own description with its state reasons, or the description of the solution that owns the entry
 * with one table row per entry in that solution. selectionOccurred remembers the last entry drawn
 * so that selecting it again does no work, and selectionClear resets all three widgets and that
 * memory. The icon provider created here is released by dispose.
 */
package com.zalnoren.eclipse.mprm.internal.dependency;

import com.zalnoren.eclipse.mprm.internal.NLSMessages;
import com.zalnoren.eclipse.mprm.resolve.IResolveSolution;
import com.zalnoren.eclipse.mprm.resolve.IResolveSolutionEntry;
import com.zalnoren.eclipse.mprm.resolve.IStateReason;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public final class ResolveSolutionDescriptionListener implements IBundleDependenciesSelectionListener {
    /**
     * Mode that shows the selected entry's description and lists its state reasons; passed as the
     * constructor's type argument.
     */
    public static final int TYPE_ENTRY = 0;
    
    /**
     * Mode that shows the description of the entry's solution and lists every entry in that
     * solution.
     */
    public static final int TYPE_SOLUTION = 1;
    
    private final StyledText textDescription;
    
    private final Table stateReasonsTable;
    
    private final Label stateReasonsTableCaption;
    
    /**
     * Last entry drawn, compared by reference so that a repeated selection skips the rebuild; set
     * to null on clear, so the next non-null selection is drawn again.
     */
    private IResolveSolutionEntry prevEntry;
    
    private final ResolveIconProvider resolveIconProvider;
    
    /**
     * Expected to be TYPE_ENTRY or TYPE_SOLUTION; any other value leaves the description null, so
     * setDescription shows empty text and the table is left as it was.
     */
    private final int type;
    
    public ResolveSolutionDescriptionListener(final StyledText textDescription, final Table stateReasonsTable, final Label stateReasonsTableCaption, final int type) {
        this.textDescription = textDescription;
        this.stateReasonsTable = stateReasonsTable;
        this.stateReasonsTableCaption = stateReasonsTableCaption;
        this.type = type;
        
        resolveIconProvider = new ResolveIconProvider(null);
    }

    @Override
    public void selectionClear() {
        textDescription.setText(NLSMessages.ResolveSolutionDescriptionListener_Description_Label);
        stateReasonsTableCaption.setText(""); //$NON-NLS-1$
        stateReasonsTable.removeAll();
        prevEntry = null;
    }

    @Override
    public void selectionOccurred(final Composite composite, final Label label, final IResolveSolutionEntry entry) {
        if (entry == prevEntry) {
            return;
        }
        // Separator rows wrap no entry, so selecting one is handled like clearing the selection,
        // which also resets prevEntry to null.
        if (entry instanceof ResolveSolutionEntrySeparator) {
            selectionClear();
            return;
        }
        
        String description = null;
        
        switch (type) {
            case TYPE_ENTRY:
                description = Utility.getDescription(entry);
                setStateReasons(entry);
                break;
                
            case TYPE_SOLUTION:
                // Only the owning solution is used here, but prevEntry compares entries, so
                // picking another entry of the same solution still rebuilds the view.
                final IResolveSolution resolveSolution = entry.getSolution();
                description = Utility.getDescription(resolveSolution);
                setSolutionEntries(resolveSolution);
                break;
        }
        
        setDescription(description);
        
        prevEntry = entry;
    }
    
    @Override
    public void dispose() {
        if (resolveIconProvider != null) {
            resolveIconProvider.dispose();
        }
    }
    
    private void setDescription(final String description) {
        // A null description becomes the empty string, so StyledText.setText never receives null
        // and the style ranges are computed from the text actually shown.
        final String descr = (description == null) ? "" : description; //$NON-NLS-1$
        
        // set text
        textDescription.setText(descr);
        
        // set style
        final StyleRange styleRanges[] = Utility.getDescriptionStyleRanges(descr);
        
        // A null array means no styling is applied; the text is still shown.
        if (styleRanges != null) {
            textDescription.setStyleRanges(styleRanges);
        }
    }
    
    private void setStateReasons(final IResolveSolutionEntry entry) {
        // remove all entries
        stateReasonsTable.removeAll();
        
        final List<IStateReason> stateReasons = entry.getStateReasons();
        String caption = null;
        
        // A null list is handled like an empty one, giving a single placeholder row instead of an
        // empty table.
        if ((stateReasons != null) && (!stateReasons.isEmpty())) {
            // fill table with entries
            final int size = stateReasons.size();
            
            for (int i = 0; i < size; i++) {
                final IStateReason currentStateReason = stateReasons.get(i);
                
                // if there is at least one conflict (type 2), the conflicts caption is used
                if (caption == null && IStateReason.TYPE_CONFLICTED == currentStateReason.getType()) {
                    caption = NLSMessages.ResolveSolutionDescriptionListener_Conflicts_Label;
                }
                
                final TableItem currentItem = new TableItem(stateReasonsTable, SWT.NONE);
                
                currentItem.setText(Utility.getListName(currentStateReason));
                currentItem.setImage(resolveIconProvider.getStateReasonIcon(currentStateReason));
            }
        } else {
            // empty list
            final TableItem emptyItem = new TableItem(stateReasonsTable, SWT.NONE);
            // Failure code 1 swaps the placeholder for the requirements-not-satisfied message; any
            // other code keeps the generic empty-item text.
            final int code = entry.getFailureCode();
        
            String text = NLSMessages.ResolveSolutionDescriptionListener_Empty_Item_Text;
            
            // failure code 1: requirements not satisfied
            if (code == 1) {
                text = NLSMessages.ResolveSolutionDescriptionListener_Requirements_Not_Satisfied_Text;
            }
            
            emptyItem.setText(text);
        }
        
        // When there are no conflicts, including the empty-list case, the caption falls back to
        // the requirements label.
        if (caption == null) {
            caption = NLSMessages.ResolveSolutionDescriptionListener_Requirements_Label;
        }
        
        stateReasonsTableCaption.setText(caption);
    }
    
    private void setSolutionEntries(final IResolveSolution solution) {
        stateReasonsTable.removeAll();
        stateReasonsTableCaption.setText(NLSMessages.ResolveSolutionDescriptionListener_Bundles_Label);
        
        // Rows use each entry's toString and its entry icon, in the order toArray returns them.
        for (final IResolveSolutionEntry currentEntry : solution.toArray()) {
            final TableItem entryTableItem = new TableItem(stateReasonsTable, SWT.NONE);
            
            entryTableItem.setText(currentEntry.toString());
            entryTableItem.setImage(resolveIconProvider.getEntryIcon(currentEntry));
        }
    }
}
