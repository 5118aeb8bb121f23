/*
 * Drives contact synchronization through the applet from both sides: each test seeds items in the
 * Outlook Contacts folder and on the server, mostly runs a first sync, then edits or deletes item
 * files, starts the applet again and works its change table. The checks cover the result line, the
 * items left on each side, the progress bar, the info panel and the sync file. Seeding, starting
 * and clicking come from inherited helpers; get and info read back one item property and the info
 * panel text.
 */
package de.velledor.syncapplet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.moyosoft.connector.ms.outlook.OutlookStore;

import de.velledor.syncapplet.controller.commands.CommandConflict;

import java.awt.Window;
import java.io.File;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;

import org.junit.Test;

/** The contact jobs, each through the applet's own classes against the server stand-in. */
public class ContactSyncTest extends SyncTestSupport {

    private File outlook() {
        return new File(store, "Contacts");
    }

    /**
     * Loads the item file found by name in either folder and returns one property, null when that
     * key is unset.
     */
    private String get(File dir, String name, String key) throws Exception {
        return OutlookStore.load(fileWith(dir, name)).getProperty(key);
    }

    /** Items on one side only are created on the other; progress bar, result counts and sync file follow. */
    @Test
    public void firstSyncCreatesBothWays() throws Exception {
        item(outlook(), "a", "FirstName", "Ann", "LastName", "Adams");
        item(outlook(), "b", "LastName", "Baker", "Email1Address", "b@example.org");
        item(contacts, "c", "surname", "Cole", "phone", "123");
        item(contacts, "d", "surname", "Dean");
        start("contacts.properties");
        // One row for each of the four contacts, since each exists on one side only.
        assertEquals(4, chooseFolder("Contacts").getRowCount());
        assertEquals("4 objects synchronized, 0 failed.", execute());
        JProgressBar bar = Synchronizer.mainDialog.getJProgressBarSyncProgress();
        assertEquals(4, bar.getMaximum());
        assertEquals(4, bar.getValue());
        assertEquals("[Adams, Baker, Cole, Dean]", values(contacts, "surname"));
        assertEquals("[Adams, Baker, Cole, Dean]", values(outlook(), "LastName"));
        // Field mapping in both directions: Outlook Email1Address arrives as server "mail", and
        // server "phone" arrives as Outlook BusinessTelephoneNumber.
        assertEquals("b@example.org", get(contacts, "Baker", "mail"));
        assertEquals("123", get(outlook(), "Cole", "BusinessTelephoneNumber"));
        // Splitting on each id pair gives one more piece than there are pairs: four linked
        // contacts give 5 pieces, each pair being a numeric server id and a 16-digit hex Outlook
        // id.
        assertEquals(5, syncFile().split("<bscwid>\\d+</bscwid>\\s*<outlookid>[0-9A-F]{16}<").length);
    }

    /** A change goes to the other side; a change on both sides is a failing conflict until the user picks a side. */
    @Test
    public void updatesAndConflict() throws Exception {
        item(outlook(), "a", "LastName", "Adams");
        item(outlook(), "b", "LastName", "Baker");
        item(outlook(), "c", "LastName", "Cole");
        firstSync("contacts.properties", "Contacts");
        edit(outlook(), "Adams", "JobTitle=Chief");
        edit(contacts, "Baker", "title=Cook");
        // Cole is changed on both sides, which makes its row a conflict.
        edit(outlook(), "Cole", "JobTitle=Outlook");
        edit(contacts, "Cole", "title=Server");
        start("contacts.properties");
        JTable table = changeTable();
        assertTrue(change(table, "Cole").getSelectedCommand() instanceof CommandConflict);
        assertTrue(change(table, "Cole").getSelectedCommand().alreadyFailed());
        // Picking the update of the server contact resolves the conflict in Outlook's favour,
        // checked by Cole's title "Outlook" below.
        choose(table, "Cole", msg("CommandUpdateBSContact.UpdateBSContact"));
        assertEquals("3 objects synchronized, 0 failed.", execute());
        assertEquals("Chief", get(contacts, "Adams", "title"));
        assertEquals("Cook", get(outlook(), "Baker", "JobTitle"));
        assertEquals("Outlook", get(contacts, "Cole", "title"));
    }

    /** Deleted on one side: deleted on the other, or re-created for the rows chosen in the multi-selection popup. */
    @Test
    public void deletionsEitherWay() throws Exception {
        item(outlook(), "a", "LastName", "Adams");
        item(outlook(), "b", "LastName", "Baker");
        item(outlook(), "c", "LastName", "Cole");
        item(contacts, "d", "surname", "Dean");
        firstSync("contacts.properties", "Contacts");
        // Removing the item files deletes Adams, Baker and Cole in Outlook and Dean on the server.
        for (String name : new String[] {"Adams", "Baker", "Cole"}) {
            assertTrue(fileWith(outlook(), name).delete());
        }
        assertTrue(fileWith(contacts, "Dean").delete());
        start("contacts.properties");
        // Baker and Cole are switched to re-creation in Outlook, so only Adams is deleted on the
        // server and Dean goes to Outlook's Deleted Items.
        popup(changeTable(), msg("CommandCreateOLContact.CreateOLContact"), "Baker", "Cole");
        assertEquals("4 objects synchronized, 0 failed.", execute());
        assertEquals("[Baker, Cole]", values(contacts, "surname"));
        assertEquals("[Baker, Cole]", values(outlook(), "LastName"));
        assertEquals("[Dean]", values(new File(store, "Deleted Items"), "LastName"));
    }

