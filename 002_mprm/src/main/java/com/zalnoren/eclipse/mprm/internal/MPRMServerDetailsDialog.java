package com.zalnoren.eclipse.mprm.internal;

import com.zalnoren.eclipse.mprm.logic.MPRMProcessor;
import com.zalnoren.mprm.common.ManagementException;
import com.zalnoren.mprm.rac.RemoteAccessClient;
import com.zalnoren.tools.common.ui.SWTUserInteraction;
import com.zalnoren.tools.common.ui.certificates.CertificatesPanel;
import com.zalnoren.tools.common.ui.dialogs.StatusLineDialog;
import com.zalnoren.tools.common.ui.security.InteractiveConnectionHandler;
import com.zalnoren.tools.common.ui.security.InteractiveHostnameVerifier;
import com.zalnoren.tools.common.ui.security.InteractiveTrustManager;

import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * An input dialog with OK and Cancel buttons and a single-line text field for
 * inputing mPRM server Address and login details.
 */
public final class MPRMServerDetailsDialog extends StatusLineDialog implements IJobChangeListener {

	/**
	 * A text field for the mPRM server Address.
	 */
	private Label ipLabel;

	private Text ipText;

	/**
	 * A Combo for the mPRM server connection type.
	 */
	private Label connectionLabel;

	private Combo connectionCombo;

	/**
	 * A text field for the mPRM server user.
	 */
	private Label userLabel;

	private Text userText;

	/**
	 * A text field for the mPRM server password.
	 */
	private Label passLabel;

	private Text passText;

	/**
	 * Read-only text showing the resulting server URL.
	 */
	private Text valueText;

	/**
	 * The dialog title, or <code>null</code> if none.
	 */
	private final String title;

	/**
	 * An IInputValidator, or <code>null</code> if none.
	 */
	private final IInputValidator validator;

	/**
	 * The input value; the empty string by default.
	 */
	private String value;

	/**
	 * A text field for the mPRM server port.
	 */
	private Label portLabel;

	private Spinner portText;

	/**
	 * {@link CertificatesPanel} that holds the certificates that are imported
	 * in the security certificates for certificates signature verification.
	 */
	private CertificatesPanel certificatesPanel;

	/**
	 * When checked, OK first connects to the server, and the dialog then closes only from done().
	 */
	private Button validateConnectionButton;

	/**
	 * Holds the initial data until OK, then the entered data with the password stored; getValue
	 * returns this.
	 */
	private ServerData serverData;

	/**
	 * Only the most recent validation job is kept; Cancel acts on this one.
	 */
	private Job validateJob;

	/**
	 * Created on the first validation and disposed in close().
	 */
	private Cursor waitCursor;

	/**
	 * Number of currently active validate operations
	 */
	private final AtomicLong activeRunningOperations = new AtomicLong();

	/**
	 * Flag indicating whether some job is currently running
	 */
	private volatile boolean jobRunning;

	/**
	 * Creates an input dialog with OK and Cancel buttons. Note that the dialog
	 * will have no visual representation (no widgets) until it is told to open.
	 * <p>
	 * Note that the <code>open</code> method blocks for input dialogs.
	 * </p>
	 * 
	 * @param parentShell
	 *            the parent shell, or <code>null</code> to create a top-level
	 *            shell
	 * @param dialogTitle
	 *            the dialog title, or <code>null</code> if none
	 * @param initialValue
	 *            the initial input value, or <code>null</code> if none (equivalent
	 *            to the empty string)
	 * @param validator
	 *            an input validator, or <code>null</code> if none
	 */
	public MPRMServerDetailsDialog(Shell parentShell, String dialogTitle,
			ServerData initialValue, IInputValidator validator) {
		super(parentShell, dialogTitle);
		title = dialogTitle;
		// A null initial value becomes fresh server data with an empty, unstored password, so the
		// setters below never read a null ServerData.
		if (initialValue == null) {
			initialValue = new ServerData();
			initialValue.setPassword("", false); //$NON-NLS-1$
		}
		serverData = initialValue;
		this.validator = validator;
	}

