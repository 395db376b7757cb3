/*
 * Runs SQL through SqlDbHelper: writes go to the writable database, and reads return a raw cursor
 * from the readable one. The args array binds the query's ? placeholders in order, and the caller
 * must close each returned cursor.
 */
package com.priberel.mdrecharge.database;

import android.content.Context;
import android.database.Cursor;

public class SqlHandler {

    private final SqlDbHelper dbHelper;

    public SqlHandler(Context context) {
        dbHelper = new SqlDbHelper(context, SqlDbHelper.DATABASE_NAME, null, SqlDbHelper.DATABASE_VERSION);
    }

    public void executeQuery(String query) {
        dbHelper.getWritableDatabase().execSQL(query);
    }

    public void executeQuery(String query, Object[] args) {
        dbHelper.getWritableDatabase().execSQL(query, args);
    }

    public Cursor selectQuery(String query) {
        return dbHelper.getReadableDatabase().rawQuery(query, null);
    }
}
