/*
 * Builds the list of contacts that a new session can be started with, as a RecyclerView adapter
 * that shows header rows and marks where each initial letter begins. collectContacts gathers
 * contacts on a pool thread from the client connector, plus single-party SMS chats when SMS trunks
 * exist. It splits them into favorites, list members and others, sorts each group and puts a
 * header row before each non-empty group. searchInList filters the current rows on the calling
 * thread. Both hand their result list to a main-looper Handler whose callback swaps mValues and
 * redraws, while the section maps and contactsIndexes, guarded by mMapLock, record first-letter
 * and per-contact positions for binding and lookups.
 */
package smile.ringotel.it.fragments.fragment_sessions.createsession;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
import java.util.Objects;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.threadpool.update.UpdateThreadPoolManager;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_sessions.createsession.sessionholder.OnSessionsListener;
import smile.ringotel.it.fragments.fragment_sessions.createsession.sessionholder.ViewHolder;

public class CreateSessionRecyclerViewAdapter extends RecyclerView.Adapter<ViewHolder>{

    /**
     * Passed only to contact-row holders; header rows get holders without a listener.
     */
    private OnSessionsListener mListener;
    private View mView;
    /**
     * Rows on screen: header objects built from the ints 0, 1 and 2 mixed with contact objects.
     * The list is replaced whole by RefreshHandlerCallback rather than edited.
     */
    private List<AddItemObject> mValues = new ArrayList<>();
    /**
     * Copy of mValues taken by the first search after a rebuild, so later keystrokes filter the
     * full list instead of the previous results; collectContacts resets it.
     */
    private List<AddItemObject> mSearchValues = new ArrayList<>();
    /**
     * Maps an upper-case first letter to the adapter position of the first contact with that
     * letter in the favorites group. The next two maps do the same for members and others.
     */
    private LinkedHashMap<String, Integer> mMapIndexFavorites = new LinkedHashMap <String, Integer> ();
    private LinkedHashMap<String, Integer> mMapIndexMembers = new LinkedHashMap <String, Integer> ();
    private LinkedHashMap<String, Integer> mMapIndexNaMembers = new LinkedHashMap <String, Integer> ();
    /**
     * Maps a user ID to that contact's adapter position; filled by setMapIndex and searchInList,
     * read by getPosition.
     */
    private Map<String, Integer> contactsIndexes = new HashMap<>();
    /**
     * Guards the section maps and contactsIndexes, which are written on the pool thread or the
     * search caller and read during binding.
     */
    private final Object mMapLock = new Object();

    private final int VIEW_EMPTY_TYPE = 0;
    private final int VIEW_CONTACT_TYPE= 1;

    List<AddItemObject> oldContacts = new ArrayList<>();
    /**
     * Bound to the application's main looper, so lists built off the UI thread are applied on it.
     */
    private Handler mServiceHandler;


    public CreateSessionRecyclerViewAdapter(OnSessionsListener listener) {

        mServiceHandler = new Handler(ClientSingleton.getClassSingleton().getApplicationContext().getMainLooper(),
                new RefreshHandlerCallback());

        mListener = listener;
        // Stable IDs let RecyclerView match rows across the full refreshes done by
        // RefreshHandlerCallback; getItemId must stay consistent for that.
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        // Contact rows use the ContactInfo hash code as their ID.
        AddItemObject itemObject = getItem(position);
        if (itemObject.getItem() instanceof ContactInfo) {
            return  itemObject.getItem().hashCode();
        }
        // Header rows are not contacts and get an ID outside the int range, based on their value.
        return Long.MIN_VALUE + Objects.hashCode(itemObject.getItem());
    }

    /**
     * Only starts the asynchronous rebuild; the new rows arrive later through mServiceHandler.
     */
    public void updateContactList(){
        collectContacts();
    }

    @Override
    public int getItemViewType(int position) {
        if (getItem(position).getItem() instanceof ContactInfo){
            return VIEW_CONTACT_TYPE;
        }
        return VIEW_EMPTY_TYPE;
    }

