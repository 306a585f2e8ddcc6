/*
 * Builds the member list for a group chat screen, used by either the edit-group activity or the
 * new-session activity. Exactly one of the two activity fields is set, by the constructor used.
 * loadItems pulls contacts and admin ids from that activity and splits them into admins and plain
 * members. collectValues flattens them into mValues as header, admins, header, members. Rows are
 * told apart by class: ViewContactInfo rows are headers. groupStatus decides whether a header
 * offers the add-member action.
 */
package smile.ringotel.it.sessions.groupsessions.groupsessions;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.groupsessions.groupsessions.editgroup.GroupSessionInfoActivity;
import smile.ringotel.it.sessions.groupsessions.groupsessions.holders.ContactViewHolder;
import smile.ringotel.it.sessions.groupsessions.groupsessions.newgroup.NewSessionActivity;

public class GroupSessionInfoAdapter extends RecyclerView.Adapter<GroupSessionInfoAdapter.ViewHolder> {

    /**
     * Flattened rows the RecyclerView shows; rebuilt from scratch by every collectValues call.
     */
    private List<ContactInfo> mValues =  new ArrayList<ContactInfo>();

    /**
     * View type codes returned by getItemViewType and handed to ViewHolder as its fixed mode.
     */
    private int HEADER_TYPE = 0;
    private int CONTACT_TYPE = 1;
    private Handler mHandler = new Handler();
    /**
     * Holds the most recent dialog built by makeMenuDialog, so the menu's click handlers can close
     * it.
     */
    private AlertDialog menuAlertDialog;
    private GroupSessionInfoActivity groupSessionInfoActivity;
    private NewSessionActivity newGroupSessionActivity;
    /**
     * Is 3 for a new session, otherwise the activity's session status; bind reads it to choose
     * header action visibility.
     */
    private int groupStatus;

    /**
     * Non-admin members left after filtering in loadItems, plus any contacts merged in later by
     * updateList.
     */
    private List<ContactInfo> items = new ArrayList<ContactInfo>();
    /**
     * Contacts whose user id appears in the activity's admin id list.
     */
    private List<ContactInfo> admins = new ArrayList<ContactInfo>();

    // Section header row; the user id only has to be unique
    class ViewContactInfo extends ContactInfo {
        /**
         * Whether this header heads the admin section; passed on to the add-member callbacks.
         */
        public boolean isadmin;

        public ViewContactInfo() {
            super();
            super.setUserId(String.valueOf(System.currentTimeMillis()));
        }
    }


    public GroupSessionInfoAdapter(GroupSessionInfoActivity groupSessionInfoActivity) {
        this.groupSessionInfoActivity =  groupSessionInfoActivity;
        // Status is read once here, so later status changes only show after a new adapter is
        // built.
        this.groupStatus = groupSessionInfoActivity.getSessionStatus();
        loadItems();
    }

    public GroupSessionInfoAdapter(NewSessionActivity newGroupSessionActivity) {
        this.newGroupSessionActivity =  newGroupSessionActivity;
        // Status 3 makes every header show the add-member action.
        this.groupStatus = 3;
        loadItems();
    }

    /**
     * Each of these three getters asks whichever activity was given, falling back to
     * newGroupSessionActivity when the edit activity is null.
     */
    private List<ContactInfo> getItems() {
        if (groupSessionInfoActivity != null)
            return groupSessionInfoActivity.getItems();
        else
            return newGroupSessionActivity.getItems();
    }
    private List<String> getAdmins(){
        if (groupSessionInfoActivity != null)
            return groupSessionInfoActivity.getAdmins();
        else
            return newGroupSessionActivity.getAdmins();
    }
    private RecyclerView getRecyclerView(){
        if (groupSessionInfoActivity != null)
            return groupSessionInfoActivity.getRecyclerView();
        else
            return newGroupSessionActivity.getRecyclerView();

    }

