/*
 * Stateless singleton comparator that casts both arguments to SessionInfoObject and hands the
 * ordering to a static helper on CallHistoryRecyclerViewAdapter; any other argument type throws
 * ClassCastException.
 */
package smile.android.api.audio.call.fragment_calls;

import java.util.Comparator;

import smile.android.api.util.diffutils.SessionInfoObject;

public final class CallHistorySessionComparator implements Comparator {
    public static final CallHistorySessionComparator INSTANCE;

    private CallHistorySessionComparator() {
    }

    @Override
    public int compare(Object object, Object object2) {
        return CallHistoryRecyclerViewAdapter._lambda$makeList$1((SessionInfoObject) object, (SessionInfoObject) object2);
    }

    static {
        INSTANCE = new CallHistorySessionComparator();
    }
}
