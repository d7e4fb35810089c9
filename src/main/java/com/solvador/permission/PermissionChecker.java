/*
 * Answers Android permission questions for the permission-gated plugins: whether runtime
 * permissions apply, whether a set of permissions is granted, and whether the manifest requests
 * one. The methods are static and share no state; callers reach them through the singleton
 * returned by getInstance.
 */
package com.solvador.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.solvador.report.MXPReportHandler;

/**
 * PermissionChecker verifies if permissions are
 * granted by an application.
 */
public final class PermissionChecker {

    private static PermissionChecker instance = new PermissionChecker();

    /**
     * Returns singleton instance.
     */
    public static PermissionChecker getInstance() {
        return instance;
    }

    /**
     * Checks if permission is granted.
     *
     * @param context    Android context
     * @param permission Android style permission
     * @return true if permission is granted
     */
    private static boolean hasPermission(Context context, String permission) {
        return (context.checkCallingOrSelfPermission(permission)) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true only if every permission in the set is granted, stopping at the first denied
     * one; an empty permission array returns false.
     */
    public static boolean hasPermissions(Activity activity, PluginPermission applicationPermission) {
        String[] permissions = applicationPermission.getPermissions();
        boolean result = false;

        for (String permission : permissions) {
            if (!(activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)) {
                return result;
            } else {
                result = true;
            }
        }

        return result;
    }


    /**
     * Runtime permissions count only when both the app's targetSdkVersion and the device's SDK
     * level are 23 or higher. A target of 22 on a level 30 device gives false, as does a missing
     * ApplicationInfo, which leaves the target at 0.
     */
    public static boolean isRuntimePermissionSupported(Activity activity) {
        boolean result = true;

        ApplicationInfo applicationInfo = activity.getApplicationInfo();
        int targetSdkVersion = 0;

        if (applicationInfo != null) {
            targetSdkVersion = applicationInfo.targetSdkVersion;
        }

        if ((targetSdkVersion < 23) || (Build.VERSION.SDK_INT < 23)) {
            result = false;
        }

        return result;
    }


    /**
     * Checks if permission is requested in application
     * AndroidManifest.xml.
     *
     * @param context    Android context
     * @param permission Android style permission
     * @return true if permission is requested
     */
    private static boolean isPermissionRequested(Context context, String permission) {

        String packageName = context.getPackageName();
        PackageInfo packageInfo = null;

        // A package-not-found error is reported and leaves packageInfo null, so the method returns
        // false.
        try {
            packageInfo = context.getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException ex) {
            MXPReportHandler.getInstance().reportException(ex);
        }

        if (packageInfo != null) {
            String[] requestedPermissions = packageInfo.requestedPermissions;

            // Compares by exact string, so the permission must use the full Android name as listed
            // in the manifest.
            if ((requestedPermissions != null)
                    && (requestedPermissions.length > 0)) {
                for (String requestedPermission : requestedPermissions) {
                    if (requestedPermission.equals(permission)) {
                        return true;
                    }
                }
            }

        }

        return false;
    }

}
