package de.velledor.briefcase;

import static org.junit.Assert.assertTrue;

import de.velledor.briefcase.gui.LogTableModel;
import de.velledor.briefcase.gui.MainDialog;
import de.velledor.stubs.AppletHost;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.net.ServerSocket;

import javax.swing.JLabel;
import javax.swing.JTable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BriefcaseAppletTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The applet starts in its window; with no server the sync stops and shows its error in the log table. */
    @Test
    public void showsErrorInLogTableWithoutServer() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        AppletHost host = new AppletHost(AppletHost.readParameters(new File("briefcase.properties"),
                "pathOnClient=" + folder.getRoot(), "serverport=" + port,
                "serverpath=http://127.0.0.1:" + port + "/bscw/bscw.cgi/"));
        try {
            MainDialog dialog = ((BriefcaseApplet) host.open()).getMainDialog();
            JTable log = findLogTable(dialog);
            for (int i = 0; i < 300 && !(log.isShowing() && log.getRowCount() > 0); i++) {
                Thread.sleep(100);
            }
            assertTrue(log.isShowing() && log.getRowCount() > 0);
            String text = ((JLabel) log.getValueAt(0, 1)).getText();
            assertTrue(text, text.contains("ConnectException"));
        } finally {
            host.close();
        }
    }

    private static JTable findLogTable(Container container) {
        for (Component c : container.getComponents()) {
            if (c instanceof JTable && ((JTable) c).getModel() instanceof LogTableModel) {
                return (JTable) c;
            }
            JTable found = c instanceof Container ? findLogTable((Container) c) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
