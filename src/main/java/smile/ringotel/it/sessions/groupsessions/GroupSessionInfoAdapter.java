/*
 * Shows a group's participants in a RecyclerView as two sections, admins first and then the other
 * members, each led by a header row. The participant list and the admin user IDs come from
 * whichever owning activity built the adapter. loadItems splits the participants into admins and
 * members by user ID, and collectValues flattens headers and contacts into mValues, which drives
 * the count, position lookup and binding. Header rows are ViewContactInfo objects with an action
 * icon whose visibility depends on groupStatus, while contact rows show an avatar and a presence
 * icon. reloadHolder and updateHolder refresh rows that are already bound without notifying the
 * adapter.
 */
package smile.ringotel.it.sessions.groupsessions;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.scrollrecyclerlistview.ObservableRecyclerView;
import smile.android.api.util.threadpool.avatarimages.AvatarImageView;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.groupsessions.groupsessions.editgroup.GroupSessionInfoActivity;
import smile.ringotel.it.sessions.groupsessions.groupsessions.newgroup.NewGroupSessionActivity;

public class GroupSessionInfoAdapter extends RecyclerView.Adapter<GroupSessionInfoAdapter.ViewHolder> implements ObservableRecyclerView.SectionedAdapter {

    /**
     * Flattened rows in display order: admins header, admins, members header, members. Only
     * collectValues rebuilds it, so it always holds the two headers plus both lists.
     */
    private List<ContactInfo> mValues = new ArrayList<>();

    /**
     * Participants left after loadItems moves the admins out, kept in their original order.
     */
    private List<ContactInfo> items = new ArrayList<>();
    /**
     * Participants whose user ID appears in the owning activity's admin list.
     */
    private List<ContactInfo> admins = new ArrayList<>();
    private Handler mHandler = new Handler();
    private View mView;

    /**
     * Exactly one of these two is set, depending on the constructor. The helper getters try
     * groupSessionInfoActivity first and fall back to newGroupSessionActivity.
     */
    private GroupSessionInfoActivity groupSessionInfoActivity;
    private NewGroupSessionActivity newGroupSessionActivity;

    /**
     * Decides header action icon visibility in bind: 3 shows it on both headers, 1 only on the
     * members header, and any other value hides it.
     */
    private int groupStatus;


    /**
     * A new group always uses status 3, so both headers get an action icon.
     */
    public GroupSessionInfoAdapter(NewGroupSessionActivity newGroupSessionActivity) {
        this.newGroupSessionActivity = newGroupSessionActivity;
        this.groupStatus = 3;
        loadItems();
    }

    public GroupSessionInfoAdapter(GroupSessionInfoActivity groupSessionInfoActivity) {
        this.groupSessionInfoActivity = groupSessionInfoActivity;
        this.groupStatus = groupSessionInfoActivity.getSessionStatus();
        loadItems();
    }

    private List<ContactInfo> getItems() {
        if (groupSessionInfoActivity != null) {
            return groupSessionInfoActivity.getItems();
        }
        return newGroupSessionActivity.getItems();
    }

    private List<String> getAdmins() {
        if (groupSessionInfoActivity != null) {
            return groupSessionInfoActivity.getAdmins();
        }
        return newGroupSessionActivity.getAdmins();
    }

    private RecyclerView getRecyclerView() {
        if (groupSessionInfoActivity != null) {
            return groupSessionInfoActivity.getRecyclerView();
        }
        return newGroupSessionActivity.getRecyclerView();
    }

    /**
     * The cast means the item must be a header row. Nothing happens when the adapter was built for
     * a new group.
     */
    private void onListIteraction(ContactInfo item) {
        if (groupSessionInfoActivity != null) {
            groupSessionInfoActivity.onListFragmentInteraction(((ViewContactInfo) item).isadmin);
        }
    }

    /**
     * Rereads both lists from the owning activity and redraws everything, so call it after the
     * activity's participants or admins change.
     */
    public void loadItems() {

        List<ContactInfo> persons = getItems();

        List<String> admins = getAdmins();

        // The activity may return null lists. Null is treated as empty, which leaves just the two
        // headers with counts of zero.
        if (persons == null) {
            persons = new ArrayList<>();
        }
        if (admins == null) {
            admins = new ArrayList<>();;
        }

        this.admins.clear();
        this.items.clear();

        this.items.addAll(persons);

        // Admin IDs are matched by user ID from ClientSingleton.getUserID, not by object.
        List<String> admins_cpy = new ArrayList<>();
        admins_cpy.addAll(admins);


        // Move participants listed as admins into the admins list
        for (int i = items.size() - 1; i >= 0; i--) {

            ContactInfo contactInfo = items.get(i);

            if (admins_cpy.contains(ClientSingleton.getClassSingleton().getUserID(contactInfo))) {
                this.admins.add(contactInfo);
                items.remove(i);
            }

        }


        // mValues must be rebuilt before the notify, because getItemCount and getItem read it
        // directly.
        collectValues();

        notifyDataSetChanged();
    }

