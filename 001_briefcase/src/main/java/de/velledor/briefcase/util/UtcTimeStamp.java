/*
 * Wraps a Date that is parsed and formatted in UTC with a seconds pattern or a millisecond
 * pattern, through two static DateFormat instances shared by every stamp. A static flag set by
 * calculateDSTSwitchOccuredSinceLastUse changes what equalsRegardingDSTChangeSinceLastUse accepts,
 * so that method must be called first for the one-hour tolerance to apply.
 */
package de.velledor.briefcase.util;

import de.velledor.briefcase.BriefcaseAssertionFailure;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class UtcTimeStamp
{
  //the precise format additionally keeps milliseconds
  public static String formatIso8601="yyyyMMdd'T'HH:mm:ss'Z'";
  public static String preciseIso8601="yyyyMMdd'T'HH:mm:ss:SSS'Z'";
  private static DateFormat preciseDateFormat;
  private static DateFormat utcDateFormat;

  /**
   * Both shared formats are pinned to UTC, so parsing and formatting don't depend on the host time
   * zone.
   */
  static
  {
    preciseDateFormat = new SimpleDateFormat( preciseIso8601 );
    utcDateFormat = new SimpleDateFormat( formatIso8601 );
    utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    preciseDateFormat.setTimeZone( TimeZone.getTimeZone("UTC") );
  }

  private Date date;

    public Date getDate()
    {
        return this.date;
    }

	public static UtcTimeStamp now()
	{
		return new UtcTimeStamp( new Date().getTime() );
	}

  /**
   * isPrecise chooses the pattern with milliseconds; a string that doesn't match prints its stack
   * trace and throws BriefcaseAssertionFailure.
   */
  public UtcTimeStamp( String s, boolean isPrecise )
  {
    DateFormat df;
    if( isPrecise )
      df = preciseDateFormat;
    else
      df = utcDateFormat;
    try{ 
		this.date = df.parse( s ); 
	}catch( ParseException ex ){ ex.printStackTrace(); throw new BriefcaseAssertionFailure("wrong date format !"); }
  }

  //precise
  public UtcTimeStamp( long date )
  {
    this.date = new Date( date );
  }

  public String toString()
  {
    return this.toUTCString();
  }

  public String toUTCString()
  {
    return utcDateFormat.format( this.date );
  }

  /**
   * A new format is built on each call and uses the host default zone; the parameter hides the
   * static field of the same name.
   */
  public String toLocalString( String formatIso8601 )
  {
    DateFormat df = new SimpleDateFormat(formatIso8601);
    df.setTimeZone(TimeZone.getDefault());
    return df.format( this.getDate() );
  }

  public String toLocalString()
  {
    return this.toLocalString( "dd.MM.yyyy HH:mm:ss" );
  }

  public String toPreciseString()
  {
    return preciseDateFormat.format( this.date );
  }

  public boolean isEarlierThan( UtcTimeStamp otherTime )
  {
    return this.getDate().before( otherTime.getDate() );
  }

  public boolean isEarlierThanOrEquals( UtcTimeStamp otherTime )
  {
    // Not after means earlier or equal.
    return !this.getDate().after( otherTime.getDate() );
  }

  public boolean equals( Object o )
  {
    if( o instanceof UtcTimeStamp )
    {
      UtcTimeStamp time = (UtcTimeStamp) o;
      // Equality and hashCode both come only from the wrapped date, so equal stamps hash alike.
      return time.date.equals( this.date );
    }
    return false;
  }

  private static boolean dSTSwitchOccuredSinceLastUse = false;

  //after a daylight saving switch, stamps differing by exactly one hour are considered equal
  public boolean equalsRegardingDSTChangeSinceLastUse( UtcTimeStamp otherTime )
  {
	if( otherTime.date.equals( this.date ))
		{ return true; }
	if( !dSTSwitchOccuredSinceLastUse )
		{ return false; }
	else
	{
		// Worked example: with the flag set and the host now in daylight time, this stamp being
		// exactly one hour earlier than otherTime gives -3600000 and counts as equal.
		long difference = this.date.getTime() - otherTime.date.getTime();
		if( TimeZone.getDefault().inDaylightTime( new Date() ) ) 
			{ return ( difference == -3600000 ); }
		else
			{ return ( difference == 3600000 ); }
	}
  }

  public int hashCode()
  {
    return this.date.hashCode();
  }

  public long getDifferenceInMilliSeconds(UtcTimeStamp otherTime) {
    // The result is absolute, so the order of the two stamps doesn't matter.
    return Math.abs(date.getTime() - otherTime.getDate().getTime());
  }

  public static UtcTimeStamp getEarliest()
  {
    // Parsed with the precise pattern, so the short millisecond field must still match that
    // pattern.
    return new UtcTimeStamp( "19800101T00:00:00:00Z",true);
  }
  
  public static void calculateDSTSwitchOccuredSinceLastUse( Date lastUsedDate )
  {
	TimeZone timeZone = TimeZone.getDefault();
	// Compares the host zone offset at the last use with the offset now, and any difference sets
	// the shared flag.
	int lastUsedOffset = timeZone.getOffset( lastUsedDate.getTime() );
	int thisUsageOffset = timeZone.getOffset( new Date().getTime() );
	dSTSwitchOccuredSinceLastUse = ( lastUsedOffset != thisUsageOffset );
	Log.log( "dSTSwitchOccuredSinceLastUse: " + dSTSwitchOccuredSinceLastUse );
  }
}
