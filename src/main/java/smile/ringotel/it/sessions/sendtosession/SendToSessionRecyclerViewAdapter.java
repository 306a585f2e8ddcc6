/*
 * Lists the chat-capable sessions other than a given one as selectable rows, sorted by name and
 * grouped under first-letter headers. updateData starts a background task that reads the sessions,
 * drops the excluded id, sorts them, and then on the main thread replaces the data, clears the
 * selection and rebuilds the visible rows and section index. Rows map to data through
 * visible_contacts. Tapping a row toggles its object in checkedItems, which getCheckedContacts
 * exposes.
 */
package smile.ringotel.it.sessions.sendtosession;

import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.avatarimages.AvatarImageView;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;

public class SendToSessionRecyclerViewAdapter extends RecyclerView.Adapter<SendToSessionRecyclerViewAdapter.ViewHolder> {

    /**
     * Sorted sessions from the last load; replaced only in onPostExecute.
     */
    private List mValues = new ArrayList<Object>();
    /**
     * Selected objects, matched by equals. Cleared on every reload.
     */
    private List checkedItems = new ArrayList<Object>();
    /**
     * Indexes into mValues of the rows shown; its size is the item count.
     */
    private Vector<Integer> visible_contacts = new Vector<>();
    /**
     * Maps each uppercase initial to the mValues index of the first item starting with it, in data
     * order.
     */
    private LinkedHashMap<String, Integer> mMapIndex = new LinkedHashMap<>();

    private boolean isSearch = false;

    public SendToSessionRecyclerViewAdapter(boolean isSearch) {
        this.isSearch = isSearch;
    }

    /**
     * Returns at once; the rows change only when the task finishes. A null id throws in the
     * background, because the task calls equals on it.
     */
    public void updateData(String  id){
        AsyckTaskClass mMyTask = new AsyckTaskClass();
        mMyTask.execute(id);
    }

    /**
     * A null list shows every row. Otherwise the list holds mValues indexes to keep, so passing
     * [0, 2] over three items shows rows 0 and 2.
     */
    public void updateVisibleRows(List<Integer> list_contactsId) {
        visible_contacts.clear();
        for (int i=0;i<mValues.size();i++) {
            if ((list_contactsId ==null)||(list_contactsId.contains(i)))
                visible_contacts.addElement(i);
        }
        notifyDataSetChanged();
    }

    /**
     * Only items whose text is longer than one character get an entry, and a letter seen again
     * keeps its first index. For "Alice", "Bob", "Bill" this gives A→0 and B→1.
     */
    private void fillSections(){

        mMapIndex = new LinkedHashMap<>();
        for (int i = 0; i < mValues.size(); i++) {
            String item = (mValues.get(i)).toString();
            if (item.length() > 1) {
                String ch = item.substring(0, 1);
                ch = ch.toUpperCase();
                if (!mMapIndex.containsKey(ch)) {
                    mMapIndex.put(ch, i);
                }
            }
        }
        Set<String> sectionLetters = mMapIndex.keySet();
        ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
        Collections.sort(sectionList);
        String[] sections = new String[sectionList.size()];
        sectionList.toArray(sections);
    }

    /**
     * Empty text gives an empty section name, which has no entry in mMapIndex.
     */
    private String getSection(Object contact){
        String item = contact.toString();
        if (item.length()==0)
            return "";
        return item.substring(0, 1).toUpperCase();
    }

    public List getValues() {
        return mValues;
    }

    /**
     * Turns an adapter position into an mValues index through visible_contacts. A position past
     * the visible list is used as is, and the result is clamped to the last data index.
     */
    private int getItemPosition(int position){
        int visibleContactPosition = position<visible_contacts.size()?
                visible_contacts.get(position):position;
        if (visibleContactPosition>=mValues.size())
            visibleContactPosition = mValues.size()-1;
        return visibleContactPosition;
    }

    public Object getItem(int position) {
        return mValues.get(getItemPosition(position));
    }

    /**
     * Passing true for an object that is already checked adds it a second time. The click handler
     * avoids this by passing the negation of its current state.
     */
    public void setChecked(int position, boolean isCh){
        Object objInfo = getItem(position);
        if (!isCh){
            checkedItems.remove(objInfo);
        }
        else{
            checkedItems.add(objInfo);
        }
        notifyItemChanged(position);
    }

