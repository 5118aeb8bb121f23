/*
 * File helpers used during synchronization: reading and writing whole files, deleting with
 * retries, handling extensions, computing MD5 checksums, and Windows-specific steps that place a
 * folder icon, create shortcuts and copy server timestamps. Icon, link and timestamp problems come
 * back as Status values. Read and checksum failures are wrapped in BriefcaseInternalError, and
 * failed deletions raise BriefcaseAssertionFailure.
 */
package de.velledor.briefcase.util;

import de.velledor.briefcase.Briefcase;
import de.velledor.briefcase.BriefcaseAssertionFailure;
import de.velledor.briefcase.BriefcaseInternalError;
import de.velledor.briefcase.Messages;
import de.velledor.briefcase.Status;
import de.velledor.briefcase.StatusError;
import de.velledor.briefcase.StatusWarning;
import de.velledor.briefcase.sync.ServerFileCreated;
import de.velledor.briefcase.sync.Synchronizer;
import de.velledor.briefcase.xml.Artifact;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.security.MessageDigest;

public class FileUtil {

  public static void appendStringToFile(String s, File file) throws IOException {
    // The second argument opens the file in append mode, so existing content is kept.
    FileOutputStream fos = new FileOutputStream(file.getPath(), true);
    try{
      PrintWriter pw = new PrintWriter(fos, true);
      pw.print(s);
      pw.close();
    }finally{
        fos.close();
    }
  }

  public static void delete(File fileToDelete) {
    Log.log("delete(file) \""+fileToDelete+"\"");
    deleteSilently(fileToDelete);
  }

   //Delete all files with the given prefix in the 'dir' dir
    public static void delete(File dir, final String fileNamePrefix){
        // Only entries whose names start with the prefix are selected; list returns null when dir
        // is not a directory or cannot be listed, hence the check below.
        String[] files = dir.list(new FilenameFilter(){
            public boolean accept(File ignore, String name){
                if(name.startsWith(fileNamePrefix)){
                    return true;
                }
                return false;
            }
        });
        
        if(files != null){
            for(int i=0; i<files.length; i++){
                Log.log("deleting: " + files[i]);
                File file = new File(dir, files[i]);
                file.delete();
            }
        }
    }
  
  public static void deleteIfExists(File fileToDelete) {
    if(fileToDelete != null && fileToDelete.exists()) delete(fileToDelete);
  }

  public static void deleteIfExistsSilently(File fileToDelete) {
    if(fileToDelete != null && fileToDelete.exists()) deleteSilently(fileToDelete);
  }

  public static void deleteSilently(File fileToDelete) {
    int tryout=0;
    // Retries once per second; the eleventh failed attempt throws, so a locked file costs about
    // ten seconds before the failure.
    while(!fileToDelete.delete()) {
      if(++tryout>10) throw new BriefcaseAssertionFailure("could not delete file " + fileToDelete);
      try{Thread.sleep(1000);}catch(InterruptedException ie){/*ignore*/}
      System.out.print("[retrying to delete file "+fileToDelete+"]");
      System.out.flush();
    }
  }

  public static File dropExtension(File file) {
    return new File(dropExtension(file.getPath()));
  }

  public static String dropExtension(String s) {
    // Removes the extension and its dot: for "report.txt" the extension is "txt", four characters
    // are dropped, and the result is "report".
    String ext = takeExtension(s);
    return StringUtil.dropLast(ext.length()+1, s);
  }

  public static byte[] fileToByteArray(File file) {
    // Any failure, including opening the file, is rethrown unchecked as BriefcaseInternalError.
    try{
      FileInputStream fis = new FileInputStream(file);
      try{
        return StreamUtil.streamToByteArray(fis);
      }finally{
        fis.close();
      }
    }catch(Exception e) {
      e.printStackTrace();
      throw new BriefcaseInternalError("error converting File to ByteArray "+file, e);
    }
  }

  public static String fileToString(File file) {
    try{
      FileInputStream fis = new FileInputStream(file);
      try{
        return StreamUtil.streamToString(fis);
      }finally{
        fis.close();
      }
    }catch(Exception e) {
      throw new BriefcaseInternalError("error converting File to String"+file, e);
    }
  }

  public static String takeExtension(String s) {
    // Uses the last dot, so "a.tar.gz" yields "gz"; a string without a dot yields an empty string.
    int i = s.lastIndexOf(".");
    if(i==-1) return "";
    return s.substring(i+1);
  }

  public static void writeStringToFile(String s, File file) throws IOException {
    // Without the append flag the file is overwritten.
    FileOutputStream fos = new FileOutputStream(file);
    try{
      PrintWriter pw = new PrintWriter(fos);
      pw.print(s);
      pw.close();
    }finally{
      fos.close();
    }
  }
  
