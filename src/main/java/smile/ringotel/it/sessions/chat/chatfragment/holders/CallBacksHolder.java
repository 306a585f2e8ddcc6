/*
 * Renders a callback-request chat item and offers two actions on it. bind() parses the item's JSON
 * content into a phone number, a message text and optional begin and end times, and shows or hides
 * the matching rows. The phone number is kept in a field so that the icon's click listener can
 * dial it through AudioCaller. The underlined assign link is shown only for items whose code is
 * 32. It tries to accept the chat request on a background thread, falls back to any session that
 * already contains this message, and then broadcasts an open-session intent with that session's
 * id. Views are reused across items, so bind() resets the phone field and sets the visibility of
 * each row it uses on every call.
 */
package smile.ringotel.it.sessions.chat.chatfragment.holders;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import smile.android.api.audio.AudioCaller;
import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.avatarimages.AvatarImageView;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.chatfragment.ChatListViewAdapterR;

public class CallBacksHolder extends ViewHolder {

    /**
     * Kept for its context, which is used both when dialing and when sending the open-session
     * broadcast.
     */
    private ChatListViewAdapterR chatListViewAdapter;
    /**
     * Holds the number parsed by the last bind() and is read by the icon click listener; it is an
     * empty string when that item has no "phone" key.
     */
    private String phone = "";
    public final View mView;
    public final TextView tvCallNumber;
    public final TextView tvCallTime;
    public final LinearLayout llSubject;
    public final TextView tvSubject;
    public final LinearLayout llMessage;
    public final TextView tvMessage;
    public final LinearLayout llCallBeginTime;
    public final TextView tvCallBeginTime;
    public final LinearLayout llCallEndTime;
    public final TextView tvCallEndTime;
    public final TextView tvMessageTime;
    public final AvatarImageView ivSenderAva;
    public final LinearLayout llBackground;
    public final MyImageView ivDesc;
    public final TextView tvShowDetails;

