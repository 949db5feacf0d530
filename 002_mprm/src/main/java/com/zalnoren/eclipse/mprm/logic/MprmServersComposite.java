/*
 * Builds a two-column SWT panel with a single-selection table of MPRM servers from the shared
 * default ServerList, plus Add, Edit and Remove buttons. The buttons and the Delete key modify the
 * ServerList. The content provider listens to that list and updates the table rows, which in turn
 * triggers button-state updates. Each updateButtonsState call notifies the registered
 * SelectionListeners with a null event; a hosting dialog uses this to enable its OK button.
 * createContents must run before getSelection or updateButtonsState, because both use the viewer
 * and the buttons.
 */
package com.zalnoren.eclipse.mprm.logic;

import com.zalnoren.eclipse.mprm.internal.MPRMServerDetailsDialog;
import com.zalnoren.eclipse.mprm.internal.NLSMessages;
import com.zalnoren.eclipse.mprm.internal.ServerData;
import com.zalnoren.eclipse.mprm.internal.ServerList;
import com.zalnoren.eclipse.mprm.internal.images.UIResources;

import java.util.List;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;

/**
 * Common composite for adding, editing and removing MPRM servers.
 */
public final class MprmServersComposite {
	// The servers list
	private final ServerList servers = ServerList.getDefault();

	// The dialog's base composite
	private Composite composite;

	// The viewer for displaying servers
	private TableViewer serversViewer;

	// The buttons
	private Button btnAdd, btnEdit, btnRem;

	// The selection listeners list
	private final ListenerList listenersList = new ListenerList();

