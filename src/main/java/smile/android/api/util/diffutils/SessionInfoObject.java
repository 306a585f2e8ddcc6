/*
 * Holds a snapshot of a SessionInfo for one list row, keyed in BaseInfoObject by the session's
 * toString. The constructor copies ids, counts, party data and the channel, then runs four setters
 * that fill the display fields from SessionInfoActions. Those setters can be called again later to
 * refresh the display fields from the same held SessionInfo. The fields copied only in the
 * constructor (status, party size, party state, contact id, channel, last MessageInfo and its
 * time) keep their original values.
 */
package smile.android.api.util.diffutils;

import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class SessionInfoObject extends BaseInfoObject{

    private String sessionId;
    private int status;
    private int partySize;
    private int partyState;
    private String contactId;
    private MessageInfo lastMessageInfo;
    private int newMessagesCount;
    private boolean isNoDisturb;
    private SessionInfo sessionInfo;
    private String imageFile;
    private int position;
    private String channel;
    /**
     * Holds the last message's time at construction, or -1 if there was none.
     */
    private long lastMessageTimeL = -1;
    private int missedCallsCount;

    //sessionInfoActions
    private Object lastMessage = "";
    /**
     * Filled by the setters from the SessionInfoActions arrays; an icon value of -1 means no icon.
     */
    private String lastMessageTime;
    private int lastMessageColor;
    private String callDuration;
    private int ivCallResult = -1;
    private int ivSessionState = -1;
    private int ivFavoriteStatus = -1;
    private boolean isGroupState;
    private boolean isMessageReaded;
    private int lastMessageStatus = -1;


    public SessionInfoObject(SessionInfo sessionInfo){
        super(sessionInfo.toString());
        this.sessionInfo = sessionInfo;
        this.sessionId = sessionInfo.getSessionId();
        this.lastMessageInfo = sessionInfo.getLastMessage();
        // A missing nodisturb property counts as false; a present one must be a Boolean for the
        // cast to work.
        Boolean nodisturb = (Boolean) sessionInfo.getProperty("nodisturb");
        this.isNoDisturb = nodisturb != null && nodisturb;
        this.status = sessionInfo.getStatus();
        this.partySize = sessionInfo.getParties().size();
        // Computed once here, so later setter calls do not change it.
        this.partyState = getState(sessionInfo);
        this.newMessagesCount =  sessionInfo.getNewMessagesCount();
        this.missedCallsCount = sessionInfo.getMissedCallsCount();
        // Only one-party sessions get a contact id; the id stays null for every other party count.
        if(partySize == 1) {
            this.contactId = sessionInfo.getParties().get(0).getUserID();
        }
        // A status -4 session takes the channel of its first message that has one; otherwise the
        // channel stays null.
        if (sessionInfo.getStatus() == -4) {
            if (sessionInfo.getMessages() != null) {
                for (MessageInfo msg : sessionInfo.getMessages()) {
                    if (msg.getChannel() != null) {
                        this.channel = msg.getChannel();
                        break;
                    }
                }
            }
        }
        if (sessionInfo.getLastMessage() != null) lastMessageTimeL = sessionInfo.getLastMessage().getTime();
        // Each setter reads the held SessionInfo on its own, so their order does not matter.
        setLastMessage();
        setState();
        setLastMessageStatus();
        setIvFavoriteStatus();
    }

    /**
     * The int hashCode is widened to long, so the id can be negative and is only as distinct as
     * hashCode.
     */
    public long getId() {
        return this.hashCode();
    }

    public long getLastMessageTimeL() {
        return lastMessageTimeL;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getSessionId() {
        return sessionId;
    }

    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    public int getPosition() {
        return position;
    }

    public MessageInfo getLastMessageInfo() {
        return lastMessageInfo;
    }

    public int getNewMessagesCount() {
        return newMessagesCount;
    }

    public void setNewMessagesCount(int newMessagesCount) {
        this.newMessagesCount = newMessagesCount;
    }

    public boolean isNoDisturb() {
        return isNoDisturb;
    }

    public void setImageFilePath(String imageFilePath){
        this.imageFile = imageFilePath;
    }

    public String getImageFilePath() {
        return imageFile;
    }

    public int getStatus() {
        return status;
    }

    public int getPartyState() {
        return partyState;
    }

    public int getPartySize() {
        return partySize;
    }

    public String getContactId() {
        return contactId;
    }

    public String getChannel() {
        return channel;
    }

    public int getLastMessageStatus() {
        return lastMessageStatus;
    }

    /**
     * A one-party session with status 0–3 returns that party's own state. Otherwise it returns the
     * session's party state, forced to -1 for statuses 1–3 or a state of 4. For example, status 5
     * with party state 4 gives -1.
     */
    private int getState(SessionInfo sessionInfo) {
        int tmpState;
        if (sessionInfo.getParties().size() == 1 && sessionInfo.getStatus() >= 0 &&
                sessionInfo.getStatus() <= 3){
            tmpState = sessionInfo.getParties().get(0).getState();
            return tmpState == -1 ? tmpState = -1 : tmpState;
        } else {
            tmpState = sessionInfo.getPartyState();
            return (sessionInfo.getStatus() == 3 ||
                    sessionInfo.getStatus() == 2 ||
                    sessionInfo.getStatus() == 1) ?
                    -1 :
                    (tmpState == 4 ? -1 : tmpState);
        }
    }

    /**
     * A null display text, for example one left by a failed branch, is returned as an empty
     * string.
     */
    public Object getLastMessage() {
        if(lastMessage == null){
            return "";
        } else return lastMessage;
    }

    public String getCallDuration() {
        return callDuration;
    }

    public String getLastMessageTime() {
        return lastMessageTime;
    }

    public int getLastMessageColor() {
        return lastMessageColor;
    }

    public int getIvCallResult() {
        return ivCallResult;
    }

    public int getIvSessionState() {
        return ivSessionState;
    }

    public int getIvFavoriteStatus() {
        return ivFavoriteStatus;
    }

    public boolean isGroupState() {
        return isGroupState;
    }

    public boolean isMessageReaded() {
        return isMessageReaded;
    }

    /**
     * Unpacks the getLastMessage array. A null delivery status becomes -1, and the call duration
     * may be null. The new-message and missed-call counts are re-read here, which overwrites any
     * value set earlier; lastMessageInfo and lastMessageTimeL keep their constructor values.
     */
    public void setLastMessage() {
        Object[] lastMessageDetails = SessionInfoActions.getLastMessage(sessionInfo);
        lastMessage = lastMessageDetails[SessionInfoActions.LAST_MESSAGE];
        lastMessageTime = (String)lastMessageDetails[SessionInfoActions.LAST_MESSAGE_TIME];
        lastMessageColor = (int)lastMessageDetails[SessionInfoActions.LAST_MESSAGE_COLOR];
        ivCallResult = (int) lastMessageDetails[SessionInfoActions.CALL_RESULT];
        callDuration = (String) lastMessageDetails[SessionInfoActions.CALL_DURATION];
        lastMessageStatus = lastMessageDetails[SessionInfoActions.LAST_MESSAGE_STATUS] == null ? -1 : (int) lastMessageDetails[SessionInfoActions.LAST_MESSAGE_STATUS];
        newMessagesCount = sessionInfo.getNewMessagesCount();
        missedCallsCount = sessionInfo.getMissedCallsCount();
    }

    public void setState() {
        Object[] state = SessionInfoActions.getState(sessionInfo);
        ivSessionState = (int) state[SessionInfoActions.STATE_ICON];
        isGroupState = (boolean) state[SessionInfoActions.IS_GROUP_VISIBLE];
    }

    public void setLastMessageStatus(){
        isMessageReaded = SessionInfoActions.getLastMessageStatus(sessionInfo);
    }

    public void setIvFavoriteStatus() {
        ivFavoriteStatus = SessionInfoActions.getFavoriteStatus(sessionInfo);
    }

    /**
     * Uses the MessageInfo captured at construction, so it can lag behind a refreshed display
     * text.
     */
    public int getNLastMessageStatus() {
        return lastMessageInfo != null ? lastMessageInfo.getStatus() : -1;
    }

    /**
     * Returns the count read by the most recent setLastMessage call.
     */
    public int getMissedCallsCount(){
        return sessionInfo != null ? missedCallsCount : -1;
    }
}
