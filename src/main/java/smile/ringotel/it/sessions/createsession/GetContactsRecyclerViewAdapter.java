/*
 * Loads the client's contacts, filters them by status and by an optional search string, sorts them
 * and shows them as rows. setContacts starts an AsyncTask; doInBackground walks the connector's
 * contact iterator, builds the filtered list together with a letter-to-first-position index, and
 * computes a DiffUtil result against the current list. onPostExecute then swaps the list and index
 * into the adapter on the main thread and notifies the RecyclerView. onBindViewHolder reads the
 * index to decide which row shows a section header.
 */
package smile.ringotel.it.sessions.createsession;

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
import smile.ringotel.it.sessions.createsession.sessionholder.OnSessionsListener;
import smile.ringotel.it.sessions.createsession.sessionholder.ViewHolder;

public class GetContactsRecyclerViewAdapter extends RecyclerView.Adapter<ViewHolder> {

    /**
     * The rows currently shown; raw-typed but holding only ContactInfo, and cleared and refilled
     * in onPostExecute.
     */
    private List mValues = new ArrayList<>();
    /**
     * Maps an upper-case first letter to the position of the first row that starts with it;
     * replaced as a whole after each load.
     */
    private LinkedHashMap<String, Integer> mMapIndex = new LinkedHashMap<>();
    private OnSessionsListener mListener;
    private String[] mSections;
    private ArrayList<String> mSectionList;
    private DiffUtil.DiffResult listDiffResult;


    public GetContactsRecyclerViewAdapter(OnSessionsListener listener) {
        mListener = listener;
        // Starts the first, unfiltered load as soon as the adapter is constructed.
        setContacts();
    }

    public void setContacts() {
        setContacts("");
    }

    public void setContacts(final String search) {
        // With no client connector there are no contacts to read, so the current list stays as it
        // is.
        if (MobileApplication.getInstance().getClientConnector() == null)
            return;
        // Every call starts its own task, so fast typing can run several filters at once; each one
        // replaces the list when it finishes.
        new AsyckTaskClass().execute(search);
    }

    class AsyckTaskClass extends AsyncTask<String, Void, List> {

        ContactsDiffUtilCallback objectDiffUtilCallback;
        DiffUtil.DiffResult diffResult;
        /**
         * Built in the background and assigned to the adapter only in onPostExecute, so binding
         * never sees a half-filled index.
         */
        LinkedHashMap<String, Integer> mapIndex = new LinkedHashMap<>();

        @Override
        protected List doInBackground(String... strings) {
            MobileApplication.toLog(getClass().getSimpleName(), "GetContactsRecyclerViewAdapter start");
            String search = strings[0];
            List<ContactInfo> contacts = new ArrayList<>();
            try {
                // User ids already added; a second contact with the same id is skipped.
                List<String> dockers = new ArrayList<>();

                try {
                    Iterator contactInfos = ClientSingleton.getClassSingleton().getClientConnector().getContactInfos();
                    while (contactInfos.hasNext()) {
                        ContactInfo contactInfo = (ContactInfo) contactInfos.next();
                        // A contact passes only if its user id is new, its name is non-empty, its
                        // status and state are not both -1, and its status is not 0, 1, 2 or 3.
                        if (!dockers.contains(ClientSingleton.getClassSingleton().getUserID(contactInfo))
                                && contactInfo.getName() != null && contactInfo.getName().length() != 0
                                && ((MobileApplication.getContactStatus(contactInfo) != -1 || contactInfo.getState() != -1)) && MobileApplication.getContactStatus(contactInfo) != 0 && MobileApplication.getContactStatus(contactInfo) != 3 && MobileApplication.getContactStatus(contactInfo) != 1
                                && MobileApplication.getContactStatus(contactInfo) != 2) {
                            // Admin contacts are never listed.
                            if (contactInfo.isAdmin())
                                continue;

                            // The search must already be lowercased, because only the contact
                            // fields are lowercased here.
                            if (search != null && !search.isEmpty()) {
                                // Substring match on the display string, name, username or number;
                                // for example the search "an" matches the name "Dana".
                                if ((contactInfo.toString() != null && contactInfo.toString().toLowerCase().contains(search)) ||
                                        (contactInfo.getName() != null && contactInfo.getName().toLowerCase().contains(search)) ||
                                        (contactInfo.getUsername() != null && contactInfo.getUsername().toLowerCase().contains(search)) ||
                                        (contactInfo.getNumber() != null && contactInfo.getNumber().toLowerCase().contains(search))) {
                                    dockers.add(ClientSingleton.getClassSingleton().getUserID(contactInfo));
                                    contacts.add(contactInfo);
                                }

                            } else {
                                dockers.add(ClientSingleton.getClassSingleton().getUserID(contactInfo));
                                contacts.add(contactInfo);
                            }
                        }
                    }
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                    return new ArrayList<ContactInfo>();
                }
                // Sorts members before non-members, then by display string ignoring case.
                class ContactComparator implements Comparator<ContactInfo> {

                    @Override
                    public int compare(ContactInfo infoFrom, ContactInfo infoTo) {
                        if (isMember(infoFrom) && !isMember(infoTo))
                            return -1;
                        if (!isMember(infoFrom) && (isMember(infoTo)))
                            return 1;
                        return infoFrom.toString().compareToIgnoreCase(infoTo.toString());
                    }

                    /**
                     * Status 3 has already been filtered out above, so members that reach the sort
                     * have status 4, 5 or 16.
                     */
                    private boolean isMember(ContactInfo infoFrom) {
                        return (MobileApplication.getContactStatus(infoFrom) > 2 && MobileApplication.getContactStatus(infoFrom) <= 5) ||
                                (MobileApplication.getContactStatus(infoFrom) == 16);
                    }
                }
                Collections.sort(contacts, new ContactComparator());
                mapIndex.clear();
                // Records the first position of each initial letter; with the sorted names "Alex",
                // "anna", "Bob" the index becomes A→0 and B→2.
                for (int i = 0; i < contacts.size(); i++) {
                    String _name_ = contacts.get(i).getName();
                    // Names of one character or less get no index entry.
                    if (_name_.length() <= 1) {
                        continue;
                    }
                    String indexKey = _name_.substring(0, 1).toUpperCase();
                    if (!mapIndex.containsKey(indexKey)) {
                        mapIndex.put(indexKey, i);
                    }
                }
                MobileApplication.toLog(getClass().getSimpleName(), "GetContactsRecyclerViewAdapter done contacts=" + contacts.size());
                try {
                    // The diff compares the rows shown now with the new result; if building it
                    // throws, the callback stays null and onPostExecute falls back to a full
                    // refresh.
                    objectDiffUtilCallback = new ContactsDiffUtilCallback(((List<ContactInfo>) mValues).stream().map(ContactInfoObject::new).collect(Collectors.toList()), contacts.stream().map(ContactInfoObject::new).collect(Collectors.toList()));
                    diffResult = DiffUtil.calculateDiff(objectDiffUtilCallback);
                } catch (Exception e) {

                }

            } catch (Exception e) {
                // Any other failure also yields an empty list rather than leaving the old one.
                contacts = new ArrayList<>();
                e.printStackTrace();
            }
            return contacts;
        }

