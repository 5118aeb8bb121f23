package de.velledor.briefcase.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** A class administrating file-system calls not allowed by java.
 *  They are not accessible by java, so they use a self-made cc-file
 *  which should be embedded in a windows-DLL.
 *  
 *  --> platform-dependencies
 *  Use the result of isCaseSensitive() to react to the case-sensitivity
 *  of the filesystem.
 */
public abstract class FileNatives {

    private static final boolean caseSensitive;
    
    static {   
        // Detects case sensitivity by comparing path names "a" and "A" through File.compareTo,
        // with no filesystem access.
        caseSensitive = (new File("a").compareTo(new File("A")) != 0);
    }
  
    private static final String LIBRARY_NAME = "filenatives";
    //true if we use the unicode-enabled DLL
    private static boolean isUnicode = false;

    // can't get the values out of the DLL, so we have to include that
    private static final int win32FILE_ATTRIBUTE_READONLY  = 0x00000001; 
    /**
     * Windows file attribute bit masks passed to and from the native calls.
     */
    private static final int win32FILE_ATTRIBUTE_HIDDEN    = 0x00000002; 
    private static final int win32FILE_ATTRIBUTE_SYSTEM    = 0x00000004; 
    private static final int win32FILE_ATTRIBUTE_DIRECTORY = 0x00000010; 
    private static final int win32FILE_ATTRIBUTE_NORMAL    = 0x00000080; 
    private static final int win32FILE_ATTRIBUTE_TEMPORARY = 0x00000100; 

  
    //basic methods, not platform-independant
    private static final native boolean win32UsesUnicode();
    
    /**
     * The W variants take UTF-16 char paths; the others take bytes in the platform default
     * charset. isUnicode selects between them.
     */
    private static final native int     win32GetAttributesW(char[] path);
    private static final native int     win32GetAttributes(byte[] path);
    private static final native boolean win32SetAttributesW(char[] path, int bits); 
    private static final native boolean win32SetAttributes(byte[] path, int bits); 

    private static final native boolean win32CreateLinkW(char[] linkname, char[] targetfile, char[] workingdir);
    private static final native boolean win32CreateLink(char[] linkname, byte[] targetfile, byte[] workingdir); 
 
    /** 64-bit-check via the sun.arch.data.model system property
     */
    public static boolean is64Bit() {
	// sun.arch.data.model reports the JVM's data model, so a 32-bit JVM on 64-bit Windows loads
	// the 32-bit DLL.
	return "64".equals(System.getProperty("sun.arch.data.model"));
    }
      
