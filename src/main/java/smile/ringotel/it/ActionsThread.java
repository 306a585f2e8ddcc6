/*
 * Queues UI update commands, each an action name plus the Intent that carries its extras, and runs
 * them one at a time on a worker thread that the constructor starts. Callers enqueue through
 * addAction, which drops some repeated actions. run polls the queue every 100 ms, removes the head
 * while holding the queue's lock and passes it to makeAction. makeAction branches on the action
 * and refreshes the owning MainActivity's contacts, sessions and numpad fragments, the image cache
 * or the open chat screen. The loop runs until stop sets the volatile down flag.
 */
package smile.ringotel.it;

import android.content.Intent;

import java.util.Objects;
import java.util.Vector;

import smile.android.api.client.ClientSettings;
import smile.android.api.client.Constants;
import smile.android.api.client.Foreground;
import smile.android.api.client.IntentConstants;
import smile.android.api.listeners.NewMessagesControl;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.fragments.fragment_calls.NumpadFragment;
import smile.ringotel.it.fragments.fragment_contacts.contactlist.ContactsFragment;
import smile.ringotel.it.fragments.fragment_sessions.SessionsFragment;
import smile.ringotel.it.sessions.chat.RingotelChatActivity;

public class ActionsThread implements Runnable {

    /**
     * Every branch of makeAction uses this activity's fragment getters and update methods. It is
     * set once, in the constructor.
     */
    private MainActivity context;
    /**
     * The queue is first in, first out. Each Vector method locks the Vector itself, and run holds
     * that same lock while it removes and runs the head. So an add from addAction waits until the
     * current command finishes.
     */
    private final Vector<Command> actions = new Vector<>();
    /**
     * Volatile so that a stop call from another thread is seen when the loop is next checked. Once
     * it is true the thread ends, and this instance does not start another one.
     */
    private volatile boolean down = false;
    private int REPAINT_COUNT = 10;

    /**
     * Starting the thread here means commands can run as soon as construction returns. Each
     * instance owns exactly one worker thread.
     */
    public ActionsThread(MainActivity context ){
        this.context = context;
        new Thread( this ).start( );
    }

    /**
     * For the four actions listed, the queue is scanned from newest to oldest before anything is
     * added. Example: with [MESSAGES_LOADED s1] queued, adding MESSAGES_LOADED for s2 appends,
     * adding it again for s1 returns without adding, and with a CONTACT_ADDED queued even
     * CHECK_NEW_MESSAGES is dropped. Two null sessionId extras count as equal. Any other action is
     * always appended.
     */
    public void addAction( String action, Intent intent ){
        if (Constants.CHECK_NEW_MESSAGES.equals(action)
        || IntentConstants.CONTACT_ADDED.equals(action)
        || IntentConstants.CONTACT_REMOVED.equals(action)
        || IntentConstants.MESSAGES_LOADED.equals(action))
        {
            // skip if the same action (for messages loaded, for the same session) or a contact
            // addition is already queued
            for ( int i = actions.size( ) - 1; i >= 0; i-- ) {
                // Any RuntimeException, such as an index that went stale because run removed the
                // head during the scan, ends the scan, and the command is then appended.
                try {
                    Command command = actions.get(i);
                    if (command.action.equals(IntentConstants.CONTACT_ADDED)
                            || (command.action.equals(action)
                                && (!IntentConstants.MESSAGES_LOADED.equals(action)
                                    || Objects.equals(command.intent.getStringExtra("sessionId"), intent.getStringExtra("sessionId"))))) return;
                }
                catch ( RuntimeException ignore ) {
                    break;
                }
            }
        }
        actions.add( new Command( action, intent ) );
    }

    /**
     * Only sets the flag. A command that is already running finishes, the thread exits after its
     * current sleep, and commands still queued are never processed.
     */
    public void stop( ) {
        down = true;
    }

    @Override
    public void run( ) {
        // Each pass handles at most one command and then sleeps 100 ms. A backlog therefore drains
        // at about ten commands per second, so 10 queued commands take roughly a second.
        while ( !down ) {
            if ( !actions.isEmpty( ) ) {
                // Holding the queue lock for the whole command keeps addAction from inserting
                // until makeAction returns.
                synchronized (actions) {
                    Command command = actions.remove(0);
                    try {
                        makeAction(command);
                    } catch (Exception ignore) {
                        ignore.printStackTrace();
                    }
                }
            }
            try {
                Thread.sleep( 100 );
            } catch ( Throwable ignore ) {
                ignore.printStackTrace( );
            }
        }
    }

