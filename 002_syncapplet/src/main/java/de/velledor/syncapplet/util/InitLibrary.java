package de.velledor.syncapplet.util;

import com.moyosoft.connector.com.ComponentObjectModelException;
import com.moyosoft.connector.ms.outlook.Outlook;

import de.velledor.client.exceptions.ClientException;
import de.velledor.client.util.Log;
import de.velledor.syncapplet.userinterface.errordisplay.ErrorWindow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Gets the library of Moyosoft and supplies it to the JVM.
 *
 * This class is also able to copy the library into a file locally if it was not found at the
 * default location found by the JVM.
 *
 */
public class InitLibrary {
	/**
	 * CLASSNAME of this class
	 */
	private final static String CLASSNAME = "de.velledor.syncapplet.util.InitLibrary";
	
	/**
	 * Copies the bytes of the input stream up to its end into the output stream
	 * 
	 * @throws IOException if reading or writing fails
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException{
		byte[] bytes = new byte[1024];
		int numBytes = 0;
		while((numBytes = in.read(bytes)) > 0){
			out.write(bytes, 0, numBytes);
		}
	}
	
	public static boolean is64Bit() {
		// Reads the JVM's data model, not the operating system's, so a 32-bit JVM on a 64-bit
		// Windows loads the 32-bit DLL.
		return "64".equals(System.getProperty("sun.arch.data.model"));
	}

	/**
	 * Initializes the Moyo-Library.
	 * 
	 * @return true if the temp-file with the lib could be successfully written
	 */
	public static boolean initLibrary() {
		// the dll depends on the architecture of the JVM
		String dllName;
		if (is64Bit()) {
			dllName = "moyocore_x64.dll";
		} else {
			dllName = "moyocore.dll";			
		}
        boolean initialized = false;
        try {
            String absPath = "";
            Log.log(CLASSNAME, "Try to create Dll-Stream for " + dllName);
            // Looks up the DLL through the class loader of the Outlook library class, so it is
            // found in the same classpath entry as that library.
            InputStream in = Outlook.class.getClassLoader().getResourceAsStream(dllName);
            if(in != null){
                Log.log(CLASSNAME, "Dll-Stream has been successfully created.");
                // The DLL is copied out of the archive because native libraries must be loaded
                // from a real file path.
                File f = File.createTempFile("bscw-moyocore-temp",".dll");
                // Registered before writing, so the temp copy is removed on exit even if copying
                // fails.
                f.deleteOnExit();
                FileOutputStream out = new FileOutputStream(f);
                try {
                    copy(in,out);
                } finally {
                    in.close();
                    out.close();
                }
                absPath = f.getAbsolutePath();
                Log.log(CLASSNAME, "Wrote temporary dll-file to " + absPath);
                initialized = true;
            }
            else{
                Log.log(CLASSNAME, "Dll wasn't found by Classloader. Try to access directly.");
                // This path is relative to the process working directory, not to the JAR.
                File f = new File("../"+dllName);
                if(f.exists()) {
                    Log.log(CLASSNAME,"Successfully accessed.");
                    absPath = f.getAbsolutePath();
                    Log.log(CLASSNAME, "Path to Dll is " + absPath);
                    initialized = true;
                }
            }
            // This runs even when neither source was found, in which case absPath is still the
            // empty string and the method returns false.
            try{
        		Outlook.setLibraryPath(absPath);   
        	}
        	catch(ComponentObjectModelException e){
        		// A second call within the same JVM throws this exception. It is swallowed, so
        		// initialized keeps the value set above.
        		Log.log(CLASSNAME,"component object model exception. Library initalized twice. Ignore");
        	}
		} catch (IOException ioe) {
			// An IO failure here is reported as critical.
			initialized = false;
			new ErrorWindow(new ClientException("Unable to copy/load the library", ioe, ErrorWindow.CRITICAL));
		}
		return initialized;
	}

	/**
	 * Functiontest
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		System.out.println("is64Bit="+is64Bit());
		System.out.println("initLibrary="+initLibrary());
		OutlookConnection oc = new OutlookConnection();
		System.out.println("outlookconnection is OK (Initialized): " + oc.isInitialized());
	}
}
