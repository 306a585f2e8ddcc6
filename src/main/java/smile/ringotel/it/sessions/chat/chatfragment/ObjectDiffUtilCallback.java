/*
 * Supplies DiffUtil with identity and content checks over snapshots of chat rows, where a row is a
 * message, a day label or any other object. A day label matches only another day label with the
 * same day text, a message matches by id, and anything else matches only by reference. Rows that
 * match count as unchanged when their type, status, delivery time and content all agree.
 */
package smile.ringotel.it.sessions.chat.chatfragment;

import androidx.recyclerview.widget.DiffUtil;

import java.util.ArrayList;
import java.util.List;

import smile.cti.client.MessageInfo;
import smile.ringotel.it.sessions.chat.utils.MessageInfoDay;

/**
 * Diffs two snapshots of a chat's rows: messages and day labels. Both lists are copied in, so
 * changing the caller's lists later does not shift sizes or positions mid-diff.
 */
public class ObjectDiffUtilCallback extends DiffUtil.Callback {

    private List<Object> oldList = new ArrayList<>();
    private List<Object> newList = new ArrayList<>();

    public ObjectDiffUtilCallback(List<?> oldList, List<?> newList) {
        this.oldList.addAll(oldList);
        this.newList.addAll(newList);
    }

    @Override
    public int getOldListSize() {
        return oldList.size();
    }

    @Override
    public int getNewListSize() {
        return newList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        Object oldItem = oldList.get(oldItemPosition);
        Object newItem = newList.get(newItemPosition);

        // A day label gets a new id each time the list is built, so labels match by their day.
        if (oldItem instanceof MessageInfoDay || newItem instanceof MessageInfoDay) {
            // A day label compared with a message is always a different item; both labels are read
            // through their MessageInfo content.
            return oldItem instanceof MessageInfoDay && newItem instanceof MessageInfoDay
                    && same(((MessageInfo) oldItem).getContent(), ((MessageInfo) newItem).getContent());
        }

        if (oldItem instanceof MessageInfo && newItem instanceof MessageInfo) {
            return same(((MessageInfo) oldItem).getId(), ((MessageInfo) newItem).getId());
        }

        return oldItem == newItem;
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        Object oldItem = oldList.get(oldItemPosition);
        Object newItem = newList.get(newItemPosition);

        // The same object, or two nulls, counts as unchanged without any further check.
        if (oldItem == newItem) {
            return true;
        }

        // A row that is not a message and reaches this point counts as changed, so it is rebound.
        if (!(oldItem instanceof MessageInfo) || !(newItem instanceof MessageInfo)) {
            return false;
        }

        MessageInfo oldMessage = (MessageInfo) oldItem;
        MessageInfo newMessage = (MessageInfo) newItem;

        // If any one of these fields differs, DiffUtil reports a change at this position.
        return oldMessage.getType() == newMessage.getType()
                && oldMessage.getStatus() == newMessage.getStatus()
                && oldMessage.getDeliveryTime() == newMessage.getDeliveryTime()
                && same(oldMessage.getContent(), newMessage.getContent());
    }

    /**
     * Equality that accepts null: two nulls are equal, while null and a string are not.
     */
    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
