package com.zalnoren.eclipse.mprm.tests;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.Arrays;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.Test;

import com.zalnoren.eclipse.mprm.internal.Activator;
import com.zalnoren.eclipse.mprm.wizard.ProvisionerWizard;

/**
 * PDE finds the wizard through the plug-in's targetLocationProvisioners extension.
 */
public class ProvisionerRegistrationTest {

	@Test
	public void wizardIsRegisteredWithPDE() throws Exception {
		IConfigurationElement element = Arrays.stream(Platform.getExtensionRegistry()
				.getConfigurationElementsFor("org.eclipse.pde.ui.targetLocationProvisioners")) //$NON-NLS-1$
				.filter(e -> e.getContributor().getName().equals(Activator.PLUGIN_ID)).findFirst().get();
		assertInstanceOf(ProvisionerWizard.class, element.createExecutableExtension("class")); //$NON-NLS-1$
	}
}
