/*
 * Compares two snapshots of session rows for RecyclerView's DiffUtil. Rows are the same item when
 * their session ids match, and their contents match only when the string form, status, last
 * message, call duration, message status, missed-call count, favorite flag, party state and
 * do-not-disturb flag all agree. getChangePayload reports one code for the first group that
 * differs. checkContent and getChangePayload test the same fields in different orders, and both
 * rely on isFavorite, which reads a session property and the party list.
 */
package smile.android.api.util.diffutils;

import androidx.recyclerview.widget.DiffUtil;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.client.Constants;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

public class SessionsDiffUtilCallback extends DiffUtil.Callback {

    private List<SessionInfoObject> oldList = new ArrayList<>();
    private List<SessionInfoObject> newList = new ArrayList<>();


    /**
     * The lists are copied so later adds or removes in the caller's lists do not shift the
     * positions DiffUtil asks about; addAll copies only element references, so changes made to the
     * items themselves still affect the results.
     */
    public SessionsDiffUtilCallback(List<SessionInfoObject> oldList, List<SessionInfoObject> newList) {
        this.oldList.clear();
        this.oldList.addAll(oldList);
        this.newList.clear();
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
        // Positions past the end of either list count as different items instead of throwing
        // IndexOutOfBoundsException.
        if (oldItemPosition >= oldList.size() || newItemPosition >= newList.size()) {
            return false;
        }
        SessionInfoObject oldItem = oldList.get(oldItemPosition);
        SessionInfoObject newItem = newList.get(newItemPosition);

        // Identity is the session id alone, so an item whose other fields all changed is still
        // treated as the same row and is then checked by areContentsTheSame.
        return (oldItem.getSessionId().equals(newItem.getSessionId()));
    }


    @Override
    public boolean areContentsTheSame(final int oldItemPosition, final int newItemPosition) {
        if (oldItemPosition >= oldList.size() || newItemPosition >= newList.size()) {
            return false;
        }
        SessionInfoObject oldItem = oldList.get(oldItemPosition);
        SessionInfoObject newItem = newList.get(newItemPosition);

        return checkContent(oldItem, newItem);
    }

    private boolean checkContent(SessionInfoObject oldItem, SessionInfoObject newItem) {
        // The item's string form is checked first, so a change in it alone marks the contents as
        // different.
        if (!(oldItem.toString().equals(newItem.toString()))) {
            return false;
        }

        if (oldItem.getStatus() != newItem.getStatus()) {
            return false;
        }

        if (!oldItem.getLastMessage().equals(newItem.getLastMessage())) {
            return false;
        }

        // Duration is compared only when both sides have one, so a change from null to a value, or
        // back, does not count as a content change.
        if ((oldItem.getCallDuration() != null) && (newItem.getCallDuration() != null)) {
            if (!oldItem.getCallDuration().equals(newItem.getCallDuration())) {
                return false;
            }
        }

        if (oldItem.getNLastMessageStatus() != newItem.getNLastMessageStatus()) {
            return false;
        }

        if (oldItem.getMissedCallsCount() != newItem.getMissedCallsCount()) {
            return false;
        }

        // This is true exactly when the favorite flag flipped in either direction; the
        // do-not-disturb check below follows the same pattern.
        if ((isFavorite(oldItem.getSessionInfo()) && !isFavorite(newItem.getSessionInfo()))
                || (!isFavorite(oldItem.getSessionInfo()) && isFavorite(newItem.getSessionInfo()))) {
            return false;
        }

        if (oldItem.getPartyState() != newItem.getPartyState()) {
            return false;
        }

        if ((!oldItem.isNoDisturb() && newItem.isNoDisturb())
                || (oldItem.isNoDisturb() && !newItem.isNoDisturb())) {
            return false;
        }

        return true;
    }


    // Payload codes: 3 party state, 2 message data, 1 favorite/status, 7 text representation, 16 do-not-disturb
    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition) {
        // Out-of-range positions yield -1, the same value returned when no tracked field differs.
        if (oldItemPosition >= oldList.size() || newItemPosition >= newList.size()) {
            return -1;
        }

        SessionInfoObject oldItem = oldList.get(oldItemPosition);
        SessionInfoObject newItem = newList.get(newItemPosition);

        // Checks run in priority order and the first difference wins. For example, if both party
        // state and last message changed, only UPDATE_STATE is returned.
        if (oldItem.getPartyState() != newItem.getPartyState()) {
            return Constants.UPDATE_STATE;
        }

        if (!oldItem.getLastMessage().equals(newItem.getLastMessage())) {
            return Constants.UPDATE_LAST_MESSAGE;
        }

        // Duration, message status and missed-call count all report UPDATE_LAST_MESSAGE, with the
        // same both-non-null rule for duration as in checkContent.
        if ((oldItem.getCallDuration() != null) && (newItem.getCallDuration() != null)) {
            if (!oldItem.getCallDuration().equals(newItem.getCallDuration())) {
                return Constants.UPDATE_LAST_MESSAGE;
            }
        }

        if (oldItem.getNLastMessageStatus() != newItem.getNLastMessageStatus()) {
            return Constants.UPDATE_LAST_MESSAGE;
        }

        if (oldItem.getMissedCallsCount() != newItem.getMissedCallsCount()) {
            return Constants.UPDATE_LAST_MESSAGE;
        }

        // A favorite flip and a status change share UPDATE_STATUS.
        if ((isFavorite(oldItem.getSessionInfo()) && !isFavorite(newItem.getSessionInfo()))
                || (!isFavorite(oldItem.getSessionInfo()) && isFavorite(newItem.getSessionInfo()))) {
            return Constants.UPDATE_STATUS;
        }

        if (oldItem.getStatus() != newItem.getStatus()) {
            return Constants.UPDATE_STATUS;
        }

        if (!oldItem.toString().equals(newItem.toString())) {
            return Constants.NAME_CHANGED;
        }

        if ((!oldItem.isNoDisturb() && newItem.isNoDisturb())
                || (oldItem.isNoDisturb() && !newItem.isNoDisturb())) {
            return Constants.NO_DISTURB;
        }

        return -1;
    }

    /**
     * Returns true when the session's isFavorite property is a true Boolean. When the property is
     * absent or false, it falls back to the single-party rule below. A property value that is not
     * a Boolean makes the cast throw ClassCastException.
     */
    private boolean isFavorite(SessionInfo session) {
        if (session.getProperty("isFavorite") != null) {
            if ((Boolean) session.getProperty("isFavorite")) {
                return true;
            }
        }
        // A single-party session also counts when that contact has status 16
        return (session.getParties().size() == 1
                && session.getParties().get(0)
                .getStatus() == 16);
    }
}