	/**
	 * Returns the value entered into the input fields.
	 * 
	 * @return the server data
	 */
	public ServerData getValue() {
		return serverData;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
				
		PlatformUI.getWorkbench().getHelpSystem().setHelp(
				parent, IHelpContextIds.MPRM_SERVER_DETAILS_DIALOG);
		
		Composite control = (Composite) super.createDialogArea(parent);
		
		((GridLayout) control.getLayout()).makeColumnsEqualWidth = false;
		((GridLayout) control.getLayout()).numColumns = 2;

		// Widgets are created as label/field pairs because the grid has two columns. Reordering
		// these lines moves fields out of their labels' rows.
		connectionLabel = new Label(control, SWT.NONE);
		connectionCombo = new Combo(control, SWT.READ_ONLY);

		ipLabel = new Label(control, SWT.NONE);
		ipText = new Text(control, SWT.BORDER);

		portLabel = new Label(control, SWT.NONE);
		portText = new Spinner(control, SWT.BORDER);
		
		userLabel = new Label(control, SWT.NONE);
		userText = new Text(control, SWT.BORDER);
		
		passLabel = new Label(control, SWT.NONE);
		passText = new Text(control, SWT.PASSWORD | SWT.BORDER);
		
		certificatesPanel = new CertificatesPanel(control,2,1);
		
		validateConnectionButton = new Button(control, SWT.CHECK);
		
		ipLabel.setText(NLSMessages.MPRMServerDetailsDialog_Server_Address_Label);
		portLabel.setText(NLSMessages.MPRMServerDetailsDialog_Port_Label);
		connectionLabel.setText(NLSMessages.MPRMServerDetailsDialog_Connection_Type_Label);
		connectionCombo.setItems(ServerData.CONNECTION_TYPES);
		userLabel.setText(NLSMessages.MPRMServerDetailsDialog_User_Name_Label);
		passLabel.setText(NLSMessages.MPRMServerDetailsDialog_Password_Label);
		
		// connectionType is an index into ServerData.CONNECTION_TYPES, which was set just above.
		connectionCombo.select(serverData.connectionType);
		ipText.setText(serverData.ip);
		userText.setText(serverData.user);
		passText.setText(serverData.getPassword());
		// The selection comes from the data; the range is 0 to 0xFFFF (65535), with no decimal
		// digits, step 1 and page step 100.
		portText.setValues(serverData.port, 0, 0xFFFF, 0, 1, 100);
		certificatesPanel.initialize(serverData.signCertUids);
		
		validateConnectionButton.setText(NLSMessages.MPRMServerDetailsDialog_Validate_Connection_Button);
		// Validation is on by default each time the dialog is created.
		validateConnectionButton.setSelection(true);
		
		{
			GridData grid = new GridData(GridData.FILL_HORIZONTAL);
			grid.horizontalSpan = 2;
			valueText = new Text(control, SWT.READ_ONLY);
			valueText.setBackground(valueText.getDisplay().getSystemColor(
					SWT.COLOR_WIDGET_BACKGROUND));
			valueText.setLayoutData(grid);
		}
		
		{
			GridData gridDataFill = new GridData(GridData.FILL_HORIZONTAL);
			// This one GridData is shared by all five fields, so any change to it applies to every
			// one of them.
			gridDataFill.widthHint = 150;
			portText.setLayoutData(gridDataFill);
			ipText.setLayoutData(gridDataFill);
			connectionCombo.setLayoutData(gridDataFill);
			userText.setLayoutData(gridDataFill);
			passText.setLayoutData(gridDataFill);
			
			GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
			gridData.horizontalSpan = 2;
			validateConnectionButton.setLayoutData(gridData);
		}
		
		ipText.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				validateInput();
			}
		});

		connectionCombo.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				int selection = connectionCombo.getSelectionIndex();
				// Picking a type resets the port to that type's default, so CONNECTION_PORTS must
				// be indexed the same way as CONNECTION_TYPES.
				portText.setSelection(ServerData.CONNECTION_PORTS[selection]);
				validateInput();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		portText.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				validateInput();
			}

		});

		// Shows the URL of the initial data before any field changes.
		updateValue(serverData);
		applyDialogFont(control);
		return control;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if (title != null) {
			shell.setText(title);
		}
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.OK_ID) {
			// The entered data, with the password stored, replaces serverData before the job reads
			// it.
			serverData = getServerData(false);
			if (validateConnectionButton.getSelection()) {				
				// validate connection
				validateConnection();
				// The dialog stays open here; done() presses OK through super once the job reports
				// OK.
				return;
			}
		} else if (IDialogConstants.CANCEL_ID == buttonId) {
			//is any validation job currently running
			if (jobRunning) {
				// restore shell
				getShell().setCursor(null);
				// Cancel during validation only stops the job and restores the UI. The dialog
				// stays open, and a second Cancel closes it.
				getDialogArea().setEnabled(true);
				getButton(IDialogConstants.OK_ID).setEnabled(true);				
				validateJob.cancel();
				// Balances the increment in validateConnection, because the listener is detached
				// below and done() no longer decrements for this job.
				activeRunningOperations.decrementAndGet();
				// Detaching keeps a late result from closing the dialog through done().
				validateJob.removeJobChangeListener(this);
				jobRunning = false;
				// should not close the dialog when we have validating job running
				return;
			}
		}
		super.buttonPressed(buttonId);
	}

	@Override
	protected void initializeBounds() {
		super.initializeBounds();
		// Runs once the contents exist, so the status line reflects the initial field values.
		validateInput();
	}

	private void setErrorMessage(String errorMessage) {
		// A null message yields an OK status, which clears any error shown.
		IStatus newStatus = new Status(errorMessage == null ? IStatus.OK
				: IStatus.ERROR, Activator.PLUGIN_ID, errorMessage);
		updateStatus(newStatus);
	}

	/**
	 * Builds server data from the current field values.
	 * 
	 * @param temporary
	 *            if <code>true</code>, the password is not stored
	 * @return the server data
	 */
	private ServerData getServerData(boolean temporary) {
		ServerData data = new ServerData();
		data.connectionType = connectionCombo.getSelectionIndex();
		data.ip = ipText.getText();
		data.user = userText.getText();
		data.port = portText.getSelection();
		data.signCertUids = certificatesPanel.getSignCertificateUids();
		// When temporary is true the password is not stored; validateInput calls this on every
		// edit.
		data.setPassword(passText.getText(), !temporary);
		return data;
	}

	/**
	 * Updates the string showing what would be entered into the ip input
	 * field the basis of the values of host, port.
	 */
	private void updateValue(ServerData data) {
		// Cached for the validator, which checks only this URL string.
		value = data.getURLString();
		valueText.setText(value);

	}

	private void validateConnection() {
		try {
			initCursor();
			activeRunningOperations.incrementAndGet();
			final Shell finalShell = getShell();
			finalShell.setCursor(waitCursor);
			final Control dialogAreaFinal = getDialogArea();
			final Button okFinal = getButton(IDialogConstants.OK_ID);
			validateJob = new Job(NLSMessages.MPRMServerDetailsDialog_Validate_Connection_Title) {

				protected IStatus run(IProgressMonitor monitor) {
					// The job runs off the UI thread, so every widget access goes through
					// syncExec.
					final Display display = PlatformUI.getWorkbench()
							.getDisplay();
					display.syncExec(new Runnable() {

						public void run() {
							dialogAreaFinal.setEnabled(false);
							okFinal.setEnabled(false);
						}
					});
					monitor.beginTask("", 2);
					Hashtable<String, Object> credentials = new Hashtable<String, Object>();
					// Reads the serverData captured on OK, not the live fields.
					credentials.put("userPassword", serverData.getPassword()); //$NON-NLS-1$
					Hashtable<String, Object> params = new Hashtable<String, Object>();				
					// Certificate and host name prompts go through SWT interaction, using the
					// temporary store from InteractiveConnectionHandler.
					params.put("trustManager", //$NON-NLS-1$
							new InteractiveTrustManager(null,
									new SWTUserInteraction(),
									InteractiveConnectionHandler
											.getTemporaryStore(), MPRMProcessor
											.getHostFromURL(serverData
													.getURLString())));
					params.put("hostnameVerifier", //$NON-NLS-1$
							new InteractiveHostnameVerifier(
									new SWTUserInteraction(),
									InteractiveConnectionHandler
											.getTemporaryStore()));
					try {
						RemoteAccessClient rac = RemoteAccessClient.connect(
								serverData.getURLString(), serverData.user,
								credentials, params);
						// The connection only proves the details work, so it is closed at once.
						rac.close();
						// A cancel during connect wins even when the connection succeeded.
						if (monitor.isCanceled()) {
							return Status.CANCEL_STATUS;
						}
					} catch (ManagementException e) {
						// The wrapped cause's message is preferred when there is one.
						final String msg = NLS
								.bind(
										NLSMessages.MPRMServerDetailsDialog_Validating_Location_Error,
										serverData.toString(), e.getOriginal() == null? e.getMessage() : e.getOriginal().getMessage());
						if (monitor.isCanceled()) {
							return Status.CANCEL_STATUS;
						}						
						// A one-element holder, because the Runnable cannot assign a local
						// variable.
						final Boolean[] result = new Boolean[1];
						display.syncExec(new Runnable() {

							public void run() {
								boolean dialogRes = MessageDialog
										.openConfirm(
												finalShell,
												NLSMessages.MPRMServerDetailsDialog_Unable_Validate_Title,
												msg);
								// Confirming returns OK_STATUS, so done() accepts the unvalidated
								// data; declining returns CANCEL_STATUS.
								result[0] = new Boolean(dialogRes);
							}
						});
						return result[0].booleanValue() ? Status.OK_STATUS
								: Status.CANCEL_STATUS;
					} finally {
						// Runs on every return path, including cancel and error.
						display.syncExec(new Runnable() {

							public void run() {
								// if I'm the last validating job; Cancel has restored the UI of a cancelled one
								if (monitor.isCanceled() || activeRunningOperations.get() > 1 || dialogAreaFinal.isDisposed()) {
									return;
								}
								dialogAreaFinal.setEnabled(true);
								okFinal.setEnabled(true);
								// restore the shell cursor
								finalShell.setCursor(null);
							}
						});
					}
					// Reached only after a successful, uncancelled connect.
					monitor.done();
					return monitor.isCanceled() ? Status.CANCEL_STATUS
							: Status.OK_STATUS;
				}
			};
			// Registered before scheduling so that no state change is missed.
			validateJob.addJobChangeListener(this);
			validateJob.schedule();
		} catch (Exception e) {
		}
	}

	private void validateInput() {
		String errorMessage = null;
		ServerData data = getServerData(true);
		updateValue(data);
		if (validator != null) {
			// The validator sees the whole URL string, not the single fields.
			errorMessage = validator.isValid(value);
		}
		setErrorMessage(errorMessage);
	}

	private void initCursor() {
		if (waitCursor != null) {
			return;
		}
		// One wait cursor per dialog, reused across validations.
		waitCursor = new Cursor(getShell().getDisplay(), SWT.CURSOR_WAIT);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.window.Window#close()
	 */
	public boolean close() {
		// The cursor is an SWT resource and is not released unless disposed here.
		if (waitCursor != null) {
			waitCursor.dispose();
			waitCursor = null;
		}
		return super.close();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.jobs.IJobChangeListener#aboutToRun(org.eclipse.core.runtime.jobs.IJobChangeEvent)
	 */
	public void aboutToRun(IJobChangeEvent event) {
		// Every job state except done marks a job as running; only done() clears the flag.
		jobRunning  = true;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.jobs.IJobChangeListener#awake(org.eclipse.core.runtime.jobs.IJobChangeEvent)
	 */
	public void awake(IJobChangeEvent event) {
		jobRunning  = true;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.jobs.IJobChangeListener#done(org.eclipse.core.runtime.jobs.IJobChangeEvent)
	 */
	public void done(IJobChangeEvent event) {
		// Balances the increment in validateConnection for jobs that Cancel did not detach.
		activeRunningOperations.decrementAndGet();
		jobRunning  = false;
		IStatus result = event.getResult();
		int code = result.getCode();
		if (code == IStatus.OK) {
			// done() is called on a job thread, so OK is pressed on the UI thread.
			Display display = PlatformUI.getWorkbench()
					.getDisplay();
			// execute super button pressed in ui thread
			display.syncExec(new Runnable() {

				public void run() {
					// Calling super skips this class's override, so OK closes the dialog without
					// validating again.
					MPRMServerDetailsDialog.super
							.buttonPressed(IDialogConstants.OK_ID);
				}
			});
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.jobs.IJobChangeListener#running(org.eclipse.core.runtime.jobs.IJobChangeEvent)
	 */
	public void running(IJobChangeEvent event) {
		jobRunning  = true;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.jobs.IJobChangeListener#scheduled(org.eclipse.core.runtime.jobs.IJobChangeEvent)
	 */
	public void scheduled(IJobChangeEvent event) {
		jobRunning  = true;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.jobs.IJobChangeListener#sleeping(org.eclipse.core.runtime.jobs.IJobChangeEvent)
	 */
	public void sleeping(IJobChangeEvent event) {
		jobRunning  = true;
	}
}
