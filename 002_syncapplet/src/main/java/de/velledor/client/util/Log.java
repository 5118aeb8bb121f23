package de.velledor.client.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Debug log of the sync applet: printed to standard output while logging is switched on (applet
 * parameter "debug").
 */
public class Log {

	/**
	 * Off by default and static, so one switch serves the whole applet.
	 */
	private static boolean doLog = false;

	public static void setDoLog(boolean b) {
		doLog = b;
	}

	/**
	 * @param source the logging object, or a class name given as String
	 * @param msg the message
	 */
	public static void log(Object source, String msg) {
		if (doLog) {
			// A String source serves as the name itself. Any other source must not be null while
			// logging is on, or getClass throws.
			String name = (source instanceof String) ? (String) source : source.getClass().getName();
			System.out.println("[" + name + "] " + msg);
		}
	}

	public static void logStackTrace(Throwable t) {
		if (doLog) {
			// print rather than println, because the trace text already ends with a line
			// separator.
			System.out.print(getStackTrace(t));
		}
	}

	/**
	 * Works whether logging is on or off.
	 */
	public static String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
