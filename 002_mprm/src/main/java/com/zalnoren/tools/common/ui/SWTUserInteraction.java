package com.zalnoren.tools.common.ui;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Asks the user questions through SWT dialogs. The methods may be called from any thread; the
 * dialogs are always opened on the display thread, and the caller waits for the answer.
 */
public class SWTUserInteraction {

	/**
	 * Creates the interaction.
	 */
	public SWTUserInteraction() {
	}

	/**
	 * Asks a yes/no question.
	 * 
	 * @param title
	 *            the dialog title
	 * @param message
	 *            the question
	 * @return <code>true</code> if the user answered yes
	 */
	public boolean askQuestion(final String title, final String message) {
		final boolean[] result = new boolean[1];
		runOnDisplay(new Runnable() {

			public void run() {
				result[0] = MessageDialog.openQuestion(getParentShell(), title, message);
			}
		});
		return result[0];
	}

	/**
	 * Asks for a text.
	 * 
	 * @param title
	 *            the dialog title
	 * @param message
	 *            the prompt
	 * @param initialValue
	 *            the text shown first, or <code>null</code>
	 * @param password
	 *            if <code>true</code>, the text is hidden as it is typed
	 * @return the text entered, or <code>null</code> if the user cancelled
	 */
	public String askText(final String title, final String message, final String initialValue,
			final boolean password) {
		final String[] result = new String[1];
		runOnDisplay(new Runnable() {

			public void run() {
				InputDialog dialog = new InputDialog(getParentShell(), title, message,
						initialValue, null) {

					@Override
					protected int getInputTextStyle() {
						return password ? super.getInputTextStyle() | SWT.PASSWORD
								: super.getInputTextStyle();
					}
				};
				if (dialog.open() == Window.OK) {
					result[0] = dialog.getValue();
				}
			}
		});
		return result[0];
	}

	/**
	 * Runs the code on the display thread: at once when called on it, otherwise through
	 * {@link Display#syncExec(Runnable)}.
	 */
	private static void runOnDisplay(Runnable runnable) {
		Display display = Display.getCurrent();
		if (display != null) {
			runnable.run();
			return;
		}
		display = PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getDisplay()
				: Display.getDefault();
		display.syncExec(runnable);
	}

	/**
	 * Returns the shell to parent a dialog on; called on the display thread.
	 */
	private static Shell getParentShell() {
		Shell shell = Display.getCurrent().getActiveShell();
		if (shell == null && PlatformUI.isWorkbenchRunning()
				&& PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null) {
			shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		}
		return shell;
	}
}
