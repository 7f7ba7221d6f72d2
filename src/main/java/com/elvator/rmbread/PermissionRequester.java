/*
 * Checks one group of runtime permissions and, when any is missing, asks the user through a
 * confirm dialog before the system request. Each method ends in the handler's
 * onRefreshRequest(true): right away when everything is already granted, or through a permission
 * callback after the system grants the request. Declining the dialog calls nothing further.
 */
package com.elvator.rmbread;

import android.Manifest;
import android.app.Activity;

import java.util.List;

import lib.permission.request.PermissionRequest;
import lib.permission.request.Permissions;

import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListFragment;

public class PermissionRequester {
    public static void requestStoragePermission(final Activity activity, final CommonListFragment.RefreshRequestHandler handler) {
        // The dialog appears when either storage permission is still denied, and both are then
        // requested together.
        String[] storagePermissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE} ;
        List<String> deniedPs = Permissions.findDenied(activity, storagePermissions);
        if (!Fusion.isEmpty(deniedPs)) {
            ConfirmDialog.open(activity, "使用此功能，需要“存储权限”用于浏览和保存照片和录像。是否去开启？", "去开启", (confirmed) -> {
                if (confirmed) {
                    PermissionRequest.Builder builder = Permissions.with(activity);
                    builder.permissions(storagePermissions);
                    // All three methods use request code 110; the callback object, not the code,
                    // decides what follows.
                    builder.request(110, new StoragePermissionCallback(handler));
                }
            });
        }
        else handler.onRefreshRequest(true);
    }

    public static void requestCameraPermission(final Activity activity, final CommonListFragment.RefreshRequestHandler handler) {
        if (!Permissions.isGranted(activity, Manifest.permission.CAMERA)) {
            ConfirmDialog.open(activity, "使用此功能需要相机权限。是否去开启？", "去开启", (confirmed) -> {
                if (confirmed) {
                    PermissionRequest.Builder builder = Permissions.with(activity);
                    builder.permissions(Manifest.permission.CAMERA);
                    builder.request(110, new CameraPermissionCallback(handler));
                }
            });
        }
        else handler.onRefreshRequest(true);
    }

    public static void requestLocationPermission(final Activity activity, final CommonListFragment.RefreshRequestHandler handler) {
        // Asks when either location permission is missing, then requests both.
        if (!Permissions.isGranted(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                || !Permissions.isGranted(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            ConfirmDialog.open(activity, "使用此功能需要位置权限。是否去开启？", "去开启", (confirmed) -> {
                if (confirmed) {
                    PermissionRequest.Builder builder = Permissions.with(activity);
                    builder.permissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
                    builder.request(110, new LocationPermissionCallback(handler));
                }
            });
        }
        else handler.onRefreshRequest(true);
    }
}
