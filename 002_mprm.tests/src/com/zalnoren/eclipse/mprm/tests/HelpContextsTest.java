package com.zalnoren.eclipse.mprm.tests;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.eclipse.help.HelpSystem;
import org.junit.jupiter.api.Test;

import com.zalnoren.eclipse.mprm.internal.Activator;

/**
 * The help system finds the plug-in's context ids in its contexts.xml.
 */
public class HelpContextsTest {

	@Test
	public void helpContextsAreRegistered() {
		for (String id : new String[] { "mprm_servers_dialog", "mprm_server_details_dialog", "dup_bundles_dialog", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"bundles_dep1_wizard", "bundles_dep2_wizard", "depend_wizard", "select_mprm_wizard", "select_bundles_wizard" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			assertNotNull(HelpSystem.getContext(Activator.PLUGIN_ID + '.' + id), id);
		}
	}
}
