/*
 * Checks that one sync from a server tree into an empty local folder recreates its documents,
 * including an empty one and a nested one, creates a folder that holds nothing, and leaves
 * _bcBaseState.log behind.
 */
package de.velledor.briefcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class FirstSyncTest extends BriefcaseTestSupport {

    /** The first sync into an empty folder downloads the folders and documents and writes the base state. */
    @Test
    public void downloadsEverythingIntoEmptyFolder() throws Exception {
        write(new File(serverDir, "Docs/a.txt"), "alpha");
        write(new File(serverDir, "Docs/Sub/b.txt"), "beta");
        // A zero-length document checks that an empty download still produces a file, read back as
        // "".
        write(new File(serverDir, "Docs/empty.txt"), "");
        new File(serverDir, "Empty").mkdir();
        sync();
        assertEquals("", read(new File(localDir, "Docs/empty.txt")));
        assertEquals("alpha", read(new File(localDir, "Docs/a.txt")));
        assertEquals("beta", read(new File(localDir, "Docs/Sub/b.txt")));
        assertTrue(new File(localDir, "Empty").isDirectory());
        assertTrue(new File(localDir, "_bcBaseState.log").isFile());
    }
}
