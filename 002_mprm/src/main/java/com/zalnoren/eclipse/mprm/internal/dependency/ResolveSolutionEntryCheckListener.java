package com.zalnoren.eclipse.mprm.internal.dependency;

import com.zalnoren.eclipse.mprm.resolve.IResolveSolutionEntry;

import java.util.Map;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * Listener for handling the selection of a check button by the user.
 * If multiple possible siblings are selected as missing, this listener makes sure
 * that exactly one of them is selected for install/update.
 */
public final class ResolveSolutionEntryCheckListener extends SelectionAdapter {
	private final Map<IResolveSolutionEntry, Button> entryToCheckButton;
	
	/**
	 * Create the listener.
	 * @param entryToCheckButton map between IResolveSolutionEntry and the Button respresenting it in graphical form
	 */
	public ResolveSolutionEntryCheckListener(final Map<IResolveSolutionEntry, Button> entryToCheckButton) {
		this.entryToCheckButton = entryToCheckButton;
	}
	
	@Override
	public void widgetSelected(final SelectionEvent e) {
		// Ignores buttons without a solution entry, optional entries and entries without multiple
		// siblings.
		final IResolveSolutionEntry solutionEntry = Utility.getButtonSolutionEntry(e);
		
		if (solutionEntry == null) {
			return;
		}
		
		// return if optional
		if (solutionEntry.isOptional()) {
			return;
		}
		
		// return if no multiple selection
		final boolean isMultiple = !Utility.isEmptyArray(solutionEntry.getMultipleSiblings());
		
		if (!isMultiple) {
			return;
		}
		
		// Checking re-enables the first disabled sibling button found and changes nothing else.
		// Siblings without a button in the map are skipped.
		final Button checkButton = (Button)e.widget;
		final boolean isCheckButtonSelected = checkButton.getSelection();
		Button buttonToDisable = null;
		int foundMultipleSiblings = 0; // we need exactly one
		
		for (final IResolveSolutionEntry currentSiblingEntries[] : solutionEntry.getMultipleSiblings()) {
			for (int ii = 0; ii < currentSiblingEntries.length; ii++) {
				Button currentButton = entryToCheckButton.get(currentSiblingEntries[ii]);
				
				if (currentButton == null) {
					continue;
				}
				
				if (isCheckButtonSelected) {
					if (!currentButton.isEnabled()) {
						// now this button can be enabled again
						currentButton.setEnabled(true);
						
						return; // no need to go further
					}
					continue;
				}
				
				// Unchecking counts siblings still checked; finding a second one means several
				// remain, so nothing is disabled.
				if (currentButton.getSelection()) {
					// more than one is still selected, nothing to disable
					if (1 == foundMultipleSiblings) {
						return;
					}
						
					buttonToDisable = currentButton;
					foundMultipleSiblings++;
				}
			}
		}
		
		if (buttonToDisable == null) {
			return;
		}
		
		// Exactly one sibling is left checked: disable it so this last choice cannot be unchecked.
		if (!isCheckButtonSelected && 1 == foundMultipleSiblings) {
			// let's disable the atom till the last
			buttonToDisable.setEnabled(false);
		}
	}

}
