/*
 * Shows a group's members as one flat list: a header with the admin count, the admins, a second
 * header with the member count, then the members. One of two host activities, an existing group's
 * info screen or the new-group screen, supplies the contacts, the admin IDs and the RecyclerView.
 * The getters below ask whichever host was given. loadItems splits the host's contacts into admins
 * and members, and collectValues lays them out in mValues with the two headers and posts a
 * refresh. Header rows are ViewContactInfo instances, which is how getItemViewType tells them from
 * contacts.
 */
package smile.ringotel.it.fragments.fragment_sessions.ringophone.groupsessions;

import android.app.Activity;
import android.graphics.Color;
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
import smile.ringotel.it.fragments.fragment_sessions.ringophone.groupsessions.editgroup.PRGroupSessionInfoActivity;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.groupsessions.newgroup.PRNewSessionActivity;
import smile.ringotel.it.sessions.groupsessions.groupsessions.holders.ContactViewHolder;

public class GroupSessionInfoAdapter extends RecyclerView.Adapter<GroupSessionInfoAdapter.ViewHolder>  {
	/**
	 * Set by every onCreateViewHolder call, so it holds the most recently inflated row; bind posts
	 * avatar work through it.
	 */
	private View mView;
	private AlertDialog menuAlertDialog;

	/**
	 * Flat list the RecyclerView shows: header, admins, header, members. Only collectValues
	 * rebuilds it.
	 */
	private List<ContactInfo> mValues = new ArrayList<>();
	/**
	 * Members outside the admin section, after loadItems has filtered them.
	 */
	private List<ContactInfo> items = new ArrayList<>();
	private List<ContactInfo> admins = new ArrayList<>();

	private PRGroupSessionInfoActivity groupSessionInfoActivity;
	private PRNewSessionActivity newGroupSessionActivity;
	private Handler mHandler = new Handler();

	/**
	 * Also compared with ViewHolder.mode in bind, so it must match the value getItemViewType
	 * returns for headers.
	 */
	private int HEADER_TYPE=0;
	private int CONTACT_TYPE=1;

	/**
	 * Taken from the info screen's session status, or 3 when creating a group; bind shows the
	 * header action for 3, and for 1 only on the members header.
	 */
	private int groupStatus;

	/**
	 * Header row marker; isadmin tells whether it heads the admin section or the member section.
	 */
	class ViewContactInfo extends ContactInfo {
		public boolean isadmin;

		public ViewContactInfo() {
			// Gives each header a non-null user ID built from the current time in milliseconds.
			super.setUserId(String.valueOf(System.currentTimeMillis()));
		}
	}


	/**
	 * Items load at once, so the host's getItems and getAdmins must already hold data when the
	 * adapter is built.
	 */
	public GroupSessionInfoAdapter(PRGroupSessionInfoActivity context) {
		this.groupSessionInfoActivity = context;
		this.groupStatus = groupSessionInfoActivity.getSessionStatus();

		loadItems();
	}

	public GroupSessionInfoAdapter(PRNewSessionActivity context) {
		this.newGroupSessionActivity = context;
		this.groupStatus = 3; //The mode of creation of a new group
		loadItems();
	}

	/**
	 * Only one host is ever set, so when the info screen is absent the new-group screen answers.
	 */
	private List<ContactInfo> getItems() {
		if (groupSessionInfoActivity != null)
			return groupSessionInfoActivity.getItems();

		return newGroupSessionActivity.getItems();
	}

	private List<String> getAdmins() {
		if (groupSessionInfoActivity != null)
			return groupSessionInfoActivity.getAdmins();

		return newGroupSessionActivity.getAdmins();
	}


	private RecyclerView getRecyclerView() {
		if (groupSessionInfoActivity != null)
			return groupSessionInfoActivity.getRecyclerView();

		return newGroupSessionActivity.getRecyclerView();
	}

