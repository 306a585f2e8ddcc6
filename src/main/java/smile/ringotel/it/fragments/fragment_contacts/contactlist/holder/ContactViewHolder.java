/*
 * Binds rows of the contact list in two layouts. The first constructor builds a contact row with
 * avatar, state icon, favorite star, one- or two-line name and section header. The second builds a
 * label row with a text and a divider, and it sets isEmpty. The bind() overload without arguments
 * serves only label rows, and bind(String, boolean) serves only contact rows, because each reads
 * views that only its constructor finds. Caller code must set mItem before binding. Most updates
 * are posted to a view's queue, so they run on the UI thread and read mItem when they execute.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactlist.holder;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.ContactInfoObject;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.avatarimages.AvatarImageView;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.contactlist.OnListFragmentInteractionListener;

public class ContactViewHolder extends RecyclerView.ViewHolder {

    public View mView;
    /**
     * Row data read by every bind and update method. It is public so the adapter can assign it
     * before binding.
     */
    public ContactInfoObject mItem;

    private TextView tvUserName;
    private TextView tvUserNameSingle;
    private TextView tvUserGroup;
    private TextView mSectionName;
    private TextView tvLabel;

    private AvatarImageView ivAvatar;
    private MyImageView ivContactState;
    private LinearLayout llContactState;
    private LinearLayout llUserNameSingle;
    private LinearLayout llUserNameDouble;
    private LinearLayout llMainPanel;
    private LinearLayout llLine;
    private boolean isShowSelection;
    private OnListFragmentInteractionListener mListener;

    /**
     * True only for label rows built by the single-argument constructor. Contact-row views such as
     * tvUserName are null in that case.
     */
    public boolean isEmpty = false;


    /**
     * The listener may be null. The click and long-click handlers check for that before calling
     * it.
     */
    public ContactViewHolder(View view, OnListFragmentInteractionListener listener) {
        super(view);
        mView = view;

        ivAvatar = view.findViewById(R.id.ivAvatar);
        ivContactState = view.findViewById(R.id.ivContactState);
        ivFavorite = view.findViewById(R.id.ivFavorite);
        llMainPanel = view.findViewById(R.id.llMainPanel);
        llContactState = view.findViewById(R.id.llContactState);
        llUserNameSingle = view.findViewById(R.id.llUserNameSingle);
        llUserNameDouble = view.findViewById(R.id.llUserNameDouble);
        tvUserName = view.findViewById(R.id.tvUserName);
        tvUserNameSingle = view.findViewById(R.id.tvUserNameSingle);
        tvUserGroup = view.findViewById(R.id.tvUserGroup);
        mSectionName = view.findViewById(R.id.section_title);

        mListener = listener;

    }

    public ContactViewHolder(View view) {
        super(view);
        mView = view;
        mSectionName = view.findViewById(R.id.section_title);
        tvLabel = view.findViewById(R.id.tvLabel);
        llLine = view.findViewById(R.id.llLine);
        isEmpty = true;
    }

    /**
     * Label rows only: llLine and tvLabel are null in a contact row. isHideLine chooses between
     * GONE and VISIBLE for the divider.
     */
    public void bind() {
        if (mItem.isHideLine()) {
            if (llLine.getVisibility() != View.GONE) {
                llLine.setVisibility(View.GONE);
            }
        } else {
            if (llLine.getVisibility() != View.VISIBLE) {
                llLine.setVisibility(View.VISIBLE);
            }
        }
        tvLabel.setText(mItem.getLabel());
    }


    /**
     * Sets name, state icon, status line and section header, then installs fresh click listeners
     * that read mItem at event time.
     */
    public void bind(String sectionName, boolean isIndexVisible) {
        isShowSelection = isIndexVisible;
        setName();
        setState();
        setStatus();

        setSectionName(sectionName, isIndexVisible);

        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    try {
                        mListener.onContactItemInteraction(mItem.getContactInfo(), false);
                    } catch (Exception e) {
                        MobileApplication.errorToLog(e);
                    }
                }
            }
        });

        mView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press is only forwarded for contacts whose state is -1 and that are not
                // slots.
                if (mItem.getState() == -1 && !mItem.getContactInfo().isSlot()) {
                    if (mListener != null) {
                        mListener.onListLongClickFragmentInteraction(mItem.getContactInfo());
                    }
                }
                // Returning false leaves the long press unconsumed, so the framework can still
                // deliver the normal click when the finger lifts.
                return false;
            }
        });
    }

    /**
     * Redraws the data-driven parts, including the avatar, without touching the section header or
     * the listeners.
     */
    public void rebind() {
        setState();
        setName();
        setStatus();
        updateAvatar();
    }

    public void setName() {
        // Label rows have no name views, so this returns early for them.
        if (tvUserName == null) {
            return;
        }
        tvUserName.post(() -> {
            tvUserName.setText(mItem.toString());
            tvUserNameSingle.setText(mItem.toString());
            // Status 4 with state 4 gives the item_not_user color. Every other case uses white
            // under the app's dark theme or the phone's dark mode, and item_title otherwise. Both
            // text views get the same color: the two conditions are the same test written with
            // negations.
            if (mItem.getStatus() == 4) {
                tvUserNameSingle.setTextColor(ContextCompat.getColor(ClientSingleton.getClassSingleton().getApplicationContext(), (mItem.getState() == 4) ? R.color.item_not_user : ((!ClientSingleton.IS_DARK_THEME && !MobileApplication.isDarkPhoneUIMode()) ? R.color.item_title : R.color.white)));
                tvUserName.setTextColor(ContextCompat.getColor(ClientSingleton.getClassSingleton().getApplicationContext(), (mItem.getState() == 4) ? R.color.item_not_user : ((ClientSingleton.IS_DARK_THEME || MobileApplication.isDarkPhoneUIMode()) ? R.color.white : R.color.item_title)));
            } else {
                tvUserNameSingle.setTextColor(ContextCompat.getColor(ClientSingleton.getClassSingleton().getApplicationContext(), (!ClientSingleton.IS_DARK_THEME && !MobileApplication.isDarkPhoneUIMode()) ? R.color.item_title : R.color.white));
                tvUserName.setTextColor(ContextCompat.getColor(ClientSingleton.getClassSingleton().getApplicationContext(), (ClientSingleton.IS_DARK_THEME || MobileApplication.isDarkPhoneUIMode()) ? R.color.white : R.color.item_title));
            }
        });
    }

    public void setSectionName(String sectionName, boolean isIndexVisible) {
        mSectionName.setText(sectionName);
        mSectionName.setVisibility(isIndexVisible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Assigned in the contact-row constructor only. It stays null in label rows, which skips the
     * star update.
     */
    private MyImageView ivFavorite;

    public void setStatus() {
        if (ivFavorite != null) {
            tvUserGroup.post(() -> {
                // The star is shown only for favorites that are not parking slots. Hiding it uses
                // INVISIBLE, so the name layout keeps its width.
                if (!mItem.isParkingSlot() && mItem.isFavorite()) {
                    if (ivFavorite.getVisibility() == View.INVISIBLE){
                        ivFavorite.setVisibility(View.VISIBLE);
                    }
                    MobileApplication.setSvgToView(ivFavorite, R.raw.profile_star_blue, 40);
                } else {
                    if (ivFavorite.getVisibility() != View.INVISIBLE) {
                        ivFavorite.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
        if (tvUserGroup == null) {
            return;
        }
        tvUserGroup.post(() -> {
            // A second status line is only possible for contacts that are not members of the list,
            // have a status other than -1 and are not admins. Status 1 gives requestAuth, 2 gives
            // requestWaitingForAuth, 3 gives contact_blocked, and 0 or any other value gives empty
            // text.
            if (!ClientSingleton.getClassSingleton().isMemberOfList(mItem.getContactInfo()) && (mItem.getStatus() != -1) && !mItem.getContactInfo().isAdmin()) {

                mItem.getContactInfo().getDescription();
                String userMood = "";
                if (mItem.getStatus() == 0) {
                    userMood = "";
                } else if (mItem.getStatus() == 1) {
                    userMood = MobileApplication.getApplicationResources().getString(R.string.requestAuth);
                } else if (mItem.getStatus() == 2) {
                    userMood = MobileApplication.getApplicationResources().getString(R.string.requestWaitingForAuth);
                } else if (mItem.getStatus() != -1) {
                    if (mItem.getStatus() == 3) {
                        userMood = MobileApplication.getApplicationResources().getString(R.string.contact_blocked);
                    }
                }

                // Empty text switches to the single-line name layout, and non-empty text switches
                // to the two-line layout that shows tvUserGroup under the name.
                if (userMood.isEmpty()) {
                    if (llUserNameDouble.getVisibility() == View.VISIBLE) {
                        llUserNameDouble.setVisibility(View.GONE);
                    }

                    if (llUserNameSingle.getVisibility() == View.GONE) {
                        llUserNameSingle.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (llUserNameDouble.getVisibility() == View.GONE) {
                        llUserNameDouble.setVisibility(View.VISIBLE);
                    }

                    if (llUserNameSingle.getVisibility() == View.VISIBLE) {
                        llUserNameSingle.setVisibility(View.GONE);
                    }
                }

                tvUserGroup.setText(userMood);

            } else {
                if (llUserNameDouble.getVisibility() == View.VISIBLE) {
                    llUserNameDouble.setVisibility(View.GONE);
                }

                if (llUserNameSingle.getVisibility() == View.GONE) {
                    llUserNameSingle.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public void setState() {
        // mItem is checked inside the runnable because it may change between posting and running.
        if (ivContactState != null) {
            ivContactState.post(() -> {
                if (mItem != null) {
                    getContactState();
                }
            });
        }
    }

    private void getContactState() {
        int stateId = -1;
        // These contacts have no presence icon to show, so they get an action icon instead. The
        // cases are: state -1; state 0 for a non-member; status 1 or 2; or admin.
        if (mItem.getState() == -1
                || (mItem.getState() == 0 && !ClientSingleton.getClassSingleton().isMemberOfList(mItem.getContactInfo()))
                || (mItem.getStatus() == 1) || mItem.getStatus() == 2
                || mItem.getContactInfo().isAdmin()
        ) {
            // A contact with a primary phone number gets the call icon, and any other gets the
            // email icon.
            if (mItem.getContactInfo().getPrimaryPhoneNumber() != null) {
                stateId = R.raw.ic_call_white;
            } else {
                stateId = R.raw.ic_email_white;
            }

            if (llContactState.getVisibility() == View.INVISIBLE) {
                llContactState.setVisibility(View.VISIBLE);
            }

            MobileApplication.setSvgToView(ivContactState, stateId);

        } else {
            // The image cache maps the contact's presence to a raw resource id. A result of -1, or
            // a parking slot, hides the icon panel with INVISIBLE so the row width stays the same.
            stateId = MobileApplication.getImageCache().getResourceStateRID(mItem.getContactInfo());
            if (stateId != -1 && !mItem.isParkingSlot()) {
                if (llContactState.getVisibility() == View.INVISIBLE) {
                    llContactState.setVisibility(View.VISIBLE);
                }

                MobileApplication.setSvgToView(ivContactState, stateId, 40);
            } else {
                if (llContactState.getVisibility() == View.VISIBLE) {
                    llContactState.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Both the view and mItem must be present. The post makes the avatar load run on the UI thread
     * with the mItem current at that moment.
     */
    public void updateAvatar() {
        if (ivAvatar != null && mItem != null) {
            ivAvatar.post(()->{
                ivAvatar.setObjectInfo(mItem.getContactInfo());

            });
        }
    }
}
