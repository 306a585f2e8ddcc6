/*
 * Binds one row of the add-to-conference contact list: either a section header, built by the
 * one-argument constructor with only the section title, or a contact row with avatar, name, status
 * line and state icon. The caller sets mItem and then calls bind, which stores the selection flag,
 * fills the name, state icon, status text and section title, and attaches click handlers that pass
 * the contact info to the listener. rebind refreshes the same views plus the avatar without
 * touching the handlers. Each view update is posted to its own view, so the Runnable reads mItem
 * when it runs, not when it is queued.
 */
package smile.android.api.audio.call.addtoconference.contactlist.holder;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import smile.android.api.R;
import smile.android.api.audio.call.addtoconference.OnListFragmentInteractionListener;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.ContactInfoObject;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.avatarimages.AvatarImageView;

public class ContactViewHolder extends RecyclerView.ViewHolder {
  public AvatarImageView ivAvatar;
  public MyImageView ivContactState;
  private LinearLayout llMainPanel;
  private LinearLayout llContactState;
  public LinearLayout llUserNameSingle;
  public LinearLayout llUserNameDouble;
  public TextView tvUserName;
  public TextView tvUserNameSingle;
  public TextView tvUserGroup;

  public View mView;
  public TextView mSectionName;
  public ContactInfoObject mItem;
  public boolean isShowSelection;
  private OnListFragmentInteractionListener mListener;
  /**
   * Set to true only by the header constructor; the contact-row constructor leaves it false, and
   * in a header holder the contact views stay null.
   */
  public boolean isEmpty = false;

  /**
   * Header-only holder that looks up just mView and mSectionName, so the null checks in setName,
   * setStatus, setState and updateAvatar make those calls return without doing anything.
   */
  public ContactViewHolder(View view) {
    super(view);

    mView = view;
    mSectionName = (TextView) view.findViewById(R.id.section_title);
    isEmpty = true;
  }

  public ContactViewHolder(View view, OnListFragmentInteractionListener listener) {
    super(view);

    mView = view;
    ivAvatar = (AvatarImageView) view.findViewById(R.id.ivAvatar);
    ivContactState = (MyImageView) view.findViewById(R.id.ivSessionState);
    llMainPanel = (LinearLayout) view.findViewById(R.id.llMainPanel);
    llContactState = (LinearLayout) view.findViewById(R.id.llContactState);
    llUserNameSingle = (LinearLayout) view.findViewById(R.id.llUserNameSingle);
    llUserNameDouble = (LinearLayout) view.findViewById(R.id.llUserNameDouble);
    tvUserName = (TextView) view.findViewById(R.id.tvUserName);
    tvUserNameSingle = (TextView) view.findViewById(R.id.tvUserNameSingle);
    tvUserGroup = (TextView) view.findViewById(R.id.tvUserGroup);
    mSectionName = (TextView) view.findViewById(R.id.section_title);

    mListener = listener;
  }