	/**
	 * Contacts whose text is "Unknown" are skipped. In creation mode an empty admin list gets the
	 * current user, so the creator shows as the only admin.
	 */
	public void loadItems() {
		List<ContactInfo> itms = getItems();
		Log.e(this.getClass().getSimpleName(), "items itms=" + itms);
		if (itms == null)
			itms = new ArrayList<>();

		List<String> adms = getAdmins();
		if (adms == null)
			adms = new ArrayList<>();

		if (adms.isEmpty() && groupStatus == 3)
			adms.add(ClientSingleton.getClassSingleton().getClientConnector().getUserId());


		admins.clear();
		items.clear();

		for (ContactInfo item : itms) {
			if (item.toString().equals("Unknown"))
				continue;
			items.add(item);
		}

		// For public channels admins are looked up by ID; IDs with no known contact are dropped
		// and members are left as they are.
		if (groupSessionInfoActivity!=null && groupSessionInfoActivity.isPublicChannel()) {
			for (String id : adms) {
				ContactInfo cinfo = ClientSingleton.getClassSingleton().getClientConnector().getContact(id);
				if (cinfo != null) {
					admins.add(cinfo);
				}
			}
		} else {

			String userId = ClientSingleton.getClassSingleton().getClientConnector().getUserId();

			List<String> admins_detected = new ArrayList<>();
			admins_detected.addAll(adms);

			// Walks backwards so that removing index i never shifts the entries still to visit.
			// Admins therefore land in reverse of their order in items.
			for (int i = items.size() - 1; i >= 0; i--) {
				ContactInfo ci = items.get(i);

				// The current user is never listed as a plain member. Listed admins move to the
				// admin section, and contacts whose status is -1 are dropped.
				if (ClientSingleton.getClassSingleton().getUserID(ci).equals(userId))
					items.remove(i);
				else if (admins_detected.contains(ClientSingleton.getClassSingleton().getUserID(ci))) {
					admins.add(ci);
					items.remove(i);
				} else if (MobileApplication.getContactStatus(ci) == -1 && MobileApplication.getContactStatus(ci) == -1) {
					items.remove(i);
				}
			}
		}

		// An empty list rebuilds the rows from the current admins and members without adding
		// anyone.
		collectValues(new ArrayList<>());

		if (groupSessionInfoActivity!=null && groupSessionInfoActivity.isPublicChannel()) {
			groupSessionInfoActivity.getPublicMembers();
		}
	}

	/**
	 * Header counts are read when each header is built, and the member count comes after new
	 * contacts merge in. Example: 2 admins, 3 members and one new user give header "… 2", 2
	 * admins, header "… 4" and 4 members, 8 rows. The refresh is posted to the main looper, but
	 * mValues changes right away on the calling thread.
	 */
	private void collectValues(List<ContactInfo> newItems) {
		//Collect values
		mValues.clear();
		boolean isPublic = groupSessionInfoActivity!=null && groupSessionInfoActivity.isPublicChannel();
		//counters
		ViewContactInfo header1 = new ViewContactInfo();
		header1.setName(ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.group_label6)+" "+admins.size());

		header1.isadmin=true;
		mValues.add(header1);
		mValues.addAll(admins);
		for (ContactInfo newItem : newItems) {
			// A new contact is added only if it is a user and equals no member or admin already
			// held, so repeated calls never add duplicates.
			if (!items.contains(newItem) && !admins.contains(newItem) && newItem.isUser()) items.add(newItem);
		}

		ViewContactInfo header2 = new ViewContactInfo();
		header2.setName(ClientSingleton.getClassSingleton().getApplicationContext().getString(!isPublic ? R.string.group_label7 : R.string.group_label11)+" "+items.size());
		header2.isadmin=false;
		mValues.add(header2);
		mValues.addAll(items);