    /** Without action_addct and action_deleteObj, and without mayEdit or mayCut on an item, those rows fail. */
    @Test
    public void permissionsMakeRowsFail() throws Exception {
        // Baker may not be cut and Cole may not be edited on the server, so Baker's Outlook
        // deletion and Cole's Outlook edit below get rows that cannot run.
        item(contacts, "b", "surname", "Baker", "mayCut", "false");
        item(contacts, "c", "surname", "Cole", "mayEdit", "false");
        firstSync("contacts.properties", "Contacts");
        assertTrue(fileWith(outlook(), "Baker").delete());
        edit(outlook(), "Cole", "JobTitle=Boss");
        item(outlook(), "e", "LastName", "Evans");
        // With action_addct and action_deleteObj off, Evans, new in Outlook, cannot be added
        // either, giving three rows that have failed before anything is executed.
        start("contacts.properties", "action_addct=false", "action_deleteObj=false");
        JTable table = changeTable();
        for (String name : new String[] {"Baker", "Cole", "Evans"}) {
            assertTrue(name, change(table, name).getSelectedCommand().alreadyFailed());
        }
        assertEquals("0 objects synchronized, 3 failed.", execute());
        assertEquals("[Baker, Cole]", values(contacts, "surname"));
        // Cole's refused edit leaves no title on the server.
        assertNull(get(contacts, "Cole", "title"));
    }

    /** A delete the server refuses (no mayCut, while action_deleteObj allows deleting) counts as failed. */
    @Test
    public void refusedDeleteFails() throws Exception {
        item(contacts, "b", "surname", "Baker", "mayCut", "false");
        firstSync("contacts.properties", "Contacts");
        assertTrue(fileWith(outlook(), "Baker").delete());
        // Here action_deleteObj is left at its default, and Baker still survives the run.
        start("contacts.properties");
        changeTable();
        assertEquals("0 objects synchronized, 1 failed.", execute());
        assertEquals("[Baker]", values(contacts, "surname"));
    }

    /** Each filter hides its rows, and OK leaves hidden rows undone; the info field counts rows or tells the selected one. */
    @Test
    public void filtersAndInfoField() throws Exception {
        item(outlook(), "a", "LastName", "Adams");
        item(outlook(), "b", "LastName", "Baker");
        item(outlook(), "d", "LastName", "Dean");
        firstSync("contacts.properties", "Contacts");
        // Sets up one row of each kind: Adams updated in Outlook, Cole new on the server, Baker
        // deleted on the server, Dean deleted in Outlook.
        edit(outlook(), "Adams", "JobTitle=Chief");
        item(contacts, "c", "surname", "Cole");
        assertTrue(fileWith(contacts, "Baker").delete());
        assertTrue(fileWith(outlook(), "Dean").delete());
        start("contacts.properties");
        JTable table = changeTable();
        assertEquals("4 objects need an action, 4 of them are shown.", info());
        List<JCheckBox> boxes = onEdt(() -> all(Synchronizer.mainDialog, JCheckBox.class));
        // in the order the dialog shows them: add/update on the server, in Outlook, delete in Outlook, on the server
        String[] hidden = {"Adams", "Cole", "Baker", "Dean"};
        // Unchecking one box at a time hides only that box's row, leaving 3 of 4 shown; every box
        // but the last is checked again, so Dean's row stays hidden when OK is pressed.
        for (int i = 0; i < 4; i++) {
            JCheckBox box = boxes.get(i);
            onEdt(() -> {
                box.setSelected(false);
                return null;
            });
            assertEquals(3, table.getRowCount());
            assertNull(hidden[i], change(table, hidden[i]));
            assertEquals("4 objects need an action, 3 of them are shown.", info());
            if (i < 3) {
                onEdt(() -> {
                    box.setSelected(true);
                    return null;
                });
            }
        }
        int adams = row(table, "Adams");
        onEdt(() -> {
            table.setRowSelectionInterval(adams, adams);
            return null;
        });
        // With a row selected the panel names its command and contact instead of counting rows;
        // whitespace runs are collapsed so the check does not depend on how the label spaces its
        // text.
        assertEquals(msg("CommandUpdateBSContact.UpdateBSContact") + ": Adams", info().replaceAll("\\s+", " "));
        assertEquals("3 objects synchronized, 0 failed.", execute());
        // Dean is still on the server because its hidden delete row was left undone, while Baker's
        // shown delete ran.
        assertEquals("[Adams, Cole, Dean]", values(contacts, "surname"));
    }

    /** Nothing changed since the last sync: a notice, the sync file written again, and the applet closes. */
    @Test
    public void nothingToDo() throws Exception {
        item(outlook(), "a", "LastName", "Adams");
        firstSync("contacts.properties", "Contacts");
        String before = syncFile();
        start("contacts.properties");
        Window notice = window(JDialog.class, msg("Synchronizer.NothingToDoText"));
        // No exit status while the notice is open; it becomes 0 only after OK.
        assertNull(exitStatus);
        click(notice, "OK");
        assertEquals(Integer.valueOf(0), waitFor(() -> exitStatus));
        assertNotEquals(before, syncFile());
        // Blanking the lastsync elements makes the two files equal, so the rewrite changed nothing
        // but that stamp.
        assertEquals(before.replaceAll("<lastsync>.*</lastsync>", ""), syncFile().replaceAll("<lastsync>.*</lastsync>", ""));
    }

    /**
     * Finds the panel whose titled border carries the info title and returns the text of its first
     * component, which must be a JLabel; null when no such panel exists.
     */
    private static String info() throws Exception {
        return onEdt(() -> {
            for (JPanel p : all(Synchronizer.mainDialog, JPanel.class)) {
                if (p.getBorder() instanceof TitledBorder
                    && ((TitledBorder) p.getBorder()).getTitle().equals(msg("MainDialog.InfoAboutSelectedChange"))) {
                    return ((JLabel) p.getComponent(0)).getText();
                }
            }
            return null;
        });
    }
}
