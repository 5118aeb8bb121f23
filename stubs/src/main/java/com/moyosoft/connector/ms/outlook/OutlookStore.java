/*
 * Stands in for Outlook's store behind the commercial Windows Outlook connector (own code,
 * written from the sync applet's calls); the connector's classes keep their data here.
 *
 * The store is a directory, named by the system property outlook.store (default
 * ${user.home}/outlook-store); a missing or empty one gets the folders Contacts, Calendar and
 * Deleted Items. Its file .store keeps the store id and the next free id. A folder is a
 * directory; its file .folder keeps the folder's id and its type (CONTACTS, CALENDAR or
 * DELETED_ITEMS; a folder without a type has no default item type). An item is a UTF-8
 * properties file <id>.properties, the id being 16 hex digits, holding class=contact or
 * class=appointment (if missing, the folder's type decides) and one key per property, named as
 * its getter: FirstName, Birthday, Subject, Start, AllDayEvent, Importance (LOW, NORMAL, HIGH),
 * Recurrence.Type (RECURS_DAILY, ...), Recurrence.Interval, Recurrence.DayOfWeekMask,
 * Recurrence.NoEndDate, Recurrence.Occurrences, Recurrence.PatternEndDate,
 * Recurrence.Exceptions (dates, comma-separated) and so on. Dates are written as
 * "yyyy-MM-dd HH:mm:ss.SSS Z"; shorter forms down to "yyyy-MM-dd" (local time) are read too.
 * A contact's picture is <id>.picture beside it.
 *
 * Editing these files between two syncs is the stand-in's way of working in Outlook: a file
 * added without an id as its name is renamed to a new id when its folder is read, and an
 * item's modification time is its file's.
 */
package com.moyosoft.connector.ms.outlook;

import com.moyosoft.connector.com.ComponentObjectModelException;
import com.moyosoft.connector.ms.outlook.appointment.OutlookAppointment;
import com.moyosoft.connector.ms.outlook.contact.OutlookContact;
import com.moyosoft.connector.ms.outlook.folder.FolderType;
import com.moyosoft.connector.ms.outlook.folder.OutlookFolder;
import com.moyosoft.connector.ms.outlook.item.ItemType;
import com.moyosoft.connector.ms.outlook.item.OutlookItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.UUID;

public class OutlookStore {
    /** COM result of a failed call (E_FAIL) */
    public static final int FAILED = 0x80004005;
    /** COM result of an id that names nothing (MAPI_E_NOT_FOUND) */
    public static final int NOT_FOUND = 0x8004010F;

    private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss.SSS Z",
        "yyyy-MM-dd HH:mm:ss Z", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

    /** The store's directory. */
    public static File dir() {
        return new File(System.getProperty("outlook.store",
                System.getProperty("user.home") + File.separator + "outlook-store"));
    }

    /** Sets up a missing or empty store with its default folders. */
    public static void open() {
        File root = dir();
        String[] names = root.list();
        if (names == null || names.length == 0) {
            if (!root.isDirectory() && !root.mkdirs()) {
                throw failure("Cannot create the store " + root, null);
            }
            OutlookFolder top = new OutlookFolder(root);
            top.createFolder("Contacts", FolderType.CONTACTS);
            top.createFolder("Calendar", FolderType.CALENDAR);
            top.createFolder("Deleted Items", FolderType.DELETED_ITEMS);
        }
    }

    public static String storeId() {
        File file = new File(dir(), ".store");
        Properties store = load(file);
        if (store.getProperty("storeId") == null) {
            store.setProperty("storeId", UUID.randomUUID().toString().replace("-", "").toUpperCase());
            save(store, file);
        }
        return store.getProperty("storeId");
    }

    /** A new id for an item or a folder, unused by any item file of the store. */
    public static synchronized String newId() {
        File file = new File(dir(), ".store");
        Properties store = load(file);
        long next = Long.parseLong(store.getProperty("nextId", "1").trim());
        String id;
        do {
            id = String.format("%016X", next++);
        } while (findItem(id) != null);
        store.setProperty("nextId", Long.toString(next));
        save(store, file);
        return id;
    }

