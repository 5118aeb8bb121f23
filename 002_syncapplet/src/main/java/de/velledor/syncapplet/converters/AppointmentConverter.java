package de.velledor.syncapplet.converters;

import com.moyosoft.connector.com.ComponentObjectModelException;
import com.moyosoft.connector.ms.outlook.appointment.OutlookAppointment;
import com.moyosoft.connector.ms.outlook.folder.FolderType;
import com.moyosoft.connector.ms.outlook.folder.OutlookFolder;
import com.moyosoft.connector.ms.outlook.item.ImportanceType;
import com.moyosoft.connector.ms.outlook.item.ItemType;
import com.moyosoft.connector.ms.outlook.item.OutlookItemID;
import com.moyosoft.connector.ms.outlook.recurrence.RecurrencePattern;
import com.moyosoft.connector.ms.outlook.recurrence.RecurrenceType;

import de.velledor.client.exceptions.ClientException;
import de.velledor.client.objects.BSCWAppointment;
import de.velledor.client.objects.BSCWAppointmentRule;
import de.velledor.client.util.Log;
import de.velledor.syncapplet.OutlookSyncApplet;
import de.velledor.syncapplet.lightweightoutlookobjects.LwOutlookAppointment;
import de.velledor.syncapplet.resource.Messages;
import de.velledor.syncapplet.userinterface.errordisplay.ErrorWindow;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import org.apache.xmlrpc.util.AdvancedDate;

public class AppointmentConverter extends Converter
{
	private static final String CLASSNAME=AppointmentConverter.class.getName();

    private static final int ONE_DAY_IN_MINUTES=1440;
    private static final int ONE_DAY_IN_MILLISECONDS=24*60*60*1000;
    
    
    public static final int NO_RECURRENCES=0;
    public static final int RECURRENCES_NO_EXCEPTIONS=1;
    public static final int RECURRENCES_WITH_EXCEPTIONS=2;
    
    
    //enable/disable support of recurring appointments from Outlook
    //0=NO_RECURRENCES
    //1=supports only those of recurrences where no individual appointments have changed or been deleted
    //2=supports all recurrences
    public static final int MODE=RECURRENCES_NO_EXCEPTIONS; 
    
    public AppointmentConverter()
    {
		super();
    }
    
    /** creates a new BSCWAppointment from the given Outlook appointment and returns it
     * 
     * @param lwappointment the Outlook appointment to convert
     * @param shouldBeFloating whether the BSCW appointment should get floating dates
     * @return a new BSCWappointment or null on error
     */
    public static BSCWAppointment createBSCWAppointmentFromOutlookAppointment(LwOutlookAppointment lwappointment, boolean shouldBeFloating)
    {
    	BSCWAppointment newappointment = null;

		try {
			newappointment = new BSCWAppointment(lwappointment.getSubject(),null);
		} catch (ComponentObjectModelException e) {
			new ErrorWindow(new ClientException(
					"Component Object Model Exception - Unable to communicate with Outlook\n\n" + e.getMessage(),
					e, ErrorWindow.CRITICAL));
			
		}
    	
    	return writeBSCWAppointmentFromOutlookAppointment(lwappointment,newappointment,shouldBeFloating,false);
    }

    /** updates the given existing BSCWAppointment from the given Outlook-Appointment and returns this appointment with updated information. 
     * 
     * @param lwappointment
     * @param bscwappointment
     * @return the updated given bscwappointment.
     */
    public static BSCWAppointment updateBSCWAppointmentFromOutlookAppointment(LwOutlookAppointment lwappointment, BSCWAppointment bscwappointment)
    {
    	return writeBSCWAppointmentFromOutlookAppointment(lwappointment,bscwappointment,bscwappointment.isFloating(),true);
    }

    private static BSCWAppointment writeBSCWAppointmentFromOutlookAppointment(LwOutlookAppointment lwappointment, BSCWAppointment bscwappointment,
    		boolean shouldBeFloating, boolean update)
    {
		Log.log(CLASSNAME, "Outlook->BSCW: shouldBeFloating=" + shouldBeFloating + " update=" + update);
		OutlookAppointment appointment=lwappointment.getItem();

    	// A null target means creating the BSCW object failed. The error has already been shown,
    	// so null is returned.
    	if (bscwappointment==null)
		{
			return null;
		}
		else
		{
			try
			{
				boolean wholeDay = bscwappointment.isWholeDay();
				
			    if (! appointment.getSubject().trim().equals(""))
			    {
			    	bscwappointment.setName(appointment.getSubject());
			    } 
			    else 
			    {
			    	bscwappointment.setName(Messages.getString("AppointmentConverter.Noname"));
			    }

			    // Switching from whole-day to timed forces non-floating dates, because a floating
			    // date without an all-day range would lose its time zone link.
			    if (wholeDay && !isOutlookAppointmentAllDayEvent(appointment) && update)
			    {
					//the user has switched from a whole-day event to an non-allday-event
					shouldBeFloating=false; 
			    }
				
				if (!shouldBeFloating)
			    {
					Log.log(CLASSNAME, "Outlook->BSCW: non-floating appointment");
	
					if (isOutlookAppointmentAllDayEvent(appointment))
			    	{
	    				Log.log(CLASSNAME, "Outlook Appointment is an all day event.");
	    				writeBSCWAppointmentWithAllDayDatesFromOutlookAppointmentWithAllDayDates(appointment, bscwappointment);
	    			}
			    	else
			    	{
	    				Log.log(CLASSNAME, "Outlook Appointment is NOT an all day event.");
	    				bscwappointment.setWholeDay(false);
	    		    	bscwappointment.setStart(appointment.getStart());
			    		bscwappointment.setEnd(appointment.getEnd());
    		    	}
	    		    
	    		    //We are not using the ["FLOATING" or User Defined] TimeZone. We set the given date from outlook directly to BSCW (the
		    		//the different schedulers of the server might treat it differently but this doesn't matter for us). We use the user defined timezone to mark that it is no floating date
	    		    
				    String tzid = bscwappointment.getTzid();
				    Log.log(CLASSNAME, "BSCW Appointment: timezone is '" + tzid + "'");
				    // A non-floating date is marked with the user's time zone. An existing
				    // non-floating zone is left unchanged.
				    if (tzid==null || ("FLOATING".equals(tzid)))
				    {
						Log.log(CLASSNAME, "BSCW Appointment: set timezone (to user timezone: " +
								OutlookSyncApplet.getUsertimezone() + ")");
						bscwappointment.setTzid(OutlookSyncApplet.getUsertimezone());
	    			}
	    		 	
		    	}
				else
				{
					
					Log.log(CLASSNAME, "Outlook->BSCW: Floating Date");
					// Floating dates keep the raw time values and are marked with the "FLOATING"
					// zone. For all-day events, the call below overwrites start and end with
					// UTC-moved dates.
					AdvancedDate startDate = new AdvancedDate(appointment.getStart().getTime());
					startDate.setFloating(true);
					AdvancedDate endDate = new AdvancedDate(appointment.getEnd().getTime());
					endDate.setFloating(true);
					bscwappointment.setStart(startDate);
					bscwappointment.setEnd(endDate);
					bscwappointment.setTzid("FLOATING");

					if (isOutlookAppointmentAllDayEvent(appointment))
			    	{
	    				writeBSCWAppointmentWithAllDayDatesFromOutlookAppointmentWithAllDayDates(appointment, bscwappointment);
	    			}
				}
			    bscwappointment.setDescr(appointment.getBody());
			    bscwappointment.setLocation(appointment.getLocation()); 
			    ImportanceType ol_prio = appointment.getImportance();
			    String bscw_prio = null; //null means: don´t set!
			    if (ol_prio != null)
			    {
			    	Log.log(CLASSNAME, "Outlook:ImportanceType="+ol_prio);
		    		// Only one of the three checks can match. A value that matches none leaves the
		    		// priority unchanged.
		    		if (ol_prio.isHigh())
		    			bscw_prio = "high";
		    		if (ol_prio.isLow())
		    			bscw_prio = "low";
		    		if (ol_prio.isNormal())
		    			bscw_prio = "normal";
			    }
			    if (bscw_prio != null)
			    {
					Log.log(CLASSNAME, "setPriority()=>" + bscw_prio);
					bscwappointment.setPriority(bscw_prio);
			    }
			    String outlook_cat = appointment.getCategories();
			    Log.log(CLASSNAME, "Outlook->BSCW: OL-Categories=" + outlook_cat);
		    	String[] bscw_cat = null; //null means: don´t set!
		    	if (outlook_cat != null && outlook_cat.length() > 0)
		    		bscw_cat = splitCategoryString(outlook_cat, ";");
			    // A null or empty Outlook category string passes null, which means "don't set".
			    bscwappointment.setCategories(bscw_cat);
			    
			    try{
				    bscwappointment = writeBSCWRecurrencesFromOutlookRecurrences(bscwappointment, appointment);
				}
			    catch (CantConvertException ce)
			    {
			    	Log.log(CLASSNAME,"Can't convert exception catched. Reason: "+ce.reason);
			    	new ErrorWindow(new ClientException(
							"Unexpected Can't convert exception\n\n " + ce.reason,
							ce, ErrorWindow.CRITICAL));
			    }
			    
			    //Outlook items are temporary COM-Objects and should be disposed after use
			    appointment.getDispatch().dispose();
			}
			catch (ComponentObjectModelException e) 
			{
				new ErrorWindow(new ClientException(
						"Component Object Model Exception - Unable to communicate with Outlook\n\n" + e.getMessage(),
						e, ErrorWindow.CRITICAL));
			}
		}
		return bscwappointment;
    	
    }
    