    private void collectValues() {
        mValues.clear();
        ViewContactInfo header = new ViewContactInfo();
        // The label gets the section size appended, for example the admin label followed by "(2)"
        // when two admins were found.
        header.setName(ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.group_label6) + "(" + admins.size() + ")");
        // isadmin tells the click handler which section's header was tapped.
        header.isadmin = true;
        mValues.add(header);
        for (ContactInfo admin : admins) {
            mValues.add(admin);
        }

        header = new ViewContactInfo();
        header.setName(ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.group_label7) + "(" + items.size() + ")");
        header.isadmin = false;
        mValues.add(header);
        for (ContactInfo item : items) {
            mValues.add(item);
        }
    }

    @Override
    public GroupSessionInfoAdapter.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // Every row, header or contact, uses the same layout, and bind adapts it.
        mView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.group_members_item, parent, false);

        return new GroupSessionInfoAdapter.ViewHolder(mView);
    }

    @Override
    public void onBindViewHolder(final GroupSessionInfoAdapter.ViewHolder holder, int position) {
        holder.bind(getItem(position));
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * No bounds check, so positions must lie in 0..getItemCount()-1.
     */
    public ContactInfo getItem(int i) {
        return mValues.get(i);
    }

    @Override
    public String getSectionName(int position) {
        // Uses the lowercased first character of the row's name, so a header row yields the first
        // letter of its label. The name must be non-empty.
        return getItem(position).getName().substring(0, 1).toLowerCase();
    }


    /**
     * Rebinds the first visible row whose user ID matches contactInfo, using the given object
     * without changing mValues. The child index count moves in step with adapter position i, so
     * the first child is assumed to sit at findFirstVisibleItemPosition.
     */
    public void reloadHolder(final ContactInfo contactInfo, RecyclerView recyclerView) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int start = layoutManager.findFirstVisibleItemPosition();
        int end = layoutManager.findLastVisibleItemPosition();
        int count = 0;
        for (int i = start; i <= end; i++) {
            if (layoutManager.getChildAt(count) != null) {
                ContactInfo item = getItem(i);
                // Rows with a null user ID are skipped before equals is called.
                if (item.getUserID() != null && ClientSingleton.getClassSingleton().getUserID(contactInfo).equals(item.getUserID())) {
                    ViewHolder userViewHolder = (ViewHolder) recyclerView.getChildViewHolder(layoutManager.getChildAt(count));
                    if (userViewHolder != null) {
                        userViewHolder.bind(contactInfo);
                    }
                    // Only the first match is rebound.
                    break;
                }
            }
            count++;
        }
    }

    /**
     * findViewHolderForAdapterPosition returns null for positions that are not laid out, so only
     * on-screen rows get their avatar refreshed.
     */
    public void updateHolder(String user) {
        for (int i = 0; i < getItemCount(); i++) {
            ViewHolder holder = (ViewHolder) getRecyclerView().findViewHolderForAdapterPosition(i);
            if (holder != null) {
                if(holder.mItem instanceof ContactInfo) {
                    ContactInfo contactInfo = holder.mItem;
                    // The match uses the same getUserID lookup that loadItems uses to find admins.
                    if (user.equals(ClientSingleton.getClassSingleton().getUserID(contactInfo))) {
                        holder.updateAvatar();
                    }
                } else {
                    SessionInfo sessionInfo = (SessionInfo) (Object) holder.mItem;
                    if(user.equals(sessionInfo.getSessionId())){
                        holder.updateAvatar();
                    } else if(sessionInfo.getParties().size() == 1){
                        if(user.equals(sessionInfo.getParties().get(0).getUserID())){
                            holder.updateAvatar();
                        }
                    }
                }

            }
        }
    }

    // Section header row (admins / members)
    class ViewContactInfo extends ContactInfo {
        /**
         * True for the admins header and false for the members header.
         */
        public boolean isadmin;

        public ViewContactInfo() {
            // Gives the header a non-null user ID taken from the current time, so reloadHolder's
            // null check lets it through.
            super.setUserId(String.valueOf(System.currentTimeMillis()));
        }

    }


    /**
     * Holders are recycled between header and contact rows, so bind resets in each branch whatever
     * the other branch changes.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;


        public final MyImageView ivAction;
        public final MyImageView ivContactState;
        public final TextView tvUserName;

        public ContactInfo mItem;
        public View vTopBorder;
        public AvatarImageView ivAvatar;
        private RelativeLayout llAvatarImage;

        public ViewHolder(View view) {
            super(view);
            mView = view;

            ivAction = (MyImageView) view.findViewById(R.id.ivAction);
            // The add-user icon is picked once per holder from the theme flag at creation.
            ivAction.setImageBitmap(MobileApplication.getInstance().getImageCache().getSvgBitmap(ClientSingleton.IS_DARK_THEME ? R.raw.add_user_dark_night : R.raw.add_user_dark));
            ivContactState = (MyImageView) view.findViewById(R.id.ivContactState);

            tvUserName = (TextView) view.findViewById(R.id.tvUserName);

            vTopBorder = view.findViewById(R.id.vTopBorder);

            ivAvatar = (AvatarImageView) view.findViewById(R.id.ivAvatar);
            llAvatarImage = (RelativeLayout) view.findViewById(R.id.llAvatarImage);
        }

        public void bind(final ContactInfo item) {

            mItem = item;
            // The returned cache is not used here.
            MobileApplication.getInstance().getImageCache();

            tvUserName.setText(item.toString());

            if (item instanceof ViewContactInfo) {
                // Visibility is only set when it differs, which avoids redundant layout requests
                // on rebinding.
                if (llAvatarImage.getVisibility() != View.INVISIBLE) {
                    llAvatarImage.setVisibility(View.INVISIBLE);
                }

                if (ivContactState.getVisibility() != View.INVISIBLE) {
                    ivContactState.setVisibility(View.INVISIBLE);
                }

                MobileApplication.toLog(this.toString(), "groupStatus=" + groupStatus);

                // The same groupStatus rules apply as for the field: 3 shows the icon, 1 shows it
                // only on the members header, anything else hides it.
                if (groupStatus == 3) {
                    ivAction.setVisibility(View.VISIBLE);

                } else if (groupStatus == 1) {
                    ivAction.setVisibility(((ViewContactInfo) item).isadmin ? View.INVISIBLE : View.VISIBLE);
                } else {
                    ivAction.setVisibility(View.INVISIBLE);
                }

                if (ivAction.getVisibility() == View.VISIBLE) {
                    // The listener goes to whichever activity owns the adapter and passes the
                    // header's section flag.
                    ivAction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (groupSessionInfoActivity != null) {
                                groupSessionInfoActivity.onListFragmentInteraction(((ViewContactInfo) item).isadmin);
                            } else {
                                newGroupSessionActivity.onListFragmentInteraction(((ViewContactInfo) item).isadmin);
                            }

                        }
                    });
                }

                tvUserName.setTextSize(14);
                // Header rows take their height from start_button_height and contact rows from
                // call_item_height. Both write the layout params directly, so a recycled view is
                // resized each time.
                int height = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.start_button_height);
                mView.getLayoutParams().height = height;

                vTopBorder.setVisibility(View.VISIBLE);

            } else {
                int height = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.call_item_height);
                mView.getLayoutParams().height = height;

                tvUserName.setTextSize(16);

                if (ivAction.getVisibility() != View.INVISIBLE) {
                    ivAction.setVisibility(View.INVISIBLE);
                }

                vTopBorder.setVisibility(View.GONE);

                if (llAvatarImage.getVisibility() != View.VISIBLE) {
                    llAvatarImage.setVisibility(View.VISIBLE);
                }

                int state = item.getState();

                // The presence icon is removed (GONE) for state -1 or 0, contact status 1 or 2, or
                // an admin contact. Otherwise the cached state bitmap is shown, or the icon is
                // made INVISIBLE, keeping its space, when no bitmap exists.
                if (state == -1 ||
                        state == 0 ||
                        MobileApplication.getContactStatus(item) == 1 ||
                        MobileApplication.getContactStatus(item) == 2 ||
                        item.isAdmin()) {

                    if (ivContactState.getVisibility() != View.GONE) {
                        ivContactState.setVisibility(View.GONE);
                    }
                } else {
                    Bitmap stateBitmap = MobileApplication.getImageCache().getResourceStateBitmap(item);
                    if (stateBitmap != null) {
                        if (ivContactState.getVisibility() != View.VISIBLE) {
                            ivContactState.setVisibility(View.VISIBLE);
                        }

                        ivContactState.setImageBitmap(stateBitmap);
                    } else if (ivContactState.getVisibility() != View.INVISIBLE) {
                        ivContactState.setVisibility(View.INVISIBLE);
                    }
                }

                // Posting defers the avatar load to the view's message queue. updateAvatar posts
                // again, so setObjectInfo runs later with whatever mItem holds then.
                ivAvatar.post(new Runnable() {
                    @Override
                    public void run() {

                        updateAvatar();



                    }
                });
            }

        }

        /**
         * Reads mItem when the posted task runs, not when the call is made, so a holder rebound in
         * between shows its newest item.
         */
        public void updateAvatar() {
            ivAvatar.post(() -> {ivAvatar.setObjectInfo(mItem);});
        }

    }

}
