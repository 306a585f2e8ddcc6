package smile.ringotel.it.fragments.fragment_sessions.ringophone.createsession.sessionholder;

/**
 * Told which contact was picked in the channel's contact list; the same call as the
 * create-session list's listener.
 */
public interface OnSessionsListener extends smile.ringotel.it.sessions.createsession.sessionholder.OnSessionsListener {
}
