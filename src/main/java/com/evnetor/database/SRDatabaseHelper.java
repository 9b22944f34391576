/*
 * Opens the app's one SQLite file, SRMain.db, through a shared helper. When the file is first
 * created, it builds the network cache table and a city table filled from a bundled SQL asset.
 * SQLiteOpenHelper calls onCreate only when the database does not exist yet.
 */
package com.evnetor.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import qc.utillibrary.DatabaseUtil;
import qc.utillibrary.NetworkCacheUtil;

public class SRDatabaseHelper extends SQLiteOpenHelper {
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "SRMain.db";
    private Context context;
    // 单例实现
    private static SRDatabaseHelper instance;

    /**
     * Synchronized so that concurrent first calls cannot build two helpers. The context from the
     * first call is kept for all later ones.
     */
    public static synchronized SRDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new SRDatabaseHelper(context);
        }
        return instance;
    }
    private SRDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * The key column id is INTEGER PRIMARY KEY, so SQLite uses it as the row id.
     */
    private static final String SQL_CREATE_CITY_TABLE =
            "CREATE TABLE " + SRContract.CityTable.TABLE_NAME + " (" +
                    SRContract.CityTable.COLUMN_ID + " INTEGER PRIMARY KEY," +
                    SRContract.CityTable.COLUMN_NAME + " TEXT," +
                    SRContract.CityTable.COLUMN_PARENT_ID + " INTEGER," +
                    SRContract.CityTable.COLUMN_SHORT_NAME + " TEXT," +
                    SRContract.CityTable.COLUMN_LEVEL_TYPE + " INTEGER," +
                    SRContract.CityTable.COLUMN_CITY_CODE + " TEXT," +
                    SRContract.CityTable.COLUMN_ZIP_CODE + " TEXT," +
                    SRContract.CityTable.COLUMN_LONGITUDE + " VARCHAR," +
                    SRContract.CityTable.COLUMN_LATITUDE + " VARCHAR," +
                    SRContract.CityTable.COLUMN_PINYIN + " TEXT," +
                    SRContract.CityTable.COLUMN_STATUS + " BOOLEAN" +
                    ")";

    private static final String SQL_DELETE_CITY_TABLE = "DROP TABLE IF EXISTS " + SRContract.CityTable.TABLE_NAME;

    @Override
    public void onCreate(SQLiteDatabase db) {
        NetworkCacheUtil.createCacheTable(db);
        // The city table and its imported rows are kept only if every statement succeeds. On an
        // exception, setTransactionSuccessful is skipped and endTransaction rolls them back.
        db.beginTransaction();
        try {
            db.execSQL(SQL_CREATE_CITY_TABLE);
            // The city table must exist before this asset runs, which is why creation comes first
            // inside the transaction.
            DatabaseUtil.executeAssetsSQL(context, db, "sql/", "city_data.sql");
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // The exception is only printed, so onCreate returns normally.
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            this.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.finalize();
    }
}
