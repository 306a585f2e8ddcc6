/*
 * Loads the contacts that can start a chat, filters them by search text and sorts them by name,
 * ignoring case. They are shown in a RecyclerView with a letter header on the first entry of each
 * initial. doInBackground builds the sorted list plus a letter-to-position index. onPostExecute
 * swaps both into the adapter on the main thread and refreshes it. Binding reads mValues and
 * mMapIndex together, so the two must describe the same list.
 */
package smile.ringotel.it.fragments.fragment_sessions.createsession;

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
import smile.ringotel.it.fragments.fragment_sessions.createsession.sessionholder.OnSessionsListener;
import smile.ringotel.it.fragments.fragment_sessions.createsession.sessionholder.ViewHolder;

public class CSRecyclerViewAdapter extends RecyclerView.Adapter<ViewHolder> {

    private OnSessionsListener mListener;
    private DiffUtil.DiffResult listDiffResult;

    // first position of each upper-cased initial letter
    private LinkedHashMap<String, Integer> mMapIndex;
    private ArrayList<String> mSectionList;
    private String[] mSections;

    /**
     * Replaced in place in onPostExecute; getValues hands out this same list object.
     */
    private List<AddItemObject> mValues = new ArrayList();

    /**
     * The constructor already starts a background load with an empty filter.
     */
    public CSRecyclerViewAdapter(OnSessionsListener def) {
        mMapIndex = new LinkedHashMap<>();
        this.mListener = def;
        setContacts();
    }

    public void setContacts() {
        setContacts("");
    }

    public void setContacts(String filter) {
        // Without a client connector no task starts and the current list stays on screen.
        if (MobileApplication.getInstance().getClientConnector() == null) {
            return;
        }
        // Each call, such as one per search edit, starts a fresh task that reloads and refilters
        // all contacts.
        new AsyckTaskClass().execute(filter);
    }

    private void fillSections() {

        mMapIndex = new LinkedHashMap<>();
        for (int x = 0; x < mValues.size(); x++) {
            String fruit = mValues.get(x).toString();
            // Names of one character get no index entry. A contact named "A" therefore never shows
            // a header, because onBindViewHolder finds no position for its letter.
            if (fruit.length() > 1) {
                String ch = fruit.substring(0, 1);
                ch = ch.toUpperCase();

                if (!mMapIndex.containsKey(ch)) {
                    mMapIndex.put(ch, x);
                }
            }
        }

        Set<String> sectionLetters = mMapIndex.keySet();

        mSectionList = new ArrayList<String>(sectionLetters);

        Collections.sort(mSectionList);

        mSections = new String[mSectionList.size()];

        mSectionList.toArray(mSections);
    }

    private String getSection(AddItemObject item) {
        String fruit = item.toString();
        if (fruit.length() == 0) {
            return "";
        }

        return fruit.substring(0, 1).toUpperCase();
    }

    public List<AddItemObject> getValues() {
        return mValues;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contactsaddtogroupitem, parent, false);
        return new ViewHolder(view, mListener);


    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        AddItemObject item = getItem(position);
        String section = getSection(item);
        holder.mItem = item;
        // A header shows only on the item whose position the index records for its letter. With
        // sorted names "adam", "Alice", "bob" the index is A→0, B→2, so positions 0 and 2 get
        // headers. The map's Integer is unboxed, so the comparison is by value.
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
         * Built in the background and handed to the adapter in onPostExecute together with the
         * list it indexes.
         */
        LinkedHashMap<String, Integer> mapIndex = new LinkedHashMap<>();

