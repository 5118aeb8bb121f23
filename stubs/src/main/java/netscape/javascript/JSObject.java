/*
 * Stand-in for the Java plug-in's LiveConnect class, with only the two members the applets call,
 * so that they compile. At run time JDK 17's own jdk.jsobject module supplies this class, which
 * has no getWindow: the applets then take their own "no browser" paths.
 */
package netscape.javascript;

import java.applet.Applet;

public abstract class JSObject {

    public static JSObject getWindow(Applet applet) {
        // This always throws, whereas the plug-in's class returns the window of the page holding
        // the applet.
        throw new UnsupportedOperationException("no browser window");
    }

    public abstract Object eval(String expression);
}
