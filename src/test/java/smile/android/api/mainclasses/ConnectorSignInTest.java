package smile.android.api.mainclasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import smile.android.api.client.Constants;
import smile.android.api.client.IntentConstants;
import smile.android.api.listeners.ClientListener;
import smile.android.api.listeners.NewMessagesControl;
import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/**
 * An installed app starting again: with the stub server running, the settings pointing at it and
 * a login kept by the connector, the Connector signs in on its own and the app hears INIT_OK,
 * REGISTERED_APP, the unread counts and then a message that another user sends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
public class ConnectorSignInTest {

    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void installedAppSignsInAtStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        ClientApplicationTest.await(app, IntentConstants.INIT_OK);
        assertTrue(ClientListener.isInitiatedOk);
        Intent registered = ClientApplicationTest.await(app, IntentConstants.REGISTERED_APP, IntentConstants.NOT_REGISTERED_APP);
        assertEquals(IntentConstants.REGISTERED_APP, registered.getAction());
        assertEquals(2, registered.getIntExtra("mode", -1));
        assertEquals("alice", ClientSingleton.getClassSingleton().getClientConnector().getUserId());
        // after the init, the unread counts go out (nothing is unread for alice yet)
        Intent counts = ClientApplicationTest.await(app, Constants.CHECK_NEW_MESSAGES);
        assertEquals(0, counts.getIntExtra(NewMessagesControl.SESSION_NEW_MESSAGES, -1));
        assertEquals(0, counts.getIntExtra(NewMessagesControl.GROUP_NEW_MESSAGES, -1));

        // bob writes to alice: the app hears the message with its session and id, and then one
        // unread direct message
        ClientConnector bob = SignedInApplication.signIn("bob");
        SessionInfo toAlice = bob.getSession(bob.getContact("alice"));
        bob.sendMessage("hello alice", toAlice);
        Intent message = ClientApplicationTest.await(app, IntentConstants.MESSAGE_RECEIVED);
        assertEquals(toAlice.getSessionId(), message.getStringExtra("sessionId"));
        assertEquals(MessageInfo.MESSAGE_TYPE_TEXT, message.getIntExtra("type", -1));
        assertTrue(message.getStringExtra("messageId") != null);
        Intent notify = ClientApplicationTest.await(app, IntentConstants.NOTIFY_MESSAGE_RECEIVED);
        assertEquals("hello alice", ((MessageInfo) notify.getSerializableExtra("messageInfo")).getContent());
        ClientApplicationTest.await(app, i -> i.getIntExtra(NewMessagesControl.SESSION_NEW_MESSAGES, 0) == 1, Constants.CHECK_NEW_MESSAGES);
        bob.onExit();
    }
}
