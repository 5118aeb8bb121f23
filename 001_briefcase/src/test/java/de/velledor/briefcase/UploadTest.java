/*
 * Checks uploads from the local folder to the server. Each test first syncs a server tree, then
 * changes local files and syncs again. It checks the server documents, the earlier contents kept
 * under .versions/<id>/<n>, and the log lines, each written as "local path: message".
 */
package de.velledor.briefcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Test;

public class UploadTest extends BriefcaseTestSupport {

    /** New local files are uploaded, also into new (nested) folders, each folder created on the server. */
    @Test
    public void uploadsNewFilesAndFolders() throws Exception {
        // Docs already exists on the server, so only New and New/Deeper must be created there by
        // the second sync.
        new File(serverDir, "Docs").mkdir();
        sync();
        write(new File(localDir, "Docs/n1.txt"), "one");
        write(new File(localDir, "Docs/New/n2.txt"), "two");
        write(new File(localDir, "Docs/New/Deeper/n3.txt"), "three");
        List<String> log = sync();
        assertEquals("one", read(new File(serverDir, "Docs/n1.txt")));
        assertEquals("two", read(new File(serverDir, "Docs/New/n2.txt")));
        assertEquals("three", read(new File(serverDir, "Docs/New/Deeper/n3.txt")));
        // Each newly created server folder gets its own log line.
        for (String folder : new String[] {"Docs/New", "Docs/New/Deeper"}) {
            String text = new File(localDir, folder) + ": " + Messages.getString("success.sendlocalfoldertoserver");
            assertTrue(log.toString(), log.contains(text));
        }
    }

    /**
     * Modified files are uploaded: the content before is kept as a version, a further version of a
     * versioned document too; a read-only server document stays as it is, with a warning.
     */
    @Test
    public void uploadsModifiedFilesAndWarnsOnReadOnly() throws Exception {
        // a has no versions, b already has version 1, and c is read-only on the server.
        write(new File(serverDir, "Docs/a.txt"), "a0");
        File b = write(new File(serverDir, "Docs/b.txt"), "b2");
        File versions = new File(serverDir, ".versions/" + server.idOf(b));
        write(new File(versions, "1"), "b1");
        write(new File(serverDir, "Docs/c.txt"), "c0").setWritable(false);
        sync();
        for (String name : new String[] {"a", "b", "c"}) {
            write(new File(localDir, "Docs/" + name + ".txt"), name + "-local");
        }
        List<String> log = sync();
        assertEquals("a-local", read(new File(serverDir, "Docs/a.txt")));
        // a had no versions, so its earlier content a0 becomes version 1.
        assertEquals("a0", read(new File(serverDir, ".versions/" + server.idOf(new File(serverDir, "Docs/a.txt")) + "/1")));
        assertEquals("b-local", read(b));
        // b already had version 1, so its earlier content b2 is kept as version 2.
        assertEquals("b2", read(new File(versions, "2")));
        // The read-only c keeps c0, and its local change is reported as a warning.
        assertEquals("c0", read(new File(serverDir, "Docs/c.txt")));
        assertTrue(log.toString(), log.contains(new File(localDir, "Docs/c.txt") + ": " + Messages.getString("warning.modifiedfileisreadonly")));
    }

    /** A document changed on both sides: the local copy is uploaded (versioned: as a new version) with a warning. */
    @Test
    public void conflictUploadsLocalCopyAndWarns() throws Exception {
        File a = write(new File(serverDir, "Docs/a.txt"), "a0");
        File b = write(new File(serverDir, "Docs/b.txt"), "b2");
        File versions = new File(serverDir, ".versions/" + server.idOf(b));
        write(new File(versions, "1"), "b1");
        sync();
        for (File f : new File[] {a, b}) {
            // The server copy gets a modification time 60 seconds later, so it counts as changed,
            // while the local copy changes too: a conflict.
            write(f, "server").setLastModified(f.lastModified() + 60000);
            write(new File(localDir, "Docs/" + f.getName()), "local");
        }
        List<String> log = sync();
        assertEquals("local", read(a));
        assertEquals("local", read(b));
        // The overwritten server content of the versioned b is kept as version 2.
        assertEquals("server", read(new File(versions, "2")));
        String warning = Messages.getString("info.fileinconflict") + Messages.getString("success.sentconflictfiletoserver");
        for (File f : new File[] {a, b}) {
            // The two messages are joined with nothing between them; startsWith allows further
            // text after them.
            assertTrue(log.toString(), log.stream().anyMatch(t -> t.startsWith(new File(localDir, "Docs/" + f.getName()) + ": " + warning)));
        }
    }
}
