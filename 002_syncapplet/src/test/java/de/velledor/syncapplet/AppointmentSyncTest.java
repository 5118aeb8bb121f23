package de.velledor.syncapplet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.moyosoft.connector.ms.outlook.OutlookStore;

import de.velledor.syncapplet.controller.commands.Command;
import de.velledor.syncapplet.controller.commands.CommandConflictRecurrence;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Properties;
import java.util.TimeZone;

import javax.swing.JTable;

import org.junit.Test;

/** The appointment jobs (mode UserCalendar), each through the applet's own classes against the server stand-in. */
public class AppointmentSyncTest extends SyncTestSupport {

    private File outlook() {
        return new File(store, "Calendar");
    }

    /** The values of these keys in the item file with that name, space-separated; dates of Outlook items as epoch ms. */
    private static String keys(File dir, String name, String... keys) throws Exception {
        Properties item = OutlookStore.load(fileWith(dir, name));
        // Each value is prefixed with a space; trim removes the first one.
        String values = "";
        for (String key : keys) {
            // matches needs the whole key, so only Outlook's "Start" and "End" are turned into
            // milliseconds. Server dates are compared as stored.
            values += " " + (key.matches("Start|End") ? OutlookStore.getDate(item, key).getTime() : item.getProperty(key));
        }
        return values.trim();
    }