    // Names starting with a non-Latin character are placed before Latin ones
    private void sort(List<AddItemObject> values) {
        class LatinFirstComparator implements Comparator<AddItemObject> {
            /**
             * PRIMARY strength compares base letters only, so case and accents are ignored within
             * the Latin and non-Latin groups. The casts require that only contact items are
             * sorted, which holds because setMapIndex receives only the group lists.
             */
            Collator usCollator= Collator.getInstance();

            @Override
            public int compare(AddItemObject object1, AddItemObject object2) {
                usCollator.setStrength(Collator.PRIMARY);
                final ContactInfo contactInfo1 = (ContactInfo) object1.getItem();
                final ContactInfo contactInfo2 = (ContactInfo) object2.getItem();

                // Example: "Émile" against "Bob": É is outside A–Z, so isLatin("Émile") is false
                // while isLatin("Bob") is true, giving -1 and placing "Émile" first.
                if (isLatin(contactInfo1.toString()) && !isLatin(contactInfo2.toString()))
                {
                    return 1;
                }
                else if (!isLatin(contactInfo1.toString()) && isLatin(contactInfo2.toString()))
                {
                    return -1;
                }

                return usCollator.compare(contactInfo1.toString(), contactInfo2.toString());
            }
        }
        Collections.sort(values, new LatinFirstComparator());
    }

