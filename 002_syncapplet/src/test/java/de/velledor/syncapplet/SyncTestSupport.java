package de.velledor.syncapplet;

import static org.junit.Assert.assertTrue;

import com.moyosoft.connector.ms.outlook.OutlookStore;

import de.velledor.stubs.AppletHost;
import de.velledor.stubs.server.GroupwareServer;
import de.velledor.syncapplet.controller.commandmanager.Change;
import de.velledor.syncapplet.controller.commands.Command;
import de.velledor.syncapplet.resource.Messages;
import de.velledor.syncapplet.userinterface.main.PopUpListener;
import de.velledor.syncapplet.userinterface.result.ResultWindow;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Base of the sync applet tests: a server stand-in on a free port (state dir with Contacts and
 * Calendar), a temporary Outlook store and user.home (for the sync file), the applet started
 * through AppletHost as the README does, and helpers to answer its windows. System.exit (the
 * applet's "no browser" close) is caught and recorded in exitStatus.
 */
public abstract class SyncTestSupport {
    /**
     * Each test gets new directories for the server state, the store and user.home, removed after
     * the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Static because the security manager is set once for the class; volatile because System.exit
     * may be called on another thread, such as the EDT, than the one reading it.
     */
    protected static volatile Integer exitStatus;
    protected GroupwareServer server;
    protected int port;
    protected File contacts, calendar, store, home;
    protected AppletHost host;
    private String oldHome;

    @BeforeClass
    public static void catchExit() {
        System.setSecurityManager(new SecurityManager() {
            // Allows everything, so the only change to the JVM's behaviour is in checkExit.
            public void checkPermission(Permission perm) {
            }

            public void checkExit(int status) {
                // The status is recorded before the throw, which stops the exit and lets the test
                // go on.
                exitStatus = status;
                throw new SecurityException("System.exit(" + status + ")");
            }
        });
    }

    @AfterClass
    public static void allowExit() {
        // Restored so that System.exit works again after the class.
        System.setSecurityManager(null);
    }

    @Before
    public void setUpSync() throws Exception {
        // Reset for each test, since the field is static.
        exitStatus = null;
        File state = tmp.newFolder("server");
        server = new GroupwareServer(state);
        contacts = new File(state, "Contacts");
        calendar = new File(state, "Calendar");
        contacts.mkdir();
        calendar.mkdir();
        // start(0) returns the port in use, which params() puts into serverpath and serverroot.
        port = server.start(0);
        // Left uncreated: OutlookStore.open() sets up a missing store with Contacts, Calendar and
        // Deleted Items.
        store = new File(tmp.getRoot(), "outlook");
        home = tmp.newFolder("home");
        // Must be set before OutlookStore.open(), because dir() reads the property each time; each
        // test sets it anew.
        System.setProperty("outlook.store", store.getPath());
        // The sync file goes under home/BSCWoutlooksync; the old value is kept to restore it in
        // tearDownSync.
        oldHome = System.setProperty("user.home", home.getPath());
        OutlookStore.open();
    }

    @After
    public void tearDownSync() throws Exception {
        // The applet is closed before the server stops, and user.home is restored last.
        closeApplet();
        server.stop();
        System.setProperty("user.home", oldHome);
    }

    /** Closes every window and the applet, as leaving the page would. */
    protected void closeApplet() throws Exception {
        // Disposes dialogs left open by a failed test too, each on the EDT.
        for (Window w : Window.getWindows()) {
            SwingUtilities.invokeAndWait(w::dispose);
        }
        if (host != null) {
            SwingUtilities.invokeAndWait(host::close);
            // Cleared so that tearDownSync after a test's own closeApplet does not close the host
            // twice.
            host = null;
        }
    }

    /** A first sync with all defaults into the named Outlook folder; the applet is closed after it. */
    protected void firstSync(String paramFile, String folder) throws Exception {
        start(paramFile);
        chooseFolder(folder);
        execute();
        // Closed so that the next start is a new run that reads the sync file written here.
        closeApplet();
    }

    /** Starts the applet with a parameter file of the module, pointed at the stand-in's folder. */
    protected OutlookSyncApplet start(String paramFile, String... overrides) throws Exception {
        return open(params(paramFile, overrides));
    }

    protected OutlookSyncApplet open(Properties params) throws Exception {
        PopUpListener.displayPopup = true; // static; a new page in a new JVM starts with it
        host = new AppletHost(params);
        return (OutlookSyncApplet) host.open();
    }

    /** The parameter file's parameters with server address, folder id and the overrides. */
    protected Properties params(String paramFile, String... overrides) throws Exception {
        // Parameter files whose names start with "contacts" point at the server's Contacts, all
        // others at Calendar.
        File folder = paramFile.startsWith("contacts") ? contacts : calendar;
        String[] all = new String[overrides.length + 3];
        all[0] = "serverpath=http://127.0.0.1:" + port + "/xmlrpc";
        all[1] = "serverroot=http://127.0.0.1:" + port + "/bscw/";
        all[2] = "objectid=" + server.idOf(folder);
        // The overrides follow the three fixed values.
        System.arraycopy(overrides, 0, all, 3, overrides.length);
        // The parameter file name is resolved against the working directory.
        return AppletHost.readParameters(new File(paramFile), all);
    }

    /** Writes a contact or appointment file (key, value, key, value, ...). */
    protected static File item(File dir, String name, String... keyValues) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name + ".properties");
        try (Writer w = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8)) {
            // keyValues must have an even length; an odd one throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < keyValues.length; i += 2) {
                // Keys and values are written unescaped, so a value with a backslash or line end
                // is read back differently.
                w.write(keyValues[i] + "=" + keyValues[i + 1] + "\n");
            }
        }
        return f;
    }

    /** Appends a line to the first item file in dir whose text contains the given text. */
    protected static void edit(File dir, String text, String line) throws Exception {
        // The leading line end keeps the new line apart even if the file does not end with one.
        Files.write(fileWith(dir, text).toPath(), ("\n" + line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
    }

    protected static File fileWith(File dir, String text) throws Exception {
        // dir must exist, or listFiles gives null; "first" follows the listing order, which is not
        // sorted.
        for (File f : dir.listFiles((d, n) -> n.endsWith(".properties"))) {
            if (new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).contains(text)) {
                return f;
            }
        }
        throw new AssertionError("no item with " + text + " in " + dir);
    }

    /** The sorted values of key in the item files of dir, e.g. "[Ann, Bob]". */
    protected static String values(File dir, String key) {
        List<String> values = new ArrayList<String>();
        for (File f : dir.listFiles((d, n) -> n.endsWith(".properties"))) {
            // Every item file must have the key: a null value makes the sort throw.
            values.add(OutlookStore.load(f).getProperty(key));
        }
        Collections.sort(values);
        return values.toString();
    }

    /** The first row that shows that name on either side, or -1. */
    protected static int row(JTable table, String name) throws Exception {
        return onEdt(() -> {
            for (int row = 0; row < table.getRowCount(); row++) {
                // Columns 0 and 2 hold the labels of the two sides and column 1 the Change; the
                // match is on part of the text.
                if ((((JLabel) table.getValueAt(row, 0)).getText() + "|" + ((JLabel) table.getValueAt(row, 2)).getText()).contains(name)) {
                    return row;
                }
            }
            return -1;
        });
    }

    /** The change of that row, or null. */
    protected static Change change(JTable table, String name) throws Exception {
        int row = row(table, name);
        return row < 0 ? null : onEdt(() -> (Change) table.getValueAt(row, 1));
    }

    /** Chooses a command for one row in the row's command box, as a user does. */
    protected static void choose(JTable table, String name, String command) throws Exception {
        int row = row(table, name);
        onEdt(() -> {
            // The name must be in the table: for row -1 no editor opens and getEditorComponent()
            // gives null.
            table.editCellAt(row, 1);
            JComboBox<?> box = (JComboBox<?>) table.getEditorComponent();
            // No break, so with equal names the last one wins; with none, the command stays as it
            // was.
            for (int i = 0; i < box.getItemCount(); i++) {
                if (((Command) box.getItemAt(i)).getName().equals(command)) {
                    box.setSelectedIndex(i);
                }
            }
            // Stopping the edit commits the chosen command to the row.
            return table.getCellEditor().stopCellEditing();
        });
    }

    /** Selects the rows with these names, right-clicks and picks the command in the popup menu. */
    protected static void popup(JTable table, String command, String... names) throws Exception {
        int[] rows = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            rows[i] = row(table, names[i]);
        }
        onEdt(() -> {
            table.clearSelection();
            for (int row : rows) {
                // Every name must be in the table; row -1 makes addRowSelectionInterval throw.
                table.addRowSelectionInterval(row, row);
            }
            // A right-button press marked as popup trigger at (5, 5); the popup acts on the rows
            // selected above.
            table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, true, MouseEvent.BUTTON3));
            return null;
        });
        JMenuItem item = waitFor(() -> {
            // An open popup is the first element of the selected menu path.
            MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
            return path.length > 0 ? find(path[0].getComponent(), JMenuItem.class, command) : null;
        });
        // A disabled item fails here instead of being clicked without effect.
        assertTrue(command, item.isEnabled());
        onEdt(() -> {
            item.doClick();
            return null;
        });
    }

    /** The sync file's text. */
    protected String syncFile() throws Exception {
        // The directory must exist, or listFiles gives null.
        File[] files = new File(home, "BSCWoutlooksync").listFiles((d, n) -> n.endsWith(".xml"));
        return files.length == 1 ? new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8) : null;
    }

    /** Waits up to 30 s for a non-null, non-false value. */
    protected static <T> T waitFor(Callable<T> condition) throws Exception {
        // 300 tries 100 ms apart make the 30 s.
        for (int i = 0; i < 300; i++) {
            // The condition runs on the EDT, so it reads Swing state between events.
            T value = onEdt(condition);
            // Only null and Boolean.FALSE mean "not yet"; any other value, even 0 or "", is
            // returned.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Must not be called on the EDT, where invokeAndWait throws; an exception of the call reaches
     * the caller wrapped by invokeAndWait.
     */
    protected static <T> T onEdt(Callable<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<T>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return result.get();
    }

    /** The first component of that type (and text, if given) inside c, or null. */
    protected static <T extends Component> T find(Component c, Class<T> type, String text) {
        // Depth-first, the container before its children; a given text must match exactly.
        if (type.isInstance(c) && (text == null || text.equals(textOf(c)))) {
            return type.cast(c);
        }
        Component[] children = c instanceof Container ? ((Container) c).getComponents() : new Component[0];
        for (Component child : children) {
            T found = find(child, type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Every component of that type inside c, in the order shown. */
    protected static <T extends Component> List<T> all(Component c, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(c)) {
            found.add(type.cast(c));
        }
        for (Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
            found.addAll(all(child, type));
        }
        return found;
    }

    private static String textOf(Component c) {
        // Only buttons and labels have a text here, so no other component matches a given text.
        return c instanceof AbstractButton ? ((AbstractButton) c).getText()
            : c instanceof JLabel ? ((JLabel) c).getText() : null;
    }

    /** The tree's shown rows, each ended by a line end. */
    protected static String rows(JTree tree) throws Exception {
        return onEdt(() -> {
            String rows = "";
            for (int row = 0; row < tree.getRowCount(); row++) {
                rows += tree.getPathForRow(row).getLastPathComponent() + "\n";
            }
            return rows;
        });
    }

    /** Waits for a showing window of that type holding a component with that text (any if null). */
    protected static <W extends Window> W window(Class<W> type, String text) throws Exception {
        return waitFor(() -> {
            for (Window w : Window.getWindows()) {
                // Hidden and disposed windows are skipped; the text can only match a button or
                // label.
                if (type.isInstance(w) && w.isShowing() && (text == null || find(w, Component.class, text) != null)) {
                    return type.cast(w);
                }
            }
            return null;
        });
    }

    /** Clicks the enabled button with that text inside c, without waiting for what it opens. */
    protected static void click(Container c, String text) throws Exception {
        // Waits until the button exists and is enabled.
        AbstractButton b = waitFor(() -> {
            AbstractButton found = find(c, AbstractButton.class, text);
            return found != null && found.isEnabled() ? found : null;
        });
        // Queued, so that a modal dialog opened by the click does not block the test thread.
        SwingUtilities.invokeLater(b::doClick);
    }

    /** In the folder chooser, selects the folder at that path (names, top-level first), e.g. "Contacts". */
    protected static Window selectFolder(String... path) throws Exception {
        // The chooser is the window holding the button that uses the chosen folder.
        Window chooser = window(Window.class, msg("JDialogFolderChooser.UseChoosenFolder"));
        JTree tree = find(chooser, JTree.class, null);
        onEdt(() -> {
            for (String name : path) {
                for (int row = 0; row < tree.getRowCount(); row++) {
                    if (name.equals(tree.getPathForRow(row).getLastPathComponent().toString())) {
                        // Each later name is looked for among the rows shown after this expansion;
                        // a name not found leaves the selection unchanged.
                        tree.setSelectionRow(row);
                        tree.expandRow(row);
                        break;
                    }
                }
            }
            return null;
        });
        return chooser;
    }

    /** Chooses the folder and waits for the change table to be ready. */
    protected JTable chooseFolder(String... path) throws Exception {
        click(selectFolder(path), msg("JDialogFolderChooser.UseChoosenFolder"));
        return changeTable();
    }

    /** The change table, once the changes are shown and the OK button is enabled. */
    protected static JTable changeTable() throws Exception {
        return waitFor(() -> {
            // mainDialog is null until the applet has created it.
            AbstractButton ok = Synchronizer.mainDialog == null ? null
                : find(Synchronizer.mainDialog, AbstractButton.class, msg("MainDialog.Ok"));
            // The OK button is enabled only once the changes are shown, so this waits for them.
            return ok != null && ok.isEnabled() ? find(Synchronizer.mainDialog, JTable.class, null) : null;
        });
    }

    /** Clicks OK in the main dialog and returns the result window's text. */
    protected static String execute() throws Exception {
        click(Synchronizer.mainDialog, msg("MainDialog.Ok"));
        Window result = window(ResultWindow.class, null);
        // The first label of the result window.
        return find(result, JLabel.class, null).getText();
    }

    protected static String msg(String key) {
        // Texts come from the applet's own messages, so the tests follow whatever texts they hold.
        return Messages.getString(key);
    }
}
