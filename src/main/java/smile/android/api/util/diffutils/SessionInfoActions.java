/*
 * Builds the display values for one row of a session list from a SessionInfo, using stateless
 * static methods. getLastMessage fills a six-slot Object array (text, time, color resource, call
 * arrow icon, call duration, delivery-status icon) addressed by the index constants below.
 * getState fills a two-slot array holding a state icon and a group flag. getFavoriteStatus and
 * getLastMessageStatus return a star icon and a read flag. Icon slots hold raw resource ids, with
 * -1 meaning no icon. Text comes from application strings via ClientSingleton, and some icons also
 * depend on its dark-theme flag, image cache and client connector.
 */
package smile.android.api.util.diffutils;

import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;

import androidx.core.util.Pair;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import smile.android.api.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.parserutils.JsonMessageParser;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class SessionInfoActions {
    /**
     * Indices 0–5 into the array built by getLastMessage; LAST_MESSAGE_SIZE is 6, so every one of
     * them has a slot.
     */
    static final int LAST_MESSAGE = 0;
    static final int LAST_MESSAGE_TIME = 1;
    static final int LAST_MESSAGE_COLOR = 2;
    static final int CALL_RESULT = 3;
    static final int CALL_DURATION = 4;
    static final int LAST_MESSAGE_STATUS = 5;
    /**
     * Indices into the two-slot array built by getState; they reuse 0 and 1 because they address a
     * different array.
     */
    static final int STATE_ICON = 0;
    static final int IS_GROUP_VISIBLE = 1;
    /**
     * A slot that a branch of getLastMessage does not set stays null, so callers must handle null
     * in CALL_DURATION and LAST_MESSAGE_STATUS.
     */
    private static final int LAST_MESSAGE_SIZE = 6;

    /**
     * Returns -1 for a null message. A call duration of 0 forces the missed branch whatever the
     * message status is; the callers below pass either the call duration or -1. Example: duration 0
     * on a status-6 message gives arrow_missed_out_call.
     */
    private static int getArrowBitmap(MessageInfo messageInfo, int callDuration) {
        if (messageInfo == null) return -1;
        int bitmapId;
        if (messageInfo.getStatus() == MessageInfo.MESSAGE_CALL_MISSED_NEW || callDuration == 0) {
            // Inside the missed branch, an outgoing call gets the missed-outgoing arrow with no
            // theme variant; every other status gets the theme-dependent missed arrow.
            if (messageInfo.getStatus() == MessageInfo.MESSAGE_CALL_OUTGOING)
                bitmapId = R.raw.arrow_missed_out_call;
            else
                bitmapId = !ClientSingleton.IS_DARK_THEME ? R.raw.arrow_missed_call : R.raw.arrow_missed_night;
        } else if (messageInfo.getStatus() == MessageInfo.MESSAGE_CALL_OUTGOING || messageInfo.getStatus() == MessageInfo.MESSAGE_OUTGOING ||
                messageInfo.getStatus() == MessageInfo.MESSAGE_OUTGOING_NEW || messageInfo.getStatus() == MessageInfo.MESSAGE_OUTGOING_READ) {
            bitmapId = !ClientSingleton.IS_DARK_THEME ? R.raw.arrow_outgoing_call : R.raw.arrow_outgoing_night;
        } else if (messageInfo.getStatus() == MessageInfo.MESSAGE_CALL_MISSED_NEW) {
            bitmapId = !ClientSingleton.IS_DARK_THEME ? R.raw.arrow_missed_call : R.raw.arrow_missed_night;
        } else {
            // Any status not matched above, incoming ones included, gets the incoming arrow for
            // the current theme.
            bitmapId = !ClientSingleton.IS_DARK_THEME ? R.raw.arrow_incoming_call : R.raw.arrow_incoming_night;
        }
        return bitmapId;
    }

    /**
     * A session with status 0 or 1 and exactly one party whose status is 16 gets the blue profile
     * star before the isFavorite property is read. Otherwise a present, true isFavorite gives
     * star_send, and an absent or false one gives -1. When present, the property must be a Boolean
     * or the cast throws.
     */
    public static int getFavoriteStatus(SessionInfo sessionInfo) {
        if ((sessionInfo.getStatus() == 1 || sessionInfo.getStatus() == 0) && sessionInfo.getParties().size() == 1 &&
                sessionInfo.getParties().get(0).getStatus() == 16) {
            return R.raw.profile_star_blue;
        }
        if (!((sessionInfo.getProperty("isFavorite") == null) || !((boolean) sessionInfo.getProperty("isFavorite")))) {
            return R.raw.star_send;
        } else return -1;
    }

    /**
     * True only when a last message exists, the message list is non-empty, and that last message
     * has the outgoing-read status.
     */
    public static boolean getLastMessageStatus(SessionInfo sessionInfo) {
        return (sessionInfo.getLastMessage() != null && !sessionInfo.getMessages().isEmpty() &&
                sessionInfo.getLastMessage().getStatus() == MessageInfo.MESSAGE_OUTGOING_READ);
    }

    /**
     * The checks run in a fixed order and the first match wins: public session, status -1, status
     * -3/-4/-6 or channel, then ordinary sessions. The icon starts at -1 and the group flag at
     * false, and anything matched by none of them keeps those values.
     */
    public static Object[] getState(SessionInfo sessionInfo) {
        boolean isGroup = false;
        int stateIcon = -1;
        if (sessionInfo.isPublic()) {
            stateIcon = R.raw.ic_channel;
        }
        else if (sessionInfo.getStatus() == -1) {
            stateIcon = R.raw.ic_launcher;
        }
        else if (sessionInfo.getStatus() == -3 || sessionInfo.getStatus() == -4
                || sessionInfo.getStatus() == -6 || sessionInfo.isChannel()) {
            // A channel session gets the queue icon. Otherwise the last message decides: its first
            // recipient is looked up as a channel bitmap in the image cache; with no recipients,
            // content holding a "number" JSON key shows the chat icon; otherwise email, call and
            // any other type show the email, call and chat icons.
            if (sessionInfo.isChannel()) {
                stateIcon = R.raw.ic_queue;
            } else if (sessionInfo.getLastMessage() != null){
                    MessageInfo messageInfo = sessionInfo.getLastMessage();
                    if (messageInfo != null) {
                        List recepients = messageInfo.getRecepients();
                        if (recepients != null && recepients.size() > 0) {
                            String recepient = recepients.get(0).toString();
                            stateIcon = ClientSingleton.getClassSingleton().getImageCache().getChannelBitmapInt(recepient, false);
                        } else if (messageInfo.getContent() != null && messageInfo.getContent().contains("\"number\"")) {
                            stateIcon = R.raw.ic_chat_white;
                        } else if (messageInfo.getType() == MessageInfo.MESSAGE_TYPE_EMAIL)
                            stateIcon = R.raw.ic_email_white;
                        else if (messageInfo.getType() == MessageInfo.MESSAGE_TYPE_CALL)
                            stateIcon = R.raw.ic_call_white;
                        else stateIcon = R.raw.ic_chat_white;
                    }
            } else if (sessionInfo.getStatus() == -6 ||
                    sessionInfo.isChannel())
                stateIcon = R.raw.ic_chat_white;
            else stateIcon = R.raw.ic_call_white;
        } else if (sessionInfo.getStatus() != 6 && sessionInfo.getStatus() != 4
                && (sessionInfo.getParties().isEmpty() || !sessionInfo.getParties().get(0).isAdmin())
                && !ClientSingleton.getClassSingleton().ifExternalSession(sessionInfo)) {
            // admin, external and status 4/6 sessions get no icon
            if ((sessionInfo.getStatus() == 0) ||
                    (sessionInfo.getStatus() == 1)) {
                // A one-party session with status 0 or 1 takes the image cache's icon for that
                // party's state. With any other party count it is flagged as a group and its icon
                // stays -1.
                if (sessionInfo.getParties().size() == 1) {
                    stateIcon = ClientSingleton.getClassSingleton().getImageCache().getResourceStateRID(sessionInfo.getParties().get(0));
                } else {
                    isGroup = true;
                }
            } else if (sessionInfo.getStatus() == 3 ||
                    sessionInfo.getStatus() == 2 ||
                    sessionInfo.isGroup() ||
                    sessionInfo.isPublic()) {
                isGroup = true;
            }
        }
        return new Object[]{stateIcon, isGroup};
    }

    /**
     * The text comes from the first matching case: removed group, removed chat (status 4), contact
     * waiting for authorisation, contact requested, contact blocked, removal notice, then the
     * message itself. The placeholder cases and a null message fall through to the fallback fill
     * at the end, where the delivery status stays -1.
     */
    public static Object[] getLastMessage(SessionInfo sessionInfo) {
        Object[] res = new Object[LAST_MESSAGE_SIZE];

        int arrowIcon = -1;
        MessageInfo messageInfo = sessionInfo.getLastMessage();
        String time;
        int color;
        String callDuration;
        int lastMessageStatus = -1;
        Object lastMessageContent = "";

        if (lastMessageContent.toString().isEmpty()) {
            if (ClientSingleton.getClassSingleton().ifGroupSessionRemoved(sessionInfo)) {
                lastMessageContent = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.group_removed);
            } else if (sessionInfo.getStatus() == 4) {
                lastMessageContent = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.chat_removed);
            } else if (ClientSingleton.getClassSingleton().ifContactWaitAuth(sessionInfo)) {
                lastMessageContent = ClientSingleton.getClassSingleton().getResources().getString(R.string.requestWaitingForAuth);
            } else if (ClientSingleton.getClassSingleton().ifContactRequested(sessionInfo)) {
                lastMessageContent = ClientSingleton.getClassSingleton().getResources().getString(R.string.requestAuth);
            } else if (ClientSingleton.getClassSingleton().ifContactBlocked(sessionInfo)) {
                lastMessageContent = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.contact_blocked);
            } else if (sessionInfo.getStatus() == -1 && sessionInfo.getPartyState() != -1 && sessionInfo.getStatus() != 3 &&
                    sessionInfo.getStatus() != 2 && messageInfo != null && messageInfo.getType() == MessageInfo.MESSAGE_TYPE_CONF_REMOVE) {
                lastMessageContent = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.session_message5);
            } else if (messageInfo != null) {
                lastMessageContent = messageInfo.getContent();
                if (lastMessageContent == null) lastMessageContent = "";

                // Non-email content wrapped in braces is parsed as a call or SMS record. This
                // branch returns early and leaves LAST_MESSAGE_STATUS null, which setLastMessage
                // in SessionInfoObject turns into -1.
                if (messageInfo.getType() != MessageInfo.MESSAGE_TYPE_EMAIL && (lastMessageContent.toString()).startsWith("{") &&
                        (lastMessageContent.toString()).endsWith("}")) {
                    try {
                        // The pair holds the display text and a duration. The duration is
                        // multiplied by 1000 before formatting, so 65 becomes getDuration(65000),
                        // shown in parentheses.
                        Pair pair = JsonMessageParser.getMessageString(lastMessageContent.toString(), messageInfo.getStatus(), true);
                        lastMessageContent = pair.first;
                        int duration = (int) pair.second;
                        // Raw content containing a "number" key is shown with an "sms: " prefix,
                        // whatever the duration.
                        if (messageInfo.getContent().contains("\"number\"")) {
                            lastMessageContent = "sms: " + lastMessageContent;
                        } else if (duration <= 0 && ClientSingleton.getClassSingleton().getClientConnector().findContactByUserId(lastMessageContent.toString()) == null) {
                            if (!("Unknown".equals(lastMessageContent) || "0".equals(lastMessageContent))) {
                                if (lastMessageContent.toString().length() > 5 && !lastMessageContent.toString().startsWith("+") && (lastMessageContent.toString()).startsWith("380"))
                                    lastMessageContent = "" + lastMessageContent;
                            } else {
                                lastMessageContent = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.unknown_number);
                            }
                        }
                        time = ClientSingleton.getClassSingleton().getDateWithMonthString(ClientSingleton.getClassSingleton().getClientConnector().getLocalTime(messageInfo.getTime()));
                        color = R.color.item_subject;
                        res[LAST_MESSAGE] = lastMessageContent;
                        res[LAST_MESSAGE_TIME] = time;
                        res[LAST_MESSAGE_COLOR] = color;
                        // The parsed duration is passed to getArrowBitmap, so a zero-length call
                        // always gets a missed arrow; for example, a status-6 call with duration 0
                        // gives arrow_missed_out_call.
                        res[CALL_RESULT] = getArrowBitmap(messageInfo, duration);
                        if (duration > 0) {
                            callDuration = "(" + ClientSingleton.getDuration(duration * 1000) + ")";
                            res[CALL_DURATION] = callDuration;
                        }
                        return res;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (messageInfo.getType() == MessageInfo.MESSAGE_TYPE_CONTACT) {
                    // For a contact card only the text before the first "<" is kept and trimmed,
                    // so "Ann <ann@host>" becomes "Ann". Status 9 uses the phone labels and other
                    // statuses use the info labels; non-incoming messages get the label variants
                    // whose names end in "_".
                    lastMessageContent = lastMessageContent.toString();
                    if ((lastMessageContent.toString()).contains("<"))
                        lastMessageContent = (lastMessageContent.toString()).substring(0, (lastMessageContent.toString()).indexOf("<")).trim();
                    if (messageInfo.getStatus() == 9) {

                        lastMessageContent = ClientSingleton.getClassSingleton().getApplicationContext().getString(messageInfo.getStatus() != MessageInfo.MESSAGE_INCOMING_NEW &&
                                messageInfo.getStatus() != MessageInfo.MESSAGE_INCOMING ? R.string.chat_contact_phone_ : R.string.chat_contact_phone)
                                + ": " + lastMessageContent;
                    } else
                        lastMessageContent = ClientSingleton.getClassSingleton().getApplicationContext().getString(messageInfo.getStatus() != MessageInfo.MESSAGE_INCOMING_NEW &&
                                messageInfo.getStatus() != MessageInfo.MESSAGE_INCOMING ? R.string.chat_contact_info_ : R.string.chat_contact_info)
                                + ": " + lastMessageContent;
                } else if ((lastMessageContent.toString()).endsWith(".vcf")) {
                    // A vCard file name is cut at its last "!", or else everything after its last
                    // "-" is kept, and underscores become spaces. For example, "12-John_Doe.vcf"
                    // becomes "John Doe.vcf".
                    if ((lastMessageContent.toString()).lastIndexOf("!") != -1) {
                        lastMessageContent = (lastMessageContent.toString()).substring(0, (lastMessageContent.toString()).lastIndexOf("!")).trim();
                    } else if ((lastMessageContent.toString()).lastIndexOf("-") != -1)
                        lastMessageContent = lastMessageContent.toString().substring(lastMessageContent.toString().lastIndexOf("-") + 1).trim();

                    lastMessageContent = lastMessageContent.toString().replace("_", " ");

                    String head = messageInfo.getStatus() != MessageInfo.MESSAGE_INCOMING_NEW &&
                            messageInfo.getStatus() != MessageInfo.MESSAGE_INCOMING ? (ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.chat_contact_phone_) + ": ") :
                            (ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.chat_contact_phone) + ": ");
                    // The underline starts at the head's length, so only the contact name after
                    // the label is underlined.
                    int length = head.length();
                    lastMessageContent = head + lastMessageContent;
                    // The cast to String holds because the concatenation above produces a String.
                    SpannableString spannableString = new SpannableString((String) lastMessageContent);
                    UnderlineSpan underlineSpan = new UnderlineSpan();
                    spannableString.setSpan(underlineSpan, length, spannableString.length(), 0);
                    lastMessageContent = spannableString;
                } else if ((lastMessageContent.toString()).equals("contact accepted") ||
                        (lastMessageContent.toString()).startsWith("I have added you")) {
                    if (messageInfo.getStatus() == MessageInfo.MESSAGE_INCOMING_NEW ||
                            messageInfo.getStatus() == MessageInfo.MESSAGE_INCOMING) {
                        lastMessageContent = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.chat_accepted_message_);
                    } else lastMessageContent = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.chat_accepted_message);
                } else if (messageInfo.getType() == MessageInfo.MESSAGE_TYPE_CONF_ADD ||
                        messageInfo.getType() == MessageInfo.MESSAGE_TYPE_CONF_REMOVE) {
                    // Added users are shown as "added" plus the content. For a removal, empty
                    // content means the user left, and otherwise "removed" plus the content is
                    // shown.
                    lastMessageContent = messageInfo.getType() == MessageInfo.MESSAGE_TYPE_CONF_ADD ?
                            ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.chat_user_added) + " " + lastMessageContent :
                            lastMessageContent.toString().length() == 0 ? ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.chat_user_left) :
                                    ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.chat_user_removed) + " " + lastMessageContent;
                } else if (messageInfo.getType() == MessageInfo.MESSAGE_TYPE_COMMENT) {
                    try {
                        // Comment messages carry JSON with a "text" field. When the sender is a
                        // known contact, the sender's name is prepended in its own color via
                        // Html.fromHtml.
                        String text = new JSONObject(lastMessageContent.toString()).getString("text");
                        ContactInfo senderContact = ClientSingleton.getClassSingleton().getClientConnector().getContact(messageInfo.getSenderId());
                        if (senderContact != null)
                            lastMessageContent = Html.fromHtml("<font color=\"#7c8ad9\">"
                                    + senderContact.toString()
                                    + " </font><font color=\"#A5A8B8\">" + text + "</font>");
                        else
                            lastMessageContent = text;
                    } catch (JSONException e) {
                        // content is not JSON, shown as is
                    }
                } else if (messageInfo.getType() == MessageInfo.MESSAGE_TYPE_EMAIL) {
                    lastMessageContent = messageInfo.toString();
                } else if (messageInfo.getType() == MessageInfo.MESSAGE_TYPE_FILE ||
                        messageInfo.getType() == MessageInfo.MESSAGE_TYPE_AUDIO) {
                    // The file and audio types are cast to FileInfo. The image and sound checks
                    // are separate ifs, so a later match replaces an earlier label. The sender-id
                    // strip is chained to the video check, so it runs for any non-video file; it
                    // only matches if the text still starts with the sender id.
                    FileInfo fileInfo = (FileInfo) messageInfo;
                    if (fileInfo.isImage()) lastMessageContent = ClientSingleton.getClassSingleton()
                            .getApplicationContext().getString(R.string.last_message_image_1);
                    if (fileInfo.isSound() || fileInfo.isAudio()) lastMessageContent =
                            ClientSingleton.getClassSingleton()
                                    .getApplicationContext().getString(R.string.last_message_image_2);
                    if (fileInfo.isVideo()) lastMessageContent = ClientSingleton.getClassSingleton()
                            .getApplicationContext().getString(R.string.last_message_image_3);
                    else if (messageInfo.getSenderId() != null && (lastMessageContent.toString()).startsWith(messageInfo.getSenderId())) {
                        lastMessageContent = lastMessageContent.toString().replace(messageInfo.getSenderId() + "-", "");
                    }
                } else if (messageInfo.getType() == MessageInfo.MESSAGE_TYPE_TYPING) {
                    lastMessageContent = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.chat_message_typing);
                } else if ((lastMessageContent.toString()).startsWith(ClientSingleton.LOCATION_PREFIX)) {
                    lastMessageContent = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.my_location_is);
                }
                String sender = "";
                // Only sessions with more than one party prefix the sender's name in color. If the
                // sender id is null or not a known contact, the text stays as it is.
                if (sessionInfo.getParties().size() > 1) {
                    if (messageInfo.getSenderId() != null) {
                        ContactInfo contactInfo = ClientSingleton.getClassSingleton().getClientConnector().getContact(messageInfo.getSenderId());
                        if (contactInfo != null) {
                            sender = contactInfo.toString();
                            lastMessageContent = Html.fromHtml("<font color=\"#7c8ad9\">" + sender + " </font><font color=\"#A5A8B8\">" + lastMessageContent + "</font>");
                        }
                    }
                }
                time = ClientSingleton.getClassSingleton().getDateWithMonthString(ClientSingleton.getClassSingleton().getClientConnector().getLocalTime(messageInfo.getTime()));
                // Messages with a positive lifetime use the hiddenToolbar color instead of the
                // normal subject color.
                color = messageInfo.getLifetime() > 0 ? R.color.hiddenToolbar : R.color.item_subject;
                // Passing -1 as the duration skips the zero-duration missed case, so the arrow
                // depends on the message status alone.
                arrowIcon = getArrowBitmap(messageInfo, -1);

                // Incoming messages have no delivery icon; outgoing, outgoing-new and
                // outgoing-read map to one grey check, two grey checks and two green checks; every
                // other status shows the clock.
                if (messageInfo.getStatus() == MessageInfo.MESSAGE_INCOMING || messageInfo.getStatus() == MessageInfo.MESSAGE_INCOMING_NEW) {
                    lastMessageStatus = -1;
                } else if (messageInfo.getStatus() == MessageInfo.MESSAGE_OUTGOING) {
                    lastMessageStatus = R.raw.ic_status_check_one_grey;
                } else if (messageInfo.getStatus() == MessageInfo.MESSAGE_OUTGOING_READ) {
                    lastMessageStatus = R.raw.ic_status_check_two_green;
                } else if (messageInfo.getStatus() == MessageInfo.MESSAGE_OUTGOING_NEW) {
                    lastMessageStatus = R.raw.ic_status_check_two_grey;
                } else {
                    lastMessageStatus = R.raw.ic_status_clock;
                }

                res[LAST_MESSAGE] = lastMessageContent;
                res[LAST_MESSAGE_TIME] = time;
                res[LAST_MESSAGE_COLOR] = color;
                res[CALL_RESULT] = arrowIcon;
                res[LAST_MESSAGE_STATUS] = lastMessageStatus;
                return res;
            }
        }
        // Reached for placeholder texts or a null message. The time is empty when there is no
        // message, the color is always the normal subject color, and CALL_DURATION stays null.
        res[LAST_MESSAGE] = lastMessageContent;
        res[LAST_MESSAGE_TIME] = messageInfo != null ? ClientSingleton.getClassSingleton().getDateWithMonthString(ClientSingleton.getClassSingleton().getClientConnector().getLocalTime(messageInfo.getTime())) : "";
        res[LAST_MESSAGE_STATUS] = lastMessageStatus;
        res[LAST_MESSAGE_COLOR] = R.color.item_subject;
        res[CALL_RESULT] = getArrowBitmap(messageInfo, -1);

        return res;
    }

    /**
     * With messages present, this needs status 0, 2 or 6 and exactly one party whose status is 0.
     * With no messages, it needs status 0 and a first party with status 0. Any exception gives
     * false.
     */
    private static boolean isRequestReject(SessionInfo sessionInfo) {
        try {
            if(sessionInfo.getMessages() != null && !sessionInfo.getMessages().isEmpty()){
                return (sessionInfo.getStatus() == 0 ||
                        sessionInfo.getStatus() == 2 ||
                        sessionInfo.getStatus() == 6)
                        && !sessionInfo.getParties().isEmpty() &&
                        sessionInfo.getParties().size() == 1 &&
                        sessionInfo.getParties().get(0).getStatus() ==
                                0;
            } else if ((sessionInfo.getMessages() == null || sessionInfo.getMessages().isEmpty()) &&
                sessionInfo.getStatus() == 0 &&
                !sessionInfo.getParties().isEmpty()
                && sessionInfo.getParties().get(0).getStatus() ==
                    0){
               return true;
            }
        } catch (Exception e){
            return false;
        }
        return false;
    }

    /**
     * True only when messages exist, the status is 0 or 2, and the first party is found by
     * ClientSingleton.isMemberOfList; an exception gives false.
     */
    private static boolean isRequestWithBlockDone(SessionInfo sessionInfo) {
        try {
            if(sessionInfo.getMessages() != null && !sessionInfo.getMessages().isEmpty()){
                return (sessionInfo.getStatus() == 0 ||
                        sessionInfo.getStatus() == 2) && !sessionInfo.getParties().isEmpty()
                        && ClientSingleton.getClassSingleton().isMemberOfList(sessionInfo.getParties().get(0));
            }
        } catch (Exception e){

        }
        return false;
    }
}
