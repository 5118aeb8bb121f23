package de.velledor.client.objects;

import java.util.Date;
import java.util.Vector;

/**
 * A recurrence rule of an appointment, with the parts of an iCalendar RRULE: freq "daily",
 * "weekly", "monthly" or "yearly"; interv the interval; count the number of occurrences (0 when
 * unlimited or ended by expire); byday entries like "MO", "2MO" or "-1FR". A rule with a
 * simpleDate stands for that single date.
 */
public class BSCWAppointmentRule {

	public String freq;
	public int interv;
	/**
	 * Zero is the only value standing for "no count".
	 */
	public int count;
	public Date expire;
	public Vector<String> byday;
	public Vector<Integer> bymoday;
	public Vector<Integer> bymonth;
	public Vector<Integer> bysetpos;
	public Vector<Integer> byweekno;
	public Vector<Integer> byyearday;
	public Vector<Integer> byhour;
	public Vector<Integer> byminute;
	public Date simpleDate;

	/**
	 * Any field may be null; concatenation prints it as "null" rather than throwing.
	 */
	public String toString() {
		return "freq=" + freq + " interv=" + interv + " count=" + count + " expire=" + expire
				+ " byday=" + byday + " bymoday=" + bymoday + " bymonth=" + bymonth + " bysetpos="
				+ bysetpos + " byweekno=" + byweekno + " byyearday=" + byyearday + " byhour="
				+ byhour + " byminute=" + byminute + " simpleDate=" + simpleDate;
	}
}
