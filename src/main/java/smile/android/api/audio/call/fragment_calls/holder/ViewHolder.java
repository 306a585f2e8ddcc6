/*
 * Holds the views of one call-history row and fills them from mItem, which the adapter must set
 * before bind or any update method runs. bind sets the text, name, avatar and session-type icon,
 * and makes a row tap send the item's session to OnCallHistoryClick. Some updates are posted to
 * the row's views and run after the current message, the type icon after 30 ms. nameChanged,
 * updateAvatar and updateLastMessage refresh parts of a row that is already bound.
 */
package smile.android.api.audio.call.fragment_calls.holder;

import android.graphics.Bitmap;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import smile.android.api.R;
import smile.android.api.audio.call.fragment_calls.OnCallHistoryClick;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.SessionInfoObject;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.avatarimages.AvatarImageView;
import smile.cti.client.MessageInfo;

public class ViewHolder extends RecyclerView.ViewHolder {


    public final View mView;
    /**
     * Only updateAvatar checks this for null; bind and the other update methods dereference it
     * directly.
     */
    public SessionInfoObject mItem;
    public TextView tvLastMessageTime;
    public TextView tvCallDuration;
    public TextView tvLastMessage;
    public TextView tvUserName;

    public smile.android.api.util.threadpool.avatarimages.AvatarImageView ivAvatar;
    private OnCallHistoryClick onCallHistoryClick;
    public LinearLayout llActionButtons;
    public LinearLayout llType;

    private MyImageView ivType;
    private MyImageView ivCallResult;

    public ViewHolder(View view, OnCallHistoryClick onCallHistoryClick) {

        super(view);
        mView = view;


        this.onCallHistoryClick = onCallHistoryClick;

        tvLastMessageTime   = (TextView) view.findViewById(R.id.tvCallDate);
        tvCallDuration      = (TextView) view.findViewById(R.id.tvCallDuration);
        tvLastMessage       = (TextView) view.findViewById(R.id.tvCallType);
        tvUserName          = (TextView) view.findViewById(R.id.tvCallNumber);

        ivAvatar            = (smile.android.api.util.threadpool.avatarimages.AvatarImageView) view.findViewById(R.id.ivAvatar);

        ivCallResult        = (MyImageView) view.findViewById(R.id.ivCallResult);
        ivType              = (MyImageView) view.findViewById(R.id.ivType);
        llType              = (LinearLayout) view.findViewById(R.id.llType);

    }

    public void bind() {
        setLastMessage();
        nameChanged();
        avatarOnAttach();
        setSessionState();

        // mItem is read when the tap happens, so a recycled holder that has been rebound sends the
        // session of its current item.
        mView.setOnClickListener((view) -> {
            onCallHistoryClick.onAudioCallClick(this.mItem.getSessionInfo());
        });

    }

    @Override
    public String toString() {
        return super.toString();
    }


    /**
     * For statuses -3 to -6 whose last message is of call type, the session avatar is set and the
     * method returns. Otherwise status -1 shows the launcher icon and makes the avatar visible if
     * it was GONE. Every other status, including -3 to -6 without a call message, gets the session
     * avatar through setObjectInfo.
     */
    private void avatarOnAttach() {
        ivAvatar.post(()->{
            if ( mItem.getStatus() == -3
                    || mItem.getStatus() == -4
                    || mItem.getStatus() == -5
                    || mItem.getStatus() == -6
            ){
                MessageInfo lastMessage = mItem.getSessionInfo().getLastMessage();
                if (lastMessage != null && lastMessage.getType() == MessageInfo.MESSAGE_TYPE_CALL) {
                    ivAvatar.setObjectInfo(mItem.getSessionInfo());
                    return;
                }
            }
            if (mItem.getStatus() == -1) {
                if (ivAvatar.getVisibility() == View.GONE)
                    ivAvatar.setVisibility(View.VISIBLE);
                Bitmap bitmap = ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.ic_launcher);
                ivAvatar.setImageBitmap(bitmap);
            } else {
                ivAvatar.setObjectInfo(mItem.getSessionInfo());
            }
        });
    }

    /**
     * The row title is the item's toString(), set on a posted runnable.
     */
    public void nameChanged() {
        tvUserName.post(()->{
            tvUserName.setText(this.mItem.toString());
        });

    }
    /**
     * Skips the update while the holder has no view or no item yet.
     */
    public void updateAvatar(){
        if (ivAvatar == null || this.mItem == null)
            return;
        ivAvatar.post(()->{
            ivAvatar.setObjectInfo(this.mItem.getSessionInfo());
        });

    }
    /**
     * Refreshes only the message text, time, duration and icons; the name, avatar and click
     * listener stay as bind left them.
     */
    public void updateLastMessage(){
        setLastMessage();
        setSessionState();
    }

    /**
     * SpannableString and Spanned values are set as spanned text, so their styling stays; any
     * other object is set by toString(). Null gives empty text, so a recycled row does not show
     * the previous item's text; a null duration is cleared the same way. A call-result id of -1
     * sets no icon, and the view keeps whatever it showed before.
     */
    private void setLastMessage() {
        if (this.mItem.getLastMessage() instanceof SpannableString) {
            this.tvLastMessage.setText((SpannableString)this.mItem.getLastMessage());
        } else if (this.mItem.getLastMessage() instanceof Spanned){
            this.tvLastMessage.setText((Spanned)this.mItem.getLastMessage());
        } else if (this.mItem.getLastMessage() != null){
            this.tvLastMessage.setText(this.mItem.getLastMessage().toString());
        } else
            this.tvLastMessage.setText("");

        this.tvLastMessageTime.setText(this.mItem.getLastMessageTime());
        if ( this.mItem.getCallDuration() != null)
            this.tvCallDuration.setText( this.mItem.getCallDuration());
        else
            this.tvCallDuration.setText("");

        int ivCallResult = this.mItem.getIvCallResult();
        if (ivCallResult != -1) {
            ImageCache imageCache = ClientSingleton.getClassSingleton().getImageCache();
            imageCache.setSvgToMyView(this.ivCallResult, ivCallResult);
        }
    }

    /**
     * Runs 30 ms after the call and reads the icon id at that time. The id -1 makes llType
     * INVISIBLE, so the row layout keeps its space; any other id loads that icon and shows llType.
     * Visibility is only set when it differs from the current value.
     */
    private void setSessionState() {
        if (ivType == null)
            return;
        ivType.postDelayed(()->{
            int ivSessionState = this.mItem.getIvSessionState();
            if (ivSessionState != -1) {
                ImageCache imageCache = ClientSingleton.getClassSingleton().getImageCache();
                imageCache.setSvgToMyView(ivType, ivSessionState, 30);
                if (llType.getVisibility() != View.VISIBLE)
                    llType.setVisibility(View.VISIBLE);


            } else {
                if (llType.getVisibility() != View.INVISIBLE)
                    llType.setVisibility(View.INVISIBLE);
            }
        },30);
    }
}
