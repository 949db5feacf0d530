/*
 * Holds the plug-in's translatable user-interface strings as public static fields, filled once
 * when the class is first initialized. The static block hands the class and the bundle name to the
 * Eclipse NLS loader, which reads the matching properties file and writes each value into the
 * field whose name equals its key. Callers just read a field, for example
 * MPRMServerDetailsDialog_Port_Label as a widget label, or pass one to NLS.bind to fill its
 * placeholders; no method needs calling first.
 */
package com.zalnoren.eclipse.mprm.internal;

import org.eclipse.osgi.util.NLS;

/**
 * Utility class for plugin messages. 
 * 
 */
public final class NLSMessages extends NLS {
    
    static {
        // BUNDLE_NAME is declared further down, yet this works: it is a compile-time constant, so
        // its value is inlined here rather than read from a field that could still be unset. The
        // name maps to messages.properties in this package, with locale-specific variants chosen
        // by the loader.
        NLS.initializeMessages(NLSMessages.BUNDLE_NAME, NLSMessages.class);
    }

    /**
     * Each field must stay public, static and non-final so the loader can assign it reflectively.
     * The field name is the lookup key, so renaming a field without renaming its key in the
     * properties file leaves a missing-message placeholder instead of the text. These first labels
     * are set on the server details dialog's widgets when its area is built.
     */
    public static String MPRMServerDetailsDialog_Connection_Type_Label;
    public static String MPRMServerDetailsDialog_Password_Label;
    public static String MPRMServerDetailsDialog_Port_Label;
    public static String MPRMServerDetailsDialog_Server_Address_Label;
    /**
     * Title of the confirm box shown when a connection check fails; the user's answer there
     * decides whether the dialog still closes as if OK succeeded.
     */
    public static String MPRMServerDetailsDialog_Unable_Validate_Title;
    public static String MPRMServerDetailsDialog_User_Name_Label;
    public static String MPRMServerDetailsDialog_Validate_Connection_Button;
    /**
     * Used as the name of the background job that checks a connection, so it can appear in
     * progress views.
     */
    public static String MPRMServerDetailsDialog_Validate_Connection_Title;
    /**
     * Formatted with NLS.bind and two arguments: {0} gets the server data's string form and {1}
     * the failure message, taken from the wrapped original exception when there is one, else from
     * the exception itself. The text needs both placeholders for the message to read fully.
     */
    public static String MPRMServerDetailsDialog_Validating_Location_Error;
    /**
     * Keys from here on are grouped by a prefix naming the type that reads them; that prefix is
     * only a convention, since the loader matches the whole field name against the whole key.
     */
    public static String ServerData_Error_Get_Password;
    public static String ServerData_Error_Store_Password;
    public static String BundleDependenciesProvider_Change_Button;
    public static String BundleDependenciesResult_Matched_Dependencies_Separator;
    public static String BundleDependenciesResult_No_Dependencies_Separator;
    public static String BundleDependenciesResult_Resolve_Solution_NPE_Message;
    public static String BundleDependenciesResult_Resolve_Solution_Unknown_State;
    public static String BundleDependenciesSelectionPage1_Alternatives_Title;
    public static String BundleDependenciesSelectionPage1_Select_Solution_Message;
    public static String BundleDependenciesSelectionPage2_Add_Bundle_Title;
    public static String BundleDependenciesSelectionPage2_Remove_Bundle_Title;
    public static String BundleDependenciesSelectionWizard_Bundle_Dependencies_Page_Message;
    public static String BundleDependenciesSelectionWizard_Bundle_Dependencies_Page_Title;
    public static String BundleDependenciesSelectionWizard_Bundle_Dependencies_Page2_Message;
    public static String BundleDependenciesSelectionWizard_Bundle_Dependencies_Page2_Title;
    public static String BundleDependenciesSelectionWizard_Wizard_Title;
    public static String ResolveSolutionDescriptionListener_Bundles_Label;
    public static String ResolveSolutionDescriptionListener_Conflicts_Label;
    public static String ResolveSolutionDescriptionListener_Description_Label;
    public static String ResolveSolutionDescriptionListener_Empty_Item_Text;
    public static String ResolveSolutionDescriptionListener_Requirements_Not_Satisfied_Text;
    public static String ResolveSolutionDescriptionListener_Requirements_Label;
    public static String Utility_Dependencies_Label;
    public static String Utility_Description_Label;
    public static String Utility_Entry_Size_Label;
    public static String Utility_Not_Available_Description;
    public static String Utility_Not_Available_Label;
    public static String Utility_Solution_Length_Label;
    public static String Utility_Solution_Size_Label;
    public static String Utility_Vendor_Label;
    public static String Utility_Version_Label;
    /**
     * Order does not matter, neither here nor in the properties file, because matching is by name
     * alone.
     */
    public static String UIResources_Exception_Image_Registry;
    public static String BundleMetaDataProvider_Load_Bundle_Error;
    public static String BundleMetaDataProvider_Load_Description;
    public static String BundleMetaDataProvider_No_Description;
    public static String BundleMetaDataProvider_See_Error_Log;
    public static String BundleMetaDataProvider_Select_Bundle_Text;
    public static String BundlesList_Description_Label;
    public static String BundlesList_Description_Text;
    public static String BundlesList_Filter_Job;
    public static String BundlesList_Parent_Composite_Exception;
    public static String CapabilitiesManager_Error_Parsing_Manifest;
    public static String FilteredTreeBundlesList_Description_Label;
    public static String FilteredTreeBundlesList_Description_Text;
    public static String FilteredTreeBundlesList_Parent_Composite_Exception;
    public static String FilteredTreeBundlesList_Type_Filter_Text;
    public static String MprmManager_Bundle_Name_Version;
    public static String MprmManager_Connection_Server;
    public static String MprmManager_Downloading;
    public static String MprmManager_Retrieve_Bundles_Dependencies_Info;
    public static String MprmManager_Retrieve_Bundles_Info;
    public static String MPRMProcessor_Manifest_Version;
    public static String MPRMProcessor_mPRM_Server_Name;
    public static String MPRMProcessor_Preparing_Archive;
    public static String MPRMProcessor_Problems_While_Installing;
    public static String MPRMProcessor_Uploading_To_Server;
    /**
     * A key in the file with no field here, or a field with no key in the file, both compile
     * without error; the mismatch shows only when the text is displayed.
     */
    public static String MprmServersComposite_Add_Button;
    public static String MprmServersComposite_Add_Dialog_Title;
    public static String MprmServersComposite_Edit_Button;
    public static String MprmServersComposite_Edit_Dialog_Title;
    public static String MprmServersComposite_Exists_Server_Message;
    public static String MprmServersComposite_Remove_Button;
    public static String MprmServerSelector_Install_To_Title;
    public static String MprmServerSelector_Selector_Message;
    public static String MprmServerSelector_Selector_Title;
    public static String TargetPlatformManager_Dialog_Message;
    public static String TargetPlatformManager_Dialog_Title;
    public static String AbstractSelectBundlesPage_Browse_Button;
    public static String AbstractSelectBundlesPage_Bundles_List_Label;
    public static String AbstractSelectBundlesPage_Default_Button;
    public static String AbstractSelectBundlesPage_Deselect_All_;
    public static String AbstractSelectBundlesPage_Filtered_Bundles_List_Title;
    public static String AbstractSelectBundlesPage_Location_Label;
    public static String AbstractSelectBundlesPage_Select_All_Button;
    public static String AbstractSelectBundlesPage_Skip_Dependencies_Button;
    public static String AbstractSelectBundlesPage_Variables_Button;
    public static String DependenciesPage_Bundle_Dependencies_Title;
    public static String DependenciesPage_Bundle_Dependencies_Worning;
    public static String DependenciesPage_Bundle_Detailed_Message;
    public static String DependenciesPage_Bundles_Dependencies_Error;
    public static String DependenciesPage_Bundles_Title;
    public static String DependenciesPage_No_Solution_Entries;
    public static String DependenciesPage_See_Error_Log;
    public static String DuplicatedBundlesDialog_Download_All_Button;
    public static String DuplicatedBundlesDialog_Duplicated_Bundles_Conflict;
    public static String DuplicatedBundlesDialog_Duplicated_Bundles_Message;
    public static String DuplicatedBundlesDialog_Duplicated_Bundles_Title;
    public static String DuplicatedBundlesDialog_Skip_All_Button;
    /**
     * A value is plain text unless the caller formats it with NLS.bind, which fills its {n}
     * placeholders in order; a plain field read shows any placeholders exactly as written.
     */
    public static String ProvisionerWizard_Add_Content;
    public static String ProvisionerWizard_Error_Occured_On_Finish;
    public static String ProvisionerWizard_Error_In_MPRM_System; 
    public static String ProvisionerWizard_Undfined_Error; 
    public static String ProvisionerWizard_See_Error_Log; 
    public static String ProvisionerWizard_Core_Failure; 
    public static String ProvisionerWizard_Error_Loading_Wizard_Page; 
    public static String ProvisionerWizard_Set_Bundles_Location; 
    public static String ProvisionerWizard_Check_For_Conflicts; 
    public static String ProvisionerWizard_Bundles_Download; 
    public static String ProvisionerWizard_Update_Target_Platform; 
    public static String ProvisionerWizard_Cannot_Get_Bundles; 
    public static String SelectBundlesPage_Cannot_Create_Directory_Error;
    public static String SelectBundlesPage_Descriptoin;
    public static String SelectBundlesPage_Directory_Dialog_Title;
    public static String SelectBundlesPage_Download_Selected_Bundles;
    public static String SelectBundlesPage_Invalid_Directory_Error;
    public static String SelectBundlesPage_No_Selection;
    public static String SelectBundlesPage_Page_Name;
    public static String SelectBundlesPage_Page_Validation;
    public static String SelectBundlesPage_Preview_Bundles_Title;
    /**
     * Adding a string means adding a field here and a line with the same key in the properties
     * file.
     */
    public static String SelectMPRMServerPage_Description;
    public static String SelectMPRMServerPage_mPRM_Servers_Title;
    public static String SelectMPRMServerPage_Page_Name;
    
    /**
     * The name of the bundle for which messages are defined
     */
    private static final String BUNDLE_NAME = "com.zalnoren.eclipse.mprm.internal.messages"; //$NON-NLS-1$
}
