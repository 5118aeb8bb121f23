/*
 * Stands in for the groupware server the applets talk to. Its state is a plain directory, so a
 * person can change server content with ordinary file commands between two syncs: folders are
 * directories, documents are files, the directory itself is the briefcase (id 1). Object ids are
 * kept in <stateDir>/.ids, keyed by inode, so they survive renames and moves, and a hard link is
 * one object in two folders. Dot-files and dot-dirs are the server's own and never listed.
 */
package de.velledor.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class GroupwareServer {
    /**
     * Only this one fixed account and cookie are accepted, where a real groupware server checks
     * its own user accounts and issues session cookies.
     */
    public static final String USER = "alice";
    public static final String PASSWORD = "secret";
    public static final String COOKIE = "alice-cookie";
    public static final String COOKIE_NAME = "bscw_auth";

    private final File stateDir;
    private final File idsFile;
    private final Properties ids = new Properties();
    private HttpServer server;

    public GroupwareServer(File stateDir) {
        this.stateDir = stateDir.getAbsoluteFile();
        stateDir.mkdirs();
        idsFile = new File(this.stateDir, ".ids");
        if (idsFile.exists()) {
            try (InputStream in = new FileInputStream(idsFile)) {
                ids.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        ids.setProperty(keyOf(this.stateDir), "1");
        if (ids.getProperty("next") == null) {
            ids.setProperty("next", "2");
        }
        save();
    }

    public File getStateDir() {
        return stateDir;
    }

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/bscw/bscw.cgi/", new BriefcaseHandler(this));
        server.createContext("/xmlrpc", new ApiHandler(this));
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** True when the request carries the auth cookie or Basic credentials of the user. */
    public boolean authorized(HttpExchange ex) {
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String line : cookies) {
                for (String c : line.split(";")) {
                    if (c.trim().equals(COOKIE_NAME + "=" + COOKIE)) {
                        return true;
                    }
                }
            }
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String basic = Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8));
        return auth != null && auth.trim().equals("Basic " + basic);
    }

    /** The object id of a file or folder: stable across renames and moves, one per inode. */
    public synchronized int idOf(File f) {
        String key = keyOf(f);
        String id = ids.getProperty(key);
        if (id == null) {
            id = "" + newId();
            ids.setProperty(key, id);
            save();
        }
        return Integer.parseInt(id);
    }

    /** The file or folder with that id (its first place), or null. */
    public synchronized File fileOf(int id) {
        if (id == 1) {
            return stateDir;
        }
        for (File f : walk(stateDir, Integer.MAX_VALUE, new java.util.ArrayList<File>())) {
            if (("" + id).equals(ids.getProperty(keyOf(f)))) {
                return f;
            }
        }
        return null;
    }

    public synchronized int newId() {
        int id = Integer.parseInt(ids.getProperty("next"));
        ids.setProperty("next", "" + (id + 1));
        save();
        return id;
    }

    /** Forgets the ids of inodes no longer anywhere under the state dir, so a reused inode gets a new id. */
    synchronized void forgetGone() {
        Set<String> present = new HashSet<String>();
        present.add("next");
        collectKeys(stateDir, present);
        ids.keySet().retainAll(present);
        save();
    }

    synchronized void forget(File f) {
        ids.remove(keyOf(f));
        save();
    }

    private void collectKeys(File dir, Set<String> keys) {
        keys.add(keyOf(dir));
        File[] children = dir.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            if (Files.isDirectory(children[i].toPath(), LinkOption.NOFOLLOW_LINKS)) {
                collectKeys(children[i], keys);
            } else {
                keys.add(keyOf(children[i]));
            }
        }
    }

    /** Every folder and document below dir down to depth levels, in name order, without dot-entries and symbolic links. */
    static List<File> walk(File dir, int depth, List<File> into) {
        String[] names = dir.list();
        if (names == null || depth <= 0) {
            return into;
        }
        java.util.Arrays.sort(names);
        for (String name : names) {
            File f = new File(dir, name);
            if (name.startsWith(".") || Files.isSymbolicLink(f.toPath())) {
                continue;
            }
            into.add(f);
            if (f.isDirectory()) {
                walk(f, depth - 1, into);
            }
        }
        return into;
    }

    static String keyOf(File f) {
        try {
            return "" + Files.readAttributes(f.toPath(), BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS).fileKey();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void save() {
        try (OutputStream out = new FileOutputStream(idsFile)) {
            ids.store(out, "object ids by inode");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: GroupwareServer <stateDir> [port, default 8880]");
            System.exit(2);
        }
        File stateDir = new File(args[0]);
        boolean fresh = !stateDir.exists();
        GroupwareServer s = new GroupwareServer(stateDir);
        // a new state dir gets a contact list (id 2) and a calendar (id 3) for the sync applet
        for (String name : fresh ? new String[] { "Contacts", "Calendar" } : new String[0]) {
            File dir = new File(stateDir, name);
            dir.mkdir();
            s.idOf(dir);
        }
        int port = s.start(args.length > 1 ? Integer.parseInt(args[1]) : 8880);
        System.out.println("groupware server stand-in on http://127.0.0.1:" + port + "/ with state in " + s.getStateDir());
    }
}
