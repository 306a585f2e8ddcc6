/*
 * Supplies a RecyclerView with the contacts a user can pick when adding people to a conference or
 * transferring a call. collectContacts reads the connector's contacts on a pool thread and drops
 * those that cannot receive calls, lack a name or global id, have status 3 or whose user ID is in
 * lineInfoMembers. It splits the rest into parking slots, favorites, list members and others, each
 * sorted and preceded by a header item built from its group number. The new list is posted to a
 * main-looper handler, and a diff computed on the worker thread is applied when that handler's
 * message arrives. searchInList filters the loaded list locally and findContacts asks the server;
 * both replace mValues and rebuild the first-letter indexes that decide which rows show a section
 * letter. In conference mode a click toggles a selection kept in checkedContactInfo; otherwise it
 * hands the contact to the listener.
 */
package smile.android.api.audio.call.addtoconference.contactlist;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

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

import smile.android.api.R;
import smile.android.api.audio.call.addtoconference.OnListFragmentInteractionListener;
import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.ContactInfoObject;
import smile.android.api.util.diffutils.ContactsDiffUtilCallback;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.scrollrecyclerlistview.ObservableRecyclerView;
import smile.android.api.util.threadpool.avatarimages.AvatarImageView;
import smile.android.api.util.threadpool.update.UpdateThreadPoolManager;
import smile.cti.client.ContactInfo;

/**
 * Implements SectionedAdapter so a scroller can ask for a letter per position through
 * getSectionName.
 */
public class ContactsRecyclerViewAdapter extends RecyclerView.Adapter<ContactsRecyclerViewAdapter.ContactViewHolder> implements ObservableRecyclerView.SectionedAdapter {

    private final OnListFragmentInteractionListener mListener;
    /**
     * User IDs to leave out of the list; an empty list leaves no contact out on this ground.
     */
    private List<String> lineInfoMembers = new ArrayList<>();
    private View mView;
    /**
     * mValues is what the RecyclerView shows, header items included. mSearchValues holds a copy of
     * mValues taken at the first local search, so later searches filter the full list and not the
     * previous result; collectContacts empties it after a load.
     */
    private List<ContactInfoObject> mValues = new ArrayList<>(), mSearchValues = new ArrayList<>();
    private boolean isConferenceMode, isVideoMode;
    /**
     * One first-letter index per group: 0 parking slots, 1 favorites, 2 list members, 3 others.
     * Each maps an uppercase first letter to the adapter position of the first contact in that
     * group that starts with it; search results put every letter in index 2.
     */
    private final LinkedHashMap<String, Integer>[] mapIndexes;
    /**
     * User ID to adapter position, filled by every list build and read by getPosition.
     */
    private Map<String, Integer> contactsIndexes;
    private ContactsDiffUtilCallback objectDiffUtilCallback;
    /**
     * Computed on the worker thread and applied on the main thread by RefreshHandlerCallback.
     */
    private DiffUtil.DiffResult listDiffResult;
    /**
     * Rows whose item has an empty text form use the empty layout; all other rows are contact
     * rows.
     */
    private final int VIEW_EMPTY_TYPE = 0, VIEW_CONTACT_TYPE = 1;
    /**
     * Bound to the main looper, so posted runnables and the refresh message run in the order they
     * were sent, on the thread RecyclerView needs for changes.
     */
    private Handler mServiceHandler;
    /**
     * Copy of mValues taken before a rebuild, used as the old side of the diff.
     */
    List<ContactInfoObject> oldContacts = new ArrayList<>();
    /**
     * Contacts selected in conference mode, in selection order and without duplicates.
     */
    private List<ContactInfo> checkedContactInfo = new ArrayList<>();

