package platform.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import platform.Platform;

/**
 * Key/value records in one java.util.Properties file under the app's files directory
 * (files/&lt;dir&gt;/&lt;file&gt;). loadRecord selects and reloads the file; save and clear write it
 * at once. Nothing throws: a failed load gives an empty record, and a null key or value is
 * ignored.
 */
public class FileRecord {
    private static final String DEFAULT_DIR = "filerecord";
    private static final String DEFAULT_FILE = "record.bin";
    private static File file;
    private static Properties record = new Properties();

    /**
     * A null dir or file takes the default name.
     */
    public static synchronized void loadRecord(String dir, String name) {
        record = new Properties();
        try {
            file = new File(new File(Platform.activity.getFilesDir(), dir == null ? DEFAULT_DIR : dir),
                    name == null ? DEFAULT_FILE : name);
            if (file.exists()) {
                InputStream in = new FileInputStream(file);
                try {
                    record.load(in);
                } finally {
                    in.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null when the key is missing.
     */
    public static synchronized String readFileRecord(String key) {
        try {
            return record.getProperty(key);
        } catch (Exception e) {
            return null;
        }
    }

    public static synchronized void saveFileRecord(String key, String value) {
        try {
            record.setProperty(key, value);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        write();
    }

    public static synchronized void clearFileRecord() {
        record.clear();
        write();
    }

    private static void write() {
        try {
            file.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(file);
            try {
                record.store(out, null);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
