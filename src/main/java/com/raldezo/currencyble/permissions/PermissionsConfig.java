/*
 * Lists the location permissions the app asks for and the code tagging that request.
 */
package com.raldezo.currencyble.permissions;

import android.Manifest;

public class PermissionsConfig {
    public static final String[] PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    public static final int REQUEST_CODE = 200;
}
