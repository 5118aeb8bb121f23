/*
 * Stands in for the commercial Windows Outlook connector (own code, written from the sync
 * applet's calls): an appointment. Unset texts read as "", and setting null unsets them; the
 * recurrence is kept in the item's Recurrence.* keys.
 */
package com.moyosoft.connector.ms.outlook.appointment;

import com.moyosoft.connector.ms.outlook.item.ImportanceType;
import com.moyosoft.connector.ms.outlook.item.OutlookItem;
import com.moyosoft.connector.ms.outlook.recurrence.RecurrencePattern;

import java.io.File;
import java.util.Date;
import java.util.Properties;

public class OutlookAppointment extends OutlookItem {

    public OutlookAppointment(File folder, File file, Properties values) {
        super(folder, file, values, "appointment");
    }

    /** A stored copy in the same folder, with an id of its own. */
    public OutlookItem copy() {
        OutlookAppointment copy = new OutlookAppointment(folder, null, (Properties) values.clone());
        copy.save();
        return copy;
    }

    /** As Outlook does, a recurring appointment's start moves to its pattern's first occurrence. */
    public void save() {
        if (isRecurring() && getStart() != null) {
            RecurrencePattern pattern = getRecurrencePattern();
            pattern.setStartTime(pattern.firstOccurrence(getStart()));
        }
        super.save();
    }

    public boolean isRecurring() {
        return values.containsKey(RecurrencePattern.PREFIX + "Type");
    }

    /** The item's pattern; an item without one gets a weekly one and so becomes recurring. */
    public RecurrencePattern getRecurrencePattern() {
        return new RecurrencePattern(this, values);
    }

    public void clearRecurrencePattern() {
        for (String key : values.stringPropertyNames()) {
            if (key.startsWith(RecurrencePattern.PREFIX)) {
                values.remove(key);
            }
        }
    }

    /** NORMAL when unset */
    public ImportanceType getImportance() {
        String value = get("Importance").trim();
        return value.length() == 0 ? ImportanceType.NORMAL : ImportanceType.valueOf(value);
    }

    public void setImportance(ImportanceType value) { set("Importance", value); }

    public boolean isAllDayEvent() { return Boolean.parseBoolean(get("AllDayEvent").trim()); }
    public void setAllDayEvent(boolean value) { set("AllDayEvent", value); }

    public Date getStart() { return getDate("Start"); }
    public void setStart(Date value) { set("Start", value); }

    public Date getEnd() { return getDate("End"); }
    public void setEnd(Date value) { set("End", value); }

    public String getSubject() { return get("Subject"); }
    public void setSubject(String value) { set("Subject", value); }

    public String getLocation() { return get("Location"); }
    public void setLocation(String value) { set("Location", value); }

    public String getBody() { return get("Body"); }
    public void setBody(String value) { set("Body", value); }

    public String getCategories() { return get("Categories"); }
    public void setCategories(String value) { set("Categories", value); }
}
