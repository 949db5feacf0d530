/*
 * Defines the keys under which the plug-in's icons are stored in a JFace ImageRegistry, and fills
 * that registry from GIF files under /icons/. initializeImageRegistry maps each public key to an
 * image descriptor from Activator.getImageDescriptor, using the obj16, ovr16 or wizban subfolder.
 * getImage and getImageDescriptor then look keys up in the registry of the running Activator
 * instance, so lookups depend on that instance and its registry holding the key.
 */
package com.zalnoren.eclipse.mprm.internal.images;

import com.zalnoren.eclipse.mprm.internal.Activator;
import com.zalnoren.eclipse.mprm.internal.NLSMessages;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;

/**
 * Final with a private constructor, so this class only holds constants and static methods.
 */
public final class UIResources
{
    // plugin icons
    public static final String MPRM_SERVER_ICON =
        "com.zalnoren.tools.mprm.eclipse.mprm_server_icon";

    // decorators icons
    public static final String DECORATOR_ADD_ICON =
        "com.zalnoren.tools.mprm.eclipse.decorator_add_icon";
    /**
     * Each key is an opaque string that must be unique within the registry. Callers must pass the
     * same constant that initializeImageRegistry used, because lookups match the exact string.
     */
    public static final String DECORATOR_REMOVE_ICON =
        "com.zalnoren.tools.mprm.eclipse.decorator_remove_icon";
    public static final String DECORATOR_ERROR_ICON =
        "com.zalnoren.tools.mprm.eclipse.decorator_error_icon";
    public static final String DECORATOR_CONFLICT_ICON =
        "com.zalnoren.tools.mprm.eclipse.decorator_conflict_icon";
    public static final String DECORATOR_WARNING_ICON =
        "com.zalnoren.tools.mprm.eclipse.decorator_warning_icon";

    // plugin objects icons
    public static final String PLUGIN_OBJECT_0_1_ICON =
        "com.zalnoren.tools.mprm.eclipse.plugin_object_0-1_icon";
    /**
     * The suffix of each object key matches the suffix of the GIF file registered for it in
     * initializeImageRegistry.
     */
    public static final String PLUGIN_OBJECT_0_N_ICON =
        "com.zalnoren.tools.mprm.eclipse.plugin_object_0-n_icon";
    public static final String PLUGIN_OBJECT_1_1_ICON =
        "com.zalnoren.tools.mprm.eclipse.plugin_object_1-1_icon";
    public static final String PLUGIN_OBJECT_1_N_ICON =
        "com.zalnoren.tools.mprm.eclipse.plugin_object_1-n_icon";

    // fragment objects icons
    public static final String FRAGMENT_OBJECT_0_1_ICON =
        "com.zalnoren.tools.mprm.eclipse.fragment_object_0-1_icon";
    public static final String FRAGMENT_OBJECT_0_N_ICON =
        "com.zalnoren.tools.mprm.eclipse.fragment_object_0-n_icon";
    public static final String FRAGMENT_OBJECT_1_1_ICON =
        "com.zalnoren.tools.mprm.eclipse.fragment_object_1-1_icon";
    public static final String FRAGMENT_OBJECT_1_N_ICON =
        "com.zalnoren.tools.mprm.eclipse.fragment_object_1-n_icon";

    // wizard icons
    public static final String PLUGINS_WIZARD_ICON =
        "com.zalnoren.tools.mprm.eclipse.plugins_wizard_icon";
    public static final String MPRM_SERVER_WIZARD_ICON =
        "com.zalnoren.tools.mprm.eclipse.mprm_server_wizard_icon";
    public static final String DUPLICATED_PLUGINS_WIZARD_ICON =
        "com.zalnoren.tools.mprm.eclipse.duplicated_plugins_wizard_icon";

    // resolve icons
    public static final String REQUIRE_PLUGINS_OBJECT_ICON =
        "com.zalnoren.tools.mprm.eclipse.require_plugins_object_icon";
    public static final String REQUIREMENT_OBJECT_ICON =
        "com.zalnoren.tools.mprm.eclipse.requirement_object_icon";
    public static final String HORIZONTAL_SEPARATOR_ICON =
        "com.zalnoren.tools.mprm.eclipse.horizontal_separator_icon";

    // base path "constants"
    private static final String ICONS_PATH = "/icons/";
    /**
     * Each folder path is built from ICONS_PATH, so for example "/icons/obj16/"; file names are
     * appended to it when the registry is filled.
     */
    private static final String OBJ16_PATH = ICONS_PATH + "obj16/";
    private static final String OVR16_PATH = ICONS_PATH + "ovr16/";
    private static final String WIZBAN_PATH = ICONS_PATH + "wizban/";