	private static BSCWAppointment writeBSCWAppointmentWithAllDayDatesFromOutlookAppointmentWithAllDayDates(OutlookAppointment appointment, BSCWAppointment bscwappointment)
	{
		bscwappointment.setWholeDay(true);
		bscwappointment.setStart_MoveDateToUtcTime(appointment.getStart());
		// Outlook's all-day end is exclusive, at midnight of the following day, while BSCW keeps
		// the last day itself. Subtracting 1 ms moves the end back onto the last day, so 1.1. 0:00
		// to 2.1. 0:00 becomes 1.1. to 1.1.
		bscwappointment.setEnd_MoveDateToUtcTime(new Date(appointment.getEnd().getTime()-1));
		return bscwappointment;
	}

    /** initializes/creates a new Outlookappointment at the start date given by appointment.
     * It also persist the appointment into Outlook using save().
     * 
     * @param appointment the BSCW appointment to convert
     * @param folder the Outlook folder the appointment is created in
     * @return a modified outlookappointment or null on error
     */
    
    public static LwOutlookAppointment createOutlookAppoinmentFromBSCWAppointment(BSCWAppointment appointment, OutlookFolder folder)
    {
 	   	errormessage = null;
    	
		OutlookAppointment newappointment = null;
	    try 
	    {
			newappointment =(OutlookAppointment) folder.createItem(ItemType.APPOINTMENT);
    	} 
	    catch (ComponentObjectModelException e) 
	    {
			new ErrorWindow(new ClientException(
				"Component Object Model Exception - Unable to communicate with Outlook\n\n",
				e, ErrorWindow.CRITICAL));
			return null;
	    }
	    
	    Date startdate;
    	Date enddate;
    	
    	Log.log(CLASSNAME,"set start & end time!");
    	if (appointment.isWholeDay())
    	{
			//we are in BSCW-Timezone (GMT) but we want to move this
			//date object to the local time with the same name (31.12. 0:00 -> 31.12. 0:00)
			startdate = appointment.getStart_MoveDateToLocalTime();
			Log.log(CLASSNAME,"set Start:"+startdate);
			newappointment.setStart(startdate);
		   	// This is the inverse of the -1 ms step on the way in. BSCW stores the last day
		   	// inclusively, and Outlook needs the following midnight as end, so a single-day event
		   	// from 31.12. to 31.12. becomes 31.12. 0:00 to 1.1. 0:00.
		   	enddate = new Date(appointment.getEnd_MoveDateToLocalTime().getTime()+(ONE_DAY_IN_MILLISECONDS));
			Log.log(CLASSNAME,"set End:"+enddate);
			newappointment.setEnd(enddate);
			
			Log.log(CLASSNAME,"set isWholeDay");
			newappointment.setAllDayEvent(true);
    	}
	    else
	    {
	    	startdate = appointment.getStart();
	    	enddate = appointment.getEnd();
			Log.log(CLASSNAME,"set Start:"+startdate);
			newappointment.setStart(startdate);
			Log.log(CLASSNAME,"set End:"+enddate);
			newappointment.setEnd(enddate);
	    }
	    
		return writeOutlookAppointmentFromBSCWAppointmentPassingRealOutlookAppointmentToIt(appointment,newappointment,false);
    }


    /** updates the given existing outlook appointment from the given bscwappointment and returns this appointment with updated information
     * 
     * @param appointment
     * @param lwAppointment
     * @return the updated given olappointment.
     */
    public static LwOutlookAppointment updateOutlookAppointmentFromBSCWAppointment(BSCWAppointment appointment, LwOutlookAppointment lwAppointment)
    {
    	// A failed write yields a wrapper around null rather than null itself.
    	return new LwOutlookAppointment(writeOutlookAppointmentFromBSCWAppointment(appointment,lwAppointment.getItem(),true));
    }

    //this is just a facade for writeOutlookAppointmentFromBSCWAppointment
    //if the call was successful the resulting outlook appointment gets inserted in a new wrapper
    //otherwise null is returned
    private static LwOutlookAppointment writeOutlookAppointmentFromBSCWAppointmentPassingRealOutlookAppointmentToIt(BSCWAppointment appointment, OutlookAppointment outlookappointment, boolean update)
    {
    	// A null result means the write failed, and errormessage holds the reason.
    	OutlookAppointment written = writeOutlookAppointmentFromBSCWAppointment(appointment, outlookappointment, update);
    	if (written!=null)
    		return new LwOutlookAppointment(written);
    	else
    		return null;
    }
    
