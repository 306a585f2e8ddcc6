/*
 * Binds one session row (a call-history entry or a chat) of a RecyclerView to its views and sends
 * taps to an OnCallHistoryClick callback. mItem must be set before bind() runs, because bind and
 * every posted runnable read it. Those runnables read mItem when they execute, not when they are
 * queued. In call mode a tap toggles an inline bar of action buttons, shown according to session
 * permissions and party state. In chat mode a tap opens the chat. The adapter can refresh single
 * parts of a bound row through the public update methods, without calling bind() again.
 */
package smile.ringotel.it.fragments.fragment_calls.holder;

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
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_calls.OnCallHistoryClick;
import smile.ringotel.it.sessions.chat.utils.MessageInfoDay;

public class ViewHolder extends RecyclerView.ViewHolder {
    /**
     * Selects the row tap behaviour: true toggles the action-button bar, false opens the chat for
     * the session.
     */
    private boolean isCallFragment = false;
    public final View mView;
    public SessionInfoObject mItem;
    public TextView tvLastMessageTime;
    public TextView tvCallDuration;
    public TextView tvLastMessage;
    public TextView tvUserName;
    private TextView tvMissedCalls;
    public AvatarImageView ivAvatar;
    private MyImageView ivCallResult;
    public LinearLayout llType;
    public LinearLayout llActionButtons;
    private MyImageView ivType;
    private MyImageView ibVideoCall;
    private MyImageView ibAudioCall;
    private MyImageView ibSendSms;
    private MyImageView ibDelete;
    private MyImageView ibInfo;
    /**
     * Receives all row events; the avatar and row click handlers do nothing when it is null.
     */
    OnCallHistoryClick onCallHistoryClick;

    /**
     * Looks up every child view once by id; tvMissedCalls and ivType are null-checked before use,
     * so a layout may leave them out.
     */
    public ViewHolder(View view, OnCallHistoryClick onCallHistoryClick, boolean isCallFragment) {
        super(view);
        mView = view;
        this.onCallHistoryClick = onCallHistoryClick;
        this.isCallFragment = isCallFragment;
        tvLastMessageTime = view.findViewById(R.id.tvCallDate);
        tvCallDuration = view.findViewById(R.id.tvCallDuration);
        tvLastMessage = view.findViewById(R.id.tvCallType);
        tvUserName = view.findViewById(R.id.tvCallNumber);
        tvMissedCalls = view.findViewById(R.id.tvMissedCalls);
        ivAvatar = view.findViewById(R.id.ivAvatar);
        ivCallResult = view.findViewById(R.id.ivCallResult);
        ivType = view.findViewById(R.id.ivType);
        llType = view.findViewById(R.id.llType);
        llActionButtons = view.findViewById(R.id.llActionButtons);
        ibVideoCall = view.findViewById(R.id.ibVideoCall);
        ibAudioCall = view.findViewById(R.id.ibAudioCall);
        ibSendSms = view.findViewById(R.id.ibSendSms);
        ibDelete = view.findViewById(R.id.ibDelete);
        ibInfo = view.findViewById(R.id.ibInfo);
    }

