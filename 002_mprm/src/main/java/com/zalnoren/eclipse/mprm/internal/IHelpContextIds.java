package com.zalnoren.eclipse.mprm.internal;

/**
 * ContainsID's for the help contexts
 * 
 * Context Help
 * <ol>
 * <li>To associate your help context with a widget, invoke method
 * <code>PlatformUI.getWorkbench().getHelpSystem().setHelp(control, contextId);</code></li>
 * <li>Use the ID defined in this interface, and prefix the ID with the plug-in
 * ID, when you define your context in your plugin.xml for e.g.
 * "com.zalnoren.tools.mprm.eclipse.mprm_connect_dialog" where
 * "com.zalnoren.tools.mprm.eclipse" is the plug-in ID, and
 * "mprm_connect_dialog" is the ID that uniquely qualifies the context within
 * that plugin.</li>
 * <li>Information on how to define a context in the file "plugin.xml" file can
 * be found in the Platform Plug-in Developer Guide, see topic
 * <code>"References->Extension Points Reference->Other->org.eclipse.help.contexts"</code>
 * in the Eclipse Help contents.</li>
 * <li>For an example of a defined context see the "plugin.xml" file and note
 * the use of the above ID.</li>
 * </ol>
 */
public interface IHelpContextIds {

	/**
	 * Must equal Activator.PLUGIN_ID plus a trailing dot, because the help system resolves a full
	 * context id as plug-in id, dot, context name. Each constant below is this prefix plus a
	 * suffix. For example, MPRM_SERVERS_DIALOG gives
	 * "com.zalnoren.tools.mprm.eclipse.mprm_servers_dialog". The suffix string, not the field name,
	 * is what the context definitions must match; BUNDLE_DEP1_WIZARD ends in
	 * "bundles_dep1_wizard".
	 */
	final static String PREFIX = "com.zalnoren.tools.mprm.eclipse."; //$NON-NLS-1$

	/**
	 * Context id for MPRM servers dialog
	 */
	final static String MPRM_SERVERS_DIALOG = PREFIX
			+ "mprm_servers_dialog"; //$NON-NLS-1$

	/**
	 * Context id for MPRM server details dialog
	 */
	final static String MPRM_SERVER_DETAILS_DIALOG = PREFIX
			+ "mprm_server_details_dialog"; //$NON-NLS-1$

	/**
	 * Context id for MPRM duplicated bundles dialog
	 */
	final static String DUP_BUNDLES_DIALOG = PREFIX
			+ "dup_bundles_dialog"; //$NON-NLS-1$

	/**
	 * Context id for MPRM dependencies selection wizard, first page
	 */
	final static String BUNDLE_DEP1_WIZARD = PREFIX
			+ "bundles_dep1_wizard"; //$NON-NLS-1$

	/**
	 * Context id for MPRM dependencies selection wizard, second page
	 */
	final static String BUNDLE_DEP2_WIZARD = PREFIX
			+ "bundles_dep2_wizard"; //$NON-NLS-1$

	/**
	 * Context id for MPRM dependencies wizard page
	 */
	final static String DEPEND_WIZARD = PREFIX + "depend_wizard"; //$NON-NLS-1$

	/**
	 * Context id for MPRM wizard page
	 */
	final static String SELECT_MPRM_WIZARD = PREFIX
			+ "select_mprm_wizard"; //$NON-NLS-1$

	/**
	 * Context id for bundles wizard page
	 */
	final static String SELECT_BUNDLES_WIZARD = PREFIX
			+ "select_bundles_wizard"; //$NON-NLS-1$

}
