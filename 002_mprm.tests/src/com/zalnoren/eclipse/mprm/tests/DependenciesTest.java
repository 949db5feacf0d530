package com.zalnoren.eclipse.mprm.tests;

import static com.zalnoren.eclipse.mprm.tests.AddContentTest.finish;
import static com.zalnoren.eclipse.mprm.tests.AddContentTest.nextPage;
import static com.zalnoren.eclipse.mprm.tests.StandInServerProcess.writeBundle;
import static com.zalnoren.eclipse.mprm.tests.Workbench.answer;
import static com.zalnoren.eclipse.mprm.tests.Workbench.check;
import static com.zalnoren.eclipse.mprm.tests.Workbench.click;
import static com.zalnoren.eclipse.mprm.tests.Workbench.files;
import static com.zalnoren.eclipse.mprm.tests.Workbench.find;
import static com.zalnoren.eclipse.mprm.tests.Workbench.newTarget;
import static com.zalnoren.eclipse.mprm.tests.Workbench.openWizard;
import static com.zalnoren.eclipse.mprm.tests.Workbench.pause;
import static com.zalnoren.eclipse.mprm.tests.Workbench.server;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zalnoren.eclipse.mprm.internal.NLSMessages;
import com.zalnoren.eclipse.mprm.resolve.IResolveSolutionEntry;

/**
 * The dependencies page shows the server's best solution for the checked bundle, the
 * Change button's wizard picks another alternative, and Finish downloads the checked bundle and
 * every entry of the solution, also the rows the table never showed, but no optional entry the
 * user unchecked.
 */
public class DependenciesTest {

	private static final int DEPENDENCIES = 20;

	@TempDir
	File dir;

