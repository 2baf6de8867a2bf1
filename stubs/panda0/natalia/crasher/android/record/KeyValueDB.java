// Replacement: a key/value store in SQLite, one (k, v) table per name.
package panda0.natalia.crasher.android.record;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton over one database. useTable selects (and creates) the table for the calling thread
 * only, so threads using different tables do not disturb each other; the default is "KeyValue".
 * Values are always bound as parameters.
 */
public class KeyValueDB {

	private static KeyValueDB instance;

	private final SQLiteDatabase db;
	private final ThreadLocal<String> table = new ThreadLocal<String>() {
		@Override
		protected String initialValue() {
			return "KeyValue";
		}
	};

	private KeyValueDB(Context context) {
		db = context.openOrCreateDatabase("keyvalue.db", Context.MODE_PRIVATE, null);
		createTable("KeyValue");
	}

	public static synchronized KeyValueDB getInstance(Context context) {
		if (instance == null) {
			instance = new KeyValueDB(context.getApplicationContext());
		}
		return instance;
	}

	public synchronized void useTable(String name) {
		createTable(name);
		table.set(name);
	}

	/** Inserts the key, or replaces its value while keeping its place in insertion order. */
	public synchronized void store(String key, String value) {
		ContentValues values = new ContentValues();
		values.put("v", value);
		if (db.update(quoted(), values, "k = ?", new String[]{key}) == 0) {
			values.put("k", key);
			db.insert(quoted(), null, values);
		}
	}

	/** The record for the key, or null if there is none. */
	public synchronized KVRecord getKVRecord(String key) {
		Cursor cursor = db.rawQuery("SELECT k, v FROM " + quoted() + " WHERE k = ?", new String[]{key});
		try {
			return cursor.moveToFirst() ? new KVRecord(cursor.getString(0), cursor.getString(1)) : null;
		} finally {
			cursor.close();
		}
	}

	/** All records of the current table in insertion order. */
	public synchronized List<KVRecord> getAllKVRecord() {
		List<KVRecord> records = new ArrayList<>();
		Cursor cursor = db.rawQuery("SELECT k, v FROM " + quoted() + " ORDER BY rowid", null);
		try {
			while (cursor.moveToNext()) {
				records.add(new KVRecord(cursor.getString(0), cursor.getString(1)));
			}
		} finally {
			cursor.close();
		}
		return records;
	}

	private void createTable(String name) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + quote(name) + " (k TEXT PRIMARY KEY, v TEXT)");
	}

	private String quoted() {
		return quote(table.get());
	}

	/** A table name cannot be a parameter, so it is quoted as an SQL identifier. */
	private static String quote(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
}