    public ContactsRecyclerViewAdapter(List<String> lineInfoMembers, OnListFragmentInteractionListener mListener,
                                       boolean isConferenceMode, boolean isVideoMode) {
        // Java does not allow creating a generic array, so a raw array is made and each of its
        // four slots is filled with its own map below.
        this.mapIndexes = new LinkedHashMap[4];
        this.contactsIndexes = new HashMap<>();
        mServiceHandler = new Handler(ClientSingleton.getClassSingleton().getApplicationContext().getMainLooper(), new RefreshHandlerCallback());
        this.isConferenceMode = isConferenceMode;
        this.isVideoMode = isVideoMode;
        this.mListener = mListener;
        this.lineInfoMembers = lineInfoMembers;
        // Stable ids must be set before the adapter has observers, which is why this happens in
        // the constructor.
        setHasStableIds(true);
        for (int j = 0; j < mapIndexes.length; j++) {
            mapIndexes[j] = new LinkedHashMap<>();
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the item's hashCode; when the list is empty getItem returns null and the
        // current time is used instead, which differs on every call.
        ContactInfoObject cio = getItem(position);
        if (cio == null) {
            return System.currentTimeMillis();
        } else {
            return cio.hashCode();
        }
    }

    public void updateContactList() {
        // Same as a load with an empty filter.
        updateContactList("");
    }

    public void updateContactList(String lineInfo) {
        // Without a connector there is nothing to read, so the list shown stays as it is.
        if (ClientSingleton.getClassSingleton().getClientConnector() == null) {
            return;
        }
        collectContacts(lineInfo);
    }

    @Override
    public int getItemViewType(int position) {
        // Called only for positions below getItemCount, so the list is non-empty here and getItem
        // does not return null.
        return (!getItem(position).toString().isEmpty()) ? VIEW_CONTACT_TYPE : VIEW_EMPTY_TYPE;
    }

    private void sort(List<ContactInfoObject> contacts) {
        // Names that fail isLatin sort before names that pass it; within each side the default
        // locale's collator decides at primary strength, which ignores case and accents. Example:
        // a name starting with 'Ж' against one starting with 'a' gives -1, so the 'Ж' name comes
        // first; 'adam' against 'Bob' reaches the collator and 'adam' comes first.
        Collections.sort(contacts, new Comparator<ContactInfoObject>() {
            Collator usCollator = Collator.getInstance();

            @Override
            public int compare(ContactInfoObject lhs, ContactInfoObject rhs) {
                // The collator is shared by the whole sort; its strength is set again on every
                // comparison.
                usCollator.setStrength(Collator.PRIMARY);
                if (isLatin(lhs.toString()) && !isLatin(rhs.toString())) {
                    return 1;
                } else if (!isLatin(lhs.toString()) && isLatin(rhs.toString())) {
                    return -1;
                }
                return usCollator.compare(lhs.toString(), rhs.toString());
            }
        });
    }

    /**
     * True for admins, for status 16, or for a state other than -1 together with status 1, 2, 4 or
     * 5.
     */
    private boolean isMember(ContactInfo ci) {
        return (ci.getState() != -1 && ci.getStatus() != 3 &&
                ci.getStatus() >= 1 && ci.getStatus() <= 5)
                || ci.getStatus() == 16 || ci.isAdmin();
    }

    private boolean isLatin(String name) {
        // Counts as Latin when the first character is an ASCII letter or lies in '!'..'9', which
        // covers digits and ASCII punctuation before them. The name must be non-empty, as
        // charAt(0) throws otherwise.
        char ch = name.charAt(0);
        return ((ch >= 'A' && ch <= 'Z') || ((ch >= 'a' & ch <= 'z')) || (ch >= '!' & ch <= '9'));
    }

    private void collectContacts(String forLatter) {
        String search = forLatter.toLowerCase().trim();
        // Returns at once while mValues holds any item, so only an empty adapter starts a load.
        if (mValues.size() != 0) {
            return;
        }
        // The connector is read off the main thread; every change to mValues and every
        // notification goes back through mServiceHandler.
        UpdateThreadPoolManager.getInstance().execute(() -> {
            if (ClientSingleton.getClassSingleton().getClientConnector() == null) {
                // The connector went away after the caller's check, so the list is cleared on the
                // main thread.
                mServiceHandler.post(() -> {
                    mValues.clear();
                    notifyDataSetChanged();
                });
            } else {
                try {
                    List<ContactInfoObject> newValues = new ArrayList<>();
                    // User IDs already taken, so a contact the iterator yields twice is added
                    // once.
                    List<String> sessionUINArray = new ArrayList<>();
                    oldContacts.clear();
                    oldContacts.addAll(mValues);

                    List<ContactInfoObject> parkingItems = new ArrayList();
                    List<ContactInfoObject> bookmarks = new ArrayList();
                    List<ContactInfoObject> members = new ArrayList();
                    List<ContactInfoObject> noMembers = new ArrayList();
                    Iterator<ContactInfo> items = ClientSingleton.getClassSingleton().getClientConnector().getContactInfos();
                    while (items.hasNext()) {
                        ContactInfo contact = items.next();
                        // Skipped: contacts that cannot receive calls, repeated user IDs, contacts
                        // with neither a name nor a text form, contacts with status 3 per
                        // ClientSingleton, and contacts already in lineInfoMembers.
                        if (!contact.canReceiveCalls() ||
                                sessionUINArray.contains(ClientSingleton.getClassSingleton().getUserID(contact)) ||
                                ((contact.getName() == null || contact.getName().isEmpty()) && (contact.toString() == null || contact.toString().isEmpty()))
                                || ClientSingleton.getClassSingleton().getContactStatus(contact) == 3 ||
                                (!lineInfoMembers.isEmpty() && lineInfoMembers.contains(ClientSingleton.getClassSingleton().getUserID(contact)))) {
                            continue;
                        }
                        ContactInfoObject cio = new ContactInfoObject(contact);
                        // A contact with an empty name or no global id is dropped even when it has
                        // a text form.
                        if ("".equals(contact.getName()) || contact.getGlobalId() == null) {
                            continue;
                        }
                        sessionUINArray.add(ClientSingleton.getClassSingleton().getUserID(contact));
                        // Groups are exclusive and tested in order: parking slots not in state 8,
                        // favorites, list members, then the rest. A parking slot in state 8 fails
                        // the favorite test because of isParkingSlot, so it ends up with members
                        // or others.
                        if (cio.isParkingSlot() && cio.getState() != 8) {
                            parkingItems.add(cio);
                            continue;
                        }
                        if (cio.isFavorite() && !cio.isParkingSlot()) {
                            bookmarks.add(cio);
                            continue;
                        }
                        if (cio.isMemberOfList()) {
                            members.add(cio);
                            continue;
                        }
                        noMembers.add(cio);
                    }

                    // The indexes are rebuilt from scratch on every pass.
                    for (LinkedHashMap<String, Integer> mapIndex : mapIndexes) {
                        mapIndex.clear();
                    }
                    // Each non-empty group gets a header item and then its sorted contacts;
                    // newValues.size() after the header is the position of the group's first
                    // contact. Example: 2 parking slots and 3 favorites give header 0, slots 1-2,
                    // header 3 and favorites 4-6, so setMapIndex receives 1 and then 4.
                    if (!parkingItems.isEmpty()) {
                        newValues.add(new ContactInfoObject(0));
                        setMapIndex(parkingItems, mapIndexes[0], newValues.size());
                        newValues.addAll(parkingItems);
                    }
                    if (!bookmarks.isEmpty()) {
                        newValues.add(new ContactInfoObject(1));
                        setMapIndex(bookmarks, mapIndexes[1], newValues.size());
                        newValues.addAll(bookmarks);
                    }
                    if (!members.isEmpty()) {
                        newValues.add(new ContactInfoObject(2));
                        setMapIndex(members, mapIndexes[2], newValues.size());
                        newValues.addAll(members);
                    }
                    if (!noMembers.isEmpty()) {
                        newValues.add(new ContactInfoObject(3));
                        setMapIndex(noMembers, mapIndexes[3], newValues.size());
                        newValues.addAll(noMembers);
                    }
                    // Posted before the refresh message below, so on the main looper the list is
                    // replaced before the diff or full refresh is applied to it.
                    mServiceHandler.post(() -> {
                        mValues = new ArrayList<>();
                        mValues.addAll(newValues);
                    });

                    // The diff is computed here, on the worker thread, against the copy taken at
                    // the start of the pass.
                    objectDiffUtilCallback = new ContactsDiffUtilCallback(oldContacts, newValues);
                    listDiffResult = DiffUtil.calculateDiff(objectDiffUtilCallback);
                    // A reload makes the search copy stale, so the next local search copies the
                    // new list.
                    if (!mSearchValues.isEmpty()) {
                        mSearchValues = new ArrayList<>();
                    }
                } catch (Exception e) {
                    ClientSingleton.errorToLog(e);
                }
            }
            // Sent on both branches and after a caught failure, so each load ends in exactly one
            // refresh.
            Message msg = mServiceHandler.obtainMessage();
            mServiceHandler.sendMessage(msg);
        });
    }

    /**
     * Sorts the group in place, then records for each contact the first position of its uppercase
     * first letter in mapIndex and its absolute position in contactsIndexes. groupPosition is the
     * position of the group's first contact, so contact i sits at groupPosition + i. A contact
     * with a null or empty text form gets a position but no letter entry.
     */
    private void setMapIndex(List<ContactInfoObject> contactList, LinkedHashMap<String, Integer> mapIndex, int groupPosition) {
        sort(contactList);
        for (int i = 0; i < contactList.size(); i++) {
            ContactInfoObject conInfo = contactList.get(i);
            String name = conInfo.toString();
            String ch = null;
            if (name != null && !name.isEmpty()) {
                ch = String.valueOf(name.charAt(0)).toUpperCase();
            }
            if (ch != null && !mapIndex.containsKey(ch)) {
                mapIndex.put(ch, groupPosition + i);
            }
            // A user ID seen again overwrites its earlier position.
            contactsIndexes.put(ClientSingleton.getClassSingleton().getUserID(conInfo), groupPosition + i);
        }
    }

    /**
     * Returns -1 for a user ID that no build has indexed.
     */
    public int getPosition(String userID) {
        if (contactsIndexes.get(userID) == null) return -1;
        return contactsIndexes.get(userID);
    }

    public List<ContactInfoObject> getValues() {
        return mValues;
    }

    private String getSection(ContactInfoObject cio) {
        String value = cio.toString();
        // Uppercase first character, or empty when the text form is empty.
        if (value.length() == 0) return "";
        return value.substring(0, 1).toUpperCase();
    }

    public List<ContactInfo> getSelectedContacts() {
        // Returns the list itself, so callers see later toggles.
        return checkedContactInfo;
    }

    /**
     * Adds without duplicates or removes, then rebinds the row so its check image matches the new
     * state.
     */
    private void setChecked(ContactInfo contactInfo, int position, boolean checked) {
        if (checked) {
            if (!checkedContactInfo.contains(contactInfo)) {
                checkedContactInfo.add(contactInfo);
            }
        } else {
            checkedContactInfo.remove(contactInfo);
        }
        notifyItemChanged(position);
    }

    public boolean isChecked(ContactInfo contactInfo) {
        return checkedContactInfo.contains(contactInfo);
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Contact rows get the holder that finds all subviews and keeps the listener; other rows
        // get the holder that only finds the section title and marks itself empty.
        if (viewType == VIEW_CONTACT_TYPE) {
            mView = LayoutInflater.from(parent.getContext())
                    .inflate(isConferenceMode ? R.layout.fragment_addcontacts_item : R.layout.fragment_addcontacts_item, parent, false);
            return new ContactViewHolder(mView, mListener);
        } else {
            mView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_addempty_item, parent, false);
            return new ContactViewHolder(mView);
        }
    }

