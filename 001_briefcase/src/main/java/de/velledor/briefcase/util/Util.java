/*
 * Hands out strictly increasing longs from a static counter, never below the current millisecond
 * time.
 */
package de.velledor.briefcase.util;

public class Util
{
  private static long lastUniqueLong = 0;
  
  /**
   * returns the next unique long
   */
  public static long getNextUniqueLong()
  {
    lastUniqueLong = Math.max( (lastUniqueLong + 1), System.currentTimeMillis() );
    return lastUniqueLong;
  }
}
