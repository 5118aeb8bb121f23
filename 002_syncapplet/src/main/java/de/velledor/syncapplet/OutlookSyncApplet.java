package de.velledor.syncapplet;

import com.moyosoft.connector.ms.outlook.folder.OutlookFolder;
import com.moyosoft.connector.ms.outlook.item.ItemType;

import de.velledor.client.util.Log;
import de.velledor.syncapplet.resource.Messages;
import de.velledor.syncapplet.util.BSCWConnection;
import de.velledor.syncapplet.util.InitLibrary;
import de.velledor.syncapplet.util.OutlookConnection;
import de.velledor.util.AppletParamReader;

import java.applet.Applet;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.UIManager;

import netscape.javascript.JSObject;

/**
 * The Java Applet is a progam that runs inside a Web browser.
 * It can be embedded in HTML pages and takes artguments
 * from HTML tags.
 */

public class OutlookSyncApplet extends Applet {

  // the (non-null) only outlookSyncApplet instance is saved for easy access
  /** The initialized Outlook Sync Applet. */
  private static OutlookSyncApplet outlookSyncApplet = null;

  // declare a connection object that is used for connection to bscw and outlook
  /** The BSCW connection instance. */
  private static BSCWConnection m_bscwconnection = null;

  /** The global instance of the OutlookConnection object. */
  private static OutlookConnection m_outlookconnection = null;

  /** The BSCW application base URI. */
  private static String serverroot = null;

  /** Indicates if the native Outlook library is initialized. */
  private static boolean libraryInitialized = false;

  /**
   * Internal flag to inform the applet that the tool is shutting down.
   */
  private static boolean shuttingDown = false;

  /** The applet parameter reader which handles the parameters of a call. */
  private static AppletParamReader m_paramreader = null;

  /**
   * Contains the information whether the useraction ADD CONTACT is allowed or
   * not.
   */
  private boolean addcontactAllowed;

  /** Indicates if the delete action is allowed. */
  private boolean deleteObjectAllowed;

  /**
   * Contains the information whether the useraction ADD APPOINTMENT is allowed
   * or not.
   */
  private boolean addappointAllowed;
  
  /**
   * Indicates if the file selection dialog of Outlook
   * should be used.
   */
  private boolean nativeOutlookFileChooser = false;

  /** The timezone identifier that is used by the user. */
  private static String usertimezone;

  /** The class name of the BSCW target folder. */
  private static String classname;

  /** Usage mode indicator to use contacts. */
  public static final int CONTACTS = 1;

  /** Usage mode indicator to use calendar items. */
  public static final int APPOINTMENTS = 2;

  /**
     * Constructs a new OutlookSyncApplet object.
     *
     * @throws HeadlessException If graphical access is not supported.
     * @see java.awt.GraphicsEnvironment#isHeadless()
     */
    public OutlookSyncApplet() throws HeadlessException {
        // The parameter reader is held in a static field, so each new applet instance replaces the
        // reader that every later parameter lookup goes through.
        m_paramreader = new AppletParamReader(this);
    }

    /**
     * Retrieves the value of the given applet parameter.
     *
     * @param s The name of the applet parameter.
     * @return The value of the applet parameter or null if the applet
     *         parameter does not exist.
     */
    public String getAppletParameter(final String s) {
        // Returns null for a parameter that is not set; callers compare with "true".equals(...) so
        // that a missing parameter counts as false.
        return m_paramreader.getAppletParameter(s);
    }

    /**
     * Prints basic information about the applet on STDOUT.
     */
    private void showInfo() {
        // getPackage() can return null, and each implementation attribute can also be null, so
        // every part of the banner is printed only when it is present.
        Package p = getClass().getPackage();

        if (p != null) {
            // getImplementationTitle
            String title = p.getImplementationTitle();

            if (title != null) {
                System.out.print(title);
            }

            // getImplementationVendor
            String vendor = p.getImplementationVendor();

            if (vendor != null) {
                System.out.print(" (c) " + vendor);
            }

            // getImplementationVersion
            String version = p.getImplementationVersion();

            if (version != null) {
                System.out.print(" [" + version + "] ");
            }
        }

        // Only this part ends the line, so without a cache_version parameter the banner stays
        // unterminated on STDOUT.
        String cache_version = this.getAppletParameter("cache_version");

        if (cache_version != null) {
            System.out.println(" (" + cache_version + ")");
        }
    }

