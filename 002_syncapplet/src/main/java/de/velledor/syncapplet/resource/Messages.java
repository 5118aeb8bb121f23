package de.velledor.syncapplet.resource;

import de.velledor.client.util.Log;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Class to localize messages, to use more languages,
 * than only english.
 *
 */
public class Messages {

    private static String BUNDLE_NAME =
        "de.velledor.syncapplet.resource.messages"; //$NON-NLS-1$

    private static ResourceBundle resourceBundle = null;

    private Messages() {
    }

    /**
     * Fetches a string from the resource bundle.
     * @param key wanted string
     * @return A string from the resource bundle.
     */
    public static String getString(String key) {

        try {
            // The bundle is loaded lazily on first use; a failed load is tried again on the next
            // call because the field stays null.
            if (resourceBundle == null) {
                resourceBundle = ResourceBundle.getBundle(BUNDLE_NAME);
            }
        } catch (MissingResourceException e) {
            Log.log("de.velledor.syncapplet.resource.Messages",
                    "Ressource is missing.");
            // Marks the key as untranslated, e.g. "!ContactConverter.noSurname!", instead of
            // failing.
            return '!' + key + '!';
        }
        // A missing key still throws MissingResourceException from here; only a missing bundle is
        // handled above.
        return resourceBundle.getString(key);
    }
}
