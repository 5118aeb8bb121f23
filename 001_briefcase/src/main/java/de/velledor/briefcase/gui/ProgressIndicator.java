package de.velledor.briefcase.gui;

import de.velledor.briefcase.LogEntry;
import de.velledor.briefcase.util.Interruptable;

/**
 * Interface for progress indication.
 * 
 *
 */
public interface ProgressIndicator {
	
	/**
	 * Initializes progress indicator with maximum value.
	 * @param max Maximum for progress indication.
	 */
	public void setMax(int max);
	
	/**
	 * Indicates that operation is done.
	 *
	 */
	public void done();
	
	/**
	 * Indicates that operation is done.
	 * @param logList List of log entry.
	 */
	public void done(LogEntry[] logList);
	
	/**
	 * Updates progress indication with new value. The new value should be between 0 and value passed to setMax.
	 * @param value Updated value of progress. Bigger then 0 and smaller then value passed to setMax.
	 */
	public void progress(float value);
	
	/**
	 * Sets the stage size.
	 * @param value A number between 0.0 and 1.0.
	 */
	public void setStageSize(float value);
	
	/**
	 * Returns flag indicates that process has been interrupted.
	 * @return True if operation has been interrupted.
	 */
	public boolean wasInterrupted();
	
	/**
	 * Gets interruptable object corresponding with this progress indicator.
	 * @return Interruptable object.
	 */
	public Interruptable getInterruptable();
	
	/**
	 * Returns actual used stage size: a number between 0.0 and 1.0.
	 * @return Actual used stage size: a number between 0.0 and 1.0.
	 */
	public float getStageSize();
	
	/**
	 * Sets message to the progress indicator.
	 * @param message Message to progress indicator..
	 */
	public void setMessage(String message);
	
	/**
	 * Updates progress and sets a message.
	 * @param message Message for user.
	 * @param value Updated value.
	 */
	public void progress(String message, float value);
	
	/**
	 * Resets progress indicator to initial state.
	 *
	 */
	public void reset();


}
