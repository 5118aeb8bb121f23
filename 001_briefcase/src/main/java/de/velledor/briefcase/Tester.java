/*
 * Fault injection for testing. The constructor reads a control file once, if it exists, and test()
 * is called at named stages. When the stage matches the configured one, test() throws an
 * IOException, a BriefcaseAssertionFailure or a plain Exception, or it interrupts the
 * Synchronizer. Without the file, test() only prints the stage name.
 */
package de.velledor.briefcase;

import de.velledor.briefcase.sync.Synchronizer;
import de.velledor.briefcase.util.FileUtil;
import de.velledor.briefcase.util.StringUtil;

import java.io.File;
import java.io.IOException;

public class Tester {
    
    private File file = new File("C:\\BriefCaseTest.txt");
    
    public static String WHILE_DOWNLOADING = "WHILE_DOWNLOADING";
    public static String BEFORE_SRV_CHANGE = "BEFORE_SRV_CHANGE";
    public static String WHILE_POSTING_FILE = "WHILE_POSTING_FILE";
    public static String BEFORE_TIMESTAMPS = "BEFORE_TIMESTAMPS";
    public static String AFTER_SRV_CHANGE = "AFTER_SRV_CHANGE";
    public static String BEFORE_CONFLICT = "BEFORE_CONFLICT";
    public static String AFTER_CONFLICT = "AFTER_CONFLICT";
    
    public static String INTERRUPT = "INTERRUPT";
    public static String ABORT = "ABORT";
    public static String IO_EXCEPTION = "IO_EXCEPTION";
    public static String AN_EXCEPTION = "EXCEPTION";
    
    static String enabled = Tester.WHILE_DOWNLOADING;
    
    String validWhen;
    String validWhat;
    

    public Tester() {
        if (!file.exists()) return;
        // Lines starting with '#' and empty lines are ignored. If several lines qualify, the last
        // action line and the last stage line win.
        String[] lines = StringUtil.getTrimmedWordsSeparatedBy('\n',FileUtil.fileToString(file));
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("#")||lines[i].length()<=0) continue;
            // A substring test routes the line, but test() later needs the trimmed line to equal
            // an action name exactly. Example: "ABORT now" is stored but never acts.
            if(lines[i].indexOf(INTERRUPT)>=0 ||
               lines[i].indexOf(ABORT)>=0  ||
               lines[i].indexOf(IO_EXCEPTION)>=0  ||
               lines[i].indexOf(AN_EXCEPTION)>=0 
              )
                validWhat = lines[i].trim();
            else
                validWhen = lines[i].trim();
        }
    }

    /**
     * note: this is controllable via the c:\briefcasetest.txt file
     */
    
    public void test(String when) throws IOException, Exception {
        System.err.println("Tester.test: stage="+when);
        if(when.equals(this.validWhen))
        {
            // A file that names a stage but no action does nothing there.
            if(IO_EXCEPTION.equals(this.validWhat))
                    throw new IOException();      

            if(ABORT.equals(this.validWhat))
                throw new BriefcaseAssertionFailure("ABORT");      

            // Only this action returns normally, so the caller keeps running after the interrupt
            // request.
            if(INTERRUPT.equals(this.validWhat))
                Synchronizer.getInstance().interrupt();

            if(AN_EXCEPTION.equals(this.validWhat)) {
                System.err.println("throw exception...");
                throw new Exception("Test-Exception");      
            }
        }
    }
    
}
