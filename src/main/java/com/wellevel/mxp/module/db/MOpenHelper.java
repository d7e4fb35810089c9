/*
 * Keeps one SQLiteOpenHelper per database path in a static map, and creates each under the class
 * lock on first request. Every helper is at version 1 and its create and upgrade hooks do nothing,
 * so opening a new file yields an empty database.
 */
package com.wellevel.mxp.module.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

/**
 * Opens the app's database files by name, one helper per file ("name" and "name.db" are the same
 * file). The databases bring their own tables.
 */
public class MOpenHelper extends SQLiteOpenHelper {
    private static final HashMap<String, MOpenHelper> helpers = new HashMap<String, MOpenHelper>();

    private MOpenHelper(Context context, String fileName) {
        super(context, fileName, null, 1);
    }

    public static synchronized MOpenHelper getInstance(Context context, String dbName) {
        // The test is contains, not endsWith: "log.db.old" is used as it stands, while "log"
        // becomes "log.db".
        String fileName = dbName.contains(".db") ? dbName : dbName + ".db";
        String key = context.getDatabasePath(fileName).getPath();
        MOpenHelper helper = helpers.get(key);
        if (helper == null) {
            // The cached helper keeps the application context, not the caller's.
            helper = new MOpenHelper(context.getApplicationContext(), fileName);
            helpers.put(key, helper);
        }
        return helper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
