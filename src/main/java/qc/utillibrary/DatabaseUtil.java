/*
 * Runs SQL scripts stored in the app's assets against a SQLite database, and supplies string
 * fragments for building SQL by concatenation. executeAssetsSQL reads the file line by line and
 * gathers lines into a buffer until a line ends in ';'. It then runs the buffer and starts a new
 * one. A read error is logged and stops the script, and the reader is closed in finally.
 */
package qc.utillibrary;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class DatabaseUtil {
    /**
     * Executes the statements of an assets file one by one; each statement ends with ';'.
     */
    public static void executeAssetsSQL(Context context, SQLiteDatabase db, String filePath, String fileName) {
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(context.getAssets().open(filePath + fileName)));
            String line;
            String buffer = "";
            while ((line = in.readLine()) != null) {
                buffer += line + "\n";
                // A statement may span several lines, kept apart by their line breaks. It runs
                // once a trimmed line ends in ';', and text after the last ';' is never run.
                if (line.trim().endsWith(";")) {
                    // Every ';' in the buffer is removed before execSQL runs it, not only the
                    // final one.
                    db.execSQL(buffer.replace(";", ""));
                    buffer = "";
                }
            }
        } catch (IOException e) {
            // An IOException from opening or reading is only logged, and statements that already
            // ran are not undone here.
            Log.e("db-error", e.toString());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                Log.e("db-error", e.toString());
            }
        }
    }

    /**
     * Each fragment carries its own spaces so that fragments join directly: CREATE_TABLE + "cache"
     * + LEFT_BRACKETS gives "CREATE TABLE cache (".
     */
    public final static String CREATE_TABLE = "CREATE TABLE ";
    public final static String DROP_TABLE = "DROP TABLE IF EXISTS ";
    public final static String INSERT = "INSERT INTO ";
    public final static String UPDATE = "UPDATE ";
    public final static String WHERE = " WHERE ";
    public final static String SELECT = "SELECT ";
    public final static String AND = " AND ";
    public final static String FROM = " FROM ";
    /**
     * Type and constraint fragments start with a space so they can follow a column name, as in
     * "id" + TYPE_TEXT + PRIMARY_KEY giving "id TEXT PRIMARY KEY".
     */
    public final static String TYPE_INTEGER = " INTEGER";
    public final static String TYPE_TEXT = " TEXT";
    public final static String TYPE_BOOLEAN = " BOOLEAN";
    public final static String TYPE_VARCHAR = " VARCHAR";
    public final static String LEFT_BRACKETS = " (";
    public final static String RIGHT_BRACKETS = ")";
    public final static String NOT_NULL = " NOT NULL";
    public final static String PRIMARY_KEY = " PRIMARY KEY";
    public final static String COMMA = ",";
}
