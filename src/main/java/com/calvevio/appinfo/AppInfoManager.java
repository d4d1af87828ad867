package com.calvevio.appinfo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.calvevio.db.DBManager;
import com.calvevio.util.Permission;
import com.calvevio.util.TimeStringUtil;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * Looks up installed packages, their granted permissions and version codes.
 */

@EBean(scope = EBean.Scope.Singleton)
public class AppInfoManager {

    // Injections ================================================================================

    @Bean
    AppInfoRepository appInfoRepository;

    @Bean
    DBManager dbManager;

    @RootContext
    Context context;

    // Private fields ============================================================================

    private PackageManager packageManager;

    // Public Constants ==========================================================================

    /**
     * Separator of the permissions for apps to be saved in SQL SQLite DB
     */
    public static final String APP_PERMS_SEPARATOR = ";";

    // Static Methods ============================================================================

    /**
     * Checks whether the given permission is granted to the given package.
     * Returns false if the package manager is missing or the permission or
     * package name is null, empty or blank.
     *
     * @param packageManager package manager to use
     * @param targetPermission permission to check
     * @param packageName pkg to check
     * @return true if the permission is assigned to the given package
     */
    public static boolean hasPermission(PackageManager packageManager,
            String targetPermission, String packageName) {
        // If there is no valid app or permission
        if (packageManager == null || !TimeStringUtil.isNotNullNotEmptyNotWhiteSpace(packageName)
                || !TimeStringUtil.isNotNullNotEmptyNotWhiteSpace(targetPermission))
            return false;

        // checkPermission reports the actual grant, not just a manifest entry, and
        // getAppPermissions() relies on that.
        int hasPerm = packageManager.checkPermission(
                targetPermission,
                packageName);

        return hasPerm == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Checks to see if the package is already installed
     *
     * @param context used for getting the package manager
     * @param checkPackage Android application package name
     * @return {@code true} if the package is installed, otherwise false.
     */
    public static boolean isPackageInstalled (Context context, String checkPackage) {
        PackageManager pm = context.getPackageManager();
        // This scans every installed application on each call, and flag 0 requests no extra
        // metadata. A null checkPackage gives false, because equals(null) is false.
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);

        for (ApplicationInfo appInfo : packages) {
            if (appInfo.packageName.equals(checkPackage)) {
                return true;
            }
        }

        return false;
    }

    // Methods ===================================================================================

    @AfterInject
    public void initPackageManager() {
        // This runs after injection, so context is already set. Until it runs, packageManager is
        // null and the static hasPermission() returns false.
        packageManager = context.getPackageManager();
    }

    /**
     * Gets all of the permissions that we care about.
     *
     * @return a List of permissions we care about
     */
    public ArrayList<String> getAllPermissions () {
        // A new list is built on every call, so callers may change it.
        ArrayList<String> perms = new ArrayList<>();

        // The order of this list sets the order of the stored permission string. For example, a
        // package granted only INTERNET and READ_PHONE_STATE is stored as
        // "android.permission.INTERNET;android.permission.READ_PHONE_STATE;".
        perms.add(Permission.INTERNET);
        perms.add(Permission.ACCESS_NETWORK_STATE);
        perms.add(Permission.ACCESS_FINE_LOCATION);
        perms.add(Permission.WRITE_EXTERNAL_STORAGE);
        perms.add(Permission.RECEIVE_BOOT_COMPLETED);
        perms.add(Permission.READ_HISTORY_BOOKMARKS);
        perms.add(Permission.READ_PHONE_STATE);

        return perms;
    }

    /**
     * Collects the permissions we care about that are granted to the given package,
     * also appending each of them, followed by a separator, to {@code permissions}.
     *
     * @return an ArrayList of granted permissions
     */
    public ArrayList<String> getAppPermissions(
            String packageName,
            StringBuilder permissions) {

        // The permissions builder is appended to and never cleared, so pass an empty one.
        ArrayList<String> reqPerms = getAllPermissions();
        ArrayList<String> addedPerms = new ArrayList<>();

        // Only add the permission if the app has it, not just listed it
        // in the manifest

        for (String reqPerm: reqPerms) {
            if (hasPermission(reqPerm, packageName)) {
                addedPerms.add(reqPerm);
                // The separator follows every entry, including the last. The result ends in ";"
                // when anything is granted and is empty when nothing is.
                permissions.append(reqPerm)
                        .append(APP_PERMS_SEPARATOR);
            }
        }

        // The size of this list always equals the number of entries appended to permissions, and
        // save() stores it as perms_count.
        return addedPerms;
    }

    /**
     * Checks whether the given permission is granted to the given package.
     *
     * @param targetPermission permission to check
     * @param packageName pkg to check
     * @return true if the permission is assigned to the given package
     */
    public boolean hasPermission(
            String targetPermission,
            String packageName) {
        return hasPermission(packageManager, targetPermission, packageName);
    }

    /**
     * Retrieves the version code of the package enclosing our code.
     *
     * @return the version code, or -1 if the package was not found
     */
    public int getVersionCode() {
        // This looks up the package that hosts this SDK, not a package passed in from outside.
        return getVersionCode(packageManager, context.getPackageName());
    }

    /**
     * Gives the version code of the package installed
     * @param packageManager package manager used for looking up version code number
     * @param packageName package name whose version code value to look up
     * @return the current version code of the package, or -1 if the package was not found
     */
    public int getVersionCode (PackageManager packageManager, String packageName) {
        // -1 means the package was not found, and AppInfoRepository.save() stores it unchanged in
        // version_code.
        int currentVersionCode = -1;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            currentVersionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return currentVersionCode;
    }
}
