package com.zalnoren.eclipse.mprm.internal.dependency;

import com.zalnoren.eclipse.mprm.resolve.IResolveSolution;
import com.zalnoren.eclipse.mprm.resolve.IResolveSolutionEntry;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * The listener which is invoked on press of the Change button.
 */
public final class ChangeResolveSolutionListener extends SelectionAdapter {

	/** The table viewer using this listener. */
	private final TableViewer tableViewer;

	/**
	 * Creates change resolve solution listener for given table.
	 * 
	 * @param tableViewer
	 *            to be updated after solution change.
	 */
	public ChangeResolveSolutionListener(TableViewer tableViewer) {
		this.tableViewer = tableViewer;
	}

	/** 
	 * {@inheritDoc}
	 */
	public synchronized void widgetSelected(final SelectionEvent e) {
		// A null result means the button carries no entry, so no wizard is opened.
		IResolveSolutionEntry solutionEntry = Utility.getButtonSolutionEntry(e);
		if (solutionEntry == null) {
			return;
		}

		// create the wizard
		BundleDependenciesSelectionWizard wizard = new BundleDependenciesSelectionWizard(
				solutionEntry);

		// create the wizard dialog
		Button changeButton = (Button) e.widget;
		WizardDialog selectionWizardDialog = new WizardDialog(changeButton
				.getShell(), wizard);
		// With blocking on, open returns only after the dialog closes, so its return code carries
		// the user's choice.
		selectionWizardDialog.setBlockOnOpen(true);

		// open the wizard dialog
		if (selectionWizardDialog.open() != WizardDialog.OK) {
			// discard the dependencies selection
			return;
		}
		
		// Reached only on OK, which needs performFinish to return true, and that needs a non-null
		// selected entry.
		IResolveSolutionEntry selectedEntry = wizard.getSelectedSolutionEntry();
		IResolveSolution solution = selectedEntry.getSolution();
		// The table is refilled from the selected entry's whole solution, not just from the entry
		// itself.
		BundleDependenciesResult bundleDependenciesResult = new BundleDependenciesResult(solution, true);
		
		tableViewer.setInput(bundleDependenciesResult.getSolutionEntries());
	}
}
