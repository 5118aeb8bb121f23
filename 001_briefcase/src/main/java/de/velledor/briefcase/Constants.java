/*
 * Shared names for the briefcase's local bookkeeping files, limits on file names, and numbers for
 * the conflict resolution modes. Types that implement this interface can use the names directly.
 */
package de.velledor.briefcase;

public interface Constants {

    public static final String mergedBaseStateFilename = "_bcMergedBaseState.log";
    
    public static final String baseStateFilename = "_bcBaseState.log";

    public static final String newBaseStateFilename = "_bcNewBaseState.log";
    
    public static final String oldBaseStateFilename = "_bcOldBaseState.log";

    public static final String iconFileName = "_bcIcon.ico";

    public final static String trashFilename = "_Trash";

    public static final String versionDirectorySuffix = ".versions";
    
    //--------------------------------------------------------------------------
    // Restrictions
    //--------------------------------------------------------------------------
    public static final int MAX_PATH_LENGTH = 255;

    /** the following characters (especially arising at Windows systems) are
      * not allowed to be used in filenames
      */
    public static final String forbidden = "\\*:?/<>|\"";
    
    /**
     * conflict resolution modes
     */
    public static final int LATEST_WINS = 0;
    public static final int CLIENT_WINS = 1;
    public static final int SERVER_WINS = 2;
    public static final int ALWAYS_ASK = 3;
    public static final int IGNORE = 4;

}
