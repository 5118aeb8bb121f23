/*
 * Stands in for the commercial Windows Outlook connector (own code, written from the sync
 * applet's calls): how an appointment repeats. The pattern is bound to its appointment and
 * kept in the appointment's Recurrence.* keys until the appointment's save(). Its start and end
 * times are the appointment's Start and End; as in Outlook, save() moves the start to the first
 * occurrence on or after it (firstOccurrence), keeping the duration.
 */
package com.moyosoft.connector.ms.outlook.recurrence;

import com.moyosoft.connector.ms.outlook.OutlookStore;
import com.moyosoft.connector.ms.outlook.appointment.OutlookAppointment;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class RecurrencePattern {
    public static final String PREFIX = "Recurrence.";

    private final OutlookAppointment appointment;
    private final Properties values;

    /** A new pattern repeats weekly, on the start's weekday, with no end. */
    public RecurrencePattern(OutlookAppointment appointment, Properties values) {
        this.appointment = appointment;
        this.values = values;
        if (!appointment.isRecurring()) {
            set("Type", RecurrenceType.RECURS_WEEKLY);
            set("Interval", 1);
            if (appointment.getStart() != null) {
                Calendar start = Calendar.getInstance();
                start.setTime(appointment.getStart());
                set("DayOfWeekMask", 1 << (start.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY));
            }
            set("NoEndDate", true);
        }
    }

    private void set(String key, Object value) {
        OutlookStore.set(values, PREFIX + key, value);
    }

    private int getInt(String key) {
        return OutlookStore.getInt(values, PREFIX + key);
    }

    public RecurrenceType getRecurrenceType() {
        return RecurrenceType.valueOf(OutlookStore.get(values, PREFIX + "Type").trim());
    }

    public void setRecurrenceType(RecurrenceType value) {
        set("Type", value);
    }

    /** As many as the comma-separated dates in Recurrence.Exceptions */
    public ExceptionsCollection getExceptions() {
        int count = 0;
        for (String date : OutlookStore.get(values, PREFIX + "Exceptions").split(",")) {
            count += date.trim().length() > 0 ? 1 : 0;
        }
        return new ExceptionsCollection(count);
    }

    public int getInterval() { return getInt("Interval"); }
    public void setInterval(int value) { set("Interval", value); }

    /** SU=1, MO=2, TU=4, WE=8, TH=16, FR=32, SA=64 */
    public int getDayOfWeekMask() { return getInt("DayOfWeekMask"); }
    public void setDayOfWeekMask(int value) { set("DayOfWeekMask", value); }

    public int getDayOfMonth() { return getInt("DayOfMonth"); }
    public void setDayOfMonth(int value) { set("DayOfMonth", value); }

    /** 1 to 4, 5 for the last */
    public int getInstance() { return getInt("Instance"); }
    public void setInstance(int value) { set("Instance", value); }

    public int getMonthOfYear() { return getInt("MonthOfYear"); }
    public void setMonthOfYear(int value) { set("MonthOfYear", value); }

    public boolean hasNoEndDate() {
        return Boolean.parseBoolean(OutlookStore.get(values, PREFIX + "NoEndDate").trim());
    }

    public void setHasNoEndDate(boolean value) {
        set("NoEndDate", value);
        if (value) {
            set("Occurrences", null);
            set("PatternEndDate", null);
        }
    }

    /** 0 unless the pattern ends after a number of occurrences */
    public int getOccurrences() {
        return getInt("Occurrences");
    }

    public void setOccurrences(int value) {
        set("NoEndDate", false);
        set("Occurrences", value);
        set("PatternEndDate", null);
    }

    public Date getPatternEndDate() {
        return OutlookStore.getDate(values, PREFIX + "PatternEndDate");
    }

    public void setPatternEndDate(Date value) {
        set("NoEndDate", false);
        set("Occurrences", null);
        set("PatternEndDate", value);
    }

    /** Moves the appointment's start, keeping its duration. */
    public void setStartTime(Date start) {
        Date oldStart = appointment.getStart();
        Date oldEnd = appointment.getEnd();
        long duration = oldStart == null || oldEnd == null ? 0 : oldEnd.getTime() - oldStart.getTime();
        appointment.setStart(start);
        appointment.setEnd(new Date(start.getTime() + duration));
    }

    /**
     * The first day on or after start (at start's time of day) that the pattern's type, day mask,
     * day of month, instance and month allow; start itself when none does within four years.
     */
    public Date firstOccurrence(Date start) {
        Calendar day = Calendar.getInstance();
        day.setTime(start);
        for (int i = 0; i <= 4 * 366; i++, day.add(Calendar.DAY_OF_MONTH, 1)) {
            if (occursOn(day)) {
                return day.getTime();
            }
        }
        return start;
    }

    private boolean occursOn(Calendar day) {
        boolean inMonth = day.get(Calendar.MONTH) + 1 == getMonthOfYear();
        boolean onDayOfMonth = day.get(Calendar.DAY_OF_MONTH)
                == Math.min(getDayOfMonth(), day.getActualMaximum(Calendar.DAY_OF_MONTH));
        switch (getRecurrenceType()) {
        case RECURS_WEEKLY: return inMask(day);
        case RECURS_MONTHLY: return onDayOfMonth;
        case RECURS_MONTH_NTH: return inMask(day) && isInstance(day);
        case RECURS_YEARLY: return inMonth && onDayOfMonth;
        case RECURS_YEAR_NTH: return inMonth && inMask(day) && isInstance(day);
        default: return true;
        }
    }

    private boolean inMask(Calendar day) {
        return (getDayOfWeekMask() & 1 << (day.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY)) != 0;
    }

    /** Whether day is the Instance-th day of its month in the day mask (5: the last one). */
    private boolean isInstance(Calendar day) {
        Calendar other = (Calendar) day.clone();
        int before = 0, after = 0;
        for (int d = 1; d <= day.getActualMaximum(Calendar.DAY_OF_MONTH); d++) {
            other.set(Calendar.DAY_OF_MONTH, d);
            if (inMask(other)) {
                before += d < day.get(Calendar.DAY_OF_MONTH) ? 1 : 0;
                after += d > day.get(Calendar.DAY_OF_MONTH) ? 1 : 0;
            }
        }
        return getInstance() == 5 ? after == 0 : before + 1 == getInstance();
    }

    public void setEndTime(Date end) {
        appointment.setEnd(end);
    }

    /** Sets the appointment's end to its start plus the given minutes. */
    public void setDuration(int minutes) {
        appointment.setEnd(new Date(appointment.getStart().getTime() + minutes * 60000L));
    }

    @Override
    public String toString() {
        Map<String, String> pattern = new TreeMap<String, String>();
        for (String key : values.stringPropertyNames()) {
            if (key.startsWith(PREFIX)) {
                pattern.put(key.substring(PREFIX.length()), values.getProperty(key));
            }
        }
        return "RecurrencePattern" + pattern;
    }
}
