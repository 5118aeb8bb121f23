package de.velledor.briefcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import de.velledor.stubs.server.GroupwareServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class BriefcaseErrorsTest extends BriefcaseTestSupport {

    /** A folder last synchronized by another user is left as it is, on every try, with the error in the log table; its owner still syncs. */
    @Test
    public void wrongUserStops() throws Exception {
        write(new File(serverDir, "Docs/a.txt"), "a");
        sync();
        write(new File(serverDir, "Docs/b.txt"), "b");
        String error = Messages.getString("error.wronguser", new String[] {"bob", GroupwareServer.USER});
        // Two rounds show that a failed try changes nothing that would let the next try pass.
        for (int i = 0; i < 2; i++) {
            List<String> log = sync(null, null, "username=bob");
            assertFalse(new File(localDir, "Docs/b.txt").exists());
            // The row's shown text and its info field text are both the message, joined by sync.
            assertTrue(log.toString(), log.contains(error + ": " + error));
        }
        // The default user, the folder's owner, still gets the new file.
        sync();
        assertEquals("b", read(new File(localDir, "Docs/b.txt")));
    }

    /** A non-empty folder that was never synchronized is left as it is, on every try, with the error in the log table. */
    @Test
    public void neverSyncedFolderStops() throws Exception {
        write(new File(serverDir, "Docs/a.txt"), "a");
        // A local folder with content but no synchronization state file.
        write(new File(localDir, "Mine/m.txt"), "m");
        // the log table shows an error's exception, here the missing synchronization state file
        String error = "java.io.FileNotFoundException: " + new File(localDir, "_bcBaseState.log");
        for (int i = 0; i < 2; i++) {
            List<String> log = sync();
            assertFalse(new File(localDir, "Docs").exists());
            // startsWith, because the info text can go on after the file name.
            assertTrue(log.toString(), log.stream().anyMatch(t -> t.startsWith(error)));
        }
    }

    /** An upload the server refuses (its POST token went stale with a server restart) shows the refusal page's text. */
    @Test
    public void serverRefusalShown() throws Exception {
        new File(serverDir, "Docs").mkdir();
        sync();
        write(new File(localDir, "Docs/n.txt"), "n");
        // Runs on the event thread before Start, so the preview reads the old server and the
        // upload hits the new one.
        List<String> log = sync(table -> {
            server.stop();
            // Same server folder, so the files stay; only the POST token is new.
            server = new GroupwareServer(serverDir);
            try {
                // The same port, so the applet's server path still reaches the restarted server.
                server.start(port);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }, "maindialog.start");
        assertFalse(new File(serverDir, "Docs/n.txt").exists());
        String refusal = Messages.getString("error.responseindicateserror", new String[] {"403, Forbidden"});
        // The page text follows the refusal after " - " and a line break.
        assertTrue(log.toString(), log.stream().anyMatch(t -> t.contains(refusal + " - \nThe request lacks the current POST token")));
    }

    /** A listing redirected to a login page stops the sync with the reason, not with an internal error. */
    @Test
    public void redirectToLoginPageStops() throws Exception {
        HttpServer login = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path except /login answers 302 to /login, whose body is HTML, not XML.
        login.createContext("/", ex -> {
            if (ex.getRequestURI().getPath().equals("/login")) {
                // Length 0 makes the body chunked; -1 below means no body.
                ex.sendResponseHeaders(200, 0);
                ex.getResponseBody().write("<html><body>Log in<br></body></html>".getBytes(StandardCharsets.UTF_8));
            } else {
                ex.getResponseHeaders().set("Location", "/login");
                ex.sendResponseHeaders(302, -1);
            }
            ex.close();
        });
        login.start();
        try {
            List<String> log = sync(null, null, "serverpath=http://127.0.0.1:" + login.getAddress().getPort() + "/bscw/bscw.cgi/");
            // The prefix comes from XmlUtil.parse.
            assertTrue(log.toString(), log.stream().anyMatch(t -> t.startsWith("java.io.IOException: server sent no valid XML")));
        } finally {
            login.stop(0);
        }
    }

    /** Server names a local file system cannot hold are dropped with a warning; the rest is synchronized. */
    @Test
    public void illegalNamesDroppedWithWarning() throws Exception {
        // '?' and '|' are in the character list the warning names; the third file has a plain
        // name.
        write(new File(serverDir, "Docs/what?.txt"), "q");
        write(new File(serverDir, "Bad|Dir/x.txt"), "x");
        write(new File(serverDir, "Docs/fine.txt"), "ok");
        List<String> log = sync();
        // Only the plain name arrives; the two others are missing.
        assertEquals("[fine.txt]", Arrays.toString(new File(localDir, "Docs").list()));
        assertFalse(new File(localDir, "Bad|Dir").exists());
        // The folder and the file inside it are each warned about.
        for (String name : new String[] {"Docs/what?.txt", "Bad|Dir", "Bad|Dir/x.txt"}) {
            String warning = Messages.getString("warning.artifacthasillegalpath", new String[] {name, "\\*:?/<>|\""});
            assertTrue(log.toString(), log.contains(warning + ": " + warning));
        }
    }
}
