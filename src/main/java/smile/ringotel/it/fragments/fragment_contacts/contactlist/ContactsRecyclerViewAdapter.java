/*
 * Builds and shows a sectioned contact list in a RecyclerView. collectContacts reads contacts from
 * the client connector on a pool thread, filters them and splits them into four groups (parked
 * slots, favorites, list members, others). It puts a header object before each non-empty group and
 * records section and per-contact positions, then diffs the result against the rows shown when it
 * started. The list, its base rows and the diff go to a main-looper handler, which swaps mValues
 * and dispatches the diff or rebinds everything. searchInList filters the loaded rows, and
 * findContacts asks the connector; both post plain lists. The position maps are written by these
 * builders and read during binding.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactlist;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.ContactInfoObject;
import smile.android.api.util.diffutils.ContactsDiffUtilCallback;
import smile.android.api.util.scrollrecyclerlistview.ObservableRecyclerView;
import smile.android.api.util.threadpool.update.UpdateThreadPoolManager;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.contactlist.holder.ContactViewHolder;

/**
 * {@link RecyclerView.Adapter} that can display a {@link ContactInfoObject} and makes a call to the
 * specified {@link OnListFragmentInteractionListener}.
 */
public class ContactsRecyclerViewAdapter extends RecyclerView.Adapter<ContactViewHolder> implements ObservableRecyclerView.SectionedAdapter {

    /**
     * Rows currently shown; a new list is assigned to it only in handleMessage, on the main
     * thread.
     */
    private List<ContactInfoObject> mValues = new ArrayList<>();
    /**
     * Snapshot of the full list taken by the first searchInList call, so later searches filter the
     * full list rather than earlier results; collectContacts replaces it with an empty list, and
     * in that case computes no diff.
     */
    private List<ContactInfoObject> mSearchValues = new ArrayList<>();
    private final OnListFragmentInteractionListener mListener;
    /**
     * One map per group, in the order parked slots, favorites, list members, others; each maps an
     * upper-case initial to the adapter position of the first contact with it. Search results
     * reuse slot 2, and the size of slot 0 is reported to the fragment.
     */
    private final LinkedHashMap<String, Integer>[] mapIndexes = new LinkedHashMap[4];
    /**
     * User ID to adapter position, read by getPosition.
     */
    private Map<String, Integer> contactsIndexes = new HashMap<>();
    private View mView;
    /**
     * Rows whose toString is empty use the empty layout; all others use the contact layout.
     */
    private final int VIEW_EMPTY_TYPE = 0;
    private final int VIEW_CONTACT_TYPE = 1;
    private ContactsFragment contactsFragment;
    private List<String> lineInfoMembers = new ArrayList<>();
    /**
     * Receives built or searched lists from worker threads and applies them on the main looper.
     */
    private Handler mServiceHandler = new Handler(ClientSingleton.getClassSingleton().getApplicationContext().getMainLooper(), new RefreshHandlerCallback());

    /**
     * Contacts whose user ID is in lineInfoMembers are left out of the list. contactsFragment
     * stays null here, so every fragment update in the handler is skipped.
     */
    public ContactsRecyclerViewAdapter(List<String> lineInfoMembers, OnListFragmentInteractionListener listener) {
        mListener = listener;
        this.lineInfoMembers = lineInfoMembers;
        // Stable IDs come from getItemId, which uses the row's hashCode.
        setHasStableIds(true);
        for (int i = 0; i < mapIndexes.length; i++) {
            mapIndexes[i] = new LinkedHashMap<>();
        }
    }

    /**
     * lineInfoMembers keeps its empty default here, so no contact is excluded by that check.
     */
    public ContactsRecyclerViewAdapter(ContactsFragment contactsFragment, OnListFragmentInteractionListener listener) {
        mListener = listener;
        this.contactsFragment = contactsFragment;
        setHasStableIds(true);
        for (int i = 0; i < mapIndexes.length; i++) {
            mapIndexes[i] = new LinkedHashMap<>();
        }
    }

