package de.velledor.briefcase;

import static org.junit.Assert.assertTrue;

import de.velledor.briefcase.gui.ChangeTableModel;
import de.velledor.briefcase.gui.LogTableModel;
import de.velledor.briefcase.gui.MainDialog;
import de.velledor.briefcase.sync.Synchronizer;
import de.velledor.stubs.AppletHost;
import de.velledor.stubs.server.GroupwareServer;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Shared setup of the briefcase tests: the server stand-in in-process on a free loopback port with
 * its state in a temporary folder, an empty temporary local folder, and syncs run through the
 * applet in its window as a user runs them.
 */
public abstract class BriefcaseTestSupport {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected File serverDir;
    protected File localDir;
    protected GroupwareServer server;
    protected int port;
    /** The window of the last sync. */
    protected MainDialog dialog;
    private AppletHost host;

    @Before
    public void startServer() throws IOException {
        serverDir = folder.newFolder("server");
        localDir = folder.newFolder("local");
        server = new GroupwareServer(serverDir);
        // start(0) takes any free port; the port it returns goes into the applet parameters.
        port = server.start(0);
    }

    @After
    public void closeAll() {
        closeApplet();
        server.stop();
    }

    private void closeApplet() {
        if (host != null) {
            // A sync still waiting for Start or Cancel is cancelled before its window is closed.
            if (syncWaiting()) {
                Synchronizer.getInstance().cancel();
            }
            host.close();
            host = null;
        }
    }

    /** One sync with Start pressed and nothing chosen in the preview. */
    protected List<String> sync() throws Exception {
        return sync(null, "maindialog.start");
    }

    /**
     * Opens the applet, waits for the change table, runs preview on it on the event thread (unless
     * null), presses the button with the message key button (unless null), waits for the log table
     * and returns each row's text as "shown text: info field text". Overrides are applet parameters.
     */
    protected List<String> sync(Consumer<JTable> preview, String button, String... overrides) throws Exception {
        // Each sync runs in a new applet; the previous one is closed first.
        closeApplet();
        List<String> params = new ArrayList<>(Arrays.asList("pathOnClient=" + localDir, "serverport=" + port,
                "serverpath=http://127.0.0.1:" + port + "/bscw/bscw.cgi/"));
        // Overrides are added after the default parameters.
        params.addAll(Arrays.asList(overrides));
        host = new AppletHost(AppletHost.readParameters(new File("briefcase.properties"), params.toArray(new String[0])));
        dialog = ((BriefcaseApplet) host.open()).getMainDialog();
        JTable log = find(JTable.class, t -> t.getModel() instanceof LogTableModel);
        // Either the sync waits for the user, or it already stopped and shows the log, for example
        // with no server.
        waitFor(() -> syncWaiting() || log.isShowing());
        onEdt(() -> {
            // When the log is already showing, neither the preview nor the button runs.
            if (!log.isShowing() && preview != null) {
                preview.accept(find(JTable.class, t -> t.getModel() instanceof ChangeTableModel));
            }
            if (!log.isShowing() && button != null) {
                find(JButton.class, b -> b.getText().equals(Messages.getString(button))).doClick();
            }
        });
        waitFor(log::isShowing);
        // The info field is the dialog's only JTextArea.
        JTextArea info = find(JTextArea.class, a -> true);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < log.getRowCount(); i++) {
            final int row = i;
            // Selecting and reading are separate event-thread calls, so whatever the selection
            // queues on the event thread runs before the text is read.
            onEdt(() -> log.setRowSelectionInterval(row, row));
            onEdt(() -> texts.add(((JLabel) log.getValueAt(row, 1)).getText() + ": " + info.getText()));
        }
        return texts;
    }

    /** The row of the change table whose local side ends with name. */
    protected static int row(JTable table, String name) {
        for (int i = 0; i < table.getRowCount(); i++) {
            // Column 0 holds a JLabel with the local path.
            if (((JLabel) table.getValueAt(i, 0)).getText().endsWith(name)) {
                return i;
            }
        }
        throw new AssertionError("no row " + name);
    }

    protected <T extends Component> T find(Class<T> type, Predicate<T> match) {
        return find(dialog, type, match);
    }

    protected static <T extends Component> T find(Container container, Class<T> type, Predicate<T> match) {
        for (Component c : container.getComponents()) {
            if (type.isInstance(c) && match.test(type.cast(c))) {
                return type.cast(c);
            }
            // Depth first; the first match in component order wins.
            T found = c instanceof Container ? find((Container) c, type, match) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** True while the sync thread waits for Start or Cancel. */
    private static boolean syncWaiting() {
        // Matches on a Synchronizer method name in the stack, so renaming that method breaks this
        // check.
        return Thread.getAllStackTraces().entrySet().stream().anyMatch(e -> e.getKey().getState() == Thread.State.WAITING
                && Arrays.toString(e.getValue()).contains("sync10ComputeAndProcessChanges"));
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms, at most 300 times (about 30 s), and then asserts the condition.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    protected static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /** Writes text to file, making its folders. */
    protected static File write(File file, String text) throws IOException {
        // The file must have a parent folder.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    protected static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
