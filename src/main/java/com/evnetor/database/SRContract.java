/*
 * Names the city table and its columns as string constants, so the create statement in the
 * database helper and any code that reads the table spell each name the same way.
 */
package com.evnetor.database;

import android.provider.BaseColumns;

public final class SRContract {
    /**
     * Besides its own columns, CityTable inherits _ID and _COUNT from BaseColumns, while its key
     * column is named id.
     */
    public static abstract class CityTable implements BaseColumns {
        public static final String TABLE_NAME = "city";
        public static final String COLUMN_ID = "id";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_PARENT_ID = "parent_id";
        public static final String COLUMN_SHORT_NAME = "short_name";
        public static final String COLUMN_LEVEL_TYPE = "level_type";
        public static final String COLUMN_CITY_CODE = "city_code";
        public static final String COLUMN_ZIP_CODE = "zip_code";
        public static final String COLUMN_LONGITUDE = "longitude";
        public static final String COLUMN_LATITUDE = "latitude";
        public static final String COLUMN_PINYIN = "pinyin";
        public static final String COLUMN_STATUS = "status";
    }
}
