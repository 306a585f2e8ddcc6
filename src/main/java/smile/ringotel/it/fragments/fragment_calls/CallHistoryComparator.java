/*
 * Sorts session records by descending date; the shared instance casts both arguments to
 * SessionInfoObject.
 */
package smile.ringotel.it.fragments.fragment_calls;

import java.util.Comparator;

import smile.android.api.util.diffutils.SessionInfoObject;

public final class CallHistoryComparator implements Comparator {
    public static final CallHistoryComparator INSTANCE = new CallHistoryComparator();

    private CallHistoryComparator() {
    }

    public final int compare(Object a, Object b) {
        // Dates 5 in a and 9 in b give 4, so b sorts first.
        return ((SessionInfoObject) b).getDate() - ((SessionInfoObject) a).getDate();
    }

}
