/*
 * Callbacks through which profile rows hand an e-mail address or a number to the host, to mail,
 * message or call it.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactprofile;

public interface CallInterface {
    void onSendEmail(String email);
    void onSendSms(String shell);
    void onContactCall(String shell);
    void onContactVideoCall(String shell);
}