    private static OutlookAppointment writeOutlookAppointmentFromBSCWAppointment(BSCWAppointment appointment, OutlookAppointment outlookappointment, boolean update)
    {
    	Log.log(CLASSNAME,"update[Appointment] BSCW->OL :"+appointment.getName());
    	
    	errormessage = null;
    	
    	try
    	{
	    	outlookappointment.setSubject(appointment.getName());
	    	outlookappointment.setLocation(appointment.getLocation());
	    	outlookappointment.setBody(appointment.getDescr());
	    	
	    	String[] bscw_cat = appointment.getCategories();
	    	String ol_categories = getCategoryString(bscw_cat, "; "); //String.deliminators for Outlook categories: ",;"
	    	Log.log(CLASSNAME,"Set OL categories to "+ol_categories);
	    	outlookappointment.setCategories(ol_categories);
	    	
	        try{
	    	outlookappointment = writeOutlookRecurrencesFromBSCWRecurrences(outlookappointment, appointment, update);
	        }
	        catch (CantConvertException cce)
		    {
	        	Log.log(CLASSNAME,"Can't convert exception catched. Reason: "+cce.reason);
		    	errormessage = Messages.getString("AppointmentConverter.CantConvertRecurrence") + cce.reason;
		    	return null;
		    }
	        
	        String bscw_pri = appointment.getPriority(); //null means: normal/don´t set => ok
	        ImportanceType imptype = ImportanceType.NORMAL;
	        if (bscw_pri != null)
	        {
	        	if (appointment.hasHighPriority())
	        	{
	        		imptype = ImportanceType.HIGH;
	        	}
	        	if (appointment.hasLowPriority())
	        	{
	        		imptype = ImportanceType.LOW;
	        	}
	        }
	        // imptype is never null here. Outlook always gets an importance, which is NORMAL when
	        // BSCW has none.
	        if (imptype != null)
	        {
	        	Log.log(CLASSNAME, "Set OL prio to "+imptype);
	        	outlookappointment.setImportance(imptype);
	        }
	        
	        //recurrences force us to change start and end times
	    	//so this stuff is only neccessary when no recurrences are involved
	    	//and this applet is not in the "create-mode"
	        if (
	        		update //true => last operation has been updating
	        		&& !outlookappointment.isRecurring() //!true => currently the to-be-updated appointment has no recurrence rule
	        	)
	        {
	        	if (appointment.isWholeDay())
	            {
	                //we are in BSCW-Timezone (GMT) but we want to move this
	                //date object to the local time with the same name (31.12. 0:00 -> 31.12. 0:00)
	        		outlookappointment.setStart(appointment.getStart_MoveDateToLocalTime());
	        		// This is the same exclusive-end adjustment as on creation, adding one day to
	        		// the inclusive BSCW end date.
	        		outlookappointment.setEnd(new Date(appointment.getEnd_MoveDateToLocalTime().getTime()+(ONE_DAY_IN_MILLISECONDS)));
	     			Log.log(CLASSNAME,"set isWholeDay");
	     			outlookappointment.setAllDayEvent(true);
	            }
	    	    else
	    	    {
	     	    	outlookappointment.setAllDayEvent(false);
	    	    	outlookappointment.setStart(appointment.getStart());
	        		outlookappointment.setEnd(appointment.getEnd());
	    	    }
	        }
	        // Saving happens only after recurrence and priority have been applied. Any COM failure
	        // returns null with errormessage set.
	        outlookappointment.save();
	        Log.log(CLASSNAME,"Appointment has been saved");
	    	return outlookappointment;
    	}
    	catch (ComponentObjectModelException e)
    	{
    		Log.log(CLASSNAME,"COM exception during OL write access: "+e.getMessage());
    		errormessage = "Outlook problem: " + e.getLocalizedMessage();
    		return null;
    	}
    }
    
    /** Takes the BSCW-recurrence rules of the given appointment and converts them to the
     * internal representation of Outlook. This is just a wrapper for 
     * writeOutlookRecurrencesFromBSCWRecurrencesOnRealAppointmentObjectOrTestOnNullObject
     * which is needed do decide whether to change a real appointment in OL or not.
     * In update mode the conversion is first tested on a copy of the appointment, which is deleted afterwards.
     * 
     * @param olappointment the appointment in Outlook that should get filled with recurrence rules
     * @param bscwappointment the bscwappointment that holds all information about the recurrences
     * @param update whether an existing appointment is updated
     * @return the given Outlookappointment with the representation of bscwappointment
     * @throws CantConvertException 
     */ 
    public static OutlookAppointment writeOutlookRecurrencesFromBSCWRecurrences(OutlookAppointment olappointment,BSCWAppointment bscwappointment, boolean update)
    	throws CantConvertException
   {
    	if (olappointment==null) //don't delete the event (create mode)
    	{
    		// With a null appointment every branch returns before writing anything, so this acts
    		// as a dry run that only validates the BSCW rule.
    		return writeOutlookRecurrencesFromBSCWRecurrencesOnRealAppointmentObjectOrTestOnNullObject(olappointment,bscwappointment,update);
    	}
    	else if (update==true)
    	{
    		//make a copy
			OutlookAppointment backup = (OutlookAppointment)(olappointment.copy());
    		
    		//test whether or not recurrences can be converted without destroying
    		//the appointment
    		writeOutlookRecurrencesFromBSCWRecurrencesOnRealAppointmentObjectOrTestOnNullObject(backup,bscwappointment,update);
    		
    		//remove copy
    		deleteOutlookAppointmentForever(backup);

    		//the test on the copy succeeded, so the real appointment can be converted
			return writeOutlookRecurrencesFromBSCWRecurrencesOnRealAppointmentObjectOrTestOnNullObject(olappointment,bscwappointment,update);
    	}
    	else
    	{
			return writeOutlookRecurrencesFromBSCWRecurrencesOnRealAppointmentObjectOrTestOnNullObject(olappointment,bscwappointment,update);
    	}
    }
    
