/*
 * Caches network response text in a SQLite table named "cache", keyed by the MD5 of the URL plus
 * its parameter string. saveCache updates the data and timestamp of an existing row or inserts a
 * new one. loadCache returns the stored text, or null when no row matches. createCacheTable must
 * have run on the database before either call, and cleanCacheTable empties the table by dropping
 * and recreating it.
 */
package qc.utillibrary;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.Map;

public class NetworkCacheUtil {
	private static final String TAG = "NetworkCacheUtil";

	/**
	 * Builds "CREATE TABLE cache (id TEXT PRIMARY KEY,type INTEGER,data TEXT,time_stamp INTEGER)";
	 * it has no IF NOT EXISTS, so running it on an existing table throws.
	 */
	private static final String SQL_CREATE_CACHE_TABLE =
			DatabaseUtil.CREATE_TABLE + NetworkCacheTable.TABLE_NAME +
					DatabaseUtil.LEFT_BRACKETS + NetworkCacheTable.COLUMN_ID + DatabaseUtil.TYPE_TEXT + DatabaseUtil.PRIMARY_KEY + DatabaseUtil.COMMA +
					NetworkCacheTable.COLUMN_TYPE + DatabaseUtil.TYPE_INTEGER + DatabaseUtil.COMMA +
					NetworkCacheTable.COLUMN_DATA + DatabaseUtil.TYPE_TEXT + DatabaseUtil.COMMA +
					NetworkCacheTable.COLUMN_TIMESTAMP + DatabaseUtil.TYPE_INTEGER +
					DatabaseUtil.RIGHT_BRACKETS;

	private static final String SQL_DELETE_CACHE_TABLE =
			"DROP TABLE IF EXISTS " + NetworkCacheTable.TABLE_NAME;

	public static void createCacheTable(SQLiteDatabase db) {
		// Errors such as the table already existing are printed and swallowed, so callers get no
		// failure signal.
		try {
			db.execSQL(SQL_CREATE_CACHE_TABLE);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public static void deleteCacheTable(SQLiteDatabase db) {
		try {
			db.execSQL(SQL_DELETE_CACHE_TABLE);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Drop then create removes every cached row; the create step runs even if the drop failed.
	 */
	public static void cleanCacheTable(SQLiteDatabase db) {
		deleteCacheTable(db);
		createCacheTable(db);
	}

	public static void saveCache(SQLiteDatabase db, String url, Map<String, String> params, String data) {
		String secretKey = getSecretKey(url, params);

		String selection = NetworkCacheTable.COLUMN_ID + "=?";
		String[] selectionArgs = {secretKey};
		Cursor cr = db.query(NetworkCacheTable.TABLE_NAME, null, selection, selectionArgs, null, null, null);
		// The hash is the primary key, so at most one row matches; an existing row keeps its type,
		// and only data and timestamp change.
		if (cr.getCount() != 0) {
			ContentValues values = new ContentValues();
			values.put(NetworkCacheTable.COLUMN_DATA, data);
			// The timestamp is in milliseconds, from System.currentTimeMillis.
			values.put(NetworkCacheTable.COLUMN_TIMESTAMP, TimeUtil.getCurrentTimeStamp());

			int updateRowNum = db.update(NetworkCacheTable.TABLE_NAME, values, selection, selectionArgs);
			DebugFlag.print(TAG, "updateRowNum = " + updateRowNum);
		} else {
			// Create a new map of values, where column names are the keys
			ContentValues values = new ContentValues();
			values.put(NetworkCacheTable.COLUMN_ID, secretKey);
			// New rows always get type 0.
			values.put(NetworkCacheTable.COLUMN_TYPE, 0);
			values.put(NetworkCacheTable.COLUMN_DATA, data);
			values.put(NetworkCacheTable.COLUMN_TIMESTAMP, TimeUtil.getCurrentTimeStamp());

			// Insert the new row, returning the primary key value of the new row
			long newRowId = db.insert(NetworkCacheTable.TABLE_NAME, null, values);
			if(DebugFlag.isDebug) {
				Log.d(TAG, "newRowId = " + newRowId);
			}
		}

		// Release the cursor
		cr.close();
	}

	public static String loadCache(SQLiteDatabase db, String url, Map<String, String> params) {
		String secretKey = getSecretKey(url, params);
		String selection = NetworkCacheTable.COLUMN_ID + "=?";
		String[] selectionArgs = {secretKey};
		Cursor cr = db.query(NetworkCacheTable.TABLE_NAME, null, selection, selectionArgs, null, null, null);

		String data = null;
		// null means nothing is cached; "" comes back only if rows are counted but the cursor
		// cannot move to the first.
		if (cr.getCount() != 0) {
			//有
			if(cr.moveToFirst()) {
				data = cr.getString(cr.getColumnIndex(NetworkCacheTable.COLUMN_DATA));
			} else {
				data = "";
			}
		}

		cr.close();

		return data;
	}

	/**
	 * When params is null or empty nothing is appended, so both cases share one key, and the same
	 * request must give the same getParamsString output to hit the cache.
	 */
	private static String getSecretKey(String url, Map<String, String> params) {
		StringBuilder urlKey = new StringBuilder();
		urlKey.append(url);
		if (params != null && !params.isEmpty()) {
			urlKey.append(NetworkUtil.getParamsString(params));
		}

		return MD5Util.md5(urlKey.toString());
	}

	/**
	 * Column names for the table; the table never creates the BaseColumns _ID column.
	 */
	private static abstract class NetworkCacheTable implements BaseColumns {
		public static final String TABLE_NAME = "cache";
		public static final String COLUMN_ID = "id";
		public static final String COLUMN_TYPE = "type";
		public static final String COLUMN_DATA = "data";
		public static final String COLUMN_TIMESTAMP = "time_stamp";
	}
}
