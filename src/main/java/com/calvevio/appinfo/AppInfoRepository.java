/*
 * Maintains the AppInfo SQLite table, which holds each opted-in package with its granted
 * permissions, their count and its version code. A master package is chosen from that table. save
 * and remove run on opt-in and opt-out, removeUninstalledApps prunes rows for packages that are no
 * longer installed, and getMasterAppPackage picks the row with the most permissions. The write and
 * cleanup methods retry up to RETRY_COUNT times and sleep RETRY_INTERVAL after every failed
 * attempt. Each attempt opens the database through DBManager and closes it in a finally block.
 */
package com.calvevio.appinfo;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.calvevio.db.DBManager;
import com.calvevio.util.TimeStringUtil;
import com.calvevio.util.Trace;

import java.util.List;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * Repository responsible for updating and deleting Installed package information.
 */

@EBean
public class AppInfoRepository {

    // Injections ================================================================================

    @Bean
    AppInfoManager appInfoManager;

    @Bean
    DBManager dbManager;

    @RootContext
    Context context;

    // Constants =================================================================================

    private static final int RETRY_COUNT = 5;

    /**
     * This is one second in milliseconds. The sleep also follows the last failed attempt, so five
     * failures block the caller for about five seconds in total.
     */
    private static final long RETRY_INTERVAL = 1 * 1000;

    /**
     * package_name is UNIQUE with ON CONFLICT REPLACE, so inserting a package that is already
     * stored replaces its row with a new _ID instead of failing. Repeated save calls for one
     * package therefore keep a single, refreshed row.
     */
    public static final String CREATE_APP_INFO_TABLE_SQL =
            "CREATE TABLE AppInfo ( _ID INTEGER  PRIMARY KEY AUTOINCREMENT,  package_name TEXT,  permissions TEXT,  perms_count INTEGER,  version_code INTEGER, UNIQUE(package_name) ON CONFLICT REPLACE)";

    // Public Methods ============================================================================

    /**
     * Checks all the apps information stored in the app info DB table
     * and deletes the ones that are no longer installed.
     *
     * @return number of deleted rows
     */
    public int removeUninstalledApps() {
        Trace.i("AppInfoRepository.removeUninstalledApps(package=" + context.getPackageName() + ")");
        // nothing to clean up without a database
        if (!dbManager.isSQLiteDBPresent()) {
            Trace.e("AppInfoRepository.removeUninstalledApps(): Database does not exists.");
            return 0;
        }

        // result is declared outside the retry loop, so it is not reset between attempts. Rows
        // deleted before an attempt failed still count toward the return value.
        int result = 0;
        int retryCounter = 0;
        while (retryCounter < RETRY_COUNT) {

            SQLiteDatabase db = null;
            Cursor cursor = null;

            try {

                db = dbManager.openSQLiteDB();

                // The query has no filter, so every stored package is checked against the
                // installed list.
                cursor = db.query(
                        "AppInfo",
                        null,
                        null,
                        null,
                        null,
                        null,
                        null
                );

                String pkgName;

                // for each app information query result, delete if not installed/exist

                cursor.moveToFirst();

                // On an empty table moveToFirst leaves the cursor after the last row, so the loop
                // is skipped and 0 is returned.
                while (!cursor.isAfterLast()) {
                    pkgName = cursor.getString(cursor.getColumnIndex("package_name"));

                    // isPackageInstalled scans the full installed-application list on every call,
                    // so the cost grows with stored rows times installed apps.
                    if (!AppInfoManager.isPackageInstalled(context, pkgName)) {
                        result += db.delete(
                                "AppInfo",
                                "package_name=?",
                                new String[]{pkgName}
                        );
                    }
                    cursor.moveToNext();
                }

                // Returning from inside try still runs finally, so the cursor and database are
                // closed. The code after the loop is reached only when all attempts fail.
                return result;
            } catch (Exception e) {
                // Unlike remove and save, this catches every Exception and not only
                // SQLiteException, so any failure leads to a retry.
                Trace.e("AppInfoRepository.removeUninstalledApps(): " +
                        "Fails to delete the uninstalled apps information." + e.getMessage());
                e.printStackTrace();
                retryCounter++;
                sleepTask();
            } finally {
                if (cursor != null) cursor.close();
                // The database is closed only when openSQLiteDB returned, so a failed open is not
                // paired with a close.
                if (db != null) dbManager.closeSQLiteDB();
            }
        }

        Trace.i("Removed " + result + " number of rows !!");

        return result;
    }

