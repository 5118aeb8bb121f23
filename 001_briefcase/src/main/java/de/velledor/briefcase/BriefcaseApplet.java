/*
 * Runs in a web page: init reads the page parameters and builds a User, a Briefcase and a disabled
 * MainDialog, then start runs one synchronization on a background thread and asks the page to
 * reload. init must run before start, because sync hands the Briefcase built in init to a new
 * Synchronizer. A nested comparator orders log entries by severity, then by path.
 */
package de.velledor.briefcase;

import de.velledor.briefcase.gui.MainDialog;
import de.velledor.briefcase.sync.Synchronizer;
import de.velledor.briefcase.util.JavaScriptUtil;
import de.velledor.briefcase.util.Log;
import de.velledor.util.AppletParamReader;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Comparator;
import java.util.Locale;

/*
 * Synchronizes the local store with the corresponding briefcase.
 */
public class BriefcaseApplet extends Applet {
    /**
     * Built in init and passed to each Synchronizer, so it is null until init has run.
     */
    private Briefcase briefCase;
    /**
     * Makes start launch at most one sync thread until destroy clears it.
     */
    private boolean started = false;
    private AppletParamReader m_paramreader = null;

    Synchronizer synchronizer;

    /*
     * Reference to MainDialog for later update of the window. May be null if there is
     * no window.
     */
    private MainDialog mainDialog = null;
    /**
     * Static, so it holds the value from the last init for every instance; it also decides whether
     * localAuthentication is read.
     */
    public static boolean debug = false;

    public MainDialog getMainDialog() {
        return mainDialog;
    }

    public BriefcaseApplet() {
        super();
        m_paramreader = new AppletParamReader(this);
    }

    public String getAppletParameter(String name) {
        return m_paramreader.getAppletParameter(name);
    }

    /**
     * Clearing started lets a later start launch a new sync thread.
     */
    public void destroy() {
        started = false;
        System.gc();
        super.destroy();
    }

    public String getAppletInfo() {
        return "BSCW briefcase applet\n\n" + "Synchronizes a local directory with BSCW's briefcase.\n" + "Copyright: Sample Vendor Ltd. (2003-2015)";
    }