    public CallBacksHolder(View v, ChatListViewAdapterR chatListViewAdapter) {
        super(v, chatListViewAdapter);
        this.chatListViewAdapter = chatListViewAdapter;

        mView = v;
        tvCallNumber = (TextView) v.findViewById(R.id.tvCallNumber);
        tvCallTime = (TextView) v.findViewById(R.id.tvCallTime);
        llSubject = (LinearLayout) v.findViewById(R.id.llSubject);
        tvSubject = (TextView) v.findViewById(R.id.tvSubject);
        llMessage = (LinearLayout) v.findViewById(R.id.llMessage);
        tvMessage = (TextView) v.findViewById(R.id.tvMessage);
        llCallBeginTime = (LinearLayout) v.findViewById(R.id.llCallBeginTime);
        tvCallBeginTime = (TextView) v.findViewById(R.id.tvCallBeginTime);
        llCallEndTime = (LinearLayout) v.findViewById(R.id.llCallEndTime);
        tvCallEndTime = (TextView) v.findViewById(R.id.tvCallEndTime);
        tvMessageTime = (TextView) v.findViewById(R.id.tvMessageTime);
        ivDesc = (MyImageView) v.findViewById(R.id.ivDesc);
        ivSenderAva = (AvatarImageView) v.findViewById(R.id.ivAvatar);
        llBackground = (LinearLayout) v.findViewById(R.id.llBackground);
        Resources resources = ClientSingleton.getClassSingleton().getApplicationContext().getResources();
        int margin = resources.getDimensionPixelSize(R.dimen.chat_imagepane_margin);
        // Fixes the bubble width to the image-pane size minus three margins: a maxImageSize of 600
        // px and a 10 px margin give 570 px.
        llBackground.getLayoutParams().width = ImageCache.maxImageSize - margin * 3;

        // The listener is set once but reads phone when clicked, so it dials the number of
        // whichever item is bound at that moment.
        ivDesc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AudioCaller.makeAudioCall(CallBacksHolder.this.chatListViewAdapter.getContext(), phone);
            }
        });

        tvShowDetails = (TextView) v.findViewById(R.id.tvShowDetails);
        tvShowDetails.setPaintFlags(tvShowDetails.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tvShowDetails.setText(itemView.getContext().getString(R.string.callback_assign));
        tvShowDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Accepting the request and scanning sessions run off the UI thread; only the
                // broadcast below leaves this thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SessionInfo session;
                        try {
                            session = ClientSingleton.getClassSingleton().acceptChatRequest(mItem);
                        } catch (Exception e) {
                            // Accepting failed: look for the session that already holds this message
                            session = null;
                            // The fallback uses the first session whose getMessage finds this
                            // item's id; if none matches, session stays null and nothing is
                            // opened.
                            try {
                                Iterator<SessionInfo> iterator = ClientSingleton.getClassSingleton()
                                        .getClientConnector().getSessions().iterator();
                                while (iterator.hasNext()) {
                                    SessionInfo s = iterator.next();
                                    if (s.getMessage(mItem.getId()) != null) {
                                        session = s;
                                        break;
                                    }
                                }
                            } catch (Exception e1) {
                                // If the session list cannot be read, the thread ends here without
                                // any broadcast.
                                e1.printStackTrace();
                                return;
                            }
                        }
                        try {
                            if (session != null) {
                                // Asks receivers of Constants.OPEN_SESSION to open the session
                                // named by the "sessionId" extra.
                                Intent intent = new Intent(Constants.OPEN_SESSION);
                                intent.putExtra("sessionId", session.getSessionId());
                                CallBacksHolder.this.chatListViewAdapter.getContext().sendBroadcast(intent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });
    }




    @Override
    public void bind() {
        MobileApplication.setSvgToView(this.ivDesc, R.raw.incoming_phone);
        String message = "";
        long beginTime = 0;
        long endTime = 0;
        // Cleared first so that an item without a "phone" key cannot keep the previous item's
        // number for the dial action.
        phone = "";

        try {
            JSONObject jsonObject = new JSONObject(mItem.getContent());
            if (jsonObject.has("phone")) {
                phone = jsonObject.getString("phone");
            }
            if (jsonObject.has("message")) {
                message = jsonObject.getString("message");
            }
            // Read after "message", so when both keys are present the subject wins:
            // {"message":"call me","subject":"Invoice"} shows "Invoice" in the message row.
            if (jsonObject.has("subject")) {
                message = jsonObject.getString("subject");
            }
            // Times arrive as numeric strings; 0, which is also the default when the key is
            // absent, means the row is hidden below.
            if (jsonObject.has("begin")) {
                beginTime = Long.parseLong(jsonObject.getString("begin"));
            }
            if (jsonObject.has("end")) {
                endTime = Long.parseLong(jsonObject.getString("end"));
            }

        } catch (JSONException e) {
            // Values read before the parse error are kept and the rest keep their defaults, so an
            // unparsable content shows a blank number and hides the message and time rows.
            e.printStackTrace();
        }

        if (!phone.isEmpty()) {
            this.tvCallNumber.setText(phone);
        } else {
            this.tvCallNumber.setText("");
        }
        // The subject row is always hidden here; subject text is shown through the message row
        // instead.
        if (this.llSubject.getVisibility() == View.VISIBLE) {
            this.llSubject.setVisibility(View.GONE);
        }
        if (!message.isEmpty()) {
            if (this.llMessage.getVisibility() != View.VISIBLE) {
                this.llMessage.setVisibility(View.VISIBLE);
            }
            this.tvMessage.setText(message);
        } else {
            if (this.llMessage.getVisibility() == View.VISIBLE) {
                this.llMessage.setVisibility(View.GONE);
            }
        }

        // If converting the item time throws, the view keeps whatever text it held before.
        try {
            String time = ClientSingleton.getDateHString(ClientSingleton.getClassSingleton().getClientConnector().getLocalTime(mItem.getTime()));
            this.tvMessageTime.setText(time);
        } catch (Exception e) {

        }

        // A zero begin time counts as absent, so the row is hidden rather than showing a formatted
        // zero.
        if (beginTime != 0) {
            if (this.llCallBeginTime.getVisibility() != View.VISIBLE) {
                this.llCallBeginTime.setVisibility(View.VISIBLE);
            }
            try {
                String time = ClientSingleton.getDateHString(ClientSingleton.getClassSingleton().getClientConnector().getLocalTime(beginTime));
                this.tvCallBeginTime.setText(time);
            } catch (Exception e) {

            }
        } else {
            if (this.llCallBeginTime.getVisibility() == View.VISIBLE) {
                this.llCallBeginTime.setVisibility(View.GONE);
            }
        }
        if (endTime != 0) {
            if (this.llCallEndTime.getVisibility() != View.VISIBLE) {
                this.llCallEndTime.setVisibility(View.VISIBLE);
            }
            try {
                String time = ClientSingleton.getDateHString(ClientSingleton.getClassSingleton().getClientConnector().getLocalTime(endTime));
                this.tvCallEndTime.setText(time);
            } catch (Exception e) {

            }
        } else {
            if (this.llCallEndTime.getVisibility() == View.VISIBLE) {
                this.llCallEndTime.setVisibility(View.GONE);
            }
        }

        // The bubble always gets this background, whichever side the item is on.
        this.llBackground.setBackgroundResource(R.drawable.chatsendhidden);

        // ----------------------Sender---------------------------
        String senderID = mItem.getSenderId();
        ContactInfo sender = null;
        // A null or empty sender id skips the lookup and falls through to the default avatar.
        if (senderID != null && !senderID.isEmpty()) {
            sender = ClientSingleton.getClassSingleton().getOriginator(senderID);
        }
        if (sender != null) {
            try {
                this.ivSenderAva.setObjectInfo(sender);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                this.ivSenderAva.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getDefaultUserImage());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Only code 32 offers the assign link; every other code hides it.
        tvShowDetails.setVisibility(mItem.getCode() == 32 ? View.VISIBLE : View.GONE);
    }
}
