/*
 * Maps each create and update request to the appointment-specific command for the given sync item.
 * Callers working through AbstractCommandFactory therefore get appointment behaviour without
 * naming the concrete classes. The recurrence-conflict command is the same class the contact
 * factory returns.
 */
package de.velledor.syncapplet.controller.commands;

import de.velledor.syncapplet.syncstatemodel.SyncItem;

public class ConcreteAppointmentCommandFactory extends AbstractCommandFactory{

    @Override
    public CommandCreateBSObject getCommandCreateBSObject(SyncItem syncItem){
        return new CommandCreateBSAppointment(syncItem);
    }

    @Override
    public CommandCreateOLObject getCommandCreateOLObject(SyncItem syncItem){
        return new CommandCreateOLAppointment(syncItem);
    }

    @Override
    public CommandUpdateBSObject getCommandUpdateBSObject(SyncItem syncItem){
        return new CommandUpdateBSAppointment(syncItem);
    }

    @Override
    public CommandUpdateOLObject getCommandUpdateOLObject(SyncItem syncItem){
        return new CommandUpdateOLAppointment(syncItem);
    }

    @Override
    public CommandConflictRecurrence getCommandConflictRecurrence(SyncItem syncItem){
        return new CommandConflictRecurrence(syncItem);
    }
}
