package com.zalnoren.eclipse.mprm.tests;

import static com.zalnoren.eclipse.mprm.tests.AddContentTest.finish;
import static com.zalnoren.eclipse.mprm.tests.AddContentTest.nextPage;
import static com.zalnoren.eclipse.mprm.tests.StandInServerProcess.writeBundle;
import static com.zalnoren.eclipse.mprm.tests.Workbench.answer;
import static com.zalnoren.eclipse.mprm.tests.Workbench.button;
import static com.zalnoren.eclipse.mprm.tests.Workbench.check;
import static com.zalnoren.eclipse.mprm.tests.Workbench.click;
import static com.zalnoren.eclipse.mprm.tests.Workbench.files;
import static com.zalnoren.eclipse.mprm.tests.Workbench.find;
import static com.zalnoren.eclipse.mprm.tests.Workbench.newTarget;
import static com.zalnoren.eclipse.mprm.tests.Workbench.openWizard;
import static com.zalnoren.eclipse.mprm.tests.Workbench.pause;
import static com.zalnoren.eclipse.mprm.tests.Workbench.server;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.pde.core.target.ITargetDefinition;
import org.eclipse.pde.core.target.ITargetLocation;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zalnoren.eclipse.mprm.internal.Activator;
import com.zalnoren.eclipse.mprm.internal.NLSMessages;
import com.zalnoren.eclipse.mprm.internal.ServerData;

/**
 * Rules and error paths of the Add-content wizard.
 */
public class RulesTest {

	/**
	 * JUnit injects a fresh folder for each test, so the repo, installed and bundles folders of
	 * one test never meet those of another.
	 */
	@TempDir
	File dir;

	/** A server that is down keeps the server page with an error; an empty one lists nothing. */
	@Test
	public void downOrEmptyServer() throws Exception {
		try (StandInServerProcess process = new StandInServerProcess(new File(dir, "repo"))) { //$NON-NLS-1$
			ServerData down = server(process, 0, StandInServerProcess.PASSWORD);
			// The socket binds a free port and is closed when this block ends, so nothing listens
			// on the port the server now points to and connecting to it fails.
			try (ServerSocket socket = new ServerSocket(0)) {
				down.port = socket.getLocalPort();
			}
			WizardDialog dialog = openWizard(newTarget(), down);
			IWizardPage first = dialog.getCurrentPage();
			// Next has to reach the down server, and that failure keeps the first page current
			// with an error message set.
			click(dialog.getShell(), IDialogConstants.NEXT_LABEL);
			assertSame(first, dialog.getCurrentPage());
			assertNotNull(((WizardPage) first).getErrorMessage());
			dialog.close();

			dialog = openWizard(newTarget(), server(process, 0, StandInServerProcess.PASSWORD));
			Composite page = nextPage(dialog);
			assertEquals(0, find(page, Tree.class).get(0).getItemCount());
			// Even after this button is clicked, a tree with no rows leaves Next disabled.
			click(page, NLSMessages.AbstractSelectBundlesPage_Skip_Dependencies_Button);
			assertFalse(button(dialog.getShell(), IDialogConstants.NEXT_LABEL).isEnabled());
			pause(500); // the page's delayed path validation runs before the page goes
			dialog.close();
		}
	}

	/** "Skip All" leaves a bundle that is already in the target out of the download. */
	@Test
	public void skipAllLeavesTargetBundlesOut() throws Exception {
		File repo = new File(dir, "repo"); //$NON-NLS-1$
		File folder = new File(dir, "bundles"); //$NON-NLS-1$
		// The repository holds demo.a 1.0.0 and demo.b 1.0.0, and the target already has demo.a at
		// 0.9.0, which is the same symbolic name at another version.
		writeBundle(repo, "demo.a", "1.0.0", Map.of()); //$NON-NLS-1$ //$NON-NLS-2$
		writeBundle(repo, "demo.b", "1.0.0", Map.of()); //$NON-NLS-1$ //$NON-NLS-2$
		File installed = new File(dir, "installed"); //$NON-NLS-1$
		writeBundle(installed, "demo.a", "0.9.0", Map.of()); //$NON-NLS-1$ //$NON-NLS-2$
		ITargetDefinition target = newTarget();
		// The target's only location is a directory over the installed folder, and resolving it
		// lets the wizard see demo.a as already present.
		target.setTargetLocations(new ITargetLocation[] {
				Activator.getTargetPlatformService().newDirectoryLocation(installed.getPath()) });
		target.resolve(null);
		try (StandInServerProcess process = new StandInServerProcess(repo)) {
			WizardDialog dialog = openWizard(target, server(process, 0, StandInServerProcess.PASSWORD));
			Composite page = nextPage(dialog);
			check(find(page, Tree.class).get(0), "demo.a"); //$NON-NLS-1$
			check(find(page, Tree.class).get(0), "demo.b"); //$NON-NLS-1$
			// answer is registered before the wizard is finished because the conflict dialog is
			// modal; its timer then finds the dialog while finish is still blocked on it.
			answer(NLSMessages.DuplicatedBundlesDialog_Duplicated_Bundles_Conflict, d -> {
				click(d, NLSMessages.DuplicatedBundlesDialog_Skip_All_Button);
				click(d, IDialogConstants.OK_LABEL);
			});
			finish(dialog, page, folder);
			// Only demo.b is downloaded, under the name symbolic-name.version.jar, which gives
			// demo.b.1.0.0.jar rather than the underscore name writeBundle uses.
			assertEquals(List.of("demo.b.1.0.0.jar"), files(folder)); //$NON-NLS-1$
			// The wizard adds one location next to the installed directory, so the count goes from
			// 1 to 2.
			assertEquals(2, target.getTargetLocations().length);
		}
	}