    /**
     * Every unsupported rule throws before the pattern is written. When olappointment is null, the
     * method returns right after validation, at the "creation mode" checks. If the start date does
     * not match the first occurrence, the Outlook appointment is deleted permanently before the
     * exception is thrown.
     */
    private static OutlookAppointment writeOutlookRecurrencesFromBSCWRecurrencesOnRealAppointmentObjectOrTestOnNullObject(OutlookAppointment olappointment,BSCWAppointment bscwappointment, boolean update)
    throws CantConvertException
    {
    	OutlookAppointment returnvalue=olappointment; //olappointment gets modified. so we have to keep the pointer

    	if (bscwappointment.isRecurring() == false)
		{
			//no work needed here when dealing with a copy of an outlook recurrence pattern
			if (olappointment!=null && olappointment.isRecurring())
			{
				if (MODE == RECURRENCES_WITH_EXCEPTIONS)
				{
					//do nothing. keep exceptions from being deleted
				}
				else
				{
					olappointment.clearRecurrencePattern();
				}
			}
		}
		else
		{
        	if (bscwappointment.getExceptionAppointments()!=null)
        	{
        		//exceptions are not yet supported
        		throw new CantConvertException(Messages.getString("AppointmentConverter.RecurrencesWithExceptionsNotSupported"));
        	}

    		if (bscwappointment.getExceptions()!=null)
    		{
    			if(bscwappointment.getExceptions().size()>0)
    			{
    				if (MODE == RECURRENCES_WITH_EXCEPTIONS)
    				{	//nearly everything is supported, but not quite yet
    					Log.log(CLASSNAME,"Converting exceptions the "+bscwappointment.getExceptions().size()+" exceptions may cause trouble!");
    				}
    				else
    				{
    					//exceptions are not yet supported
    					throw new CantConvertException(Messages.getString("AppointmentConverter.RecurrencesWithExceptionsNotSupported"));
    				}
    			}
    		}
    		
    		RecurrencePattern recurrencePattern = null;
    		if (olappointment!=null)
    		{
    			// In Outlook, start and end of a recurring item are defined by its pattern, so
    			// dates have to be written through this object rather than on the appointment.
    			recurrencePattern = olappointment.getRecurrencePattern(); //in Outlook Start and End are configured here!
        		Log.log(CLASSNAME,"recurrence: pattern="+recurrencePattern.toString());
    		}
    		else
    			recurrencePattern = null;
    		
    		if (bscwappointment.getExceptions()!=null)
    		{
	    		for (BSCWAppointmentRule rule: bscwappointment.getExceptions())
	    		{
	    			if(rule.simpleDate == null)
	    			{
	    				throw new CantConvertException(Messages.getString("AppointmentConverter.CantConvertExceptionRulesToOutlook"));
	    			}
	    		}
    		}
    		
    		if (update && recurrencePattern != null)
    		{	Log.log(CLASSNAME,"set start and end time for recurring appointment");
    		    //set the start- and end date within the appointment
    	    	//in an all day event => [start,end] for days
    	    	//in an non all-day => [start,end] for exact times
    	    	Log.log(CLASSNAME, "start: "+bscwappointment.getStart());
    	    	Log.log(CLASSNAME, "end: "+bscwappointment.getEnd());
    	    	
    			if (bscwappointment.isWholeDay())
    			{
    				// Transfer the proper day range to Outlook. 
    				// The duration is recalculated too.
    				recurrencePattern.setStartTime(bscwappointment.getStart_MoveDateToLocalTime());
    				recurrencePattern.setEndTime(bscwappointment.getEnd_MoveDateToLocalTime());
    				// For all-day rules the duration is fixed at one day (1440 minutes), because
    				// the pattern times hold only the day range.
    				recurrencePattern.setDuration(ONE_DAY_IN_MINUTES); 
    			}
    			else
    			{
    	    		// Transfer the day and time range to Outlook. The duration is recalculated too. 
    				recurrencePattern.setDuration(0); // in order to recalculate the duration for the pattern
    				recurrencePattern.setStartTime(bscwappointment.getStart());
    				recurrencePattern.setEndTime(bscwappointment.getEnd());
    			}
    		}
    		else
    		if (recurrencePattern!=null)
    		{
    			Log.log(CLASSNAME,"DO NOT SET start end time for recurring appointment (CREATE MODE)");
    		}
    		
    		//a BSCW appointment can have multiple rules, Outlook appointments however only one
    		if (bscwappointment.getRecurrences().size() > 1)
    		{
    			throw new CantConvertException(Messages.getString("AppointmentConverter.ToManyRecurrenceRules"));
    		}
    		// Only the first rule is read. The check above guarantees that there is at most one,
    		// and an empty recurrence list would make get(0) fail.
    		BSCWAppointmentRule rule = bscwappointment.getRecurrences().get(0);
    		
    		Log.log(CLASSNAME, "... looking at the following BSCWrule to convert the recurrences to Outlook: " + rule.toString());
    		    	
    		//Cannot convert rules containing simple dates to outlook
			if (rule.simpleDate != null)
			{
				throw new CantConvertException(Messages.getString("AppointmentConverter.RecurrenceOnSingleDate"));
			}
    		//the FREQ parameter is required, cancel conversion if it does not exist
	    	if (rule.freq == null)
	    	{
	    		throw new CantConvertException(Messages.getString("AppointmentConverter.NoRecurrencePatternSet"));
	    	}
	
    		// Outlook patterns have no hour or minute repetition, so any BYHOUR or BYMINUTE makes
    		// the rule unconvertible.
    		if (rule.byhour != null || rule.byminute != null)
    		{
            	throw new CantConvertException(Messages.getString("AppointmentConverter.HourMinuteRuleNotConvertable"));
    		}
    	    
    	    //Pattern recognition
    	    ///////////////////////////////////////////////////////////////
    	    //daily pattern
    		if (rule.freq.equals("daily"))
    		{
    			//make sure that we are not disturbed by other rules
    			if (rule.bymoday != null ||
    					rule.bymonth != null ||
    					rule.bysetpos != null ||
    					rule.byweekno != null ||
    					rule.byyearday != null)
    			{
                	throw new CantConvertException(Messages.getString("AppointmentConverter.ImpossibleToConvertComplexRule"));
    			}
    			
    			if (rule.byday == null)  //just daily with complete weeks
    			{
	    			int interval = rule.interv;
	    			int count = rule.count;
	    			java.util.Date expire = rule.expire;
	    			
	    			if (recurrencePattern == null) //currently we don't want to change anything: creation mode
	    				return olappointment;
	    			
	    			recurrencePattern.setRecurrenceType(RecurrenceType.RECURS_DAILY);
	    			recurrencePattern.setInterval(interval); //daily and weekly rules
	    			handleConversionOfOccurrenceLimitationsFromBSCWToOulook(recurrencePattern,count, expire);
	    			olappointment.save();
    			}
	    		else //every <interv> day on <day>
	    		{
	    			Log.log(CLASSNAME,"byday != null. Doing byday-analysis.");
	    					
	    			Vector<String> byday = rule.byday;
	    			int weekdaymask = generateWeekdayMaskForOutlook(byday);
	    			Log.log(CLASSNAME,"Day-mask for Outlook is "+weekdaymask);

	    			//daily rules on given weekdays are only convertable with an interval of 1
	    			if (rule.interv > 1)
	    			{
	    				//not supporting this rules. as it is too much work for the small amount of information
	    				
	    				throw new CantConvertException(Messages.getString("AppointmentConverter.ImpossibleToConvertRecurrenceRuleToOutlookUseWeeklyRule"));
	    			}
	    			else
	    			{
		    			//the weekday of the startdate must be contained in the byday mask
	    				String bscwstartweekday = new SimpleDateFormat("EEE", new DateFormatSymbols(new Locale("en"))).format(bscwappointment.getStart());

	    				Log.log(CLASSNAME, "The appointment starts on the weekday " + bscwstartweekday);
	    				boolean containsweekday = false;
	    				Object[] bydayarray = byday.toArray();
	                    if (bscwstartweekday.equals("Mon") && isInArray("MO", bydayarray)) containsweekday = true;
	                    if (bscwstartweekday.equals("Tue") && isInArray("TU", bydayarray)) containsweekday = true;
	                    if (bscwstartweekday.equals("Wed") && isInArray("WE", bydayarray)) containsweekday = true;
	                    if (bscwstartweekday.equals("Thu") && isInArray("TH", bydayarray)) containsweekday = true;
	                    if (bscwstartweekday.equals("Fri") && isInArray("FR", bydayarray)) containsweekday = true;
	                    if (bscwstartweekday.equals("Sat") && isInArray("SA", bydayarray)) containsweekday = true;
	                    if (bscwstartweekday.equals("Sun") && isInArray("SU", bydayarray)) containsweekday = true;

	                    // Outlook's first occurrence is the first matching weekday. If the start
	                    // day is not in the mask, the BSCW start would not be an occurrence.
	                    if (!containsweekday)
	                    {
	                    	throw new CantConvertException(Messages.getString("AppointmentConverter.WeekdayDoesntEqualRecurrence"));
	                    } 
	    				int interval = rule.interv;
	                    
	        			int count = rule.count;
	        			java.util.Date expire = rule.expire;
	        			
	        			if (recurrencePattern == null) //currently we don't want to change anything: creation mode
		    				return olappointment;
	        			
		    			// Outlook has no daily pattern restricted to weekdays, so a weekly pattern
		    			// with a day mask is used instead.
		    			recurrencePattern.setRecurrenceType(RecurrenceType.RECURS_WEEKLY); //don't use daily rule here
		    			recurrencePattern.setInterval(interval); //always 1
		    			recurrencePattern.setDayOfWeekMask(weekdaymask);
		    			handleConversionOfOccurrenceLimitationsFromBSCWToOulook(recurrencePattern, count, expire);
		    			olappointment.save();
	    			}
	    		}
    		} 
    		
    		///////////////////////////////////////////////////////////////
    		//weekly pattern
    		if (rule.freq.equals("weekly"))
    		{
    			//make sure that we are not disturbed by other rules
    			if (rule.bymoday != null ||
    					rule.bymonth != null ||
    					rule.bysetpos != null ||
    					rule.byyearday != null)
    			{
                	throw new CantConvertException(Messages.getString("AppointmentConverter.ImpossibleToConvertComplexRule"));
    			}

    			if (rule.byweekno != null)
    			{ 
    				Log.log(CLASSNAME,"byweekno != null");
    				throw new CantConvertException(Messages.getString("AppointmentConverter.SpecialDefinitionOfWeeksInTheYearWhereTheAppointmentOccuresNotSupported"));
    			}

    			int interval = rule.interv;
    			int count = rule.count;
    			java.util.Date expire = rule.expire;
    			
    			if (recurrencePattern == null) //currently we don't want to change anything: creation mode
    				return olappointment;
    			recurrencePattern.setRecurrenceType(RecurrenceType.RECURS_WEEKLY);
    			
	    		if (rule.byday != null)
	    		{
		    		Log.log(CLASSNAME,"byday != null. Doing byday-analysis.");
		    		
		    		int generated_mask = generateWeekdayMaskForOutlook(rule.byday);
		    		Log.log(CLASSNAME,"Day-mask for Outlook is "+generated_mask);

		    		recurrencePattern.setDayOfWeekMask(generated_mask);
		    	}
    			recurrencePattern.setInterval(interval); //daily and weekly rules
    			handleConversionOfOccurrenceLimitationsFromBSCWToOulook(recurrencePattern, count, expire);
    			olappointment.save();
    		}
    		
    		///////////////////////////////////////////////////////////////
    		//monthly pattern
    		if (rule.freq.equals("monthly"))
    		{
    			Log.log(CLASSNAME,"monthly rule");
    			
    			int instance = -1;
    			int weekdaymask = 0;
    			//make sure that we are not disturbed by other rules
    			if (rule.bymonth != null ||
    					rule.byyearday != null)
    			{
                	throw new CantConvertException(Messages.getString("AppointmentConverter.ImpossibleToConvertComplexRule"));
    			}
    			
    			//a bysetpos-rule without byday can't be expressed in Outlook
    			if (rule.byday==null && rule.bysetpos!=null)
    			{
	    			throw new CantConvertException(Messages.getString("AppointmentConverter.ImpossibleToConvertMonthlyRuleToOutlook"));
    			}

    			if (rule.bymoday!=null) //specific day in month
    			{
    				if (rule.bymoday.size()>1)
	    			{
	    				throw new CantConvertException(Messages.getString("AppointmentConverter.ImpossibleToConvertMoreThanOneDayPerMonth"));
	    			}
    				
	    			SimpleDateFormat df = new SimpleDateFormat("dd"); //day with leading zero
	    			String sdatestart = df.format(bscwappointment.getStart());
	    			int iDayInMonthAppointmentIntended = Integer.parseInt(sdatestart); //strip day out of date;
	    
	    			//only -1 is supported for counting from the end of the month
	    			if (rule.bymoday.get(0).intValue()<-1)
	    			{
	    				throw new CantConvertException(Messages.getString("AppointmentConverter.CountingFromTheEndOfTheMonthIsNotSupported"));
	    			}
	    			// A positive month day must equal the start day. For example, BYMONTHDAY=15
	    			// requires a start on the 15th, because Outlook takes the first occurrence
	    			// from the start.
	    			if ((rule.bymoday.get(0).intValue()!=-1) && (rule.bymoday.get(0).intValue()!=iDayInMonthAppointmentIntended))
    				{
	    				throw new CantConvertException(Messages.getString("AppointmentConverter.StartdayAndOccurenceMustBeTheSame"));
    				}
	    			// The last day of the month is rewritten as "last of any weekday" (mask 127,
	    			// instance -1, which becomes Outlook instance 5), so that it can be sent as a
	    			// RECURS_MONTH_NTH pattern. This changes the rule object in place.
	    			if (rule.bymoday.get(0).intValue()==-1)
	    			{	//reformulate rule as last day of the month by using the bysetpos-value 
	    				rule.bymoday = null;
	    				rule.byday = new Vector<String>();
	    				rule.byday.add("SU");
	    				rule.byday.add("MO");
	    				rule.byday.add("TU");
	    				rule.byday.add("WE");
	    				rule.byday.add("TH");
	    				rule.byday.add("FR");
	    				rule.byday.add("SA");
	    				rule.bysetpos = new Vector<Integer>(); //only this entry
	    				rule.bysetpos.add(new Integer(-1));
	    			}
    			}//bymoday==null
    			
    			if (rule.byday!=null && rule.byday.size()>0)
    			{
		    		weekdaymask = generateWeekdayMaskForOutlook(rule.byday);
		    		Log.log(CLASSNAME,"The weekdaymask is "+weekdaymask);
	
		    		//for rules that are going to be implemented as RECURS_MONTH_NTH
		    		//it is also necessary to add the instance value of the frequency rule
		    		checkIfWeekdayMaskIsConvertable(weekdaymask);
		    		// This is unreachable after checkIfWeekdayMaskIsConvertable, since 0 is not in
		    		// the allowed list. It remains as a second guard.
		    		if (weekdaymask==0)
		    		{
		    			throw new CantConvertException(Messages.getString("AppointmentConverter.NoWeekdaySelectedConversionFailed"));
		    		}
		    		
		    		//get instance value: the ordinal in front of the day acronym (e.g. 2 in 2MO),
		    		//otherwise the bysetpos-value
		    		int bscwInstance=0;
		    		try
		    		{
		    			// The ordinal in front of the last two characters is parsed: "2MO" gives 2
		    			// and "-1FR" gives -1. A bare "MO" gives an empty string, which throws
		    			// NumberFormatException, and the code then falls back to BYSETPOS.
		    			bscwInstance= Integer.parseInt(rule.byday.get(0).substring(0, rule.byday.get(0).length()-2));
		    			if (rule.byday.size()>1)
		    			{
		                	// An ordinal is accepted only for a single day, because Outlook has
		                	// one instance per pattern.
		                	throw new CantConvertException(Messages.getString("AppointmentConverter.MultipleDaysWithInstanceValuesNotSupported"));
		    			}
		    		}
		    		catch(NumberFormatException nfe)
	                {
		    			if (rule.bysetpos==null || rule.bysetpos.size()>1)
		    			{
		    				throw new CantConvertException(Messages.getString("AppointmentConverter.FailedToGetInstanceValueOutOfTheMonthlyRecurrence"));
		    			}
		    			bscwInstance=rule.bysetpos.get(0).intValue();
	                }

		    		instance = convertBSCWOccurrenceInstanceToOutlookOccurrenceInstance(bscwInstance);
	    		}
    			
	    		// This can still be reached when the rule carries both BYMONTHDAY (not -1) and
	    		// BYDAY, since only the -1 case clears BYMONTHDAY.
	    		if (rule.bymoday!=null && rule.byday != null)
	    		{
	    			//fixed day in month is only supported by RECURS_MONTHLY not by RECURS_MONTH_NTH
	    			throw new CantConvertException(Messages.getString("AppointmentConverter.OnlyASingleDayInMonthIsSupportedInOutlook"));
	    		}

    			int interval = rule.interv;
    			int count = rule.count;
    			java.util.Date expire = rule.expire;

    			if (recurrencePattern == null) //currently we don't want to change anything: creation mode
    				return olappointment;

    			//from here we can update the existing recurrencePattern as we want...

    			if (rule.bymoday!=null)
    			{
	    			recurrencePattern.setRecurrenceType(RecurrenceType.RECURS_MONTHLY);
    			} else if (rule.byday != null)
    			{ 
    					recurrencePattern.setRecurrenceType(RecurrenceType.RECURS_MONTH_NTH);
    			} else //just the frequency rule is set
    			{	//this must be a simple monthly repetition
					recurrencePattern.setRecurrenceType(RecurrenceType.RECURS_MONTHLY);
    			}

    			recurrencePattern.setInterval(interval);
    			handleConversionOfOccurrenceLimitationsFromBSCWToOulook(recurrencePattern, count, expire);
    			if (rule.bymoday!=null)
    			{
    				Log.log(CLASSNAME,"bymoday != null");
        			recurrencePattern.setDayOfMonth(rule.bymoday.get(0).intValue());
    			}
    			if (rule.byday != null)
    			{
    				Log.log(CLASSNAME,"byday != null");
    				recurrencePattern.setInstance(instance);
    				recurrencePattern.setDayOfWeekMask(weekdaymask);
    			}
    			olappointment.save();
    		}
    		
    		///////////////////////////////////////////////////////////////
    		//yearly pattern
    		if (rule.freq.equals("yearly"))
    		{
    			Log.log(CLASSNAME,"yearly rule");
				int instance = 0;
				int weekdaymask = 0;
    			int month=0,day=0;

    			//make sure that we are not disturbed by other unsupported rules
    			if (rule.byweekno != null || 
    					rule.byyearday != null)
    			{
                	throw new CantConvertException(Messages.getString("AppointmentConverter.ImpossibleToConvertComplexRule"));
	      		}

    			//non 1-interval not supported
    			if (rule.interv>1)
    			{
                	throw new CantConvertException(Messages.getString("AppointmentConverter.DoesntOccureEveryYear"));
    			}
    			
    			if (rule.bymoday != null && rule.byday != null)
      			{
                	throw new CantConvertException(Messages.getString("AppointmentConverter.NotPossibleToConvertDayOfMonthAndDayOfWeekRule"));
      			}

    			if (rule.bymonth != null && rule.bymonth.size()>1)
    			{
    				//we don't support multiple months at the moment
                	throw new CantConvertException(Messages.getString("AppointmentConverter.OnlySingleMonthsSupported"));
    			}
    			if (rule.bymoday != null && rule.bymoday.size()>1)
    			{
                	throw new CantConvertException(Messages.getString("AppointmentConverter.ImpossibleToConvertMoreThanOneDayPerMonth"));
    			}
    			
    			if (rule.bymonth!=null)
    			{
    				month = rule.bymonth.get(0).intValue();
    				Log.log(CLASSNAME,"bymonth: month="+month);
    			}
    			else //use default value
    			{	//take the month of the start date
    				// If BYMONTH is missing, the month is taken from the start date. "MM" is
    				// formatted in the local time zone.
    				month = Integer.parseInt((new SimpleDateFormat("MM")).format(bscwappointment.getStart())); //strip month out of date				
    				Log.log(CLASSNAME,"bymonth: parsed month="+month);
    			}
    			
    			if (rule.bymoday!=null)
    			{
    				day = rule.bymoday.get(0).intValue();
    				Log.log(CLASSNAME,"byMOday: day="+day);
    			}
    			else //use default value
    			{	//take the day of the start date
    				day = Integer.parseInt((new SimpleDateFormat("dd")).format(bscwappointment.getStart())); //strip day out of date
    				Log.log(CLASSNAME,"byMOday: parsed day="+day);
    			}
    			
				if (rule.byday != null && rule.byday.size()>0) //rule works only with byday for NTH occurances not for byday+bymoday
	    		{
		    		weekdaymask = generateWeekdayMaskForOutlook(rule.byday);
		    		Log.log(CLASSNAME,"Weekdaymask of byday-rule is "+weekdaymask);

		    		checkIfWeekdayMaskIsConvertable(weekdaymask);
		    		if (weekdaymask==0)
		    		{
		    			throw new CantConvertException(Messages.getString("AppointmentConverter.NoWeekdaySelectedConversionFailed"));
		    		}
		    		
		    		//get instance value: the ordinal in front of the day acronym (e.g. 2 in 2MO),
		    		//otherwise the bysetpos-value
			    		int bscwInstance=0;
			    		try
			    		{
			    			bscwInstance= Integer.parseInt(rule.byday.get(0).substring(0, rule.byday.get(0).length()-2));
			    			if (rule.byday.size()>1)
			    			{
			                	throw new CantConvertException(Messages.getString("AppointmentConverter.MultipleDaysNotSupported"));
			    			}
			    		}
			    		catch(NumberFormatException nfe)
		                {
			    			if (rule.bysetpos==null || rule.bysetpos.size()!=1)
			    			{
			    				throw new CantConvertException(Messages.getString("AppointmentConverter.FailedToGetInstanceValueOutOfTheMonthlyRecurrence"));
			    			}
			    			bscwInstance=rule.bysetpos.get(0).intValue();
		                }
		    			
			    		instance = convertBSCWOccurrenceInstanceToOutlookOccurrenceInstance(bscwInstance);
	    		} 
    			
    			//the start date must match the day and month of the rule
    			if (Integer.parseInt((new SimpleDateFormat("dd")).format(bscwappointment.getStart()))!= day)
				{
					throw new CantConvertException(Messages.getString("AppointmentConverter.StartdayAndOccurenceMustBeTheSame"));
				} 
    			if ((Integer.parseInt((new SimpleDateFormat("MM")).format(bscwappointment.getStart())))!= month)
				{
					throw new CantConvertException(Messages.getString("AppointmentConverter.StartmonthAndOccurenceMonthMustBeTheSame"));
				}
				
				int interv = rule.interv;
    			int count = rule.count;
    			java.util.Date expire = rule.expire;
    			Log.log(CLASSNAME,"recurrence conversion: interval="+interv+" count="+count+" expire="+expire);

    			if (recurrencePattern == null) //currently we don't want to change anything: creation mode
    				return olappointment;
    			
    			//from here we can update the existing recurrencePattern as we want...

    			if (rule.byday!=null)
    			{
    		    	Log.log(CLASSNAME,"recurrence: RECURS_YEAR_NTH");

    		    	recurrencePattern.setRecurrenceType(RecurrenceType.RECURS_YEAR_NTH);
    			} else 
    			{
    		    	Log.log(CLASSNAME,"recurrence: RECURS_YEARLY");

    		    	recurrencePattern.setRecurrenceType(RecurrenceType.RECURS_YEARLY);
    			}
    			Log.log(CLASSNAME,"recurrence: setting  month="+month);
    			recurrencePattern.setMonthOfYear(month);
    			
    			handleConversionOfOccurrenceLimitationsFromBSCWToOulook(recurrencePattern, count, expire);
    			if (rule.byday != null) //this must be a repetition after "month nth occurance"
    			{
    				// A mask of 0 cannot reach this point, because that case threw earlier. The
    				// check only protects the call.
    				if (weekdaymask!=0)
    				{
    	    			Log.log(CLASSNAME,"recurrence: setting weekdaymask="+weekdaymask);
    	    			
    					recurrencePattern.setDayOfWeekMask(weekdaymask); //such as MO day with instance=2 (2nd monday)
    				}
	    			Log.log(CLASSNAME,"recurrence: setting instance="+instance);
    				recurrencePattern.setInstance(instance);
    			} else
    			{	//this must be a simple yearly repetition
	    			Log.log(CLASSNAME,"recurrence: setting day="+day);
    				recurrencePattern.setDayOfMonth(day);
    			}
	    		Log.log(CLASSNAME,"recurrence: saving...");
    			olappointment.save();
    		}
    		
    		//check if start of appointment equals start of recurrence pattern
    		Log.log(CLASSNAME,"bscwstart is "+bscwappointment.getStart()+". Outlookstart is "+olappointment.getStart());
    		
    		// Outlook may move the start to the first real occurrence after the pattern is set. A
    		// mismatch means the BSCW start is not an occurrence, so the appointment is removed
    		// instead of being left inconsistent.
    		if (!bscwappointment.getStart().equals(olappointment.getStart()))
    		{
    			// For all-day appointments, BSCW keeps the day in UTC, so the comparison is
    			// repeated with the date moved to local time before the start is judged different.
    			if (bscwappointment.isWholeDay())
    			{
    				if (!(bscwappointment.getStart_MoveDateToLocalTime().equals(olappointment.getStart())))
          			{
    					Log.log(CLASSNAME, "The startdate of the bscwappointment is != the startdate of the Outlook appointment: bscwstart is "+bscwappointment.getStart()+" Outlookstart is "+olappointment.getStart());
    					
    					deleteOutlookAppointmentForever(olappointment);
    					throw new CantConvertException(Messages.getString("AppointmentConverter.TheStartdateOfTheAppointmentIsNotTheFirstOccurence"));
          			}
    			}
    			else
    			{
    				Log.log(CLASSNAME, "The startdate of the bscwappointment is != the startdate of the Outlook appointment: bscwstart is "+bscwappointment.getStart()+" Outlookstart is "+olappointment.getStart());
    				
    				deleteOutlookAppointmentForever(olappointment); 
    				throw new CantConvertException(Messages.getString("AppointmentConverter.TheStartdateOfTheAppointmentIsNotTheFirstOccurence"));
    			}
    		}

		}
		
    	return returnvalue;
    }
    
