package de.velledor.syncapplet;

/**
 * Configuration options for the SyncApplet.
 */
public final class Config
{
  /**
   * The extension which is given to the XML sync files managed by the software.
   */
  public static final String SYNCHFILE_EXTENSION = ".xml";

  /**
   * The extension which is given to the mirror file of the sync-file. That
   * mirror file can be used to recover the state of the sync file from the
   * last time that synchronization was performed.
   */
  public static final String BACKUP_EXTENSION = ".backup";

  // XML Names and property ids
  /** The name of a sync item node in the XML file */
  public final static String XML_ENTRY_SYNCHITEM = "syncitem";

  /** Identifier of the BSCW object id of a sync item */
  public final static String XML_ENTRY_BSCWID = "bscwid";

  /** Identifier of the Outlook Entry Id of a sync item */
  public final static String XML_ENTRY_OUTLOOKID = "outlookid";

  /** The name of the synchronized item (contact name or appointment subject) */
  public final static String XML_ENTRY_NAME = "name";

  /**
   * Identifies a entry whose Outlook registration is floating i.e. there is
   * no entry in Outlook which corresponds to it.
   */
  public final static String XML_ENTRY_FLOATING = "floating";

  /**
   * Identifies the time when the entry was last synchronized with the BSCW
   * server.
   */
  public final static String XML_ENTRY_LAST_BSCWSYNCH =
      "lastbscwsync";

  /**
   * Identifies the time when the entry was last synchronized with the Outlook
   * Server.
   */
  public final static String XML_ENTRY_LAST_OUTLOOKSYNCH =
      "lastoutlooksync";

  /** The folder's store ID. */
  public final static String XML_ENTRY_OUTLOOKFOLDERSTOREID =
      "outlookfolderstoreid";

  /** The folder's Entry ID. */
  public final static String XML_ENTRY_OUTLOOKFOLDERENTRYID =
      "outlookfolderentryid";
  
}
