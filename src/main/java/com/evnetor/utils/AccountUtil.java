/*
 * Stores a DUser in SharedPreferences as one serialized object under a fixed key, removes it on
 * logout, and reads the token from the in-memory current user. It also lists provinces and cities
 * from the area table of the app database through one query that filters by level and orders by
 * id.
 */
package com.evnetor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evnetor.database.SRContract;
import com.evnetor.database.SRDatabaseHelper;
import com.evnetor.network.model.City;
import com.evnetor.network.model.DUser;
import com.evnetor.network.model.Province;

import java.util.ArrayList;

import qc.utillibrary.ObjectUtil;

/** The logged-in user, kept in the preferences, and the area table. */
public class AccountUtil {
    /**
     * Save, load and clear all use this key, so changing it leaves users saved under the old key
     * unreadable.
     */
    private static final String KEY_USER = "user";
    /** level_type of a province and of a city in the city table */
    private static final String LEVEL_PROVINCE = "1";
    private static final String LEVEL_CITY = "2";

    public static String getToken() {
        return DUser.getCurrentUser().getToken();
    }

    /**
     * Saves the user it is given; it does not make that user the current one.
     */
    public static void saveUserInfo(SharedPreferences sp, DUser user) {
        ObjectUtil.saveObjectToSharedPreference(sp, KEY_USER, user);
    }

    /** The saved user, or null when none is saved. */
    public static DUser loadUserInfo(SharedPreferences sp) {
        // The result is cast to DUser, so the stored object under this key has to be a DUser.
        return (DUser) ObjectUtil.loadObjectFromSharedPreference(sp, KEY_USER);
    }

    /** Forgets the saved user and its token: the current user becomes an empty one. */
    public static void clearUserInfo(SharedPreferences sp) {
        // commit writes synchronously, so the saved user is gone before the current user is reset.
        sp.edit().remove(KEY_USER).commit();
        // A blank user rather than null, so getToken now returns null and Message.isMine returns
        // false.
        DUser.setCurrentUser(new DUser());
    }

    public static ArrayList<Province> getProvinceList(Context context) {
        ArrayList<Province> provinces = new ArrayList<>();
        // The cursor's columns follow the query's projection: 0 is the id, 1 the name, 2 the
        // parent id.
        Cursor cursor = query(context, LEVEL_PROVINCE);
        while (cursor.moveToNext()) {
            Province province = new Province();
            province.setId(cursor.getString(0));
            province.setName(cursor.getString(1));
            provinces.add(province);
        }
        // Closed once every row has been read, after the loop has copied them all into the list.
        cursor.close();
        return provinces;
    }

    public static ArrayList<City> getCityList(Context context) {
        ArrayList<City> cities = new ArrayList<>();
        Cursor cursor = query(context, LEVEL_CITY);
        while (cursor.moveToNext()) {
            City city = new City();
            // Name from column 1 and parent id from column 2 of the same projection.
            city.setName(cursor.getString(1));
            city.setParentId(cursor.getString(2));
            cities.add(city);
        }
        cursor.close();
        return cities;
    }

    private static Cursor query(Context context, String levelType) {
        SQLiteDatabase db = SRDatabaseHelper.getInstance(context).getReadableDatabase();
        // The level is bound as a selection argument rather than joined into the clause; rows come
        // back ordered by the id column, so both lists are in id order.
        return db.query(SRContract.CityTable.TABLE_NAME,
                new String[]{SRContract.CityTable.COLUMN_ID, SRContract.CityTable.COLUMN_NAME,
                        SRContract.CityTable.COLUMN_PARENT_ID},
                SRContract.CityTable.COLUMN_LEVEL_TYPE + " = ?", new String[]{levelType},
                null, null, SRContract.CityTable.COLUMN_ID);
    }
}