    private static void handleConversionOfOccurrenceLimitationsFromBSCWToOulook(RecurrencePattern pattern,int count, Date expire)
    {
    	Log.log(CLASSNAME,"recurrence: fixing OC-Limit count="+count+" expire="+expire);
    	
		// Count takes priority over expire. With neither set, the series runs forever. A negative
		// count with a null expire would pass null to setPatternEndDate.
		if (count==0 && expire==null)
		{
			Log.log(CLASSNAME, "infinite recurrence (no end date)");
			pattern.setHasNoEndDate(true);
		}
		else if (count>0)
		{
	    	Log.log(CLASSNAME, "set recurrence to "+count);
			pattern.setOccurrences(count);
		}
		else
	    {	
	    	Log.log(CLASSNAME, "set end date to "+expire);
	    	pattern.setPatternEndDate(expire);
	    }
    }
    
    /**
     * Moves the given Outlook appointment to the deleted items folder and forces the entry from the deleted items folder.
     * @return true on success.
     */
    private static boolean deleteOutlookAppointmentForever(OutlookAppointment appointment)
    {
    	OutlookItemID appointmentID = appointment.getItemId();
    	appointment.delete();
    	OutlookAppointment deletedCopy = (OutlookAppointment)OutlookSyncApplet.getOutlookconnection().getOutlook()
    			.getDefaultFolder(FolderType.DELETED_ITEMS).getItems().getItemById(appointmentID);
    	if(deletedCopy!=null)
    	{
    		deletedCopy.delete();
    		return true;
    	}
    	else
    		return false;
    }
    
    
    
