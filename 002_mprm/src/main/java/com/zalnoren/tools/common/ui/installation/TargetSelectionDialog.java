package com.zalnoren.tools.common.ui.installation;

import org.eclipse.swt.widgets.Shell;

/**
 * Lets the user pick an installation target.
 */
public interface TargetSelectionDialog {

	/**
	 * Asks the user for a target.
	 * 
	 * @param parentShell
	 *            the parent shell of the dialog
	 * @return the target picked, or <code>null</code> if the user cancelled
	 */
	InstallationTarget getSelectedTarget(Shell parentShell);
}