		//update
		new Handler(Looper.getMainLooper()).post(this::notifyDataSetChanged);
	}

	/**
	 * Only adds participants; nobody already listed is removed here.
	 */
	public void updateList(List<ContactInfo> newParticipants) {
		collectValues(newParticipants);
	}

	@androidx.annotation.NonNull
	@Override
	public GroupSessionInfoAdapter.ViewHolder onCreateViewHolder(android.view.ViewGroup parent, int viewType) {
		// viewType comes from getItemViewType, so header rows get the header layout.
		if (viewType==HEADER_TYPE) mView = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.rp_group_members_header, parent, false);
		else mView = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.rp_group_members_item, parent, false);

		return new GroupSessionInfoAdapter.ViewHolder(mView,viewType);
	}

	@Override
	public void onBindViewHolder(@androidx.annotation.NonNull GroupSessionInfoAdapter.ViewHolder holder, int position) {
		final ContactInfo contactInfo = getItem(position);

		holder.bind(contactInfo);
	}

	@Override
	public int getItemCount() {
		return mValues.size();
	}

	/**
	 * No bounds check; a position outside mValues throws.
	 */
	public ContactInfo getItem(int pos) {
		return mValues.get(pos);
	}


	public String getSectionName(int position){
		ContactInfo contactItems = getItem(position);
		String username = contactItems.getName();
		// Lowercase first letter of the name; an empty name makes substring throw.
		return username.substring(0, 1).toLowerCase();
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position) instanceof ViewContactInfo ? HEADER_TYPE : CONTACT_TYPE;
	}

	/**
	 * mode is the view type given at creation, so one holder always renders the same kind of row.
	 */
	public class ViewHolder extends ContactViewHolder {
		public final MyImageView ivAction;
		public ContactInfo mItem;
		public final TextView tvUserName;
		private int mode;
		private LinearLayout llAction;
		private MyImageView ivMenu;

		public ViewHolder(View vview, int mod) {
			super(vview);
			mode=mod;

			ivMenu = vview.findViewById(R.id.ivMenu);
			if (ivMenu!=null) {
				ivMenu.setVisibility(View.INVISIBLE);
			}

			llAction = vview.findViewById(R.id.llAction);
			ivAction = vview.findViewById(R.id.ivAction);
			if (ivAction!=null)
				ivAction.setImageBitmap(MobileApplication.getInstance().getImageCache().getSvgBitmap(R.raw.ic_edit));

			tvUserName = vview.findViewById(R.id.tvUserName);
		}


		public void bind(final ContactInfo item) {
			mItem = item;
			tvUserName.setText(item.toString());
			// Header rows only: the action button's visibility and click listener depend on
			// channel type and groupStatus.
			if (mode==HEADER_TYPE) {
				boolean isPublic = groupSessionInfoActivity!=null && groupSessionInfoActivity.isPublicChannel();

				if (isPublic) {
					llAction.setVisibility(View.INVISIBLE);
					llAction.setOnClickListener(null);
				} else {
					//Decide whether the header action can be seen
					if (groupStatus == 3) {
						llAction.setVisibility(View.VISIBLE);
					} else if (groupStatus == 1) {
						llAction.setVisibility(((ViewContactInfo) item).isadmin ? View.INVISIBLE : View.VISIBLE);
					} else {
						llAction.setVisibility(View.INVISIBLE);
					}
					// The listener is set only when the action can be seen. The header's isadmin
					// tells the host which section should get a new member.
					if (llAction.getVisibility() == View.VISIBLE) {
						llAction.setOnClickListener(v -> {
							if (groupSessionInfoActivity != null) {
								groupSessionInfoActivity.onAddMember(((ViewContactInfo) item).isadmin);
							} else {
								newGroupSessionActivity.onListFragmentInteraction(((ViewContactInfo) item).isadmin);
							}

						});
					} else {
						llAction.setOnClickListener(null);
					}
				}


				tvUserName.setTextSize(14);
				int size = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.start_button_height);
				tvUserName.setTextColor(ContextCompat.getColor(ClientSingleton.getClassSingleton().getApplicationContext(), R.color.toolbarTitleColor));

				// Header and contact rows share one holder class, so each bind sets its own
				// height, color and text size.
				itemView.getLayoutParams().height =size;
			} else {
				//Contact row

				int size = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.call_item_height);
				itemView.getLayoutParams().height = size;
				tvUserName.setTextColor(ContextCompat.getColor(ClientSingleton.getClassSingleton().getApplicationContext(), R.color.white));
				tvUserName.setTextSize(16);

				// Posted to run after layout; it reads mItem when it runs, so a holder rebound in
				// the meantime shows its newest contact.
				mView.post(() -> {
					updateAvatar(mItem);
					setContactState(mItem);
				});

				ivMenu.setOnClickListener(v-> makeMenuDialog(mItem));
				// GONE instead of INVISIBLE, so plain members keep no empty space for the icon.
				llAction.setVisibility(admins.contains(item) ? View.VISIBLE : View.GONE);
			}

		}


	}

	/**
	 * Builds a new dialog on every call and keeps it in menuAlertDialog, replacing the one before.
	 * Its admin label depends on whether the contact is an admin.
	 */
	private void makeMenuDialog(ContactInfo mItem) {
		Activity parentActivity = groupSessionInfoActivity!=null ? groupSessionInfoActivity : newGroupSessionActivity;

		View dialogContactLayout;
		dialogContactLayout = parentActivity.getLayoutInflater().inflate(R.layout.menu_group, (ViewGroup) parentActivity.findViewById(R.id.llMenuGroup));


		TextView tvMenuTitle = dialogContactLayout.findViewById(R.id.tvMenuTitle);
		tvMenuTitle.setText(mItem.toString());

		String menu_admin = parentActivity.getString(R.string.group_menu_1_0);
		if (admins.contains(mItem)) menu_admin = parentActivity.getString(R.string.group_menu_1_1);

		TextView _txt = dialogContactLayout.findViewById(R.id.tvMenuAdmin);
		_txt.setText(menu_admin);
		_txt.setOnClickListener(view -> {
			if (menuAlertDialog!=null || menuAlertDialog.isShowing()){
				menuAlertDialog.dismiss();
			}
		});


		dialogContactLayout.findViewById(R.id.tvMenuRemove).setOnClickListener(view -> {
			mHandler.postDelayed(() -> {
			}, 100);
			if (menuAlertDialog!=null || menuAlertDialog.isShowing()){
				menuAlertDialog.dismiss();
			}
		});

		dialogContactLayout.findViewById(R.id.tvMenuBlock).setOnClickListener(view -> {
			if (menuAlertDialog!=null || menuAlertDialog.isShowing()){
				menuAlertDialog.hide();
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity, R.style.AppCompatAlertDialogStyle);
		builder.setView(dialogContactLayout);
		menuAlertDialog = builder.create();

		// A transparent window background lets the inflated layout's own background show.
		menuAlertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		menuAlertDialog.show();

	}




	// finds the visible holder of the given contact and rebinds it
	public void reloadHolder(ContactInfo contactInfo, RecyclerView recycleView) {
		LinearLayoutManager layoutManager = (LinearLayoutManager) recycleView.getLayoutManager();
		int index = 0;
		// index counts children from the first visible one, so child index matches position i.
		// Example: positions 4..7 map to children 0..3. Only the first matching row is rebound.
		for (int i = layoutManager.findFirstVisibleItemPosition(); i <= layoutManager.findLastVisibleItemPosition(); i++) {
			if (layoutManager.getChildAt(index) != null) {
				ContactInfo item = getItem(i);
				if ((item.getUserID() != null && ClientSingleton.getClassSingleton().getUserID(contactInfo).equals(item.getUserID()))) {

					ViewHolder viewHolder = (ViewHolder) recycleView.getChildViewHolder(layoutManager.getChildAt(index));
					if (viewHolder!=null) viewHolder.bind(contactInfo);
					break;
				}
			}
			index++;
		}
	}

	// refreshes the avatar of holders showing the given user
	public void updateHolder(String userID) {
		// Only holders currently attached for positions below getItemCount() are refreshed.
		for (int pos = 0; pos<getItemCount(); pos++) {

			// Positions that are off screen give no holder and are skipped; only attached rows
			// have their avatar refreshed.
			ViewHolder holder = (ViewHolder) getRecyclerView().findViewHolderForAdapterPosition(pos);
			if (holder != null) {

				ContactInfo item = holder.mItem;

				if (userID.equals(item.getUserID())) {
					holder.updateAvatar(item);
				}

			}
		}


	}
}
