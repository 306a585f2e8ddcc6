/*
 * Backs a RecyclerView list for choosing contacts to add, keeping a checked set and first-letter
 * section headers. The constructor copies the given contacts and members, then either shows every
 * contact as given or starts a background filter through setContacts. The AsyncTask filters and
 * dedupes the source list, sorts members first and rebuilds mMapIndex; onPostExecute swaps the
 * result into mValues and re-marks members as checked. onBindViewHolder reads mMapIndex to tell
 * each holder whether its row opens a letter section, and the holder reports selections back
 * through setChecked and addContact.
 */
package smile.ringotel.it.fragments.fragment_sessions.ringophone.addcontact;

import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.ContactsDiffUtilCallback;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.addcontact.holder.ViewHolder;
import smile.ringotel.it.sessions.groupsessions.groupsessions.OnAddContactListener;

public class GetSelectedContactsAdapter extends RecyclerView.Adapter<ViewHolder> {
    /**
     * Rows now displayed, a raw list that can hold both ContactInfo and SessionInfo objects;
     * onPostExecute replaces its content wholesale.
     */
    private List mValues = new ArrayList<>();
    /**
     * Selected rows, kept unique by equals; getCheckedContacts hands out this same list, so
     * callers see later changes.
     */
    private List checked = new ArrayList<>();
    private DiffUtil.DiffResult listDiffResult;
    /**
     * Source list the task filters; if it is empty when the task runs, it is filled from the staff
     * contacts and reused afterwards.
     */
    private List contacts = new ArrayList<>();
    /**
     * Preselected members; they sort ahead of other rows and are re-checked after each filter.
     */
    private List<ContactInfo> members = new ArrayList<>();
    /**
     * Maps an uppercase first letter to the index of the first row in mValues starting with it.
     */
    private LinkedHashMap<String, Integer> mMapIndex = new LinkedHashMap<>();
    private String[] mSections;
    private ArrayList<String> mSectionList;
    private OnAddContactListener mListener;
    private boolean withMembers = false;

    public GetSelectedContactsAdapter(List<ContactInfo> contactList, List<ContactInfo> memberList, OnAddContactListener mListener, boolean allContacts) {
        this.mListener = mListener;
        this.contacts.addAll(contactList);

        this.members.addAll(memberList);
        // Taken before the lone-self check below, so it stays true even when that check empties
        // members.
        withMembers = !members.isEmpty();
        // A lone member that is the current user is not treated as a preselected member
        if(members.size() == 1) {
            if(members.get(0).getUserID().equals(ClientSingleton.getClassSingleton().getClientConnector().getUserId()))
                members.clear();
        }

        // This path skips filtering and sorting and leaves mMapIndex empty, so no row is drawn
        // with a section header.
        if(allContacts)
        {
            mValues.addAll(this.contacts);
            notifyDataSetChanged();
        }
        else setContacts();
    }

    public boolean isWithMembers() {
        return withMembers;
    }

    public void setContacts() {
        setContacts("");
    }

    public void setContacts(String text) {

        // With no connector no task starts and the list keeps what it showed before.
        if (ClientSingleton.getClassSingleton().getClientConnector() == null)
            return;

        // Each call starts a new task, so filtering runs off the UI thread and the result only
        // appears in onPostExecute.
        new AsyckTaskClass().execute(text);

    }

    public void addContact(Object contactInfo) {
        mListener.onAddContact(contactInfo);
    }


    public void unCheck() {
        checked.clear();
        // Rebuilds the letter index from mValues before the full redraw.
        fillSections();
        notifyDataSetChanged();
    }

    public void setCheckedAll() {
        for (int i = 0; i < mValues.size(); i++) {
            if (!checked.contains(mValues.get(i)))
                checked.add(mValues.get(i));
        }
        fillSections();
        notifyDataSetChanged();
    }

