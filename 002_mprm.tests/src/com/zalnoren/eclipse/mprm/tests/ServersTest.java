/*
 * Adds, edits, removes and restores one server through the servers composite, placed on a bare
 * shell. Each modal dialog is answered by a timer registered with answer before the click that
 * opens it, because the click does not return until the dialog closes. The test uses the shared
 * ServerList singleton, so it clears the list before it starts and again in finally. A saveList
 * and restoreList round trip then checks that the URL and the password are kept.
 */
package com.zalnoren.eclipse.mprm.tests;

import static com.zalnoren.eclipse.mprm.tests.Workbench.answer;
import static com.zalnoren.eclipse.mprm.tests.Workbench.button;
import static com.zalnoren.eclipse.mprm.tests.Workbench.click;
import static com.zalnoren.eclipse.mprm.tests.Workbench.find;
import static com.zalnoren.eclipse.mprm.tests.Workbench.select;
import static com.zalnoren.eclipse.mprm.tests.Workbench.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zalnoren.eclipse.mprm.internal.NLSMessages;
import com.zalnoren.eclipse.mprm.internal.ServerData;
import com.zalnoren.eclipse.mprm.internal.ServerList;
import com.zalnoren.eclipse.mprm.logic.MprmServersComposite;

/**
 * Servers are added, edited and removed through MprmServersComposite and
 * MPRMServerDetailsDialog with the connection validated against the stand-in server, and the
 * list and the passwords survive a save and restore.
 */
public class ServersTest {

	/**
	 * This shell title is matched as a literal string by answer.
	 */
	private static final String TRUST_TITLE = "Untrusted Certificate"; //$NON-NLS-1$

	@TempDir
	File dir;

	@Test
	public void addEditRemoveAndRestoreServers() throws Exception {
		ServerList list = ServerList.getDefault();
		// With the list empty, the server this test adds is at index 0 of both the list and the
		// table.
		list.getServers().clear();
		Shell shell = new Shell(Display.getCurrent());
		try (StandInServerProcess server = new StandInServerProcess(new File(dir, "repo"))) { //$NON-NLS-1$
			MprmServersComposite composite = new MprmServersComposite();
			composite.createContents(new Composite(shell, SWT.NONE));
			shell.open();
			// find searches the whole shell, so this is the composite's server table.
			Table table = find(shell, Table.class).get(0);

			// a wrong password: the validation asks, "Cancel" keeps the dialog open for the right one
			answer(NLSMessages.MprmServersComposite_Add_Dialog_Title, d -> fill(d, 0, server.port, "wrong")); //$NON-NLS-1$
			// The second Add answer is registered only after Cancel, so it cannot match the Add
			// dialog before the wrong-password attempt. While the validation question is shown
			// over the Add dialog, answer skips it.
			answer(NLSMessages.MPRMServerDetailsDialog_Unable_Validate_Title, c -> {
				click(c, IDialogConstants.CANCEL_LABEL);
				answer(NLSMessages.MprmServersComposite_Add_Dialog_Title, d -> fill(d, 0, server.port, StandInServerProcess.PASSWORD));
			});
			click(shell, NLSMessages.MprmServersComposite_Add_Button);
			assertEquals(1, table.getItemCount());
			ServerData added = (ServerData) list.getServers().get(0);
			assertEquals("socket://127.0.0.1:" + server.port, added.toString()); //$NON-NLS-1$
			assertEquals(StandInServerProcess.PASSWORD, added.getPassword());

			// TLS: the certificate question comes once (SSL) and the yes holds for HTTPS too
			int[] questions = new int[1];
			// This is an anonymous class rather than a lambda so that it can pass itself to answer
			// again. It answers at most two questions, and the one-element array gives it a
			// counter it can change.
			answer(TRUST_TITLE, new Consumer<Shell>() {
				@Override
				public void accept(Shell question) {
					click(question, IDialogConstants.YES_LABEL);
					if (++questions[0] == 1) {
						answer(TRUST_TITLE, this);
					}
				}
			});
			for (int type : new int[] { 3, 2 }) {
				select(table, 0);
				answer(NLSMessages.MprmServersComposite_Edit_Dialog_Title, d -> fill(d, type, server.sslPort, StandInServerProcess.PASSWORD));
				click(shell, NLSMessages.MprmServersComposite_Edit_Button);
			}
			// The second registered answer never ran, which shows that only one trust question
			// appeared.
			assertEquals(1, questions[0]);
			String url = "stream://127.0.0.1:" + server.sslPort + "/httptrprt?transport=https"; //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals(url, table.getItem(0).getText());

			// After the save, Remove empties both the table and the list, so the restored entry
			// can only come from the saved data.
			list.saveList();
			select(table, 0);
			click(shell, NLSMessages.MprmServersComposite_Remove_Button);
			assertEquals(0, table.getItemCount());
			assertEquals(0, list.getServers().size());

			list.restoreList();
			List<?> restored = list.getServers();
			assertEquals(1, restored.size());
			assertEquals(url, restored.get(0).toString());
			assertEquals(StandInServerProcess.PASSWORD, ((ServerData) restored.get(0)).getPassword());
		} finally {
			// The shell is disposed and the shared list emptied even when an assertion fails, so
			// no later test sees this server.
			shell.dispose();
			list.getServers().clear();
		}
	}

	/** Fills the details dialog and presses OK (connection validation is on). */
	private static void fill(Shell dialog, int type, int port, String password) {
		// The fields are filled only once OK is enabled; until then the loop keeps dispatching
		// events.
		waitUntil(() -> button(dialog, IDialogConstants.OK_LABEL).isEnabled());
		Combo combo = find(dialog, Combo.class).get(0);
		combo.select(type);
		// Selecting an item from code does not fire Selection, so the event is sent by hand and
		// the dialog reacts as it would to a user's choice.
		combo.notifyListeners(SWT.Selection, null);
		find(dialog, Spinner.class).get(0).setSelection(port);
		// The text fields are taken by creation order as host, user and password.
		List<Text> texts = find(dialog, Text.class);
		texts.get(0).setText("127.0.0.1"); //$NON-NLS-1$
		texts.get(1).setText(StandInServerProcess.USER);
		texts.get(2).setText(password);
		click(dialog, IDialogConstants.OK_LABEL);
	}
}
