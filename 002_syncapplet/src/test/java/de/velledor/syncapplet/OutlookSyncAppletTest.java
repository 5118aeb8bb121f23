/*
 * Drives the applet through the base class's host and window helpers. One test starts it without
 * objectid and checks the error label and exit status. The other walks the folder chooser from the
 * calendar to a new contacts subfolder and checks the change table.
 */
package de.velledor.syncapplet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;

import org.junit.Test;

public class OutlookSyncAppletTest extends SyncTestSupport {

    /** Without objectid the applet shows its error text, and Exit closes it. */
    @Test
    public void missingParameterShowsErrorPanel() throws Exception {
        Properties params = params("contacts.properties");
        // params always adds objectid, so removing it here is what leaves the parameter missing.
        params.remove("objectid");
        OutlookSyncApplet applet = open(params);
        assertNotNull(find(applet, JLabel.class, "Error: Applet parameter missing"));
        click(applet, msg("OutlookSyncApplet.ExitApplet"));
        // The base class's security manager records the status when Exit calls System.exit.
        assertEquals(Integer.valueOf(0), waitFor(() -> exitStatus));
    }

    /** The chooser lists the store's folders, accepts only a contacts folder, and creates a subfolder to sync with. */
    @Test
    public void folderChooserCreatesSubfolder() throws Exception {
        // A contact on the server side; Team starts empty, so this contact becomes the table's
        // single row.
        item(contacts, "ann", "surname", "Ann");
        start("contacts.properties");
        Window chooser = selectFolder("Calendar");
        JTree tree = find(chooser, JTree.class, null);
        AbstractButton ok = find(chooser, AbstractButton.class, msg("JDialogFolderChooser.UseChoosenFolder"));
        // Setup opened the store, which creates exactly these three default folders.
        assertEquals("Calendar\nContacts\nDeleted Items\n", rows(tree));
        assertFalse(ok.isEnabled());
        selectFolder("Contacts");
        assertTrue(ok.isEnabled());
        onEdt(() -> {
            find(chooser, JTextField.class, null).setText("Team");
            return null;
        });
        click(chooser, msg("JDialogFolderChooser.CreateFolder"));
        waitFor(() -> tree.getSelectionPath() != null && tree.getSelectionPath().toString().endsWith("Contacts, Team]"));
        assertTrue(new File(store, "Contacts/Team").isDirectory());
        // Three top-level rows plus Team under the expanded Contacts make four.
        assertEquals(Integer.valueOf(4), onEdt(tree::getRowCount));
        click(chooser, msg("JDialogFolderChooser.UseChoosenFolder"));
        JTable table = changeTable();
        assertTrue(table.getColumnName(0).endsWith(" : Team"));
        assertEquals(1, table.getRowCount());
    }
}
