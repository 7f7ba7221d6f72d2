/*
 * Builder.request finds the permissions still missing and answers at once if there are none.
 * Otherwise it adds a headless PermissionRequest fragment that asks the system for just those. The
 * system's answer arrives in onRequestPermissionsResult, which collects the refused names, removes
 * the fragment and calls the callback. The builder sets permissions and callback before the
 * fragment is added.
 */
package lib.permission.request;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A permission request in flight: a fragment without a view, added to the activity, asks the
 * system and hands the answer to the callback, so the activity need not override
 * onRequestPermissionsResult. It removes itself once answered.
 */
public class PermissionRequest extends Fragment {
    private static final String TAG = "lib.permission.request";

    private String[] permissions;
    private PermissionCallback callback;

    public static class Builder {
        private final Activity activity;
        /**
         * Empty by default, so a request made without calling permissions finds nothing denied and
         * is granted at once.
         */
        private String[] permissions = new String[0];

        Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder permissions(String... permissions) {
            this.permissions = permissions;
            return this;
        }

        /**
         * Asks for the permissions not yet granted; with none left the callback hears at once.
         */
        public void request(int requestCode, PermissionCallback callback) {
            List<String> denied = Permissions.findDenied(activity, permissions);
            if (denied.isEmpty()) {
                callback.onGranted();
                return;
            }
            PermissionRequest request = new PermissionRequest();
            request.permissions = denied.toArray(new String[0]);
            request.callback = callback;
            // commitNow attaches the fragment at once, because requestPermissions on the next line
            // needs it added to the activity.
            activity.getFragmentManager().beginTransaction().add(request, TAG).commitNow();
            request.requestPermissions(request.permissions, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        List<String> denied = new ArrayList<>();
        // permissions and grantResults are parallel, so index i pairs each name with its result.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        // An answer that lists no permissions (the request was dropped) counts as a refusal.
        if (permissions.length == 0) {
            // Uses the names this fragment asked for, since the system's list is empty.
            denied.addAll(List.of(this.permissions));
        }
        // commitAllowingStateLoss lets the removal go through even when the activity's state has
        // already been saved.
        getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        if (denied.isEmpty()) {
            callback.onGranted();
        } else {
            callback.onDenied(new DeniedPermissions(denied));
        }
    }
}
