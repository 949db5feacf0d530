package com.zalnoren.eclipse.mprm.tests;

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
import static com.zalnoren.eclipse.mprm.tests.Workbench.select;
import static com.zalnoren.eclipse.mprm.tests.Workbench.server;
import static com.zalnoren.eclipse.mprm.tests.Workbench.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.pde.core.target.ITargetDefinition;
import org.eclipse.pde.core.target.ITargetLocation;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zalnoren.eclipse.mprm.internal.NLSMessages;

/**
 * The Add-content wizard lists the server's bundles, downloads the checked ones (and,
 * without "skip dependencies", the ones the server resolves) into a folder and adds the folder as
 * a Directory location of the target; a second Finish into the folder replaces that location.
 */
public class AddContentTest {

	@TempDir
	File dir;

	@Test
	public void addBundlesToTheTarget() throws Exception {
		File repo = new File(dir, "repo"); //$NON-NLS-1$
		File folder = new File(dir, "bundles"); //$NON-NLS-1$
		writeBundle(repo, "demo.a", "1.0.0", Map.of("Export-Package", "demo.a")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		writeBundle(repo, "demo.b", "1.0.0", Map.of()); //$NON-NLS-1$ //$NON-NLS-2$
		writeBundle(repo, "demo.c", "1.0.0", Map.of("Import-Package", "demo.d", "Bundle-Description", "Needs D")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		writeBundle(repo, "demo.d", "1.0.0", Map.of("Export-Package", "demo.d")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		try (StandInServerProcess process = new StandInServerProcess(repo)) {
			ITargetDefinition target = newTarget();

			// skip dependencies (the default): exactly the checked bundles
			WizardDialog dialog = openWizard(target, server(process, 0, StandInServerProcess.PASSWORD));
			Composite page = nextPage(dialog);
			Tree tree = find(page, Tree.class).get(0);
			assertEquals(4, tree.getItemCount());
			find(page, Text.class).get(1).setText("demo.c"); //$NON-NLS-1$
			waitUntil(() -> tree.getItemCount() == 1);
			select(tree, 0);
			assertTrue(find(page, StyledText.class).get(0).getText().contains("Needs D")); //$NON-NLS-1$
			assertTrue(find(page, Tree.class).get(1).getItem(0).getText().contains("demo.d")); //$NON-NLS-1$
			find(page, Text.class).get(1).setText(""); //$NON-NLS-1$
			waitUntil(() -> tree.getItemCount() == 4);
			check(tree, "demo.a"); //$NON-NLS-1$
			check(tree, "demo.b"); //$NON-NLS-1$
			finish(dialog, page, folder);
			assertEquals(List.of("demo.a.1.0.0.jar", "demo.b.1.0.0.jar"), files(folder)); //$NON-NLS-1$ //$NON-NLS-2$
			ITargetLocation[] locations = target.getTargetLocations();
			assertEquals(1, locations.length);
			assertEquals("Directory", locations[0].getType()); //$NON-NLS-1$
			assertEquals(folder.getPath(), locations[0].getLocation(false));

			// with dependencies: demo.d comes too; demo.a is in the target and "Download All" takes it again
			File a = new File(folder, "demo.a.1.0.0.jar"); //$NON-NLS-1$
			assertTrue(a.setLastModified(0));
			dialog = openWizard(target, server(process, 0, StandInServerProcess.PASSWORD));
			page = nextPage(dialog);
			Tree second = find(page, Tree.class).get(0);
			check(second, "demo.a"); //$NON-NLS-1$
			check(second, "demo.c"); //$NON-NLS-1$
			click(page, NLSMessages.AbstractSelectBundlesPage_Skip_Dependencies_Button);
			boolean[] asked = new boolean[1];
			answer(NLSMessages.DuplicatedBundlesDialog_Duplicated_Bundles_Conflict, d -> {
				asked[0] = true;
				click(d, NLSMessages.DuplicatedBundlesDialog_Download_All_Button);
				click(d, IDialogConstants.OK_LABEL);
			});
			finish(dialog, page, folder);
			assertEquals(List.of("demo.a.1.0.0.jar", "demo.b.1.0.0.jar", "demo.c.1.0.0.jar", "demo.d.1.0.0.jar"), files(folder)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			assertTrue(asked[0] && a.lastModified() > 0);
			assertEquals(1, target.getTargetLocations().length);
			assertEquals(folder.getPath(), target.getTargetLocations()[0].getLocation(false));
		}
	}

	/** Presses Next on the server page and returns the bundles page. */
	static Composite nextPage(WizardDialog dialog) {
		click(dialog.getShell(), IDialogConstants.NEXT_LABEL);
		return (Composite) dialog.getCurrentPage().getControl();
	}

	/** Types the folder on the bundles page and presses Finish, which closes the wizard. */
	static void finish(WizardDialog dialog, Composite page, File folder) {
		click(page, NLSMessages.AbstractSelectBundlesPage_Default_Button);
		find(page, Text.class).get(0).setText(folder.getPath());
		pause(500);
		assertTrue(button(dialog.getShell(), IDialogConstants.FINISH_LABEL).isEnabled());
		click(dialog.getShell(), IDialogConstants.FINISH_LABEL);
		assertTrue(dialog.getShell() == null);
	}
}
