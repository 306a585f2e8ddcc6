package smile.ringotel.it.sessions.createsession.sessionholder;

import smile.cti.client.ContactInfo;

/**
 * Told which contact was picked in the create-session list.
 */
public interface OnSessionsListener {
    void onCreateSessionItem(ContactInfo contactInfo);
}
