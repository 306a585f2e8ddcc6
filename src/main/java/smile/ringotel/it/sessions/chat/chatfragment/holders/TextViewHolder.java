/*
 * Renders a chat row whose body is text, turning the raw message content into display text and
 * passing it to setContent after super.bind() has run. One of two paths is taken. Messages that
 * are not SMS and have no quoted number key are handled as contact cards, conference join or leave
 * notices, known system phrases or quoted replies. Everything else is read as SMS JSON carrying a
 * text and a number. After either path, the replied-message strip is shown or hidden, and the
 * replied sender is looked up among the session parties or through the client connector.
 */
package smile.ringotel.it.sessions.chat.chatfragment.holders;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.chatfragment.ChatListViewAdapterR;

/**
 * Holder for text message rows. The llDesc and ivDesc strip is shown only for contact cards and
 * SMS. llDesc, tvQuoteMessage and llReplayMessageLayout may be absent from a given layout, so bind
 * null-checks them.
 */
public class TextViewHolder extends BaseHolder {
    public final LinearLayout llDesc;
    public final LinearLayout llMessage;
    public final LinearLayout lbChatMessage;
    public final MyImageView ivDesc;
    public final TextView tvQuoteMessage;
    private LinearLayout llReplayMessageLayout;

    public TextViewHolder(View v, ChatListViewAdapterR itemsListViewAdapter) {
        super(v, itemsListViewAdapter);
        long margins = MobileApplication.getApplicationResources().getDimensionPixelSize(R.dimen.chat_imagepane_margin);
        llDesc = (LinearLayout) v.findViewById(R.id.llDesc);
        llMessage = (LinearLayout) v.findViewById(R.id.llMessage);
        // Caps the message pane at the cached maximum image size minus the margin on both sides,
        // e.g. a 600 px maximum and a 16 px margin give a 568 px wide pane.
        llMessage.getLayoutParams().width = ImageCache.maxImageSize - ((int) margins) * 2;
        lbChatMessage = (LinearLayout) v.findViewById(R.id.lbChatMessage);
        ivDesc = (MyImageView) v.findViewById(R.id.ivDesc);
        tvQuoteMessage = (TextView) v.findViewById(R.id.tvQuoteMessage);
        llReplayMessageLayout = itemView.findViewById(R.id.llReplayMessageLayout);
    }

