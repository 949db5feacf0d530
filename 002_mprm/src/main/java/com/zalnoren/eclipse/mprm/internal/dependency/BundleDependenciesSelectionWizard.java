package com.zalnoren.eclipse.mprm.internal.dependency;

import com.zalnoren.eclipse.mprm.internal.NLSMessages;
import com.zalnoren.eclipse.mprm.internal.images.UIResources;
import com.zalnoren.eclipse.mprm.resolve.IResolveSolutionEntry;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;

/**
 * Wizard used to suggest alternative resolve solution of bundle dependencies.
 * First all possible solutions are shown to be selected by user. Then the
 * changes needed for the selected solution are listed for further user review
 * and acceptance.
 */
public final class BundleDependenciesSelectionWizard extends Wizard {

	/** Solution to be analyzed. */
	private final IResolveSolutionEntry solutionEntry;

	/** The solution entry selected by the user from the alternatives. */
	private IResolveSolutionEntry selectedEntry;

	/** Page 1 with the alternative solutions to be selected by user. */
	private BundleDependenciesSelectionPage1 page1;

	/** Page 2 with the changes to be applied when selected alternative. */
	private BundleDependenciesSelectionPage2 page2;

	/**
	 * Creates dependency selections wizard for given resolve solution entry.
	 * 
	 * @param solutionEntry
	 *            entry analyzed.
	 */
	public BundleDependenciesSelectionWizard(IResolveSolutionEntry solutionEntry) {
		// Its alternative siblings feed page 1, and its entry path is compared with the selected
		// alternative's path.
		this.solutionEntry = solutionEntry;

		setWindowTitle(NLSMessages.BundleDependenciesSelectionWizard_Wizard_Title);

		setDefaultPageImageDescriptor(UIResources
				.getImageDescriptor("com.zalnoren.tools.mprm.eclipse.plugins_wizard_icon")); //$NON-NLS-1$
	}

	/**
	 * {@inheritDoc}
	 */
	public void addPages() {
		// Only the best-ranked entries among the alternative siblings are offered on page 1.
		IResolveSolutionEntry[][] alternativeSiblings = solutionEntry.getAlternativeSiblings();
		IResolveSolutionEntry[] bestAlternativeSiblings = Utility.findBestSolutionEntries(alternativeSiblings); 
		
		page1 = new BundleDependenciesSelectionPage1(
				bestAlternativeSiblings);
		page1.setTitle(NLSMessages.BundleDependenciesSelectionWizard_Bundle_Dependencies_Page_Title);
		page1.setMessage(NLSMessages.BundleDependenciesSelectionWizard_Bundle_Dependencies_Page_Message);
		// Keeps Next disabled until page 1 reports a selection through selectionOccurred.
		page1.setPageComplete(false);

		page2 = new BundleDependenciesSelectionPage2();
		page2.setTitle(NLSMessages.BundleDependenciesSelectionWizard_Bundle_Dependencies_Page2_Title);
		page2.setMessage(NLSMessages.BundleDependenciesSelectionWizard_Bundle_Dependencies_Page2_Message);

		// add the pages to the wizard
		addPage(page1);
		// Page order decides navigation: page 1 first, then page 2.
		addPage(page2);

		super.addPages();
	}

	/**
	 * {@inheritDoc}
	 */
	public IWizardPage getNextPage(IWizardPage page) {
		// JFace calls this from page 1 only after page 1 is complete, so an entry has been picked
		// by then.
		if (page == page1) {
			selectedEntry = page1.getSelectedSolutionEntry();
			IResolveSolutionEntry[] oldPath = solutionEntry.getEntryPath();
			// The new path comes from the picked alternative, the old one from the analyzed entry.
			IResolveSolutionEntry[] newPath = selectedEntry.getEntryPath();
			// It returns nothing, so it acts on the two arrays themselves. It has to run before
			// the assignments below replace them.
			Utility.clearEqualBySource(oldPath, newPath);
			oldPath = Utility.clearNullEntries(oldPath);
			newPath = Utility.clearNullEntries(newPath);
			// The old path becomes the remove table and the new path the add table.
			page2.setEntriesToRemove(oldPath);
			page2.setEntriesToAdd(newPath);
			return page2;
		}
		return super.getNextPage(page);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean performFinish() {		
		// Returning false keeps the wizard dialog open.
		if (selectedEntry == null) {
			return false;
		}
		
		return true;
	}

	/**
	 * Gets the user selected solution entry.
	 * 
	 * @return entry selected as suggested alternative solution/
	 */
	public IResolveSolutionEntry getSelectedSolutionEntry() {
		return selectedEntry;
	}
}