	public static BSCWAppointment writeBSCWRecurrencesFromOutlookRecurrences(
					BSCWAppointment bscwappointment,
    				OutlookAppointment olappointment) throws CantConvertException
	{
    	// If Outlook no longer recurs, any existing BSCW rules are removed so that the two sides
    	// stay in step.
    	if (olappointment.isRecurring() == false)
    	{
    		if (bscwappointment.isRecurring())
    		{
    			//cleanup
    			bscwappointment.clearRecurrences();
    		}
    		return bscwappointment;
    	}
    	else
    	{
    		//get the recurrence pattern
    		RecurrencePattern recurrencePattern = olappointment.getRecurrencePattern();
    		
    		//get the pattern type
    		RecurrenceType curPatternType = recurrencePattern.getRecurrenceType();
    		
    		// Changed or deleted single occurrences have no counterpart in a BSCW rule here, so
    		// any Outlook exception makes the whole conversion fail.
    		if(recurrencePattern.getExceptions().getCount()>0)
    		{
    			throw new CantConvertException(Messages.getString("AppointmentConverter.OutlookAppointmentGotExceptionsNotSupported"));
    		}
    		
    		//create a singleton rule with default set
    		//will be adapted dependant on the recurrence settings in olappointment
    		BSCWAppointmentRule bscwrule=initAppointmentRuleFromRecurrencePattern(recurrencePattern);
    		
    		if (curPatternType.isRecursDaily())
    		{	
    			Log.log(CLASSNAME,"Daily recurrence");
    			bscwrule.freq = "daily";
    			bscwrule.interv = recurrencePattern.getInterval();
    		}
    		if (curPatternType.isRecursWeekly())
    		{
    			Log.log(CLASSNAME,"Weekly recurrence");
    			bscwrule.freq = "weekly";
    			bscwrule.interv = recurrencePattern.getInterval();
    			Vector<String> bydayVector = generateBSCWWeekdayVectorOutOfOutlookDays(recurrencePattern.getDayOfWeekMask());
    			if (bydayVector.size() > 0)
    				bscwrule.byday = bydayVector;
    		}
    		if (curPatternType.isRecursMonthly())
    		{
    			Log.log(CLASSNAME,"Monthly recurrence");
    			bscwrule.freq = "monthly";
    			bscwrule.interv = recurrencePattern.getInterval();
    			bscwrule.bymoday = new Vector<Integer>();
    			bscwrule.bymoday.add(new Integer(recurrencePattern.getDayOfMonth()));
    		}
    		if (curPatternType.isRecursMonthNth())
    		{
    			Log.log(CLASSNAME,"MonthNth recurrence");
    			bscwrule.freq = "monthly";
    			// Outlook's instance 5 means "last" and is mapped to -1 for BSCW. Values 1 to 4
    			// are kept as they are.
    			bscwrule.interv = recurrencePattern.getInterval(); //1=every 1 month
    			Vector<String> bydayVector = generateBSCWWeekdayVectorOutOfOutlookDays(recurrencePattern.getDayOfWeekMask());
    			if (bydayVector.size() > 0)
    				bscwrule.byday = bydayVector;
    			//example: byday=1SU,2WE meaning 1. sunday and 2. wednesday each month if followed by freq=monthly
    			//no bymoday allowed because that would express something completely different: e.g. bymoday=10 meaning every 10th day in a month
                int instance = recurrencePattern.getInstance();
                instance = convertOutlookOccurrenceInstanceToBSCWOccurrenceInstance (instance);

                // A single weekday is written with its ordinal, for example 2 plus "WE" gives
                // "2WE". Several weekdays keep plain names, and the instance goes into BYSETPOS,
                // for example MO..FR with BYSETPOS=-1 for the last weekday.
                if (bscwrule.byday.size() == 1)
    			{
	                String first_day_string = bscwrule.byday.get(0);
	                String to_save = new Integer(instance).toString()+first_day_string;
	            	bscwrule.byday.clear();
	            	bscwrule.byday.add(to_save);
    			}
    			else
    			{
	                bscwrule.byday = bydayVector;
    				bscwrule.bysetpos = new Vector<Integer>(); //slot used by complex yearly and monthly rules
    				bscwrule.bysetpos.add(instance);
    			}
    		}
    		if (curPatternType.isRecursYearly())
    		{
    			Log.log(CLASSNAME, "Yearly recurrence");
    			bscwrule.freq = "yearly";
    			// Yearly patterns are always stored with interval 1. The reverse direction rejects
    			// any other interval.
    			bscwrule.interv = 1;
    			bscwrule.bymoday = new Vector<Integer>();
    			bscwrule.bymoday.add(new Integer(recurrencePattern.getDayOfMonth()));
    			bscwrule.bymonth = new Vector<Integer>();
    			bscwrule.bymonth.add(new Integer(recurrencePattern.getMonthOfYear()));
    		}

    		if (curPatternType.isRecursYearNth())
    		{
    			Log.log(CLASSNAME,"YearNth recurrence");
    			bscwrule.freq = "yearly";
    			bscwrule.interv = 1;

    			Vector<String> bydayVector = generateBSCWWeekdayVectorOutOfOutlookDays(recurrencePattern.getDayOfWeekMask());
    			if (bydayVector.size() > 0)
    				bscwrule.byday = bydayVector;

    			int instance = recurrencePattern.getInstance();
                instance = convertOutlookOccurrenceInstanceToBSCWOccurrenceInstance (instance);
                
    			if (bscwrule.byday.size() == 1)
    			{
	                String first_day_string = bscwrule.byday.get(0);
	                String to_save = new Integer(instance).toString()+first_day_string;
	            	bscwrule.byday.clear();
	            	bscwrule.byday.add(to_save);
    			}
    			else
    			{
	                bscwrule.byday = bydayVector;
    				
    				bscwrule.bysetpos = new Vector<Integer>(); //slot used by complex yearly and monthly rules
    				bscwrule.bysetpos.add(instance);
    			}
    			
    			bscwrule.bymonth = new Vector<Integer>();
    			bscwrule.bymonth.add(new Integer(recurrencePattern.getMonthOfYear()));
    		}
    		
   		    Vector<BSCWAppointmentRule> rules = new Vector<BSCWAppointmentRule>();
   		    rules.add(bscwrule);
		    bscwappointment.setRecurrences(rules);
		    Log.log(CLASSNAME,"The following rule is transfered to BSCW: "+bscwrule);
    	}
    	
    	return bscwappointment;
    }
    
