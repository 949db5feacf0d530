package com.zalnoren.tools.launching.vm.runners.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import org.eclipse.jdt.launching.IVMInstallType;
import org.eclipse.jdt.launching.JavaRuntime;
import org.junit.jupiter.api.Test;

import com.zalnoren.eclipse.launching.cvm.CVMVMInstallType;
import com.zalnoren.eclipse.launching.perc.PercVMInstallType;
import com.zalnoren.eclipse.launching.skelmir.SkelmirVMInstallType;
import com.zalnoren.tools.launching.vm.runners.NLSMessages;

/**
 * The three install types are registered with JDT through the plug-in's extension.
 */
public class InstallTypesTest {

	@Test
	public void typesAreRegistered() {
		assertType(CVMVMInstallType.class, NLSMessages.CVM_Name);
		assertType(PercVMInstallType.class, NLSMessages.Perc_Name);
		assertType(SkelmirVMInstallType.class, NLSMessages.Skelmir_Name);
	}

	private static void assertType(Class<?> type, String name) {
		IVMInstallType installType = JavaRuntime.getVMInstallType(type.getName());
		assertInstanceOf(type, installType);
		assertEquals(name, installType.getName());
	}
}
