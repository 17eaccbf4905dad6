/*
 * Handles Android runtime permission checks and requests for either an activity or a fragment,
 * mapping request codes 1, 2 and 4 to camera, coarse location and external storage read access.
 * checkPermission resolves the code into the shared permission field and must run before
 * requestPermission, which reads that field. When the system says a rationale should be shown, a
 * dialog explains the need and its OK button makes the request; otherwise the request goes out at
 * once. Results come back to the host's onRequestPermissionsResult with the same request code.
 */
package com.almero.humiditrak.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v13.app.FragmentCompat;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.almero.humiditrak.ui.base.BaseFragment;

public class Permissions {
    public class permissionType {}

    // Change permission var if new type is added
    private String permission;

    /**
     * The constructor sets exactly one of activity and fragment, and usesFragment tells every
     * method which one to use.
     */
    private Activity activity;
    private BaseFragment fragment;
    private boolean usesFragment = false;

    public Permissions(Activity act) {
        activity = act;
    }

    public Permissions(BaseFragment frg) {
        fragment = frg;
        usesFragment = true;
    }

    /**
     * Returns true below Android 6.0 without touching the permission field, since permissions are
     * granted at install there. On newer devices it first records the permission for req. An
     * unknown code leaves the field as the last call set it, so the check then applies to that
     * earlier permission.
     */
    public boolean checkPermission(int req) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Do nothing if version is less than marshmallow
            setPermissionForRequestCode(req);
            if (usesFragment) {
                return ContextCompat.checkSelfPermission(fragment.getContext(), permission) == PackageManager.PERMISSION_GRANTED;
            } else {
                return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
            }
        }
        return true;
    }

    /**
     * Relies on the permission field set by an earlier checkPermission call with the same code.
     * When a rationale is due, only codes 1, 2 and 4 have a message; any other code shows nothing
     * and makes no request.
     */
    public void requestPermission(int req) {
        if (usesFragment) {
            if (FragmentCompat.shouldShowRequestPermissionRationale(fragment, permission)) {
                switch (req) {
                    case 1:
                        showPermissionRetryDialog("Permission Needed", "To take a picture with your camera, we'll need permission to access your camera.", permission, req);;
                        break;
                    case 2:
                        showPermissionRetryDialog("Permission Needed", "Coarse Location is needed to allow sensors to connect via Blue Tooth.", permission, req);
                        break;
                    case 4:
                        showPermissionRetryDialog("Permission Needed", "To get proper orientation of images from your device, we need permission to read external data.", permission, req);
                        break;
                }

            } else {
                requestPermissionNow(permission, req);
            }
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                switch (req) {
                    case 1:
                        showPermissionRetryDialog("Permission Needed", "To take a picture with your camera, we'll need permission to access your camera.", permission, req);;
                        break;
                    case 2:
                        showPermissionRetryDialog("Permission Needed", "Coarse Location is needed to allow sensors to connect via Bluetooth.", permission, req);
                        break;
                    case 4:
                        showPermissionRetryDialog("Permission Needed", "To get proper orientation of images from your device, we need permission to read external data.", permission, req);
                        break;
                }

            } else {
                requestPermissionNow(permission, req);
            }
        }
    }

    /**
     * Plain information dialog; its OK button only closes it.
     */
    public void showMessageDialog(String title, String message) {
        AlertDialog.Builder builderSingle;
        if (usesFragment) {
            builderSingle = new AlertDialog.Builder(getFragmentContext(fragment));
        } else {
            builderSingle = new AlertDialog.Builder(activity);
        }
        builderSingle.setTitle(title).setMessage(message).setPositiveButton( // message and response
                android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                });
        builderSingle.create().show();
    }



    /**
     * TargetApi tells lint to treat this method as API 23 (Android 6.0) code.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private Context getFragmentContext(BaseFragment fragment) {
        return fragment.getContext();
    }

    /**
     * The parameters are final so the OK listener can capture them; pressing OK makes the real
     * request for the given permission and code.
     */
    private void showPermissionRetryDialog(String title, String message, final String permType, final int req) {
        AlertDialog.Builder builderSingle;
        if (usesFragment) {
            builderSingle = new AlertDialog.Builder(getFragmentContext(fragment));
        } else {
            builderSingle = new AlertDialog.Builder(activity);
        }
        builderSingle.setTitle(title).setMessage(message).setPositiveButton( // message and response
                android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissionNow(permType, req);
                    }
                });
        builderSingle.create().show();
    }


    /**
     * Returns whether req was recognised, but checkPermission ignores the result.
     */
    private boolean setPermissionForRequestCode(int req) {
        switch (req) {
            case 1:
                permission = Manifest.permission.CAMERA;
                break;
            case 2:
                permission = Manifest.permission.ACCESS_COARSE_LOCATION;
                break;
            case 4:
                permission = Manifest.permission.READ_EXTERNAL_STORAGE;
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Requests one permission at a time and passes req through as the request code, so the host
     * can match the result to the request.
     */
    private void requestPermissionNow(String permissionName, int req) {
        if (usesFragment) {
            FragmentCompat.requestPermissions(fragment, new String[]{permissionName}, req);
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{permissionName}, req);
        }
    }
}
