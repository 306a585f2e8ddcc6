/*
 * Singleton comparator that orders chat list entries by passing every comparison to the adapter's
 * static time comparison, so callers share one stateless instance.
 */
package smile.ringotel.it.sessions.chat.chatfragment;

import java.util.Comparator;

public final class ChatListRefreshComparator implements Comparator {
    public static final ChatListRefreshComparator INSTANCE = new ChatListRefreshComparator();

    private ChatListRefreshComparator() {
    }


    @Override
    public final int compare(Object o, Object obj) {
        return ChatListViewAdapterR.compareByTime(o, obj);
    }
}
