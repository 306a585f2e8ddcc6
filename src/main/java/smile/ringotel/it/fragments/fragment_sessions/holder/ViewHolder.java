package smile.ringotel.it.fragments.fragment_sessions.holder;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.SessionInfoObject;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.avatarimages.AvatarImageView;
import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.utils.MessageInfoDay;

/**
 * Row holder for one session entry. mItem must be set before bind or any update method is called,
 * since every step reads it.
 */
public class ViewHolder extends RecyclerView.ViewHolder {
    public SessionInfoObject mItem;
    public View mView;
    public TextView tvLastMessage;
    public TextView tvLastMessageTime;
    public TextView tvNewMessages;
    public TextView tvUserName;
    private AvatarImageView ivAvatar;
    public TextView tvDnD;
    private MyImageView ivSessionState;
    private MyImageView ivSessionGroupState;
    public LinearLayout llGroup;
    public LinearLayout llState;
    public LinearLayout trLastMessage;
    public LinearLayout llSessionState;
    public LinearLayout tlSessionCall;
    public LinearLayout tlAvatarCall;
    private MyImageView ivOpaque;
    private MyImageView ivMessageReaded;
    private MyImageView ivCallResult;
    public LinearLayout llCallResult;
    public LinearLayout llMainPanel;

    /**
     * Looks up every child view once. The inflated layout must contain all these ids, or the later
     * calls reach null fields.
     */
    public ViewHolder(View view) {
        super(view);
        mView = view;
        tlSessionCall = (LinearLayout) view.findViewById(R.id.llSessionCall);
        tlAvatarCall = (LinearLayout) view.findViewById(R.id.tlAvatarCall);

        ivAvatar = (AvatarImageView) view.findViewById(R.id.ivAvatar);
        llSessionState = (LinearLayout) view.findViewById(R.id.llSessionState);
        llGroup = (LinearLayout) view.findViewById(R.id.llGroup);
        llState = (LinearLayout) view.findViewById(R.id.llState);
        ivSessionState = view.findViewById(R.id.ivSessionState);

        ivSessionGroupState = view.findViewById(R.id.ivSessionGroupState);
        tvUserName = (TextView) view.findViewById(R.id.tvUserName);

        trLastMessage = (LinearLayout) view.findViewById(R.id.llLastMessage);
        tvLastMessage = (TextView) view.findViewById(R.id.tvLastMessage);
        tvLastMessageTime = (TextView) view.findViewById(R.id.tvLastMessageTime);
        tvNewMessages = (TextView) view.findViewById(R.id.tvNewMessages);
        tvDnD = (TextView) view.findViewById(R.id.tvDnD);
        llMainPanel = view.findViewById(R.id.llMainPanel);
        ivOpaque = view.findViewById(R.id.ivOpaque);
        ivCallResult = view.findViewById(R.id.ivCallResult);
        llCallResult = view.findViewById(R.id.llCallResult);
        ivMessageReaded = view.findViewById(R.id.ivMessageReaded);

    }

    public void bind() {
        // Day separator items are not bound as sessions
        if (mItem.getLastMessage() == null || !(mItem.getLastMessage() instanceof MessageInfoDay)) {

            // Set on every bind because setNewCount may hide this mark and setLastMessageStatus
            // may show it again.
            MobileApplication.setSvgToView(ivMessageReaded, R.raw.message_read);
            setLastMessage();
            nameChanged();
            avatarOnAttach();
            noDisturb();
            // Order matters: both runnables are posted to tvNewMessages, so the badge visibility
            // is settled before setLastMessageStatus reads it.
            setNewCount();
            setLastMessageStatus();
            setSessionState();
        }

    }

    /**
     * Model fields are refreshed first so the posted view updates read the new values.
     */
    public void updateLastMessage() {
        mItem.setLastMessageStatus();
        mItem.setLastMessage();
        setLastMessage();
        setLastMessageStatus();
        setNewCount();
    }