	@Test
	public void changeAnAlternativeAndDownloadTheSolution() throws Exception {
		File repo = new File(dir, "repo"); //$NON-NLS-1$
		File folder = new File(dir, "bundles"); //$NON-NLS-1$
		List<String> imports = new ArrayList<String>(List.of("demo.p")); //$NON-NLS-1$
		List<String> expected = new ArrayList<String>(List.of("demo.p2.1.0.0.jar", "demo.x.1.0.0.jar")); //$NON-NLS-1$ //$NON-NLS-2$
		for (int i = 10; i < 10 + DEPENDENCIES; i++) {
			writeBundle(repo, "demo.d" + i, "1.0.0", Map.of("Export-Package", "demo.d" + i)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			imports.add("demo.d" + i); //$NON-NLS-1$
			expected.add("demo.d" + i + ".1.0.0.jar"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		writeBundle(repo, "demo.p1", "1.0.0", Map.of("Export-Package", "demo.p")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		writeBundle(repo, "demo.p2", "1.0.0", Map.of("Export-Package", "demo.p")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		writeBundle(repo, "demo.x", "1.0.0", Map.of("Import-Package", String.join(",", imports))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		try (StandInServerProcess process = new StandInServerProcess(repo)) {
			WizardDialog dialog = openWizard(newTarget(), server(process, 0, StandInServerProcess.PASSWORD));
			Composite bundles = nextPage(dialog);
			check(find(bundles, Tree.class).get(0), "demo.x"); //$NON-NLS-1$
			click(bundles, NLSMessages.AbstractSelectBundlesPage_Skip_Dependencies_Button);
			Composite page = nextPage(dialog);
			pause(500);
			Table table = find(page, Table.class).get(0);
			assertEquals(DEPENDENCIES + 3, table.getItemCount()); // x, separator, the d* and p1
			table.showItem(table.getItem(DEPENDENCIES + 2));
			pause(500);
			assertTrue(rows(page).contains("demo.p1(1.0.0)")); //$NON-NLS-1$

			// Change: the selection wizard offers the other alternative, its Finish changes the page
			answer(NLSMessages.BundleDependenciesSelectionWizard_Wizard_Title, w -> {
				pause(500);
				Label p2 = find(w, Label.class).stream().filter(l -> "demo.p2(1.0.0)".equals(l.getText())).findFirst() //$NON-NLS-1$
						.orElseThrow(() -> new AssertionError(find(w, Label.class).stream().map(Label::getText).collect(Collectors.toList())));
				Event down = new Event();
				down.button = 1;
				p2.notifyListeners(SWT.MouseDown, down);
				click(w, IDialogConstants.NEXT_LABEL);
				click(w, IDialogConstants.FINISH_LABEL);
			});
			click(page, NLSMessages.BundleDependenciesProvider_Change_Button);
			pause(500);
			List<String> entries = Arrays.stream(table.getItems()).map(i -> String.valueOf(i.getData())).collect(Collectors.toList());
			assertTrue(entries.contains("demo.p2(1.0.0)") && !entries.contains("demo.p1(1.0.0)"), entries.toString()); //$NON-NLS-1$ //$NON-NLS-2$
			assertTrue(painted(page) < table.getItemCount(), "the table shows all rows"); //$NON-NLS-1$

			finish(dialog, bundles, folder);
			expected.sort(null);
			assertEquals(expected, files(folder));
		}
	}

	/**
	 * An optional import and a host's two fragments get enabled check buttons; Finish leaves out
	 * the entries the user unchecked.
	 */
	@Test
	public void uncheckedOptionalEntriesAreNotDownloaded() throws Exception {
		File repo = new File(dir, "repo"); //$NON-NLS-1$
		File folder = new File(dir, "bundles"); //$NON-NLS-1$
		writeBundle(repo, "demo.o", "1.0.0", Map.of("Export-Package", "demo.o")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		writeBundle(repo, "demo.importer", "1.0.0", Map.of("Import-Package", "demo.o;resolution:=optional")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		writeBundle(repo, "demo.host", "1.0.0", Map.of()); //$NON-NLS-1$ //$NON-NLS-2$
		writeBundle(repo, "demo.f1", "1.0.0", Map.of("Fragment-Host", "demo.host")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		writeBundle(repo, "demo.f2", "1.0.0", Map.of("Fragment-Host", "demo.host")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		try (StandInServerProcess process = new StandInServerProcess(repo)) {
			WizardDialog dialog = openWizard(newTarget(), server(process, 0, StandInServerProcess.PASSWORD));
			Composite bundles = nextPage(dialog);
			check(find(bundles, Tree.class).get(0), "demo.importer"); //$NON-NLS-1$
			check(find(bundles, Tree.class).get(0), "demo.host"); //$NON-NLS-1$
			click(bundles, NLSMessages.AbstractSelectBundlesPage_Skip_Dependencies_Button);
			Composite page = nextPage(dialog);
			pause(500);
			assertEquals(6, find(page, Table.class).get(0).getItemCount()); // two roots, separator, each entry once
			Map<String, Button> optional = find(page, Button.class).stream()
					.filter(b -> b.getData() instanceof IResolveSolutionEntry && b.isEnabled())
					.collect(Collectors.toMap(b -> b.getData().toString(), b -> b));
			assertEquals(Set.of("demo.o(1.0.0)", "demo.f1(1.0.0)", "demo.f2(1.0.0)"), optional.keySet()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			click(optional.get("demo.o(1.0.0)")); //$NON-NLS-1$
			click(optional.get("demo.f1(1.0.0)")); //$NON-NLS-1$

			finish(dialog, bundles, folder);
			assertEquals(List.of("demo.f2.1.0.0.jar", "demo.host.1.0.0.jar", "demo.importer.1.0.0.jar"), files(folder)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	/** The entries of the rows that are painted. */
	private static List<String> rows(Composite page) {
		return find(page, Label.class).stream().filter(l -> l.getData() instanceof IResolveSolutionEntry).map(Label::getText)
				.collect(Collectors.toList());
	}

	/** How many rows are painted. */
	private static int painted(Composite page) {
		return rows(page).size();
	}
}
