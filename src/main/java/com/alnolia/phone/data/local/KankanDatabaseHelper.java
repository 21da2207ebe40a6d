/*
 * An SQLiteOpenHelper for one database file whose create and upgrade hooks do nothing, so opening
 * it only records the requested version. init makes the shared instance once and getInstance
 * returns it. BaseDao's versioned constructor creates further helpers over the same file.
 */
package com.alnolia.phone.data.local;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 应用的数据库。表由各个DAO在使用时自行创建（CREATE TABLE IF NOT EXISTS）。
 */
public class KankanDatabaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "kankan_player.db";
    public static final int DATABASE_VERSION = 1;

    private static KankanDatabaseHelper instance;

    KankanDatabaseHelper(Context context, int version) {
        // Package-private, so code outside this package uses init and getInstance.
        super(context, DATABASE_NAME, null, version);
    }

    /**
     * 由Application启动时调用，之后的调用不再新建。
     */
    public static synchronized void init(Context context) {
        if (instance == null) {
            // The application context is stored rather than the caller's, so the helper outlives
            // any activity.
            instance = new KankanDatabaseHelper(context.getApplicationContext(), DATABASE_VERSION);
        }
    }

    /**
     * init之前为null
     */
    public static KankanDatabaseHelper getInstance() {
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // 表由DAO按需创建
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 表由DAO按需创建，旧表保留
    }
}
