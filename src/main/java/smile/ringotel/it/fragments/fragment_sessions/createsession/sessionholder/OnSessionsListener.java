package smile.ringotel.it.fragments.fragment_sessions.createsession.sessionholder;

import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

/**
 * Told which contact or group was picked in the create-session list.
 */
public interface OnSessionsListener {
    void onCreateSessionItem(ContactInfo contactInfo);

    void onCreateSessionItem(SessionInfo sessionInfo);
}