    /**
     * Remove the package information from the app information(s) DB.
     *
     * @param packageName the package installed that was just opted-out
     */
    public void remove (String packageName) {
        Trace.i("AppInfoRepository.remove(package=" + packageName + ")");
        // nothing to remove without a database or a valid package name
        if (!dbManager.isSQLiteDBPresent() || !TimeStringUtil.isNotNullNotEmptyNotWhiteSpace(packageName)) {
            return;
        }

        // Only SQLiteException is retried here. Other exceptions propagate to the caller at once.
        int retryCounter = 0;
        while (retryCounter < RETRY_COUNT) {

            SQLiteDatabase db = null;

            try {

                db = dbManager.openSQLiteDB();

                int result = db.delete(
                        "AppInfo",
                        "package_name=?",
                        new String[]{packageName}
                        );

                // log result

                if (result > 0)
                    Trace.i("AppInfoRepository.remove(): Successfully removed package : " +
                            packageName + ", " + result + " row(s) deleted ");

                // A successful delete ends the retries even when no row matched and result is 0.
                break;

            } catch (SQLiteException e) {
                Trace.e("AppInfoRepository.remove(): " +
                        "Fails to delete the apps information." + e.getMessage() );
                e.printStackTrace();

                retryCounter++;
                sleepTask();

            } finally {
                if (db != null) dbManager.closeSQLiteDB();
            }
        }
    }

    /**
     * Inserts the required package information into the app information(s) DB.
     *
     * @param packageName the package installed that was just opted-in
     */
    public void save (PackageManager packageManager, String packageName) {

        int retryCounter = 0;

        while (retryCounter < RETRY_COUNT) {

            SQLiteDatabase db = null;

            try {

                // get DBManager to open SQLite DB, create if db does not exists

                if (!dbManager.isSQLiteDBPresent()) {
                    // The database is created when absent, whereas the other methods return early
                    // or give up when it is missing.
                    dbManager.createSQLiteDB();
                }

                db = dbManager.openSQLiteDB();

                // collect the version code and the granted permissions of the package

                StringBuilder permsBuilder = new StringBuilder();

                String permissions;

                // versionCode is -1 when the package is not found, because getVersionCode catches
                // NameNotFoundException.
                int versionCode =
                        appInfoManager.getVersionCode(packageManager, packageName);

                // getAppPermissions returns the granted permissions and also appends each one plus
                // ';' to permsBuilder. For example, granted P1 and P2 give "P1;P2;" and a
                // perms_count of 2.
                List<String> perms =
                        appInfoManager.getAppPermissions(
                                packageName,
                                permsBuilder);

                permissions = permsBuilder.toString();

                ContentValues values = new ContentValues();

                values.put("package_name", packageName);

                values.put("permissions", permissions);

                values.put("perms_count", perms.size());

                values.put("version_code", versionCode);

                // insert returns -1 on failure instead of throwing, so such a failure is logged as
                // row -1 and is not retried.
                long row = db.insert(
                        "AppInfo",
                        null,
                        values);

                Trace.i("AppInfoRepository.save: Added new package " + packageName
                        + " at row  no : " + row);

                break;

            } catch (SQLiteException e) {
                Trace.e("AppInfoRepository.save(): " +
                        "Fails to add the apps information." + e.getMessage());
                e.printStackTrace();

                retryCounter++;
                sleepTask();
            } finally {
                if (db != null) dbManager.closeSQLiteDB();
            }
        }
    }

    /**
     * Returns the package name with the highest permission count, the first in
     * alphabetical order on ties.
     *
     * @return String App package name, empty if none was found, or null if the database does not exist
     */
    public String getMasterAppPackage () {

        Trace.i("AppInfoRepository.getMasterAppPackage(" + context.getPackageName() + ")");

        // The result stays null when the database is missing. It becomes the empty string once the
        // database exists, and stays empty if no row is found.
        String masterAppPkg = null;
        Cursor cursor = null;
        SQLiteDatabase db = null;

        try {
            if (!dbManager.isSQLiteDBPresent()) {
                // Throwing here lands in the catch below, so a missing database is logged and null
                // is returned.
                throw new SQLiteException(
                        "Database does not exists, master election started.");
            }

            masterAppPkg = "";
            db = dbManager.openSQLiteDB();
            // The subquery keeps only the rows tied at the highest perms_count, sorted by name.
            // For example, counts a.x=3, b.y=5 and c.z=5 give b.y.
            cursor =
                    db.query(
                            "AppInfo",
                            null,
                            "perms_count=(SELECT MAX(perms_count) FROM AppInfo)",
                            null,
                            null,
                            null,
                            "package_name ASC");

            // On an empty table moveToFirst is false, so the empty string set before the query is
            // returned.
            if (cursor.moveToFirst()) {
                masterAppPkg = cursor.getString(
                        cursor.getColumnIndex("package_name"));

                Trace.i("AppInfoRepository.getMasterAppPackage(): Found " +  cursor.getCount()
                    + " app(s) with high Permission counts. \"" + masterAppPkg + "\" master package.");
            }

            return masterAppPkg;

        } catch (SQLiteException e) {
            Trace.e("AppInfoRepository.getMasterAppPackage(): " +
                    "Fails to get the Master App package. " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
            if (db != null) dbManager.closeSQLiteDB();
        }

        // This is reached only after an SQLiteException. The result is null if the database was
        // missing, otherwise the empty string set before the query.
        return masterAppPkg;
    }

    // Private Methods ===========================================================================

    private void sleepTask () {
        try {
            // An interrupt only cuts this wait short. The catch clears the interrupt flag, and the
            // caller goes on retrying.
            Thread.sleep(RETRY_INTERVAL);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
    }
}
