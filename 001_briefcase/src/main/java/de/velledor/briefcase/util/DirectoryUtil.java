/*
 * Recursive helpers that delete and list directories through java.io.File; deletion recurses
 * through deleteSilently and deleteContentsSilently and leaves each plain file to
 * FileUtil.deleteSilently, which retries and finally throws.
 */
package de.velledor.briefcase.util;

import de.velledor.briefcase.BriefcaseAssertionFailure;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

public class DirectoryUtil {

  /** delete a directory, verify that all files and subdirectories are deleted
   *  the sames holds for contained directories.
   */
  public static void delete(File directory) {
    Log.log("delete(directory) \""+directory+"\"");
    deleteSilently(directory);
  }

  public static void deleteContentsSilently(File directory) {
    // A missing directory is an assertion failure here, so callers that are unsure whether it
    // exists use deleteIfExists.
    if(!directory.exists()) throw new BriefcaseAssertionFailure("directory does not exist", directory);

    String[] subFileNames = directory.list();
    for(int i=0; i<subFileNames.length; i++) {
      File f = new File(directory, subFileNames[i]);
      if(f.isDirectory()) deleteSilently(f);
      else                FileUtil.deleteSilently(f);
    }
  }

  public static void deleteIfExists(File leftOverBcoDirectory) {
    if(leftOverBcoDirectory.exists()) delete(leftOverBcoDirectory);
  }

  public static void deleteSilently(File directory) {
    // Contents must go first, because a directory that is not empty cannot be deleted.
    deleteContentsSilently(directory);
    FileUtil.deleteSilently(directory);
  }

  public static  File[] listRecursive(File directory){
    Vector vec = new Vector();
    listRecursivePrim(directory, vec);
    return (File[])ArrayUtil.fromVector(File.class, vec);
  }
  private static void listRecursivePrim(File directory, Vector vec){
    String[] subFileNames = directory.list();
    for(int i=0; i<subFileNames.length; i++) {
      File f = new File(directory, subFileNames[i]);
      // Entries are added in pre-order, each before the entries inside it, and directories
      // themselves are included.
      vec.addElement(f);
      if(f.isDirectory())
	  listRecursivePrim(f, vec);
    }
  }

  //returns list of directories above lowerFile
  public static ArrayList parentListRecursive(File lowerFile) {     
      ArrayList lst = new ArrayList();
      File parent = lowerFile;
      // The nearest parent comes first; for /a/b/c the list is /a/b, /a, /.
      while (parent.getParentFile() != null) {
          parent = parent.getParentFile();
          lst.add(parent);
      }
      return lst;
  }
  
  public static File getToplevelDirBelowDir(File topDir, File dir){
	  File result = topDir;
	  // Climbs from topDir until the parent equals dir; with topDir /x/y/z and dir /x the result
	  // is /x/y.
	  while(result != null && !result.getParentFile().equals(dir)){
		  result = result.getParentFile();
	  }
	  return result;
  }
  
}
