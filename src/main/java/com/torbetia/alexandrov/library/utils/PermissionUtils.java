package com.torbetia.alexandrov.library.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public class PermissionUtils {
    /**
     * Requested: the answer comes to onRequestPermissionsResult. Denied: not granted and not
     * requested, because the request code was negative.
     */
    public enum AcquirePermissionResult {
        Granted,
        Requested,
        Denied
    }

    public static AcquirePermissionResult acquirePermission(Activity activity, String permission, int requestCode) {
        if (isGranted(activity, permission)) {
            return AcquirePermissionResult.Granted;
        }

        // A negative code means check only: no system dialog is shown, and the result is just
        // Denied.
        if (requestCode < 0) {
            return AcquirePermissionResult.Denied;
        }

        ActivityCompat.requestPermissions(activity, new String[] {permission}, requestCode);
        return AcquirePermissionResult.Requested;
    }

    public static AcquirePermissionResult acquirePermission(Fragment fragment, String permission, int requestCode) {
        // requireContext throws if the fragment is not attached.
        if (isGranted(fragment.requireContext(), permission)) {
            return AcquirePermissionResult.Granted;
        }

        if (requestCode < 0) {
            return AcquirePermissionResult.Denied;
        }

        // Asking through the fragment sends the answer to the fragment's
        // onRequestPermissionsResult, not the activity's.
        fragment.requestPermissions(new String[] {permission}, requestCode);
        return AcquirePermissionResult.Requested;
    }

    private static boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
