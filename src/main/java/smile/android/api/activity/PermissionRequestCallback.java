package smile.android.api.activity;

/**
 * The actions that PermissionRequestActivity runs once the permission each one needs (camera,
 * microphone, storage, location, phone, call log) has been granted.
 */
public interface PermissionRequestCallback {
    /** param: what to call, as the caller passed it to the permission check */
    void makeVideoCall(Object param);
    void makeAudioCall(Object param);
    void makeCall(String number);
    void sendSms(String number);
    void openGallery();
    void openFileChooser();
    void openMessageRecorder();
    void openCamera();
    void sendLocation();
    void getMobileCallLog();
}
