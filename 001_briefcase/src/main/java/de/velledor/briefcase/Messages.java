package de.velledor.briefcase;

import de.velledor.briefcase.util.StringUtil;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages
{
    private static final String BUNDLE_NAME = "de.velledor.briefcase.messages"; //$NON-NLS-1$

    private static ResourceBundle resourceBundle = null;

    private Messages()
    {
    }

    //-------------------------------------------------------------------
    public static void reloadResourceBundle() {
        resourceBundle = ResourceBundle.getBundle(BUNDLE_NAME);
    }

    //-------------------------------------------------------------------
    public static String getString(String key)
    {
        try
        {
            // the bundle is loaded lazily on first use
            if( resourceBundle==null) {
                resourceBundle = ResourceBundle.getBundle(BUNDLE_NAME);
            }
            return resourceBundle.getString(key);
        }
        catch( MissingResourceException e )
        {
            return '!' + key + '!';
        }
    }

    //-------------------------------------------------------------------
    /**
     * Searches for the resource such as
     * error.CommandServerAccess = ... %1% ... %n%  ... and returns the string.
     * @param placeholders array of strings for the placeholders %i%
     */
    public static String getString(String key, String[] placeholders)
    {
        String str = getString(key);
        return StringUtil.replacePercentPlaceholders(str,placeholders);
    }

}
