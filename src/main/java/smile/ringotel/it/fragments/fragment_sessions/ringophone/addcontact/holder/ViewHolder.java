/*
 * Binds one contact row of the add-contact list, with its section letter and a selection mark, and
 * sends taps to GetSelectedContactsAdapter. mItem must be assigned before bind is called, since
 * bind reads it for the row text, state, avatar and check mark.
 */
package smile.ringotel.it.fragments.fragment_sessions.ringophone.addcontact.holder;

import android.view.View;
import android.widget.TextView;

import smile.android.api.util.images.MyImageView;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.addcontact.GetSelectedContactsAdapter;
import smile.ringotel.it.sessions.groupsessions.groupsessions.holders.ContactViewHolder;

public class ViewHolder extends ContactViewHolder {

    public final TextView tvUserName;
    public final MyImageView cbSelectItem;
    public Object mItem;
    public final TextView mSectionName;
    private GetSelectedContactsAdapter adapter;

    public ViewHolder(View view, GetSelectedContactsAdapter adapter) {
        super(view);
        this.adapter = adapter;
        tvUserName = (TextView) view.findViewById(R.id.tvUserName);
        mSectionName = (TextView) view.findViewById(R.id.section_title);
        cbSelectItem = view.findViewById(R.id.cbSelectItem);
    }

    public void bind(String sectionName, boolean isSectionNeeded, int pos) {

        tvUserName.setText(mItem.toString());
        setContactState(mItem);
        updateAvatar(mItem);

        mSectionName.setText(sectionName);
        // An unneeded section title is made INVISIBLE rather than GONE, so it still takes up its
        // space and every row keeps the same height.
        mSectionName.setVisibility(isSectionNeeded ? View.VISIBLE : View.INVISIBLE);

        // In member-selection mode a tap flips the checked state, which is read from the adapter
        // at tap time. Otherwise the check view is removed and a tap adds the contact directly.
        if (adapter.isWithMembers()) {
            if (adapter.isChecked(mItem)) {
                try {
                    cbSelectItem.setImageBitmap(MobileApplication.getInstance().getImageCache().getSvgBitmap(R.raw.ic_nav_done));
                } catch (Exception e) {
                }
            } else
                cbSelectItem.setImageBitmap(null);
            mView.setOnClickListener(view -> {
                boolean checked = adapter.isChecked(mItem);
                // pos is the position captured when the row was bound, not re-read at tap time.
                adapter.setChecked(mItem, pos, !checked);
            });
        } else {
            cbSelectItem.setVisibility(View.GONE);
            mView.setOnClickListener(view -> adapter.addContact(mItem));
        }
    }
}
