package smile.android.api.activity;

/**
 * The actions that PermissionRequestActivity runs once their permissions are granted.
 */
public interface PermissionRequestCallback {

    void makeVideoCall(Object contact);

    void makeAudioCall(Object contact);

    void makeCall(String number);

    void sendSms(String number);

    void openGallery();

    void openFileChooser();

    void openMessageRecorder();

    void openCamera();

    void sendLocation();

    void getMobileCallLog();
}
