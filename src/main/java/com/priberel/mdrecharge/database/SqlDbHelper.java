/*
 * Creates and upgrades a SQLite database holding one NOTIFICATION table with an auto-incrementing
 * slno key and a message text column. The constructor passes the name and version straight
 * through, so callers choose them; DATABASE_NAME and DATABASE_VERSION are there for callers to
 * pass.
 */
package com.priberel.mdrecharge.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SqlDbHelper extends SQLiteOpenHelper {
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "MY_DATABASE";
    public static final String NOTIFICATION_TABLE = "NOTIFICATION";
    public static final String NOTIFICATION_COLUMN1 = "slno";
    public static final String NOTIFICATION_COLUMN2 = "message";

    /**
     * Yields "create table NOTIFICATION (slno integer primary key autoincrement, message text );".
     */
    private static final String NOTIFICATION_TABLE_CREATE_DATABASE = "create table " + NOTIFICATION_TABLE + " ("
            + NOTIFICATION_COLUMN1 + " integer primary key autoincrement, " + NOTIFICATION_COLUMN2 + " text );";


    public SqlDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(NOTIFICATION_TABLE_CREATE_DATABASE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Any version upgrade drops the table and rebuilds it empty, so stored messages are lost.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + NOTIFICATION_TABLE);
        onCreate(sqLiteDatabase);
    }
}
