/*
 * The connector calls these methods as events happen. Each method builds an Intent that carries
 * ids and, for some events, the state or the message. send then restricts the Intent to this
 * package and broadcasts it through the application context. Two static fields record the last
 * client state and whether init succeeded, for other code to read. Successful init, session
 * changes and message changes also call NewMessagesControl.checkNewMessages.
 */
package smile.android.api.listeners;

import android.content.Context;
import android.content.Intent;

import smile.android.api.client.IntentConstants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ClientEventListener;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/**
 * The connector's event listener: each event becomes the IntentConstants broadcast that the
 * screens' receivers listen for, sent to this app's package only.
 */
public class ClientListener implements ClientEventListener {

    private static final String TAG = "ClientListener";

    /** The user's last state as the connector reported it. */
    public static int currentState = 0;
    /** True once the connector's init has succeeded; the loaders wait for it. */
    public static boolean isInitiatedOk = false;

    public ClientListener() {
    }

    /**
     * Without a context, the event is logged by its action and dropped.
     */
    private void send(Intent intent) {
        Context context = ClientSingleton.getClassSingleton().getApplicationContext();
        if (context == null) {
            ClientSingleton.toLog(TAG, "no context for " + intent.getAction());
            return;
        }
        // Setting the package keeps the broadcast inside this app.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Only the contact's user id travels, and receivers look up the rest by it.
     */
    private static Intent contactIntent(String action, ContactInfo contact) {
        return new Intent(action).putExtra("contactId", contact.getUserID());
    }

    /**
     * Every message event carries the same four extras: the session id, the message id, the status
     * and the type.
     */
    private static Intent messageIntent(String action, SessionInfo session, MessageInfo message) {
        return new Intent(action)
                .putExtra("sessionId", session.getSessionId())
                .putExtra("messageId", message.getId())
                .putExtra("status", message.getStatus())
                .putExtra("type", message.getType());
    }

    @Override
    public void initCompleted(boolean ok, String error) {
        ClientSingleton.toLog(TAG, "initCompleted ok=" + ok + " error=" + error);
        // The flag is set before the broadcast goes out, so a receiver handling INIT_OK that reads
        // it sees true.
        isInitiatedOk = ok;
        Intent intent = new Intent(ok ? IntentConstants.INIT_OK : IntentConstants.INIT_ERROR);
        // The error text is attached whenever there is one, even when ok is true.
        if (error != null)
            intent.putExtra(IntentConstants.KEY_ALERT, error);
        send(intent);
        if (ok)
            NewMessagesControl.checkNewMessages(100);
    }

    @Override
    public void clientStateChanged(int state) {
        // Stored before broadcasting so that currentState already holds the new value when the
        // broadcast is sent.
        currentState = state;
        send(new Intent(IntentConstants.CLIENT_STATE_CHANGED).putExtra("state", state));
    }

    @Override
    public void contactAdded(ContactInfo contact) {
        send(contactIntent(IntentConstants.CONTACT_ADDED, contact));
    }

    @Override
    public void contactStatusChanged(ContactInfo contact) {
        send(contactIntent(IntentConstants.CONTACT_STATUS_CHANGED, contact));
    }

    @Override
    public void contactStateChanged(ContactInfo contact) {
        send(contactIntent(IntentConstants.CONTACT_STATE_CHANGED, contact).putExtra("state", contact.getState()));
    }

    @Override
    public void contactRemoved(ContactInfo contact) {
        send(contactIntent(IntentConstants.CONTACT_REMOVED, contact));
    }

    @Override
    public void avatarChanged(String id) {
        send(new Intent(IntentConstants.CONTACT_IMAGE_CHANGED).putExtra("contactId", id));
    }

    @Override
    public void sessionCreated(SessionInfo session) {
        send(new Intent(IntentConstants.SESSION_CREATED).putExtra("sessionId", session.getSessionId()));
        // Every session change, whether created, updated or removed, triggers the same new-message
        // check.
        NewMessagesControl.checkNewMessages(100);
    }

    @Override
    public void sessionUpdated(SessionInfo session) {
        send(new Intent(IntentConstants.SESSION_UPDATED).putExtra("sessionId", session.getSessionId()));
        NewMessagesControl.checkNewMessages(100);
    }

    @Override
    public void sessionRemoved(SessionInfo session) {
        send(new Intent(IntentConstants.SESSION_REMOVED).putExtra("sessionId", session.getSessionId()));
        NewMessagesControl.checkNewMessages(100);
    }

    /**
     * A call record also goes out as CALL_MESSAGE_RECEIVED carrying the message itself; every
     * message goes out as MESSAGE_RECEIVED, and a visible one (not typing) also as
     * NOTIFY_MESSAGE_RECEIVED with the message, for the notifications.
     */
    @Override
    public void messageReceived(SessionInfo session, MessageInfo message) {
        // A call record therefore yields three broadcasts: CALL_MESSAGE_RECEIVED, MESSAGE_RECEIVED
        // and NOTIFY_MESSAGE_RECEIVED, with a new-message check after them.
        if (message.getType() == MessageInfo.MESSAGE_TYPE_CALL)
            send(messageIntent(IntentConstants.CALL_MESSAGE_RECEIVED, session, message).putExtra("messageInfo", message));
        send(messageIntent(IntentConstants.MESSAGE_RECEIVED, session, message));
        // A typing message yields only MESSAGE_RECEIVED and does not trigger the new-message
        // check.
        if (message.getType() != MessageInfo.MESSAGE_TYPE_TYPING) {
            send(messageIntent(IntentConstants.NOTIFY_MESSAGE_RECEIVED, session, message).putExtra("messageInfo", message));
            NewMessagesControl.checkNewMessages(100);
        }
    }

    @Override
    public void messageUpdated(SessionInfo session, MessageInfo message) {
        send(messageIntent(IntentConstants.UPDATED_MESSAGE, session, message));
        NewMessagesControl.checkNewMessages(100);
    }

    @Override
    public void messageRemoved(SessionInfo session, MessageInfo message) {
        send(messageIntent(IntentConstants.REMOVED_MESSAGE, session, message));
        NewMessagesControl.checkNewMessages(100);
    }

    @Override
    public void messagesLoaded(SessionInfo session) {
        // A finished load sends only the session id and triggers no new-message check.
        send(new Intent(IntentConstants.MESSAGES_LOADED).putExtra("sessionId", session.getSessionId()));
    }

    @Override
    public void fileTransferStarted(FileInfo file) {
        // The message id is taken from the file's id, so the chat can tie the transfer to its
        // message.
        send(new Intent(IntentConstants.FILE_TRANSFER_STARTED)
                .putExtra("sessionId", file.getSessionId())
                .putExtra("messageId", file.getId()));
    }

    /**
     * The "name" extra is there only when the file came whole; the chat reads its presence.
     */
    @Override
    public void fileTransferEnded(FileInfo file) {
        Intent intent = new Intent(IntentConstants.FILE_TRANSFER_ENDED)
                .putExtra("sessionId", file.getSessionId())
                .putExtra("messageId", file.getId());
        if (file.isLoaded())
            intent.putExtra("name", file.getFileName());
        send(intent);
    }
}