    @Override
    public void onBindViewHolder(final ContactViewHolder holder, int position) {
        ContactInfoObject cio = getItem(position);
        // Empty holders and items with an empty text form have nothing to bind, so they stay as
        // inflated.
        if (cio == null || holder.isEmpty || cio.toString().isEmpty()) return;
            String mSection = getSection(cio);
            holder.mItem = cio;
            // The letter shows only when this position is the first with that letter in one of the
            // group indexes.
            holder.bind(position, mSection, isContainsKey(mSection, position));

    }

    @Override
    public void onBindViewHolder(@NonNull ContactViewHolder holder, int position, @NonNull List<Object> payloads) {
        // No payload means a full bind; otherwise the section letter is recomputed for the
        // position and only the parts named by the flags are refreshed.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            ContactInfoObject cio = getItem(position);
            if (cio.toString().isEmpty()) return;
            holder.mItem = cio;
            String mSection = getSection(holder.mItem);
            holder.setSectionName(mSection, isContainsKey(mSection, position));
            // Payloads are expected to be Integer flags; flags other than the four listed are
            // ignored.
            for (Integer flag : (List<Integer>) (List) payloads) {
                switch (flag) {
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

    @Override
    public int getItemCount() {
        // The count includes header items.
        return mValues.size();
    }

    public ContactInfoObject getItem(int position) {
        // Returns null only for an empty list; a position out of range on a non-empty list throws.
        if (mValues.isEmpty()) {
            return null;
        }
        return mValues.get(position);
    }

    @Override
    public String getSectionName(int position) {
        // Negative positions give no letter; the letter is lowercase here, unlike in getSection.
        if (position < 0) {
            return "";
        }
        ContactInfoObject cio = getItem(position);
        return cio.toString().isEmpty() ? "" : cio.toString().substring(0, 1).toLowerCase();
    }

    @Override
    public void onViewRecycled(ContactViewHolder holder) {
        // Listeners are dropped so a recycled view cannot act on its previous contact before it is
        // bound again.
        holder.mView.setOnClickListener(null);
        holder.mView.setOnLongClickListener(null);
        super.onViewRecycled(holder);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }


    @Override
    public void onViewAttachedToWindow(ContactViewHolder holder) {
        // Refreshing on attach keeps the avatar and state icon current for views shown again
        // without a rebind.
        holder.updateAvatar();
        holder.setState();
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(ContactViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    public void searchContacts(String nameSearch) {
        String prefix = nameSearch;
        ClientSingleton.toLog(this.getClass().getSimpleName(), "SearchTaskClass searchContacts search  prefix=" + prefix);
        // Returns without a connector or with an empty prefix, leaving the list unchanged;
        // otherwise starts the server lookup.
        if (ClientSingleton.getClassSingleton().getClientConnector() == null || prefix.isEmpty()) return;
        findContacts(prefix);
    }

    /**
     * Filters the copy of the loaded list and shows the matches as one flat list in natural order.
     * It must run on the main thread because it replaces mValues and notifies directly; being
     * synchronized keeps two searches from interleaving their updates of the copy and the indexes.
     */
    public synchronized void searchInList(String search) {
        try {
            // First search since a load: the full list is kept so later, different queries still
            // see every contact.
            if (mSearchValues.isEmpty()) {
                mSearchValues.addAll(mValues);
            }
            List<ContactInfoObject> newValues = new ArrayList<>();
            List<String> sessionUINArray = new ArrayList<>();
            if (search != null && !search.isEmpty()) {
                // Whitespace and parentheses are removed and case folded, so '(495) 12' becomes
                // '49512' and also matches details stored with spaces or brackets.
                search = search.replaceAll("\\s+|\\(|\\)", "").toLowerCase();
            }

            ClientSingleton.toLog(this.getClass().getSimpleName(), "SearchTaskClass Contacts doInBackground contacts=" + newValues.size());
            for (int i = 0; i < mSearchValues.size(); i++) {
                ContactInfoObject conInfo = mSearchValues.get(i);
                // Skipped: items with an empty text form, repeated user IDs, the item whose text
                // is 'IT Admin', and every item when the query is null or empty, so an empty query
                // gives an empty list.
                if (conInfo.toString().isEmpty()
                        || sessionUINArray.contains(ClientSingleton.getClassSingleton().getUserID(conInfo))
                        || "IT Admin".equals(conInfo.toString()) || conInfo.toString() == null
                        || conInfo.toString().isEmpty() || search == null || search.isEmpty()) {
                    continue;
                }
                // A substring match on the text form or on the number is enough; otherwise each
                // detail is tested.
                if (conInfo.toString().toLowerCase().contains(search) || conInfo.toString().toLowerCase().contains(search) ||
                        conInfo.getNumber() != null && conInfo.getNumber().toLowerCase().contains(search)) {
                    sessionUINArray.add(ClientSingleton.getClassSingleton().getUserID(conInfo));
                    newValues.add(conInfo);
                } else {
                    for (ContactInfo.Detail detail : conInfo.getDetailList()) {
                        String value;
                        // A detail held as a map contributes its 'value' entry; any other detail
                        // contributes its toString.
                        if (detail.getValue() instanceof Map) {
                            value = (String) ((Map) detail.getValue()).get("value");
                        } else {
                            value = detail.getValue().toString();
                        }
                        // The detail is normalised like the query before the substring test; the
                        // first match adds the contact and ends the detail scan.
                        if (value != null && !value.isEmpty() &&
                                (value.replaceAll("\\s+|\\(|\\)", "").toLowerCase().contains(search))) {
                            sessionUINArray.add(ClientSingleton.getClassSingleton().getUserID(conInfo));
                            newValues.add(conInfo);
                            break;
                        }
                    }
                }
            }

            // Uses ContactInfoObject's natural ordering, not the Latin-last comparator used for
            // loads.
            Collections.sort(newValues);
            for (LinkedHashMap<String, Integer> mapIndex : mapIndexes) {
                mapIndex.clear();
            }
            // All letters go into index 2 and positions start at 0. Example: matches 'Ann',
            // 'Anton', 'Bea' give A to 0 and B to 2. substring is safe because items with an empty
            // text form were skipped.
            for (int i = 0; i < newValues.size(); i++) {
                ContactInfoObject currentContact = newValues.get(i);
                String section = currentContact.toString().substring(0, 1).toUpperCase();
                if (!mapIndexes[2].containsKey(section)) {
                    mapIndexes[2].put(section, i);
                }
                contactsIndexes.put(ClientSingleton.getClassSingleton().getUserID(currentContact), i);
            }
            ClientSingleton.toLog(this.getClass().getSimpleName(), "ContactsRecyclerViewAdapter done contacts=" + newValues.size());
            mValues.clear();
            mValues.addAll(newValues);
            notifyDataSetChanged();
        } catch (Exception e) {
            ClientSingleton.errorToLog(e);
        }
    }

    /**
     * Passes the prefix with 0 and 20 to the connector, keeps one entry per user ID, sorts in
     * natural order and indexes the result like searchInList.
     */
    private void findContacts (String prefix) {
        // Runs the server lookup on its own thread. mValues is replaced and the view notified on
        // the main looper.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<ContactInfoObject> newValues = new ArrayList<>();
                try {
                    List<String> sessionUINArray = new ArrayList<>();
                    // Any exception from the lookup is printed and leaves newValues empty, so the
                    // list ends up cleared.
                    List<ContactInfo> finded = ClientSingleton.getClassSingleton().getClientConnector().
                            findContacts(prefix, 0, 20);
                    ClientSingleton.toLog(this.getClass().getSimpleName(), "ContactsRecyclerViewAdapter finded=" + finded);
                    for (int i = 0; i < finded.size(); i++) {
                        ContactInfo conInfo = finded.get(i);
                        if (sessionUINArray.contains(ClientSingleton.getClassSingleton().getUserID(conInfo))) {
                            continue;
                        }

                        newValues.add(new ContactInfoObject(conInfo));
                        sessionUINArray.add(ClientSingleton.getClassSingleton().getUserID(conInfo));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Collections.sort(newValues);
                for (LinkedHashMap<String, Integer> mapIndex : mapIndexes) {
                    mapIndex.clear();
                }
                for (int i = 0; i < newValues.size(); i++) {
                    ContactInfoObject currentContact = newValues.get(i);
                    String section = currentContact.toString();
                    // Only text forms longer than one character get a letter entry; a
                    // one-character text keeps its position but never shows a letter.
                    if (section.length() > 1) {
                        section = section.substring(0, 1).toUpperCase();
                        if (!mapIndexes[2].containsKey(section)) {
                            mapIndexes[2].put(section, i);
                        }
                    }
                    contactsIndexes.put(ClientSingleton.getClassSingleton().getUserID(currentContact), i);
                }
                ClientSingleton.toLog(this.getClass().getSimpleName(), "ContactsRecyclerViewAdapter done contacts=" + newValues.size());

                // A separate main-looper handler, so RefreshHandlerCallback is not involved and no
                // diff is dispatched.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mValues.clear();
                        mValues.addAll(newValues);
                        ClientSingleton.toLog(this.getClass().getSimpleName(), "ContactsRecyclerViewAdapter done mValues=" + mValues);
                        // An empty result also refreshes the display.
                        notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    /**
     * Handles the message sent at the end of collectContacts. The diff is used only when there was
     * an old list to diff against and a result exists; otherwise the whole list is rebound.
     * Returning true marks the message as handled.
     */
    class RefreshHandlerCallback implements Handler.Callback {
        public boolean handleMessage(Message msg) {
            if (!oldContacts.isEmpty() && listDiffResult != null) {
                listDiffResult.dispatchUpdatesTo(ContactsRecyclerViewAdapter.this);
            } else {
                notifyDataSetChanged();
            }
            return true;
        }
    }

    /**
     * True when any group's index maps the letter to exactly this position, that is when the row
     * is the first in its group with that letter. Example: members 'Bea' at 7 and 'Bob' at 8 give
     * B to 7, so position 7 shows 'B' and position 8 does not.
     */
    private boolean isContainsKey(String section, int position) {
        boolean containsKey = false;
        for (LinkedHashMap<String, Integer> item : mapIndexes) {
            int currentPosition = item.get(section) != null ? item.get(section) : -1;
            containsKey = currentPosition == position;
            if (containsKey) {
                break;
            }
        }
        return containsKey;
    }

    /**
     * Holds either a contact row or an empty row; the empty constructor finds only the section
     * title, and the contact setters check their views for null so they do nothing there.
     */
    public class ContactViewHolder extends RecyclerView.ViewHolder {
        /**
         * isShowSelection records whether the section letter is visible.
         */
        public boolean isShowSelection, isEmpty = false;;
        public View mView;
        public AvatarImageView ivAvatar;
        public MyImageView ivContactState;
        private LinearLayout llContactState;
        public LinearLayout llUserNameSingle, llUserNameDouble;
        public TextView tvUserName, tvUserNameSingle, tvUserGroup,
                mSectionName;
        public ContactInfoObject mItem;
        private OnListFragmentInteractionListener mListener;
        private MyImageView cbSelectItem;
        private int position;

        /**
         * Fills name, state, status and section letter, then wires clicks by mode. The click
         * handlers capture this bind's position, so they act on the row as it was bound.
         */
        public void bind(int position, String section, boolean showSelection) {
            this.isShowSelection = showSelection;
            setName();
            setState();
            setStatus();
            setSectionName(section, showSelection);
            if (isConferenceMode && cbSelectItem != null) {
                // The check image appears only for a selected contact; null clears it.
                boolean checked = isChecked(mItem.getContactInfo());
                cbSelectItem.setImageBitmap(!checked ? null : ClientSingleton.getClassSingleton().getImageCache()
                        .getSvgBitmap(R.raw.ic_addcontact_check));

                // A click toggles the selection; setChecked then rebinds this row, which redraws
                // the image.
                mView.setOnClickListener(v -> {
                    boolean currentlyChecked = isChecked(mItem.getContactInfo());
                    setChecked(mItem.getContactInfo(), position, !currentlyChecked);
                });

            } else {
                if (cbSelectItem != null) {
                    cbSelectItem.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache()
                            .getSvgBitmap(R.raw.ic_addcontact_phone));
                }
                // Outside conference mode the contact goes to the listener in an Intent under
                // 'contactId'; a failure is logged instead of leaving the click handler.
                mView.setOnClickListener(v -> {
                    if (null != mListener) {
                        try {
                            Intent intent = new Intent();
                            intent.putExtra("contactId", mItem.getContactInfo());
                            mListener.onTransferCall(intent);
                        } catch (Exception e) {
                            ClientSingleton.errorToLog(e);
                        }
                    }
                });
                mView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (null != mListener) {
                            mListener.onListLongClickFragmentInteraction(mItem.getContactInfo());
                        }
                        // Returning false leaves the long click unconsumed.
                        return false;
                    }
                });
            }
        }

        public void bind(){
        }

        /**
         * Refreshes every part of a bound row without touching the section letter or the
         * listeners.
         */
        public void rebind() {
            setState();
            setName();
            setStatus();
            updateAvatar();
        }

        public ContactViewHolder(View view) {
            super(view);
            this.mView = view;
            mSectionName = view.findViewById(R.id.section_title);
            // Marks the holder so onBindViewHolder skips it.
            isEmpty = true;
        }

        public ContactViewHolder(View view, OnListFragmentInteractionListener mListener) {
            super(view);
            this.mView = view;
            ivAvatar = view.findViewById(R.id.ivAvatar);
            ivContactState = view.findViewById(R.id.ivSessionState);
            llContactState = view.findViewById(R.id.llContactState);
            llUserNameSingle = view.findViewById(R.id.llUserNameSingle);
            llUserNameDouble = view.findViewById(R.id.llUserNameDouble);
            tvUserName = view.findViewById(R.id.tvUserName);
            tvUserNameSingle = view.findViewById(R.id.tvUserNameSingle);
            tvUserGroup = view.findViewById(R.id.tvUserGroup);
            mSectionName = view.findViewById(R.id.section_title);
            this.mListener = mListener;
            cbSelectItem = view.findViewById(R.id.cbSelectItem);
        }


        public void setName() {
            if (tvUserName == null) return;
            // Text updates are posted to each view's queue, so they read mItem when they run, not
            // when posted. tvUserNameSingle is expected to exist whenever tvUserName does.
            tvUserName.post(new Runnable() {
                @Override
                public void run() {
                    tvUserName.setText(mItem.toString());
                }
            });
            tvUserNameSingle.post(new Runnable() {
                @Override
                public void run() {
                    tvUserNameSingle.setText(mItem.toString());
                }
            });
        }

        public void setSectionName(String section, boolean showSelection) {
            mSectionName.setText(section);
            // INVISIBLE rather than GONE keeps the letter's space, so rows stay aligned whether a
            // letter shows or not.
            mSectionName.setVisibility(showSelection ? View.VISIBLE : View.INVISIBLE);
        }

        /**
         * List members and admins always get the single-line name. For others the description is
         * used unless the status is 0, 1, 2, -1 or 3, which replace it with an empty or fixed
         * string; non-empty text switches the row to the two-line layout with the text under the
         * name.
         */
        public void setStatus() {
            if (tvUserGroup == null) return;
            tvUserGroup.post(() -> {
                String infoStatus;
                if (ClientSingleton.getClassSingleton().isMemberOfList(mItem.getContactInfo()) || mItem.getContactInfo().isAdmin()) {
                    if (llUserNameDouble.getVisibility() == View.VISIBLE) {
                        llUserNameDouble.setVisibility(View.GONE);
                    }
                    if (llUserNameSingle.getVisibility() == View.GONE) {
                        llUserNameSingle.setVisibility(View.VISIBLE);
                    }
                    return;
                } else {
                    infoStatus = mItem.getContactInfo().getDescription();
                }
                // Example: status 2 shows the waiting-for-authorization string in the two-line
                // layout; status 0 blanks the text and shows the single line.
                if (mItem.getStatus() == 0) {
                    infoStatus = "";
                } else if (mItem.getStatus() == 1) {
                    infoStatus = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.requestAuth);
                } else if (mItem.getStatus() == 2) {
                    infoStatus = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.requestWaitingForAuth);
                } else if (mItem.getStatus() == -1) {
                    infoStatus = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.phoneBooksContacts);
                } else if (mItem.getStatus() == 3) {
                    infoStatus = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.contact_blocked);
                }
                if (infoStatus.isEmpty()) {
                    if (llUserNameDouble.getVisibility() == View.VISIBLE) {
                        llUserNameDouble.setVisibility(View.GONE);
                    }
                    if (llUserNameSingle.getVisibility() == View.GONE) {
                        llUserNameSingle.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (llUserNameDouble.getVisibility() == View.GONE) {
                        llUserNameDouble.setVisibility(View.VISIBLE);
                    }
                    if (llUserNameSingle.getVisibility() == View.VISIBLE) {
                        llUserNameSingle.setVisibility(View.GONE);
                    }
                }
                tvUserGroup.setText(infoStatus);
            });
        }

        public void setState() {
            if (ivContactState != null) {
                // The state icon is drawn only for contacts with a state other than -1 that is
                // non-zero or belongs to a list member, whose status is neither 1 nor 2, and who
                // are not admins.
                ivContactState.post(() -> {
                    int currentState = mItem != null ? mItem.getState() : -1;
                    boolean checkState = currentState != -1 &&
                            (currentState != 0 || ClientSingleton.getClassSingleton().isMemberOfList(mItem.getContactInfo()))
                            && mItem.getStatus() != 1 && mItem.getStatus() != 2 &&
                            !mItem.getContactInfo().isAdmin();
                    if (checkState) {
                        ClientSingleton singleton = ClientSingleton.getClassSingleton();
                        int resourceStateRID = singleton.getImageCache().getResourceStateRID(mItem.getContactInfo());
                        // A missing resource id (-1) or a parking slot hides the state area while
                        // keeping its space.
                        if (resourceStateRID != -1 && !mItem.isParkingSlot()) {
                            if (llContactState.getVisibility() == View.INVISIBLE)
                                llContactState.setVisibility(View.VISIBLE);
                            ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(ivContactState, resourceStateRID);
                        } else {
                            if (llContactState.getVisibility() == View.VISIBLE)
                                llContactState.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        // Contacts without a state icon show a call icon if they have a primary
                        // phone number, and an email icon otherwise. A state area hidden for an
                        // earlier item is shown again.
                        if (llContactState.getVisibility() == View.INVISIBLE)
                            llContactState.setVisibility(View.VISIBLE);
                        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(ivContactState,
                                (mItem.getContactInfo().getPrimaryPhoneNumber() != null) ? R.raw.ic_call_white : R.raw.ic_email_white);
                    }
                });
            }
        }

        public void updateAvatar() {
            // Does nothing on empty rows or before an item is bound; otherwise hands the contact
            // to the avatar view through its queue.
            if (ivAvatar==null || mItem == null) {
                return;
            }
            ivAvatar.post(() -> ivAvatar.setObjectInfo(mItem.getContactInfo()));
        }
    }

}
