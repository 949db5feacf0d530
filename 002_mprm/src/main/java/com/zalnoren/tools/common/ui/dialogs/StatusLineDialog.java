package com.zalnoren.tools.common.ui.dialogs;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * A dialog with a title and a status line (icon and message) between its dialog area and its
 * buttons. {@link #updateStatus(IStatus)} shows a status there and enables OK only when the status
 * is not an error.
 */
public class StatusLineDialog extends Dialog {

	private static final int MESSAGE_WIDTH_HINT = 300;

	private final String title;

	private IStatus status = Status.OK_STATUS;

	private Label statusImage;

	private Label statusMessage;

	/**
	 * Creates the dialog; it has no widgets until it is opened.
	 * 
	 * @param parent
	 *            the parent shell, or <code>null</code> for a top-level shell
	 * @param title
	 *            the title of the shell, or <code>null</code> for none
	 */
	public StatusLineDialog(Shell parent, String title) {
		super(parent);
		this.title = title;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if (title != null) {
			shell.setText(title);
		}
	}

	/**
	 * Creates the status line and then the button bar below it.
	 */
	@Override
	protected Control createButtonBar(Composite parent) {
		Composite line = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
		layout.marginHeight = 0;
		line.setLayout(layout);
		line.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		line.setFont(parent.getFont());
		statusImage = new Label(line, SWT.NONE);
		statusImage.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
		statusMessage = new Label(line, SWT.WRAP);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = MESSAGE_WIDTH_HINT;
		statusMessage.setLayoutData(data);
		statusMessage.setFont(parent.getFont());
		Control buttonBar = super.createButtonBar(parent);
		showStatus();
		return buttonBar;
	}

	/**
	 * Shows a status in the status line: its message with the icon of its severity. OK is
	 * enabled only when the status is not an error.
	 * 
	 * @param status
	 *            the status, or <code>null</code> for none
	 */
	protected void updateStatus(IStatus status) {
		this.status = status == null ? Status.OK_STATUS : status;
		showStatus();
	}

	/**
	 * Puts the current status into the widgets that exist.
	 */
	private void showStatus() {
		if (statusMessage != null && !statusMessage.isDisposed()) {
			String message = status.getMessage();
			statusMessage.setText(message == null ? "" : message); //$NON-NLS-1$
			statusImage.setImage(getImage(status));
			statusMessage.getParent().layout();
		}
		Button ok = getButton(IDialogConstants.OK_ID);
		if (ok != null && !ok.isDisposed()) {
			ok.setEnabled(!status.matches(IStatus.ERROR));
		}
	}

	/**
	 * Returns the icon of a status' severity, <code>null</code> for OK and cancel.
	 */
	private static Image getImage(IStatus status) {
		String key;
		if (status.matches(IStatus.ERROR)) {
			key = Dialog.DLG_IMG_MESSAGE_ERROR;
		} else if (status.matches(IStatus.WARNING)) {
			key = Dialog.DLG_IMG_MESSAGE_WARNING;
		} else if (status.matches(IStatus.INFO)) {
			key = Dialog.DLG_IMG_MESSAGE_INFO;
		} else {
			return null;
		}
		return JFaceResources.getImage(key);
	}
}
