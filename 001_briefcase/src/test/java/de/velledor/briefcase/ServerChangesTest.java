package de.velledor.briefcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Assume;
import org.junit.Test;

public class ServerChangesTest extends BriefcaseTestSupport {

    /** New server documents and folders are downloaded, a changed one too, with its earlier version kept in a.txt.versions. */
    @Test
    public void downloadsNewAndChangedWithVersions() throws Exception {
        File a = write(new File(serverDir, "Docs/a.txt"), "a1");
        sync();
        // A version stored under the document's server id makes it versioned; it comes back
        // locally as a-V1.txt.
        write(new File(serverDir, ".versions/" + server.idOf(a) + "/1"), "a1");
        // The time is moved one minute on, so the server copy is newer than at the last sync.
        write(a, "a2").setLastModified(a.lastModified() + 60000);
        write(new File(serverDir, "Docs/b.txt"), "b");
        write(new File(serverDir, "New/Sub/c.txt"), "c");
        sync();
        assertEquals("a2", read(new File(localDir, "Docs/a.txt")));
        assertEquals("a1", read(new File(localDir, "Docs/a.txt.versions/a-V1.txt")));
        assertEquals("b", read(new File(localDir, "Docs/b.txt")));
        assertEquals("c", read(new File(localDir, "New/Sub/c.txt")));
    }

    /** A document deleted on the server goes to _Trash locally; a folder removed on the server is removed locally. */
    @Test
    public void serverDeletionsGoToTrash() throws Exception {
        write(new File(serverDir, "Docs/a.txt"), "a");
        File b = write(new File(serverDir, "Docs/b.txt"), "b");
        write(new File(serverDir, "Gone/c.txt"), "c");
        sync();
        // Gone is deleted after its document, as File.delete removes only an empty folder.
        b.delete();
        new File(serverDir, "Gone/c.txt").delete();
        new File(serverDir, "Gone").delete();
        List<String> log = sync();
        assertTrue(new File(localDir, "Docs/a.txt").exists());
        assertFalse(new File(localDir, "Docs/b.txt").exists());
        assertEquals("b", read(new File(localDir, "_Trash/Docs/b.txt")));
        assertFalse(new File(localDir, "Gone").exists());
        assertTrue(log.toString(), log.contains(new File(localDir, "Docs/b.txt") + ": " + Messages.getString("success.localfiledeleted")
                + "\n" + Messages.getString("success.fileintrash")));
    }

    /** A server rename that the local folder refuses is shown as an error and applied by the next sync. */
    @Test
    public void refusedLocalRenameRetried() throws Exception {
        write(new File(serverDir, "Docs/a.txt"), "a");
        sync();
        new File(serverDir, "Docs/a.txt").renameTo(new File(serverDir, "Docs/b.txt"));
        File docs = new File(localDir, "Docs");
        List<String> log = syncLocked(docs);
        String error = Messages.getString("error.renamelocalfile", new String[] {docs + "/a.txt", docs + "/b.txt"});
        assertTrue(log.toString(), log.stream().anyMatch(t -> t.contains(error)));
        sync();
        // Only b.txt: the retry renamed the local copy and did not download a second one.
        assertEquals("[b.txt]", Arrays.toString(docs.list()));
        assertEquals("a", read(new File(docs, "b.txt")));
    }

    /** A changed server document that cannot replace the locked local copy is shown as an error and downloaded by the next sync. */
    @Test
    public void refusedLocalReplaceRetried() throws Exception {
        File a = write(new File(serverDir, "Docs/a.txt"), "a1");
        sync();
        write(a, "a2").setLastModified(a.lastModified() + 60000);
        File local = new File(localDir, "Docs/a.txt");
        List<String> log = syncLocked(local);
        String error = Messages.getString("error.replacelocalfile", new String[] {local.getPath()});
        assertTrue(log.toString(), log.stream().anyMatch(t -> t.contains(error)));
        // The locked copy stays in place, and no half-written copy is left beside it.
        assertEquals("[a.txt]", Arrays.toString(local.getParentFile().list()));
        sync();
        assertEquals("a2", read(local));
    }