        @Override
        protected List<AddItemObject> doInBackground(String... strings) {

            MobileApplication.toLog(getClass().getSimpleName(), "GetContactsRecyclerViewAdapter start");

            String filter = strings[0];

            List<AddItemObject> items = new ArrayList<>();

            try {
                // Holds the user IDs already added, so a contact that appears twice in the
                // iterator is listed once. An ID is recorded only when its contact is actually
                // added.
                List<String> list = new ArrayList();
                Iterator<ContactInfo> sIterator = ClientSingleton.getClassSingleton().getClientConnector().getContactInfos();
                while (sIterator.hasNext()) {
                    ContactInfo contactInfo = sIterator.next();
                    if (!list.contains(ClientSingleton.getClassSingleton().getUserID(contactInfo))) {
                        // A contact is kept only if it meets all of these: its name is not empty;
                        // its status or its state differs from -1; its status is none of 0, 1, 2
                        // and 3; it is not an admin; and it can receive messages.
                        if (contactInfo.getName() != null && contactInfo.getName().length() != 0 && (MobileApplication.getContactStatus(contactInfo) != -1 || contactInfo.getState() != -1) && MobileApplication.getContactStatus(contactInfo) != 0 && MobileApplication.getContactStatus(contactInfo) != 3 && MobileApplication.getContactStatus(contactInfo) != 1 && MobileApplication.getContactStatus(contactInfo) != 2 && !contactInfo.isAdmin() && contactInfo.canReceiveMessages()) {
                            // An empty or null filter keeps every eligible contact. Otherwise the
                            // filter must occur in the lower-cased display text, name, username or
                            // number. The filter itself is not lower-cased here;
                            // CreateSessionActivity's search watcher lower-cases it before handing
                            // it on.
                            if (filter == null || filter.isEmpty()) {
                                list.add(ClientSingleton.getClassSingleton().getUserID(contactInfo));
                                items.add(new AddItemObject(contactInfo));
                            } else if (contactInfo.toString().toLowerCase().contains(filter) || (contactInfo.getName() != null && contactInfo.getName().toLowerCase().contains(filter)) || ((contactInfo.getUsername() != null && contactInfo.getUsername().toLowerCase().contains(filter)) || (contactInfo.getNumber() != null && contactInfo.getNumber().toLowerCase().contains(filter)))) {
                                list.add(ClientSingleton.getClassSingleton().getUserID(contactInfo));
                                items.add(new AddItemObject(contactInfo));
                            }
                        }
                    }
                }

                class AddItemObjectComparator implements Comparator<AddItemObject> {
                    @Override
                    public int compare(AddItemObject o1, AddItemObject o2) {
                        return o1.toString().compareToIgnoreCase(o2.toString());
                    }
                }
                // Sorting ignores case, so "adam" sorts before "Zoe".
                Collections.sort(items, new AddItemObjectComparator());

                // Uses the same indexing as fillSections, applied to the sorted list so positions
                // match what onPostExecute installs.
                mapIndex.clear();
                for (int x = 0; x < items.size(); x++) {
                    String fruit = items.get(x).toString();
                    if (fruit.length() > 1) {
                        String ch = fruit.substring(0, 1);
                        ch = ch.toUpperCase();

                        if (!mapIndex.containsKey(ch)) {
                            mapIndex.put(ch, x);
                        }
                    }
                }

                MobileApplication.toLog(getClass().getSimpleName(), "GetContactsRecyclerViewAdapter done contacts=" + items.size());
            } catch (IndexOutOfBoundsException e) {
                items = new ArrayList<>();
                e.printStackTrace();
            } catch (Exception e) {
                items = new ArrayList<>();
                e.printStackTrace();
            }

            return items;
        }

        private boolean isMember(ContactInfo c) {
            // && binds tighter than ||, so this is true for status 3, 4 or 5, or for status 16.
            return MobileApplication.getContactStatus(c) > 2 && MobileApplication.getContactStatus(c) <= 5 || MobileApplication.getContactStatus(c) == 16;
        }

        @Override
        protected void onPostExecute(List<AddItemObject> addItemObjects) {
            super.onPostExecute(addItemObjects);

            if(addItemObjects == null) return;

            try {
                // onPostExecute runs on the main thread, where RecyclerView reads mValues, so the
                // list and its index are swapped here.
                mValues.clear();
                mValues.addAll(addItemObjects);
                mMapIndex = mapIndex;

                if (objectDiffUtilCallback == null) {
                    CSRecyclerViewAdapter.this.notifyDataSetChanged();
                } else {
                    listDiffResult.dispatchUpdatesTo(CSRecyclerViewAdapter.this);
                }

            } catch (Exception e) {
                MobileApplication.errorToLog(e);
            }

            // Runs even if the swap above threw, so the view redraws from whatever mValues holds.
            CSRecyclerViewAdapter.this.notifyDataSetChanged();

        }
    }
}
