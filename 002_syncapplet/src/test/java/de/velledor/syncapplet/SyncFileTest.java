package de.velledor.syncapplet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.velledor.syncapplet.controller.commands.CommandUpdateBSAppointment;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JDialog;

import org.junit.Test;

/** The sync file's troubles: a backup left by a broken-off run, a damaged file, and Cancel before executing. */
public class SyncFileTest extends SyncTestSupport {

    /** The sync file, named after serverroot and objectid. */
    private File file() {
        return new File(home, "BSCWoutlooksync/127-0-0-1@" + port + "-bscw-" + server.idOf(calendar) + ".xml");
    }

    private void dentist() throws Exception {
        item(new File(store, "Calendar"), "d", "Subject", "Dentist", "Start", "2026-12-18 08:00", "End", "2026-12-18 08:45");
    }

    /** Writes a damaged sync file and returns it. */
    private File damaged() throws Exception {
        File file = file();
        file.getParentFile().mkdirs();
        // The root element is never closed, so reading the file fails.
        Files.write(file.toPath(), "<root><syncitems>".getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Waits for a dialog holding a button with that text, then clicks it.
     */
    private static void answer(String button) throws Exception {
        click(window(JDialog.class, button), button);
    }

    /** After a run broken off while executing, the next start offers the backup: "Use backup" restores the state, "Start new" drops it. */
    @Test
    public void backupOfInterruptedRun() throws Exception {
        dentist();
        firstSync("appointments.properties", "Calendar");
        File backup = new File(file() + ".backup");
        // executing renames the file to the backup first; a run broken off leaves only the backup
        assertTrue(file().renameTo(backup));
        // Appending changes the file's modification time, which is how the store marks the item as
        // edited in Outlook.
        edit(new File(store, "Calendar"), "Dentist", "Location=Main street");
        start("appointments.properties");
        answer(msg("BackupFilePresentDialog.UseBackupButton"));
        // The backup holds the state of the first sync, so the edited Dentist is matched to its
        // server copy and shows as an update.
        assertTrue(change(changeTable(), "Dentist").getSelectedCommand() instanceof CommandUpdateBSAppointment);
        // Using the backup consumes it.
        assertFalse(backup.exists());
        closeApplet();
        // After "Use backup" the sync file exists again, so a broken-off run can be imitated a
        // second time.
        assertTrue(file().renameTo(backup));
        start("appointments.properties");
        answer(msg("BackupFilePresentDialog.StartNewlyButton"));
        // Without state, the Outlook Dentist and its server copy from the first sync are not
        // matched: two rows.
        assertEquals(2, chooseFolder("Calendar").getRowCount());
        // "Start new" leaves neither the backup nor a sync file.
        assertFalse(backup.exists() || file().exists());
    }

    /** A damaged sync file opens its dialog; "Yes, delete it" starts anew, and Cancel before executing puts the file back. */
    @Test
    public void damagedFileAndCancel() throws Exception {
        dentist();
        File file = damaged();
        start("appointments.properties");
        answer(msg("SyncStateSaxXmlReader.yesDelete"));
        // The server calendar is empty, so the only row is the Outlook Dentist.
        assertEquals(1, chooseFolder("Calendar").getRowCount());
        assertFalse(file.exists());
        click(Synchronizer.mainDialog, msg("MainDialog.Cancel"));
        assertEquals(Integer.valueOf(0), waitFor(() -> exitStatus));
        // The deleted file comes back with its damaged text unchanged.
        assertEquals("<root><syncitems>", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(file + ".backup").exists());
    }

    /** Escape in the damaged file's dialog answers "No, close": the applet closes and the file stays. */
    @Test
    public void damagedFileEscape() throws Exception {
        // No item is written, since the applet closes at the dialog.
        File file = damaged();
        start("appointments.properties");
        JButton no = find(window(JDialog.class, msg("SyncStateSaxXmlReader.noClose")), JButton.class, msg("SyncStateSaxXmlReader.noClose"));
        onEdt(() -> {
            // Escape is sent to a component inside the dialog as a key press, not as a click on
            // No.
            no.dispatchEvent(new KeyEvent(no, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
            return null;
        });
        assertEquals(Integer.valueOf(0), waitFor(() -> exitStatus));
        // Closing by Escape leaves the damaged file as it was.
        assertEquals("<root><syncitems>", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
