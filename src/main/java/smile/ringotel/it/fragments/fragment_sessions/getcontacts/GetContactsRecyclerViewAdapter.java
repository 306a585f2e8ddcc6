/*
 * Feeds the contact pick list. It builds AddItemObject rows from the client's contacts on a
 * background AsyncTask and shows them grouped by first letter. setContacts starts a load.
 * doInBackground filters, drops duplicate users, sorts and records the first position of each
 * letter, and onPostExecute swaps the rows and the letter map in on the main thread.
 * onBindViewHolder has each ViewHolder show its section header only on the row that opens its
 * letter.
 */
package smile.ringotel.it.fragments.fragment_sessions.getcontacts;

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

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.ContactsDiffUtilCallback;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_sessions.createsession.AddItemObject;
import smile.ringotel.it.fragments.fragment_sessions.createsession.sessionholder.OnSessionsListener;
import smile.ringotel.it.fragments.fragment_sessions.createsession.sessionholder.ViewHolder;

public class GetContactsRecyclerViewAdapter extends RecyclerView.Adapter<ViewHolder> {

    /**
     * Read by binding and by GetContactsFragment through getValues.
     */
    private List<AddItemObject> mValues = new ArrayList<>();
    private OnSessionsListener mListener;

    /**
     * Maps an upper-case first letter to the adapter position of the first row that starts with
     * it, e.g. A to 0 and B to 2 for rows "adam", "Alice", "Bob".
     */
    private LinkedHashMap<String, Integer> mMapIndex = new LinkedHashMap<>();
    private ArrayList<String> mSectionList;
    private String[] mSections;

    private DiffUtil.DiffResult listDiffResult;

    /**
     * Construction starts the first, unfiltered load at once; until it finishes the list is empty.
     */
    public GetContactsRecyclerViewAdapter(OnSessionsListener listener) {
        mListener = listener;
        setContacts();
    }

    public void setContacts() {
        setContacts("");
    }

