/*
 * Keeps a key-value store in a single two-column SQLite table, with one row per key. On write,
 * marshalValue turns each value into a form SQLite can hold. On read, unmarshalValue rebuilds it,
 * so callers must ask for the same class they stored. open must run before any other method,
 * because every other method uses the database handle it sets. Reads return one typed value, a
 * typed map for chosen keys, or every row as raw text.
 */
package com.welvavia.feedly;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welvavia.feedly.widget.Logger;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple key value store backed up by sql-lite
 */
public class SharedStorage {
	private static final Logger sLog = Logger.getLogger("shared.storage");
	private static final String[] COLS = { "key", "value" };
	private static final String[] COLS_KEY = { "key" };
	private static final String[] COLS_VALUE = { "value" };

	public static final String DATABASE_NAME = "shared_storage";
	public static final String DATABASE_TABLE = "shared_storage";
	private static final int DATABASE_VERSION = 1;

	private static final String COL_KEY = "key";
	private static final String COL_VALUE = "value";

	/**
	 * The key column is the primary key, so a key can appear in at most one row.
	 */
	private static final String DATABASE_CREATE = String.format(
			"create table %s(%s text primary key, %s text);", DATABASE_TABLE,
			COL_KEY, COL_VALUE);

	private final Context fCtx;

	private DatabaseHelper fDbHelper;
	private SQLiteDatabase fDb;

	public SharedStorage(Context ctx) {
		this.fCtx = ctx;
	}

	public void open() throws SQLException {
		fDbHelper = new DatabaseHelper(fCtx);
		fDb = fDbHelper.getWritableDatabase();
		sLog.i("db created at " + fDb.getPath());
	}

	public void close() {
		fDbHelper.close();
	}

	public void store(String key, Object value) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(COL_KEY, key);
		marshalValue(initialValues, COL_VALUE, value);
		// replace removes any row that already has this key before inserting. Storing twice under
		// one key keeps only the latest value, and a null value stores SQL NULL.
		fDb.replace(DATABASE_TABLE, null, initialValues);
	}

	/**
	 * Puts the <code>value</code> into <code>column</code>, converted
	 * according to its type.
	 */
	private void marshalValue(ContentValues values, String column, Object value) {
		String destType = null;
		if (value instanceof JSONObject || value instanceof JSONArray
				|| value instanceof String) {
			values.put(column, value.toString());
			destType = "string";
		} else if (value instanceof Integer) {
			values.put(column, (Integer) value);
			destType = "int";
		} else if (value instanceof Double) {
			values.put(column, (Double) value);
			destType = "double";
		} else if (value instanceof Boolean) {
			// Booleans are saved as 1 or 0, and unmarshalValue reads only 1 back as true.
			values.put(column, (short) ((Boolean) value ? 1 : 0));
			destType = "short";
		} else if (value instanceof Date) {
			// Dates are saved as epoch milliseconds, so new Date(getLong) on read gives back the
			// same instant.
			values.put(column, ((Date) value).getTime());
			destType = "long";
		} else if (value != null) {
			throw new IllegalArgumentException("unsupported type "
					+ value.getClass().getSimpleName());
		} else {
			destType = "[null]";
		}
		sLog.i(String.format("[%s] stored type %s -> %s", column,
				value == null ? "null" : value.getClass().getSimpleName(),
				destType));
	}

	/**
	 * The cast is unchecked, but each branch builds an object of exactly the requested class.
	 */
	@SuppressWarnings("unchecked")
	private <T> T unmarshalValue(Cursor c, int idx, Class<T> clazz) {
		try {
			Object rv = null;
			if (clazz.equals(JSONArray.class)) {
				rv = new JSONArray(c.getString(idx));
			} else if (clazz.equals(JSONObject.class)) {
				rv = new JSONObject(c.getString(idx));
			} else if (clazz.equals(String.class)) {
				rv = c.getString(idx);
			} else if (clazz.equals(Boolean.class)) {
				rv = c.getShort(idx) == 1;
			} else if (clazz.equals(Integer.class)) {
				rv = c.getInt(idx);
			} else if (clazz.equals(Double.class)) {
				rv = c.getDouble(idx);
			} else if (clazz.equals(Date.class)) {
				rv = new Date(c.getLong(idx));
			} else {
				throw new IllegalArgumentException("unsupported conversion : "
						+ clazz.getName());
			}
			return (T) rv;
		} catch (JSONException e) {
			// A stored string that is not valid JSON becomes an IllegalStateException whose
			// message includes the raw text.
			throw new IllegalStateException("error converting "
					+ c.getString(idx) + " to " + clazz.getSimpleName());
		}
	}

	/**
	 * Load a single value from shared storage.
	 */
	public <T> T load(String key, Class<T> clazz) {
		// Stays null when no row matches the key.
		T rv = null;
		Cursor cursor = fDb.query(DATABASE_TABLE, COLS_VALUE, COL_KEY + " = ?",
				new String[] { key }, null, null, null);
		try {
			if (cursor.moveToNext()) {
				rv = unmarshalValue(cursor, 0, clazz);
			}
		} finally {
			cursor.close();
		}
		return rv;
	}

	public <T> Map<String, T> loadMultiple(Class<T> clazz, String... keys) {
		// Builds one placeholder per key to match the selection arguments. For example, three keys
		// add two extra ", ?" in the loop, giving "key in (?, ?, ?)".
		StringBuilder inClause = new StringBuilder(COL_KEY);
		inClause.append(" in (?");
		for (int i = keys.length - 1; i > 0; i--) {
			inClause.append(", ?");
		}
		inClause.append(")");
		Cursor cursor = fDb.query(DATABASE_TABLE, COLS, inClause.toString(),
				keys, null, null, null);
		// Keys with no row are left out of the map, not mapped to null.
		Map<String, T> rv = new HashMap<String, T>();
		try {
			while (cursor.moveToNext()) {
				rv.put(cursor.getString(0), unmarshalValue(cursor, 1, clazz));
			}
		} finally {
			cursor.close();
		}
		return rv;
	}

	public Map<String, String> loadAll() {
		Map<String, String> rv = new HashMap<String, String>();
		Cursor cursor = fDb.query(DATABASE_TABLE, COLS, null, null, null, null,
				COL_KEY);
		try {
			while (cursor.moveToNext()) {
				// Values come back as text with no typed conversion, whatever type was stored.
				rv.put(cursor.getString(0), cursor.getString(1));
			}
		} finally {
			cursor.close();
		}
		return rv;
	}

	/**
	 * delete all reference to a particular key
	 * 
	 * @param key
	 * @return true if a row was deleted, false otherwise
	 */
	public boolean delete(String key) {
		// The key column is unique, so at most one row can be deleted.
		return fDb.delete(DATABASE_TABLE, COL_KEY + " = ?",
				new String[] { key }) > 0;
	}

	/**
	 * Just delete everything in this table
	 * 
	 * @return number of rows deleted
	 */
	public int deleteAll() {
		return fDb.delete(DATABASE_TABLE, null, null);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			// The helper creates the table on first open and calls onUpgrade when the version
			// changes.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			sLog.w("Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			// Any version change drops the table and recreates it empty, so every stored value is
			// lost.
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
			onCreate(db);
		}
	}

	public static final String KEY_SUBSCRIPTIONS = "subscriptions";
}
