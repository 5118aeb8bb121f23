/*
 * Base class for the converters, with static helpers to split an Outlook category string into a
 * trimmed array and to join an array back into one string; ContactConverter splits on ";" and
 * joins with "; ".
 */
package de.velledor.syncapplet.converters;

/**
 * Superclass for specialized Converter
 *
 */

public class Converter {

    /**
     * variable for error messages
     */
    public static String errormessage = null;

    protected static String[] splitCategoryString(String s, String sep) {
        // The separator is a regular expression, so ";" turns "A ; B" into "A " and " B", which
        // are trimmed below.
        String[] array = s.split(sep);
        String[] result = new String[array.length];

        for (int i = 0; i < array.length; i++) {
            result[i] = array[i].trim();
        }

        return result;
    }


    protected static String getCategoryString(String[] categories, String sep) {
        StringBuffer category_string=new StringBuffer();

        if (categories != null) {
            for (int i = 0; i < categories.length; i++) {
                category_string.append(categories[i]);
                // No separator follows the last entry; a null or empty array gives "".
                if (i != categories.length - 1)
                    category_string.append(sep);
            }
        }
        return category_string.toString();
    }

}
