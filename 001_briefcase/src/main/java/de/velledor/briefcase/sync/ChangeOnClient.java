/*
 * Base for changes tied to one local file, which is both the file reported by getFileOrNull and
 * the link target on the result page.
 */
package de.velledor.briefcase.sync;

import java.io.File;

public abstract class ChangeOnClient extends Change
{
  /** the client file for this change */
  protected File clientFile;

  public ChangeOnClient(File clientFile)
  {
    this.clientFile = clientFile;
    this.fileToLinkTo = clientFile;
  }

  public int getChangePriority()
  {
    // Lower than the 3 that server-side changes return.
    return 1;
  }

  public File getFileOrNull()
  {
    return clientFile;
  }

}
