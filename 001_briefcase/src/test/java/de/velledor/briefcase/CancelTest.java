package de.velledor.briefcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;

import javax.swing.JButton;

import org.junit.Test;

public class CancelTest extends BriefcaseTestSupport {

    /**
     * Cancel before Start changes nothing and keeps no state; Cancel while the changes are made stops
     * the run, says so in the log table and keeps the state, which the next sync takes up to finish.
     */
    @Test
    public void cancelBeforeAndDuringRun() throws Exception {
        File docs = new File(localDir, "Docs");
        new File(serverDir, "Docs").mkdir();
        sync();
        for (int i = 0; i < 5; i++) {
            write(new File(serverDir, "Docs/f" + i + ".txt"), "f" + i);
        }
        // Cancel is pressed instead of Start: no document may reach the local folder, and no new
        // base state may be left for a later sync to take up.
        sync(null, "maindialog.cancel");
        assertEquals(0, docs.list().length);
        assertFalse(new File(localDir, "_bcNewBaseState.log").exists());

        // Start is pressed only when the callback returns, so the callback waits here until the
        // helper thread holds the server monitor; otherwise the run could end before Cancel.
        Semaphore held = new Semaphore(0);
        List<String> log = sync(table -> {
            new Thread(() -> {
                // the server answers nothing while its monitor is held, so the run waits in its first download
                synchronized (server) {
                    held.release();
                    try {
                        // Cancel waits until some thread is inside downloadFile, so it lands
                        // during the changes, not before they begin.
                        waitFor(() -> Thread.getAllStackTraces().values().stream().anyMatch(s -> Arrays.toString(s).contains("downloadFile")));
                        // The click is made on the event dispatch thread, as Swing requires.
                        onEdt(() -> find(JButton.class, b -> b.getText().equals(Messages.getString("maindialog.cancel"))).doClick());
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            }).start();
            held.acquireUninterruptibly();
        }, "maindialog.start");
        String cancelled = Messages.getString("warning.synccancelled");
        assertTrue(log.toString(), log.contains(cancelled + ": " + cancelled));
        // The held monitor stops the run before all five documents arrive.
        assertTrue(docs.list().length < 5);
        // The kept new base state is what lets the next sync finish the cancelled run.
        assertTrue(new File(localDir, "_bcNewBaseState.log").exists());

        log = sync();
        assertEquals(5, docs.list().length);
        assertTrue(log.toString(), log.stream().anyMatch(t -> t.startsWith(Messages.getString("info.previoussyncunsuccessful"))));
    }
}