	/** A requirement nobody provides gives the dependencies page the failed solution. */
	@Test
	public void unsatisfiableRequirementIsShown() throws Exception {
		File repo = new File(dir, "repo"); //$NON-NLS-1$
		// Nothing in the repository exports demo.nowhere, so the import of demo.y cannot be met.
		writeBundle(repo, "demo.y", "1.0.0", Map.of("Import-Package", "demo.nowhere")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		try (StandInServerProcess process = new StandInServerProcess(repo)) {
			WizardDialog dialog = openWizard(newTarget(), server(process, 0, StandInServerProcess.PASSWORD));
			Composite page = nextPage(dialog);
			check(find(page, Tree.class).get(0), "demo.y"); //$NON-NLS-1$
			click(page, NLSMessages.AbstractSelectBundlesPage_Skip_Dependencies_Button);
			nextPage(dialog);
			WizardPage dependencies = (WizardPage) dialog.getCurrentPage();
			assertEquals(NLSMessages.DependenciesPage_Bundle_Dependencies_Worning, dependencies.getMessage());
			// The failed solution is reported as a warning, not an error, so the page still shows
			// it.
			assertEquals(IMessageProvider.WARNING, dependencies.getMessageType());
			pause(500);
			dialog.close();
		}
	}

	/**
	 * A checked bundle that the next checked one needs: the dependencies page gets the best
	 * solution, and the folder typed on the bundles page stays after Back.
	 */
	@Test
	public void checkedBundleNeededByTheNext() throws Exception {
		File repo = new File(dir, "repo"); //$NON-NLS-1$
		File folder = new File(dir, "bundles"); //$NON-NLS-1$
		// The chain runs demo.user to demo.impl through Require-Bundle, and demo.impl to demo.api
		// through the imported package; only demo.impl and demo.user get checked.
		writeBundle(repo, "demo.api", "1.0.0", Map.of("Export-Package", "demo.api")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		writeBundle(repo, "demo.impl", "1.0.0", Map.of("Import-Package", "demo.api", "Export-Package", "demo.impl")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		writeBundle(repo, "demo.user", "1.0.0", Map.of("Require-Bundle", "demo.impl")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		try (StandInServerProcess process = new StandInServerProcess(repo)) {
			WizardDialog dialog = openWizard(newTarget(), server(process, 0, StandInServerProcess.PASSWORD));
			Composite bundles = nextPage(dialog);
			check(find(bundles, Tree.class).get(0), "demo.impl"); //$NON-NLS-1$
			check(find(bundles, Tree.class).get(0), "demo.user"); //$NON-NLS-1$
			click(bundles, NLSMessages.AbstractSelectBundlesPage_Skip_Dependencies_Button);
			click(bundles, NLSMessages.AbstractSelectBundlesPage_Default_Button);
			// An empty folder path makes the page incomplete once the delayed validation has run,
			// and the page reports the cannot-create-directory error.
			find(bundles, Text.class).get(0).setText(""); //$NON-NLS-1$
			pause(500);
			assertFalse(dialog.getCurrentPage().isPageComplete());
			assertEquals(NLSMessages.SelectBundlesPage_Cannot_Create_Directory_Error, ((WizardPage) dialog.getCurrentPage()).getErrorMessage());
			find(bundles, Text.class).get(0).setText(folder.getPath());
			pause(500);
			Composite page = nextPage(dialog);
			pause(500);
			// Each row's data is compared as its string, in the form name(version); containsAll
			// ignores row order and any extra rows.
			List<String> entries = Arrays.stream(find(page, Table.class).get(0).getItems()).map(i -> String.valueOf(i.getData()))
					.collect(Collectors.toList());
			// demo.api is listed even though it was never checked, because demo.impl needs it.
			assertTrue(entries.containsAll(List.of("demo.impl(1.0.0)", "demo.user(1.0.0)", "demo.api(1.0.0)")), entries.toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

			click(dialog.getShell(), IDialogConstants.BACK_LABEL);
			// Going Back leaves the typed folder in place rather than resetting it to the default.
			assertEquals(folder.getPath(), find(bundles, Text.class).get(0).getText());
			nextPage(dialog);
			pause(500);
			click(dialog.getShell(), IDialogConstants.FINISH_LABEL);
			// files() sorts the names, and the jar of demo.api is downloaded along with the two
			// checked bundles.
			assertEquals(List.of("demo.api.1.0.0.jar", "demo.impl.1.0.0.jar", "demo.user.1.0.0.jar"), files(folder)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}
}
