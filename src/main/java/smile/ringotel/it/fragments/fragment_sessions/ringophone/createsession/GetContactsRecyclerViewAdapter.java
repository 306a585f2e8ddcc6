/*
 * Supplies the rows of the contact picker by pulling contacts from the client connector, filtering
 * and sorting them off the main thread, and applying the result with a DiffUtil diff. Each
 * setContacts call starts an AsyckTaskClass. Its doInBackground builds the filtered list, a new
 * first-letter index and a diff against the current mValues, and its onPostExecute swaps these
 * into the adapter on the main thread. mValues and mMapIndex are the shared state that
 * onBindViewHolder reads to fill rows and decide which row shows a section letter.
 */
package smile.ringotel.it.fragments.fragment_sessions.ringophone.createsession;

import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.ContactInfoObject;
import smile.android.api.util.diffutils.ContactsDiffUtilCallback;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.createsession.sessionholder.OnSessionsListener;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.createsession.sessionholder.ViewHolder;

public class GetContactsRecyclerViewAdapter
        extends RecyclerView.Adapter<ViewHolder> {

    /**
     * Raw list holding ContactInfo items. It is refilled in place, so the list returned by
     * getValues reflects each update.
     */
    private List mValues = new ArrayList();
    private OnSessionsListener mListener;
    /**
     * Maps an upper-case first letter to the position of the first row starting with that letter.
     */
    private LinkedHashMap<String, Integer> mMapIndex = new LinkedHashMap<String, Integer>();
    private DiffUtil.DiffResult listDiffResult;
    private ArrayList<String> mSectionList;
    private String[] mSections;

    public GetContactsRecyclerViewAdapter(OnSessionsListener listener) {
        mListener = listener;
        setContacts();
    }

    public void setContacts() {
        setContacts("");
    }

    /**
     * Does nothing while no client connector exists. Otherwise each call runs one background
     * search, and whichever search delivers its results last sets the list.
     */
    public void setContacts( String pattern) {
        if (ClientSingleton.getClassSingleton().getClientConnector()==null) return;
        AsyckTaskClass asyckTaskClass = new AsyckTaskClass();
        asyckTaskClass.execute(pattern);
    }

    private void fillSections() {
        mMapIndex = new LinkedHashMap<>();
        for (int k = 0; k < mValues.size(); k++) {
            ContactInfo userEntity = (ContactInfo) mValues.get(k);
            String ch = userEntity.getName();

            if (ch.length() > 1) {
                String index = ch.substring(0, 1).toUpperCase();
                if (mMapIndex.containsKey(index)) {
                } else {
                    mMapIndex.put(index, k);
                }
            }
        }
        Set<String> sectionLetters = mMapIndex.keySet();
        mSectionList = new ArrayList<String>(sectionLetters);
        Collections.sort(mSectionList);
        mSections = new String[mSectionList.size()];
        mSectionList.toArray(mSections);
    }

    /**
     * The section letter comes from the display text (toString), upper-cased. An empty text gives
     * "", which never matches an index key.
     */
    private String getSection(ContactInfo userEntity) {
        String objectAsString = userEntity.toString();
        if (objectAsString.length()==0) return "";
        return objectAsString.substring(0, 1).toUpperCase();
    }


    public List<ContactInfo> getValues() {
        return mValues;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.add_contact_item, parent, false);
        return new ViewHolder(view, mListener);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        ContactInfo userEntity = getItem(position);
        String sectionName = getSection(userEntity);
        holder.mItem = userEntity;
        // A row shows its letter only if it is the first position recorded for that letter. For
        // example, when names and display text agree, rows "Alex", "Anna", "Bob" give the index
        // A→0 and B→2, so only positions 0 and 2 show a header.
        boolean needToShowSection = (sectionName != null && mMapIndex.get(sectionName) != null && mMapIndex.get(sectionName) == position);
        holder.bind(sectionName, needToShowSection, position);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public ContactInfo getItem(int position) {
        return (ContactInfo) mValues.get(position);
    }



    class AsyckTaskClass extends AsyncTask<String, Void, List> {
        ContactsDiffUtilCallback objectDiffUtilCallback;
        LinkedHashMap<String, Integer> newMapIndex = new LinkedHashMap<String, Integer>();
        DiffUtil.DiffResult diffResult;

        @Override
        protected List doInBackground(String... pattern) {
            MobileApplication.toLog(getClass().getSimpleName(), "GetContactsRecyclerViewAdapter start");
            List<ContactInfo> results = new ArrayList<>();
            try {
                List<String> filterName = new ArrayList<>();

                // A null pattern stays null and, like an empty one, turns filtering off.
                String constraint = pattern[0] == null ? null : pattern[0].toLowerCase();

                List<ContactInfo> fillterList = new ArrayList<>();
                try {
                // If iterating the connector's contacts throws IndexOutOfBoundsException, the task
                // returns an empty list, and onPostExecute applies it, clearing the rows.
                Iterator it = ClientSingleton.getClassSingleton().getClientConnector().getContactInfos();
                while (it.hasNext()) {
                    ContactInfo contact = (ContactInfo) it.next();
                    // filterName holds the user IDs already accepted, so a contact reported more
                    // than once is added only once.
                    if (filterName.contains(ClientSingleton.getClassSingleton().getUserID(contact))) continue;
                    // Skips contacts with no name, admins, non-users, contacts with status 0, 1, 2
                    // or 3, and contacts whose status and state are both -1.
                    if (contact.getName() == null || contact.getName().length() == 0 ||
                            (MobileApplication.getContactStatus(contact) == -1 && contact.getState()==-1) || MobileApplication.getContactStatus(contact) == 0 || MobileApplication.getContactStatus(contact) == 3 ||
                            MobileApplication.getContactStatus(contact) == 1 || MobileApplication.getContactStatus(contact) == 2 || contact.isAdmin() || !contact.isUser() ) continue;
                    // Matching is a case-insensitive substring test on the display text, name,
                    // username or number. For example, pattern "Jo" becomes "jo" and keeps a
                    // contact named "John" or one with username "mjones".
                    if (constraint != null && !constraint.isEmpty()) {
                        if ((contact.toString() != null && contact.toString().toLowerCase().contains(constraint)) == true ||
                                (contact.getName() != null && contact.getName().toLowerCase().contains(constraint)) == true ||
                                (contact.getUsername() != null && contact.getUsername().toLowerCase().contains(constraint)) == true ||
                                (contact.getNumber() != null && contact.getNumber().toLowerCase().contains(constraint)) == true) {
                            filterName.add(ClientSingleton.getClassSingleton().getUserID(contact));
                            fillterList.add(contact);
                        }
                    } else {
                        filterName.add(ClientSingleton.getClassSingleton().getUserID(contact));
                        fillterList.add(contact);
                    }
                } } catch (IndexOutOfBoundsException e) {e.printStackTrace(); return new ArrayList<>();}

                Collections.sort(fillterList, new MemberFirstComparator());

                // The index is built from the sorted list. Names of a single character get no
                // entry, so such rows never show a header.
                newMapIndex.clear();
                for (int i = 0; i < fillterList.size(); i++) {
                    String name = fillterList.get(i).getName();
                    if (name.length() > 1) {
                        String index = name.substring(0, 1).toUpperCase();
                        if (newMapIndex.containsKey(index)) {
                        } else {
                            newMapIndex.put(index, i);
                        }
                    }
                }
                results = fillterList;
                MobileApplication.toLog(getClass().getSimpleName(), "GetContactsRecyclerViewAdapter done contacts=" + results.size());

                try {
                    // Compares the adapter's current rows with the new ones, each wrapped as
                    // ContactInfoObject. If building the callback throws, it stays null and
                    // onPostExecute falls back to a full refresh.
                    objectDiffUtilCallback = new ContactsDiffUtilCallback(((List<ContactInfo>) mValues).stream().map(ContactInfoObject::new).collect(Collectors.toList()), results.stream().map(ContactInfoObject::new).collect(Collectors.toList()));
                    diffResult = DiffUtil.calculateDiff(objectDiffUtilCallback);
                } catch (Exception e) {}

            } catch (Exception e) { results = new ArrayList<>(); e.printStackTrace();}
            return results;
        }

        /**
         * A contact counts as a member when its status is 3 to 5 inclusive or exactly 16. For
         * example, 4 and 16 count, while 6 does not.
         */
        private boolean isMember(ContactInfo contactInfo) {
            return MobileApplication.getContactStatus(contactInfo) > 2 && MobileApplication.getContactStatus(contactInfo) <= 5 || MobileApplication.getContactStatus(contactInfo) == 16;
        }

        // Members come first, then contacts are ordered by their display text
        class MemberFirstComparator implements Comparator<ContactInfo> {
            @Override
            public int compare(ContactInfo first, ContactInfo second) {
                if (isMember(first) && !isMember(second)) {
                    return -1;
                }
                if (!isMember(first) && isMember(second)) {
                    return 1;
                }
                // Between two members or two non-members, the display text decides, ignoring case,
                // so "bob" sorts before "Carl".
                return first.toString().compareToIgnoreCase(second.toString());
            }
        }


        @Override
        protected void onPostExecute(List list) {
            super.onPostExecute(list);
            // A null list leaves the current rows untouched. doInBackground returns an empty list
            // on failure rather than null.
            if (list == null) return;
            try {
                // mValues is refilled and mMapIndex replaced before any notification, so rows
                // rebound by the update read the new data and index together.
                mValues.clear();
                mValues.addAll(list);
                mMapIndex = newMapIndex;
                if (objectDiffUtilCallback == null)
                    notifyDataSetChanged();
                else {
                    listDiffResult = diffResult;
                    listDiffResult.dispatchUpdatesTo(GetContactsRecyclerViewAdapter.this);
                }
            } catch (Exception e) {
                MobileApplication.errorToLog(e);
            }
            // A full refresh runs after either path, including after a failure that was logged
            // above.
            notifyDataSetChanged();
        }
    }


}
