/*
 * Stand-in for the browser page that embeds an applet. It reads a parameter file (Java
 * properties: "code" names the applet class, every other key is a <param>), lets name=value
 * arguments after the file override them, shows the applet in a frame, calls init() and start(),
 * and calls stop() and destroy() when the frame closes.
 */
package de.velledor.stubs;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Properties;

public class AppletHost implements AppletStub {
    private final Properties params;
    private final Applet applet;
    private final Frame frame;
    private final URL base;

    public AppletHost(Properties params) throws Exception {
        this.params = params;
        base = new File(".").getAbsoluteFile().toURI().toURL();
        applet = (Applet) Class.forName(params.getProperty("code")).getDeclaredConstructor().newInstance();
        applet.setStub(this);
        frame = new Frame(params.getProperty("title", applet.getClass().getSimpleName()));
        frame.setLayout(new BorderLayout());
        frame.add(applet, BorderLayout.CENTER);
        frame.setSize(Integer.parseInt(params.getProperty("width", "900")), Integer.parseInt(params.getProperty("height", "600")));
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
    }

    /** Shows the frame and starts the applet, as a page load would. */
    public Applet open() {
        frame.setVisible(true);
        applet.init();
        applet.start();
        frame.validate();
        return applet;
    }

    /** Stops and destroys the applet and closes the frame, as leaving the page would. */
    public void close() {
        applet.stop();
        applet.destroy();
        frame.dispose();
    }

    public static Properties readParameters(File file, String... overrides) throws IOException {
        Properties params = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            params.load(in);
        }
        for (String override : overrides) {
            int eq = override.indexOf('=');
            params.setProperty(override.substring(0, eq), override.substring(eq + 1));
        }
        return params;
    }

    public static void main(String[] args) throws Exception {
        String[] overrides = new String[args.length - 1];
        System.arraycopy(args, 1, overrides, 0, overrides.length);
        new AppletHost(readParameters(new File(args[0]), overrides)).open();
    }

    /**
     * True from before init() through stop() and destroy(); a browser makes the applet active just
     * before start() and inactive just before stop().
     */
    public boolean isActive() {
        return frame.isDisplayable();
    }

    public URL getDocumentBase() {
        return base;
    }

    public URL getCodeBase() {
        return base;
    }

    public String getParameter(String name) {
        return params.getProperty(name);
    }

    public AppletContext getAppletContext() {
        // All but showStatus give null here; a browser's getApplets never does.
        InvocationHandler handler = (proxy, method, methodArgs) -> {
            if (method.getName().equals("showStatus")) {
                System.out.println("status: " + methodArgs[0]);
            }
            return null;
        };
        return (AppletContext) Proxy.newProxyInstance(AppletContext.class.getClassLoader(), new Class<?>[] {AppletContext.class}, handler);
    }

    public void appletResize(int width, int height) {
    }
}
