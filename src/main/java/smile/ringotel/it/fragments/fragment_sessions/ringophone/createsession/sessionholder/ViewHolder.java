package smile.ringotel.it.fragments.fragment_sessions.ringophone.createsession.sessionholder;

import android.view.View;

/**
 * Row holder for the channel's contact list: the create-session row, told of its listener.
 */
public class ViewHolder extends smile.ringotel.it.sessions.createsession.sessionholder.ViewHolder {

    public ViewHolder(View view, OnSessionsListener listener) {
        super(view, listener);
    }

    /**
     * Shows mItem's avatar again, as when the row was bound.
     */
    public void avatarOnAttach() {
        updateAttach();
    }
}
