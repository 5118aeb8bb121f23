package de.velledor.briefcase.util;

import de.velledor.briefcase.BriefcaseAssertionFailure;

/**
 * helper class. construct an instance when starting to time an operation
 * and call done at its end; the elapsed time is logged
 */

public class TimeProfiler
{
  UtcTimeStamp timeStampWhenStarted;
  UtcTimeStamp timeStampWhenStopped;
  String message;
  boolean printMessageImmediately;
  public TimeProfiler( String message )
  {
    this( message, false );
  }

  /**
   * if printMessageImmediately is set to true, the message is printed to System.out right away
   * and done() logs only the duration
   */
  public TimeProfiler( String message, boolean printMessageImmediately )
  {
    // Timing starts at construction, not at some later start call.
    timeStampWhenStarted = UtcTimeStamp.now();
    timeStampWhenStopped = null;
    this.message = message;
    this.printMessageImmediately = printMessageImmediately;
    if( this.printMessageImmediately )
    {
      System.out.print( this.message + ": " );
      System.out.flush();
    }
  }

  public void done()
  {
    timeStampWhenStopped = UtcTimeStamp.now();
    if( printMessageImmediately )
      Log.log( "" + timeStampWhenStopped.getDifferenceInMilliSeconds( timeStampWhenStarted ) + " ms");
    else
      Log.log( "" + this.message + ": " + timeStampWhenStopped.getDifferenceInMilliSeconds( timeStampWhenStarted ) + " ms");
  }
  
  public long getDuration()
  {
    // getDuration is only valid after done.
    if( timeStampWhenStopped == null )
      throw new BriefcaseAssertionFailure( "TimeProfiler not yet stopped ! (" + this.message + ")" );
    return timeStampWhenStopped.getDifferenceInMilliSeconds( timeStampWhenStarted );
  }
}
