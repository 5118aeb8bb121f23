package de.velledor.syncapplet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.velledor.syncapplet.userinterface.errordisplay.ExceptionDetailDialog;
import de.velledor.syncapplet.userinterface.errordisplay.ExceptionDialog;

import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;
import javax.swing.JTree;

import org.junit.Test;

/** A server error while executing, shown in the error dialog. */
public class ServerErrorTest extends SyncTestSupport {

    /** The calendar goes while the changes are shown: the error dialog tells so, Details shows the exception's tree, Abort writes the sync file and closes; Ignore stays off for this critical error. */
    @Test
    public void errorDialogDuringExecute() throws Exception {
        // The appointment goes into the Outlook store; the server's calendar is still empty.
        item(new File(store, "Calendar"), "d", "Subject", "Dentist", "Start", "2026-12-18 08:00", "End", "2026-12-18 08:45");
        start("appointments.properties");
        chooseFolder("Calendar");
        // This deletes the server's calendar directory after the changes are shown, so the
        // objectid names nothing when executing.
        assertTrue(calendar.delete());
        click(Synchronizer.mainDialog, msg("MainDialog.Ok"));
        ExceptionDialog dialog = window(ExceptionDialog.class, null);
        assertTrue(find(dialog, JTextArea.class, null).getText().contains(msg("XmlRpcErrorCodeTranslation.badObjectId")));
        assertFalse(find(dialog, AbstractButton.class, "Ignore").isEnabled());
        click(dialog, "Details");
        ExceptionDetailDialog details = window(ExceptionDetailDialog.class, null);
        JTree tree = find(details, JTree.class, null);
        String rows = rows(tree);
        assertTrue(rows, rows.matches("(?s)de.velledor.client.exceptions.ClientException: .*XmlRpcException: No contact list or calendar .*"));
        click(details, "Close");
        // Abort is clicked only once the detail window is gone.
        waitFor(() -> !details.isShowing());
        click(dialog, "Abort");
        // Abort ends in System.exit(0), recorded by the security manager.
        assertEquals(Integer.valueOf(0), waitFor(() -> exitStatus));
        // the run ends without its result window, the applet being closed
        waitFor(() -> find(Synchronizer.mainDialog, AbstractButton.class, msg("MainDialog.Ready")));
        // syncFile() gives null unless exactly one sync file exists, so this also checks that
        // there is only one.
        assertTrue(syncFile().contains("<syncitems>"));
    }
}