    /**
     * One sync with file made immutable, which refuses renames as a file held open by another
     * program does; skipped where chattr can't do that.
     */
    private List<String> syncLocked(File file) throws Exception {
        // The test is skipped where the immutable flag can't be set, for instance without chattr
        // or without the right to set it.
        Assume.assumeTrue(chattr("+i", file));
        try {
            return sync();
        } finally {
            // The flag is cleared even when the sync throws, so later steps can change or delete
            // the file.
            chattr("-i", file);
        }
    }

    private static boolean chattr(String mode, File file) throws InterruptedException {
        try {
            // Exit code 0 means chattr applied the mode; an IOException means it could not be
            // started.
            return new ProcessBuilder("chattr", mode, file.getPath()).start().waitFor() == 0;
        } catch (IOException e) {
            return false;
        }
    }

    /** Documents and folders renamed or moved on the server are renamed or moved locally. */
    @Test
    public void serverRenamesAndMovesApplied() throws Exception {
        write(new File(serverDir, "Docs/a.txt"), "a");
        write(new File(serverDir, "Docs/b.txt"), "b");
        write(new File(serverDir, "Docs/Sub/c.txt"), "c");
        new File(serverDir, "Other").mkdir();
        sync();
        new File(serverDir, "Docs/a.txt").renameTo(new File(serverDir, "Docs/a2.txt"));
        new File(serverDir, "Docs/b.txt").renameTo(new File(serverDir, "Other/b.txt"));
        // A whole folder is moved with its content, under a new name.
        new File(serverDir, "Docs/Sub").renameTo(new File(serverDir, "Other/Moved"));
        sync();
        assertEquals("a", read(new File(localDir, "Docs/a2.txt")));
        assertEquals("b", read(new File(localDir, "Other/b.txt")));
        assertEquals("c", read(new File(localDir, "Other/Moved/c.txt")));
        // Docs keeps only a2.txt: the moved document and folder are not left behind as copies.
        assertEquals("[a2.txt]", java.util.Arrays.toString(new File(localDir, "Docs").list()));
    }

    /** A document in two folders (a hard link on the server) is downloaded once, with a shortcut in its second folder; later syncs move no folder. */
    @Test
    public void documentInTwoFoldersGetsShortcut() throws Exception {
        File a = write(new File(serverDir, "Docs/a.txt"), "a");
        new File(serverDir, "Other").mkdir();
        // A hard link gives the same server document in two folders.
        Files.createLink(new File(serverDir, "Other/a.txt").toPath(), a.toPath());
        sync();
        assertEquals("a", read(new File(localDir, "Docs/a.txt")));
        assertFalse(new File(localDir, "Other/a.txt").exists());
        // The shortcut holds the path of the one downloaded copy.
        assertEquals(new File(localDir, "Docs/a.txt").getPath(), read(new File(localDir, "Other/a.txt.lnk")).trim());
        // Two further syncs: neither may take the shortcut for a moved folder, delete a folder or
        // create one.
        sync();
        List<String> log = sync();
        for (String key : new String[] {"info.deletemovedfolder", "success.localfoldercreate"}) {
            assertFalse(log.toString(), log.stream().anyMatch(t -> t.contains(Messages.getString(key))));
        }
    }

    /** A document deleted locally is downloaded again from the server. */
    @Test
    public void localDeletionRestored() throws Exception {
        write(new File(serverDir, "Docs/a.txt"), "a");
        write(new File(serverDir, "Docs/b.txt"), "b");
        sync();
        new File(localDir, "Docs/a.txt").delete();
        sync();
        assertEquals("a", read(new File(localDir, "Docs/a.txt")));
        // The server copy is untouched: a local deletion is not sent to the server.
        assertEquals("a", read(new File(serverDir, "Docs/a.txt")));
    }
}
