/*
 * Stateless singleton comparator for session list objects: each comparison goes to a static method
 * of SessionsRecyclerViewAdapter, so both places share one ordering.
 */
package smile.ringotel.it.fragments.fragment_sessions;

import java.util.Comparator;

import smile.android.api.util.diffutils.SessionInfoObject;

public final class SessionInfoComparator implements Comparator<SessionInfoObject> {

    public static final SessionInfoComparator INSTANCE = new SessionInfoComparator();

    private SessionInfoComparator() {}

    @Override
    public int compare(SessionInfoObject object1, SessionInfoObject object2) {
        return SessionsRecyclerViewAdapter._lambda$makeList$1(object1,object2);
    }
}
