package de.velledor.briefcase.util;

/** 
 * Objects implementing this interface need to be interruptable. 
 */
public interface Interruptable {
  /** method for interrupting */ 
  public void interrupt();
  /** know whether handler was interrupted */
  public boolean wasInterrupted();
}
