package com.elvator.rmbread.video;

import android.widget.Toast;

import b.k.a.a_2;
import b.k.a.c_2;

import com.elvator.support.ui.CommonListFragment;

/**
 * Result of the storage request: a() with no arguments runs the pending handler, while a denial
 * only shows a toast.
 */
class StoragePermissionCallback implements c_2 {

    final IjkPlayerActivity activity;
    final CommonListFragment.RefreshRequestHandler handler;

    StoragePermissionCallback(IjkPlayerActivity owner, CommonListFragment.RefreshRequestHandler next) {
        activity = owner;
        handler = next;
    }

    @Override
    public void a() {
        handler.onRefreshRequest(null);
    }

    @Override
    public void a(a_2 errors) {
        Toast.makeText(activity, "权限未允许", Toast.LENGTH_SHORT).show();
    }
}