    public void nameChanged() {
        // The posted runnable reads mItem when it runs, not when posted. If the holder is rebound
        // in between, it shows the newer item.
        tvUserName.post(() -> {
            tvUserName.setText(mItem.toString());
            // Sessions with more than one party always get the title color. A single party changes
            // color only when its contact status is 4; otherwise the current color is left as it
            // was.
            if (mItem.getPartySize() > 1) {
                tvUserName.setTextColor(ContextCompat.getColor(ClientSingleton.getClassSingleton().getApplicationContext(), ClientSingleton.IS_DARK_THEME || MobileApplication.isDarkPhoneUIMode() ? R.color.white : R.color.item_title));
            } else if (mItem.getContactId() != null && !mItem.getContactId().isEmpty()) {
                ContactInfo contactInfo = ClientSingleton.getClassSingleton().getClientConnector().getContact(mItem.getContactId());
                if (contactInfo != null && MobileApplication.getContactStatus(contactInfo) == 4) {
                    tvUserName.setTextColor(ContextCompat.getColor(ClientSingleton.getClassSingleton().getApplicationContext(), !contactInfo.isUser() ? R.color.item_not_user : ClientSingleton.IS_DARK_THEME || MobileApplication.isDarkPhoneUIMode() ? R.color.white : R.color.item_title));
                }
            }
        });
    }

    private void avatarOnAttach() {

        ivAvatar.post(() -> {
            // For statuses -3 to -6 whose session's last message has type 8, the avatar comes from
            // the session info and the checks below are skipped.
            if (mItem.getStatus() == -3 ||
                    mItem.getStatus() == -4 ||
                    mItem.getStatus() == -5 ||
                    mItem.getStatus() == -6) {
                if (mItem.getLastMessage() != null && mItem.getLastMessage() instanceof MessageInfoDay)
                    return;
                MessageInfo lastMessage = mItem.getSessionInfo().getLastMessage();
                if (lastMessage != null && lastMessage.getType() == MessageInfo.MESSAGE_TYPE_CALL) {
                    ivAvatar.setObjectInfo(mItem.getSessionInfo());
                    return;
                }
            }

            // Status -1 shows the launcher icon instead of a session avatar and forces the avatar
            // visible.
            if (mItem.getStatus() == -1) {
                if (ivAvatar.getVisibility() != View.VISIBLE)
                    ivAvatar.setVisibility(View.VISIBLE);
                Bitmap bitmap = MobileApplication.getInstance().getImageCache().getSvgBitmap(R.raw.ic_launcher);
                ivAvatar.setImageBitmap(bitmap);
            } else
                ivAvatar.setObjectInfo(mItem.getSessionInfo());
        });

    }

    public void updateAvatar() {
        ivAvatar.post(() -> ivAvatar.setObjectInfo(mItem.getSessionInfo()));
    }

    public void updateLastMessageStatus() {
        mItem.setLastMessageStatus();
        setLastMessageStatus();
    }

    private void setLastMessage() {

        tvLastMessage.post(() -> {
            // Styled text is passed through so its markup is kept. Plain values get the call
            // duration after a space, e.g. "text" and "0:42" give "text 0:42". With no duration a
            // trailing space remains.
            if (mItem.getLastMessage() instanceof SpannableString) {
                tvLastMessage.setText((SpannableString) mItem.getLastMessage());
            } else if (mItem.getLastMessage() instanceof Spanned) {
                tvLastMessage.setText((Spanned) mItem.getLastMessage());
            } else {
                if (mItem.getLastMessage() != null) {
                    String result = mItem.getLastMessage().toString() + " " +
                            ((mItem.getCallDuration() != null) ? mItem.getCallDuration() : "");
                    tvLastMessage.setText(result);
                } else
                    tvLastMessage.setText("");

            }

            tvLastMessageTime.setText(mItem.getLastMessageTime());

            // -1 means no call result. The panel is then INVISIBLE, not GONE, so the row keeps its
            // layout width.
            ivCallResult.postDelayed(() -> {
                int markDirection = mItem.getIvCallResult();
                if (markDirection != -1) {
                    MobileApplication.setSvgToView(ivCallResult, markDirection);
                    if (llCallResult.getVisibility() != View.VISIBLE)
                        llCallResult.setVisibility(View.VISIBLE);
                } else if (llCallResult.getVisibility() != View.INVISIBLE) {
                    llCallResult.setVisibility(View.INVISIBLE);
                }
            }, 20);
        });
    }

