package com.zalnoren.eclipse.mprm.tests;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.pde.core.target.ITargetDefinition;
import org.eclipse.pde.ui.target.ITargetLocationWizard;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import com.zalnoren.eclipse.mprm.internal.Activator;
import com.zalnoren.eclipse.mprm.internal.ServerData;
import com.zalnoren.eclipse.mprm.internal.ServerList;

/**
 * Drives the workbench from the UI thread: finds widgets, sends the events a user's click sends,
 * answers modal dialogs through the display's timer queue, and runs the Add-content wizard as PDE
 * does.
 */
final class Workbench {

	private Workbench() {
	}

	/** The controls of a type under a composite, in creation order. */
	static <T extends Control> List<T> find(Composite root, Class<T> type) {
		List<T> result = new ArrayList<T>();
		for (Control child : root.getChildren()) {
			if (type.isInstance(child)) {
				result.add(type.cast(child));
			}
			if (child instanceof Composite) {
				result.addAll(find((Composite) child, type));
			}
		}
		return result;
	}

	/** The button with this text under a composite. */
	static Button button(Composite root, String text) {
		return find(root, Button.class).stream().filter(b -> text.equals(b.getText())).findFirst()
				.orElseThrow(() -> new AssertionError("no button " + text)); //$NON-NLS-1$
	}

	/** Clicks a button (a check button changes its state first). */
	static void click(Button button) {
		if ((button.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0) {
			button.setSelection(!button.getSelection());
		}
		button.notifyListeners(SWT.Selection, new Event());
	}

	/** Clicks the button with this text under a composite. */
	static void click(Composite root, String text) {
		click(button(root, text));
	}

	/**
	 * Runs the action, from the display's queue, on the first shell with this title that is
	 * shown and has no dialog open over it; gives up after a minute.
	 */
	static void answer(String title, Consumer<Shell> action) {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + 60000;
		display.timerExec(200, new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					if (!shell.isDisposed() && shell.isVisible() && title.equals(shell.getText())
							&& Arrays.stream(shell.getShells()).noneMatch(Shell::isVisible)) {
						try {
							action.accept(shell);
						} catch (RuntimeException | Error e) {
							shell.close(); // the test goes on (and fails) instead of waiting on the dialog
							throw e;
						}
						return;
					}
				}
				if (System.currentTimeMillis() < end) {
					display.timerExec(200, this);
				}
			}
		});
	}

	/** Runs the event loop until the condition holds (30 s at most). */
	static void waitUntil(BooleanSupplier condition) {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out"); //$NON-NLS-1$
			if (!display.readAndDispatch()) {
				display.timerExec(50, () -> { });
				display.sleep();
			}
		}
	}

	/** Runs the event loop for a while (e.g. until a page's delayed validation has run). */
	static void pause(long millis) {
		long end = System.currentTimeMillis() + millis;
		waitUntil(() -> System.currentTimeMillis() >= end);
	}

	/** Selects a table or tree row the way a user's click does. */
	static void select(Control control, int index) {
		Event event = new Event();
		if (control instanceof Table) {
			((Table) control).setSelection(index);
			event.item = ((Table) control).getItem(index);
		} else {
			TreeItem item = ((Tree) control).getItem(index);
			((Tree) control).setSelection(item);
			event.item = item;
		}
		control.notifyListeners(SWT.Selection, event);
	}

	/** Checks a row of a check-box tree the way a user's click does. */
	static void check(Tree tree, String text) {
		TreeItem item = Arrays.stream(tree.getItems()).filter(i -> i.getText().startsWith(text + '(')).findFirst().get();
		item.setChecked(true);
		Event event = new Event();
		event.item = item;
		event.detail = SWT.CHECK;
		tree.notifyListeners(SWT.Selection, event);
	}

	/** A server of the stand-in, with the password kept in memory only. */
	static ServerData server(StandInServerProcess process, int type, String password) {
		ServerData server = new ServerData();
		server.connectionType = type;
		server.ip = "127.0.0.1"; //$NON-NLS-1$
		server.port = type < 2 ? process.port : process.sslPort;
		server.user = StandInServerProcess.USER;
		server.setPassword(password, false);
		return server;
	}

	/**
	 * Opens the Add-content wizard as PDE does (from the targetLocationProvisioners extension,
	 * with setTarget) in a WizardDialog that does not block, and selects the server on its
	 * first page.
	 */
	static WizardDialog openWizard(ITargetDefinition target, ServerData server) throws Exception {
		ITargetLocationWizard wizard = (ITargetLocationWizard) Arrays.stream(Platform.getExtensionRegistry()
				.getConfigurationElementsFor("org.eclipse.pde.ui.targetLocationProvisioners")) //$NON-NLS-1$
				.filter(e -> e.getContributor().getName().equals(Activator.PLUGIN_ID)).findFirst().get()
				.createExecutableExtension("class"); //$NON-NLS-1$
		wizard.setTarget(target);
		WizardDialog dialog = new WizardDialog(Display.getCurrent().getActiveShell(), (IWizard) wizard);
		dialog.setBlockOnOpen(false);
		dialog.open();
		ServerList.getDefault().addServer(server);
		Table servers = find(dialog.getShell(), Table.class).get(0);
		select(servers, ServerList.getDefault().getServers().indexOf(server));
		return dialog;
	}

	/** A new target definition of the workbench's target platform service. */
	static ITargetDefinition newTarget() throws Exception {
		return Activator.getTargetPlatformService().newTarget();
	}

	/** The names of the files in a folder, sorted. */
	static List<String> files(File folder) {
		String[] names = folder.list();
		Arrays.sort(names);
		return Arrays.asList(names);
	}
}
