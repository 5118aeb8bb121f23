package de.velledor.briefcase;

import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.List;

import org.junit.Test;

public class BriefcaseAppletTest extends BriefcaseTestSupport {

    /** The applet starts in its window; with no server the sync stops and shows its error in the log table. */
    @Test
    public void showsErrorInLogTableWithoutServer() throws Exception {
        int port;
        // Binds a free port and closes it again, so nothing listens there and the connection is
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        List<String> log = sync(null, null, "serverport=" + port, "serverpath=http://127.0.0.1:" + port + "/bscw/bscw.cgi/");
        // The connection error must be the first row of the log table.
        assertTrue(log.toString(), !log.isEmpty() && log.get(0).contains("ConnectException"));
    }
}