    public void setNewCount() {
        tvNewMessages.post(() -> {
            try {
                // Missed calls are not counted: 5 new messages with 2 missed calls show 3. Zero or
                // less hides the badge.
                int count = mItem.getNewMessagesCount() - mItem.getMissedCallsCount();
                if (count > 0) {
                    tvNewMessages.setText(String.valueOf(count));
                    if (tvNewMessages.getVisibility() != View.VISIBLE)
                        tvNewMessages.setVisibility(View.VISIBLE);

                    if (ivMessageReaded.getVisibility() != View.GONE)
                        ivMessageReaded.setVisibility(View.GONE);
                } else {
                    if (tvNewMessages.getVisibility() != View.GONE)
                        tvNewMessages.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

    }

    private void setLastMessageStatus() {
        tvNewMessages.post(() -> {
            // The read mark is only touched while the badge is hidden. A shown badge has already
            // hidden it.
            if (tvNewMessages.getVisibility() == View.GONE) {
                if (mItem.isMessageReaded()) {
                    if (ivMessageReaded.getVisibility() != View.VISIBLE)
                        ivMessageReaded.setVisibility(View.VISIBLE);
                } else if (ivMessageReaded.getVisibility() != View.GONE) {
                    ivMessageReaded.setVisibility(View.GONE);
                }
            }
        });

    }

    public void updateSessionState() {
        mItem.setState();
        setSessionState();
    }

    private void setSessionState() {
        ivSessionState.post(() -> {
            int ivSessionStateId = mItem.getIvSessionState();
            // The DnD label is handled only for single-party sessions, whose first party is cast
            // to ContactInfo. State 3 shows it. Multi-party rows leave the label unchanged.
            if (mItem.getPartySize() == 1) {
                if (mItem.getSessionInfo().getParties().get(0).getState() == 3) {
                    if (tvDnD.getVisibility() != View.VISIBLE)
                        tvDnD.setVisibility(View.VISIBLE);
                } else if (tvDnD.getVisibility() != View.GONE) {
                    tvDnD.setVisibility(View.GONE);
                }
            }


            // -1 means no state icon, so the group panel is shown instead. The group icon is drawn
            // only when isGroupState is true.
            if (ivSessionStateId != -1) {
                if (llState.getVisibility() != View.VISIBLE)
                    llState.setVisibility(View.VISIBLE);
                if (llGroup.getVisibility() != View.GONE)
                    llGroup.setVisibility(View.GONE);
                MobileApplication.setSvgToView(ivSessionState, ivSessionStateId, 30);
            } else {
                if (llState.getVisibility() != View.GONE)
                    llState.setVisibility(View.GONE);
                if (llGroup.getVisibility() != View.VISIBLE)
                    llGroup.setVisibility(View.VISIBLE);
                if (mItem.isGroupState()) {
                    MobileApplication.setSvgToView(ivSessionGroupState, R.raw.ic_ava_group, 40);
                }

            }
        });
    }

    public void noDisturb() {
        ivOpaque.post(() -> {
            // The property must be a Boolean when present; any other type fails the cast. When
            // hidden, both bitmap and drawable are cleared.
            final Object nodisturb = mItem.getSessionInfo().getProperty("nodisturb");
            if (nodisturb != null && ((boolean) nodisturb)) {
                ivOpaque.setVisibility(View.VISIBLE);
                ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(ivOpaque, R.raw.ic_volume_off);
            } else {
                ivOpaque.setVisibility(View.GONE);
                ivOpaque.setImageBitmap(null);
                ivOpaque.setImageDrawable(null);
            }
        });
    }
}