    /**
     * Determines if the given {@link OutlookFolder} is a proper target folder
     * based on the default item type of the folder and the usage mode of this
     * applet (<code>CONTACTS</code> or <code>APPOINTMENTS</code>).
     *
     * @param folder The folder object to test.
     * @return <code>true</code>: The given folder is a proper target folder for
     *         the operation that <code>this</code> applet must perform.
     *         <code>false</code>: The folder is not a proper destination folder
     *         for the applet.
     */
    public static boolean isProperTargetFolder(final OutlookFolder folder) {
        if (folder != null) {
            // A folder counts only if its default item type matches the usage mode. Because
            // getUsagemode() returns -1 for an unknown class name, no folder qualifies while
            // objectclass is missing or unrecognised.
            return (folder.getDefaultItemType() == ItemType.CONTACT &&
                        getUsagemode() == CONTACTS) ||
                   (folder.getDefaultItemType() == ItemType.APPOINTMENT &&
                        getUsagemode() == APPOINTMENTS);
        }

        // A null folder is never a proper target.
        return false;
    }

    /**
     * Returns the Outlook Connection instance.
     *
     * @return The initialized OutlookConnection object.
     */
    public static OutlookConnection getOutlookconnection() {
        // Created lazily, so the first call after reset() or disposeOutlookconnection() builds a
        // new connection.
        if (m_outlookconnection == null) {
            m_outlookconnection = new OutlookConnection();
        }

        return m_outlookconnection;
    }

    /**
     * Cleanly disposes underlying native library objects like
     * <code>OutlookFolder</code> objects
     */
    public static void disposeOutlookconnection() {
        if (m_outlookconnection != null) {
            // The native objects are released before the reference is dropped, so the next
            // getOutlookconnection() call starts from a fresh connection.
            m_outlookconnection.disposeConnection();
        }

        m_outlookconnection = null;
    }

    /**
     * Returns the root of the server.
     *
     * @return The URL of the server root path.
     */
    public static String getServerroot() {
        // This stays null until start() has read the serverroot parameter, and it stays null when
        // that parameter is absent.
        return serverroot;
    }

    /**
     * Returns the BSCW connection instance of this applet.
     *
     * @return The configured connection to the BSCW server.
     */
    public static BSCWConnection getConnection() {
        // This is null until start() finds both serverpath and objectid, and reset() sets it back
        // to null.
        return m_bscwconnection;
    }

