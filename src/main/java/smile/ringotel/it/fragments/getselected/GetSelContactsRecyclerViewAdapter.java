/*
 * Supplies the rows for the contact picker. updateData starts an AsyncTask that, off the main
 * thread, collects message-capable contacts from the client connector, drops repeated user ids,
 * applies the search text and sorts. It also removes the session's first party and builds a
 * first-letter index. onPostExecute then swaps that list and index into mValues and mMapIndex on
 * the main thread and refreshes the view. onBindViewHolder uses the index to mark the first row of
 * each letter, and setChecked edits the fragment's static checkedItems list. Overlapping
 * updateData calls each run their own task, so whichever finishes last decides the rows shown.
 */
package smile.ringotel.it.fragments.getselected;

import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.getselected.holder.SelViewHolder;

/**
 * {@link RecyclerView.Adapter} that displays selectable {@link ContactInfo} items.
 */
public class GetSelContactsRecyclerViewAdapter extends RecyclerView.Adapter<SelViewHolder> {

    private List<ContactInfo> mValues = new ArrayList<>();
    private boolean isSearch;
    private GetSelContactsFragment fragment;
    /**
     * Filled by the task with the session's parties other than the first, when the session id
     * resolves to a session; CustomComparator also reads it.
     */
    private List<ContactInfo> members = new ArrayList<>();


    /**
     * Maps an upper-cased first letter to the position of the first contact with that letter; for
     * example, if rows 0 to 2 start with A and row 3 with B, the map is {"A"=0, "B"=3}. Each
     * finished task replaces the whole map.
     */
    private LinkedHashMap<String, Integer> mMapIndex = new LinkedHashMap<>();
    private ArrayList<String> mSectionList;
    private String[] mSections;


    public GetSelContactsRecyclerViewAdapter(GetSelContactsFragment fragment, boolean isSearch) {
        this.isSearch = isSearch;
        this.fragment = fragment;
    }
    /**
     * Runs asynchronously. sessionId may be null or empty to skip session handling, and str should
     * already be lowercased, because it is compared against lowercased fields.
     */
    public void updateData (String sessionId, String str) {
        AsyckTaskClass task = new AsyckTaskClass();
        task.execute(sessionId, str);
    }
    /**
     * Rebuilds the letter index from mValues together with a sorted array of its letters. Names of
     * one character or fewer are skipped, so a contact named "A" gets no section.
     */
    private void fillSections(){
        mMapIndex = new LinkedHashMap<>();
        for (int i = 0; i < mValues.size(); i++) {
            ContactInfo contact = mValues.get(i);
            String name = contact.getName();
            if (name.length() > 1) {
                String index = name.substring(0, 1);

                index = index.toUpperCase();

                if (mMapIndex.containsKey(index) == false) {
                    mMapIndex.put(index, i);
                }
            }
        }

        // convert index to array list
        Set<String> sectionLetters = mMapIndex.keySet();
        mSectionList = new ArrayList<String>(sectionLetters);

        Collections.sort(mSectionList);

        mSections = new String[mSectionList.size()];
        mSectionList.toArray(mSections);
    }
    /**
     * The section is the upper-cased first character of toString(), or "" when that string is
     * empty.
     */
    private String getSection(ContactInfo contact) {
        String section = contact.toString();
        if (section.length() == 0) {
            return "";
        }
        section = section.substring(0, 1).toUpperCase();
        return section;
    }

    public List<ContactInfo> getValues(){
         return mValues;
    }