    /**
     * A single if-else chain, so an action matches at most one branch and unknown actions do
     * nothing. It runs on the worker thread, not the UI thread. Each fragment getter may return
     * null, and a null fragment is skipped.
     */
    synchronized private void makeAction(Command command) throws Exception {
        String action = command.action;
        Intent intent = command.intent;
        ClientConnector clientConnector = ClientSingleton.getClassSingleton().getClientConnector();
        if ( Constants.IMAGE_LOAD.equals( action ) || Constants.GIF_AVATAR_LOAD.equals( action ) || IntentConstants.CONTACT_IMAGE_CHANGED.equals( action ) ) {
            updateAvatar(intent);
        } else if ( IntentConstants.CONTACT_STATE_CHANGED.equals( action ) ) {

            // The chat header is synced only when a chat screen is resumed. Inside,
            // Foreground.currentResumedActivity is read again after the contact lookup and its
            // session id must still match. So the state is set only if that same chat is still in
            // front.
            if (intent.hasExtra("contactId")
                    && Foreground.currentResumedActivity != null
                    && Foreground.currentResumedActivity instanceof RingotelChatActivity )
            {
                SessionInfo sessionInfo = ((RingotelChatActivity)Foreground.currentResumedActivity).getSessionInfo( );
                ContactInfo contactInfo = null;
                String userId = intent.getStringExtra( "contactId" );
                try {
                    contactInfo = ClientSingleton.getClassSingleton( ).getContactByUserId(userId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (contactInfo != null) {
                    // Only a one-party session whose single party is this contact takes the
                    // contact's state, as in a direct chat with the changed user. Multi-party
                    // sessions are left alone.
                    if (sessionInfo.getParties().size() == 1 && sessionInfo.getParty(ClientSingleton.getClassSingleton().getUserID(contactInfo)) != null
                            && Foreground.currentResumedActivity != null
                            && Foreground.currentResumedActivity instanceof RingotelChatActivity
                            && ((RingotelChatActivity) Foreground.currentResumedActivity).getSessionInfo().getSessionId().equals(sessionInfo.getSessionId()) ) {
                        ((RingotelChatActivity)Foreground.currentResumedActivity).setState(contactInfo.getState());
                    }
                }
            }

            // stateChanged runs whether or not the chat branch above applied, and its exceptions
            // are caught so they do not abort the rest of the command.
            try {
                stateChanged(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (IntentConstants.CONTACT_REMOVED.equals( action )
                || Constants.RELOAD_CONTACTS.equals( action )
                || IntentConstants.CONTACT_ADDED.equals(action)) {

            if (IntentConstants.CONTACT_ADDED.equals(action)) {
                ClientSingleton.toLog(getClass().getSimpleName(), "IntentConstants.CONTACT_ADDED userId=" + intent.getStringExtra("contactId"));
            }
            // Removal, reload and addition all rebuild the whole contact list. That is why
            // addAction can merge queued contact changes into one.
            ContactsFragment contactsFragment = context.getContactsLayout();
            if (contactsFragment != null) {
                contactsFragment.updateContactList();
            }
        } else if (IntentConstants.CONTACT_STATUS_CHANGED.equals(action)) {
            String userId = intent.getStringExtra("contactId");
            try {
                // A status change rebuilds the contact list but refreshes only the one session row
                // for that user.
                ContactsFragment contactsFragment = context.getContactsLayout();
                if (contactsFragment != null) {
                    contactsFragment.updateContactList();
                }
                SessionsFragment sessionLayout = context.getSessionLayout();
                if (sessionLayout != null) {
                    sessionLayout.updateHolderStatus(userId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ( Constants.SESSION_CLEARE.equals( action ) ) {
            // The session is deleted through the connector, then its stored message-lifetime
            // setting, keyed by sessionId + ".keySessMessagesLifeTime", is removed, and then every
            // frame is redrawn. Failures go to the application error log.
            SessionInfo sessionInfo = clientConnector.getSessionInfo( intent.getStringExtra( "sessionId" ) );
            sessionInfo.getParties();
            sessionInfo.getName();
            try {
                clientConnector.deleteSession(sessionInfo);
                ClientSettings.removeParameter(sessionInfo.getSessionId( ) + ".keySessMessagesLifeTime");
                context.updateFrames(true);
            } catch (Exception e) {
                MobileApplication.errorToLog(e);
            }
        } else if ( IntentConstants.SESSION_UPDATED.equals( action ) ) {
            String sessionId = intent.getStringExtra( "sessionId" );
            // Only sessions the client already knows are refreshed, and an unknown id is ignored.
            SessionInfo sessionInfo = ClientSingleton.getClassSingleton().getExistSession(sessionId);
            if (sessionInfo != null) {
                updateSessionsHolder(sessionInfo, Constants.UPDATE_LAST_MESSAGE);
            }
        } else if ( IntentConstants.SESSION_CREATED.equals( action ) || IntentConstants.SESSION_REMOVED.equals( action ) ) {
            context.updateFrames(true);
        } else if ( IntentConstants.SESSIONS_EVENT.equals( action ) ) {
            // The event defaults to -1 when it is absent, which matches no branch below. A missing
            // sessionId ends the command.
            int event = intent.getIntExtra( "event", -1 );
            String sessionId = intent.getStringExtra( "sessionId" );
            if ( sessionId == null ) return;
            SessionInfo sessionInfo = ClientSingleton.getClassSingleton().getExistSession(sessionId);
            // Event 4 needs a known session and a built adapter, and it refreshes that row's name.
            // Event 7 rebuilds the whole session list and schedules a new-message check. Event 16
            // refreshes the row's do-not-disturb display.
            if ( event == 4 && sessionInfo != null) {
                SessionsFragment sessionLayout = context.getSessionLayout();
                if (sessionLayout != null && sessionLayout.getSessionsAdapter() != null) {
                    sessionLayout.updateHolder(sessionId, Constants.NAME_CHANGED);
                }
            } else if ( event == 7 ) {
                SessionsFragment sessionLayout = context.getSessionLayout();
                if (sessionLayout != null) {
                    sessionLayout.getSessionsAdapter().updateSessionInfoList("");
                }
                NewMessagesControl.checkNewMessages(100);
            } else if ( event == 16) {
                SessionsFragment sessionLayout = context.getSessionLayout();
                if (sessionLayout != null) {
                    sessionLayout.updateHolder(intent.getStringExtra("sessionId"), Constants.NO_DISTURB);
                }
            }
        } else if ( IntentConstants.CALL_MESSAGE_RECEIVED.equals( action ) ) {
            // The call history is always refreshed. The numpad counter is set and a new-message
            // check is scheduled only when the session reports more than zero missed calls.
            NumpadFragment numpadFragment = context.getNumpadViewLayout();
            if (numpadFragment != null) {
                numpadFragment.updateCallIsHistory();
            }
            SessionsFragment sessionLayout = context.getSessionLayout();
            if (sessionLayout != null) {
                sessionLayout.getSessionsAdapter().updateSessionInfoList("");
            }
            String sessionId = intent.getStringExtra("sessionId");
            if (sessionId != null) {
                SessionInfo sessionInfo = ClientSingleton.getClassSingleton().getSessionInfo(sessionId);
                if (sessionInfo.getMissedCallsCount() > 0) {
                    if (numpadFragment != null) {
                        numpadFragment.setNewCallsCounter(sessionId);
                    }
                    NewMessagesControl.checkNewMessages(10);
                }
            }
        } else if ( IntentConstants.UPDATED_MESSAGE.equals( action ) ) {
            // Updates without a session id are ignored. Otherwise the whole session list is
            // rebuilt, not just one row.
            if ( intent.getStringExtra( "sessionId" ) == null ) {
                return;
            }
            SessionsFragment sessionLayout = context.getSessionLayout();
            if (sessionLayout != null) {
                sessionLayout.getSessionsAdapter().updateSessionInfoList("");
            }
        } else if ( IntentConstants.MESSAGES_LOADED.equals( action ) || IntentConstants.MESSAGE_RECEIVED.equals( action ) || IntentConstants.REMOVED_MESSAGE.equals( action )) {
            String sessionId = intent.getStringExtra("sessionId");
            if (sessionId == null) {
                return;
            }
            SessionInfo sessionInfo = ClientSingleton.getClassSingleton().getExistSession(sessionId);
            // The type defaults to -1 when the extra is absent, so such messages take the
            // non-typing path.
            int type = intent.getIntExtra("type", -1);
            if (sessionInfo == null) {
                return;
            }
            // A typing message only refreshes this session's holders, whatever the action. Otherwise
            // MESSAGES_LOADED does nothing more, while received and removed messages rebuild the
            // frames.
            if (type == MessageInfo.MESSAGE_TYPE_TYPING) {
                updateSessionsHolder(sessionInfo, Constants.UPDATE_LAST_MESSAGE);
            } else if ( IntentConstants.MESSAGE_RECEIVED.equals(action)) {
                context.updateFrames(true);
            } else if ( IntentConstants.REMOVED_MESSAGE.equals(action) ) {
                context.updateFrames(true);
            }
        }
    }

    /**
     * Intents without a contactId do nothing. Slot contacts refresh the contacts adapter, or, when
     * there is no contacts fragment, set the parking count to 1 on the UI thread. Other contacts
     * refresh their session row, falling back to a full session list rebuild if the lookup throws.
     * They then refresh their contact row, or call the activity's userStateChanged on the UI
     * thread.
     */
    private void stateChanged(Intent intent) {

        if (intent.hasExtra("contactId")) {
            String userId = intent.getStringExtra("contactId");
            ContactInfo contactInfo = null;
            try {
                contactInfo = ClientSingleton.getClassSingleton().getContactByUserId(userId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A failed lookup leaves contactInfo null, which sends the change down the non-slot
            // path.
            if ( contactInfo != null && contactInfo.isSlot( ) ) {
                ContactsFragment contactsFragment = context.getContactsLayout();
                if (contactsFragment != null)
                    contactsFragment.getContactsAdapter().updateContactList();
                else
                    context.runOnUiThread(() -> context.setParkingCount(1));
            } else {
                SessionsFragment sessionLayout = context.getSessionLayout();
                if (sessionLayout != null) {
                    try {
                        SessionInfo sessionInfo = ClientSingleton.getClassSingleton().getExistSessionInfoByUserId(userId);
                        if (sessionInfo != null) {
                            sessionLayout.updateHolder(sessionInfo.getSessionId(), Constants.UPDATE_STATE);
                        }
                    } catch (Exception e) {
                        sessionLayout.getSessionsAdapter().updateSessionInfoList("");
                    }
                }

                ContactsFragment contactsFragment = context.getContactsLayout();
                if (contactsFragment != null)
                    contactsFragment.updateHolder(userId, Constants.UPDATE_STATE);
                else
                    context.runOnUiThread(() -> context.userStateChanged());
            }
        }
    }

    /**
     * Evicts the cached avatar and then asks the UI to redraw it. A sessionId extra takes
     * precedence over contactId, and an intent with neither does nothing. Exceptions from the
     * contact lookup reach run, which prints them.
     */
    private void updateAvatar(Intent intent) throws Exception {
        ClientConnector clientConnector = ClientSingleton.getClassSingleton().getClientConnector();
            if (intent.hasExtra("sessionId")) {
                SessionInfo sessionInfo = clientConnector.getSessionInfo( intent.getStringExtra( "sessionId" ) );
                if ( sessionInfo != null ) {
                    ClientSingleton.getClassSingleton( ).getImageCache().removeAvatar( sessionInfo );
                }
                // The session avatar is redrawn even when the session is not found; only the cache
                // eviction depends on finding it.
                context.updateAvatar(intent.getStringExtra( "sessionId" ));
            } else if (intent.hasExtra( "contactId" )) {
                String userId = intent.getStringExtra( "contactId" );
                ContactInfo contactInfo = ClientSingleton.getClassSingleton( ).getContactByUserId( userId );
                if ( contactInfo != null ) {
                    ClientSingleton.getClassSingleton( ).getImageCache( ).removeAvatar( contactInfo );
                }
                // The user's own id reinitialises the activity's own avatar instead of a contact
                // row.
                if ( userId.equals( clientConnector.getUserId( ) ) )
                    context.initAvatar();
                else {
                    ContactsFragment contactsFragment = context.getContactsLayout();
                    if (contactsFragment != null)
                        contactsFragment.updateHolder(intent.getStringExtra("contactId"), Constants.UPDATE_AVATAR);
                }
            }
    }

    /**
     * Refreshes one session, by id, in both the sessions list and the numpad's history, skipping
     * either fragment if it has not been created.
     */
    public void updateSessionsHolder( SessionInfo sessionInfo, int type ) {
        SessionsFragment sessionLayout = context.getSessionLayout();
        if (sessionLayout != null) {
            sessionLayout.updateHolder(sessionInfo.getSessionId(), type);
        }
        NumpadFragment numpadFragment = context.getNumpadViewLayout();
        if (numpadFragment != null) {
            numpadFragment.updateHolder(sessionInfo.getSessionId());
        }
    }

    /**
     * Pairs an action name with the Intent whose extras, such as sessionId, contactId, event or
     * type, the handlers read.
     */
    class Command {

        public String action;
        public Intent intent;

        public Command( String action, Intent intent) {
            this.action = action;
            this.intent = intent;
        }
    }

}