        @Override
        protected void onPostExecute(List contacts) {
            super.onPostExecute(contacts);
            if (contacts == null)
                return;
            try {
                // The new index is published in the same step as the new list, so headers match
                // the rows they are bound to.
                mMapIndex = mapIndex;
                mValues.clear();
                mValues.addAll(contacts);
                // A diff result exists only when the callback was built, so the callback is used
                // as the test for which refresh path to take.
                if (objectDiffUtilCallback == null) {
                    notifyDataSetChanged();
                } else {
                    listDiffResult = diffResult;
                    listDiffResult.dispatchUpdatesTo(GetContactsRecyclerViewAdapter.this);
                }

            } catch (Exception e) {
                MobileApplication.errorToLog(e);
            }
            // After either path, a full refresh of every row also runs.
            notifyDataSetChanged();
        }

    }


    /**
     * Rebuilds the letter index from the current rows and keeps a sorted array of its letters.
     */
    private void fillSections() {
        mMapIndex = new LinkedHashMap<>();
        for (int i = 0; i < mValues.size(); i++) {
            ContactInfo contactInfo = (ContactInfo) mValues.get(i);

            String _name_ = contactInfo.getName();
            if (_name_.length() <= 1) {
                continue;
            }
            String indexKey = _name_.substring(0, 1).toUpperCase();
            if (!mMapIndex.containsKey(indexKey)) {
                mMapIndex.put(indexKey, i);
            }
        }
        // Sorting matters because the map keeps letters in the order they first appear, and
        // members are listed ahead of the alphabetical rows.
        Set<String> sectionLetters = mMapIndex.keySet();

        mSectionList = new ArrayList<>(sectionLetters);
        Collections.sort(mSectionList);

        mSections = new String[mSectionList.size()];

        mSectionList.toArray(mSections);
    }

    /**
     * Uses the display string, not the name, and returns an empty string when that string is
     * empty.
     */
    private String getSection(ContactInfo contactInfo) {
        String name = contactInfo.toString();
        if (name.length() == 0)
            return "";
        String section = name.substring(0, 1).toUpperCase();
        return section;
    }

    public List<ContactInfo> getValues() {
        return mValues;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.contactsaddtogroupitem, parent, false);
        return new ViewHolder(view, mListener);
    }


    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        ContactInfo contactInfo = getItem(position);
        String section = getSection(contactInfo);
        holder.mItem = contactInfo;
        // A header is shown only on the row whose position is the one stored for its letter, so
        // each letter gets at most one header.
        holder.bind(section, section != null && mMapIndex.get(section) != null && mMapIndex.get(section) == position, position);


    }


    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public ContactInfo getItem(int i) {
        return (ContactInfo) mValues.get(i);
    }

}
