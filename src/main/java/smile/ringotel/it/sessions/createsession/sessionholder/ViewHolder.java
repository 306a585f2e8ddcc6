/*
 * Binds one ContactInfo to a row of the list used to start a session, filling the row's name,
 * presence icon, avatar and section header. The adapter must set mItem before calling bind or
 * updateAttach, because both read it. A tap on the row is routed to the OnSessionsListener given
 * to the constructor.
 */
package smile.ringotel.it.sessions.createsession.sessionholder;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.avatarimages.AvatarImageView;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;

public class ViewHolder extends RecyclerView.ViewHolder  {
    /** Main view */
    public final View mView;
    /** Item text view */
    public final TextView tvUserName;
    /** Item imageview of contact avatar */
    public AvatarImageView ivAvatar;
    /** Holder (item) */
    public ContactInfo mItem;
    /** Interface to listener */
    private OnSessionsListener mListener;
    /** Section */
    public final TextView mSectionName;
    /** Contact state imageview */
    public final MyImageView ivContactState;
    public final MyImageView ivAction;
    public View vTopBorder;


    public ViewHolder(View view, OnSessionsListener listener) {
        super(view);
        mView = view;
        mListener = listener;

        mSectionName = itemView.findViewById(R.id.section_title);
        ivAction = itemView.findViewById(R.id.ivAction);
        ivContactState = itemView.findViewById(R.id.ivContactState);
        tvUserName = itemView.findViewById(R.id.tvUserName);
        vTopBorder = itemView.findViewById(R.id.vTopBorder);
        ivAvatar = itemView.findViewById(R.id.ivAvatar);
    }
    
    /**
     * Replaces the click listener on each call, so a recycled holder always reports the item it
     * currently shows. A hidden section header uses INVISIBLE rather than GONE, so the header
     * keeps its space and rows stay aligned.
     */
    public void bind(String sectionName, boolean showSection, int pos){
        tvUserName.setText(mItem.toString());

        Bitmap bm = MobileApplication.getImageCache().getResourceStateBitmap(mItem);
        // The icon is shown only when the state is not -1 and the image cache returned a bitmap;
        // otherwise GONE removes it from the layout.
        if (mItem.getState() != -1 && bm != null) {
            ivContactState.setImageBitmap(bm);
            ivContactState.setVisibility(View.VISIBLE);
        } else {
            ivContactState.setVisibility(View.GONE);
        }
        
        updateAttach();
        
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onCreateSessionItem(mItem);
            }
        });
        mSectionName.setText(sectionName);
        mSectionName.setVisibility(showSection ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public String toString() {
        return super.toString();
    }

    public void updateAttach() {
        // Posted to the avatar view's queue, so it runs after the current pass and uses whatever
        // mItem holds at that moment.
        ivAvatar.post(() -> ivAvatar.setObjectInfo(mItem));

    }

}
