/*
 * Holds the views of one row in the contact and session pick lists and fills them from an
 * AddItemObject. The two constructors match two row layouts: the two-argument one finds the
 * avatar, state icon, chevron and name of a selectable row, and the one-argument one finds a plain
 * label and a divider line. The caller sets mItem and then calls the bind method that suits the
 * constructor it used. bind(section, showSection) also wires a click that hands the item to the
 * listener.
 */
package smile.ringotel.it.fragments.fragment_sessions.createsession.sessionholder;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.avatarimages.AvatarImageView;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_sessions.createsession.AddItemObject;

public class ViewHolder extends RecyclerView.ViewHolder {

    public final View mView;
    public final TextView mSectionName;
    public final TextView tvUserName;
    private OnSessionsListener mListener;
    /**
     * Set by the adapter before each bind; both bind methods and the posted avatar update read it.
     */
    public AddItemObject mItem;
    public  MyImageView cbSelectItem;
    public  MyImageView ivContactState;
    public  View vTopBorder;
    public AvatarImageView ivAvatar;
    private LinearLayout llLine;

    public ViewHolder(View view, OnSessionsListener listener) {
        super(view);
        mView = view;
        mListener = listener;
        mSectionName  = (TextView) view.findViewById(R.id.section_title);
        cbSelectItem  = (MyImageView) view.findViewById(R.id.cbSelectItem);
        ivContactState  = (MyImageView) view.findViewById(R.id.ivContactState);
        tvUserName = (TextView) view.findViewById(R.id.tvUserName);
        vTopBorder = view.findViewById(R.id.vTopBorder);
        ivAvatar = view.findViewById(R.id.ivAvatar);
    }

    /**
     * Label-row constructor: cbSelectItem, ivContactState, ivAvatar and mListener stay unset, so
     * only bind() may be used with holders built here.
     */
    public ViewHolder(View view) {
        super(view);
        mView = view;
        mSectionName  = (TextView) view.findViewById(R.id.section_title);
        tvUserName= (TextView) view.findViewById(R.id.tvLabel);
        llLine= (LinearLayout) view.findViewById(R.id.llLine);
        view.findViewById(R.id.section_title).setVisibility(View.INVISIBLE);
    }

    /**
     * Needs the one-argument constructor, since only it looks up llLine; the divider shows unless
     * getEmptyMode() is 0.
     */
    public void bind() {

        tvUserName.setText(mItem.toString());
        llLine.setVisibility(mItem.getEmptyMode() == 0 ? View.GONE : View.VISIBLE);

    }

    /**
     * Needs the two-argument constructor. The state icon follows three cases: state -1 shows the
     * call icon; otherwise the image cache supplies a state bitmap, looked up by the ContactInfo
     * when the item is one and by the numeric state when it is not; a null bitmap hides the icon.
     */
    public void bind(String section, boolean showSection) {

        tvUserName.setText(mItem.toString());
        //GRAY ARROW RIGHT
        cbSelectItem.setImageBitmap(MobileApplication.getImageCache().svgToBitmap(R.raw.dark_chevron_right, false));
        if (mItem.getState() == -1) {
            //CALL
            Bitmap callBitmap = MobileApplication.getImageCache().svgToBitmap(R.raw.ic_call_white, false);
            if(ivContactState.getVisibility() != View.VISIBLE)
                ivContactState.setVisibility(View.VISIBLE);
            ivContactState.setImageBitmap(callBitmap);
        } else {
            Bitmap stateBitmap;
            if (mItem.getItem() instanceof  ContactInfo)
                stateBitmap = MobileApplication.getImageCache().getResourceStateBitmap((ContactInfo) mItem.getItem());
            else
                stateBitmap = MobileApplication.getImageCache().getResourceStateBitmap(mItem.getState());

            // GONE also removes the icon's space from the row.
            if (stateBitmap == null) {
                if(ivContactState.getVisibility() != View.GONE)
                    ivContactState.setVisibility(View.GONE);
            } else {
                if(ivContactState.getVisibility() != View.VISIBLE)
                    ivContactState.setVisibility(View.VISIBLE);
                ivContactState.setImageBitmap(stateBitmap);
            }
        }

        updateAttach();


        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any item that is not a ContactInfo is cast to SessionInfo.
                if (mItem.getItem() instanceof ContactInfo)
                    mListener.onCreateSessionItem((ContactInfo) mItem.getItem());
                else
                    mListener.onCreateSessionItem((SessionInfo) mItem.getItem());
            }
        });

        mSectionName.setText(section);

        // INVISIBLE keeps the title's space, so rows with and without a header keep the same
        // height.
        mSectionName.setVisibility(showSection ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * Posting to the avatar view runs the update on the UI thread after the current work. mItem is
     * read when the runnable runs, so a holder rebound in between shows its newest item.
     */
    public void updateAttach() {
        ivAvatar.post(() -> {
            ivAvatar.setObjectInfo(mItem.getItem());
        });

    }
}
