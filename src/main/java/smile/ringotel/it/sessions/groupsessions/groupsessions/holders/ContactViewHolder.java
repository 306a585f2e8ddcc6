/*
 * Binds a contact or session row's avatar and its state badge. Contacts get a status icon only
 * when they pass a state filter, and the badge is hidden otherwise. Sessions always get a channel
 * or group icon in the badge.
 */
package smile.ringotel.it.sessions.groupsessions.groupsessions.holders;

import android.graphics.Bitmap;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.avatarimages.AvatarImageView;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;

public class ContactViewHolder extends RecyclerView.ViewHolder{

    private AvatarImageView ivAvatar;
	private MyImageView ivContactState;
    protected View mView;

    public ContactViewHolder(View view) {
        super(view);
        ivContactState=view.findViewById(R.id.ivContactState);
        ivAvatar=view.findViewById(R.id.ivAvatar);
        mView=view;
    }

    /**
     * INVISIBLE keeps the badge's layout space, unlike GONE. The check skips setting a visibility
     * that is already in place.
     */
    public void setLayoutsInvisible(){
        if (ivContactState.getVisibility() !=View.INVISIBLE)ivContactState.setVisibility(View.INVISIBLE);
    }

    /**
     * Any argument that is not a ContactInfo is cast to SessionInfo, so passing any other type
     * throws ClassCastException.
     */
    public void setContactState(Object contact){
        if (contact instanceof ContactInfo) {
            ContactInfo item=(ContactInfo) contact;
            // The badge shows only when the state is not -1, the MobileApplication status is
            // outside 0, 1 and 2, and the contact is not an admin. For example, a non-admin with
            // status 3 shows the cached bitmap, while status 1 collapses the badge with GONE.
            if (item.getState()!=-1 && MobileApplication.getContactStatus(item)!=0 && MobileApplication.getContactStatus(item)!=1 && MobileApplication.getContactStatus(item)!=2 && !item.isAdmin()){
                Bitmap resState = ClientSingleton.getClassSingleton().getImageCache().getResourceStateBitmap(item);
                // A missing bitmap hides the badge but keeps its space, whereas a contact that
                // fails the filter above removes it with GONE.
                if (resState != null) {
                    if (ivContactState.getVisibility() != View.VISIBLE) ivContactState.setVisibility(View.VISIBLE);
                    ivContactState.setImageBitmap(resState);
                } else if (ivContactState.getVisibility() != View.INVISIBLE) ivContactState.setVisibility(View.INVISIBLE);
            }else{
                if (ivContactState.getVisibility() != View.GONE) ivContactState.setVisibility(View.GONE);

            }
        } else {
            SessionInfo item=(SessionInfo) contact;
            // Public sessions get the channel icon and all other sessions the group icon, and the
            // badge is always made visible.
            Bitmap svgBitmap = ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(item.isPublic()?R.raw.ic_channel:R.raw.ic_ava_group);
            ivContactState.setImageBitmap(svgBitmap);
            if (ivContactState.getVisibility() != View.VISIBLE) ivContactState.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * AvatarImageView receives the raw contact or session object and resolves the picture itself.
     */
    public void updateAvatar(Object item){
        ivAvatar.setObjectInfo(item);
    }
    
}
