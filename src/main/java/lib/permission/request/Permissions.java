/*
 * Entry point for permission work. with starts a PermissionRequest.Builder for an activity, while
 * isGranted, findDenied and getDenied only check, through PermissionUtils.hasPermission, without
 * asking the user.
 */
package lib.permission.request;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.permission.util.PermissionUtils;

/**
 * Checks and requests runtime permissions.
 */
public class Permissions {
    /**
     * A request made from activity, which need not handle the result itself.
     */
    public static PermissionRequest.Builder with(Activity activity) {
        return new PermissionRequest.Builder(activity);
    }

    public static boolean isGranted(Context context, String permission) {
        return PermissionUtils.hasPermission(context, permission);
    }

    /**
     * The ones of permissions that are not granted, in their order.
     */
    public static List<String> findDenied(Context context, String[] permissions) {
        // An empty array gives an empty list; a name listed twice and not granted appears twice.
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (!isGranted(context, permission)) {
                denied.add(permission);
            }
        }
        return denied;
    }

    public static String[] getDenied(Context context, String[] permissions) {
        // findDenied as an array, same order.
        return findDenied(context, permissions).toArray(new String[0]);
    }
}
