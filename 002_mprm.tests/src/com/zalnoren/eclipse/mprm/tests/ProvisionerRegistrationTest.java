package com.zalnoren.eclipse.mprm.tests;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.Arrays;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.help.HelpSystem;
import org.junit.jupiter.api.Test;

import com.zalnoren.eclipse.mprm.internal.Activator;
import com.zalnoren.eclipse.mprm.wizard.ProvisionerWizard;

/**
 * PDE finds the wizard through the plug-in's targetLocationProvisioners extension, the help system
 * the plug-in's context ids.
 */
public class ProvisionerRegistrationTest {

	@Test
	public void wizardIsRegisteredWithPDE() throws Exception {
		IConfigurationElement element = Arrays.stream(Platform.getExtensionRegistry()
				.getConfigurationElementsFor("org.eclipse.pde.ui.targetLocationProvisioners")) //$NON-NLS-1$
				.filter(e -> e.getContributor().getName().equals(Activator.PLUGIN_ID)).findFirst().get();
		assertInstanceOf(ProvisionerWizard.class, element.createExecutableExtension("class")); //$NON-NLS-1$
	}

	@Test
	public void helpContextsAreRegistered() {
		for (String id : new String[] { "mprm_servers_dialog", "mprm_server_details_dialog", "dup_bundles_dialog", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"bundles_dep1_wizard", "bundles_dep2_wizard", "depend_wizard", "select_mprm_wizard", "select_bundles_wizard" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			assertNotNull(HelpSystem.getContext(Activator.PLUGIN_ID + '.' + id), id);
		}
	}
}