    /**
     * Initializes the Applet: sets up logging and look and feel, resets the
     * previous state and initializes the native library and the Outlook
     * connection.
     */
    @Override
    public void init() {
        Log.log(this, "applet init"); //$NON-NLS-1$

        // should we show debugging stuff?
        Log.setDoLog("true".equals(this.getAppletParameter("debug"))); //$NON-NLS-1$ //$NON-NLS-2$
        
        try {
          // If setting the system look and feel fails, Swing keeps its default look and feel and
          // initialization goes on.
          UIManager.setLookAndFeel(
              UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
          System.err.println("Error in UIManager.setLookAndFeel() " + e.getMessage()); //$NON-NLS-1$
        }

        // A connection left from a previous run is disposed before the reference is cleared.
        disposeOutlookconnection();

        showInfo();

        // reset previous state if exists
        reset();

        // store a "singleton" instance of this applet for easy access
        outlookSyncApplet = this;

        // prepare library just once ...
        if (!libraryInitialized) {
            // The flag is static, so a reloaded applet in the same JVM skips native initialization
            // once it has succeeded. A failure leaves the flag false, and initialization is tried
            // again on the next init().
            libraryInitialized = InitLibrary.initLibrary();
        } else {
            Log.log(this, "Library already initialized - not initializing again"); //$NON-NLS-1$
        }

        if (libraryInitialized) {
            Log.log(this, "Library initialized");
            try {
                // This creates the connection as a side effect; the return value is read back
                // through the static field below.
                getOutlookconnection();
            } catch (Exception e) {
                System.err.println("Error in getOutlookconnection() " + e.getMessage()); //$NON-NLS-1$
                Log.log(this, "Outlook could not be found (connection failed)."); //$NON-NLS-1$
                libraryInitialized = false;
            }

            // The connection object can exist without being initialized. In that case
            // libraryInitialized is cleared, so start() shows the error panel instead of
            // synchronizing.
            if (m_outlookconnection == null ||
                    !m_outlookconnection.isInitialized()) {
                System.err.println("Error in Outlook initialization!"); //$NON-NLS-1$
                Log.log(this,
                        "Outlook could not be found (connection failed)."); //$NON-NLS-1$
                libraryInitialized = false;
            }
        } else {
            Log.log(this, "Library could not be initialized."); //$NON-NLS-1$
        }
    }

    /**
     * Processes the input parameters (HTML parameters) of the applet and
     * starts the synchronization if all required parameters are present.
     * Otherwise an error message and an exit button are shown.
     */
    @Override
    public void start() {
        super.start();
        Log.log(this, "applet started"); //$NON-NLS-1$

        // Parameter: locale (language)
        final String language = this.getAppletParameter("userlanguage");
        // With no userlanguage parameter the JVM default locale stays in effect. Otherwise the
        // locale is set for the whole JVM and affects every later Messages lookup.
        if (language != null) {
            final Locale locale = new Locale(language);
            Log.log(this, "Using Locale " + locale.toString());
            Log.log(this, "Using Language " + locale.getDisplayLanguage());
            Locale.setDefault(locale);
        }
        // Synchronization goes ahead only if the library is initialized and both serverpath and
        // objectid are present.
        boolean syncposs = true;

        // serverroot of the BSCW server
        serverroot = this.getAppletParameter("serverroot"); //$NON-NLS-1$

        // Verifies if the "New Contact" option is allowed by
        // the ACL of the BSCW folder.
        addcontactAllowed = "true".equals(
                this.getAppletParameter("action_addct")); //$NON-NLS-1$

        // An action is permitted only when its parameter is exactly "true". Any other value, or no
        // value, forbids it.
        Log.log(this, "Add contact is " + (addcontactAllowed ? "allowed" : "not allowed"));
        addappointAllowed = "true".equals(
                this.getAppletParameter("action_add2cal")); //$NON-NLS-1$
        Log.log(this, "Add appointment is " + (addappointAllowed ? "allowed" : "not allowed"));

        this.deleteObjectAllowed = "true".equals(this.getAppletParameter("action_deleteObj")); //$NON-NLS-1$ //$NON-NLS-2$
        Log.log(this, "Delete object is " + (deleteObjectAllowed ? "allowed" : "not allowed"));

        // determine the type of folder (folder or calendar?)
        classname = this.getAppletParameter("objectclass"); //$NON-NLS-1$
        // classname drives getUsagemode(). Only UserCalendar, WSCalendar, ContactList and
        // AddressBook give a valid mode.
        Log.log(this, "The class name of the BSCW target folder is " + classname); //$NON-NLS-1$

      // read the id of the BSCW target object and the server path
      String objid = getAppletParameter("objectid"); //$NON-NLS-1$
      String path = getAppletParameter("serverpath"); //$NON-NLS-1$

      // get the timezone used by the user
      usertimezone = this.getAppletParameter("usertzname"); //$NON-NLS-1$

      // Records where the timezone came from, for the log only.
      String tzsource = "BSCW";

      // Falls back to the JVM user.timezone property, which may itself be null. getUsertimezone()
      // then returns "UTC".
      if (usertimezone == null) {
            // nothing set by BSCW
            usertimezone = System.getProperty("user.timezone");
            tzsource = "OS/Java";
        }
     
      Log.log(this,
        "Using timezone identifier '" + usertimezone + "' (from " + tzsource + ")");
      // use the native Outlook folder picker
      // if configured by an applet parameter
      String useNative = getAppletParameter("outlookpicker");  //$NON-NLS-1$ 
      // The default stays false unless the parameter is present and, after trimming, equals
      // "true".
      if( useNative != null )
          nativeOutlookFileChooser = "true".equals(useNative.trim()); //$NON-NLS-1$
      
      String errmsg = null;

      // This branch sets both syncposs and errmsg, so errmsg is never null when the error label is
      // added.
      if (!libraryInitialized) {
            // no library (COM initialized) - quit!
            syncposs = false;
            // TODO provide nicer message
            errmsg = "Outlook could not be initialized.";
        } else {
            // create the outlook folder object
            if ((path == null) || (objid == null)) {
                // Without path and objid no BSCW connection is created, and getConnection() stays
                // null.
                syncposs = false;
                // TODO provide nicer message
                errmsg = "Error: Applet parameter missing";
            } else {

                // create the BSCW connection and set
                // authentication setting
                m_bscwconnection = new BSCWConnection(path, objid);

                // store login and password first, then the authentication cookie
                final String login = this.getAppletParameter("userlogin"); //$NON-NLS-1$
                // Credentials are applied only when login and password are both present; a lone
                // login or password is ignored.
                final String password = this.getAppletParameter("userpassword"); //$NON-NLS-1$

                // evaluate authentication settings
                if ((login != null) && (password != null)) {
                    m_bscwconnection.setAuthentication(login, password);
                }

                // evaluate cookie
                final String cookie = this.getAppletParameter("cookie");
                // A cookie is applied independently of login and password, after them, so both
                // settings can be active at once.
                if (cookie != null) {
                    Log.log(this, "Using Cookie Authentication");
                    m_bscwconnection.setAuthCookie(cookie);
                }
            }
        }

        // Synchronizer.synchronize returns right after starting its worker thread, so start() does
        // not block.
        if (syncposs) {
            // pass to real synchronizer
            Synchronizer.synchronize(this);
        } else {
            // Shows the error text with a button whose only action is closing the window, since no
            // synchronization UI is built.
            this.add(new JLabel(errmsg));
            
            // finally setup a close option (e.g. when no other action is allowed)
            final JButton button = new JButton(Messages.getString("OutlookSyncApplet.ExitApplet"));
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent ev) {
                    closeWindow();
                }
            });
            this.add(button);
        }
    }

    /**
     * Prepare the applet for a new execution
     */
    public void reset() {
        // Clears all static state, including the Synchronizer fields, so a reloaded applet in the
        // same JVM does not reuse a previous run's objects.
        Log.log(this, "Resetting applet");
        // free Outlook connection (which contains native objects)
        disposeOutlookconnection();

        outlookSyncApplet = null;
        shuttingDown = false;
        m_bscwconnection = null;

        Synchronizer.applet = null;
        Synchronizer.changes = null;
        Synchronizer.mainDialog = null;
        Synchronizer.syncState = null;
    }

    /**
     * Called to stop the applet.
     */
    @Override
    public void stop() {
        super.stop();
        Log.log(this, "applet stopped"); //$NON-NLS-1$
    }

    /**
     * Called when the applet is distroyed.
     */
    @Override
    public void destroy() {
        Log.log(this, "destroying applet"); //$NON-NLS-1$
        // Resetting first releases the native Outlook objects before the applet is torn down.
        this.reset();
        super.destroy();
        Log.log(this, "applet destroyed"); //$NON-NLS-1$
    }

    /**
     * Restores the sync file from the backup made at the start of the action and then closes. It
     * needs syncState to be non-null, so synchronize() must have run.
     */
    public static void handleCancel() {
        // restore old contents
        Synchronizer.syncState.restoreBackupFile(null);

        // close window
        closeWindow();
    }

    /**
     * Closes the browser window of the applet via JavaScript. If JavaScript
     * is not available the application exits.
     */
    public static void closeWindow() {
        try {
            Log.log("de.velledor.syncapplet.OutlookSyncApplet", //$NON-NLS-1$
                "closeWindow of OutlookSyncApplet called to close the window"); //$NON-NLS-1$

            // Set before closing so that command-state evaluation stops even if the JavaScript
            // call fails.
            shuttingDown = true;

            // call the javascript code that closes the browser window
            JSObject window = JSObject.getWindow(outlookSyncApplet);
            Log.log("de.velledor.syncapplet.OutlookSyncApplet", "Window object is " +
                window); //$NON-NLS-1$ //$NON-NLS-2$
            // The page hosting the applet must define close_window(). An exception here is logged,
            // and the applet is then only hidden.
            window.eval("close_window()"); //$NON-NLS-1$

            Log.log("de.velledor.syncapplet.OutlookSyncApplet", "Applet exits normally. Goodbye."); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (Exception exp) {
            Log.log("de.velledor.syncapplet.OutlookSyncApplet", //$NON-NLS-1$
                "error executing JavaScript"); //$NON-NLS-1$
            Log.logStackTrace(exp); //$NON-NLS-2$
        } catch (Error err) {
            // running in IDE?
            Log.log("de.velledor.syncapplet.OutlookSyncApplet", "JSObject problem (running inside IDE?)");
            Log.log("de.velledor.syncapplet.OutlookSyncApplet", "Applet now exits via System.exit(0). Goodbye");
            // An Error, such as when no browser bridge exists, ends the whole JVM, so the
            // setVisible call below is never reached.
            System.exit(0);
        }
        // This needs the stored applet instance; after reset() it is null and this line throws.
        outlookSyncApplet.setVisible(false);
    }

    /**
     * This method is called when the applet needs the BSCW browser window
     * refreshes the browser window.
     */
    public static void refreshBSCW() {
        // Errors are logged and swallowed, so a failed page reload never stops the caller's result
        // handling.
        try {
            Log.log("de.velledor.syncapplet.OutlookSyncApplet", //$NON-NLS-1$
                "reloadWindow of OutlookSyncApplet called"); //$NON-NLS-1$

            // call the javascript code that refreshes the browser window
            JSObject.getWindow(outlookSyncApplet).eval("reload_page()"); //$NON-NLS-1$
        } catch (Exception exp) {
            Log.log("de.velledor.syncapplet.OutlookSyncApplet", //$NON-NLS-1$
                "error executing JavaScript"); //$NON-NLS-1$
            Log.logStackTrace(exp); //$NON-NLS-2$
        } catch (Error err) {
            // running in IDE?
            Log.log("de.velledor.syncapplet.OutlookSyncApplet", "JSObject problem (running inside IDE?)");
        }
    }

    /**
     * Returns information about the applet.
     */
    @Override
    public String getAppletInfo() {
        return "BSCW Outlook Sync Tool (Java Applet)\n\n" //$NON-NLS-1$
        + "Synchronizes Outlook Contacts between BSCW and Outlook.\n" //$NON-NLS-1$
        + "(c) 2006-2015 Sample Vendor Ltd. \n"; //$NON-NLS-1$
    }

    /**
     * Returns an integer that represents whether the target folder of this
     * synchronization is a calendar or a contact folder. If it is a contact
     * folder the return value would be CONTACTS and if it is a calendar folder
     * the return value would be APPOINTMENTS
     *
     * @return Indicates the usage mode (APPOINTMENTS/CONTACTS).
     */
    public static int getUsagemode() {
        // -1 signals an unknown folder class; isProperTargetFolder then rejects every folder.
        int usagemode = -1;

        if (classname == null) {
            // Storing a placeholder keeps the equals checks below free of null, and the warning
            // branch logs it.
            classname = "<invalid>"; //$NON-NLS-1$
        }

        if (classname.equals("UserCalendar") ||
                classname.equals("WSCalendar")) {
            usagemode = APPOINTMENTS;
        } else if (classname.equals("ContactList") ||
                classname.equals("AddressBook")) {
            usagemode = CONTACTS;
        } else {
            Log.log("de.velledor.syncapplet.OutlookSyncApplet", "Warning: classname is " +
                classname + ". Returning -1."); //$NON-NLS-1$ //$NON-NLS-2$
        }

        return usagemode;
    }

    /**
     * Checks if the user action 'ADD APPOINTMENT' is allowed
     *
     * @return true if the action is allowed, otherwise false
     */
    public static boolean isAddAppointmentAllowed() {
        // This reads the applet stored by init(), so it must not be called before init() or after
        // reset().
        return outlookSyncApplet.addappointAllowed;
    }

    /**
     * Checks if the user action 'ADD Contact' is allowed
     *
     * @return true if the action is allowed, otherwise false
     */
    public static boolean isAddContactAllowed() {
        return outlookSyncApplet.addcontactAllowed;
    }


	/**
	 * Indicates if the user has permission to delete objects.
	 * The permission is derived from the parameter action_deleteObj.
	 */
	public static boolean isDeleteObjectAllowed() {
		// This reads the applet stored by init(), so it must not be called before init() or after
		// reset().
		return outlookSyncApplet.deleteObjectAllowed;
	}
	
    /**
     * Gets a flag indicating whether the applet is in the exit phase.
     *
     * @return <code>true</code>: The applet is an exit phase, meaning that
     *         evaluation of command states must immediately stop.
     */
    public static boolean isShuttingDown() {
        // reset() sets this back to false, and setShuttingDown() or closeWindow() set it to true.
        return shuttingDown;
    }

    /**
       * Sets the internal state of this applet in order to handle the applet
       * shutdown. Evaluation of command states must immediately stop.
       */
    public static void setShuttingDown() {
        shuttingDown = true;
    }

    /**
     * Retrieves the timezone identifier used by the user.
     *
     * @return Usertimezone. If there was no value provided by BSCW
     *         the default time zone of the system is used. If there is also
     *         no default time zone the value "UTC" is returned.
     */
    public static String getUsertimezone() {
      // "UTC" is returned only when both the usertzname parameter and the user.timezone property
      // were missing.
      return (usertimezone == null)
          ? "UTC"
          : usertimezone;
    }
    
  /**
   * Indicates if the file selection dialog of Outlook
   * should be used.
   * @return <code>true</code> Use the Outlook file selection dialog;
   * <code>false</code> Use internal(Java) file selection dialog
   */
  public boolean useNativeOutlookFileChooser() {
    return nativeOutlookFileChooser;
  }
}
