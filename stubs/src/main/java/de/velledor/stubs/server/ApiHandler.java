/*
 * Stands in for the groupware server's XML-RPC API as the sync applet calls it (own code, written
 * from the calls of de.velledor.client.api.HighLevelAPI, whose comment gives the wire format; the
 * protocol is Apache XML-RPC's). Contact lists and calendars are directories of the state dir,
 * with the ids of GroupwareServer.idOf. Each contact or appointment is a file <id>.properties
 * (UTF-8) in its directory that holds its id (key "id", from GroupwareServer.newId) and its fields: field f
 * is key f, the elements of an array are f.0, f.1, ..., the fields of a struct in it f.0.g. A
 * *.properties file without id (one a person put there) gets one when it is first listed. Keys
 * mayEdit and mayCut (default true) give the user's rights on an object; a directory without the
 * owner's write permission bit takes no new ones. The modification stamp is the file's
 * modification time in ms, so an edit with a text editor is a change too; the server's own writes
 * move it strictly later. Refusals are faults with the applet's codes (10101 unknown object,
 * 10200 no permission, 10000 unknown method).
 */
package de.velledor.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcErrorLogger;
import org.apache.xmlrpc.server.XmlRpcStreamServer;

public class ApiHandler implements HttpHandler {
    private static final String[] SERVER_KEYS = { "id", "modified", "mayEdit", "mayCut" };

    private final GroupwareServer server;
    private final XmlRpcStreamServer rpc = new XmlRpcStreamServer() {
    };

    public ApiHandler(GroupwareServer server) {
        this.server = server;
        rpc.setHandlerMapping(name -> request -> call(name, request));
        rpc.setErrorLogger(new XmlRpcErrorLogger() {
            public void log(String msg, Throwable t) {
                // refusals are answers; only what went wrong is logged
                if (!(t instanceof XmlRpcException)) {
                    super.log(msg, t);
                }
            }
        });
    }