    /**
     * Init the registry
     * 
     * @param registry the registry
     */
    public static void initializeImageRegistry(ImageRegistry registry)
    {
        // decorators
        registry.put(DECORATOR_ADD_ICON, Activator.getImageDescriptor(OVR16_PATH
            + "decorator_add.gif"));
        registry.put(DECORATOR_REMOVE_ICON, Activator.getImageDescriptor(OVR16_PATH
            + "decorator_remove.gif"));
        registry.put(DECORATOR_ERROR_ICON, Activator.getImageDescriptor(OVR16_PATH
            + "decorator_error.gif"));
        registry.put(DECORATOR_CONFLICT_ICON, Activator.getImageDescriptor(OVR16_PATH
            + "decorator_conflict.gif"));
        registry.put(DECORATOR_WARNING_ICON, Activator.getImageDescriptor(OVR16_PATH
            + "decorator_warning.gif"));

        // plugin icons
        registry.put(MPRM_SERVER_ICON, Activator.getImageDescriptor(OBJ16_PATH
            + "mprm_server.gif"));

        // plugin objects icons
        registry.put(PLUGIN_OBJECT_0_1_ICON, Activator.getImageDescriptor(OBJ16_PATH
            + "plugin_object_0-1.gif"));
        registry.put(PLUGIN_OBJECT_0_N_ICON, Activator.getImageDescriptor(OBJ16_PATH
            + "plugin_object_0-n.gif"));
        registry.put(PLUGIN_OBJECT_1_1_ICON, Activator.getImageDescriptor(OBJ16_PATH
            + "plugin_object_1-1.gif"));
        registry.put(PLUGIN_OBJECT_1_N_ICON, Activator.getImageDescriptor(OBJ16_PATH
            + "plugin_object_1-n.gif"));

        // fragment objects icons
        registry.put(FRAGMENT_OBJECT_0_1_ICON, Activator.getImageDescriptor(OBJ16_PATH
            + "fragment_object_0-1.gif"));
        registry.put(FRAGMENT_OBJECT_0_N_ICON, Activator.getImageDescriptor(OBJ16_PATH
            + "fragment_object_0-n.gif"));
        registry.put(FRAGMENT_OBJECT_1_1_ICON, Activator.getImageDescriptor(OBJ16_PATH
            + "fragment_object_1-1.gif"));
        registry.put(FRAGMENT_OBJECT_1_N_ICON, Activator.getImageDescriptor(OBJ16_PATH
            + "fragment_object_1-n.gif"));

        // resolve icons
        registry.put(REQUIRE_PLUGINS_OBJECT_ICON, Activator.getImageDescriptor(OBJ16_PATH
            + "require_plugins_object.gif"));
        registry.put(REQUIREMENT_OBJECT_ICON, Activator.getImageDescriptor(OBJ16_PATH
            + "requirement_object.gif"));
        registry.put(HORIZONTAL_SEPARATOR_ICON, Activator.getImageDescriptor(OBJ16_PATH
            + "horizontal_separator.gif"));

        // wizard icons
        registry.put(PLUGINS_WIZARD_ICON, Activator.getImageDescriptor(WIZBAN_PATH
            + "plugins_wizard.gif"));
        registry.put(MPRM_SERVER_WIZARD_ICON, Activator.getImageDescriptor(WIZBAN_PATH
            + "mprm_server_wizard.gif"));
        registry.put(DUPLICATED_PLUGINS_WIZARD_ICON, Activator.getImageDescriptor(WIZBAN_PATH
            + "duplicated_plugins_wizard.gif"));
    }

    /**
     * Gets the ImageRegistry from the plugin. If there is no plugin or image registry then
     * exception is thrown.
     * 
     * @return the image registry
     */
    private static ImageRegistry getImageRegistry()
    {
        // getDefault can return null when no plug-in instance is available. In that case, or when
        // the registry is null, an IllegalStateException with a localized message is thrown
        // instead of returning null.
        Activator plugin = Activator.getDefault();
        if (plugin != null)
        {
            ImageRegistry registry = plugin.getImageRegistry();
            if (registry != null)
            {
                return registry;
            }
        }

        throw new IllegalStateException(NLSMessages.UIResources_Exception_Image_Registry);
    }

    /**
     * Gets the image.
     * 
     * @param imageName the image name
     * @return the image
     */
    public static Image getImage(String imageName)
    {
        // JFace ImageRegistry creates the image from its descriptor on first request and keeps
        // ownership of it, so callers must not dispose it. An unknown key yields null.
        return getImageRegistry().get(imageName);
    }

    /**
     * Gets the image descriptor.
     * 
     * @param imageName the image name
     * @return the image descriptor
     */
    public static ImageDescriptor getImageDescriptor(String imageName)
    {
        // Returns the registered descriptor, or null for an unknown key. Unlike getImage, an image
        // the caller creates from this descriptor is owned and disposed by that caller.
        return getImageRegistry().getDescriptor(imageName);
    }

    private UIResources()
    {
    }
}
