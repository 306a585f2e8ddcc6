package smile.android.api.activity;

/**
 * Told by PermissionRequestActivity when the camera permission has been granted.
 */
public interface PermissionCameraCallback {
    void permissionGranted();
}
