/*
 * Drives the sync preview table through the GUI and checks the files that then arrive on each
 * side. Seven top-level folders are first synced so both sides know them. Then each folder gets
 * changes that match its name: a server document s.txt, a local document l.txt, both, or neither.
 * In the callback that sync(...) runs on the table before "maindialog.start", the test checks rows
 * and filters, picks a direction per row by combo box or right-click menu, and finally compares
 * which s.txt and l.txt exist where. The helpers find a folder's row and its TLFChanges cell
 * value.
 */
package de.velledor.briefcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.velledor.briefcase.gui.Command;
import de.velledor.briefcase.gui.TLFChanges;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;

import org.junit.Test;

public class PreviewTableTest extends BriefcaseTestSupport {

    /**
     * One row per top level folder with its counts; the filters hide rows with changes for one
     * side only; the direction chosen per row (combo box, or the right-click menu for several rows)
     * decides what is transferred.
     */
    @Test
    public void rowsFiltersAndChosenDirections() throws Exception {
        // Each name is one case: All, Local, Remote and Skip change on both sides, Up only
        // locally, Down only on the server, Quiet nowhere.
        String[] dirs = {"All", "Local", "Remote", "Skip", "Up", "Down", "Quiet"};
        for (String dir : dirs) {
            new File(serverDir, dir).mkdir();
        }
        // The empty folders are synced first, so the later changes are the only differences the
        // preview shows.
        sync();
        for (String dir : new String[] {"All", "Local", "Remote", "Skip", "Down"}) {
            write(new File(serverDir, dir + "/s.txt"), "server");
        }
        for (String dir : new String[] {"All", "Local", "Remote", "Skip", "Up"}) {
            write(new File(localDir, dir + "/l.txt"), "local");
        }
        sync(table -> {
            // Seven rows means Quiet is listed too, though it has no changes.
            assertEquals(7, table.getRowCount());
            assertEquals("1 document(s) will be sent to the server\n1 document(s) will be downloaded from the server",
                    changes(table, "All").getInfo());
            assertEquals(Command.INFO, changes(table, "Quiet").getSelectedCommand());
            JCheckBox server = find(JCheckBox.class, b -> b.getText().equals(Messages.getString("maindialog.updatebscw")));
            JCheckBox local = find(JCheckBox.class, b -> b.getText().equals(Messages.getString("maindialog.updatelocal")));
            // The server checkbox hides the row with local changes only (Up), so 7 rows become 6;
            // clicking it again restores them.
            server.doClick();
            assertEquals(6, table.getRowCount());
            assertTrue(rowShown(table, "Down") && !rowShown(table, "Up"));
            server.doClick();
            // The local checkbox hides the row with server changes only (Down).
            local.doClick();
            assertFalse(rowShown(table, "Down"));
            local.doClick();
            choose(table, "Local", Command.LOCAL);
            choose(table, "Remote", Command.REMOTE);
            choose(table, "Skip", Command.SKIP);
            table.setRowSelectionInterval(row(table, "Up"), row(table, "Up"));
            table.addRowSelectionInterval(row(table, "Down"), row(table, "Down"));
            // A right-button press with popupTrigger true at (5,5) opens the context menu for both
            // selected rows.
            table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, true, MouseEvent.BUTTON3));
            JPopupMenu menu = null;
            // The popup may sit in any window, so every window is searched for a visible one and
            // the first match is kept.
            for (Window w : Window.getWindows()) {
                menu = menu != null ? menu : find(w, JPopupMenu.class, JPopupMenu::isVisible);
            }
            assertFalse(find(menu, JMenuItem.class, i -> i.getText().equals(Messages.getString("command.sync_up"))).isEnabled());
            JMenuItem skip = find(menu, JMenuItem.class, i -> i.getText().equals(Messages.getString("command.sync_noaction")));
            skip.doClick();
        }, "maindialog.start");
        // Columns: folder, whether s.txt reached the local side, whether l.txt reached the server.
        // For example, Local with Command.LOCAL gets s.txt downloaded while l.txt stays off the
        // server; Up and Down, skipped by the menu, move nothing.
        String[][] expected = {{"All", "true", "true"}, {"Local", "true", "false"}, {"Remote", "false", "true"},
            {"Skip", "false", "false"}, {"Up", "false", "false"}, {"Down", "false", "false"}};
        for (String[] e : expected) {
            assertEquals(e[0], e[1], "" + new File(localDir, e[0] + "/s.txt").exists());
            assertEquals(e[0], e[2], "" + new File(serverDir, e[0] + "/l.txt").exists());
        }
    }

    /**
     * Column 1 holds the row's TLFChanges, whose info text and selected command the test reads.
     */
    private static TLFChanges changes(JTable table, String dir) {
        return (TLFChanges) table.getValueAt(row(table, dir), 1);
    }

    /**
     * row(...) fails with an AssertionError when the folder has no visible row, which is reported
     * here as false.
     */
    private static boolean rowShown(JTable table, String dir) {
        try {
            return row(table, dir) >= 0;
        } catch (AssertionError e) {
            return false;
        }
    }

    /** Picks the command in the row's combo box, as a user does. */
    private static void choose(JTable table, String dir, Command command) {
        int row = row(table, dir);
        table.setRowSelectionInterval(row, row);
        table.editCellAt(row, 1);
        ((JComboBox<?>) table.getEditorComponent()).setSelectedItem(command);
        // Stopping the edit commits the combo box choice to the table; otherwise it would stay in
        // the open editor.
        table.getCellEditor().stopCellEditing();
    }
}