    private boolean isLatin(final String s)
    {
        // Counts ASCII letters, and the range '!' to '9' (punctuation and digits), as Latin, so
        // "5th Floor" sorts with the Latin names.
        final char c = s.charAt(0);
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '!' && c <= '9');
    }

    private void collectContacts(){

        Log.e(getClass().getSimpleName(),"stateChanged collectContacts=");

        // Runs on the update thread pool. If there is no connector or an exception occurs, the
        // empty contacts list is still sent, which clears the view.
        UpdateThreadPoolManager.getInstance().execute(() -> {
            List<AddItemObject> contacts = new ArrayList<>();

            Log.e(getClass().getSimpleName(),"stateChanged collectContacts UpdateThreadPoolManager");
            try
            {
                if (ClientSingleton.getClassSingleton().getClientConnector() != null)
                {

                    // User IDs already placed, so a contact found in both an SMS chat and the
                    // contact list appears once.
                    List<String> contactIDs = new ArrayList<>();
                    oldContacts.clear();
                    oldContacts.addAll(mValues);

                    List<AddItemObject> searchValuesFavorite = new ArrayList<>();
                    List<AddItemObject> searchValuesMembers = new ArrayList<>();
                    List<AddItemObject> naMembers = new ArrayList<>();

                    if (MobileApplication.hasSMSTrunks())
                    {
                        List<SessionInfo> chatCalls =
                                ClientSingleton.getClassSingleton().getClientConnector().getCalls("");
                        for (SessionInfo chatCall : chatCalls)
                        {
                            if ( (chatCall.getName() == null || chatCall.getName().isEmpty()) &&
                                    (chatCall.toString() == null || chatCall.toString().isEmpty()))
                            {
                                continue;
                            }
                            // Only chats with exactly one party are considered. Such a party joins
                            // the others group directly when it has an SMS number.
                            if (chatCall.getParties().size() == 1)
                            {
                                ContactInfo contactInfo = chatCall.getParties().get(0);
                                if (contactIDs.contains(ClientSingleton.getClassSingleton().getUserID(contactInfo)))
                                {
                                    continue;
                                }
                                contactIDs.add(contactInfo.getUserID());
                                if (contactInfo.hasSMSNumber())
                                {
                                    naMembers.add(new AddItemObject(contactInfo));
                                }
                            }
                        }
                    }

                    Iterator<ContactInfo> iterator = ClientSingleton.getClassSingleton().getClientConnector().getContactInfos();
                    while (iterator.hasNext())
                    {
                        ContactInfo contactInfo = iterator.next();

                        // Skips duplicates, contacts with status 0 or contact status 3, those
                        // without any name, with an empty name, or without a global ID.
                        if ( contactIDs.contains(ClientSingleton.getClassSingleton().getUserID(contactInfo)) ||
                                contactInfo.getStatus() == 0 ||
                                ((contactInfo.getName() == null || contactInfo.getName().isEmpty()) &&
                                        (contactInfo.toString() == null || contactInfo.toString().isEmpty())) ||
                                MobileApplication.getContactStatus(contactInfo) == 3 || "".equals(contactInfo.getName()) || contactInfo.getGlobalId() == null){
                            continue;
                        }
                        // Recorded before the messaging check, so a contact dropped by that check
                        // still blocks later duplicates of the same ID.
                        contactIDs.add(ClientSingleton.getClassSingleton().getUserID(contactInfo));
                        // A contact that cannot receive messages stays only if it has an SMS
                        // number and SMS trunks exist. It then goes to favorites first, else
                        // members, else others.
                        if (!contactInfo.canReceiveMessages() &&
                                (!contactInfo.hasSMSNumber() || !MobileApplication.hasSMSTrunks()))
                        {
                            continue;
                        }
                        else if (contactInfo.isFavorite())
                        {
                            searchValuesFavorite.add(new AddItemObject(contactInfo));
                        }
                        else if (ClientSingleton.getClassSingleton().isMemberOfList(contactInfo))
                        {
                            searchValuesMembers.add(new AddItemObject(contactInfo));
                        }
                        else{
                            naMembers.add(new AddItemObject(contactInfo));
                        }
                    }

                    synchronized (mMapLock)
                    {
                        mMapIndexFavorites = new LinkedHashMap <String, Integer> ();
                        mMapIndexMembers = new LinkedHashMap <String, Integer> ();
                        mMapIndexNaMembers = new LinkedHashMap <String, Integer> ();
                        // Each header is added before setMapIndex, so the offset equals the first
                        // contact's position. Example: three favorites put a header at 0 and
                        // favorites at 1–3, then the members header at 4 and the first member at
                        // 5.
                        if (!searchValuesFavorite.isEmpty())
                        {
                            contacts.add(new AddItemObject(0));
                            // setMapIndex sorts the group in place, so it must run before addAll
                            // for the rows to come out sorted.
                            setMapIndex(searchValuesFavorite,mMapIndexFavorites,contacts.size() );
                            contacts.addAll(searchValuesFavorite);
                        }
                        if (!searchValuesMembers.isEmpty())
                        {
                            contacts.add(new AddItemObject(1));
                            setMapIndex(searchValuesMembers,mMapIndexMembers,contacts.size() );
                            contacts.addAll(searchValuesMembers);
                        }
                        if (!naMembers.isEmpty())
                        {
                            contacts.add(new AddItemObject(2));
                            setMapIndex(naMembers,mMapIndexNaMembers,contacts.size() );
                            contacts.addAll(naMembers);
                        }
                    }

                     // Clears the search copy so the next search copies the rebuilt list.
                     if (!mSearchValues.isEmpty())
                     {
                         mSearchValues = new ArrayList<>();
                     }

                    Log.e(getClass().getSimpleName(), "stateChanged collectContacts cnts=" + contacts.size());
                }
            }
            catch (Exception e)
            {
                MobileApplication.errorToLog(e);
            }
            // Sent outside the try, so the view is updated after a failure too.
            Message message = mServiceHandler.obtainMessage();
            message.obj = contacts;
            mServiceHandler.sendMessage(message);
        });
    }

    /**
     * Sorts values, then walks them in order, so each letter keeps the position of its first
     * contact. Example: with offset 1, sorted "Ann", "Alex", "Bob" give A→1 and B→3.
     */
    private void setMapIndex(List<AddItemObject> values, LinkedHashMap<String, Integer> mMapIndex, int offset)
    {
        sort(values);
        for (int i = 0; i < values.size(); i++)
        {
            final AddItemObject itemObject = values.get(i);
            if (itemObject.getItem() instanceof ContactInfo){
                // Items with a null or empty text get no section entry but still get a
                // contactsIndexes entry.
                final String section = itemObject.toString() != null && !itemObject.toString().isEmpty() ?
                        String.valueOf(itemObject.toString().charAt(0)).toUpperCase() : null;
                if (section != null && !mMapIndex.containsKey(section)) {
                    mMapIndex.put(section, i + offset);
                }
                contactsIndexes.put(ClientSingleton.getClassSingleton().getUserID((ContactInfo) itemObject.getItem()), i + offset);
            }
        }
    }

    public int getPosition(String login){
        synchronized (mMapLock) {
            // Returns -1 for an unknown login.
            return contactsIndexes.get(login) == null ? -1 : contactsIndexes.get(login);
        }
    }

    public List<AddItemObject> getValues() {
        // Returns the live field, which is replaced, not modified, on each refresh.
        return mValues;
    }

    private String getSection(final ContactInfo contactInfo)
    {
        // Upper-cased like the map keys so isContainsKey can find it; an empty name gives "".
        final String name = contactInfo.toString();
        if (name.length() == 0)
        {
            return "";
        }
        return name.substring(0, 1).toUpperCase();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Contact rows use the add-to-group item layout and get the listener; header rows use the
        // empty-item layout.
        if (viewType == VIEW_CONTACT_TYPE)
        {
            mView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.contactsaddtogroupitem, parent, false);
            return new ViewHolder(mView,mListener);
        }else{
            mView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_contacts_empty_item, parent, false);
            return new ViewHolder(mView);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // Null only when the list is empty.
        final AddItemObject contactInfo = getItem(position);

        if (contactInfo == null){
            return;
        }
        holder.mItem  = contactInfo;

        if (contactInfo.getItem() instanceof ContactInfo){
            final String sectionName = getSection((ContactInfo) contactInfo.getItem());
            // Passes the row's letter and whether this row is the first with that letter in its
            // group.
            holder.bind(sectionName, isContainsKey(sectionName,position));
        }
        else{
            holder.bind();
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public AddItemObject getItem(int position){
        // A non-empty list with an out-of-range position still throws from List.get.
        if (mValues.isEmpty()){
            return null;
        }
        return mValues.get(position);
    }

    /**
     * Unlike getSection this lower-cases the letter, and returns "" for negative positions, header
     * rows and empty names.
     */
    public String getSectionName(int pos){
        if (pos < 0){
            return "";
        }
        final AddItemObject contactInfo = getItem(pos);
        if (contactInfo.getItem() instanceof ContactInfo){
            final ContactInfo contactItem = (ContactInfo) contactInfo.getItem();
            return contactItem.toString().isEmpty() ? "" :  contactItem.toString().substring(0,1).toLowerCase();
        }
        return "";

    }

     @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        Log.e(getClass().getSimpleName(),"collectContacts onAttachedToRecyclerView="+mValues.size());

    }

    public void searchContacts(String text){
        MobileApplication.toLog(getClass().getSimpleName(),"SearchTaskClass searchContacts search  prefix="+text);

        // Empty text rebuilds the full list asynchronously; other text is filtered synchronously.
        // A null text would throw here.
        if (text.isEmpty())
        {
            updateContactList();
        }
        else
        {
            searchInList(text);
        }
    }

    /**
     * Runs on the caller's thread and reaches the UI only through mServiceHandler.
     */
    private void searchInList(String text){
        try
        {
            if (mSearchValues.isEmpty()){
                mSearchValues.addAll(mValues);
            }

            List<AddItemObject> contacts = new ArrayList<>();
            List<String> contactsIDs = new ArrayList<>();

            if (text != null && !text.isEmpty()) {
                // Strips whitespace and parentheses, so "(555) 12" becomes "55512", matching the
                // normalisation applied to phone details below.
                text = text.replaceAll("\\s+|\\(|\\)", "");
            }

            ClientSingleton.toLog(getClass().getSimpleName(),"SearchTaskClass Contacts doInBackground contacts="+contacts.size());

            for ( int i = 0; i < mSearchValues.size(); i++){
                AddItemObject set = mSearchValues.get(i);
                if (!(set.getItem() instanceof ContactInfo)){
                    continue;
                }
                ContactInfo contactInfo = (ContactInfo) set.getItem();
                // Skips duplicates, the "IT Admin" entry and contacts without display text.
                if (contactsIDs.contains(ClientSingleton.getClassSingleton().getUserID(contactInfo)) ||
                        "IT Admin".equals(contactInfo.toString()) ||
                        contactInfo.toString() == null || contactInfo.toString().isEmpty() || text == null || text.isEmpty())
                {
                    continue;
                }

                // Name matches are case-insensitive; the number check lower-cases only the number.
                if (contactInfo.toString().toLowerCase().contains(text.toLowerCase()) ||
                        contactInfo.toString().toLowerCase().contains(text) ||
                        (contactInfo.getNumber() != null && contactInfo.getNumber().toLowerCase().contains(text)) )
                {
                    contactsIDs.add(ClientSingleton.getClassSingleton().getUserID(contactInfo));
                    contacts.add(set);
                   continue;
                }

                // A phone detail value may be a map whose "value" entry holds the number, or any
                // object whose toString is used.
                for (ContactInfo.Detail detail : contactInfo.getPhoneDetails()){
                    String number = detail.getValue() instanceof Map<?,?> ? (String)((Map<?, ?>) detail.getValue()).get("value") : detail.getValue().toString();
                    if (number != null && !number.isEmpty() && number.replaceAll("\\s+|\\(|\\)", "").toLowerCase().contains(text)){
                        contactsIDs.add(ClientSingleton.getClassSingleton().getUserID(contactInfo));
                        contacts.add(set);
                        // Stops after the first matching detail so a contact is added once.
                        break;
                    }
                }
            }

            ClientSingleton.toLog(getClass().getSimpleName(),"SearchTaskClass Contacts doInBackground contacts 2 ="+contacts.size());

            // In search results there are no header rows, so positions are indexes in the filtered
            // list. Only the members map is rebuilt, and the other maps are emptied.
            synchronized (mMapLock)
            {
                mMapIndexMembers.clear();
                mMapIndexFavorites.clear();
                mMapIndexNaMembers.clear();
                for (int i = 0; i < contacts.size(); i++)
                {
                    AddItemObject itemObject = contacts.get(i);
                    // Every result here is a contact, since headers were skipped above, so the
                    // cast below holds. An empty text would throw at substring, which the catch
                    // logs.
                    String section = itemObject.toString().substring(0,1).toUpperCase();
                    if (!mMapIndexMembers.containsKey(section))
                    {
                        mMapIndexMembers.put(section, i);
                    }
                    // Positions now refer to the filtered list that is about to replace mValues.
                    contactsIndexes.put(ClientSingleton.getClassSingleton().getUserID((ContactInfo) itemObject.getItem()), i);
                }
            }

            MobileApplication.toLog(getClass().getSimpleName(),
                    "ContactsRecyclerViewAdapter done contacts="+contacts.size());

            Message message = mServiceHandler.obtainMessage();
            message.obj = contacts;
            mServiceHandler.sendMessage(message);
        }
        catch (Exception e){
            MobileApplication.errorToLog(e);
        }
    }

    private boolean isContainsKey(String sectionName, int i)
    {
        // Checks the members, favorites and others maps in turn and is true when any of them
        // stores exactly this position for the letter. A letter present in two groups therefore
        // opens a section in each.
        boolean flag = false;
        int x = -1;
        try
        {
            synchronized (mMapLock)
            {
                x = mMapIndexMembers.get(sectionName) != null ? mMapIndexMembers.get(sectionName) : -1;
                if (x == i)
                {
                    flag = true;
                }
                else
                {
                    x = mMapIndexFavorites.get(sectionName) != null ? mMapIndexFavorites.get(sectionName) : -1;
                    if (x == i)
                    {
                        flag = true;
                    }
                    else
                    {
                        x = mMapIndexNaMembers.get(sectionName) != null ? mMapIndexNaMembers.get(sectionName) : -1;
                        if (x == i)
                        {
                            flag = true;
                        }
                    }
                }
            }

        }
        catch (Exception e)
        {

        }
        return flag;
    }

    private void print(ContactInfo contactInfo){
        // Logs the contact's identity, status and contact fields in one line.
        ClientSingleton.toLog(getClass().getSimpleName(), "contactInfo="+contactInfo +" ClientSingleton.getClassSingleton().getUserID(contactInfo)="
                +ClientSingleton.getClassSingleton().getUserID(contactInfo)+
                " getName="+contactInfo.getName()+"getStatus="+contactInfo.getStatus()+
                "new getStatus="+MobileApplication.getContactStatus(contactInfo)+"getState="+
                contactInfo.getState()+"isAdmin="+contactInfo.isAdmin()+
                " contactInfo.isUser()="+contactInfo.isUser()+
                " contactInfo.isPhone()="+contactInfo.isPhone()+
                " contactInfo.canReceiveMessages()="+contactInfo.canReceiveMessages()+
                " contactInfo.getLocalId()="+contactInfo.getLocalId()+
                " contactInfo.getNumber()="+contactInfo.getNumber()+
                " contactInfo.getPrimaryEmail()="+contactInfo.getPrimaryEmail()+
                " contactInfo.getPrimaryPhoneNumber()="+contactInfo.getPrimaryPhoneNumber());
    }

    /**
     * Runs on the main looper, so mValues is only swapped on the UI thread. Every list is a full
     * replacement, hence notifyDataSetChanged instead of finer notifications.
     */
    class RefreshHandlerCallback implements Handler.Callback{
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.obj != null)
            {
                // Both senders post an ArrayList, so the cast holds; a null obj keeps the old rows
                // but still refreshes.
                mValues = (ArrayList <AddItemObject> ) msg.obj;
            }
            notifyDataSetChanged();
            return true;
        }

    }
}