    @Override
    public long getItemId(int position) {
        ContactInfoObject contactInfoObject = getItem(position);
        // getItem returns null only when the list is empty, and then the current time serves as
        // the ID.
        if (contactInfoObject == null) return System.currentTimeMillis();
        return contactInfoObject.hashCode();
    }

    public void updateContactList() {
        collectContacts();
    }

    @Override
    public int getItemViewType(int position) {
        // RecyclerView asks only for positions below getItemCount, so getItem is not null here.
        if (!getItem(position).toString().isEmpty()) {
            return VIEW_CONTACT_TYPE;
        } else return VIEW_EMPTY_TYPE;
    }

    private void sort(List<ContactInfoObject> contactInfoObjects) {
        class ContactComparator implements Comparator<ContactInfoObject> {
            Collator usCollator = Collator.getInstance();

            @Override
            public int compare(ContactInfoObject contactObject, ContactInfoObject contactObject1) {
                // PRIMARY strength ignores case and accents, so "anna" and "Anna" compare equal. A
                // name starting with a Latin character sorts after one that does not: comparing
                // "Anna" with "Иван" returns 1, so "Иван" comes first.
                usCollator.setStrength(Collator.PRIMARY);
                if (isLatin(contactObject.toString()) && !isLatin(contactObject1.toString()))
                    return 1;
                else if (!isLatin(contactObject.toString()) && isLatin(contactObject1.toString()))
                    return -1;
                else
                    return usCollator.compare(contactObject.toString(), contactObject1.toString());
            }
        }

        Collections.sort(contactInfoObjects, new ContactComparator());
    }

