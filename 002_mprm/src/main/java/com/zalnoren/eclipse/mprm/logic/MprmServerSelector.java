/*
 * Opens a modal dialog listing MPRM servers and returns the server the user picked, or null if the
 * dialog was cancelled. The nested dialog hosts an MprmServersComposite and subscribes to its
 * selection notifications, so the OK button is enabled only while a row is selected. When the
 * dialog closes, it copies the current selection into a field, because the table is disposed once
 * the shell closes. getSelectedTarget reads that field only after open() has returned.
 */
package com.zalnoren.eclipse.mprm.logic;

import com.zalnoren.eclipse.mprm.internal.NLSMessages;
import com.zalnoren.eclipse.mprm.internal.ServerData;
import com.zalnoren.tools.common.ui.installation.InstallationTarget;
import com.zalnoren.tools.common.ui.installation.TargetSelectionDialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Selects destination for bundle.
 */
public final class MprmServerSelector implements TargetSelectionDialog {
	/** @see com.zalnoren.tools.common.ui.installation.TargetSelectionDialog#getSelectedTarget(org.eclipse.swt.widgets.Shell) */
	public InstallationTarget getSelectedTarget(final Shell parentShell) {
		final MprmServersDialog dialog = new MprmServersDialog(parentShell);
		// JFace dialogs block on open by default, so the selection has already been captured when
		// the return code is checked. The selection is recorded on Cancel too; comparing against
		// OK_ID turns that case into null.
		return dialog.open() == IDialogConstants.OK_ID ? dialog.getSelectedServer() : null;
	}

	/**
	 * A dialog for selecting an MPRM Server.
	 */
	private static final class MprmServersDialog extends TitleAreaDialog implements SelectionListener {
		// The internal MPRM servers composite
		private final MprmServersComposite serversComposite = new MprmServersComposite();

		// The selected server
		private ServerData selected;

		/**
		 * A constructor.
		 * @param parentShell the parent shell.
		 */
		public MprmServersDialog(final Shell parentShell) {
			super(parentShell);
		}

		/** @see org.eclipse.jface.dialogs.TitleAreaDialog#createContents(org.eclipse.swt.widgets.Composite) */
		@Override
		protected Control createContents(final Composite parent) {
			// Register context help for the dialog
			PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.zalnoren.tools.mprm.eclipse.mprm_servers_dialog"); //$NON-NLS-1$

			// The superclass builds the dialog area and the button bar here, so the title, the
			// message and the OK button only exist after this call.
			final Control contents = super.createContents(parent);

			getShell().setText(NLSMessages.MprmServerSelector_Install_To_Title);

			setTitle(NLSMessages.MprmServerSelector_Selector_Title);
			setMessage(NLSMessages.MprmServerSelector_Selector_Message, IMessageProvider.INFORMATION);

			// This fires the composite's listeners, which include this dialog. The OK button
			// therefore starts disabled when no server is selected.
			serversComposite.updateButtonsState();

			return contents;
		}

		/** @see org.eclipse.jface.dialogs.TitleAreaDialog#createDialogArea(org.eclipse.swt.widgets.Composite) */
		@Override
		protected Control createDialogArea(final Composite parent) {
			// A fresh child composite is handed over because MprmServersComposite.createContents
			// replaces the layout of whatever parent it receives.
			final Composite composite = new Composite((Composite) super.createDialogArea(parent), SWT.NULL);

			serversComposite.createContents(composite);
			// The listener is registered after createContents, so the notification fired at the
			// end of createContents reaches nobody; createContents above repeats it once the OK
			// button exists.
			serversComposite.addSelectionListener(this);
			return composite;
		}

		/** @see org.eclipse.jface.window.Window#close() */
		@Override
		public boolean close() {
			// The selection must be read before super.close() disposes the table widget.
			selected = serversComposite.getSelection();
			return super.close();
		}

		/** @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent) */
		public void widgetDefaultSelected(final SelectionEvent e) {
			// Do nothing
		}

		/** @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent) */
		public void widgetSelected(final SelectionEvent e) {
			final Button btnOK = getButton(IDialogConstants.OK_ID);
			// getButton returns null until the button bar has been created, so notifications that
			// arrive earlier are ignored.
			if (btnOK != null) {
				btnOK.setEnabled(serversComposite.getSelection() != null);
			}
		}

		/**
		 * Gets the user selected server.
		 * @return server data for selected MPRM Server.
		 */
		public ServerData getSelectedServer() {
			return selected;
		}
	}
}