	/**
	 * Creates contents for this servers composite.
	 * @param parent the parent composite.
	 */
	public void createContents(final Composite parent) {
		// The caller's composite itself becomes the panel and receives a new GridLayout, so the
		// caller should pass a composite it owns for this purpose.
		composite = parent;

		final GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		composite.setLayout(layout);

		// SINGLE selection means at most one row is selected, which is why getSelection and the
		// handlers look only at the first element.
		serversViewer = new TableViewer(new Table(composite, SWT.BORDER | SWT.SINGLE));
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.heightHint = 150;
		gridData.widthHint = 340;
		// Spanning three rows lets the table take the full height beside the three buttons stacked
		// in the second column.
		gridData.verticalSpan = 3;
		serversViewer.getTable().setLayoutData(gridData);
		serversViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(final SelectionChangedEvent event) {
				updateButtonsState();
			}
		});
		serversViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(final DoubleClickEvent event) {
				// Walks up the widget tree to the Shell. A JFace window stores itself as its
				// shell's data, so a double-click either advances a wizard to the next page or
				// closes the hosting dialog.
				Composite parent = getContent().getParent();
				while (parent != null && !(parent instanceof Shell)) {
					parent = parent.getParent();
				}
				if (parent != null) {
					final Object data = parent.getData();
					if (data instanceof Dialog) {
						if (data instanceof WizardDialog)
							((WizardDialog) data).showPage(((WizardDialog) data).getCurrentPage().getNextPage());
						else
							((Dialog) data).close();
					}
				}

			}
		});

		serversViewer.setContentProvider(new ServersContentProvider());
		serversViewer.setLabelProvider(new ServersLabelProvider());
		serversViewer.getTable().addFocusListener(new FocusAdapter() {

			@Override
			public void focusGained(final FocusEvent e) {
				final Table table = serversViewer.getTable();
				// Focusing the table selects the previously selected row, or row 0 if none was
				// selected, so keyboard users land on a server. Table.setSelection fires no
				// selection events, hence the explicit updateButtonsState afterwards.
				if (table.getItemCount() > 0) {
					final int i = table.getSelectionIndex();
					if (i != -1) {
						table.setSelection(i);
					} else {
						table.setSelection(0);
					}
				}
				updateButtonsState();
			}
		});

		serversViewer.getTable().addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(final KeyEvent e) {
				// The Delete key takes the same path as the Remove button, and likewise asks for
				// no confirmation.
				if (e.character == SWT.DEL) {
					handleServerRemove();
				}
			}
		});
		// Setting the input calls the content provider's inputChanged, which subscribes it to
		// modifications of the server list.
		serversViewer.setInput(servers);

		btnAdd = new Button(composite, SWT.PUSH);
		gridData = new GridData(GridData.VERTICAL_ALIGN_BEGINNING | GridData.HORIZONTAL_ALIGN_FILL);
		gridData.widthHint = 72;
		btnAdd.setLayoutData(gridData);
		btnAdd.setText(NLSMessages.MprmServersComposite_Add_Button);
		btnAdd.addSelectionListener(new SelectionAdapter() {

			/** @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent) */
			@Override
			public void widgetSelected(final SelectionEvent e) {
				// Passing null starts the dialog empty, and the validator is told to compare
				// against every existing server. On OK, the new entry is added to the list;
				// serverAdded then adds the row and selects it.
				final MPRMServerDetailsDialog dialog = new MPRMServerDetailsDialog(composite.getShell(), NLSMessages.MprmServersComposite_Add_Dialog_Title, null,
						new ServerDataValidator(true));
				if (dialog.open() == IDialogConstants.OK_ID) {
					servers.addServer(dialog.getValue());
				}
			}
		});

		btnEdit = new Button(composite, SWT.PUSH);
		gridData = new GridData(GridData.VERTICAL_ALIGN_BEGINNING | GridData.HORIZONTAL_ALIGN_FILL);
		btnEdit.setLayoutData(gridData);
		btnEdit.setText(NLSMessages.MprmServersComposite_Edit_Button);
		btnEdit.addSelectionListener(new SelectionAdapter() {

			/** @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent) */
			@Override
			public void widgetSelected(final SelectionEvent e) {
				handleServerEdit();
			}
		});

		btnRem = new Button(composite, SWT.PUSH);
		gridData = new GridData(GridData.VERTICAL_ALIGN_BEGINNING | GridData.HORIZONTAL_ALIGN_FILL);
		btnRem.setLayoutData(gridData);
		btnRem.setText(NLSMessages.MprmServersComposite_Remove_Button);
		btnRem.addSelectionListener(new SelectionAdapter() {

			/** @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent) */
			@Override
			public void widgetSelected(final SelectionEvent e) {
				handleServerRemove();
			}
		});

		// Nothing is selected yet, so Edit and Remove start disabled.
		updateButtonsState();
	}

	/**
	 * Gets the composite which represents viewer for servers. The returned composite can be used as super composite
	 * when this composite is employed.
	 * @return the composite which is used as base composite of this composite.
	 */
	public Composite getContent() {
		return composite;
	}

	/**
	 * Gets data for selected server.
	 * @return server data for selected element.
	 */
	public ServerData getSelection() {
		final IStructuredSelection selection = (IStructuredSelection) serversViewer.getSelection();
		// An empty selection makes getFirstElement return null, so callers get null when no server
		// is selected.
		return (ServerData) selection.getFirstElement();
	}

	/**
	 * Updates state of buttons.
	 */
	public void updateButtonsState() {
		// An index of -1 means no row is selected.
		final int selected = serversViewer.getTable().getSelectionIndex();
		btnEdit.setEnabled(selected != -1);
		btnRem.setEnabled(selected != -1);
		fireSelectionChangedEvent();
	}

	/**
	 * Removes selected server.
	 */
	private void handleServerRemove() {
		final IStructuredSelection selection = (IStructuredSelection) serversViewer.getSelection();
		final Object element = selection.getFirstElement();
		if (element instanceof ServerData) {
			// The table row is removed by the content provider's serverRemoved callback, not here.
			servers.removeServer((ServerData) element);
		}
	}

	/**
	 * Edits selected server.
	 */
	private void handleServerEdit() {

		final IStructuredSelection selection = (IStructuredSelection) serversViewer.getSelection();
		final Object element = selection.getFirstElement();
		if (element instanceof ServerData) {
			final MPRMServerDetailsDialog dialog = new MPRMServerDetailsDialog(composite.getShell(), NLSMessages.MprmServersComposite_Edit_Dialog_Title,
					(ServerData) element, new ServerDataValidator(false));
			if (dialog.open() == IDialogConstants.OK_ID) {
				// The list replaces the old object with the edited one. serverChanged restores the
				// row by index using Table.select, which fires no events, so the buttons are
				// refreshed explicitly here.
				servers.changeServer((ServerData) element, dialog.getValue());
				updateButtonsState();

			}

		}
	}

	/**
	 * Simple implementation of the {@link IInputValidator} interface.
	 */
	class ServerDataValidator implements IInputValidator {
		// Indicates whether to check for data duplication
		private boolean checkDuplication = false;

		/**
		 * A constructor.
		 * @param aCheckDuplication indicates whether the newly added or changed data should be checked for duplication of existing MPRM Server.
		 */
		public ServerDataValidator(final boolean aCheckDuplication) {
			checkDuplication = aCheckDuplication;
		}

		/** @see org.eclipse.jface.dialogs.IInputValidator#isValid(java.lang.String) */
		public String isValid(final String aAddress) {
			// Per the IInputValidator contract, null means the address is acceptable and a string
			// is the error message shown to the user.
			String result = null;
			final IStructuredSelection selection = (IStructuredSelection) serversViewer.getSelection();
			final Object element = selection.getFirstElement();

			ServerData data = null;
			if (element instanceof ServerData) {
				data = (ServerData) element;
			}

			final List serversList = servers.getServers();
			for (int i = 0; i < serversList.size(); i++) {
				// When editing (checkDuplication false), the currently selected server is skipped
				// by identity, so keeping its own URL is valid. For example, editing A in the list
				// [A, B]: entering A skips A, compares with B and returns null, while entering B
				// returns the message. When adding, every server is compared.
				if ((serversList.get(i) == data) && !checkDuplication) {
					continue;
				}
				final ServerData sData = (ServerData) serversList.get(i);
				// The comparison is exact and case-sensitive.
				if (sData.getURLString().equals(aAddress)) {
					result = NLSMessages.MprmServersComposite_Exists_Server_Message;
					break;
				}
			}

			return result;
		}
	}

	/**
	 * Provides content for servers viewer.
	 */
	private class ServersContentProvider implements IStructuredContentProvider, ServerList.ServerModifyListener {
		// The server viewer.
		private Viewer viewer;

		/** @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object) */
		public Object[] getElements(final Object aInputElement) {
			if (aInputElement instanceof ServerList) {
				final ServerList servers = (ServerList) aInputElement;
				return servers.getServers().toArray();
			}
			// Any input other than a ServerList yields no elements.
			return null;
		}

		/** @see org.eclipse.jface.viewers.IContentProvider#dispose() */
		public void dispose() {
			// Unsubscribes from the list currently shown so the shared list no longer calls back
			// into a disposed viewer.
			if (viewer != null) {
				final Object input = viewer.getInput();
				if (input instanceof ServerList) {
					((ServerList) input).removeModifyListener(this);
				}
			}
		}

		/** @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object) */
		public void inputChanged(final Viewer aViewer, final Object aOldInput, final Object aNewInput) {
			// The viewer is remembered for the modify callbacks. The subscription moves from the
			// old input to the new one, so only the displayed list notifies this provider.
			viewer = aViewer;

			if (aOldInput instanceof ServerList) {
				((ServerList) aOldInput).removeModifyListener(this);
			}

			if (aNewInput instanceof ServerList) {
				((ServerList) aNewInput).addModifyListener(this);
			}

		}

		/** @see com.zalnoren.eclipse.mprm.internal.ServerList.ServerModifyListener#serverAdded(com.zalnoren.eclipse.mprm.internal.ServerData) */
		public void serverAdded(final ServerData aAddress) {
			if (viewer instanceof TableViewer) {
				((TableViewer) viewer).add(aAddress);
				// Selecting the new row fires the viewer's selection-changed listener, which
				// updates the buttons and the dialog's OK state.
				viewer.setSelection(new StructuredSelection(aAddress));
			}
		}

		/**
		 * @see com.zalnoren.eclipse.mprm.internal.ServerList.ServerModifyListener#serverChanged(com.zalnoren.eclipse.mprm.internal.ServerData,
		 *      com.zalnoren.eclipse.mprm.internal.ServerData)
		 */
		public void serverChanged(final ServerData aOldAddress, final ServerData aNewAddress) {
			if (viewer instanceof TableViewer) {
				// The index is saved before the refresh because the edited entry is a different
				// object from the one that was selected; the same row position is selected again
				// afterwards.
				final int sel = ((TableViewer) viewer).getTable().getSelectionIndex();
				((TableViewer) viewer).refresh(false);
				((TableViewer) viewer).getTable().select(sel);
			}
		}

		/** @see com.zalnoren.eclipse.mprm.internal.ServerList.ServerModifyListener#serverRemoved(com.zalnoren.eclipse.mprm.internal.ServerData) */
		public void serverRemoved(final ServerData aAddress) {
			if (viewer instanceof TableViewer) {
				((TableViewer) viewer).remove(aAddress);
				// Called explicitly so Edit, Remove and any listeners react once the selected row
				// has gone.
				updateButtonsState();
			}
		}
	}

	/**
	 * Provides labels for servers.
	 */
	protected class ServersLabelProvider extends LabelProvider {

		/** @see org.eclipse.jface.viewers.LabelProvider#getImage(java.lang.Object) */
		public Image getImage(final Object element) {
			// Every row gets the same server icon; the row text comes from LabelProvider's
			// default, the element's toString().
			return UIResources.getImage("com.zalnoren.tools.mprm.eclipse.mprm_server_icon"); //$NON-NLS-1$
		}
	}

	/**
	 * Notifies all registered selection changed listeners.
	 */
	private void fireSelectionChangedEvent() {
		// Each listener receives a null event, so implementations must not dereference it;
		// MprmServersDialog ignores the argument.
		final Object[] listeners = listenersList.getListeners();
		final int size = listeners.length;
		for (int i = 0; i < size; i++) {
			((SelectionListener) listeners[i]).widgetSelected(null);
		}
	}

	/**
	 * Adds a selection listener to MPRM servers viewer.
	 * @param aListener the new listener.
	 */
	public void addSelectionListener(final SelectionListener aListener) {
		// ListenerList ignores a listener that is already registered, so adding the same one twice
		// still notifies it only once.
		listenersList.add(aListener);
	}

}
