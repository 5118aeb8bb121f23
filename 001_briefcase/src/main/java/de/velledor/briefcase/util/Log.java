/*
 * Prints to standard output only after setDoLog(true); the two-argument log always prints.
 */
package de.velledor.briefcase.util;

public class Log {

  private static boolean doLog = false;

  public static void setDoLog(boolean b) { doLog = b; }
  
  public static void log(String str) {
    if(doLog) System.out.println(str);
  }
  
  public static void log(String str, boolean profile) {
    System.out.println(str);
  }
  
}