    public void init() {
        super.init();

        // add main dialog
        setLayout(new BorderLayout());

        // Either source turns debug on; an absent value or anything other than exactly "true"
        // leaves it off.
        debug = "true".equals(getAppletParameter("debug")) || "true".equals(System.getProperty("de.velledor.briefcase.debug"));
        // enable log file at debug mode
        Log.setDoLog(debug);

        final Locale locale = new Locale(getAppletParameter("userlanguage"));
        // The default locale is changed before Messages reloads, so later message lookups use the
        // user's language.
        Locale.setDefault(locale);
        Messages.reloadResourceBundle();
        Log.log("Applet:init()");

        String objectId = getAppletParameter("objectid");
        String userName = getAppletParameter("username");
        String userId = getAppletParameter("userid");
        String serverPath = getAppletParameter("serverpath");
        String serverName = getAppletParameter("servername");
        // Integer.parseInt throws NumberFormatException when serverport is absent or not a number,
        // and that ends init.
        int serverPort = Integer.parseInt(getAppletParameter("serverport"));
        String bscwauthval = getAppletParameter("cookie"); // BSCW_Auth cookie

        String pathOnClient = getParameter("pathOnClient");
        Log.log("path: " + pathOnClient); // DEBUG: output currently set path on the client side
        String postauth = getAppletParameter("postauth"); // get post authentication token from the parameters
        String postKey = null;
        String postVal = null;
        // Splits at the first colon, so "key:a:b" gives key "key" and value "a:b"; a value with no
        // colon or with a leading colon leaves both null, and no POST token is set here.
        if (postauth != null) {
            int colonpos = postauth.indexOf(":");
            if (colonpos > 0) {
                postKey = postauth.substring(0, colonpos);
                postVal = postauth.substring(colonpos + 1);
            }
        }

        Package thisPackage = this.getClass().getPackage();
        if (thisPackage == null) {
            Log.log("Could not find information about the implementation (title,version,vendor)", true);
        } else {
            Log.log("Implementation-Title: " + thisPackage.getImplementationTitle(), true);
            Log.log("Implementation-Version: " + thisPackage.getImplementationVersion(), true);
            Log.log("Implementation-Vendor: " + thisPackage.getImplementationVendor(), true);
        }

        File path = new File(pathOnClient);
        Log.log("cache_version: " + getAppletParameter("cache_version"), true);
        Log.log("locale: " + Locale.getDefault().getDisplayName());
        Log.log("path: " + path.getAbsolutePath());

        // create user and briefcase
        User user = new User(userName, new BscwId(userId), path, getAppletParameter("userlanguage"));

        // Briefcase.setAuthentication prefers this value over the cookie and sends it as HTTP
        // Basic credentials.
        if (debug) {
            String localAuthentication = getAppletParameter("localAuthentication");
            if (localAuthentication != null) {
                user.setAuthentication(localAuthentication);
            }
        }

        // Briefcase.setAuthentication looks up a cookie under this name in the cookie store and
        // sends it back in the Cookie header.
        if (bscwauthval != null) {
            user.setCookieAuthKey("bscw_auth"); // BSCW_Auth cookie
            user.setCookieAuthVal(bscwauthval);
        }
        // set postauth if available
        if (postKey != null && postVal != null) {
            Log.log("POST authentication: " + postKey);
            user.setPostAuthKey(postKey);
            user.setPostAuthVal(postVal);
        } // else postauth not set

        serverPath = serverPath.toLowerCase().trim();
        if (!serverPath.endsWith("/")) {
            serverPath += "/";
        }

        Log.log("serverPath: " + serverPath);
        Log.log("clientPath: " + pathOnClient);
        Log.log("user: " + user);

        // get briefcase url from server path
        URL serverUrl = null;
        URL serverBaseUrl = null;
        try {
            serverUrl = new URL(serverPath);
            // Only the protocol comes from serverpath; the host and port come from servername and
            // serverport, and the path is empty.
            serverBaseUrl = new URL(serverUrl.getProtocol(), serverName, serverPort, "");
        } catch (MalformedURLException exc) {
            // like a missing parameter, a server path that is no URL stops the init
            throw new BriefcaseInternalError(exc);
        }

        // analysing the current briefcase
        briefCase = new Briefcase(serverUrl, serverBaseUrl, objectId, user);

        // add main dialog GUI
        mainDialog = new MainDialog();
        mainDialog.setMainWindowEnabled(false);
        setLayout(new BorderLayout());
        this.add("Center", mainDialog);
        mainDialog.theApplet = this;
    }

    public void start() {
        Log.log("Applet:start()");
        // Sync runs on its own thread so start returns at once; while started stays true, further
        // start calls launch nothing.
        if (!started) {
            started = true;
            Log.log("Applet started.");
            new Thread() {
                public void run() {
                    sync();
                }
            }.start();
        }
    }

    private void sync() {
        Log.log("Applet:sync()");
        // A new Synchronizer is made for each sync and kept in the field.
        synchronizer = new Synchronizer(briefCase, this);
        synchronizer.sync();
        // finally reload the current BSCW page
        try {
            // Runs only after sync returns; a failure of the page call is printed and ignored, so
            // the thread still ends normally.
            JavaScriptUtil.eval(this, "reload_page()");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Raw Comparator: both arguments must be LogEntry instances, or the casts throw
     * ClassCastException.
     */
    public static class LogEntryComparator implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {
            LogEntry le1 = (LogEntry) o1;
            LogEntry le2 = (LogEntry) o2;
            // Log messages with a severe status are shown first
            if (le1.getStatus().getSeverity() > le2.getStatus().getSeverity()) {
                return -1;
            } else if (le1.getStatus().getSeverity() < le2.getStatus().getSeverity()) {
                return 1;
            } else if (le1.getPath() != null && le2.getPath() != null) {
                return le1.getPath().compareTo(le2.getPath());
            } else if (le1.getPath() != null && le2.getPath() == null) {
                return -1;
            } else if (le1.getPath() == null && le2.getPath() != null) {
                return +1;
            } else {
                // Equal severity and two null paths count as equal.
                return 0;
            }
        }

    }
}
