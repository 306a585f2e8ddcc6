/*
 * Backs a sectioned, alphabetically grouped contact list whose rows can be opened or, in selection
 * mode, checked. A new ContactInfo list is wrapped, sorted and diffed against the shown rows on a
 * worker pool. The results pass through shared fields to a main-looper Handler, which swaps in the
 * rows, rebuilds the section index and then either dispatches the diff or refreshes everything.
 * Search filters a saved snapshot of the full list into mValues in place, and updateContactsList()
 * with no arguments copies that snapshot back. The number of checked rows is reported to the
 * IFrameAction host after each change.
 */
package smile.ringotel.it.fragments.fragment_contacts.importcontacts;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.ContactInfoObject;
import smile.android.api.util.diffutils.ContactsDiffUtilCallback;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.scrollrecyclerlistview.ObservableRecyclerView;
import smile.android.api.util.threadpool.avatarimages.AvatarImageView;
import smile.android.api.util.threadpool.update.UpdateThreadPoolManager;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.contactlist.OnListFragmentInteractionListener;

public class ContactsBookRecyclerViewAdapter extends RecyclerView.Adapter<ContactsBookRecyclerViewAdapter.ImportContactViewHolder> implements ObservableRecyclerView.SectionedAdapter {

    /**
     * Receives row taps only while selectionMode is 0.
     */
    private final OnListFragmentInteractionListener mListener;
    /**
     * Rows currently shown; the handler replaces this list wholesale, while search and the
     * no-argument update clear and refill it in place.
     */
    private List<ContactInfoObject> mValues = new ArrayList<>();
    /**
     * Snapshot of the full list, taken on the first search and filtered by later ones; it is
     * dropped when a new contact list arrives so the next search snapshots fresh rows.
     */
    private List<ContactInfoObject> mSearchValues = new ArrayList<>();
    /**
     * Maps each section title to the first position carrying it; a row draws its header only when
     * its position equals the stored one.
     */
    private LinkedHashMap<String, Integer> mMapIndexMembers = new LinkedHashMap<>();
    /**
     * Maps a user id to its position; only searchInList fills it.
     */
    private Map<String, Integer> contactsIndexes = new HashMap<>();
    private List<String> lineInfoMembers = new ArrayList<>();
    private View mView;
    /**
     * Membership is tested with contains/remove, so it follows ContactInfoObject equality.
     */
    private List<ContactInfoObject> checkedContactInfo = new ArrayList<>();
    /**
     * 0 means plain browsing; any other value shows check marks and makes taps toggle selection.
     */
    private int selectionMode = 0;

    public boolean isChecked(ContactInfoObject obj) {
        return checkedContactInfo.contains(obj);
    }

    public List<ContactInfoObject> getValues() {
        return mValues;
    }

    // Заголовок озаглавливания группы
    private String getSection(ContactInfoObject obj) {
        // Example: "anna" gives "A"; an empty name gives "", which then forms its own section.
        String statusText = obj.toString();
        if (statusText.length() == 0) return "";
        return statusText.substring(0, 1).toUpperCase();
    }

    class ImportContactViewHolder extends RecyclerView.ViewHolder {
        public View mView;
        public AvatarImageView ivAvatar;
        private TextView tvUserNameSingle;
        private TextView mSectionName;
        private MyImageView cbSelectItem;
        private ContactInfoObject mItem;
        private int position;
        public boolean isEmpty = false;

        public ImportContactViewHolder(View view) {
            super(view);
            mView = view;
            ivAvatar = view.findViewById(R.id.ivAvatar);
            tvUserNameSingle = view.findViewById(R.id.tvUserNameSingle);
            mSectionName = view.findViewById(R.id.section_title);
            cbSelectItem = view.findViewById(R.id.cbSelectItem);
        }

        /**
         * The click lambda in selection mode reads isChecked when tapped, not when bound, so it
         * reflects later toggles of the same item.
         */
        public void bind(int pos, boolean needsToShow) {
            position = pos;
            setName();
            updateAvatar();
            setSectionName(needsToShow);
            if (selectionMode == 0) {
                mView.setOnClickListener((View view) -> mListener.onContactItemInteraction(mItem.getContactInfo(), false));
                if (cbSelectItem.getVisibility() != View.GONE)
                    cbSelectItem.setVisibility(View.GONE);
            } else {
                if (cbSelectItem.getVisibility() != View.VISIBLE)
                    cbSelectItem.setVisibility(View.VISIBLE);

                boolean b = isChecked(mItem);
                // A null bitmap clears the mark so a recycled view does not keep the previous
                // row's check.
                cbSelectItem.setImageBitmap(!b ? null : ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.ic_addcontact_check));
                mView.setOnClickListener((View view) -> {
                    boolean bb = isChecked(mItem);
                    setChecked(mItem, position, !bb);
                });
            }
        }

