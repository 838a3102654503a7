/*
 * Asks the system only for the permissions the checker reports as lacking, and finishes with
 * RESULT_GRANTED or RESULT_DENIED. It is started through startActivityForResult with the list of
 * permissions. If nothing is lacking, it finishes at once without showing a request.
 */
package com.raldezo.currencyble.permissions;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import com.raldezo.currencyble.R;

import java.util.ArrayList;
import java.util.List;

// Asks for the permissions still denied and returns RESULT_GRANTED or RESULT_DENIED to its caller.
public class PermissionsActivity extends Activity {

    public static final int RESULT_GRANTED = 0;
    public static final int RESULT_DENIED = 1;
    private static final String EXTRA_PERMISSIONS = "permissions";

    public static void startActivityForResult(Activity activity, int requestCode, String... permissions) {
        Intent intent = new Intent(activity, PermissionsActivity.class);
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PermissionsChecker checker = PermissionsChecker.getInstance(this);
        List<String> missing = new ArrayList<>();
        for (String permission : getIntent().getStringArrayExtra(EXTRA_PERMISSIONS)) {
            if (checker.lacksPermissions(permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            finishWith(RESULT_GRANTED);
        } else {
            // The answer arrives in onRequestPermissionsResult below, which does not check the
            // request code.
            requestPermissions(missing.toArray(new String[0]), PermissionsConfig.REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // One denial is enough: with results {0, -1}, the second entry fails and the caller gets
        // RESULT_DENIED after a toast.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, R.string.no_permissions, Toast.LENGTH_LONG).show();
                finishWith(RESULT_DENIED);
                return;
            }
        }
        // An empty result array counts as denied; the system returns one when the request is
        // interrupted.
        finishWith(grantResults.length > 0 ? RESULT_GRANTED : RESULT_DENIED);
    }

    private void finishWith(int result) {
        setResult(result);
        finish();
    }
}
