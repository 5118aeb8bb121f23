package de.velledor.syncapplet.lightweightoutlookobjects;

import com.moyosoft.connector.ms.outlook.appointment.OutlookAppointment;

import de.velledor.syncapplet.OutlookSyncApplet;

import java.util.Date;

/**
 * Holds lightweight Outlook appointment objects
 */
public class LwOutlookAppointment extends LwOutlookItem {

    private String subject;
    private Date start;
    private boolean allDayEvent;

    /**
     * Copies the few fields needed for listing and comparing, then releases the COM object, so
     * this wrapper keeps no live Outlook reference.
     */
    public LwOutlookAppointment(OutlookAppointment appointment) {
        outlookItemID = appointment.getItemId();
        lastModificationTime = appointment.getLastModificationTime();
        subject = appointment.getSubject();
        start = appointment.getStart();
        allDayEvent = appointment.isAllDayEvent();
        appointment.getDispatch().dispose();
    }

    /**
     * returns the corresponding outlook appointment
     */
    public OutlookAppointment getItem() {
        // Looks the item up again by its stored ID on every call, so this returns Outlook's
        // current state, not the cached fields.
        return (OutlookAppointment) OutlookSyncApplet.getOutlookconnection().
                getOutlook().getItem(outlookItemID);
    }

    /**
     * @return true if this is an All Day Event, otherwise false
     */
    public boolean isAllDayEvent() {
        return allDayEvent;
    }

    /**
     * @return the start of the appointment
     */
    public Date getStart() {
        return start;
    }

    /**
     * @return the subject for the appointment
     */
    public String getSubject() {
        return subject;
    }
}
