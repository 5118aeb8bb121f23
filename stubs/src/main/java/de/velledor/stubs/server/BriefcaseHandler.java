/*
 * Stands in for the groupware server's briefcase operations, as the briefcase applet calls them
 * under {serverpath}{id}?op=...: the listing (case.syncget), downloads (get, also of a version),
 * uploads into a folder (_case.syncdoc), new folders (_case.syncfol) and deletion (_deleteObj).
 * An upload that carries the server's lastmod revises the document: its earlier content is kept
 * as a version in <stateDir>/.versions/<id>/<n>, and from then on it is versioned. An upload
 * without lastmod replaces the content (kept as a version too once the document is versioned).
 * A document or folder without the owner's write permission bit is read-only. Refusals are HTML
 * pages whose <h1> (and text up to <hr>) the client shows.
 */
package de.velledor.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermission;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class BriefcaseHandler implements HttpHandler {
    public static final String POST_TOKEN_KEY = "bscw_v_post";

    private final GroupwareServer server;
    private final File versionsDir;
    private final String postToken = UUID.randomUUID().toString();

    public BriefcaseHandler(GroupwareServer server) {
        this.server = server;
        versionsDir = new File(server.getStateDir(), ".versions");
    }

    public void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            if (!server.authorized(ex)) {
                page(ex, 401, "Authorization Required", "The groupware server could not verify that you are authorized to access this.");
                return;
            }
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            String op = query.get("op");
            int id;
            try {
                id = Integer.parseInt(ex.getRequestURI().getPath().substring(ex.getHttpContext().getPath().length()));
            } catch (NumberFormatException e) {
                page(ex, 404, "Not Found", "No object " + ex.getRequestURI().getPath());
                return;
            }
            File f = server.fileOf(id);
            if (f == null) {
                page(ex, 404, "Not Found", "The object " + id + " does not exist (any more).");
            } else if ("case.syncget".equals(op)) {
                listing(ex, f, query.get("dep") == null ? Integer.MAX_VALUE : Integer.parseInt(query.get("dep")));
            } else if ("get".equals(op)) {
                get(ex, f, id, query.get("version"));
            } else if (!"POST".equals(ex.getRequestMethod()) || op == null || !op.startsWith("_")) {
                page(ex, 400, "Bad Request", "Unknown operation " + op);
            } else {
                Map<String, Object> form = parseMultipart(ex, body);
                if (!postToken.equals(form.get(POST_TOKEN_KEY))) {
                    // 403, not 401: the client streams its POSTs, and after a 401 in streaming mode the JDK
                    // gives it no error page to take the <h1> from
                    page(ex, 403, "Forbidden", "The request lacks the current POST token; reload the page.");
                } else if ("_case.syncdoc".equals(op)) {
                    syncdoc(ex, f, form);
                } else if ("_case.syncfol".equals(op)) {
                    syncfol(ex, f, (String) form.get("name"));
                } else if ("_deleteObj".equals(op)) {
                    delete(ex, f, id);
                } else {
                    page(ex, 400, "Bad Request", "Unknown operation " + op);
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            page(ex, 500, "Internal Server Error", "" + e);
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- operations

    private void listing(HttpExchange ex, File top, int depth) throws IOException {
        server.forgetGone();
        // one artifact per object; a hard link adds a container to its object
        Map<Integer, List<File>> places = new LinkedHashMap<Integer, List<File>>();
        for (File f : GroupwareServer.walk(top, depth, new ArrayList<File>())) {
            int id = server.idOf(f);
            if (places.get(id) == null) {
                places.put(id, new ArrayList<File>());
            }
            places.get(id).add(f);
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<syncget token=\"").append(xml(postToken)).append("\">\n");
        for (Map.Entry<Integer, List<File>> e : places.entrySet()) {
            int id = e.getKey();
            File f = e.getValue().get(0);
            boolean folder = f.isDirectory();
            StringBuilder containers = new StringBuilder();
            for (File place : e.getValue()) {
                containers.append(containers.length() > 0 ? " " : "").append(server.idOf(place.getParentFile()));
            }
            String actions = "get" + (writable(f) ? (folder ? " adddocument addfolder" : " replace revise") : "");
            int current = currentVersion(id);
            StringBuilder versions = new StringBuilder();
            for (int v = 1; v <= current; v++) {
                versions.append(v > 1 ? " " : "").append(v);
            }
            sb.append("  <artifact id=\"").append(id)
                .append("\" name=\"").append(xml(f.getName()))
                .append("\" vrn=\"").append(xml(f.getName()))
                .append("\" container=\"").append(folder)
                .append("\" type=\"").append(folder ? "" : xml(mimeType(f)))
                .append("\" size=\"").append(folder ? 0 : f.length())
                .append("\" md5=\"").append(folder ? "" : md5(Files.readAllBytes(f.toPath())))
                .append("\" modified=\"").append(timestamp(f.lastModified()))
                .append("\" lastversion=\"").append(current > 0 ? "" + current : "")
                .append("\" versioned=\"").append(current > 0)
                .append("\" containers=\"").append(containers)
                .append("\" actions=\"").append(actions)
                .append("\" versions=\"").append(versions)
                .append("\"/>\n");
        }
        sb.append("</syncget>\n");
        send(ex, 200, "text/xml; charset=UTF-8", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void get(HttpExchange ex, File f, int id, String version) throws IOException {
        File content = f;
        if (version != null && !version.equals("" + currentVersion(id))) {
            content = new File(new File(versionsDir, "" + id), version);
        }
        if (!content.isFile()) {
            page(ex, 404, "Not Found", "The document " + id + (version == null ? "" : " has no version " + version));
            return;
        }
        send(ex, 200, mimeType(f), Files.readAllBytes(content.toPath()));
    }

    private void syncdoc(HttpExchange ex, File folder, Map<String, Object> form) throws IOException {
        String name = (String) form.get("remote");
        byte[] data = (byte[]) form.get("files");
        if (!folder.isDirectory() || data == null) {
            page(ex, 400, "Bad Request", "An upload needs a folder, a name (remote) and a file (files).");
            return;
        } else if (refusedName(ex, name)) {
            return;
        }
        File doc = new File(folder, name);
        String lastmod = (String) form.get("lastmod");
        long old = 0;
        if (doc.isDirectory()) {
            text(ex, "ERROR synchronization failed: a folder named " + name + " exists");
            return;
        } else if (doc.exists()) {
            if (!writable(doc)) {
                page(ex, 403, "Forbidden", "You may not change the document " + name + ".");
                return;
            }
            old = doc.lastModified();
            if (lastmod != null && !lastmod.equals(timestamp(old))) {
                text(ex, "ERROR synchronization failed: " + name + " was changed on the server at " + timestamp(old));
                return;
            }
            int id = server.idOf(doc);
            int current = currentVersion(id);
            if (current > 0 || lastmod != null) {
                File store = new File(versionsDir, "" + id);
                store.mkdirs();
                Files.copy(doc.toPath(), new File(store, "" + Math.max(current, 1)).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } else if (!writable(folder)) {
            page(ex, 403, "Forbidden", "You may not add documents to " + folder.getName() + ".");
            return;
        }
        Files.write(doc.toPath(), data); // in place: the inode, and with it the id, stays
        // whole seconds, as the listing has them, and always later than the content before
        long now = Math.max(System.currentTimeMillis() / 1000, old / 1000 + 1) * 1000;
        Files.setLastModifiedTime(doc.toPath(), FileTime.fromMillis(now));
        text(ex, "OK synchronization succeeded " + server.idOf(doc) + ": " + timestamp(now) + ", " + name);
    }

    private void syncfol(HttpExchange ex, File parent, String name) throws IOException {
        if (!parent.isDirectory()) {
            page(ex, 400, "Bad Request", "A new folder needs a folder to go in.");
            return;
        } else if (refusedName(ex, name)) {
            return;
        }
        File dir = new File(parent, name);
        if (!dir.isDirectory() && !writable(parent)) {
            page(ex, 403, "Forbidden", "You may not add folders to " + parent.getName() + ".");
        } else if (!dir.isDirectory() && !dir.mkdir()) {
            text(ex, "ERROR synchronization failed: cannot create the folder " + name);
        } else {
            text(ex, "OK synchronization succeeded ID=" + server.idOf(dir));
        }
    }

    private void delete(HttpExchange ex, File f, int id) throws IOException {
        if (id == 1) {
            page(ex, 403, "Forbidden", "The briefcase itself cannot be deleted.");
            return;
        }
        // every place of the object (hard links), and whatever a folder holds
        String key = GroupwareServer.keyOf(f);
        for (File place : GroupwareServer.walk(server.getStateDir(), Integer.MAX_VALUE, new ArrayList<File>())) {
            if (place.exists() && key.equals(GroupwareServer.keyOf(place))) {
                server.forget(place);
                deleteTree(place);
            }
        }
        deleteTree(new File(versionsDir, "" + id));
        text(ex, "OK deleted " + id);
    }

    // ---------------------------------------------------------------- helpers

    /** The current version number of a versioned document, 0 when it is not versioned. */
    private int currentVersion(int id) {
        String[] kept = new File(versionsDir, "" + id).list();
        return kept == null ? 0 : kept.length + 1;
    }

    /** Refuses (and answers) a name that cannot be a file name here; dot-names belong to the server. */
    private static boolean refusedName(HttpExchange ex, String name) throws IOException {
        if (name == null || name.isEmpty() || name.indexOf('/') >= 0 || name.indexOf('\0') >= 0) {
            page(ex, 400, "Bad Request", "Illegal name: " + name);
        } else if (name.startsWith(".")) {
            page(ex, 403, "Forbidden", "Names beginning with a dot are not allowed: " + name);
        } else {
            return false;
        }
        return true;
    }

    private static boolean writable(File f) throws IOException {
        return Files.getPosixFilePermissions(f.toPath(), LinkOption.NOFOLLOW_LINKS).contains(PosixFilePermission.OWNER_WRITE);
    }

    private static void deleteTree(File f) {
        File[] children = Files.isSymbolicLink(f.toPath()) ? null : f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteTree(children[i]);
        }
        f.delete();
    }

    static String mimeType(File f) {
        String type = URLConnection.guessContentTypeFromName(f.getName());
        return type == null ? "application/octet-stream" : type;
    }

    static String timestamp(long millis) {
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss'Z'");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(new java.util.Date(millis));
    }

    static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String xml(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c < 0x20 ? "&#" + (int) c + ";" : "" + c);
            }
        }
        return sb.toString();
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> m = new HashMap<String, String>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return m;
    }

    /** The fields of a multipart/form-data body: text fields as Strings (UTF-8), file parts as byte[]. */
    private static Map<String, Object> parseMultipart(HttpExchange ex, byte[] body) {
        Map<String, Object> form = new HashMap<String, Object>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            return form;
        }
        byte[] delim = ("\r\n--" + type.substring(b + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
        // the body starts with the delimiter without its leading CRLF
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write('\r');
        all.write('\n');
        all.write(body, 0, body.length);
        body = all.toByteArray();
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 2 > body.length || body[start] == '-') {
                break; // the closing delimiter
            }
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delim, start);
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headerEnd < 0 || headerEnd > next) {
                break;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] value = java.util.Arrays.copyOfRange(body, headerEnd + 4, next);
            String name = param(headers, "name");
            if (name != null) {
                form.put(name, param(headers, "filename") != null ? (Object) value : new String(value, StandardCharsets.UTF_8));
            }
            pos = next;
        }
        return form;
    }

    private static String param(String headers, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] needle, int from) {
        outer:
        for (int i = from; i + needle.length <= data.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (data[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[32 * 1024];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void text(HttpExchange ex, String s) throws IOException {
        send(ex, 200, "text/plain; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
    }

    /** An HTML page as the server sends with a refusal: the client shows the <h1> and what follows up to <hr>. */
    private static void page(HttpExchange ex, int code, String title, String text) throws IOException {
        String html = "<html><head><title>" + code + " " + xml(title) + "</title></head><body>\n<h1>" + xml(title) + "</h1>\n<p>"
            + xml(text) + "</p>\n<hr>\n</body></html>\n";
        send(ex, code, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }
}
