/*
 * Holds the localized strings for the VM runners. Each public static String field is filled from
 * the messages bundle when the class loads, and the runner and Util read the fields directly or
 * pass them to NLS.bind to fill placeholders.
 */
package com.zalnoren.tools.launching.vm.runners;

import org.eclipse.osgi.util.NLS;

public final class NLSMessages extends NLS {

	// Common
	public static String Common_DbgTarget;
	/**
	 * Util.formatProcessLabel binds this with the first command-line element and the current time.
	 */
	public static String Common_ProcessLabel;
	public static String Common_WorkingDirNotFound;
	public static String Common_RetrievingSysProps;
	public static String Common_EvaluatingSysProps;
	public static String Common_ErrRetrieveSysProps;
	public static String Common_ErrEvaluateSysProps;
	public static String Common_ErrNoLibs;
	public static String Common_LaunchingVM;
	public static String Common_ConstructingCommandLine;
	public static String Common_StartingVM;
	public static String Common_DetectVersion;
	public static String Common_ErrFindFreeDebugSocket;
	public static String Common_ErrFindDebugConnector;
	public static String Common_ErrConnectDebug;
	public static String Common_LaunchingVMDebug;
	public static String Common_FindingFreeSocketDebug;
	public static String Common_ConstructingCommandLineDebug;
	public static String Common_StartingVMDebug;
	public static String Common_EstablishingDebugConnection;
	// CVM
	public static String CVM_ErrNotRoot;
	public static String CVM_Name;
	// Perc
	public static String Perc_ErrNotRoot;
	public static String Perc_Name;
	// Skelmir
	public static String Skelmir_ErrNotRoot;
	public static String Skelmir_Name;
	public static String Skelmir_ErrLocateExecutable;

	static {
		// NLS matches bundle keys to the field names above, so renaming a field also requires
		// renaming its key.
		NLS.initializeMessages(NLSMessages.BUNDLE_NAME, NLSMessages.class);
	}

	private NLSMessages() {
		// prevent instantiation
	}

	/**
	 * A compile-time constant, so the static block above can read it even though it is declared
	 * later.
	 */
	private static final String BUNDLE_NAME = "com.zalnoren.tools.launching.vm.runners.messages"; //$NON-NLS-1$
}