	private static BSCWAppointmentRule initAppointmentRuleFromRecurrencePattern(RecurrencePattern pattern)
	{
		//takes over the occurrence limitation (count or end date) of the pattern
    	BSCWAppointmentRule rule = new BSCWAppointmentRule();
		
		// A pattern with an end has either an occurrence count or an end date. The count wins when
		// it is positive, and otherwise the end date is used.
		if (!pattern.hasNoEndDate())
		{
			int occurrences = pattern.getOccurrences();
			if (occurrences>0)
			{
				Log.log(CLASSNAME, "recurrence has "+occurrences+" occurrences");
		    	rule.count = occurrences;
			}
			else
			{
				Date enddate = pattern.getPatternEndDate();
				
				Log.log(CLASSNAME, "recurrence end is "+enddate);
		    	rule.expire = enddate;
			}
		}
		return rule;
	}
    
////////////////////////////////////////////////////////////////////////////
//general helping methods below

	private static boolean isInArray(String what, Object[] where)
	{
		for (int i=0;i<where.length;i++)
		{
			if (what.equals(where[i]))
				return true;
		}
		return false;
	}
	
	private static int generateWeekdayMaskForOutlook(Vector<String> inputbydayVector)
	{
		//Convert all incoming elements of vector to an Outlook representation
		//(Outlook day bits: SU=1, MO=2, TU=4, WE=8, TH=16, FR=32, SA=64)
		int mask=0;
    	//Convert the Vector to an Array to get easy access
		Object[] bydayarray = inputbydayVector.toArray();
		for(int i=0;i<bydayarray.length;i++)
		{	//byday=WE means Wednesdays
			String dayname = (String)bydayarray[i];
			//only the day acronym at the end is used; prefixes are ignored. E.g. byday=2SU means 2nd Sunday (in this month)
			String ending = dayname.substring( dayname.length()-2 );
			if (ending.equals("MO"))
				mask = mask | 2;
			if (ending.equals("TU"))
				mask = mask | 4;
			if (ending.equals("WE"))
        		mask = mask | 8;
			if (ending.equals("TH"))
        		mask = mask | 0x10;
			if (ending.equals("FR"))
        		mask = mask | 0x20;
			if (ending.equals("SA"))
        		mask = mask | 0x40;
			if (ending.equals("SU"))
        		mask = mask | 1;
		}
		return mask;
	}
	
