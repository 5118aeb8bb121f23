package de.velledor.briefcase;

/**
 * An exception that may occur during the execution of an Briefcase program.
 *
 */
public class BriefcaseException extends Exception {
}