    @Override
    public void bind() {
        MessageInfo messageInfo = mItem;
        super.bind();

        // Rows are recycled, so the description strip is hidden first and is shown again only by
        // the contact-card and SMS branches below.
        if (llDesc != null) {
            if (llDesc.getVisibility() == View.VISIBLE) {
                llDesc.setVisibility(View.GONE);
            }
        }
        String content = messageInfo.getContent();
        // Content without a quoted number key and a type other than SMS takes the regular path. An
        // SMS, or any content with a number key, takes the SMS path, where an SMS lacking the key
        // keeps its raw content and an empty number.
        if (!content.contains("\"number\"") && messageInfo.getType() != MessageInfo.MESSAGE_TYPE_SMS) {
            if (messageInfo.getType() == MessageInfo.MESSAGE_TYPE_CONTACT) {
                // Contact cards drop everything from the first '<' onward, e.g. 'Sales desk <ext
                // 200>' becomes 'Sales desk'.
                if (content.indexOf("<") != -1) {
                    content = content.substring(0, content.indexOf("<"));
                    content = content.trim();
                }

                // Status 9 labels the card as a phone number and any other status as contact info.
                // Each label has two string variants, chosen by whether the status is 1 or 2.
                if (messageInfo.getStatus() == 9) {
                    setContent(ClientSingleton.getClassSingleton().getApplicationContext().getString(messageInfo.getStatus() == 1
                            || messageInfo.getStatus() == 2
                            ? R.string.chat_contact_phone : R.string.chat_contact_phone_) + ": " + content);
                } else {
                    setContent(ClientSingleton.getClassSingleton().getApplicationContext().getString(messageInfo.getStatus() == 1
                            || messageInfo.getStatus() == 2
                            ? R.string.chat_contact_info : R.string.chat_contact_info_) + ": " + content);
                }
                if ((llDesc != null) && (llDesc.getVisibility() == View.GONE)) {
                    llDesc.setVisibility(View.VISIBLE);
                }
                MobileApplication.setSvgToView(ivDesc, R.raw.ava_user, 60);
            } else {
                if (MobileApplication.getInstance().getOriginator(mItem.getSenderId()) == null) {
                    if (!chatListViewAdapter.getSessionInfo().getParties().isEmpty()) {
                        try {
                            MobileApplication.getInstance().getOriginator(
                                    (chatListViewAdapter.getSessionInfo().getParties().get(0)).getUserID());
                        } catch (Exception e) {
                        }
                    }
                }
                this.mItem.getRecepients();

                // Conference notices get a localized prefix: an added user reads as the added
                // string plus the content. A removal with empty content reads as the local user
                // leaving; otherwise it reads as the removed string plus the content.
                if (messageInfo.getType() == MessageInfo.MESSAGE_TYPE_CONF_ADD
                        || messageInfo.getType() == MessageInfo.MESSAGE_TYPE_CONF_REMOVE) {
                    if (messageInfo.getType() == MessageInfo.MESSAGE_TYPE_CONF_ADD) {
                        content = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.chat_user_added) + " " + content;
                    } else if (messageInfo.getType() == MessageInfo.MESSAGE_TYPE_CONF_REMOVE) {
                        if (content.length() == 0) {
                            content = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.i_am) + " "
                                    + ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.chat_user_left);
                        } else {
                            content = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.chat_user_removed) + " " + content;
                        }
                    }
                    setContent(content);
                } else {
                    // Known English system phrases are swapped for localized strings; for
                    // acceptance notices, status 1 or 2 selects the alternate string.
                    if (content.equals("contact accepted") || content.startsWith("I have added you")) {
                        if (messageInfo.getStatus() != 1 && messageInfo.getStatus() != 2) {
                            content = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.chat_accepted_message);
                        } else {
                            content = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.chat_accepted_message_);
                        }
                    } else if (content.trim().startsWith("Hello! Please add me to your")) {
                        content = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.add_invite);
                    }

                    // Code 2 marks a quoted reply that begins with the quoted text and closes it
                    // with a quote-bracket pair. E.g. for '["hi"]ok', the last '"]' is at 4, the
                    // prefix '["hi' loses everything up to its first quote to give 'hi', and the
                    // rest after index 6, 'ok', becomes the body.
                    if (tvQuoteMessage != null && messageInfo.getCode() == 2) {
                        int closeSeparator = content.lastIndexOf("\"]");
                        if (closeSeparator != -1) {
                            String text = content.substring(0, closeSeparator);
                            try {
                                text = text.substring(1, content.indexOf("\""))
                                        + text.substring(content.indexOf("\"") + 1);
                            } catch (Exception e) {
                            }
                            content = content.substring(closeSeparator + 2);
                            tvQuoteMessage.setText(text);
                            setContent(content);
                        } else {
                            setContent(content);
                        }
                    } else {
                        setContent(content);
                    }
                }
            }
        } else {
            String number = "";
            if (!content.isEmpty() && content.contains("\"number\"")) {
                String text = "";
                JSONObject json;
                try {
                    // Well-formed SMS JSON is read with org.json; a missing text or number key
                    // throws and falls through to the manual split below.
                    json = new JSONObject(content);
                    text = json.getString("text");
                    number = json.getString("number");

                    if (text != null && !text.isEmpty()) {
                    }
                } catch (JSONException jsonException) {
                    // For content org.json rejects, the code strips the leading text key and the
                    // closing brace, then splits at the number separator. E.g.
                    // '{"text":"a"b","number":"5"}' yields text 'a"b' and number '5'.
                    String str = content.replace("{\"text\":\"", "");
                    str = str.replace("\"}", "");
                    int separatorIndex = str.indexOf("\",\"number\":\"");
                    if (separatorIndex != -1) {
                        text = str.substring(0, separatorIndex);
                        // 12 is the length of the "," "number" ":" separator
                        number = str.substring(separatorIndex + 12);
                    }
                }
                // Text made of brace-wrapped segments is flattened into lines, e.g. '{a}{b}'
                // becomes 'a' and 'b' on separate lines.
                if (text.startsWith("{") && text.endsWith("}")) {
                    content = text.replace("}{", "\n");
                    content = content.replace("{", "");
                    content = content.replace("}", "");
                } else {
                    content = text;
                }
            }

            if (tvOriginator != null) {
                // The sender label shows the parsed SMS number, or is cleared when none was found,
                // so a recycled row does not keep an old number.
                tvOriginator.setText(!number.isEmpty() ? number : "");
            }
            if ((llDesc != null) && (llDesc.getVisibility() == View.GONE)) {
                llDesc.setVisibility(View.VISIBLE);
            }
            MobileApplication.setSvgToView(ivDesc, R.raw.sms_inmessage);
            setContent(content);
        }

        // The reply strip is shown only when the message carries a replied message and hidden
        // otherwise, since a recycled row may still show the previous one.
        if (llReplayMessageLayout != null) {
            if (mItem.getRepliedMessage() != null) {
                MessageInfo repliedMessage = mItem.getRepliedMessage();
                String repliedText = repliedMessage.getContent();
                // SMS replies hold JSON, so only its text field is shown; JSON that fails to parse
                // leaves the raw content.
                if(repliedMessage.getType() == MessageInfo.MESSAGE_TYPE_SMS) {
                    String json = repliedMessage.getContent();
                    if (json != null && !json.isEmpty()) {
                        if (json.contains("\"text\"")) {
                            try {
                                JSONObject object = new JSONObject(json);
                                repliedText = object.getString("text");
                            } catch (JSONException jsonException) {
                            }
                        }
                    }
                }

                String originatorID = mItem.getRepliedMessage().getSenderId();
                ContactInfo originator = null;
                try {
                    // The replied sender is searched for by user ID among the session parties
                    // first, then through the client connector. A failed lookup is logged, and the
                    // title then falls back to the session's string form.
                    for (ContactInfo party : chatListViewAdapter.getSessionInfo().getParties()) {
                        if (party.getUserID().equals(originatorID)) {
                            originator = party;
                            break;
                        }
                    }
                    if (originator == null) {
                        originator = ClientSingleton.getClassSingleton().getClientConnector().getContact(originatorID);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                String contact = originator != null ? originator.toString() :
                        chatListViewAdapter.getContext().getSessionInfo().toString();
                ((TextView) llReplayMessageLayout.findViewById(R.id.tvReplayTitleLabel)).setText(contact);
                ((TextView) llReplayMessageLayout.findViewById(R.id.tvReplayTextLabel)).setText(repliedText);

                if (llReplayMessageLayout.getVisibility() != View.VISIBLE) {
                    llReplayMessageLayout.setVisibility(View.VISIBLE);
                }
            } else {
                if (llReplayMessageLayout.getVisibility() != View.GONE) {
                    llReplayMessageLayout.setVisibility(View.GONE);
                }
            }
        }
    }
}
