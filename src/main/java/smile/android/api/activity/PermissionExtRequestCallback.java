package smile.android.api.activity;

/**
 * The actions on the device's own contacts and calls that PermissionRequestActivity runs once
 * their permission (READ_CONTACTS, WRITE_CONTACTS, CALL_PHONE) has been granted.
 */
public interface PermissionExtRequestCallback {
    void makeExternalCall();
    void loadContactBook();
    void addExternalContact();
}
