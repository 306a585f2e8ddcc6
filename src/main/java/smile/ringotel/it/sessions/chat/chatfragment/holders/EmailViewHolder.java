/*
 * Shows one email in the chat list as a row with the sender, the subject or body, the time, a star
 * toggle, and reply, forward, delete, view and assign actions. The constructor finds the views,
 * underlines the two text links, fixes the bubble width and makes this holder the click and
 * long-click target of every child view. bind casts the current item to EmailInfo and fills the
 * row. It uses the item's code and status to pick either a centred layout with the not-assigned
 * panel or a left- or right-aligned layout with the assigned panel. onClick dispatches on the view
 * id: most actions go to the adapter, deletion runs on a new thread, and the star goes through
 * makeStar.
 */
package smile.ringotel.it.sessions.chat.chatfragment.holders;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import smile.android.api.client.Constants;
import smile.android.api.client.SendRequest;
import smile.android.api.listeners.NewMessagesControl;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.EmailInfo;
import smile.cti.client.MessageInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.chatfragment.ChatListViewAdapterR;

/**
 * mItem, mView and ivSelected are inherited; mItem is the message bound last and is read again by
 * every click handler.
 */
public class EmailViewHolder extends ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    final public LinearLayout llBackgraund;
    final public LinearLayout llNotAssigned;
    final public LinearLayout llAssigned;
    final public LinearLayout llBackItem;
    final public LinearLayout llDesc;
    final public MyImageView ivDesc;
    final public MyImageView ivReply;
    final public MyImageView ivForward;
    final public MyImageView ivTrash;
    public final TextView tvMessageTime;
    public final TextView tvEmailFrom;
    public final TextView tvEmailSubject;
    public final TextView tvEmailText;
    public final TextView tvView;
    public final TextView tvAssing;

    private ChatListViewAdapterR chatListViewAdapter;
    private int pad = MobileApplication.getApplicationResources().getDimensionPixelSize(R.dimen.chat_image_margin)*2 ;
    public EmailViewHolder(View itemView, ChatListViewAdapterR chatListViewAdapter) {
        super(itemView, chatListViewAdapter);
        this.chatListViewAdapter = chatListViewAdapter;
        llDesc = itemView.findViewById(R.id.llDesc);
        ivDesc = itemView.findViewById(R.id.ivDesc);
        ivReply = itemView.findViewById(R.id.ivReplyE);
        ivForward = itemView.findViewById(R.id.ivForwardE);
        ivTrash = itemView.findViewById(R.id.ivTrashE);
        tvEmailFrom = itemView.findViewById(R.id.tvEmailFrom);
        tvEmailSubject = itemView.findViewById(R.id.tvEmailSubject);
        tvMessageTime = itemView.findViewById(R.id.tvMessageTime);
        tvEmailText = itemView.findViewById(R.id.tvEmailText);
        // The body view starts hidden and bind never shows it. When there is no usable subject,
        // the body text goes into the subject view instead.
        tvEmailText.setVisibility(View.GONE);
        llBackgraund = itemView.findViewById(R.id.llBackground);
        llNotAssigned = itemView.findViewById(R.id.llNotAssigned);
        llAssigned = itemView.findViewById(R.id.llAssigned);
        llBackItem = itemView.findViewById(R.id.llBackItem);
        tvView = itemView.findViewById(R.id.tvView);
        // OR-ing in UNDERLINE_TEXT_FLAG keeps the view's existing paint flags and adds the
        // underline, so the label looks like a link.
        tvView.setPaintFlags( tvView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tvView.setText(itemView.getContext().getString(R.string.email_view));
        tvView.setOnClickListener(this);
        tvAssing = itemView.findViewById(R.id.tvAssing);
        tvAssing.setPaintFlags( tvAssing.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // The assign label is rendered from a blue font tag, with a trailing space inside the
        // coloured span.
        tvAssing.setText(Html.fromHtml("<font color=\"blue\">"+itemView.getContext().getString(R.string.email_assign) + " </font>"));
        tvAssing.setOnClickListener(this);
        ivReply.setOnClickListener(this);
        ivForward.setOnClickListener(this);
        ivTrash.setOnClickListener(this);
        // The star icon view comes from the superclass, and a tap on it reaches makeStar through
        // onClick.
        ivSelected.setOnClickListener(this);
        int chatImageMargin = MobileApplication.getApplicationResources().getDimensionPixelSize(R.dimen.chat_imagepane_margin);
        // The bubble is as wide as the largest cached image plus three pane margins. For example,
        // a maxImageSize of 600 with a margin of 10 gives 630 px.
        int padding = ImageCache.maxImageSize + (chatImageMargin * 3);
        LinearLayout llHolder = itemView.findViewById(R.id.llBackground);
        // Existing layout params are kept and only their width is changed. New params with
        // wrap-content height are created only when the view has none.
        if(llHolder.getLayoutParams()!=null){
            llHolder.getLayoutParams().width = padding;
        }else{
            llHolder.setLayoutParams(new ViewGroup.LayoutParams(padding, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // Every descendant of the row is also registered, so a tap anywhere in the row reaches
        // onClick and long presses are consumed by onLongClick.
        setOnClickListeners();
    }

    @Override
    public void bind() {
        // A recycled row lost its listeners (the adapter clears them), so they are set again.
        setOnClickListeners();
        // The icons are set on every bind, so a recycled row always shows the email icons whatever
        // it held before.
        MobileApplication.setSvgToView(ivDesc, R.raw.profile_email);
        MobileApplication.setSvgToView(ivReply, R.raw.email_reply);
        MobileApplication.setSvgToView(ivForward, R.raw.email_forward);
        MobileApplication.setSvgToView(ivTrash, R.raw.delete_night);
        EmailInfo emailInfo = (EmailInfo)mItem;
        tvEmailFrom.setText(emailInfo.getFrom());
        // A subject is used only when it is non-null, non-empty and not the literal text "null".
        // Otherwise the body text is used, and failing that an empty string, so a recycled row
        // never keeps the previous subject.
        if(emailInfo.getSubject()!=null && emailInfo.getSubject().length()>0 && !"null".equals(emailInfo.getSubject())) {
            tvEmailSubject.setText(emailInfo.getSubject());
        }else if(emailInfo.getText()!=null){
            tvEmailSubject.setText(emailInfo.getText());
        }else{
            tvEmailSubject.setText("");
        }
        int chatImageMargin = MobileApplication.getApplicationResources().getDimensionPixelSize(R.dimen.chat_imagepane_margin);
        // code 32 or status 1: centered item without the assigned actions
        if(mItem.getCode()==32 || mItem.getStatus()==1) {
            llBackgraund.setBackgroundResource(R.drawable.chatsendhidden);
            llBackItem.setGravity(Gravity.CENTER);

            // With code 32 the not-assigned panel is shown whatever the status. With status 1 and
            // any other code it is hidden: code 32 with status 0 shows it, and code 5 with status
            // 1 hides it. The assigned panel is hidden in both cases.
            if (mItem.getStatus()==1 && mItem.getCode()!=32){
                if(llNotAssigned.getVisibility()==View.VISIBLE) {
                    llNotAssigned.setVisibility(View.GONE);
                }
            }else{
                if(llNotAssigned.getVisibility()==View.GONE) {
                    llNotAssigned.setVisibility(View.VISIBLE);
                }
            }
            if (llAssigned.getVisibility()!=View.GONE){
                llAssigned.setVisibility(View.GONE);
            }
        }else{
            // For other items the assigned panel replaces the not-assigned one. Status 0 gives the
            // receiver background aligned right, and any other status gives the sender background
            // aligned left.
            llNotAssigned.setVisibility(View.GONE);
            llAssigned.setVisibility(View.VISIBLE);

            if (emailInfo.getStatus()==0) {
                llBackgraund.setBackgroundResource(R.drawable.chatreceiver);
                llBackItem.setGravity(Gravity.RIGHT);
            } else {
                llBackgraund.setBackgroundResource(R.drawable.chatsender);
                llBackItem.setGravity(Gravity.LEFT);
            }
        }
        // The item's time is converted to local time through the client connector. If that throws,
        // the trace is printed and the time view keeps its previous text.
        try {
            tvMessageTime.setText(ClientSingleton.getDateString(ClientSingleton.getClassSingleton().getClientConnector().getLocalTime(mItem.getTime())));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(ivSelected!=null) {
            MobileApplication.toLog(toString(), mItem + " 4 code=" + mItem.getCode() + " & " + (mItem.getCode() & 1));
            // Bit 0 of the item's code marks a starred message. Code 33 gives 33 & 1 = 1 and the
            // filled star; code 32 gives 0 and the night star.
            MobileApplication.setSvgToView(ivSelected, ((mItem.getCode() & 1)==1) ? R.raw.mess_menu_star : R.raw.mess_menu_star_night);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ivReplyE:
                chatListViewAdapter.replyEmail(mItem);
                break;
            case R.id.ivTrashE:
                // Removal runs on a new thread, so the click handler returns at once. Nothing is
                // sent when the adapter has no session. On failure, the exception message is
                // broadcast in an ALERT_MESSAGE intent under the extra "alertMessage".
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if(chatListViewAdapter.getSessionInfo()!=null) {
                            ArrayList<MessageInfo> messageInfos = new ArrayList<>();
                            messageInfos.add(mItem);
                            try {
                                ClientSingleton.getClassSingleton().getClientConnector().removeMessages(chatListViewAdapter.getSessionInfo(), messageInfos);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Intent intent = new Intent(Constants.ALERT_MESSAGE);
                                intent.putExtra("alertMessage", e.getMessage());
                                mView.getContext().sendBroadcast(intent);
                            }
                        }
                    }
                });
                thread.start();
                break;
            case R.id.ivForwardE:
                chatListViewAdapter.forwardEmail(mItem);
                break;
            case R.id.tvView:
                // For status 1 with a code other than 32, opening the email first marks it read
                // through the connector and asks NewMessagesControl to check again with the
                // argument 100. Every case then hands the item to the adapter's viewEmail.
                if(mItem.getStatus()==1 && mItem.getCode()!=32) {
                    ClientSingleton.getClassSingleton().getClientConnector().mailRead((EmailInfo)mItem, chatListViewAdapter.getSessionInfo());
                    NewMessagesControl.checkNewMessages(100);
                }
                chatListViewAdapter.viewEmail(mItem);
                break;
            case R.id.tvAssing:
                chatListViewAdapter.assignEmail(mItem);
                break;
            case R.id.ivSelected:
                makeStar();
                break;
        }
    }

    /**
     * The requested value is the inverse of bit 0 of the code: code 33 sends 0 and code 32 sends
     * 1. After the request, a handler posts a redraw 250 ms later. That redraw picks the icon from
     * the item's code as it stands then, not from the value that was sent.
     */
    private void makeStar(){
        MobileApplication.toLog(toString(), " 5 code "+mItem.getCode()+" makeStar ivSelected="+ivSelected);
        if(ivSelected==null){
            return;
        }
        int selected = mItem.getCode();
        int value = (((mItem.getCode() & 1)==1 ) ? 0 : 1);

        SendRequest.markMessage(ClientSingleton.getClassSingleton().getApplicationContext(), chatListViewAdapter.getSessionInfo(), mItem, value);
        new Handler().postDelayed(() -> {
                    ImageCache imageCache = MobileApplication.getInstance().getImageCache();
                    Bitmap iconBitmap = imageCache.getSvgBitmap( (mItem.getCode() & 1) == 1 ? R.raw.mess_menu_star : R.raw.mess_menu_star_night);
                    ivSelected.setImageBitmap(iconBitmap );
                }
                , 250);
    }

    /**
     * The descendants come from the application helper, and a null list is skipped. A failure on
     * one child is logged, and the loop goes on with the rest.
     */
    private void setOnClickListeners(){
        ArrayList<View> allChildren = MobileApplication.getInstance().getAllChildren(mView);
        if(allChildren!=null){
            for (View child : allChildren) {
                try {
                    child.setOnClickListener(this);
                    child.setOnLongClickListener(this);
                } catch (Exception e) {
                    ClientApplication.errorToLog(e);
                }
            }
        }
    }

    /**
     * Returning true consumes every long press on the row and its children, so no further
     * long-press handling runs for them.
     */
    @Override
    public boolean onLongClick(View v) {
        return true;
    }

}
