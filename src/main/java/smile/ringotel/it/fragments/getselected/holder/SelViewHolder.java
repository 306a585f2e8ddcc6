/*
 * Binds one contact row of a selection list and lets a tap toggle its selection. The caller sets
 * mItem and position before calling bind, which fills in the name, avatar and presence icon. It
 * also shows a check mark only when the item is in the fragment's shared static checkedItems
 * collection. A tap does not change that collection here; it asks the fragment's adapter to set
 * the row at position to the opposite state. In search mode the section header is left untouched.
 */
package smile.ringotel.it.fragments.getselected.holder;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.StringTokenizer;

import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.avatarimages.AvatarImageView;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.getselected.GetSelContactsFragment;

public class SelViewHolder extends RecyclerView.ViewHolder{

    public final View mView;
    public int position;
    public ContactInfo mItem;
    public final TextView tvUserName;
    public  final TextView mSectionName;
    public  final MyImageView cbSelectItem;
    public final AvatarImageView ivAvatar;
    public  final MyImageView ivContactState;

    private GetSelContactsFragment fragment=null;
    private boolean isSearch=false;

    public SelViewHolder(GetSelContactsFragment fragment, View v, boolean isSearch) {
        super(v);
        mView = v;
        this.fragment = fragment;
        this.isSearch = isSearch;
        ivContactState = (MyImageView) v.findViewById(R.id.ivContactState);
        tvUserName = (TextView) v.findViewById(R.id.tvContactDisplayName);
        mSectionName = (TextView) v.findViewById(R.id.section_title);
        cbSelectItem = (MyImageView) v.findViewById(R.id.cbSelectItem);
        ivAvatar = (AvatarImageView) v.findViewById(R.id.ivAvatar);
    }

    public void bind(final String section, final boolean showSection){
        tvUserName.setText(mItem.toString());
        updateAvatar();
        boolean isContains = isContains(mItem);

        ImageCache ic = MobileApplication.getInstance().getImageCache();
        try{
            Bitmap bm = null;
            // When the item is not selected, bm stays null, which clears any check mark left from
            // a previous item because holders are recycled.
            if(isContains) {bm = ic.getSvgBitmap(R.raw.ic_addcontact_check);}
            cbSelectItem.setImageBitmap(bm);
        }catch (Exception ex){
            ex.printStackTrace();
        }

        if(ivContactState!=null){
            int stateRid = MobileApplication.getImageCache().getResourceStateRID(mItem);
            // A state id of -1 hides the icon. Only VISIBLE and INVISIBLE are switched, so an icon
            // that is GONE stays GONE in both branches.
            if(stateRid == -1) {
                if(ivContactState.getVisibility()==View.VISIBLE)
                    ivContactState.setVisibility(View.INVISIBLE);
            }else {
                if(ivContactState.getVisibility()==View.INVISIBLE)
                    ivContactState.setVisibility(View.VISIBLE);
                MobileApplication.setSvgToView(ivContactState, stateRid, 40);
            }
        }

        mView.setOnClickListener(view -> {
                // Selection is read again at tap time rather than captured at bind, so a change to
                // checkedItems between binding and tapping is respected.
                boolean isChecked = isContains(mItem);
                fragment.getAddToChatAdapter().setChecked(position, !isChecked);
        });

        if(!isSearch) {

            mSectionName.setText(section);
            mSectionName.setVisibility(showSection ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * An entry matches only when both it and obj are SessionInfo, or both are ContactInfo, and
     * equals returns true. Objects of any other type never match, and an empty collection gives
     * false.
     */
    private boolean isContains(Object obj) {
        for (Object item: GetSelContactsFragment.checkedItems){
            if((obj instanceof SessionInfo) && (item instanceof SessionInfo) && obj.equals(item)) {return true;};
            if((obj instanceof ContactInfo) && (item instanceof ContactInfo) && obj.equals(item)) {return true;};
        }
        return false;
    }

    public void updateAvatar(){
        // Posting runs the avatar update later on the view's UI thread queue, using whatever mItem
        // holds at that moment.
        ivAvatar.post(() -> ivAvatar.setObjectInfo(mItem));
    }

    private String getContactChars(){
        String res="";
        StringTokenizer st = new StringTokenizer(mItem.toString()," ");
        int i=1;
        while (st.hasMoreTokens() && i<=2){
            try {
                res+=st.nextToken().substring(0,1).toUpperCase();
            }catch (Exception ex){}
            i++;
        }
        return res;
    }

}
