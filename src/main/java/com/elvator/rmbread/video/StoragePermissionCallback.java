package com.elvator.rmbread.video;

import android.widget.Toast;

import lib.permission.request.DeniedPermissions;
import lib.permission.request.PermissionCallback;

import com.elvator.support.ui.CommonListFragment;

/**
 * Result of the storage request: a grant runs the pending handler, while a denial only shows a
 * toast.
 */
class StoragePermissionCallback implements PermissionCallback {

    final IjkPlayerActivity activity;
    final CommonListFragment.RefreshRequestHandler handler;

    StoragePermissionCallback(IjkPlayerActivity owner, CommonListFragment.RefreshRequestHandler next) {
        activity = owner;
        handler = next;
    }

    @Override
    public void onGranted() {
        handler.onRefreshRequest(null);
    }

    @Override
    public void onDenied(DeniedPermissions errors) {
        Toast.makeText(activity, "权限未允许", Toast.LENGTH_SHORT).show();
    }
}