    /** initializer which extracts and loads the correct native library (from jar)
     */
    public static void init() {
        //extract the correct runtime library
        String libName = is64Bit() ? LIBRARY_NAME + "_x64.dll" : LIBRARY_NAME + ".dll";
	// The library is resolved relative to this class's package inside the jar.
	InputStream is  = FileNatives.class.getResourceAsStream(libName);
	Log.log("FileNatives.init() DLL ("+libName+") =>" + (is!=null?is.toString():"NULL!"));
        
        if (is != null) {
            //create local copy of temp file in order to load it    
            File nativeLibFile;
            try {
                // System.load needs a real file, so the resource is copied to a temp file first;
                // deleteOnExit covers the case where the delete at the end fails while the DLL is
                // still loaded.
                nativeLibFile = File.createTempFile("de.velledor.briefcase", ".xyz");
                nativeLibFile.deleteOnExit(); //delete temp file after execution        	
                FileOutputStream fos = new FileOutputStream(nativeLibFile);
                try {
                    StreamUtil.pipe(is, fos);
                } finally {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw new RuntimeException("I/O Exception while downloading runtime library " + libName);
            }

            //load the library from temp file
            try {
                System.load(nativeLibFile.getAbsolutePath());                    
            } catch (UnsatisfiedLinkError ule) {
                System.err.println("UnsatisfiedLinkError(most likely the DLL file does not exist): "+ule.getMessage());
                throw new RuntimeException("Cannot load runtime library "+libName);
            }  
            
            //call some library method to make sure the correct DLL is loaded
            try {
                // Calling a native method confirms the loaded DLL exports the expected symbols; it
                // also fixes which path encoding all later calls use.
                isUnicode = win32UsesUnicode();
            }catch(UnsatisfiedLinkError e) {
                System.err.println("UnsatisfiedLinkError(while calling native method in DLL): "+e.getMessage());
                e.printStackTrace();
                throw new RuntimeException("Missing runtime library "+libName);
            }

            // The return value is ignored; on Windows a loaded DLL usually cannot be deleted,
            // leaving cleanup to deleteOnExit.
            nativeLibFile.delete();
        } else {
            throw new RuntimeException("Cannot find runtime library "+libName);
        }
    }  
  
  
    /** changes the given bit of the path's attributes to the boolean
     *  @throws IOException if the attributes could not be set
     */
    private static void setBit(String path, int bit, boolean on) throws IOException {
        //ask windows for the attributes, setting=>remember them!
        char[] charPath = (isUnicode) ? path.toCharArray() : null;
        // Reads the current attributes first so that all bits other than the one changed are
        // preserved.
        byte[] bytePath = (isUnicode) ? null : path.getBytes();
        int currentBits = isUnicode ? win32GetAttributesW(charPath) : win32GetAttributes(bytePath);        

        //change the bitmask as requested
        int changedBits = changeBit(currentBits, bit,  on);
    
        //set bits or return success?
        boolean done = isUnicode ? win32SetAttributesW(charPath, changedBits) : win32SetAttributes(bytePath,changedBits);
        // The failure message includes the full resulting bitmask.
        if(!done) throw new IOException("Could not set file attributes for file "+path+" to "+changedBits);
    }
  
    /** takes ints of the format 0xFFFF and adds or removes a bit
     */
    private static int changeBit(int bits, int one, boolean add) {
        // Example: bits 0x23 with one 0x02 removed gives 0x21; removing an absent bit leaves bits
        // unchanged. Clearing this way is correct only when one is a single bit.
        int changed;
        if (add) {
            changed = bits | one;
        } else {
            //removing: uncontained needs not to be removed...
            changed = ((bits & one)==0) ? bits : bits-one;
        }
        return changed;
    }
  
    /** Sets attribute:
     * Hides a file or folder from normal browsing-references: change bits...
     */
    public static void setHidden(File file, boolean makeHidden) throws IOException{
        setBit(file.getAbsolutePath(), win32FILE_ATTRIBUTE_HIDDEN, makeHidden);
    }
  
  
    /** Also by the system and desktop used to create desktop.ini-files and the like
     *  Files in here are displayed (description etc.) on browsing through files
     */
    public static void setSystem(File file, boolean on) throws IOException {
        setBit(file.getAbsolutePath(), win32FILE_ATTRIBUTE_SYSTEM, on);
    }
  
  
    // --------------- field access methods
    public static boolean isCaseSensitive() {
        return caseSensitive;
    }
    
    
    //--------------- link operations

    public static void createLink(File linkToCreate, File target, File workingDir) throws IOException{
	// An existing link file is an error rather than being overwritten.
	if( linkToCreate.exists() ) throw new IOException("Could not create link beacuse target "+linkToCreate.getAbsolutePath()+ " already exists");
	char[] linkName = linkToCreate.getAbsolutePath().toCharArray();
	if (isUnicode) {
	    // A native failure is tolerated if the link file exists afterwards.
	    if(!win32CreateLinkW(linkName, target.getAbsolutePath().toCharArray(), workingDir.getAbsolutePath().toCharArray()) && !linkToCreate.exists() ) 
	        throw new IOException("Could not create link from " + linkToCreate.getAbsolutePath() + " to " + target.getAbsolutePath() + " with working dir " + workingDir.getAbsolutePath());
	}else{
	    if(!win32CreateLink(linkName, target.getAbsolutePath().getBytes(), workingDir.getAbsolutePath().getBytes()) && !linkToCreate.exists()) 
	        throw new IOException("Could not create link from " + linkToCreate.getAbsolutePath() + " to " + target.getAbsolutePath() + " with working dir " + workingDir.getAbsolutePath());
	}
    }



}