    @Override
    public SelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.getselcontactsitem, parent, false);
        return new SelViewHolder(fragment, view, isSearch);
    }

    @Override
    public void onBindViewHolder(final SelViewHolder holder, final int position) {
        ContactInfo contact  = getItem(position);
        String section = getSection(contact);
        holder.mItem = contact;
        holder.position = position;
        // The header flag is true only at the position recorded for this row's letter; with
        // {"B"=3}, only row 3 among the B contacts shows the header. A letter missing from the map
        // yields -1, which never equals a position.
        holder.bind(section, (mMapIndex.get(section) != null ? mMapIndex.get(section) : -1) == position);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Removes the checked entries equal to object, of the same type.
     */
    private void remove(Object object) {
        // Iterates from the end so that removing index i does not shift entries not yet visited;
        // every equal entry is removed, not just the first.
        for (int i = GetSelContactsFragment.checkedItems.size()-1; i >= 0; i--) {
            Object item = GetSelContactsFragment.checkedItems.get(i);
            if (object instanceof SessionInfo && item instanceof SessionInfo && object.equals(item)) {
                GetSelContactsFragment.checkedItems.remove(i);
            }
            if (object instanceof ContactInfo && item instanceof ContactInfo && object.equals(item)) {
                GetSelContactsFragment.checkedItems.remove(i);
            }
        }

    }

    /**
     * position is an adapter position, and notifyItemChanged rebinds that row so it shows the new
     * state. Checking the same row twice adds the object twice, while unchecking removes every
     * copy.
     */
    public void setChecked(int position, boolean isChecked) {
        ContactInfo obj = getItem(getItemPosition(position));
        if (!isChecked) {
            remove(obj);
        } else {
            GetSelContactsFragment.checkedItems.add(obj);
            Log.e(this.getClass().getSimpleName(), "GetSelContactsFragment.checkedItems=" + GetSelContactsFragment.checkedItems);
        }
        notifyItemChanged(position);
    }


    public ContactInfo getItem(int position){
        return mValues.get(getItemPosition(position));
    }

    /**
     * Identity mapping, so adapter positions and mValues indices are the same.
     */
    private int getItemPosition(int position){
        return position;
    }

    // Session members first, then by name
    class CustomComparator implements Comparator<ContactInfo> {
        /**
         * Members sort before non-members, and within each group names compare with case-sensitive
         * String.compareTo, so "Zed" comes before "alice".
         */
        @Override
        public int compare(ContactInfo c1, ContactInfo c2) {
            if (members.contains(c1) && members.contains(c2)) {
                return c1.getName().compareTo(c2.getName());
            } else if (members.contains(c1) && !members.contains(c2)) {
                return -1;
            } else if (!members.contains(c1) && members.contains(c2)){
                return 1;
            }
            return c1.getName().compareTo(c2.getName());
        }
    }

    /**
     * The parameters are the session id and the filter text, in that order, and the result is a
     * raw list of ContactInfo.
     */
    class AsyckTaskClass extends AsyncTask<String, Void, List> {
        /**
         * Built in the background and handed over whole in onPostExecute, so the map the adapter
         * reads is swapped in on the main thread rather than filled in place.
         */
        private LinkedHashMap<String, Integer> mapIndex = new LinkedHashMap<>();
        @Override
        protected List doInBackground(String... strings) {
            String call_id = strings[0];
            String str = strings[1];
            List list = new ArrayList<>();
            try {
                List ids = new ArrayList<>();
                // A contact is kept only if it can receive messages and its user id has not been
                // seen. With a non-empty filter, its toString, name, username or number,
                // lowercased, must also contain the text; for example, the filter "ann" keeps a
                // contact named "Joanne".
                for (Iterator<ContactInfo> i = ClientSingleton.getClassSingleton().getClientConnector().getContactInfos(); i.hasNext(); ) {
                    ContactInfo contactInfo = i.next();
                    String id = ClientSingleton.getClassSingleton().getUserID(contactInfo);
                    if (contactInfo.canReceiveMessages()) {
                        if (!ids.contains(id)) {
                            if (contactInfo.canReceiveMessages()) {
                                if (str != null && !str.isEmpty()) {
                                    if (contactInfo.toString() != null && contactInfo.toString().toLowerCase().contains(str) ||
                                            contactInfo.getName() != null && contactInfo.getName().toLowerCase().contains(str) ||
                                            contactInfo.getUsername() != null && contactInfo.getUsername().toLowerCase().contains(str) ||
                                            contactInfo.getNumber() != null && contactInfo.getNumber().toLowerCase().contains(str)) {
                                        ids.add(ClientSingleton.getClassSingleton().getUserID(contactInfo));
                                        list.add(contactInfo);
                                    }
                                }else {
                                    ids.add(ClientSingleton.getClassSingleton().getUserID(contactInfo));
                                    list.add(contactInfo);
                                }
                            }

                        }
                    }
                }

                // Contacts with a member status first, then by display name
                class MemberFirstComparator implements Comparator {
                    /**
                     * Contacts accepted by isMember sort first, and ties compare toString()
                     * ignoring case, so "alice" comes before "Bob".
                     */
                    @Override
                    public int compare(Object obj1, Object obj2) {
                        ContactInfo c1 = (ContactInfo) obj1;
                        ContactInfo c2 = (ContactInfo) obj2;
                        if (isMember(c1) && !isMember(c2)) {
                            return -1;
                        } else if (!isMember(c1) && isMember(c2)) {
                            return 1;
                        }
                        return c1.toString().compareToIgnoreCase(c2.toString());
                    }
                }

                Collections.sort(list, new MemberFirstComparator());

                    SessionInfo sessionInfo = null;
                    // The session's first party is treated as the local user, so it is left out of
                    // members and removed from the result.
                    if (call_id != null && !call_id.isEmpty()) {
                        sessionInfo = ClientSingleton.getClassSingleton().getExistSession(call_id);
                    }
                    if (sessionInfo != null && !sessionInfo.getParties().isEmpty()){
                        ContactInfo myContact = sessionInfo.getParties().get(0);
                        members.addAll(sessionInfo.getParties());
                        if (!members.isEmpty()) {
                            members.remove(myContact);
                        }

                        list.remove(myContact);

                    }
                // The index is built after sorting and after the local party is removed, so its
                // positions match the rows onBindViewHolder sees. Null names and single-character
                // names get no entry.
                mapIndex.clear();
                for (int i = 0; i < list.size(); i++) {
                    ContactInfo contact = ((ContactInfo) list.get(i));
                    String name = contact.getName();
                    if (name != null && name.length() > 1) {
                        String index = name.substring(0, 1);

                        index = index.toUpperCase();

                        if (mapIndex.containsKey(index) == false) {
                            mapIndex.put(index, i);
                        }
                    }
                }
            }catch (IndexOutOfBoundsException e){
                e.printStackTrace();
                list = new ArrayList();
            }catch (Exception e){
                e.printStackTrace();
                list = new ArrayList();
            }
            return list;
        }
        /**
         * True for status codes 3 through 5 and for 16, as returned by
         * MobileApplication.getContactStatus.
         */
        private boolean isMember(ContactInfo contact) {
            return MobileApplication.getContactStatus(contact) > 2 && MobileApplication.getContactStatus(contact) <= 5
                    || MobileApplication.getContactStatus(contact) == 16;
        }

        @Override
        protected void onPostExecute(List sessList) {
            super.onPostExecute(sessList);
            // A null result leaves the current rows and index untouched, although doInBackground
            // itself always returns a list.
            if (sessList == null) return;
            mMapIndex = mapIndex;
            try {
                // Clearing and refilling the same list keeps the reference returned by getValues
                // valid for callers such as the fragment's updateHolder.
                mValues.clear();
                mValues.addAll(sessList);
                for (int i = 0; i < mValues.size(); i++) {
                    ContactInfo contact = mValues.get(i);
                    boolean isMember = false;
                    for (int j = 0; j < members.size(); j++) {
                        if (contact.getUserID().equals(members.get(j).getUserID())) {
                            isMember = true;
                            break;
                        }
                    }
                }
            }catch (Exception e){
                MobileApplication.errorToLog(e);
            }
            // A full refresh is used because any row and any section header may have changed at
            // once.
            notifyDataSetChanged();
        }
    }

}