    /** Epoch ms of a time ("yyyy-MM-dd HH:mm") in the zone, "UTC" or null for the local one. */
    private static String ms(String time, String zone) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // The local zone is read at call time, so after TimeZone.setDefault this follows the new
        // zone.
        format.setTimeZone(zone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(zone));
        return "" + format.parse(time).getTime();
    }

    private static String utc(String time) throws Exception {
        return ms(time, "UTC");
    }

    /** A weekly series on the server, on Monday and Wednesday, ten times. */
    private void standup() throws Exception {
        item(calendar, "s", "name", "Standup", "start", utc("2026-12-14 09:00"), "end", utc("2026-12-14 09:15"),
            "recurrences.0.freq", "weekly", "recurrences.0.interv", "1", "recurrences.0.count", "10",
            "recurrences.0.byday.0", "MO", "recurrences.0.byday.1", "WE");
    }

    /** All-day events and series with one rule go both ways; series that can't be converted (or start on no occurrence) are failing recurrence conflicts telling why. */
    @Test
    public void firstSyncConvertsAllDayEventsAndSeries() throws Exception {
        // Outlook's end day is exclusive: 24. to 26. is two days.
        item(outlook(), "h", "Subject", "Holiday", "Start", "2026-12-24", "End", "2026-12-26", "AllDayEvent", "true");
        // Mask 4 becomes byday TU, as asserted below; 15.12.2026 is a Tuesday.
        item(outlook(), "j", "Subject", "Jour fixe", "Start", "2026-12-15 11:00", "End", "2026-12-15 11:30",
            "Recurrence.Type", "RECURS_WEEKLY", "Recurrence.Interval", "2", "Recurrence.DayOfWeekMask", "4", "Recurrence.Occurrences", "6");
        item(outlook(), "m", "Subject", "Monthly", "Start", "2026-12-31 16:00", "End", "2026-12-31 17:00",
            "Recurrence.Type", "RECURS_MONTH_NTH", "Recurrence.DayOfWeekMask", "16", "Recurrence.Instance", "5",
            "Recurrence.Exceptions", "2027-02-25");
        // On the server, the end is the last day: 28. to 30. is three days.
        item(calendar, "t", "name", "Trip", "start", utc("2026-12-28 00:00"), "end", utc("2026-12-30 00:00"), "wholeday", "true");
        standup();
        item(calendar, "c", "name", "Check", "start", utc("2026-12-15 10:00"), "end", utc("2026-12-15 10:10"),
            "recurrences.0.freq", "daily", "recurrences.0.byhour.0", "10");
        // 15.12.2026 is a Tuesday, which is not a day of this Monday and Wednesday series.
        item(calendar, "v", "name", "Review", "start", utc("2026-12-15 14:00"), "end", utc("2026-12-15 15:00"),
            "recurrences.0.freq", "weekly", "recurrences.0.byday.0", "MO", "recurrences.0.byday.1", "WE");
        start("appointments.properties");
        JTable table = chooseFolder("Calendar");
        String[][] conflicts = {{"Monthly", "OutlookAppointmentGotExceptionsNotSupported"}, {"Check", "HourMinuteRuleNotConvertable"}};
        for (String[] conflict : conflicts) {
            Command command = change(table, conflict[0]).getSelectedCommand();
            assertTrue(command instanceof CommandConflictRecurrence && command.alreadyFailed());
            assertTrue(command.getInfo().endsWith(msg("AppointmentConverter." + conflict[1])));
        }
        // Holiday, Jour fixe, Standup and Trip succeed; Monthly, Check and Review fail.
        assertEquals("4 objects synchronized, 3 failed.", execute());
        // Outlook moves a series' start to its first occurrence, so a start on no occurrence is found once it is written
        Command review = change(table, "Review").getSelectedCommand();
        assertTrue(review.alreadyFailed());
        assertTrue(review.getInfo(), review.getInfo().endsWith(msg("AppointmentConverter.TheStartdateOfTheAppointmentIsNotTheFirstOccurence")));
        // Outlook's exclusive end on the 26th becomes the last day, the 25th at 0:00 UTC.
        assertEquals("true " + utc("2026-12-24 00:00") + " " + utc("2026-12-25 00:00"), keys(calendar, "Holiday", "wholeday", "start", "end"));
        // The server's last day, the 30th, becomes Outlook's exclusive end at local midnight of
        // the 31st.
        assertEquals("true " + ms("2026-12-28 00:00", null) + " " + ms("2026-12-31 00:00", null), keys(outlook(), "Trip", "AllDayEvent", "Start", "End"));
        assertEquals("weekly 2 TU 6", keys(calendar, "Jour fixe", "recurrences.0.freq", "recurrences.0.interv", "recurrences.0.byday.0", "recurrences.0.count"));
        // Mask 10 is Monday (2) plus Wednesday (8), as the byday MO and WE of standup give.
        assertEquals("RECURS_WEEKLY 1 10 10", keys(outlook(), "Standup", "Recurrence.Type", "Recurrence.Interval", "Recurrence.DayOfWeekMask", "Recurrence.Occurrences"));
        assertEquals("[Check, Holiday, Jour fixe, Review, Standup, Trip]", values(calendar, "name"));
        // Monthly stays in Outlook only; the written Review is not kept there.
        assertEquals("[Holiday, Jour fixe, Monthly, Standup, Trip]", values(outlook(), "Subject"));
    }

    /** A contact in the calendar folder can't be read as an appointment: its row fails, the others run to the end. */
    @Test
    public void contactInCalendarFails() throws Exception {
        item(outlook(), "e", "class", "contact", "LastName", "Evans");
        item(outlook(), "d", "Subject", "Dentist", "Start", "2026-12-18 08:00", "End", "2026-12-18 08:45");
        start("appointments.properties");
        chooseFolder("Calendar");
        assertEquals("1 objects synchronized, 1 failed.", execute());
        assertEquals("[Dentist]", values(calendar, "name"));
    }

    /**
     * Updates go both ways: a floating time stays floating on the server, and is read at the same
     * wall-clock time in another time zone; a series changed on the server is changed in Outlook,
     * its trial copy gone.
     */
    @Test
    public void updatesKeepFloatingTimesAndSeries() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            item(calendar, "r", "name", "Run", "start", utc("2026-12-17 07:00"), "end", utc("2026-12-17 08:00"), "tzid", "FLOATING");
            standup();
            firstSync("appointments.properties", "Calendar");
            // (?s) lets the dot cross lines. The tempered group stops at the end of Run's
            // syncitem, so another item's floating flag cannot match.
            assertTrue(syncFile().matches("(?s).*<name>Run</name>((?!</syncitem>).)*<floating>true</floating>.*"));
            // The first sync writes the instant the server sent, 07:00 UTC.
            assertEquals(utc("2026-12-17 07:00"), keys(outlook(), "Run", "Start"));
            edit(outlook(), "Run", "Start=2026-12-17 07:30\nEnd=2026-12-17 08:30");
            edit(calendar, "Standup", "recurrences.0.count=12");
            start("appointments.properties");
            changeTable();
            assertEquals("2 objects synchronized, 0 failed.", execute());
            // A floating time is sent as wall-clock text without a zone.
            assertEquals("FLOATING 2026-12-17T07:30:00.000 2026-12-17T08:30:00.000", keys(calendar, "Run", "tzid", "start", "end"));
            assertEquals("12", keys(outlook(), "Standup", "Recurrence.Occurrences"));
            assertEquals("[Run, Standup]", values(outlook(), "Subject"));
            // The changed series is updated in place, so nothing lands in Deleted Items.
            assertEquals("[]", values(new File(store, "Deleted Items"), "Subject"));
            closeApplet();
            // A new default zone with a fresh store and home folder makes this another first sync,
            // read in New York.
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            store = new File(tmp.getRoot(), "outlook-ny");
            System.setProperty("outlook.store", store.getPath());
            OutlookStore.open();
            System.setProperty("user.home", tmp.newFolder("home-ny").getPath());
            firstSync("appointments.properties", "Calendar");
            // The same wall-clock 07:30, now in New York time.
            assertEquals(ms("2026-12-17 07:30", null), keys(outlook(), "Run", "Start"));
        } finally {
            // Restored in finally so that a failed assertion does not leave other tests in Berlin
            // or New York time.
            TimeZone.setDefault(zone);
        }
    }
}