    public void loadItems(){
        List<ContactInfo> ilist = getItems();
        if (ilist == null)
            ilist = new ArrayList<>();

        List<String> alist = getAdmins();
        if (alist == null)
            alist = new ArrayList<>();

        // Both lists are cleared first so a reload does not duplicate rows.
        admins.clear();
        items.clear();
        items.addAll(ilist);
        List<String> listAdmin = new ArrayList<>();
        listAdmin.addAll(alist);
        // Drop the own user and unknown contacts, move admins into their own list
        for (int i = items.size() - 1; i >= 0; i--){
            ContactInfo cInfo = items.get(i);
            Log.e(getClass().getSimpleName(), "contactInfo=" + cInfo + " state="+cInfo.getState()+" status=" + MobileApplication.getContactStatus(cInfo));
            // The own user is left out by comparing ids with the connector's user id.
            if (ClientSingleton.getClassSingleton().getUserID(cInfo).equals(ClientSingleton.getClassSingleton().getClientConnector().getUserId())) {
                items.remove(i);
            } else if (listAdmin.contains(ClientSingleton.getClassSingleton().getUserID(cInfo))) {
                    admins.add(cInfo);
                    items.remove(i);
            } else if (MobileApplication.getContactStatus(cInfo) == -1 && MobileApplication.getContactStatus(cInfo) == -1) {
                items.remove(i);
            }
        }
        // An empty list merges nothing extra; it only rebuilds the rows from admins and items.
        collectValues(new ArrayList<ContactInfo>());
        // For public channels in edit mode it also calls getPublicMembers on the activity.
        if (groupSessionInfoActivity != null && groupSessionInfoActivity.isPublicChannel())
            groupSessionInfoActivity.getPublicMembers();

    }
    /**
     * For example, 2 admins and 3 members give 7 rows: header "label6 2", two admins, header
     * "label7 3", three members. A public channel in a new session leaves out the admin header and
     * admins.
     */
    private void collectValues(List<ContactInfo> items_new) {
        mValues.clear();

        boolean flag = newGroupSessionActivity != null && newGroupSessionActivity.isPublicChannel();
        ViewContactInfo header = new ViewContactInfo();
        if (!flag){
            header.setName(ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.group_label6) + " " + admins.size());
            header.isadmin = true;
            mValues.add(header);
            mValues.addAll(admins);
        }
        // New contacts are appended to items unless already present by equals, so items grows
        // across calls and the member header count includes them.
        for (ContactInfo contactInfo : items_new){
            if (items.contains(contactInfo))
                continue;
                items.add(contactInfo);
        }
        header = new ViewContactInfo();
        header.setName(ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.group_label7) + " " + items.size());
        header.isadmin = false;
        mValues.add(header);
        mValues.addAll(items);
        // The change notification is posted to the main looper rather than issued directly.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });

    }

    public void updateList(List<ContactInfo> list){
        // Only merges into the member section; admins are not recomputed here.
        collectValues(list);
    }

    @Override
    public int getItemViewType(int position) {
        // Header rows are recognised only by being ViewContactInfo instances.
        if (getItem(position) instanceof ViewContactInfo)
            return HEADER_TYPE;
        return CONTACT_TYPE;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
       View v = null;
       if (viewType == HEADER_TYPE)
            v = LayoutInflater.from(parent.getContext())
               .inflate(R.layout.group_members_header, parent, false);
       else
           v = LayoutInflater.from(parent.getContext())
                   .inflate(R.layout.group_mem_item, parent, false);

        return new ViewHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
         holder.bind(mValues.get(position));
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public ContactInfo getItem(int position){
        return mValues.get(position);
    }

    public String getSectionName(int position){
        // Expects a non-empty name; an empty one makes substring throw.
        return getItem(position).getName().substring(0, 1).toLowerCase();
    }

    /**
     * Rebinds the visible row whose user id matches mItem. index counts layout children from 0
     * while i counts adapter positions from firstIndex, so child index equals i minus firstIndex.
     * It stops after the first match.
     */
    public void reloadHolder(ContactInfo mItem, RecyclerView recyclerView) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int firstIndex = layoutManager.findFirstVisibleItemPosition();
        int lastIndex =  layoutManager.findLastVisibleItemPosition();
        int index = 0;
        for (int i = firstIndex; i <= lastIndex; i++){
                if (layoutManager.getChildAt(index) != null){
                    ContactInfo c = getItem(i);
                    if (c.getUserID() != null && ClientSingleton.getClassSingleton().getUserID(mItem).equals(c.getUserID())){
                        GroupSessionInfoAdapter.ViewHolder holder = (GroupSessionInfoAdapter.ViewHolder) recyclerView.getChildViewHolder(layoutManager.getChildAt(index));
                        if (holder != null)
                            holder.bind(mItem);
                       return;
                    }
                }
            index++;
        }
    }

    public void updateHolder(String id) {
        // findViewHolderForAdapterPosition returns null for rows not on screen, so only visible
        // matching rows get a fresh avatar.
        for (int i = 0;i < getItemCount(); i++){
            GroupSessionInfoAdapter.ViewHolder holder = (GroupSessionInfoAdapter.ViewHolder) getRecyclerView().findViewHolderForAdapterPosition(i);
            if (holder != null && id.equals(holder.mItem.getUserID()))
                holder.updateAvatar(holder.mItem);
        }
    }


    /**
     * mode is fixed from the view type at creation, so bind always takes the branch matching the
     * inflated layout.
     */
    public class ViewHolder extends ContactViewHolder {

        public final View mView;
        public final MyImageView ivAction;
        public final TextView tvUserName;
        private final MyImageView ivMenu;
        private final LinearLayout llAction;
        public ContactInfo mItem;
        private int mode;


        public ViewHolder(final View view, int mode) {
            super(view);
            mView = view;
            this.mode = mode;
            ivMenu = (MyImageView) view.findViewById(R.id.ivMenu);
            if (ivMenu != null)
                ivMenu.setVisibility(View.INVISIBLE);
            llAction = (LinearLayout) view.findViewById(R.id.llAction);
            ivAction =  view.findViewById(R.id.ivAction);
            // ivAction, when the layout has one, shows the edit icon from the image cache.
            if (ivAction != null)
                ivAction.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.profile_fab_edit));
            tvUserName = (TextView) view.findViewById(R.id.tvUserName);
        }


        public void bind(ContactInfo item){
            mItem = item;
            tvUserName.setText(item.toString());
            // Header rows: the cast to ViewContactInfo below holds because getItemViewType gives
            // HEADER_TYPE only to those.
            if (this.mode == HEADER_TYPE) {
                if (groupStatus == 3){
                    llAction.setVisibility(View.VISIBLE);
                }
                else if (groupStatus == 1) {
                    // With status 1 only the members header offers the add action.
                    llAction.setVisibility(((ViewContactInfo) item).isadmin ? View.INVISIBLE : View.VISIBLE);
                }
                else
                    llAction.setVisibility(View.INVISIBLE);

                // The listener is cleared when hidden so a recycled holder does not keep an
                // earlier header's callback.
                if (llAction.getVisibility() == View.VISIBLE) {
                    llAction.setOnClickListener(v -> {
                        if (groupSessionInfoActivity != null)
                            groupSessionInfoActivity.onAddMember(((ViewContactInfo) item).isadmin);
                        else
                            newGroupSessionActivity.onListFragmentInteraction(((ViewContactInfo) item).isadmin);
                    });
                } else
                    llAction.setOnClickListener(null);

                tvUserName.setTextSize(14);
                int height = ClientSingleton.getClassSingleton().getApplicationContext().getResources().getDimensionPixelSize(R.dimen.start_button_height);
                tvUserName.setTextColor(ContextCompat.getColor(ClientSingleton.getClassSingleton().getApplicationContext(), R.color.tabColor));
                // The row height is set on each bind by changing the layout params directly.
                mView.getLayoutParams().height = height;

            } else {
                int height = ClientSingleton.getClassSingleton().getApplicationContext().getResources().getDimensionPixelSize(R.dimen.call_item_height);
                mView.getLayoutParams().height = height;
                tvUserName.setTextColor(ContextCompat.getColor(ClientSingleton.getClassSingleton().getApplicationContext(), R.color.item_title));
                tvUserName.setTextSize(16);

                // Runs later via View.post and reads the mItem field at that time, so a holder
                // rebound meanwhile shows its newest contact.
                mView.post(() -> {
                    updateAvatar(mItem);
                    setContactState(mItem);
                });

                ivMenu.setOnClickListener(v -> {
                    makeMenuDialog(mItem);
                });

                // In member rows llAction appears only for admins; members shown there come from
                // the admins list.
                llAction.setVisibility(admins.contains(item) ? View.VISIBLE : View.GONE);
            }
        }


    }


    /**
     * Shows a per-contact menu on whichever activity is present, titled with the contact's text.
     */
    private void makeMenuDialog(ContactInfo contactInfo){
        Activity activity = groupSessionInfoActivity != null ? groupSessionInfoActivity : newGroupSessionActivity;
        View menu = activity.getLayoutInflater().inflate(R.layout.menu_group, (ViewGroup) activity.findViewById(R.id.llMenuGroup));
        TextView tvMenuTitle = menu.findViewById(R.id.tvMenuTitle);
        tvMenuTitle.setText(contactInfo.toString());
        // The admin entry's label is group_menu_1_1 when the contact is an admin, group_menu_1_0
        // otherwise.
        String adminString = activity.getString(R.string.group_menu_1_0);
        if (admins.contains(contactInfo))
            adminString = activity.getString(R.string.group_menu_1_1);

        TextView tvMenuAdmin = menu.findViewById(R.id.tvMenuAdmin);
        tvMenuAdmin.setText(adminString);

        menu.findViewById(R.id.tvMenuAdmin).setOnClickListener(v -> {
            if (menuAlertDialog != null || menuAlertDialog.isShowing())
                menuAlertDialog.dismiss();
        });

        menu.findViewById(R.id.tvMenuRemove).setOnClickListener(v -> {
            mHandler.postDelayed(() -> {

            }, 100);
            if (menuAlertDialog != null || menuAlertDialog.isShowing())
                menuAlertDialog.dismiss();
        });

        menu.findViewById(R.id.tvMenuBlock).setOnClickListener(v -> {
            if (menuAlertDialog != null || menuAlertDialog.isShowing())
                menuAlertDialog.hide();
        });

        // Each call builds a new dialog and replaces the field; the transparent window background
        // lets the menu layout's own background show.
        menuAlertDialog = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle).setView(menu).create();
        menuAlertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        menuAlertDialog.show();
    }

}