    /**
     * Indexes rows by the first letter of getName; for example "anna" at row 0 and "Alex" at row 3
     * give only "A" to 0, since the first occurrence wins.
     */
    private void fillSections() {
        mMapIndex = new LinkedHashMap<String, Integer>();
        String str;
        for (int i = 0; i < mValues.size(); i++) {
            str = ((ContactInfo) mValues.get(i)).getName();
            // Only names of two or more characters register a letter; a one-character name adds no
            // key.
            if (str.length() > 1) {
                str = str.substring(0, 1);
                str = str.toUpperCase();
                if (!mMapIndex.containsKey(str)) {
                    mMapIndex.put(str, i);
                }
            }
        }

        Set<String> sectionLetters = mMapIndex.keySet();
        mSectionList = new ArrayList<String>(sectionLetters);
        // mSections ends up holding the letters in alphabetical order, independent of row order.
        Collections.sort(mSectionList);
        mSections = new String[mSectionList.size()];
        mSectionList.toArray(mSections);
    }

    /**
     * Uses toString rather than getName, and returns an empty string for empty text, which matches
     * no key in mMapIndex.
     */
    private String getSection(Object object) {
        String str = object.toString();
        if (str.length() == 0)
            return "";
        str = str.substring(0, 1);
        str = str.toUpperCase();
        return str;
    }

    public List<ContactInfo> getValues() {
        return mValues;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.add_contact_item, parent, false);
        return new ViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Object object = getItem(position);
        String firstCharacter = getSection(object);
        holder.mItem = object;
        // A row gets a header only if it is the first with its letter; with "B" mapped to 4, row 4
        // starting with "b" shows one and row 5 with "B" does not.
        int sectionPosition = mMapIndex.get(firstCharacter) != null ? mMapIndex.get(firstCharacter) : -1;
        holder.bind(firstCharacter, sectionPosition == position, position);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public Object getItem(int i) {
        return mValues.get(i);
    }

    /**
     * Unchecking removes the item in every branch; checking adds it only if absent. Only this row
     * is redrawn.
     */
    public void setChecked(Object contactInfo, int position, boolean isChecked) {
        if (!isChecked && (members.contains(contactInfo) || (!isChecked && checked.size() == 1)))
            checked.remove(contactInfo);
        else if (!isChecked)
            checked.remove(contactInfo);
        else if (!checked.contains(contactInfo))
            checked.add(contactInfo);

        notifyItemChanged(position);

    }

    public boolean isChecked(Object contactInfo) {
        return checked.contains(contactInfo);
    }

    public List getCheckedContacts() {
        return checked;
    }

    /**
     * Filters contacts against the search text in doInBackground and publishes the result in
     * onPostExecute.
     */
    class AsyckTaskClass extends AsyncTask<String, Void, List> {

        ContactsDiffUtilCallback objectDiffUtilCallback;