  /**
   * mItem must be set first, because setName, setStatus and both click handlers read it without a
   * null check.
   */
  public void bind(String sectionName, boolean isShowSelection) {
    this.isShowSelection = isShowSelection;
    setName();
    setState();
    setStatus();
    setSectionName(sectionName, isShowSelection);

    mView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (null != mListener) {
          try {
            // This handler always passes false as the second argument, and any exception the
            // listener throws is logged instead of reaching the click dispatch.
            mListener.onContactItemInteraction(mItem.getContactInfo(), false);
          } catch (Exception e) {
            ClientSingleton.errorToLog(e);
          }
        } else
          ClientSingleton.toLog(this.getClass().getSimpleName(), "bind mItem=" + mItem
                  + " getUserID=" + mItem.getUserID()
                  + " status=" + mItem.getStatus()
                  + " state=" + mItem.getState());
      }
    });

    mView.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        // Only contacts whose state is -1 reach the listener, and the handler returns false in
        // every case, so the long press is never reported as consumed.
        if ((mItem.getState() != -1))
          return false;

        if (null != mListener)
          mListener.onListLongClickFragmentInteraction(mItem.getContactInfo());
        return false;
      }
    });
  }

  /**
   * Unlike bind, this leaves the click handlers and section title as they are and also refreshes
   * the avatar, so it suits an item that is already bound.
   */
  public void rebind() {
    setState();
    setName();
    setStatus();
    updateAvatar();
  }

  public void bind() {
  }

  public void setName() {
    if (tvUserName == null)
      return;

    tvUserName.post(new Runnable() {
      @Override
      public void run() {
        tvUserName.setText(mItem.toString());
        tvUserNameSingle.setText(mItem.toString());
        // Statuses 4 and -1 may use the not-user colour. Other statuses get the normal title colour.
        if (mItem.getStatus() == 4 || mItem.getStatus() == -1) {
          // The colour in this branch depends on the contact info's state, not on the item status:
          // for status -1, state 4 gives item_not_user, while state 0 gives white in the dark
          // theme and item_title otherwise.
          tvUserNameSingle.setTextColor(ContextCompat.getColor(ClientSingleton.getClassSingleton().getApplicationContext(),
                  (mItem.getContactInfo().getState() == 4 ? R.color.item_not_user : ClientSingleton.IS_DARK_THEME ? R.color.white : R.color.item_title)));
          tvUserName.setTextColor(ContextCompat.getColor(ClientSingleton.getClassSingleton().getApplicationContext(),
                  (mItem.getContactInfo().getState() == 4 ? R.color.item_not_user : ClientSingleton.IS_DARK_THEME ? R.color.white : R.color.item_title)));
        } else {
          int color = ContextCompat.getColor(ClientSingleton.getClassSingleton().getApplicationContext(),
                  (ClientSingleton.IS_DARK_THEME ? R.color.white : R.color.item_title));
          tvUserNameSingle.setTextColor(color);
          tvUserName.setTextColor(color);
        }
      }
    });
  }

  public void setSectionName(String sectionName, boolean isShowSelection) {
    mSectionName.setText(sectionName);
    // INVISIBLE rather than GONE keeps the title's space in the row, so the row keeps its height
    // whether or not the title is shown.
    mSectionName.setVisibility(isShowSelection ? View.VISIBLE : View.INVISIBLE);
  }

  public void setStatus() {
    if (tvUserGroup == null)
      return;

    tvUserGroup.post(new Runnable() {
      @Override
      public void run() {
        // List members and admins always get the single-line name, and tvUserGroup keeps whatever
        // text it already had; everyone else gets a status line chosen below.
        if (!ClientSingleton.getClassSingleton().isMemberOfList(mItem.getContactInfo()) && !mItem.getContactInfo().isAdmin()) {
          // Statuses 0, 1, 2, 3 and -1 replace the contact description, and any other status keeps
          // it, so status 5 shows getDescription().
          String descr = mItem.getContactInfo().getDescription();
          if (mItem.getStatus() == 0) {
            descr = "";
          } else if (mItem.getStatus() == 1) {
            descr = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.requestAuth);
          } else if (mItem.getStatus() == 2) {
            descr = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.requestWaitingForAuth);
          } else if (mItem.getStatus() == -1) {
            descr = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.phoneBooksContacts);
          } else if (mItem.getStatus() == 3) {
            descr = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.contact_blocked);
          }

          // An empty description switches to the single-line layout and a non-empty one to the
          // two-line layout; each container changes only when it is in the opposite state.
          if (descr.isEmpty()) {
            if (llUserNameDouble.getVisibility() == View.VISIBLE)
              llUserNameDouble.setVisibility(View.GONE);

            if (llUserNameSingle.getVisibility() == View.GONE)
              llUserNameSingle.setVisibility(View.VISIBLE);
          } else {
            if (llUserNameDouble.getVisibility() == View.GONE)
              llUserNameDouble.setVisibility(View.VISIBLE);

            if (llUserNameSingle.getVisibility() == View.VISIBLE)
              llUserNameSingle.setVisibility(View.GONE);
          }

          tvUserGroup.setText(descr);
        } else {
          if (llUserNameDouble.getVisibility() == View.VISIBLE)
            llUserNameDouble.setVisibility(View.GONE);

          if (llUserNameSingle.getVisibility() == View.GONE)
            llUserNameSingle.setVisibility(View.VISIBLE);
        }
      }
    });
  }

  public void setState() {
    if (ivContactState == null)
      return;

    ivContactState.post(new Runnable() {
      @Override
      public void run() {
        int iconID = (mItem != null ? mItem.getState() : -1);
        // These cases show a call icon if the contact has a primary phone number, otherwise an
        // email icon. An INVISIBLE state container is made visible again.
        if ((iconID == -1) || ((iconID == 0) && !ClientSingleton.getClassSingleton().isMemberOfList(mItem.getContactInfo())) || (mItem.getStatus() == 1) || (mItem.getStatus() == 2) || mItem.getContactInfo().isAdmin()) {
          if (llContactState.getVisibility() == View.INVISIBLE)
            llContactState.setVisibility(View.VISIBLE);
         ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(ivContactState, (mItem.getContactInfo().getPrimaryPhoneNumber() != null ? R.raw.ic_call_white : R.raw.ic_email_white));
        } else {
          // Otherwise the icon comes from the image cache. For example, state 0 for a contact
          // already in the list, with status 0 and no admin flag, lands here; a returned -1 or a
          // parking-slot item hides the icon.
          iconID = ClientSingleton.getClassSingleton().getImageCache().getResourceStateRID(mItem.getContactInfo());
          if ((iconID != -1) && !mItem.isParkingSlot()) {
            if (llContactState.getVisibility() == View.INVISIBLE)
              llContactState.setVisibility(View.VISIBLE);

            ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(ivContactState, iconID);
          } else {
            // INVISIBLE keeps the icon's space, so the name column does not shift between rows
            // with and without an icon.
            if (llContactState.getVisibility() == View.VISIBLE)
              llContactState.setVisibility(View.INVISIBLE);
          }
        }
      }
    });
  }

  public void updateAvatar() {
    // Header holders have no avatar view and unbound holders have no item, so both return before
    // anything is posted.
    if (ivAvatar == null || mItem == null)
      return;

    ivAvatar.post(new Runnable() {
      @Override
      public void run() {
        ivAvatar.setObjectInfo(mItem.getContactInfo());
      }
    });
  }
}
