/*
 * Base for changes driven by a server artifact, which is kept for subclasses.
 */
package de.velledor.briefcase.sync;

import de.velledor.briefcase.xml.Artifact;

public abstract class ChangeOnServer extends Change
{

  /** the server file for this change */
  protected Artifact serverFile;

  public ChangeOnServer(Artifact serverFile)
  {
    // fileToLinkTo stays null here, so showLinkInResultPage is false unless a subclass sets it.
    this.serverFile = serverFile;
  }

  public int getChangePriority()
  {
    return 3;
  }

}