        public void setName() {
            // The text is posted to the view's queue, so it is applied after bind returns.
            tvUserNameSingle.post(() -> tvUserNameSingle.setText(mItem.toString()));
        }

        public void setSectionName(boolean b) {
            mSectionName.setText(getSectionName(position));
            // INVISIBLE rather than GONE keeps the header's space, so rows with and without a
            // header share one layout.
            mSectionName.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
        }

        public void updateAvatar() {
            if (ivAvatar != null && ivAvatar != null)
                ivAvatar.post(() -> ivAvatar.setObjectInfo(mItem.getContactInfo()));
        }
    }

    public void setSelectionMode(int mode) {
        // Changing mode drops all checks and rebinds every row so check-box visibility follows the
        // new mode.
        selectionMode = mode;
        checkedContactInfo.clear();
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        ContactInfoObject obj = getItem(position);
        // getItem returns null only for an empty list; the current time is then used as a
        // throwaway id.
        if (obj == null) return System.currentTimeMillis();
        return obj.hashCode();
    }

    public ContactsBookRecyclerViewAdapter(IFrameAction iFrameAction, OnListFragmentInteractionListener listener) {
        mListener = listener;
        this.iFrameAction = iFrameAction;
        setHasStableIds(true);
    }

    private void sort(List<ContactInfoObject> data) {
        // Names whose first character passes isLatin sort after all others; within each group a
        // PRIMARY collator ignores case and accents, so "Борис" precedes "anna" and "anna" equals
        // "Anna".
        class ContactComparator implements Comparator {
            private Collator usCollator;

            ContactComparator() {
                usCollator = Collator.getInstance();
            }

            public int compare(Object o1, Object o2) {
                usCollator.setStrength(Collator.PRIMARY);
                ContactInfoObject user1 = (ContactInfoObject) o1;
                ContactInfoObject user2 = (ContactInfoObject) o2;
                if (isLatin(user1.toString()) && !isLatin(user2.toString()))
                    return 1;
                else if (!isLatin(user1.toString()) && isLatin(user2.toString()))
                    return -1;
                return usCollator.compare(user1.toString(), user2.toString());
            }
        }
        ContactComparator usCollator = new ContactComparator();
        Collections.sort(data, usCollator);
    }

    private boolean isLatin(String s) {
        if (s.isEmpty()) return false;
        char c = s.charAt(0);
        // The '!'..'9' range covers ASCII punctuation and digits, so "1Bob" and "#x" count as
        // Latin while "Ёлка" does not.
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c>='!' && c<='9');
    }

    /**
     * These four fields hand results from the worker task to the handler; diffOldValues records
     * which list the diff was computed against.
     */
    private DiffUtil.DiffResult listDiffResult;
    private List<ContactInfoObject> newValues;
    private ContactsDiffUtilCallback objectDiffUtilCallback;
    private List<ContactInfoObject> diffOldValues;

    public void updateContactsList() {
        // A null diff makes the handler fall back to notifyDataSetChanged.
        listDiffResult = null;
        ClientSingleton.toLog(this.getClass().getSimpleName(), "SearchTaskClass Contacts updateContactsList=" + mSearchValues.size());
        mValues.clear();
        // Restores the pre-search snapshot; if no search ever ran the snapshot is empty, so the
        // list becomes empty.
        mValues.addAll(mSearchValues);
        Message msg = mServiceHandler.obtainMessage();
        mServiceHandler.sendMessage(msg);
    }

    public void updateContactsList(List<ContactInfo> contacts) {
        // Wrapping, sorting and diffing run off the main thread.
        UpdateThreadPoolManager.getInstance().execute(() -> {
            if (ClientSingleton.getClassSingleton().getClientConnector() == null) {
                // With no client connector the handler receives an empty list and no diff, so it
                // shows nothing with a full refresh.
                listDiffResult = null;
                newValues = new ArrayList<>();
            } else {
                try {
                    Log.e(getClass().getSimpleName(), "updateContactsList contacts=" + contacts.size());

                    // Copy of the shown rows, used as the diff baseline so later changes to
                    // mValues do not alter it.
                    List<ContactInfoObject> listOld = new ArrayList<>();
                    listOld.addAll(this.mValues);
                    List<ContactInfoObject> listNew = new ArrayList<>();

                    for (int i=0;i<contacts.size();i++){
                        ContactInfo contactInfo = contacts.get(i);
                        ContactInfoObject obj = new ContactInfoObject(contactInfo);

                        listNew.add(obj);
                    }
                    sort(listNew);
                    // The handler shows the new rows with their diff on the main thread.
                    newValues = listNew;

                    diffOldValues = listOld;
                    objectDiffUtilCallback = new ContactsDiffUtilCallback(listOld, listNew);
                    // The diff from the copied old list to the sorted new one is applied later by
                    // the handler.
                    listDiffResult = DiffUtil.calculateDiff(objectDiffUtilCallback);

                    // The old search snapshot would hold stale rows, so it is discarded.
                    if (!mSearchValues.isEmpty()) mSearchValues = new ArrayList<>();
                } catch (Exception e) {
                }
            }

            // Sent on every path, so the handler always runs and hides the progress bar.
            Message msg = mServiceHandler.obtainMessage();
            mServiceHandler.sendMessage(msg);
        });
    }

    class RefreshHandlerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(@NonNull Message message) {
            // The shown list is captured before the swap so the diff's baseline can be checked
            // against it.
            List<ContactInfoObject> shownValues = mValues;
            DiffUtil.DiffResult diffResult = listDiffResult;
            // Each diff is consumed once; a later message without a new diff forces a full
            // refresh.
            listDiffResult = null;
            if (newValues != null) {
                mValues = newValues;
                newValues = null;
            }
            indexSections();
            try {
                if (iFrameAction != null) {
                    // true tells the host the list is empty.
                    iFrameAction.setListViewVisibility(mValues.isEmpty());
                    iFrameAction.setProgressBarVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.e(getClass().getSimpleName(), "collectContacts mValues=" + mValues.size());
            // The diff is dispatched only when the rows on screen still equal the list it was
            // computed against; a search that ran in between, for example, changes mValues and
            // forces a full refresh instead.
            if (diffResult == null || !shownValues.equals(diffOldValues)) {
                notifyDataSetChanged();
            } else {
                diffResult.dispatchUpdatesTo(ContactsBookRecyclerViewAdapter.this);
            }
            return true;
        }
    }

    public int getPosition(String userId) {
        // Returns -1 for ids that the last search did not index.
        if (contactsIndexes.get(userId) == null) return -1;
        return contactsIndexes.get(userId);
    }

    public List<ContactInfoObject> getSelectedContacts() {
        return checkedContactInfo;
    }

    public void selectAll(boolean isSelected) {
        checkedContactInfo.clear();
        if (isSelected) {
            // Select-all takes only the rows currently shown, so after a search it checks just the
            // matches.
            checkedContactInfo.addAll(mValues);
        }
        iFrameAction.setSelectedContactsCount(checkedContactInfo.size());
        notifyDataSetChanged();
    }

    private void setChecked(ContactInfoObject mItem, int position, boolean checked) {
        // Duplicates are skipped on add; notifyItemChanged then rebinds only the tapped row.
        if (checked) {
            if (!checkedContactInfo.contains(mItem))
                checkedContactInfo.add(mItem);
        } else {
            checkedContactInfo.remove(mItem);
        }
        iFrameAction.setSelectedContactsCount(checkedContactInfo.size());
        notifyItemChanged(position);
    }

    @Override
    public ImportContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // mView ends up holding the most recently inflated row.
        mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_importcontacts_item, parent, false);
        ImportContactViewHolder vh = new ImportContactViewHolder(mView);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ImportContactViewHolder holder, int position) {
        ContactInfoObject obj = getItem(position);
        // A null item means the list is empty, so nothing is bound.
        if (obj == null) return;
        holder.mItem = obj;
        String title = getSection(obj);
        // True only for the first row of its section, which then shows the letter header.
        boolean b = isContainsKey(title, position);
        holder.bind(position, b);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public ContactInfoObject getItem(int position) {
        if (mValues.isEmpty()) return null;
        return mValues.get(position);
    }

    @Override
    public String getSectionName(int position) {
        if (position<0)
            return "";
        ContactInfoObject obj = getItem(position);
        if (obj.toString().isEmpty()) return "";
        return obj.toString().substring(0, 1).toUpperCase();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onViewAttachedToWindow(@NonNull ImportContactViewHolder holder) {
        // Reposting the avatar on attach refreshes the image whenever a row scrolls back into
        // view.
        holder.updateAvatar();
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull ImportContactViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    private IFrameAction iFrameAction;

    /**
     * Synchronized so overlapping searches do not interleave while reading and refilling the
     * shared lists.
     */
    public synchronized void searchInList(String s) {
        try {
            // The snapshot is taken only once, so later queries filter the full list rather than
            // earlier results.
            if (mSearchValues.isEmpty()) mSearchValues.addAll(mValues);

            List<ContactInfoObject> searchArray = new ArrayList<>();
            // Whitespace and parentheses are stripped and case lowered, e.g. "(067) 12 3" becomes
            // "067123".
            if (s != null && !s.isEmpty()) s = s.replaceAll("\\s+|\\(|\\)", "").toLowerCase();
            // With a null or empty query nothing is added, so the shown list becomes empty.
            for (int i = 0; i < mSearchValues.size(); i++) {
                ContactInfoObject obj = mSearchValues.get(i);
                if (obj.toString().isEmpty()) continue;
                if (s != null && !s.isEmpty()) {
                    // A name or number match adds the row directly; otherwise each detail value is
                    // tried.
                    if (obj.toString().toLowerCase().contains(s)
                            || obj.toString().toLowerCase().contains(s)
                            || (obj.getNumber() != null && obj.getNumber().toLowerCase().contains(s))) {
                        searchArray.add(obj);
                    } else {
                        for (ContactInfo.Detail d : obj.getDetailList()) {
                            String value = null;
                            // A detail value is either a map whose "value" entry is used or an
                            // object used through toString.
                            if (d.getValue() instanceof Map) {
                                value = (String) ((Map) d.getValue()).get("value");
                            } else
                                value = d.getValue().toString();
                            if (value == null || value.isEmpty()) continue;
                            // Detail values are normalized the same way, so "+1 (555) 010" matches
                            // the query "555010".
                            value = value.replaceAll("\\s+|\\(|\\)", "");
                            if (value.toLowerCase().contains(s)) {
                                searchArray.add(obj);
                                break;
                            }
                        }
                    }
                }
            }
            // Results use ContactInfoObject's natural ordering, not the Latin-last comparator in
            // sort().
            Collections.sort(searchArray);
            // Both indexes are rebuilt from the filtered rows so headers and getPosition match the
            // new positions.
            mMapIndexMembers.clear();
            contactsIndexes.clear();
            for (int i = 0; i < searchArray.size(); i++) {
                ContactInfoObject lineInfo = searchArray.get(i);
                // Rows with empty names were skipped above, so taking the first character is
                // always possible here.
                String title = lineInfo.toString().substring(0, 1).toUpperCase();
                if (!mMapIndexMembers.containsKey(title))
                    mMapIndexMembers.put(title, i);
                contactsIndexes.put(ClientSingleton.getClassSingleton().getUserID(lineInfo), i);
            }

            // mValues is refilled in place, so it remains the same list object.
            mValues.clear();
            mValues.addAll(searchArray);

            notifyDataSetChanged();
        } catch (Exception e) {
            MobileApplication.errorToLog(e);
        }
    }

    private boolean isContainsKey(String title, int position) {
        boolean isContains = false;
        try {
            int value = -1;
            // A title missing from the map yields -1, which no position matches.
            value = mMapIndexMembers.get(title) != null ? mMapIndexMembers.get(title) : -1;
            isContains = (value == position);
        } catch (Exception e) {
        }
        return isContains;
    }

    /**
     * Run by the handler after each swap; only section headers are rebuilt here, and
     * contactsIndexes is left as it was.
     */
    private void indexSections() {
        mMapIndexMembers.clear();
        for (int i = 0; i < mValues.size(); i++) {
            String title = getSection(mValues.get(i));
            if (!mMapIndexMembers.containsKey(title))
                mMapIndexMembers.put(title, i);
        }
    }

    /**
     * Bound to the main looper so the callback may touch the adapter and views; posts from the
     * worker pool are delivered there.
     */
    private Handler mServiceHandler = new Handler(ClientSingleton.getClassSingleton().getApplicationContext().getMainLooper(), new RefreshHandlerCallback());
}