    public List getCheckedContacts(){
        return checkedItems;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.contactsaddtogroupitem, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        Object objInfo = getItem(position);
        String secName = getSection(objInfo);
        holder.mItem = objInfo;
        // The header shows when the stored first index for this letter equals the adapter
        // position. With "Alice", "Bob", "Bill" all visible, position 2 ("Bill") finds B→1 and
        // hides its header.
        holder.bind(secName, (mMapIndex.get(secName)!=null?mMapIndex.get(secName):-1)==position, position);
    }

    @Override
    public int getItemCount() {
        return visible_contacts.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        public final TextView tvUserName;
        public final TextView mSectionName;
        public final MyImageView ivContactState;
        public final MyImageView cbSelectItem;
        public final AvatarImageView ivAvatar;
        public Object mItem;

        public ViewHolder(View view) {
            super(view);

            mView = view;
            this.ivContactState = (MyImageView) view.findViewById(R.id.ivContactState);
            this.tvUserName = (TextView) view.findViewById(R.id.tvUserName);
            this.mSectionName = (TextView) view.findViewById(R.id.section_title);
            this.cbSelectItem = (MyImageView) view.findViewById(R.id.cbSelectItem);

            this.ivAvatar = (AvatarImageView) view.findViewById(R.id.ivAvatar);
        }

        public void bind(String sectionName, boolean byFirstSectionPos,  final int position  ) {

            tvUserName.setText(mItem.toString());
            // The avatar update is posted to run after the current layout pass, not during
            // binding.
            ivAvatar.post(() -> ivAvatar.setObjectInfo(mItem));

            boolean isChecked = checkedItems.contains(mItem);
            try {
                // A null bitmap clears the check mark left by a recycled row.
                cbSelectItem.setImageBitmap(isChecked? MobileApplication.getInstance().getImageCache()
                        .getSvgBitmap(R.raw.ic_addcontact_check):null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The listener captures the position from this bind. Rebinding replaces it.
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean isChecked = checkedItems.contains(mItem);
                    setChecked(position, !isChecked);
                }
            });

            // In search mode the header view is left untouched.
            if (!isSearch) {
                this.mSectionName.setText(sectionName);
                this.mSectionName.setVisibility(byFirstSectionPos ? View.VISIBLE : View.INVISIBLE);
            }
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

    class CustomComparator implements Comparator<Object> {

        private String getName(Object objInfo){
            return objInfo instanceof ContactInfo?((ContactInfo)objInfo).getName():objInfo.toString();
        }

        @Override
        public int compare(Object objInfo1, Object objInfo2) {
            String user1Name = getName(objInfo1);
            String user2Name = getName(objInfo2);

            // Case-insensitive, so "bob" and "Bob" compare equal and sort next to each other.
            return user1Name.compareToIgnoreCase(user2Name);
        }
    }

    class AsyckTaskClass extends AsyncTask<String, Void, Void> {

        /**
         * Filled on the worker thread and read in onPostExecute once the work is done.
         */
        private final List<Object> loaded = new ArrayList<>();

        protected Void doInBackground(String... params) {

            String sessionId = params[0];

            Log.e("GetSelViewAdapter", "GetSelContactsActivity sessionId="+sessionId+" params="+params);

            loaded.clear();
            Iterator<SessionInfo> mSessionsInfo = MobileApplication.getInstance().getClientConnector().getSessionInfos();
            while (mSessionsInfo.hasNext()){
                SessionInfo sessionInfo = mSessionsInfo.next();
                Log.e("GetSelViewAdapter", "GetSelContactsActivity sessionInfo.getSessionId()="+sessionInfo.getSessionId());
                // Skips the excluded session and any session that cannot chat.
                if (!sessionId.equals(sessionInfo.getSessionId())) {
                    if (sessionInfo.canChat())
                        loaded.add(sessionInfo);
                }
            }
            // ContactInfo sorts by getName and everything else by toString, ignoring case.
            Collections.sort(loaded, new CustomComparator());

            return null;
        }

        /**
         * Runs on the main thread, so the adapter's lists change only there. The previous
         * selection is dropped because the old objects may no longer be in the list.
         */
        protected void onPostExecute(Void param) {
            mValues.clear();
            mValues.addAll(loaded);
            checkedItems.clear();

            visible_contacts.clear();
            for (int i=0;i<mValues.size();i++) {
                visible_contacts.addElement(i);
            }

            // Must run after mValues is refilled, since the section indexes point into it.
            // updateVisibleRows then shows every row and notifies the view.
            fillSections();
            updateVisibleRows(null);
        }
    }

}