    /**
     * The value must be non-empty, since charAt(0) throws otherwise. Codes 33 to 57 cover '!'
     * through '9', so names starting with digits or most punctuation count as Latin.
     */
    private boolean isLatin(String value) {
        char c = value.charAt(0);
        if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= 33 && c <= 57)) {
            return true;
        } else {
            return false;
        }
    }

    @SuppressWarnings("HardCodedStringLiteral")
    private void collectContacts() {
        // The spinner appears only for a first load while the search layout is hidden. It is
        // posted to the main looper because this method can be called from any thread.
        if (mValues.size() == 0 && contactsFragment != null && !contactsFragment.getMainActivity().isSearchLayoutVisibility()) {
            new Handler(Looper.getMainLooper()).post(() -> contactsFragment.setProgressBarVisibility(View.VISIBLE));
        }
        UpdateThreadPoolManager.getInstance().execute(() -> {
            List<ContactInfoObject> contactInfoObjects = new ArrayList<>();
            // The rows shown when this build starts. Two builds can run at once, so each carries
            // its own diff and the handler uses it only while these rows are still shown.
            List<ContactInfoObject> oldContacts = mValues;
            // Stays null when a search snapshot is dropped, when building fails, or when there is
            // no connector; each of these makes the handler rebind everything.
            DiffUtil.DiffResult listDiffResult = null;
            ClientSingleton.toLog(getClass().getSimpleName(), "collectContacts UpdateThreadPoolManager");
            // Without a connector an empty list is still posted, so the handler clears the shown
            // rows.
            if (ClientSingleton.getClassSingleton().getClientConnector() != null) {
                int countAll = 0;
                try {
                    List<String> myAddedIndexes = new ArrayList<>();

                    List<ContactInfoObject> parkingSlots = new ArrayList<>();
                    List<ContactInfoObject> favoritesContacts = new ArrayList<>();
                    List<ContactInfoObject> listMemberContacts = new ArrayList<>();
                    List<ContactInfoObject> otherContacts = new ArrayList<>();
                    Iterator<ContactInfo> infoIterator = ClientSingleton.getClassSingleton().getClientConnector().getContactInfos();
                    while (infoIterator.hasNext()) {
                        ContactInfo contactInfo = infoIterator.next();
                        countAll++;
                        // skip duplicates, hidden states, unparked slots and nameless contacts
                        if (myAddedIndexes.contains(ClientSingleton.getClassSingleton().getUserID(contactInfo))
                                || contactInfo.getStatus() == 0
                                || (contactInfo.getStatus() == 3 && contactInfo.getState() == -1)
                                || (contactInfo.isSlot() && contactInfo.getState() != 8)
                                || ((contactInfo.getName() == null || contactInfo.getName().isEmpty()) && (contactInfo.toString() == null || contactInfo.toString().isEmpty()))
                                || MobileApplication.getContactStatus(contactInfo) == 3)
                            continue;
                        // Also drops members of the list given to the first constructor.
                        if (!lineInfoMembers.isEmpty() && lineInfoMembers.contains(ClientSingleton.getClassSingleton().getUserID(contactInfo))) {
                            continue;
                        }
                        ContactInfoObject contactInfoObject = new ContactInfoObject(contactInfo);
                        // Only contacts with a non-empty name and a global ID are kept and marked
                        // as seen; the others are dropped without being recorded.
                        if (!"".equals(contactInfo.getName()) && contactInfo.getGlobalId() != null) {
                            myAddedIndexes.add(ClientSingleton.getClassSingleton().getUserID(contactInfo));
                            // Each contact lands in exactly one group, checked in order: a slot in
                            // state 8, then a favorite that is not a slot, then a list member,
                            // then the rest.
                            if (contactInfoObject.isParkingSlot() && contactInfoObject.getState() == 8)
                                parkingSlots.add(contactInfoObject);
                            else if (contactInfoObject.isFavorite() && !contactInfoObject.isParkingSlot())
                                favoritesContacts.add(contactInfoObject);
                            else if (contactInfoObject.isMemberOfList())
                                listMemberContacts.add(contactInfoObject);
                            else otherContacts.add(contactInfoObject);
                        }
                    }

                    // All four maps are rebuilt from scratch on each build.
                    for (LinkedHashMap<String, Integer> mapIndex : mapIndexes) {
                        mapIndex.clear();
                    }

                    // Each group is preceded by a header object carrying its group number, and
                    // setMapIndex gets the position right after that header. With two parked slots
                    // and three favorites, the header sits at 0 and the slots at 1–2. The
                    // favorites header then sits at 3, so setMapIndex for favorites gets 4, and
                    // the favorites fill 4–6.
                    if (!parkingSlots.isEmpty()) {
                        contactInfoObjects.add(new ContactInfoObject(0));
                        setMapIndex(parkingSlots, mapIndexes[0], contactInfoObjects.size());
                        contactInfoObjects.addAll(parkingSlots);
                        Log.e(getClass().getSimpleName(), "parking " + parkingSlots);
                    }
                    if (!favoritesContacts.isEmpty()) {
                        contactInfoObjects.add(new ContactInfoObject(1));
                        setMapIndex(favoritesContacts, mapIndexes[1], contactInfoObjects.size());
                        contactInfoObjects.addAll(favoritesContacts);
                    }
                    if (!listMemberContacts.isEmpty()) {
                        contactInfoObjects.add(new ContactInfoObject(2));
                        setMapIndex(listMemberContacts, mapIndexes[2], contactInfoObjects.size());
                        contactInfoObjects.addAll(listMemberContacts);
                    }
                    if (!otherContacts.isEmpty()) {
                        contactInfoObjects.add(new ContactInfoObject(3));
                        setMapIndex(otherContacts, mapIndexes[3], contactInfoObjects.size());
                        contactInfoObjects.addAll(otherContacts);
                    }

                    // If a search had taken a snapshot, the snapshot is dropped and no diff is
                    // made, so the handler rebinds everything. Otherwise the diff from the old
                    // rows to the new ones is computed here, off the main thread.
                    if (!mSearchValues.isEmpty()) {
                        mSearchValues =  new ArrayList<>();
                    } else {
                        listDiffResult = DiffUtil.calculateDiff(new ContactsDiffUtilCallback(oldContacts, contactInfoObjects));
                    }
                    ClientSingleton.toLog(getClass().getSimpleName(), "collectContacts cnts=" + contactInfoObjects.size());
                } catch (Exception e) {
                    MobileApplication.errorToLog(e);
                }
                ClientSingleton.toLog(getClass().getSimpleName(), "collectContacts total size=" + countAll);
            }
            Message message = mServiceHandler.obtainMessage();
            // The handler reads this triple in this order: new list, base rows, diff.
            message.obj = new Object[]{contactInfoObjects, oldContacts, listDiffResult};
            mServiceHandler.sendMessage(message);
        });
    }

    /**
     * Sorts the group in place, then records each contact's position and the first position of
     * each upper-case initial. Sorted "Amy", "Anna", "Bob" with index 4 give A→4 and B→6, since a
     * letter already present is not overwritten.
     */
    private void setMapIndex(List<ContactInfoObject> contactInfoObjects, LinkedHashMap<String, Integer> mapIndex, int index) {
        sort(contactInfoObjects);
        for (int i = 0; i < contactInfoObjects.size(); i++) {
            ContactInfoObject contactInfoObject = contactInfoObjects.get(i);
            String name = contactInfoObject.toString();
            String index_1 = name != null && !name.isEmpty() ? String.valueOf(name.charAt(0)).toUpperCase() : null;
            if (index_1 != null && !mapIndex.containsKey(index_1)) {
                mapIndex.put(index_1, index + i);
            }
            contactsIndexes.put(ClientSingleton.getClassSingleton().getUserID(contactInfoObject), index + i);
        }
    }

    /**
     * Returns -1 for a user ID with no recorded position.
     */
    public int getPosition(String contact) {
        int pos = contactsIndexes.get(contact) == null ? -1 : contactsIndexes.get(contact);
        return pos;
    }

    /**
     * Runs on the main thread, so mValues and the notify calls change only there.
     */
    class RefreshHandlerCallback implements Handler.Callback {
        @SuppressWarnings("unchecked")
        @Override
        public boolean handleMessage(Message msg) {
            List<ContactInfoObject> oldContacts = mValues;
            DiffUtil.DiffResult listDiffResult = null;
            if (msg.obj instanceof Object[]) {
                // a built list, the rows its diff starts from, and the diff
                Object[] built = (Object[]) msg.obj;
                // The diff is kept only if no other build or search has replaced mValues since
                // this build started.
                if (built[1] == oldContacts) listDiffResult = (DiffUtil.DiffResult) built[2];
                mValues = (ArrayList<ContactInfoObject>) built[0];
            } else if (msg.obj != null) {
                mValues = (ArrayList<ContactInfoObject>) msg.obj;
            }
            ClientSingleton.toLog(getClass().getSimpleName(), "collectContacts mValues=" + mValues.size() + " oldContacts=" + oldContacts.size() + " listDiffResult=" + listDiffResult);

            // A full rebind happens when there was no previous list, when the size changed, or
            // when no diff applies to the shown rows. Otherwise only the diffed changes are
            // dispatched.
            if (oldContacts.isEmpty() || mValues.size() != oldContacts.size() || listDiffResult == null) notifyDataSetChanged();
            else listDiffResult.dispatchUpdatesTo(ContactsRecyclerViewAdapter.this);

            try {
                if (contactsFragment != null) {
                    // An empty result hides both the list and the index layout.
                    contactsFragment.getRecyclerView().setVisibility(mValues.isEmpty() ? View.GONE : View.VISIBLE);
                    contactsFragment.getIndexLayoutManager().setVisibility(mValues.isEmpty() ? View.GONE : View.VISIBLE);
                    // The count sent is the number of distinct initials among parked slots: slots
                    // named "P1" and "P2" give 1.
                    contactsFragment.setParkingCount(mapIndexes[0].size());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (contactsFragment != null) {
                // The spinner is hidden after every refresh, including search results.
                contactsFragment.setProgressBarVisibility(View.GONE);
            }
            if (contactsFragment != null && mValues.size() > 0) {
                contactsFragment.setBackTextViewVisibility();
            }
            return true;
        }
    }

    /**
     * Returns the live list, which the handler may later replace.
     */
    public List<ContactInfoObject> getValues() {
        return mValues;
    }

    /**
     * Upper-cased so it matches the keys stored in mapIndexes; empty for an empty name.
     */
    private String getSection(ContactInfoObject contactInfoObject) {
        String res = contactInfoObject.toString();
        if (res.length() == 0) return "";
        return res.substring(0, 1).toUpperCase();
    }

    @Override
    @NonNull
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Contact rows get a holder with the click listener; empty rows get one without it.
        if (viewType == VIEW_CONTACT_TYPE) {
            mView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_contacts_item, parent, false);
            return new ContactViewHolder(mView, mListener);
        } else {
            mView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_contacts_empty_item, parent, false);
            return new ContactViewHolder(mView);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ContactViewHolder holder, int position) {
        ContactInfoObject contactInfoObject = getItem(position);
        // Null only when the list is empty.
        if (contactInfoObject == null) return;
        holder.mItem = contactInfoObject;
        if (holder.isEmpty) {
            holder.bind();
        } else if (!contactInfoObject.toString().isEmpty()) {
            String section = getSection(contactInfoObject);
            // A section header shows only where this row is the first position recorded for its
            // letter in some group. With A→4 in favorites, row 4 shows "A" and row 5 does not.
            holder.bind(section, isContainsKey(section, position));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ContactViewHolder holder, int position, @NonNull List<Object> payloads) {
        // With no payloads, the full bind runs.
        if (payloads.isEmpty()) onBindViewHolder(holder, position);
        else {
            ContactInfoObject contactInfoObject = getItem(position);
            ClientSingleton.toLog(getClass().getSimpleName(), "contactInfoObject=" + contactInfoObject + " " + payloads);
            // The section flag is recomputed because positions may have moved even when only a
            // field changed.
            if (!contactInfoObject.toString().isEmpty()) {
                holder.mItem = contactInfoObject;
                String section = getSection(holder.mItem);
                holder.setSectionName(section, isContainsKey(section, position));
                // Payloads are read as Integer codes; a code not listed below is ignored.
                for (Integer payload : (List<Integer>) (List<?>) payloads) {
                    switch (payload) {
                        case Constants.UPDATE_AVATAR:
                            holder.updateAvatar();
                            break;
                        case Constants.UPDATE_STATUS:
                            holder.setStatus();
                            break;
                        case Constants.UPDATE_STATE:
                            holder.setState();
                            break;
                        case Constants.UPDATE_NAME:
                            holder.setName();
                            break;
                    }
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Returns null on an empty list; any other out-of-range position throws.
     */
    public ContactInfoObject getItem(int position) {
        if (mValues.isEmpty()) return null;
        return mValues.get(position);
    }

    @NonNull
    @Override
    public String getSectionName(int position) {
        // Unlike getSection, this returns the initial in lower case; negative positions give an
        // empty name.
        if (position < 0) return "";
        ContactInfoObject contact = getItem(position);
        if (contact.toString().isEmpty()) return "";
        else return contact.toString().substring(0, 1).toLowerCase();
    }

    @Override
    public void onViewRecycled(@NonNull ContactViewHolder holder) {
        // Drops the click handlers before the holder is reused for another row.
        holder.mView.setOnClickListener(null);
        holder.mView.setOnLongClickListener(null);
        super.onViewRecycled(holder);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The first attach with nothing shown starts a build.
        if (mValues == null || mValues.isEmpty()) collectContacts();
        Log.e(getClass().getSimpleName(), "collectContacts onAttachedToRecyclerView=" + mValues.size());
    }

    @Override
    public void onViewAttachedToWindow(@NonNull ContactViewHolder holder) {
        // Avatar and state are refreshed every time a row comes into view, not only when it is
        // bound.
        holder.updateAvatar();
        holder.setState();
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull ContactViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    public void searchContacts(String search) {
        MobileApplication.toLog(getClass().getSimpleName(), "SearchTaskClass searchContacts search  prefix=" + search);
        // An empty search text does nothing, leaving the current rows in place.
        if (ClientSingleton.getClassSingleton().getClientConnector() != null && !search.isEmpty())
            findContacts(search);
    }

    /**
     * Synchronized and run on the caller's thread; the result reaches mValues only through the
     * handler.
     */
    public synchronized void searchInList(String search) {
        try {
            // Snapshot taken only once, so every later search filters the full list.
            if (mSearchValues.isEmpty()) mSearchValues.addAll(mValues);
            List<ContactInfoObject> contacts = new ArrayList<>();
            List<String> addedContacts = new ArrayList<>();

            String prefix = search;
            if (prefix != null && !prefix.isEmpty())
                prefix = prefix.replaceAll("\\s+|\\(|\\)", "");

            ClientSingleton.toLog(getClass().getSimpleName(), "SearchTaskClass Contacts doInBackground contacts=" + contacts.size());
            for (int i = 0; i < mSearchValues.size(); i++) {
                ContactInfoObject contactInfoObject = mSearchValues.get(i);
                // Skips empty rows, contacts already added and the "IT Admin" entry.
                if (contactInfoObject.toString().isEmpty()
                        || addedContacts.contains(ClientSingleton.getClassSingleton().getUserID(contactInfoObject))
                        || "IT Admin".equals(contactInfoObject.toString()) || contactInfoObject.toString() == null || contactInfoObject.toString().isEmpty())
                    continue;

                // With a null or empty search nothing matches, and an empty list is posted.
                if (prefix != null && !prefix.isEmpty()) {
                    if (contactInfoObject.toString().toLowerCase().contains(prefix) || contactInfoObject.toString().toLowerCase().contains(prefix)
                            || (contactInfoObject.getNumber() != null && contactInfoObject.getNumber().toLowerCase().contains(prefix))) {
                        addedContacts.add(ClientSingleton.getClassSingleton().getUserID(contactInfoObject));
                        contacts.add(contactInfoObject);
                    } else {
                        // A Map value is read through its "value" key, and any other value through
                        // toString. The first matching detail adds the contact once and stops the
                        // loop.
                        for (ContactInfo.Detail detail : contactInfoObject.getDetailList()) {
                            @SuppressWarnings("unchecked")
                            String contactValue = detail.getValue() instanceof Map ? ((Map<String, String>) detail.getValue()).get("value") : detail.getValue().toString();
                            if (contactValue != null && !contactValue.isEmpty()) {
                                contactValue = contactValue.replaceAll("\\s+|\\(|\\)", "");
                                if (contactValue.toLowerCase().contains(prefix)) {
                                    addedContacts.add(ClientSingleton.getClassSingleton().getUserID(contactInfoObject));
                                    contacts.add(contactInfoObject);
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // Uses ContactInfoObject's natural ordering, not the Latin-last comparator used for
            // the full list.
            Collections.sort(contacts);
            // Search results are indexed under slot 2 from position 0, and contactsIndexes is
            // reset. After this, getPosition refers to positions within the results.
            mapIndexes[2].clear();
            contactsIndexes.clear();
            for (int i = 0; i < contacts.size(); i++) {
                ContactInfoObject contactInfoObject = contacts.get(i);
                // Safe to take the first character, because rows with an empty name were skipped
                // above.
                String index = contactInfoObject.toString().substring(0, 1).toUpperCase();
                if (!mapIndexes[2].containsKey(index)) mapIndexes[2].put(index, i);
                contactsIndexes.put(ClientSingleton.getClassSingleton().getUserID(contactInfoObject), i);
            }

            MobileApplication.toLog(getClass().getSimpleName(), "ContactsRecyclerViewAdapter done contacts=" + contacts.size());
            // A plain list carries no diff, so the handler always falls back to
            // notifyDataSetChanged for search results.
            Message message = mServiceHandler.obtainMessage();
            message.obj = contacts;
            mServiceHandler.sendMessage(message);

        } catch (Exception e) {
            MobileApplication.errorToLog(e);
        }
    }

    private void findContacts(String prefix) {
        // The spinner is hidden again by the handler when the result arrives.
        if (contactsFragment != null) contactsFragment.setProgressBarVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<ContactInfoObject> contacts = new ArrayList<>();
                try {
                    List<String> compareNames = new ArrayList<>();
                    List<ContactInfo> finded = ClientSingleton.getClassSingleton().getClientConnector()
                            .findContacts(prefix, 0, 20);
                    MobileApplication.toLog(getClass().getSimpleName(), "ContactsRecyclerViewAdapter finded=" + finded);


                    for (int i = 0; i < finded.size(); i++) {
                        ContactInfo contactInfo = finded.get(i);
                        // Keeps only the first result for each user ID.
                        if (!compareNames.contains(ClientSingleton.getClassSingleton().getUserID(contactInfo))) {
                            contacts.add(new ContactInfoObject(contactInfo));
                            compareNames.add(ClientSingleton.getClassSingleton().getUserID(contactInfo));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Collections.sort(contacts);

                mapIndexes[2].clear();
                contactsIndexes.clear();
                for (int i = 0; i < contacts.size(); i++) {
                    ContactInfoObject contactInfoObject = contacts.get(i);
                    String full = contactInfoObject.toString();
                    // Names of one character get no section key, so such a row never shows a
                    // header.
                    if (full.length() > 1) {
                        String index = full.substring(0, 1).toUpperCase();
                        if (!mapIndexes[2].containsKey(index)) mapIndexes[2].put(index, i);
                    }
                    contactsIndexes.put(ClientSingleton.getClassSingleton().getUserID(contactInfoObject), i);
                }

                MobileApplication.toLog(getClass().getSimpleName(), "ContactsRecyclerViewAdapter done contacts=" + contacts.size());
                Message message = mServiceHandler.obtainMessage();
                message.obj = contacts;
                mServiceHandler.sendMessage(message);
            }
        }).start();
    }

    /**
     * True if any group map holds this letter at exactly this position. The loop stops at the
     * first match, and a missing letter compares as -1.
     */
    private boolean isContainsKey(String value, int position) {
        boolean result = false;
        for (LinkedHashMap<String, Integer> mapIndex : mapIndexes) {
            result = (mapIndex.get(value) != null ? mapIndex.get(value) : -1) == position;
            if (result) break;
        }
        return result;
    }

    /**
     * Writes a contact's IDs, name, raw and derived status, state, flags, number and primary email
     * and phone to the log in one entry.
     */
    private void print(ContactInfo contactInfo) {
        ClientSingleton.toLog(getClass().getSimpleName(), "contactInfo=" + contactInfo
                + " ClientSingleton.getClassSingleton().getUserID(contactInfo)=" + ClientSingleton.getClassSingleton().getUserID(contactInfo)
                + " getName=" + contactInfo.getName()
                + "\ngetStatus=" + contactInfo.getStatus() + " new getStatus=" + MobileApplication.getContactStatus(contactInfo)
                + "\ngetState=" + contactInfo.getState()
                + "\nisSlot=" + contactInfo.isSlot()
                + "\nisFavorite=" + contactInfo.isFavorite()
                + " isAdmin=" + contactInfo.isAdmin()
                + " contactInfo.isUser()=" + contactInfo.isUser()
                + " contactInfo.isPhone()=" + contactInfo.isPhone()
                + " contactInfo.canReceiveMessages()=" + contactInfo.canReceiveMessages()
                + " contactInfo.getLocalId()=" + contactInfo.getLocalId()
                + " contactInfo.getNumber()=" + contactInfo.getNumber()
                + " contactInfo.getPrimaryEmail()=" + contactInfo.getPrimaryEmail()
                + " contactInfo.getPrimaryPhoneNumber()=" + contactInfo.getPrimaryPhoneNumber());
    }
}
