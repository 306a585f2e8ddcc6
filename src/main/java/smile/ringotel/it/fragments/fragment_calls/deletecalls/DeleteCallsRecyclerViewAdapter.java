/*
 * Shows a list of call sessions as rows that the user taps to select or deselect, and keeps the
 * set of selected sessions for the hosting screen. The displayed list can be appended to, filtered
 * by a search string and restored from a snapshot of the unfiltered list. Every change is followed
 * by a message to a main-looper handler, which updates the host's list and progress views and then
 * refreshes the adapter. Selection counts are reported back through the IFrameAction callbacks
 * each time the selection changes.
 */
package smile.ringotel.it.fragments.fragment_calls.deletecalls;

import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.SessionInfoObject;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.scrollrecyclerlistview.ObservableRecyclerView;
import smile.android.api.util.threadpool.avatarimages.AvatarImageView;
import smile.android.api.util.threadpool.update.UpdateThreadPoolManager;
import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.importcontacts.IFrameAction;

public class DeleteCallsRecyclerViewAdapter extends RecyclerView.Adapter<DeleteCallsRecyclerViewAdapter.SessionInfoViewHolder>
        implements ObservableRecyclerView.SectionedAdapter {

    /**
     * Rows currently displayed; position arguments throughout the adapter index into this list.
     */
    private List<SessionInfoObject> mValues = new ArrayList<>();
    /**
     * Copy of the unfiltered rows, taken by the first searchInList call while it is empty; it
     * stays filled after updateList() restores from it, and new sessions are appended to it only
     * once it is non-empty.
     */
    private List<SessionInfoObject> mSearchValues = new ArrayList<>();
    /**
     * When non-null the refresh dispatches this diff instead of a full refresh; updateList()
     * resets it so that a full refresh follows.
     */
    private DiffUtil.DiffResult listDiffResult;
    private IFrameAction iFrameAction;
    /**
     * Bound to the main looper, so refreshes queued from updateList(List) run on the UI thread.
     */
    private Handler mServiceHandler = new Handler(ClientSingleton.getClassSingleton().getApplicationContext().getMainLooper(), new RefreshHandlerCallback());
    private View mView;

    /**
     * Selected sessions, kept without duplicates by the contains checks before each add; it may
     * hold sessions that the current filter hides.
     */
    private List<SessionInfoObject> checkedInfo = new ArrayList<>();
    private int selectionMode = 0;

    public DeleteCallsRecyclerViewAdapter(IFrameAction iFrameAction) {
        this.iFrameAction = iFrameAction;
        setHasStableIds(true);
    }

    /**
     * Because stable ids are enabled, an id is the item's hashCode and stays stable only while
     * that hash does not change; the time-based fallback is used only when the list is empty.
     */
    @Override
    public long getItemId(int position) {
        final SessionInfoObject sessionInfo = getItem(position);

        if (sessionInfo == null) {
            return System.currentTimeMillis();
        }

        return sessionInfo.hashCode();
    }

    public void updateList() {
        listDiffResult = null;
        // Restores the unfiltered snapshot that searchInList took on its first call, if any.
        if (!mSearchValues.isEmpty()) {
            mValues.clear();
            mValues.addAll(mSearchValues);
        }

        Message message = mServiceHandler.obtainMessage();
        mServiceHandler.sendMessage(message);
    }

    /**
     * Along with appending the rows and refreshing the view, it preselects every row whose session
     * id equals the one returned by iFrameAction.wasUpdated(), so the host can keep a session
     * selected across a reload.
     */
    public void updateList(List<SessionInfoObject> sessionInfoObjects) {
        // Runs on the UI thread. The list is appended to, not replaced, so callers must not pass
        // sessions already present.
        mServiceHandler.post(() -> {
            // Without a client connector the displayed rows are dropped, but the search snapshot
            // is left as it is.
            if (ClientSingleton.getClassSingleton().getClientConnector() == null) {
                mValues.clear();
                notifyDataSetChanged();
            } else {
                ClientSingleton.toLog(getClass().getSimpleName(), "SearchTaskClass updateList sessionInfoObjects=" + sessionInfoObjects.size());
                mValues.addAll(sessionInfoObjects);
                // An empty snapshot means no search has started; appending to it then would leave
                // it holding only these rows, and the later copy from mValues would miss the rows
                // already shown.
                if (!mSearchValues.isEmpty()) {
                    mSearchValues.addAll(sessionInfoObjects);
                }
            }

            Message message = mServiceHandler.obtainMessage();
            mServiceHandler.sendMessage(message);

            // A null or empty id skips the preselection, and the selected-sessions count is not
            // reported in that case.
            String sessionId = iFrameAction.wasUpdated();

            if (sessionId != null && !sessionId.isEmpty()) {
                for (SessionInfoObject info : mValues) {
                    if (info.getSessionId().equals(sessionId) && !checkedInfo.contains(info)) {
                        checkedInfo.add(info);
                    }
                }

                iFrameAction.setSelectedSessionsCount(checkedInfo.size());
            }
        });
    }

    /**
     * Returns the live selection list rather than a copy, so changes the caller makes alter the
     * adapter's selection.
     */
    public List<SessionInfoObject> getSelectedSessions() {
        return checkedInfo;
    }

    /**
     * Selects the rows currently displayed, which may be a filtered subset; a session hidden by
     * the filter is deselected even when enable is true, because the list is cleared first.
     */
    public void selectAll(boolean enable) {
        checkedInfo.clear();

        if (enable) {
            checkedInfo.addAll(mValues);
        }

        iFrameAction.setSelectedContactsCount(checkedInfo.size());
        notifyDataSetChanged();
    }

    /**
     * Adds the session when mode is true and removes it otherwise, then reports the new count and
     * redraws only the row at position so its check icon changes.
     */
    private void setChecked(SessionInfoObject contact, int position, boolean mode) {
        if (mode) {
            if (!checkedInfo.contains(contact)) {
                checkedInfo.add(contact);
            }
        } else {
            checkedInfo.remove(contact);
        }

        Log.e(getClass().getSimpleName(), "setChecked mode=" + mode + " sessionInfoObject=" + contact + " " + checkedInfo);

        iFrameAction.setSelectedContactsCount(checkedInfo.size());
        notifyItemChanged(position);
    }

    public boolean isChecked(SessionInfoObject contact) {
        Log.e(getClass().getSimpleName(), "isChecked sessionInfoObject=" + contact + " " + checkedInfo.contains(contact));

        return checkedInfo.contains(contact);
    }

    @NonNull
    @Override
    public SessionInfoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The field is overwritten on each inflation, so it holds only the most recently created
        // row view.
        mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.numpad_callhistory_fragment_item, parent, false);

        return new SessionInfoViewHolder(mView);
    }

    @Override
    public void onBindViewHolder(@NonNull SessionInfoViewHolder holder, int position) {
        // A null item comes only from an empty list; the holder is then left with its previous
        // contents.
        final SessionInfoObject sessionInfo = getItem(position);

        if (sessionInfo == null) {
            return;
        }

        holder.mItem = sessionInfo;

        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Returns null for an empty list; a position outside the list's bounds still throws from
     * List.get.
     */
    public SessionInfoObject getItem(int position) {
        if (mValues.isEmpty()) {
            return null;
        }

        return mValues.get(position);
    }

    class RefreshHandlerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            // Exceptions from the host callbacks are caught here so that the adapter refresh below
            // still runs.
            try {
                if (iFrameAction != null) {
                    // Passes true when there are no rows, letting the host show its empty state
                    // instead of the list.
                    iFrameAction.setListViewVisibility(mValues.isEmpty());
                    iFrameAction.setProgressBarVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            Log.e(getClass().getSimpleName(), "collectContacts mValues=" + mValues.size());

            if (listDiffResult == null) {
                notifyDataSetChanged();
            } else {
                listDiffResult.dispatchUpdatesTo(DeleteCallsRecyclerViewAdapter.this);
            }

            return true;
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * The avatar is refreshed each time a row comes onto the screen, not only when it is bound.
     */
    @Override
    public void onViewAttachedToWindow(@NonNull SessionInfoViewHolder holder) {
        holder.updateAvatar();

        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull DeleteCallsRecyclerViewAdapter.SessionInfoViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    public class SessionInfoViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public SessionInfoObject mItem;
        public TextView tvLastMessageTime;
        public TextView tvCallDuration;
        public TextView tvLastMessage;
        public TextView tvUserName;
        public AvatarImageView ivAvatar;
        private MyImageView ivCallResult;
        private MyImageView cbSelectItem;
        private final ColorStateList defaultNameColors;

        public SessionInfoViewHolder(final View view) {
            super(view);
            mView = view;
            tvLastMessageTime = view.findViewById(R.id.tvCallDate);
            tvCallDuration = view.findViewById(R.id.tvCallDuration);
            tvLastMessage = view.findViewById(R.id.tvCallType);
            tvUserName = view.findViewById(R.id.tvCallNumber);
            // The layout's colours are captured before any status colour is applied, so that
            // nameChanged can restore them when the view is recycled for another session.
            defaultNameColors = tvUserName.getTextColors();
            ivAvatar = view.findViewById(R.id.ivAvatar);
            ivCallResult = view.findViewById(R.id.ivCallResult);
            cbSelectItem = view.findViewById(R.id.cbSelectItem);

            view.findViewById(R.id.tvMissedCalls).setVisibility(View.GONE);
            view.findViewById(R.id.llEndMargin).setVisibility(View.GONE);
            view.findViewById(R.id.llType).setVisibility(View.GONE);
        }

        /**
         * The click listener keeps the position given at bind time, and a tap flips the row's
         * current selection state.
         */
        public void bind(final int position) {
            setLastMessage();
            nameChanged();
            avatarOnAttach();

            if (cbSelectItem.getVisibility() != View.VISIBLE) {
                cbSelectItem.setVisibility(View.VISIBLE);
            }

            boolean mode = isChecked(mItem);
            // An unchecked row has its bitmap set to null, so a recycled view does not keep the
            // check mark from an earlier row.
            cbSelectItem.setImageBitmap(!mode ? null :
                    ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.ic_addcontact_check));

            mView.setOnClickListener(v -> {
                boolean mode1 = isChecked(mItem);
                setChecked(mItem, position, !mode1);
            });
        }

        private void avatarOnAttach() {
            ivAvatar.post(() -> {});
        }

        public void nameChanged() {
            // The colour is reset to the default before the lookup, because a view recycled from a
            // status-4 row would otherwise keep that row's colour.
            tvUserName.post(() -> {
                tvUserName.setText(mItem.toString());
                tvUserName.setTextColor(defaultNameColors);

                // Contact lookup needs a non-empty contact id and a live connector; without
                // either, the name keeps the default colour.
                if (mItem.getContactId() != null && !mItem.getContactId().isEmpty()
                        && ClientSingleton.getClassSingleton().getClientConnector() != null) {
                    ContactInfo contactInfo = ClientSingleton.getClassSingleton().getClientConnector().getContact(mItem.getContactId());

                    if (contactInfo != null) {
                        int contactStatus = MobileApplication.getContactStatus(contactInfo);

                        // The text colour is set only for status 4. Other statuses keep the
                        // layout's default colour.
                        if (contactStatus == 4) {
                            int colorId = !contactInfo.isUser() ?
                                    R.color.item_not_user :
                                    ClientSingleton.IS_DARK_THEME ?
                                            R.color.white :
                                            R.color.item_title;

                            tvUserName.setTextColor(ContextCompat.getColor(ClientSingleton.getClassSingleton().getApplicationContext(), colorId));
                        }
                    }
                }
            });
        }

        public void updateAvatar() {
            if (ivAvatar == null || mItem == null) {
                return;
            }

            // Posted to the view's queue, so the avatar is set once the view has handled its
            // pending work and not during the attach call.
            ivAvatar.post(() -> ivAvatar.setObjectInfo(mItem.getSessionInfo()));
        }

        private void setLastMessage() {
            // Styled text is passed on as a Spanned so its spans stay; any other object is handled
            // as plain text below.
            if (mItem.getLastMessage() instanceof SpannableString) {
                tvLastMessage.setText((SpannableString) mItem.getLastMessage());
            } else if (mItem.getLastMessage() instanceof Spanned) {
                tvLastMessage.setText((Spanned) mItem.getLastMessage());
            } else {
                if (mItem.getLastMessage() != null) {
                    // Plain text is shown only when there is no call duration. With a duration,
                    // text is set only for a last message of type 8; otherwise the text is
                    // cleared.
                    if (mItem.getCallDuration() == null) {
                        tvLastMessage.setText(mItem.getLastMessage().toString());
                    } else {
                        if (mItem.getSessionInfo().getLastMessage() != null && mItem.getSessionInfo().getLastMessage().getType() == MessageInfo.MESSAGE_TYPE_CALL) {
                            MessageInfo messageInfo = mItem.getSessionInfo().getLastMessage();
                            // For a call message, status 12 selects session_message3, status 6
                            // selects session_message2 and any other status selects
                            // session_message1.
                            String message = messageInfo.getStatus() == 12 ?
                                    ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.session_message3) :
                                    messageInfo.getStatus() == 6 ?
                                            ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.session_message2) :
                                            ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.session_message1);

                            tvLastMessage.setText(message);
                        } else {
                            tvLastMessage.setText("");
                        }
                    }
                } else {
                    tvLastMessage.setText("");
                }
            }

            int resource = mItem.getIvCallResult();

            // -1 means no result icon, and the previous icon is cleared.
            if (resource != -1) {
                MobileApplication.setSvgToView(ivCallResult, resource);
            } else {
                ivCallResult.setImageBitmap(null);
            }
        }
    }

    /**
     * The filter is matched as a substring of each row's text; for example, "(555) 12" finds a row
     * whose text is "+1 555 1234", since both become digits without spaces or brackets. Matches
     * are sorted by the rows' natural ordering and replace the displayed list.
     */
    public synchronized void searchInList(String searchFilter) {
        try {
            // Taken only once, so repeated searches always filter the full list and never the
            // previous result.
            if (mSearchValues.isEmpty()) {
                mSearchValues.addAll(mValues);
            }

            List<SessionInfoObject> searchResult = new ArrayList<>();

            if (searchFilter != null && !searchFilter.isEmpty()) {
                // Whitespace and parentheses are removed from the filter only. For example, "(555)
                // 12" becomes "555" followed by "12", giving "55512". Item text is stripped
                // the same way and lowercased.
                searchFilter = searchFilter.replaceAll("\\s+|\\(|\\)", "").toLowerCase();
            }

            for (int i = 0; i < mSearchValues.size(); i++) {
                SessionInfoObject item = mSearchValues.get(i);

                if (item.toString().isEmpty()) {
                    continue;
                }

                // A null or empty filter matches nothing and leaves the list empty; the full list
                // comes back only through updateList().
                if (searchFilter == null || searchFilter.isEmpty()) {
                    continue;
                }

                if (item.toString().replaceAll("\\s+|\\(|\\)", "").toLowerCase().contains(searchFilter)) {
                    searchResult.add(item);
                }
            }

            // Sorting uses SessionInfoObject's own compareTo, so the result order may differ from
            // the order of the snapshot.
            Collections.sort(searchResult);

            mValues.clear();
            mValues.addAll(searchResult);

            notifyDataSetChanged();
        } catch (Exception e) {
            // An exception is logged; if it happens before the clear below, the displayed rows
            // stay as they were.
            MobileApplication.errorToLog(e);
        }
    }

    /**
     * The same empty name is returned for every position, so the scrolling list shows no section
     * label.
     */
    @Override
    public String getSectionName(int position) {
        return "";
    }
}
