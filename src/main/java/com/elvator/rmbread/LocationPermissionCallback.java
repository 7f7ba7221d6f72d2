/*
 * Callback for a location permission request: a grant asks the stored handler to refresh with
 * true, while a denial speaks a notice and leaves the handler uncalled.
 */
package com.elvator.rmbread;

import lib.permission.request.DeniedPermissions;
import lib.permission.request.PermissionCallback;

import com.elvator.rmbread.ocr.helper.Utils;
import com.elvator.support.ui.CommonListFragment;

class LocationPermissionCallback implements PermissionCallback {
    final CommonListFragment.RefreshRequestHandler handler;

    LocationPermissionCallback(final CommonListFragment.RefreshRequestHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onGranted() {
        handler.onRefreshRequest(true);
    }

    @Override
    public void onDenied(DeniedPermissions denied) {
        Utils.speakDefault("位置权限未允许");
    }
}