  private static Status setIcon(File folder, File file){
      File desktopSettings = new File(folder, "desktop.ini");
      // An existing desktop.ini is left untouched and counts as success.
      if(!desktopSettings.exists()) {
        // The settings point the folder icon at the given icon file and use the first icon in it.
        StringBuffer sb = new StringBuffer("[.ShellClassInfo]\nIconFile=");
        sb.append(file.getPath());
        sb.append("\n");
        sb.append("IconIndex=0\n");

        try{
          writeStringToFile(sb.toString(), desktopSettings);
        }catch(Exception e) {
          e.printStackTrace();
          // Each step returns its error at once and skips the remaining steps.
          return new StatusError(Messages.getString("error.creatingfoldericon"), e);
        }
        try {
          FileNatives.setHidden(desktopSettings, true);
        } catch(IOException ioe) {
          ioe.printStackTrace();
          return new StatusError(Messages.getString("error.hidingfile", 
                                      new String[]{desktopSettings.getAbsolutePath()}), ioe);
        }
        try {
          // Explorer applies desktop.ini settings only to folders that carry the system or
          // read-only attribute, hence the system attribute on the folder.
          FileNatives.setSystem(folder, true);
        } catch(IOException ioe) {
          ioe.printStackTrace();
          return new StatusError(Messages.getString("error.settingsystemattr", 
                                             new String[]{folder.getAbsolutePath()}), ioe);
        }
      }
      return Status.OK();
  }
  
  public static Status setIcons(File folder) {
        //copy the icon
        File file = new File(folder, "_bcIcon.ico");
        // The icon is copied from the resources next to Briefcase only once; it must exist before
        // setIcon points desktop.ini at it.
        if (!file.exists()) {
            try {
                InputStream in = Briefcase.class.getResourceAsStream("_bcIcon.ico");
                FileOutputStream fos = new FileOutputStream(file);
                StreamUtil.pipe(in, fos); 
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
                return new StatusError(Messages.getString("error.downloadingiconfile"), e);
            }

            try {
                FileNatives.setHidden(file, true);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                return new StatusError(Messages.getString("error.hidingfile", 
                        new String[] { "_bcIcon.ico" }), ioe);
            }
        }

        return setIcon(folder, file);
    }

    public static Status writeLastModified(File file, Artifact serverData) {
        //names starting with '.' only get a warning here
        if (serverData.getName().startsWith(".")) {
            return new StatusWarning(Messages.getString("warning.settingtimestamp", new String[]{serverData.getName()}));
        }else{
            // The server time is converted to epoch milliseconds, the unit that
            // File.setLastModified expects.
            long serverLastModifiedMillis =  Synchronizer.getLastModified(serverData).getDate().getTime();
	    file.setLastModified(serverLastModifiedMillis);
            return Status.OK();
	}
    }
  
    public static Status writeLink(File folder, String name, File file) {
        // dump incoming attempts to write links named "xyz.lnk"
        if(name.indexOf(".lnk")!=-1){
            return new StatusError(Messages.getString("error.createlink.wrongname", new String[] {name, ""+folder, file.getAbsolutePath()}), null);
        }
        File linkFile = new File(folder, name + ".lnk");
        // Both checks run before either result is inspected, so the merged status reports legality
        // and length problems together.
        Status statLegal = ServerFileCreated.checkPathLegalAndWarn(linkFile.getAbsolutePath(), file.getPath(), true);
        Status statTooLong = ServerFileCreated.checkPathTooLongAndWarn(linkFile.getAbsolutePath(), file.getPath());
        if (statLegal.getError() || statTooLong.getError()) {
            return Status.merge(statLegal, statTooLong);
        } else {
            // The target folder is created first and also serves as the shortcut's working
            // directory.
            folder.mkdirs();

            try {
                FileNatives.createLink(linkFile, file, folder);
            } catch (IOException e) {
                e.printStackTrace();
                String msg = Messages.getString("error.createlink", new String[] { name, ""+folder, file.getAbsolutePath()});
                return new StatusError(msg, e);
            }
            return Status.OK();
        }
    }

    public static void move(File source, File target) throws IOException {
        // renameTo reports failure only by returning false; turning that into an IOException lets
        // callers handle it like other I/O errors.
        if (!source.renameTo(target)) {
            throw new IOException("renameTo failed for: " + source + ", dest: " + target);
        }
    }

    public static String getMD5Checksum(File sourceFile){
        String result = "";
        try{
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] dataBytes = new byte[8192];

            int nread = 0;
            FileInputStream fis = new FileInputStream(sourceFile);
            try{
                // Reads in 8 KB chunks until read returns -1, so a large file is never held in
                // memory whole.
                while((nread = fis.read(dataBytes))>-1){
                    md.update(dataBytes, 0, nread);
                }
            }finally{
                fis.close();
            }

	    byte[] mdbytes = md.digest();

	    //convert the byte to hex format
	    for (int i = 0; i < mdbytes.length; i++) {
		// Masking with 0xFF turns the signed byte into 0..255, so -1 becomes 255 and "ff"; single
		// digits get a leading zero (10 gives "0a"), which makes the result always 32 hex
		// characters.
		String temp = Integer.toHexString(0xFF & mdbytes[i]);
		if (temp.length() == 1) {
		    temp = "0" + temp;
		}
		result += temp;
	    }
        } catch(Exception e){
            throw new BriefcaseInternalError("error computing MD5 checksum"+sourceFile, e);
        }
        return result;
    }
}