	private static Vector<String> generateBSCWWeekdayVectorOutOfOutlookDays (int originalweekDayMask)
	{
		Vector<String> returnvalue = new Vector<String>();
	
		if ((originalweekDayMask & 1) > 0)
			returnvalue.add("SU");
		if ((originalweekDayMask & 2) > 0)
			returnvalue.add("MO");
		if ((originalweekDayMask & 4) > 0)
			returnvalue.add("TU");
		if ((originalweekDayMask & 8) > 0)
			returnvalue.add("WE");
		if ((originalweekDayMask & 0x10) > 0)
			returnvalue.add("TH");
		if ((originalweekDayMask & 0x20) > 0)
			returnvalue.add("FR");
		if ((originalweekDayMask & 0x40) > 0)
			returnvalue.add("SA");
		
		return returnvalue;		
	}
	
	private static void checkIfWeekdayMaskIsConvertable(int originalweekDayMask)
	throws CantConvertException
	{
		//week inclusive and exclusive rule are a speciality of outlook so they are not automatically to deny
		int[] allowedinputcombinations =  { 127,65,62,1,2,4,8,16,32,64 }; //127=all week incl., 65=Su+Sa, 62=Mo,.,Fr 
		boolean isconvertable = false;
		for (int i=0;i<allowedinputcombinations.length;i++)
		{
			if (originalweekDayMask==allowedinputcombinations[i])
				isconvertable=true;
		}
		if (!isconvertable)
		{
			 throw new CantConvertException(Messages.getString("AppointmentConverter.OnlySingleDayOrSpecialOutlookMultipleDay"));
		}
	}
	
	private static int convertBSCWOccurrenceInstanceToOutlookOccurrenceInstance(int instance)
	throws CantConvertException
	{
		//check precondition
		if (instance==0 || instance < -1 || instance > 4)
		{
			throw new CantConvertException(Messages.getString("AppointmentConverter.ImpossibleToConvertInstanceValue"));
		}
		//var
		int instancenumber = instance;
		//transform
		if (instance == -1) 
			instancenumber = 5;
		return instancenumber;
	}

	private static int convertOutlookOccurrenceInstanceToBSCWOccurrenceInstance(int outlooknumber)
	{	//var
		int instancenumber = outlooknumber;
		//convert
		if (outlooknumber == 5) 
			instancenumber =-1;
		//boundary check is skipped
		return instancenumber;
	}
	
	private static boolean isOutlookAppointmentAllDayEvent(OutlookAppointment appointment)
	{
		// For non-recurring items, Outlook's own all-day flag is trusted.
		if (!appointment.isRecurring())
		{
			//if the appointment is non-recurring, the allday-field is set correctly and we can just retrieve this value
			return appointment.isAllDayEvent();
		}
		else
		{
			//for recurring appointments the allday-field is not set correctly, we have to do some calculations
			Date appointmentStart = appointment.getStart();
       		Date appointmentEnd = appointment.getEnd();

       		// HHmmss is formatted in the default local time zone, so the midnight check refers to
       		// local midnight.
       		String startTime_hhmmss = (new SimpleDateFormat("HHmmss")).format(appointmentStart);
	
       		Log.log(CLASSNAME, "Determine if the appointment is a wholeday event for starttime "+startTime_hhmmss);
	
       		// A recurring appointment counts as all-day only if it starts at 00:00:00 local time
       		// and its length is a non-zero whole multiple of 24 h. For example, 0:00 to 0:00 two
       		// days later is 172800000 ms, which gives remainder 0, so it is all-day. A zero-length
       		// appointment is excluded.
       		if (Integer.parseInt(startTime_hhmmss)==0 && (appointmentEnd.getTime()-appointmentStart.getTime())%ONE_DAY_IN_MILLISECONDS==0 && (appointmentEnd.getTime()-appointmentStart.getTime())!=0)
       		{
       			return true;
       		}
       		return false;
		}
	}
}