    public void setContacts(String search) {
        // Without a client connector no load is started and the current rows stay as they are.
        if (MobileApplication.getInstance().getClientConnector() == null)
            return;
        new GetContactsRecyclerViewAdapter.AsyckTaskClass().execute(search);
    }
    /**
     * Builds the same letter map as the background task from the current mValues, plus a sorted
     * array of its letters.
     */
    private void fillSections() {

        mMapIndex = new LinkedHashMap<String, Integer>();

        for (int i = 0; i < mValues.size(); i++) {

            AddItemObject item = mValues.get(i);
            String section = item.toString();
            // Names of a single character get no letter entry, so they never open a header.
            if (section.length() > 1) {
                String subSection = section.substring(0, 1).toUpperCase();
                if (!mMapIndex.containsKey(subSection)) {
                    mMapIndex.put(subSection, i);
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
     * Returns "" for an empty display string; no map key is "", so such a row never shows a
     * header.
     */
    private String getSection(AddItemObject contactInfo) {

        String item = contactInfo.toString();

        if (item.length() == 0)
            return "";

        String section = item.substring(0, 1).toUpperCase();

        return section;
    }

    public List<AddItemObject> getValues(){
        return mValues;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.contactsaddtogroupitem, parent, false);
        return new ViewHolder(view, mListener);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        AddItemObject item = getItem(position);
        String section = getSection(item);
        holder.mItem = item;
        // The header shows only when this row is the one stored for its letter. For "adam" and
        // "Alice" at positions 0 and 1, "A" maps to 0, so only "adam" gets it and "Alice" keeps an
        // invisible title.
        holder.bind(section, section != null && mMapIndex.get(section) != null && mMapIndex.get(section) == position);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public AddItemObject getItem(int position) {
        return mValues.get(position);
    }

    class AsyckTaskClass extends AsyncTask<String, Void, List<AddItemObject>> {
        ContactsDiffUtilCallback objectDiffUtilCallback;
        /**
         * Filled in doInBackground off the main thread and handed to the adapter in onPostExecute
         * together with the rows.
         */
        LinkedHashMap<String, Integer> mapIndex = new LinkedHashMap<>();

        @Override
        protected List<AddItemObject> doInBackground(String... strings) {

            MobileApplication.toLog(this.getClass().getSimpleName(), "GetContactsRecyclerViewAdapter start");

            // Each execute passes exactly one string, the search text, which is empty for no
            // filter.
            String search = strings[0];

                List<AddItemObject> values = new ArrayList<>();

                try {
                    // User IDs already added, so a user seen twice in the contact iterator gives
                    // only one row; the check is a linear search of this list.
                    List<String> userIds = new ArrayList<>();

                    Iterator<ContactInfo> iterator = ClientSingleton.getClassSingleton().getClientConnector().getContactInfos();
                    while (iterator.hasNext()) {
                        ContactInfo contactInfo = iterator.next();
                        // Rows need a non-empty name. A contact whose contact status and state are
                        // both -1 is skipped before the status, admin and messaging tests.
                        if (!userIds.contains(ClientSingleton.getClassSingleton().getUserID(contactInfo)) && contactInfo.getName() != null && contactInfo.getName().length() != 0){
                            if (MobileApplication.getContactStatus(contactInfo) == -1 && contactInfo.getState() == -1){
                                continue;
                            }
                            if (MobileApplication.getContactStatus(contactInfo) != 0 && MobileApplication.getContactStatus(contactInfo) != 3 && MobileApplication.getContactStatus(contactInfo) != 1 && MobileApplication.getContactStatus(contactInfo) != 2 && !contactInfo.isAdmin() && contactInfo.canReceiveMessages()) {
                                if (search != null && !search.isEmpty()) {
                                    // The search text is matched as given against lower-cased
                                    // forms of the display string, name, username and number; one
                                    // hit keeps the contact.
                                    if (contactInfo.toString().toLowerCase().contains(search) || (contactInfo.getName() != null && contactInfo.getName().toLowerCase().contains(search)) || (contactInfo.getUsername() != null && contactInfo.getUsername().toLowerCase().contains(search)) || (contactInfo.getNumber() != null && contactInfo.getNumber().toLowerCase().contains(search))) {
                                        userIds.add(ClientSingleton.getClassSingleton().getUserID(contactInfo));
                                        values.add(new AddItemObject(contactInfo));
                                    }
                                } else {
                                    userIds.add(ClientSingleton.getClassSingleton().getUserID(contactInfo));
                                    values.add(new AddItemObject(contactInfo));
                                }
                            }
                        }
                    }

                    // Sorting ignores case, so "adam" and "Alice" fall in the same letter group
                    // and "adam" comes before "Zed".
                    Collections.sort(values, new Comparator<AddItemObject>() {
                        @Override
                        public int compare(AddItemObject addItemObject, AddItemObject t1) {
                            return addItemObject.toString().compareToIgnoreCase(t1.toString());
                        }
                    });

                    // Rebuilt against the sorted order, so each stored position is the first row
                    // of its letter in what the adapter will show.
                    mapIndex.clear();
                    for (int i = 0; i < values.size(); i++) {

                        AddItemObject addItemObject = values.get(i);
                        String section = addItemObject.toString();
                        if (section.length() > 1) {
                            String subSection = section.substring(0, 1).toUpperCase();
                            if (!mapIndex.containsKey(subSection)) {
                                mapIndex.put(subSection, i);
                            }
                        }
                    }
                    MobileApplication.toLog(this.getClass().getSimpleName(), "GetContactsRecyclerViewAdapter done contacts=" + values.size());
                } catch (IndexOutOfBoundsException e) {
                    values = new ArrayList<>();
                    e.printStackTrace();
                } catch (Exception e) {
                    values = new ArrayList<>();
                    e.printStackTrace();
                }

            return values;
        }


        private boolean isMember(ContactInfo contactInfo){
            return (MobileApplication.getContactStatus(contactInfo) > 2 && MobileApplication.getContactStatus(contactInfo) <= 5) || MobileApplication.getContactStatus(contactInfo) == 16;
        }

        @Override
        protected void onPostExecute(List<AddItemObject> values) {
            super.onPostExecute(values);

            if (values == null)
                return;

            try {
                // Clearing and refilling keeps the same list object, so references obtained from
                // getValues see the new rows.
                mValues.clear();
                mValues.addAll(values);
                // The map built in the background is swapped in with the rows, so stored positions
                // and headers refer to the same list.
                mMapIndex = mapIndex;
                if (objectDiffUtilCallback == null) {
                    notifyDataSetChanged();
                } else {
                    listDiffResult.dispatchUpdatesTo(GetContactsRecyclerViewAdapter.this);
                }

            } catch (Exception e) {
                MobileApplication.errorToLog(e);
            }
            // Runs after the try block whether or not it failed, so the list redraws from mValues
            // whenever values is non-null.
            notifyDataSetChanged();
        }
    };
}
