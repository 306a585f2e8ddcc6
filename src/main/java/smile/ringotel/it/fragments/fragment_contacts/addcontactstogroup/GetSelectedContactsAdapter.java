/*
 * Backs a RecyclerView of selectable user contacts. A background task filters, de-duplicates and
 * sorts the source list, then swaps the result into the displayed list on the main thread and
 * applies a DiffUtil diff against the previous list. The source list is the items passed in, or
 * the staff contacts when that is empty. Members given at construction sort to the top and are
 * re-checked after every reload. A first-letter index maps each section letter to the first
 * position that carries it, and binding uses it to decide which rows show a header.
 */
package smile.ringotel.it.fragments.fragment_contacts.addcontactstogroup;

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
import java.util.stream.Collectors;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.ContactInfoObject;
import smile.android.api.util.diffutils.ContactsDiffUtilCallback;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.addcontactstogroup.holder.ViewHolder;

public class GetSelectedContactsAdapter extends RecyclerView.Adapter<ViewHolder>{

    /**
     * Displayed rows, replaced only in onPostExecute; positions stored in mMapIndex refer to this
     * list.
     */
    private List<ContactInfo> mValues = new ArrayList<>();
    private final GetSelectedContactsFragment.OnAddToChatListFragmentInteractionListener mListener;
    /**
     * Selected contacts; contains and remove match by equals, so equal ContactInfo objects count
     * as the same selection.
     */
    private List<ContactInfo> checked = new ArrayList<>();
    private List<ContactInfo> members = new ArrayList<>();
    /**
     * Upper-cased first letter of a name mapped to the position of the first row starting with it,
     * kept in list order.
     */
    private LinkedHashMap<String, Integer> mMapIndex = new LinkedHashMap<>();
    private ArrayList<String> mSectionList;
    private String[] mSections;
    /**
     * True when a non-empty members list was given; each reload then forces members checked and
     * every other shown contact unchecked.
     */
    private boolean withMembers = false;

   public GetSelectedContactsAdapter(List<ContactInfo> items, List<ContactInfo> members,
                                     GetSelectedContactsFragment.OnAddToChatListFragmentInteractionListener listener) {
        mListener = listener;

        // contacts is already initialised here, because field initialisers run before the
        // constructor body. A non-empty items list stays the fixed source; an empty one makes the
        // task load staff contacts.
        contacts.addAll(items);
        this.members.addAll(members);
       if (!members.isEmpty()) {
           withMembers = true;
       }
       MobileApplication.toLog(toString(), "members="+ members);

       // Rows appear only once the task finishes, so the list is empty right after construction.
       setContacts();
    }

    public void setContacts() {
       setContacts("");
    }

    public void setContacts(String filter) {
       // Without a client connector no load starts and the list keeps its current rows.
       if (MobileApplication.getInstance().getClientConnector() == null) return;
       AsyckTaskClass asyckTaskClass = new AsyckTaskClass();
       asyckTaskClass.execute(filter);
    }

    /**
     * Members are cleared too; they are checked again only on the next reload when withMembers is
     * set.
     */
    public void unCheck() {
       checked.clear();
       fillSections();
       notifyDataSetChanged();
    }

    public void setCheckedAll() {
       for (int i = 0; i < mValues.size(); i++) {
           // The contains check keeps a contact from being added twice when it was already
           // selected.
           if (!checked.contains(mValues.get(i))) checked.add(mValues.get(i));
       }
        fillSections();
        notifyDataSetChanged();
    }

    /**
     * Rebuilds the letter index from mValues and keeps the letters sorted in mSectionList and
     * mSections. A name of one character is skipped, so it never starts a section.
     */
    private void fillSections() {
       mMapIndex = new LinkedHashMap<>();
        for (int i = 0; i < mValues.size(); i++) {
            String contactName = mValues.get(i).getName();
            if (contactName.length() > 1) {
                String fruit = contactName.substring(0, 1).toUpperCase();
                if (!mMapIndex.containsKey(fruit)) {
                    mMapIndex.put(fruit, i);
                }
            }
        }
        Set<String> sectionLetters = mMapIndex.keySet();
        mSectionList = new ArrayList<>(sectionLetters);
        Collections.sort(mSectionList);
        mSections = new String[mSectionList.size()];
        mSectionList.toArray(mSections);
    }

