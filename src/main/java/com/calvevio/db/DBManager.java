/*
 * Wraps one SQLiteOpenHelper for the SDK database and counts open calls so several users share one
 * connection. The helper creates the AppInfo, Stats and StatState tables the first time the
 * database is opened. ConfigureCore uses isSQLiteDBPresent and createSQLiteDB to force that at
 * start-up.
 */
package com.calvevio.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calvevio.appinfo.AppInfoRepository;
import com.calvevio.stats.StatsRepository;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * Owns the SDK's SQLite database. Every openSQLiteDB() is paired with a closeSQLiteDB(); the
 * database is closed only when the last caller that opened it closes it.
 */
@EBean(scope = EBean.Scope.Singleton)
public class DBManager {

    public static final String DB_NAME = "calvevio.db";

    /**
     * onUpgrade does nothing, so changing this number alters no existing table.
     */
    private static final int DB_VERSION = 1;

    @RootContext
    Context context;

    private SQLiteOpenHelper helper;

    /**
     * Counts openSQLiteDB calls not yet matched by closeSQLiteDB; it is changed only inside
     * synchronized methods.
     */
    private int openCount = 0;

    @AfterInject
    public void initHelper() {
        // Building the helper opens nothing; the file is created and onCreate runs on the first
        // getWritableDatabase.
        helper = new SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL(AppInfoRepository.CREATE_APP_INFO_TABLE_SQL);
                db.execSQL(StatsRepository.CREATE_STATS_TABLE_SQL);
                db.execSQL(StatsRepository.CREATE_STAT_STATE_TABLE_SQL);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public boolean isSQLiteDBPresent() {
        // Checks only that the file exists, not what tables it holds.
        return context.getDatabasePath(DB_NAME).exists();
    }

    /**
     * Creates the database with its tables.
     */
    public synchronized void createSQLiteDB() {
        // Opening runs onCreate when the file is new; closing straight away brings the count back
        // down, so the helper is released if no one else holds it.
        openSQLiteDB();
        closeSQLiteDB();
    }

    /**
     * @return the database open for writing, created with its tables if it is missing
     */
    public synchronized SQLiteDatabase openSQLiteDB() {
        // If this throws, openCount is not raised, so the caller must not call closeSQLiteDB for
        // it.
        SQLiteDatabase db = helper.getWritableDatabase();
        openCount++;
        return db;
    }

    public synchronized void closeSQLiteDB() {
        // Extra closes are ignored once the count is zero. For example, two opens and then two
        // closes take the count 2, 1, 0, and only the second close closes the helper.
        if (openCount > 0 && --openCount == 0) {
            helper.close();
        }
    }
}
