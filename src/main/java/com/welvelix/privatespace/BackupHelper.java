/*
 * Copies every app database and every shared-preference file into one folder on external storage,
 * plus a properties file with the backup time and PIN hash, and puts them back on restore.
 * performBackup and restore both lock on the class object, so within the process a backup and a
 * restore never run at the same time. A backup writes the databases first, then settings.dat, and
 * backup.properties last. The time and hash in backup.properties are therefore only updated once
 * the other files have been written. A restore puts the databases back before it rewrites the
 * preferences.
 */
package com.welvelix.privatespace;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.welvelix.common.FileHelper;
import com.welvelix.common.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Copies the private data (the app's databases: contacts, messages, call log; and its settings
 * with the PIN's hash) to shared external storage, where it outlives the app and can be taken to
 * a new phone, and brings it back.
 */
public class BackupHelper {

    /**
     * Failures are only logged here; callers learn of them through a false result.
     */
    private static final Logger log = new Logger(BackupHelper.class.getSimpleName());
    /**
     * The application context lets the helper be kept without holding on to an activity.
     */
    private final Context context;

    public BackupHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    private File getBackupDir() {
        // Everything sits under this folder: databases/, settings.dat and backup.properties.
        return new File(Environment.getExternalStorageDirectory(), "PrivateSpace/backup");
    }

    private Properties readInfo() {
        Properties info = new Properties();
        // Any failure to open or parse the file, such as there being no backup yet, leaves info
        // empty, so the getters fall back to their defaults.
        try (InputStream in = new FileInputStream(new File(getBackupDir(), "backup.properties"))) {
            info.load(in);
        } catch (Exception e) {
            // no backup yet
        }
        return info;
    }

    /** Time of the last backup in ms, 0 when there is none. */
    public long getLastBackupTime() {
        // With no file, the default "0" gives 0; readInfo catches only its own errors, so a
        // non-numeric time would throw here.
        return Long.parseLong(readInfo().getProperty("time", "0"));
    }

    /** Hash of the PIN the backup was made with, null when there is no backup. */
    public String getBackupPinHash() {
        return readInfo().getProperty("pin_hash");
    }

    public void backupNow() {
        // The success flag from performBackup is dropped; callers that need it call performBackup.
        performBackup();
    }

    /** One backup or restore at a time: BackupActivity and BackupService may start one together. */
    public boolean performBackup() {
        // The lock is on the class rather than the instance, so separate BackupHelper objects
        // still exclude each other.
        synchronized (BackupHelper.class) {
            return writeBackup();
        }
    }

    private boolean writeBackup() {
        File dbDir = new File(getBackupDir(), "databases");
        try {
            // The mkdirs result is ignored; if the folder can't be made, VACUUM INTO fails below
            // and the backup returns false.
            dbDir.mkdirs();
            for (String name : context.databaseList()) {
                // SQLite's side files are skipped, because VACUUM INTO writes a self-contained
                // copy of the main database.
                if (name.endsWith("-journal") || name.endsWith("-wal") || name.endsWith("-shm")) {
                    continue;
                }
                File target = new File(dbDir, name);
                // VACUUM INTO fails when the target exists and is not empty, so the old copy is
                // removed first.
                target.delete();
                SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath(name).getPath(), null,
                        SQLiteDatabase.OPEN_READWRITE);
                try {
                    // The target path is bound as a parameter, so it needs no quoting in the SQL.
                    db.execSQL("VACUUM INTO ?", new Object[]{target.getPath()});
                } finally {
                    db.close();
                }
            }
            HashMap<String, Map<String, ?>> settings = new HashMap<String, Map<String, ?>>();
            // list() returns null when the folder is missing, which the loop below turns into an
            // empty array.
            String[] prefFiles = new File(context.getApplicationInfo().dataDir, "shared_prefs").list();
            for (String file : prefFiles == null ? new String[0] : prefFiles) {
                // Only a trailing ".xml" is removed: "app_prefs.xml" becomes "app_prefs", the name
                // getSharedPreferences expects.
                String name = file.replaceFirst("\\.xml$", "");
                // Each file's values go into a HashMap, so the map of maps written below is made
                // of HashMaps.
                settings.put(name, new HashMap<String, Object>(context.getSharedPreferences(name, 0).getAll()));
            }
            // All settings go out as one serialized object; readBackup reads it back with the
            // matching cast.
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(getBackupDir(), "settings.dat")))) {
                out.writeObject(settings);
            }
            Properties info = new Properties();
            info.setProperty("time", String.valueOf(System.currentTimeMillis()));
            // With no PIN set, the key is left out, and getBackupPinHash then returns null.
            String pinHash = AppPrefs.getPasswordHash(context);
            if (pinHash != null) {
                info.setProperty("pin_hash", pinHash);
            }
            try (OutputStream out = new FileOutputStream(new File(getBackupDir(), "backup.properties"))) {
                info.store(out, null);
            }
            return true;
        } catch (Exception e) {
            log.error("backup failed: " + e);
            return false;
        }
    }

    /** Puts the backed-up databases and settings in place of the current ones. */
    public boolean restore() {
        // Same class-wide lock as performBackup.
        synchronized (BackupHelper.class) {
            return readBackup();
        }
    }

    @SuppressWarnings("unchecked")
    private boolean readBackup() {
        try {
            // Each file in databases/ goes to the app database of the same name; a missing folder
            // gives null, and no database is touched.
            File[] files = new File(getBackupDir(), "databases").listFiles();
            for (File file : files == null ? new File[0] : files) {
                restoreDatabase(file, context.getDatabasePath(file.getName()));
            }
            Map<String, Map<String, ?>> settings;
            // A missing or unreadable settings.dat throws here after the databases are already
            // restored, so restore returns false with the databases replaced and the preferences
            // unchanged.
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(getBackupDir(), "settings.dat")))) {
                settings = (Map<String, Map<String, ?>>) in.readObject();
            }
            for (Map.Entry<String, Map<String, ?>> prefs : settings.entrySet()) {
                // clear() makes the commit drop every existing key in that file, so keys not in
                // the backup are gone afterwards.
                SharedPreferences.Editor editor = context.getSharedPreferences(prefs.getKey(), 0).edit().clear();
                for (Map.Entry<String, ?> entry : prefs.getValue().entrySet()) {
                    if (LicenseChecker.KEY_LICENSED.equals(entry.getKey())) {
                        continue; // the licence state never comes from a backup file
                    }
                    Object value = entry.getValue();
                    if (value instanceof Boolean) {
                        editor.putBoolean(entry.getKey(), (Boolean) value);
                    } else if (value instanceof Integer) {
                        editor.putInt(entry.getKey(), (Integer) value);
                    } else if (value instanceof Long) {
                        editor.putLong(entry.getKey(), (Long) value);
                    } else if (value instanceof Float) {
                        editor.putFloat(entry.getKey(), (Float) value);
                    } else if (value instanceof Set) {
                        editor.putStringSet(entry.getKey(), (Set<String>) value);
                    } else {
                        editor.putString(entry.getKey(), (String) value);
                    }
                }
                // commit writes synchronously, so the preferences are on disk before restore
                // returns true.
                editor.commit();
            }
            return true;
        } catch (Exception e) {
            log.error("restore failed: " + e);
            return false;
        }
    }

    /**
     * A database not created yet is copied whole. One that exists may be open elsewhere, so its
     * tables get the backup's rows through SQL.
     */
    private void restoreDatabase(File backup, File live) throws Exception {
        if (!live.exists()) {
            FileHelper.ensurePathExists(live.getPath());
            FileHelper.copyFile(backup, live, false);
            return;
        }
        // An existing database keeps its file and connection; only its rows are replaced.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(live.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        try {
            db.execSQL("ATTACH DATABASE ? AS bk", new Object[]{backup.getPath()});
            // Only tables present in both files are copied; tables found in just one are left
            // alone, and SQLite's internal tables such as sqlite_sequence are filtered out by
            // their prefix.
            Cursor tables = db.rawQuery("SELECT name FROM bk.sqlite_master WHERE type='table' AND name IN "
                    + "(SELECT name FROM main.sqlite_master WHERE type='table') AND name NOT LIKE 'sqlite_%'", null);
            try {
                while (tables.moveToNext()) {
                    // Quoting the name as an identifier lets names with spaces or keywords work.
                    String table = "\"" + tables.getString(0) + "\"";
                    // Deleting first replaces the contents rather than merging them. SELECT * only
                    // works when both tables have the same column count and order; otherwise the
                    // insert throws and restore returns false.
                    db.execSQL("DELETE FROM main." + table);
                    db.execSQL("INSERT INTO main." + table + " SELECT * FROM bk." + table);
                }
            } finally {
                tables.close();
            }
            // Detach runs only on success; on failure, closing the connection below also ends the
            // attachment.
            db.execSQL("DETACH DATABASE bk");
        } finally {
            db.close();
        }
    }
}