    private String getSection(ContactInfo item) {
        // The header letter comes from toString(), while the index is keyed by getName(); a header
        // shows only when both yield the same letter.
        String fruit = item.toString();
        if (fruit.length() == 0) return "";
        return fruit.substring(0, 1).toUpperCase();
    }

    public List<ContactInfo> getValues() {
       return mValues;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
       View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contactsaddtogroupitem, parent, false);
        return new ViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ContactInfo item = getItem(position);
        String header = getSection(item);
        holder.mItem = item;
        // For rows Alice, Anna, Bob the index is A=0, B=2, so Bob at position 2 shows header B and
        // Anna at 1 gets false and shows none.
        int checkPosition = mMapIndex.get(header) != null ? mMapIndex.get(header) : -1;
        holder.bind(item, header, checkPosition == position, position);
    }

    @Override
    public int getItemCount() {
       return mValues.size();
    }

    public ContactInfo getItem(int pos) {
       return mValues.get(pos);
    }

    /**
     * Unchecking removes the contact on every path; checking appends it. Only the touched row is
     * redrawn.
     */
    public void setChecked(ContactInfo info, int pos, boolean isChecked) {
       if (!isChecked) {
            if (members.contains(info) || isChecked || checked.size() == 1) {
                checked.remove(info);

            } else {
                checked.remove(info);
            }
        } else {
            checked.add(info);
        }
        notifyItemChanged(pos);
    }

    public boolean isChecked(ContactInfo mItem) {
       return checked.contains(mItem);
    }

    public List<ContactInfo> getCheckedContacts() {
       // Returns the live list, so later checks and reloads change what the caller holds.
       return checked;
    }

    // Members come first, then everything is ordered by name
    class CustomComparator implements Comparator<ContactInfo> {
        /**
         * Names compare with String.compareTo, which is case-sensitive, so upper-case initials
         * sort before lower-case ones within each group.
         */
        @Override
        public int compare(ContactInfo o1, ContactInfo o2) {
            if (members.contains(o1) && members.contains(o2)) {
                return o1.getName().compareTo(o2.getName());
            } else if (members.contains(o1) && !members.contains(o2)){
                return -1;
            } else if (!members.contains(o1) && members.contains(o2)) {
                return 1;
            } else {
                return o1.getName().compareTo(o2.getName());
            }
        }
    }

    private List<ContactInfo> contacts = new ArrayList<>();

    /**
     * Builds the new row list off the main thread and computes the diff there; onPostExecute
     * applies both on the main thread.
     */
    class AsyckTaskClass extends AsyncTask<String, Void, List> {
       ContactsDiffUtilCallback objectDiffUtilCallback;
       @Override
       protected List doInBackground(String... filter) {
           MobileApplication.toLog(getClass().getSimpleName(), "ContactsRecyclerViewAdapter start");
           String filterStr = filter[0];

           List<ContactInfo> tempArrayList = new ArrayList<>();
           try {
               // An empty source means no items were passed in, so staff contacts are loaded once
               // and reused by later filters.
               if (contacts.isEmpty()) {
                   contacts.addAll(MobileApplication.getStaffContacts());
               }
               List<String> userIDs = new ArrayList<>();
               for (ContactInfo contactInfo : contacts) {
                   // userIDs keeps the first contact per user ID; later ones with the same ID are
                   // dropped, as are contacts with no name.
                   if (userIDs.contains(ClientSingleton.getClassSingleton().getUserID(contactInfo)) || contactInfo.getName() == null || contactInfo.getName().length() == 0) {
                       continue;
                   } else if ((MobileApplication.getContactStatus(contactInfo) == -1 && contactInfo.getState() == -1)
                           || MobileApplication.getContactStatus(contactInfo) == 0 || MobileApplication.getContactStatus(contactInfo) == 3
                           || MobileApplication.getContactStatus(contactInfo) == 1 || MobileApplication.getContactStatus(contactInfo) == 2) {
                       // Contacts whose status is 0, 1, 2 or 3, or whose status and state are both
                       // -1, are left out.
                       continue;
                   }

                   // Admins and non-user entries are never offered.
                   if (contactInfo.isAdmin() || !contactInfo.isUser()) {
                       continue;
                   }

                   if (filterStr == null || filterStr.isEmpty()) {
                       userIDs.add(ClientSingleton.getClassSingleton().getUserID(contactInfo));
                       tempArrayList.add(contactInfo);
                   } else {
                       // A contact matches when the filter text occurs in its lower-cased
                       // toString, name, username or number.
                       boolean matchFilter = (contactInfo.toString() != null && contactInfo.toString().toLowerCase().contains(filterStr)) ||
                               (contactInfo.getName() != null && contactInfo.getName().toLowerCase().contains(filterStr)) ||
                               (contactInfo.getUsername() != null && contactInfo.getUsername().toLowerCase().contains(filterStr)) ||
                               (contactInfo.getNumber() != null && contactInfo.getNumber().toLowerCase().contains(filterStr));
                       if (matchFilter) {
                           userIDs.add(ClientSingleton.getClassSingleton().getUserID(contactInfo));
                           tempArrayList.add(contactInfo);
                       }
                   }
               }

               // Members go first so that, after the diff, they sit at the top of the list.
               Collections.sort(tempArrayList, new CustomComparator());

               // Same rebuild as fillSections but over the new list; when a letter occurs both
               // among members and later, the first position wins.
               mMapIndex.clear();

               for (int i = 0; i < tempArrayList.size(); i++) {
                   String contactName = tempArrayList.get(i).getName();
                   if (contactName.length() > 1) {
                       String fruit = contactName.substring(0, 1).toUpperCase();
                       if (!mMapIndex.containsKey(fruit)) {
                           mMapIndex.put(fruit, i);
                       }
                   }
               }

               MobileApplication.toLog(getClass().getSimpleName(), "ContactsRecyclerViewAdapter done contacts="+ (tempArrayList != null ? tempArrayList.size() : null));
           } catch (IndexOutOfBoundsException e) {
               tempArrayList = new ArrayList<>();
               e.printStackTrace();
               return tempArrayList;
           } catch (Exception e) {
               tempArrayList = new ArrayList<>();
               e.printStackTrace();
               return tempArrayList;
           }
           try {
               // Diffs the old rows against the new through ContactInfoObject wrappers; if this
               // throws, objectDiffUtilCallback may stay null and onPostExecute falls back to a
               // full refresh.
               objectDiffUtilCallback = new ContactsDiffUtilCallback(mValues.stream().map(ContactInfoObject::new).collect(Collectors.toList()), tempArrayList.stream().map(ContactInfoObject::new).collect(Collectors.toList()));
               listDiffResult = DiffUtil.calculateDiff(objectDiffUtilCallback);
           } catch (Exception ignored){
           }
           return tempArrayList;
       }

       @Override
       protected void onPostExecute(List usersList) {
           super.onPostExecute(usersList);

           if (usersList == null) return;

           try {
               mValues.clear();
               mValues.addAll(usersList);

               // Members in the new list become checked; any other shown contact is unchecked,
               // even if the user picked it before the reload.
               if (withMembers) {
                   for (int i = 0; i < mValues.size(); i++) {
                       ContactInfo contactInfo = mValues.get(i);
                       if (members.contains(contactInfo)) {
                           if (!checked.contains(contactInfo)) checked.add(contactInfo);
                       } else {
                           checked.remove(contactInfo);
                       }
                   }
               }

               if (objectDiffUtilCallback == null) {
                   notifyDataSetChanged();
               } else {
                   listDiffResult.dispatchUpdatesTo(GetSelectedContactsAdapter.this);
               }
           } catch (Exception e) {
               MobileApplication.errorToLog(e);
           }

           notifyDataSetChanged();
       }

   }

   /**
    * Written by doInBackground and read in onPostExecute once objectDiffUtilCallback is set.
    */
   private DiffUtil.DiffResult listDiffResult;

}
