/*
 * Turns app broadcasts into user notifications. A push payload makes the client connector re-init
 * on a worker thread. A new missed call becomes a missed-call notification. A new incoming message
 * is notified unless the user is already looking at that chat, and a clear action removes
 * notifications. Every branch except the push one needs ClientSingleton's client connector and
 * returns silently when it is null; session data comes from that connector by the "sessionId"
 * extra.
 */
package smile.android.api.notification;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.util.Pair;

import org.json.smile.JSONObject;

import smile.android.api.R;
import smile.android.api.client.Foreground;
import smile.android.api.client.IntentConstants;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.parserutils.JsonMessageParser;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class RingotelNotificationReceiver extends BroadcastReceiver {

    private String TAG = this.getClass().getSimpleName();
    /**
     * Session of the open chat screen, compared by session id with each incoming message; while
     * that chat activity is resumed, a null value or the same session means no notification is
     * sent.
     */
    public static SessionInfo currentSessionInfo;

    @Override
    public void onReceive(final Context context, Intent intent) {

        Bundle extras = intent.getExtras();
        String action = intent.getAction();


        // getAction() must not be null here, or equals throws; the push branch is tested before
        // the connector check, so a push is handled even with no connector.
        if (action.equals(IntentConstants.NOTIFY_PUSH_MESSAGE_RECEIVED)) {

            ClientSingleton.toLog(this.getClass().getSimpleName(), "push = " + ClientSingleton.getClassSingleton().getObjectParsel());
            // The payload comes from the singleton's parcel slot, not from the intent extras; any
            // object there other than a JSONObject makes this cast throw.
            final JSONObject json = (JSONObject) ClientSingleton.getClassSingleton().getObjectParsel();

            if (json != null) {
                // process the push off the main thread; goAsync keeps the broadcast alive until finish()
                final boolean ordered = isOrderedBroadcast();
                // finish() is still reached when push throws, because the exception is caught
                // before it; skipping it would leave the broadcast pending.
                final PendingResult result = goAsync();
                final Thread t = new Thread() {
                    public void run() {
                        try {
                            push(context, json);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // setResultCode is only valid for an ordered broadcast, hence the flag
                        // captured on the receiving thread before the worker started.
                        if (ordered) {
                            result.setResultCode(Activity.RESULT_OK);
                        }
                        result.finish();
                    }
                };
                t.start();
            }
        } else if (ClientSingleton.getClassSingleton().getClientConnector() == null) {
            return;
        } else if (action.equals(IntentConstants.CALL_MESSAGE_RECEIVED)) {

            // Either extra lets the message through, so messageInfo can be null here; the status
            // test below guards that case.
            if (intent.hasExtra("messageInfo") || intent.hasExtra("sessionId")) {
                MessageInfo messageInfo = (MessageInfo) extras
                        .getSerializable("messageInfo");

                if (messageInfo != null && messageInfo.getStatus() == MessageInfo.MESSAGE_CALL_MISSED_NEW) {
                    String sessionId = extras.getString("sessionId");
                    SessionInfo sessionInfo = ClientSingleton.getClassSingleton().getClientConnector().getSessionInfo(sessionId);

                    // get notification text
                    String notifyMessage = context.getString(R.string.line_message3);

                    String sPopup;

                    try {
                        // Only the string half of the returned pair is used; the Integer half is
                        // ignored.
                        Pair<String, Integer> contentPhrase = JsonMessageParser.getMessageString(messageInfo.getContent(), messageInfo.getStatus(), true);
                        sPopup = contentPhrase.first;
                        if (sPopup != null && !sPopup.isEmpty()) {
                            notifyMessage = sPopup;
                        }
                    } catch (Exception e) {
                    }

                    NotificationsUtils.missedCallNotify(messageInfo.getSenderId(), sessionInfo, notifyMessage);
                }
            }
        } else if (action.equals(IntentConstants.NOTIFY_MESSAGE_RECEIVED)) {

            if (intent.hasExtra("messageInfo") || intent.hasExtra("sessionId")) {
                MessageInfo messageInfo = (MessageInfo) extras
                        .getSerializable("messageInfo");
                String sessionId = extras.getString("sessionId");
                SessionInfo sessionInfo = ClientSingleton.getClassSingleton()
                        .getClientConnector().getSessionInfo(sessionId);
                // An unknown session ends handling with no notification.
                if (sessionInfo == null) {
                    return;
                }

                // When the contact was requested, the session's last stored message is notified
                // instead of the incoming one, via the two-argument overload, and every later
                // check is skipped.
                if (ClientSingleton.getClassSingleton().ifContactRequested(sessionInfo)) {
                    try {
                        NotificationsUtils.notifyMessage(sessionInfo.getLastMessage(), sessionInfo);
                    } catch(Exception e){
                        e.printStackTrace();
                    }
                    return;
                }

                // Only the new-incoming status qualifies; any other status or a null messageInfo
                // gives false.
                boolean bNotify = messageInfo != null &&
                        (messageInfo.getStatus() == MessageInfo.MESSAGE_INCOMING_NEW);

                // no notification while "do not disturb" is set or a line is active
                bNotify = bNotify && !((sessionInfo != null && sessionInfo.getProperty("nodisturb") != null
                        && (boolean)sessionInfo.getProperty("nodisturb")) || ClientSingleton.getClassSingleton().getActiveLine().isPresent());

                if (bNotify) {

                    // SMS-type messages are notified whatever screen is showing.
                    if (messageInfo.getType() == MessageInfo.MESSAGE_TYPE_SMS){
                        sendNotify(sessionInfo,messageInfo);

                        // phone is in activeState
                    } else if (!ClientSingleton.getClassSingleton().isDeviceInBackground() && Foreground.currentResumedActivity != null) {

                        if (Foreground.currentResumedActivity != null) {
                            if (!Foreground.currentResumedActivity.getClass().getSimpleName().equals("RingotelChatActivity")) {
                                sendNotify(sessionInfo,messageInfo);
                            } else if (Foreground.currentResumedActivity.getClass().getSimpleName().equals("RingotelChatActivity")) {
                                // An exception here, such as a null session id on
                                // currentSessionInfo, drops the notification silently.
                                try {
                                    if (currentSessionInfo != null && !currentSessionInfo.getSessionId().equals(sessionInfo.getSessionId())) {
                                        sendNotify(sessionInfo, messageInfo);
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                    } else {
                        // App in background, or no resumed activity: always notify.
                        sendNotify(sessionInfo,messageInfo);
                    }
                }
            }

        } else if (action.equals(IntentConstants.CLEAR_NOTIFICATION)) {
            NotificationsUtils.clearNotification();
        }
    }

    /**
     * Forwards with false as the third argument; any failure, including a null messageInfo in
     * toString, is logged and not thrown.
     */
    private void sendNotify(SessionInfo sessionInfo, MessageInfo messageInfo) {
        try {
            ClientSingleton.toLog(TAG, "sendNotify messageInfo=" + messageInfo.toString());

            NotificationsUtils.notifyMessage(messageInfo, sessionInfo, false);
        } catch (Exception e) {
            ClientApplication.errorToLog(e);
        }
    }

    /**
     * Runs on the worker thread started in onReceive, where exceptions are caught; of the keys
     * read, only caller changes what happens.
     */
    private void push(Context context, JSONObject push) throws Exception {

        if (push.has("sender")) {
            push.getString("sender");
        }

        if (push.has("body")) {
            push.getString("body");
        }

        if (push.has("name")) {
            push.getString("name");
        }

        if (push.has("count")) {
            push.getString("count");
        }

        if (push.has("sessionid")) {
            push.getString("sessionid");
        }
        String caller = "";
        if (push.has("caller")) {
            caller = push.getString("caller");
        }

        ClientSingleton.toLog(TAG, "push(): ClientSingleton.getClassSingleton().getClientConnector()=" + ClientSingleton.getClassSingleton().getClientConnector());
        ClientSingleton.toLog(TAG, "push(): caller=" +caller);

        int iRegistered = 0;

        // A non-empty caller with a connector present re-runs init(false) and logs the returned
        // status; init errors are logged and do not stop the method.
        if (!caller.isEmpty()) {

            try {
                ClientSingleton.toLog(TAG, "push(): ClientSingleton.getClassSingleton().getClientConnector()=" + ClientSingleton.getClassSingleton().getClientConnector());
                if (ClientSingleton.getClassSingleton().getClientConnector() != null) {
                    try {
                        iRegistered = ClientSingleton.getClassSingleton().getClientConnector().init(false);
                        ClientSingleton.toLog(TAG, "push(): iRegistered=" + iRegistered);
                    } catch (Exception e) {
                        ClientSingleton.errorToLog(e);
                    }
                } else {
                    ClientSingleton.getClassSingleton();
                }
            } catch (Exception e) {
                ClientSingleton.errorToLog(e);
            }
        } else {

            // With no caller, or no connector, getClassSingleton is only called and its result
            // discarded.
            try {
                ClientSingleton.getClassSingleton();
            } catch (Exception e) {
                ClientSingleton.errorToLog(e);
            }
        }

        ClientSingleton.toLog(TAG, "push(): done");

    }
}