    public static boolean isItemFileName(String name) {
        return name.matches("[0-9A-F]{16}\\.properties");
    }

    /** The folder directories right inside the given directory, by name. */
    public static List<File> children(File dir) {
        List<File> children = new ArrayList<File>();
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.isDirectory() && !file.getName().startsWith(".")) {
                    children.add(file);
                }
            }
        }
        return children;
    }

    /** All folder directories of the store, each before its children. */
    public static List<File> allFolders() {
        List<File> all = new ArrayList<File>();
        addFolders(dir(), all);
        return all;
    }

    private static void addFolders(File dir, List<File> all) {
        for (File child : children(dir)) {
            all.add(child);
            addFolders(child, all);
        }
    }

    /** The directory of the first folder of the given type, or null. */
    public static File defaultFolder(FolderType type) {
        for (File dir : allFolders()) {
            if (type.name().equals(load(new File(dir, ".folder")).getProperty("type", "").trim())) {
                return dir;
            }
        }
        return null;
    }

    /** The file of the item with the given id anywhere in the store, or null. */
    public static File findItem(String id) {
        if (isItemFileName(id + ".properties")) {
            for (File dir : allFolders()) {
                File file = new File(dir, id + ".properties");
                if (file.isFile()) {
                    return file;
                }
            }
        }
        return null;
    }

    /** The contact or appointment in the given file, or null for any other kind of item. */
    public static OutlookItem readItem(File file) {
        Properties values = load(file);
        String itemClass = values.getProperty("class");
        if (itemClass == null) {
            ItemType type = new OutlookFolder(file.getParentFile()).getDefaultItemType();
            itemClass = type == ItemType.CONTACT ? "contact" : type == ItemType.APPOINTMENT ? "appointment" : "";
        }
        if (itemClass.trim().equals("contact")) {
            return new OutlookContact(file.getParentFile(), file, values);
        }
        if (itemClass.trim().equals("appointment")) {
            return new OutlookAppointment(file.getParentFile(), file, values);
        }
        return null;
    }

    public static Properties load(File file) {
        Properties values = new Properties();
        if (file.isFile()) {
            try (Reader in = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
                values.load(in);
            } catch (IOException e) {
                throw failure("Cannot read " + file, e);
            }
        }
        return values;
    }

    /** Writes the values sorted by key, so that the file reads well in a text editor. */
    public static void save(Properties values, File file) {
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            for (String key : new TreeSet<String>(values.stringPropertyNames())) {
                out.write(key + "=" + escape(values.getProperty(key)) + "\n");
            }
        } catch (IOException e) {
            throw failure("Cannot write " + file, e);
        }
    }

    private static String escape(String value) {
        StringBuilder escaped = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '\\': escaped.append("\\\\"); break;
            case '\n': escaped.append("\\n"); break;
            case '\r': escaped.append("\\r"); break;
            case '\t': escaped.append("\\t"); break;
            case '\f': escaped.append("\\f"); break;
            case ' ': escaped.append(i == 0 ? "\\ " : " "); break;
            default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /** The text of a property; "" when unset. */
    public static String get(Properties values, String key) {
        return values.getProperty(key, "");
    }

    public static int getInt(Properties values, String key) {
        String value = values.getProperty(key, "").trim();
        return value.length() == 0 ? 0 : Integer.parseInt(value);
    }

    /** The date of a property; null when unset. */
    public static Date getDate(Properties values, String key) {
        String value = values.getProperty(key, "").trim();
        if (value.length() == 0) {
            return null;
        }
        for (String format : DATE_FORMATS) {
            try {
                return new SimpleDateFormat(format).parse(value);
            } catch (ParseException e) {
                // try the next, shorter form
            }
        }
        throw failure("Not a date: " + key + "=" + value, null);
    }

    /** Sets a property; null unsets it. */
    public static void set(Properties values, String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else if (value instanceof Date) {
            values.setProperty(key, new SimpleDateFormat(DATE_FORMATS[0]).format((Date) value));
        } else {
            values.setProperty(key, value.toString());
        }
    }

    public static ComponentObjectModelException failure(String message, Exception cause) {
        return new ComponentObjectModelException(message, FAILED, cause);
    }
}