    /**
     * Listeners are replaced on each bind, and their lambdas read mItem at click time, so a
     * recycled holder acts on its current item. Without channels the state area is removed (GONE)
     * instead of being filled.
     */
    public void bind() {
        setLastMessage();
        nameChanged();
        avatarOnAttach();

        if (!ClientSingleton.getClassSingleton().isWithChannels()) {
            llType.setVisibility(View.GONE);
        } else {
            setSessionState();
        }

        ivAvatar.setOnClickListener(v -> {
            if (onCallHistoryClick != null) {
                onCallHistoryClick.onAvatarClick(mItem.getSessionInfo());
            }
        });

        // Returning true consumes the long press, so the normal click listener does not also fire.
        mView.setOnLongClickListener(v -> {
            onCallHistoryClick.onCallLongClick(mItem);
            return true;
        });

        mView.setOnClickListener(v -> {
            if (onCallHistoryClick == null) {
                return;
            }
            if (!isCallFragment) {
                onCallHistoryClick.openChatWithSessionInfo(mItem.getSessionInfo());
            } else {
                // The bar's own visibility is the toggle state: GONE opens and fills it, any other
                // state closes it.
                if (llActionButtons.getVisibility() == View.GONE) {
                    // The callback is notified before this row's icons, visibility and listeners
                    // are prepared.
                    onCallHistoryClick.checkedHolders();
                    MobileApplication.setSvgToView(ibAudioCall, R.raw.call_phone);
                    MobileApplication.setSvgToView(ibVideoCall, R.raw.profile_video_call);
                    MobileApplication.setSvgToView(ibInfo, R.raw.call_contact);
                    MobileApplication.setSvgToView(ibSendSms, R.raw.call_message);
                    MobileApplication.setSvgToView(ibDelete, R.raw.call_delete);

                    ibSendSms.setVisibility(mItem.getSessionInfo().canChat() ? View.VISIBLE : View.GONE);

                    // Call buttons are only possible for a one-party session, and are blocked when
                    // that party is a list member in state 0. For example, a listed party with
                    // state 0 hides both, while a party in state 2 leaves both visible for the
                    // permission checks below.
                    if (mItem.getPartySize() == 1) {
                        boolean allow = true;
                        if (ClientSingleton.getClassSingleton().isMemberOfList(mItem.getSessionInfo().getParties().get(0))
                                && mItem.getSessionInfo().getParties().get(0).getState() == 0) {
                            allow = false;
                        }
                        ibVideoCall.setVisibility(allow ? View.VISIBLE : View.GONE);
                        ibAudioCall.setVisibility(allow ? View.VISIBLE : View.GONE);
                    } else {
                        ibVideoCall.setVisibility(View.GONE);
                        ibAudioCall.setVisibility(View.GONE);
                    }

                    // The permission checks run only on buttons still visible, so a button hidden
                    // by the party rule is never shown again here.
                    if (ibVideoCall.getVisibility() == View.VISIBLE) {
                        ibVideoCall.setVisibility(mItem.getSessionInfo().canMakeVideoCall() ? View.VISIBLE : View.GONE);
                    }

                    if (ibAudioCall.getVisibility() == View.VISIBLE) {
                        ibAudioCall.setVisibility(mItem.getSessionInfo().canMakeCall() ? View.VISIBLE : View.GONE);
                    }

                    llActionButtons.setVisibility(View.VISIBLE);

                    onCallHistoryClick.onHideDialer();

                    ibVideoCall.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onCallHistoryClick.onVideoCallClick(mItem.getSessionInfo());
                            hideActionButtons();
                        }
                    });
                    ibAudioCall.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onCallHistoryClick.onAudioCallClick(mItem.getSessionInfo());
                            hideActionButtons();
                        }
                    });
                    ibSendSms.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onCallHistoryClick.onSendSmsOrMessageClick(mItem.getSessionInfo());
                            hideActionButtons();
                        }
                    });
                    ibInfo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onCallHistoryClick.onInfoClick(mItem.getSessionInfo());
                            hideActionButtons();
                        }
                    });

                    // Unlike the other buttons, delete closes the bar before it notifies the
                    // callback.
                    ibDelete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hideActionButtons();
                            onCallHistoryClick.onListLongPressed(mItem.getSessionInfo());
                        }
                    });

                } else {
                    hideActionButtons();
                }
            }
        });
    }

    /**
     * Clears the audio, SMS and info listeners. The video and delete listeners stay attached until
     * the next opening of the bar replaces them.
     */
    public void hideActionButtons() {
        llActionButtons.setVisibility(View.GONE);
        ibAudioCall.setOnClickListener(null);
        ibSendSms.setOnClickListener(null);
        ibInfo.setOnClickListener(null);
    }

    /**
     * Returns the default RecyclerView.ViewHolder description.
     */
    @Override
    public String toString() {
        return super.toString();
    }

    private void avatarOnAttach() {
        ivAvatar.post(() -> {
            // For statuses -3 to -6 the avatar is left unchanged when the row's last message is a
            // MessageInfoDay. It is set from the session when the session's last message is a
            // call. Any other case falls through to the general branch below. For example, status
            // -4 with a day marker returns without touching the avatar.
            if (mItem.getStatus() == -3
                    || mItem.getStatus() == -4
                    || mItem.getStatus() == -5
                    || mItem.getStatus() == -6) {
                if (mItem.getLastMessage() != null && mItem.getLastMessage() instanceof MessageInfoDay) {
                    return;
                } else {
                    MessageInfo lastMessageInfo = mItem.getSessionInfo().getLastMessage();
                    if (lastMessageInfo != null && lastMessageInfo.getType() == MessageInfo.MESSAGE_TYPE_CALL) {
                        ivAvatar.setObjectInfo(mItem.getSessionInfo());
                        return;
                    }
                }
            }

            // Status -1 shows the launcher icon bitmap instead of a session avatar and makes the
            // avatar visible again if it was GONE.
            if (mItem.getStatus() == -1) {
                if (ivAvatar.getVisibility() == View.GONE) {
                    ivAvatar.setVisibility(View.VISIBLE);
                }
                Bitmap bitmap = MobileApplication.getInstance().getImageCache()
                        .getSvgBitmap(R.raw.ic_launcher);
                ivAvatar.setImageBitmap(bitmap);
            } else {
                ivAvatar.setObjectInfo(mItem.getSessionInfo());
            }
        });
    }

    /**
     * The text comes from mItem.toString(). The colour changes only when the contact id is
     * non-empty, the contact is found and its status is 4. A non-user gets item_not_user. A user
     * gets white in either dark mode, otherwise item_title.
     */
    public void nameChanged() {
        tvUserName.post(() -> {
            tvUserName.setText(mItem.toString());
            String contactId = mItem.getContactId();
            if (contactId != null && !contactId.isEmpty()) {
                ContactInfo toContact = ClientSingleton.getClassSingleton().getClientConnector().getContact(contactId);
                if (toContact != null && MobileApplication.getContactStatus(toContact) == 4) {
                    int color = !toContact.isUser() ? R.color.item_not_user :
                            (ClientSingleton.IS_DARK_THEME || MobileApplication.isDarkPhoneUIMode() ? R.color.white :
                                    R.color.item_title);
                    tvUserName.setTextColor(ContextCompat.getColor(ClientSingleton.getClassSingleton().getApplicationContext(), color));
                }
            }
        });
    }

    /**
     * Skips the refresh when the view or the item is missing, and posts the avatar update to the
     * view's queue.
     */
    public void updateAvatar() {
        if (ivAvatar != null && mItem != null) {
            ivAvatar.post(() -> ivAvatar.setObjectInfo(mItem.getSessionInfo()));
        }
    }

    /**
     * The text update is posted, while the state icon is scheduled directly. Unlike bind, this
     * method leaves llType untouched when channels are off.
     */
    public void updateLastMessage() {
        tvLastMessage.post(this::setLastMessage);
        if (ClientSingleton.getClassSingleton().isWithChannels()) {
            setSessionState();
        }
    }

    /**
     * Spanned texts are set as they are, to keep their styling. Plain values get the call duration
     * appended after a space. For example, "Outgoing" with "02:15" gives "Outgoing 02:15", and a
     * null duration leaves "Outgoing " with a trailing space.
     */
    private void setLastMessage() {
        if (mItem.getLastMessage() instanceof SpannableString) {
            tvLastMessage.setText((SpannableString) mItem.getLastMessage());
        } else if (mItem.getLastMessage() instanceof Spanned) {
            tvLastMessage.setText((Spanned) mItem.getLastMessage());
        } else {
            if (mItem.getLastMessage() != null) {
                String lastMessageText = mItem.getLastMessage().toString() + " " + (mItem.getCallDuration() != null ? mItem.getCallDuration() : "");
                tvLastMessage.setText(lastMessageText);
            } else {
                tvLastMessage.setText("");
            }
        }

        tvLastMessageTime.setText(mItem.getLastMessageTime());

        // -1 means no result icon, and the icon already shown stays in place.
        int drawable = mItem.getIvCallResult();
        if (drawable != -1) {
            MobileApplication.setSvgToView(ivCallResult, drawable);
        }

        setNewCallsCounter();
    }

    /**
     * The count is read from the connector's current SessionInfo for this session id, not from
     * mItem. A session that is not found counts as 0, which hides the badge. For example, 3 missed
     * calls shows "3".
     */
    public void setNewCallsCounter() {
        if (tvMissedCalls == null) return;
        tvMissedCalls.post(() -> {
            int result = 0;
            SessionInfo sessionInfo = ClientSingleton.getClassSingleton().getClientConnector().getSessionInfo(mItem.getSessionId());
            if (sessionInfo != null) {
                result = sessionInfo.getMissedCallsCount();
            }
            if (result > 0) {
                tvMissedCalls.setText(String.valueOf(result));
                tvMissedCalls.setVisibility(View.VISIBLE);
            } else {
                tvMissedCalls.setVisibility(View.GONE);
                tvMissedCalls.setText("");
            }
        });
    }

    /**
     * Runs 40 ms later on the icon's queue. A state of -1 makes the area INVISIBLE, which keeps
     * its space, while bind removes it with GONE when channels are off.
     */
    private void setSessionState() {
        if (ivType == null) return;
        ivType.postDelayed(() -> {
            int drawable = mItem.getIvSessionState();
            if (drawable != -1) {
                MobileApplication.setSvgToView(ivType, drawable, 40);
                if (llType.getVisibility() != View.VISIBLE) {
                    llType.setVisibility(View.VISIBLE);
                }
            } else {
                if (llType.getVisibility() != View.INVISIBLE) {
                    llType.setVisibility(View.INVISIBLE);
                }
            }
        }, 40);
    }
}
