package de.velledor.client.objects;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

/**
 * An appointment of a calendar on the groupware server. A whole-day appointment keeps its first
 * and last day as midnight UTC of those days. The time zone id "FLOATING" marks an appointment
 * whose times are wall-clock times without a zone.
 */
public class BSCWAppointment extends BSCWArtifact {

	/**
	 * Whole-day dates are kept in this zone so that their day does not move with the user's zone.
	 */
	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	private Date start;
	private Date end;
	private boolean wholeDay;
	private String tzid;
	private String descr;
	private String location;
	private String priority;
	private String[] categories;
	private Vector<BSCWAppointmentRule> recurrences;
	private Vector<BSCWAppointmentRule> exceptions;
	private Vector<BSCWAppointment> exceptionAppointments;

	public BSCWAppointment(String name, String id) {
		super(name, id);
	}

	public boolean isFloating() {
		// Compared from the literal side so that a null tzid is simply not floating.
		return "FLOATING".equals(tzid);
	}

	public boolean isWholeDay() {
		return wholeDay;
	}

	public void setWholeDay(boolean wholeDay) {
		this.wholeDay = wholeDay;
	}

	public Date getStart() {
		return start;
	}

	public void setStart(Date start) {
		this.start = start;
	}

	public Date getEnd() {
		return end;
	}

	public void setEnd(Date end) {
		this.end = end;
	}

	/** @return local midnight of the day the start is kept as (midnight UTC of that day) */
	public Date getStart_MoveDateToLocalTime() {
		// Meant for whole-day appointments: any time of day is dropped. In New York, 28.12. 0:00
		// UTC gives 28.12. 0:00 local, which is 05:00 UTC.
		return moveDay(start, UTC, TimeZone.getDefault());
	}

	/** @return local midnight of the day the end is kept as (midnight UTC of that day) */
	public Date getEnd_MoveDateToLocalTime() {
		return moveDay(end, UTC, TimeZone.getDefault());
	}

	/** Sets the start to midnight UTC of the local day of date. */
	public void setStart_MoveDateToUtcTime(Date date) {
		start = moveDay(date, TimeZone.getDefault(), UTC);
	}

	/** Sets the end to midnight UTC of the local day of date. */
	public void setEnd_MoveDateToUtcTime(Date date) {
		end = moveDay(date, TimeZone.getDefault(), UTC);
	}

	/**
	 * @return midnight in zone to of the day date has in zone from, e.g. 31.12. 0:00 UTC gives
	 *         31.12. 0:00 local
	 */
	private static Date moveDay(Date date, TimeZone from, TimeZone to) {
		// The day is read in the from zone, so a time near midnight keeps its own date. For
		// example, 28.12. 23:00 in Berlin (22:00 UTC) gives 28.12. 0:00 UTC, not 27.12.
		Calendar f = Calendar.getInstance(from);
		f.setTime(date);
		Calendar t = Calendar.getInstance(to);
		// Without clear the calendar would keep the current time of day and milliseconds, and the
		// result would not be midnight.
		t.clear();
		t.set(f.get(Calendar.YEAR), f.get(Calendar.MONTH), f.get(Calendar.DAY_OF_MONTH));
		return t.getTime();
	}

	/** @return "FLOATING" or the id of the time zone the times are meant in */
	public String getTzid() {
		return tzid;
	}

	public void setTzid(String tzid) {
		this.tzid = tzid;
	}

	public String getDescr() {
		return descr;
	}

	public void setDescr(String descr) {
		this.descr = descr;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	/** @return "high", "low", "normal" or null when unset */
	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public boolean hasHighPriority() {
		// A null priority is neither high nor low.
		return "high".equals(priority);
	}

	public boolean hasLowPriority() {
		return "low".equals(priority);
	}

	public String[] getCategories() {
		return categories;
	}

	public void setCategories(String[] categories) {
		this.categories = categories;
	}

	public boolean isRecurring() {
		// Null and an empty vector both mean a single appointment.
		return recurrences != null && !recurrences.isEmpty();
	}

	public Vector<BSCWAppointmentRule> getRecurrences() {
		return recurrences;
	}

	public void setRecurrences(Vector<BSCWAppointmentRule> recurrences) {
		this.recurrences = recurrences;
	}

	public void clearRecurrences() {
		// Null rather than empty; isRecurring is false either way.
		recurrences = null;
	}

	/** @return the rules of the dates left out of the recurrence, or null */
	public Vector<BSCWAppointmentRule> getExceptions() {
		return exceptions;
	}

	public void setExceptions(Vector<BSCWAppointmentRule> exceptions) {
		this.exceptions = exceptions;
	}

	/** @return the occurrences changed on their own, or null */
	public Vector<BSCWAppointment> getExceptionAppointments() {
		return exceptionAppointments;
	}

	public void setExceptionAppointments(Vector<BSCWAppointment> exceptionAppointments) {
		this.exceptionAppointments = exceptionAppointments;
	}
}
