package smile.android.api.activity;

/**
 * The actions that wait for the address-book and phone permissions.
 */
public interface PermissionExtRequestCallback {

    void makeExternalCall();

    void loadContactBook();

    void addExternalContact();
}
