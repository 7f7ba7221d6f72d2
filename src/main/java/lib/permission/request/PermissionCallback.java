/*
 * A request made through PermissionRequest.Builder ends in one of onGranted or onDenied.
 */
package lib.permission.request;

/**
 * The answer to a permission request.
 */
public interface PermissionCallback {
    void onGranted();

    void onDenied(DeniedPermissions denied);
}