        @Override
        protected List doInBackground(String... strings) {
            String text = strings[0];
            List returnList = new ArrayList();
            try {

                if (contacts.isEmpty())
                    contacts.addAll(MobileApplication.getStaffContacts());
                Object currentContact;
                // IDs of rows already accepted, user IDs and session IDs alike, so a repeated ID
                // is skipped.
                List usersIDsList = new ArrayList();

                for (int i = 0; i < contacts.size(); i++) {
                    currentContact = contacts.get(i);
                    if (currentContact instanceof ContactInfo) {
                        // Skips rows with a repeated user ID, a null or empty name, status and
                        // state both -1, status 0, 1, 2 or 3, or the admin flag.
                        if (usersIDsList.contains(ClientSingleton.getClassSingleton().getUserID((ContactInfo) currentContact)) ||
                                ((ContactInfo) currentContact).getName() == null || ((ContactInfo) currentContact).getName().length() == 0 ||
                                (MobileApplication.getContactStatus((ContactInfo) currentContact) == -1 && ((ContactInfo) currentContact).getState() == -1)
                                || MobileApplication.getContactStatus((ContactInfo) currentContact) == 0
                                || MobileApplication.getContactStatus((ContactInfo) currentContact) == 3
                                || MobileApplication.getContactStatus((ContactInfo) currentContact) == 1
                                || MobileApplication.getContactStatus((ContactInfo) currentContact) == 2 ||
                                (((ContactInfo) currentContact).isAdmin())) {
                        } else {
                            // Only the fields are lowercased, not the text, so a match ignores
                            // case only when the text is already lowercase.
                            if (text != null && !text.isEmpty()) {
                                if ((((ContactInfo) currentContact).toString() != null && ((ContactInfo) currentContact).toString().toLowerCase().contains(text)) ||
                                        (((ContactInfo) currentContact).getName() != null && ((ContactInfo) currentContact).getName().toLowerCase().contains(text)) ||
                                        (((ContactInfo) currentContact).getUsername() != null && ((ContactInfo) currentContact).getUsername().toLowerCase().contains(text)) ||
                                        (((ContactInfo) currentContact).getNumber() != null && ((ContactInfo) currentContact).getNumber().toLowerCase().contains(text))) {
                                    // An ID is recorded only when the row is accepted, so a
                                    // contact rejected by the search does not block a later one
                                    // with the same ID.
                                    String _userID = ClientSingleton.getClassSingleton().getUserID((ContactInfo) currentContact);
                                    usersIDsList.add(_userID);
                                    returnList.add(currentContact);
                                }
                            } else {
                                String _userID = ClientSingleton.getClassSingleton().getUserID((ContactInfo) currentContact);
                                usersIDsList.add(_userID);
                                returnList.add(currentContact);
                            }

                        }
                    } else {
                        // Any other entry is cast to SessionInfo and only deduped by session ID,
                        // with no status or text filter.
                        if (!usersIDsList.contains(((SessionInfo) currentContact).getSessionId())) {
                            usersIDsList.add(((SessionInfo) currentContact).getSessionId());
                            returnList.add(currentContact);
                        }
                    }
                }

                Collections.sort(returnList, new CustomComparator());

                // Rebuilt here from toString, with the same two-character minimum as fillSections,
                // on the background thread.
                mMapIndex.clear();
                String str;
                for (int i = 0; i < returnList.size(); i++) {
                    str = returnList.get(i).toString();
                    if (str.length() > 1) {
                        str = str.substring(0, 1);
                        str = str.toUpperCase();
                        if (!mMapIndex.containsKey(str)) {
                            mMapIndex.put(str, i);
                        }
                    }
                }

            } catch (IndexOutOfBoundsException outofe) {
                // Any failure gives an empty list, which onPostExecute then shows as an empty
                // screen.
                returnList = new ArrayList();
                outofe.printStackTrace();

            } catch (Exception e) {
                returnList = new ArrayList();
                e.printStackTrace();
            }
            return returnList;
        }

        @Override
        protected void onPostExecute(List objects) {
            super.onPostExecute(objects);
            // doInBackground always returns a list, so this returns only if null arrives from
            // elsewhere.
            if (objects == null)
                return;
            try {
                mValues.clear();
                mValues.addAll(objects);

                // Each shown member is checked and every other shown row is unchecked, so manual
                // picks of non-members are dropped on each filter while members exist.
                if (withMembers && !members.isEmpty()) {
                    for (int i = 0; i < mValues.size(); i++) {
                        ContactInfo contactInfo = (ContactInfo) mValues.get(i);
                        if (members.contains(contactInfo)) {
                            if (!checked.contains(contactInfo))
                                checked.add(contactInfo);
                        } else
                            checked.remove(contactInfo);
                    }
                }

                // With no callback set this takes the full-refresh branch.
                if (objectDiffUtilCallback == null) {
                    notifyDataSetChanged();
                } else {
                    listDiffResult.dispatchUpdatesTo(GetSelectedContactsAdapter.this);
                }
            } catch (Exception e) {
                MobileApplication.errorToLog(e);
            }

            // Runs after both branches and after a caught error, so the list always redraws in
            // full.
            notifyDataSetChanged();
        }
    }

    // Members first, then by display name
    class CustomComparator implements Comparator<Object> {
        @Override
        public int compare(Object object1, Object object2) {
            // String compareTo is case-sensitive, so "Zed" sorts before "bob"; two members or two
            // non-members order this same way.
            if (members.contains(object1) && members.contains(object2))
                return object1.toString().compareTo(object2.toString());
            else if (members.contains(object1) && !members.contains(object2))
                return -1;
            else if (!members.contains(object1) && members.contains(object2))
                return 1;

            return object1.toString().compareTo(object2.toString());
        }
    }
}
