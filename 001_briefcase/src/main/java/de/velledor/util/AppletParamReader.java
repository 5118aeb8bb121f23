package de.velledor.util;

import java.applet.Applet;

/**
 * Reads the parameters of an applet. Made in the applet's constructor, before the applet has its
 * stub, so it only keeps the reference and asks the applet when a parameter is wanted.
 */
public class AppletParamReader {
    private Applet applet;

    public AppletParamReader(Applet applet) {
        this.applet = applet;
    }

    /** Returns the applet's parameter of that name, or null when it is not given. */
    public String getAppletParameter(String name) {
        // Not cached: each call asks the applet, so it works only once the applet has its stub.
        return applet.getParameter(name);
    }
}