    public void handle(HttpExchange ex) throws IOException {
        try {
            if (!server.authorized(ex)) {
                ex.sendResponseHeaders(401, -1);
                return;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            XmlRpcHttpRequestConfigImpl config = new XmlRpcHttpRequestConfigImpl();
            config.setEncoding("UTF-8");
            rpc.execute(config, new ServerStreamConnection() {
                public InputStream newInputStream() {
                    return ex.getRequestBody();
                }

                public OutputStream newOutputStream() {
                    return out;
                }

                public void close() {
                }
            });
            ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
            ex.sendResponseHeaders(200, out.size());
            out.writeTo(ex.getResponseBody());
        } catch (XmlRpcException | RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private synchronized Object call(String method, XmlRpcRequest request) throws XmlRpcException {
        Object[] p = new Object[request.getParameterCount()];
        for (int i = 0; i < p.length; i++) {
            p[i] = request.getParameter(i);
        }
        try {
            switch (method) {
            case "getName":
                return container(p[0]).getName();
            case "getBSCWContactsOfContactList":
            case "getAppointmentsAsAppointmentList":
                List<Object> list = new ArrayList<Object>();
                for (File f : objects(container(p[0]), 1)) {
                    Properties props = load(f);
                    if (props.getProperty("id") == null) {
                        props.setProperty("id", "" + server.newId());
                        store(f, props);
                    }
                    list.add(struct(f));
                }
                return list.toArray();
            case "addContact":
            case "addAppointment":
                File dir = container(p[0]);
                if (!Files.getPosixFilePermissions(dir.toPath()).contains(PosixFilePermission.OWNER_WRITE)) {
                    throw new XmlRpcException(10200, "You may not add to " + dir.getName());
                }
                String id = "" + server.newId();
                write(new File(dir, id + ".properties"), id, (Map<?, ?>) p[1], new Properties());
                return id;
            case "changeContact":
                return change("" + p[0], (Map<?, ?>) p[1]);
            case "updateAppointment":
                return change("" + ((Map<?, ?>) p[0]).get("id"), (Map<?, ?>) p[0]);
            case "deleteObject":
                File f = find("" + p[0], objects(container(p[1]), 1));
                if ("false".equals(load(f).getProperty("mayCut"))) {
                    throw new XmlRpcException(10200, "You may not delete " + p[0]);
                }
                return f.delete();
            case "getLastModificationDate":
                return "" + find("" + p[0], objects(server.getStateDir(), Integer.MAX_VALUE)).lastModified();
            default:
                throw new XmlRpcException(10000, "No such method " + method);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new XmlRpcException(10010, "Internal error: " + e, e);
        }
    }

    /** The contact list or calendar with that id. */
    private File container(Object param) throws XmlRpcException {
        String id = "" + param;
        File dir = id.matches("\\d{1,9}") ? server.fileOf(Integer.parseInt(id)) : null;
        if (dir == null || !dir.isDirectory()) {
            throw new XmlRpcException(10101, "No contact list or calendar " + id);
        }
        return dir;
    }

    /** The contacts or appointments below top, down to depth levels. */
    private static List<File> objects(File top, int depth) {
        List<File> objects = new ArrayList<File>();
        for (File f : GroupwareServer.walk(top, depth, new ArrayList<File>())) {
            if (f.isFile() && f.getName().endsWith(".properties")) {
                objects.add(f);
            }
        }
        return objects;
    }

    private File find(String id, List<File> objects) throws IOException, XmlRpcException {
        for (File f : objects) {
            if (id.equals(load(f).getProperty("id"))) {
                return f;
            }
        }
        throw new XmlRpcException(10101, "No object " + id);
    }

    private String change(String id, Map<?, ?> struct) throws IOException, XmlRpcException {
        File f = find(id, objects(server.getStateDir(), Integer.MAX_VALUE));
        Properties old = load(f);
        if ("false".equals(old.getProperty("mayEdit"))) {
            throw new XmlRpcException(10200, "You may not edit " + id);
        }
        write(f, id, struct, old);
        return id;
    }

    /** Writes the struct as the object's file, keeping id and rights, and moves its stamp strictly later. */
    private void write(File f, String id, Map<?, ?> struct, Properties old) throws IOException {
        Properties p = new Properties();
        flatten("", struct, p);
        for (String key : SERVER_KEYS) {
            p.remove(key);
            if (old.getProperty(key) != null && !key.equals("modified")) {
                p.setProperty(key, old.getProperty(key));
            }
        }
        p.setProperty("id", id);
        long before = f.exists() ? f.lastModified() : 0;
        store(f, p);
        f.setLastModified(Math.max(System.currentTimeMillis(), before + 1));
    }

    private static void flatten(String key, Object value, Properties p) {
        String prefix = key.isEmpty() ? "" : key + ".";
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                flatten(prefix + e.getKey(), e.getValue(), p);
            }
        } else if (value instanceof Object[]) {
            Object[] array = (Object[]) value;
            for (int i = 0; i < array.length; i++) {
                flatten(prefix + i, array[i], p);
            }
        } else if (value != null) {
            p.setProperty(key, String.valueOf(value));
        }
    }

    /** The object as the API gives it: its fields, id, rights and stamp. */
    private static Object struct(File f) throws IOException {
        Properties p = load(f);
        Map<String, Object> root = new TreeMap<String, Object>();
        for (String key : p.stringPropertyNames()) {
            Map<String, Object> m = root;
            String[] parts = key.split("\\.");
            for (int i = 0; i < parts.length - 1; i++) {
                if (!(m.get(parts[i]) instanceof Map)) {
                    m.put(parts[i], new TreeMap<String, Object>());
                }
                @SuppressWarnings("unchecked")
                Map<String, Object> child = (Map<String, Object>) m.get(parts[i]);
                m = child;
            }
            m.put(parts[parts.length - 1], p.getProperty(key));
        }
        root.put("mayEdit", p.getProperty("mayEdit", "true"));
        root.put("mayCut", p.getProperty("mayCut", "true"));
        root.put("modified", "" + f.lastModified());
        return arrays(root);
    }

    /** Turns every map keyed only by numbers into an array in the order of those numbers. */
    private static Object arrays(Object o) {
        if (!(o instanceof Map)) {
            return o;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> m = (Map<String, Object>) o;
        TreeMap<Integer, Object> byIndex = new TreeMap<Integer, Object>();
        for (Map.Entry<String, Object> e : m.entrySet()) {
            e.setValue(arrays(e.getValue()));
            if (e.getKey().matches("\\d{1,9}")) {
                byIndex.put(Integer.valueOf(e.getKey()), e.getValue());
            }
        }
        return !m.isEmpty() && byIndex.size() == m.size() ? byIndex.values().toArray() : m;
    }

    private static Properties load(File f) throws IOException {
        Properties p = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
            p.load(in);
        }
        return p;
    }

    private static void store(File f, Properties p) throws IOException {
        try (Writer out = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8)) {
            p.store(out, null);
        }
    }
}
