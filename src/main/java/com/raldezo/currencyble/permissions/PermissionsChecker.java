/*
 * Tells whether the app lacks any of a set of runtime permissions, using one lazily created shared
 * instance that holds the application context; callers fetch it with getInstance, then pass
 * permission names to lacksPermissions.
 */
package com.raldezo.currencyble.permissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class PermissionsChecker {
    private static PermissionsChecker mPermissionsChecker = null;
    private Context mContext;

    private PermissionsChecker(Context context) {
        this.mContext = context;
    }

    /**
     * The context passed on the first call is kept; contexts given on later calls are ignored.
     */
    public static PermissionsChecker getInstance(Context context) {
        if (mPermissionsChecker == null)
            synchronized (PermissionsChecker.class) {
                if (mPermissionsChecker == null)
                    mPermissionsChecker = new PermissionsChecker(context.getApplicationContext());
            }
        return mPermissionsChecker;
    }

    /**
     * Stops at the first denied permission, and returns false when no permissions are given.
     */
    public boolean lacksPermissions(String... permissions) {
        boolean lacksPermissions = false;
        for (String permission : permissions) {
            if (lacksPermission(permission)) {
                lacksPermissions = true;
                break;
            }
        }
        return lacksPermissions;
    }

    private boolean lacksPermission(String permission) {
        return ContextCompat.checkSelfPermission(mContext, permission) == PackageManager.PERMISSION_DENIED;
    }
}
