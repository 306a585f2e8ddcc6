/*
 * Checks that messages reaching alice show as one notification, which the shadow
 * NotificationManager returns under a single id. Each test signs other users in through the stub
 * server as ClientConnectors and makes them send messages. It then waits on the main looper until
 * texts(), the notification's MessagingStyle messages flattened to strings, equals or contains
 * what is expected. The app is put in the background, has a chat in front, or is in a call, and
 * the expected list shows which messages were added. Most tests name an instrumented package with
 * no classes, which gives them a class loader of their own so static state starts afresh, and the
 * stub server is stopped once after all of them.
 */
package smile.android.api.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import smile.android.api.callmedia.mediasession.MediaSessionService;
import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.sessions.chat.RingotelChatActivity;

/**
 * New-message notifications: bob's messages to alice with the app in the background notify in
 * the messages channel and its tap opens his chat; with his chat in front only another chat's
 * message notifies; during a call nothing notifies.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
public class MessageNotificationTest {

    /**
     * Runs once after every test; the null check skips the stop when no test created the shared
     * server.
     */
    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void bobsMessagesInTheBackgroundNotifyAndTheTapOpensHisChat() throws Exception {
        // setup() creates, starts and resumes MainActivity, so the app is in the foreground while
        // the users sign in; the pause and stop at the end of this block then put it in the
        // background before any message is sent.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        SignedInApplication.alice();
        ClientConnector bob = SignedInApplication.signIn("bob");
        // getContact can return null until bob's contact list holds alice, so bob's session with
        // her is looked up only after this wait.
        SignedInApplication.waitFor("alice among bob's contacts", () -> bob.getContact("alice") != null);
        SessionInfo bobSide = bob.getSession(bob.getContact("alice"));
        controller.pause().stop();

        bob.sendMessage("hi alice", bobSide);
        SignedInApplication.waitOnMain("the first notification", () -> texts().equals(List.of("hi alice")));
        bob.sendMessage("are you there?", bobSide);
        // The list must hold both texts in sending order, so the second message is added to the
        // same notification rather than replacing its text.
        SignedInApplication.waitOnMain("both messages notified", () -> texts().equals(List.of("hi alice", "are you there?")));
        Notification shown = notification();
        // The notification must be posted in the channel named by STR_ONGOING_NOTIFICATION_ID, the
        // messages channel.
        assertEquals(NotificationsUtils.STR_ONGOING_NOTIFICATION_ID, shown.getChannelId());

        // getSavedIntent returns the Intent wrapped in the notification's PendingIntent; passing
        // it to newIntent and then restarting and resuming the activity replays the tap on the
        // running MainActivity.
        Intent tapped = shadowOf(shown.contentIntent).getSavedIntent();
        controller.newIntent(tapped).restart().resume();
        MainActivity main = controller.get();
        // MainActivity starts the chat asynchronously, so the test waits until an activity is
        // queued before taking it. The session id extra must equal bob's session id, which is the
        // id alice's side also uses for the chat.
        SignedInApplication.waitOnMain("the chat started", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(RingotelChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(bobSide.getSessionId(), chat.getStringExtra("sessionId"));
    }

    @Test
    @Config(instrumentedPackages = "fresh.sandbox.notify.openchat")
    public void withBobsChatInFrontOnlyCarolsMessagesNotify() throws Exception {
        SignedInApplication.mainScreen();
        ClientConnector alice = SignedInApplication.alice();
        ClientConnector bob = SignedInApplication.signIn("bob");
        ClientConnector carol = SignedInApplication.signIn("carol");
        SignedInApplication.waitFor("alice among their contacts", () -> bob.getContact("alice") != null && carol.getContact("alice") != null);
        SessionInfo bobSide = bob.getSession(bob.getContact("alice"));
        SessionInfo carolSide = carol.getSession(carol.getContact("alice"));
        bob.sendMessage("hello", bobSide);
        // The notification is read as not empty here, so "before" below already holds bob's first
        // message.
        SignedInApplication.waitOnMain("bob's chat at alice", () -> alice.getSessionInfo(bobSide.getSessionId()) != null && !texts().isEmpty());
        Intent open = new Intent(RuntimeEnvironment.getApplication(), RingotelChatActivity.class).putExtra("sessionId", bobSide.getSessionId());
        // Opening RingotelChatActivity with bob's session id puts his chat in front for the rest
        // of the test.
        Robolectric.buildActivity(RingotelChatActivity.class, open).setup();
        List<String> before = texts();

        carol.sendMessage("from carol", carolSide);
        SignedInApplication.waitOnMain("carol's message notified", () -> texts().contains("from carol"));
        // past the notifications' one-second burst window, so a notification would show at once
        long notified = System.currentTimeMillis();
        SignedInApplication.waitOnMain("a second past", () -> System.currentTimeMillis() - notified > 1100);
        bob.sendMessage("in the open chat", bobSide);
        // Two messages in alice's session show that bob's second message arrived while his chat
        // was open. carol's next message is sent only after this, so if bob's message had
        // notified, it would appear in the list ahead of hers.
        SignedInApplication.waitOnMain("bob's message at alice", () -> alice.getSessionInfo(bobSide.getSessionId()).getMessages().size() == 2);
        carol.sendMessage("carol again", carolSide);
        List<String> expected = new ArrayList<>(before);
        expected.add("from carol");
        expected.add("carol again");
        SignedInApplication.waitOnMain("carol's second message notified", () -> texts().contains("carol again"));
        // The whole list is compared, not just its end: before plus carol's two texts, so "in the
        // open chat" is in no position.
        assertEquals(expected, texts());
    }

    @Test
    @Config(instrumentedPackages = "fresh.sandbox.notify.call")
    public void aMessageDuringACallDoesNotNotify() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ClientConnector alice = SignedInApplication.alice();
        ClientConnector bob = SignedInApplication.signIn("bob");
        ClientConnector carol = SignedInApplication.signIn("carol");
        SignedInApplication.waitFor("alice among their contacts", () -> bob.getContact("alice") != null && carol.getContact("alice") != null);
        SessionInfo bobSide = bob.getSession(bob.getContact("alice"));
        controller.pause().stop();
        // a call binds the media-session service, whose binder the host gives
        SignedInApplication.mediaSessionBinder(Robolectric.buildService(MediaSessionService.class).create().get());
        // alice calls carol, and once carol has a busy line the call is ringing, so alice is in a
        // call when bob's message arrives.
        alice.makeCall(alice.getContact("carol"));
        SignedInApplication.waitOnMain("carol's phone rings", () -> SignedInApplication.busyLine(carol) != null);

        bob.sendMessage("during the call", bobSide);
        SignedInApplication.waitOnMain("bob's message at alice", () -> alice.getSessionInfo(bobSide.getSessionId()) != null);
        // longer than the notifications' two-second burst delay
        long received = System.currentTimeMillis();
        SignedInApplication.waitOnMain("the burst delay past", () -> System.currentTimeMillis() - received > 2200);
        // A message that arrives during a call posts nothing, even after the burst delay.
        assertNull(notification());

        // carol can drop the call only once her line has a call id, so the test waits for it
        // before dropCall.
        SignedInApplication.waitFor("carol's call id", () -> SignedInApplication.busyLine(carol).getCallId() != null);
        carol.dropCall(SignedInApplication.busyLine(carol));
        SignedInApplication.waitOnMain("the call over", () -> SignedInApplication.busyLine(alice) == null);
        bob.sendMessage("after the call", bobSide);
        // Once alice's line is free, the next message notifies. The list holds only that message,
        // so the one received during the call is not added afterwards.
        SignedInApplication.waitOnMain("bob's message after the call notified", () -> texts().equals(List.of("after the call")));
    }

    @Test
    @Config(instrumentedPackages = "fresh.sandbox.notify.post")
    public void aPostShowsItsTextNotTheRawBody() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        SignedInApplication.alice();
        ClientConnector bob = SignedInApplication.signIn("bob");
        SignedInApplication.waitFor("alice among bob's contacts", () -> bob.getContact("alice") != null);
        controller.pause().stop();

        // The body is a JSON object with a "post" field, and the notification must show only that
        // field's value.
        bob.sendMessage("{\"post\":\"news\"}", bob.getSession(bob.getContact("alice")));
        SignedInApplication.waitOnMain("the post notified", () -> !texts().isEmpty());
        assertEquals(List.of("news"), texts());
    }

    // ---- the shown notification

    static Notification notification() {
        // Returns null when nothing is posted under ONGOING_NOTIFICATION_SINGLE_ID; texts() turns
        // that into an empty list.
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(NotificationsUtils.ONGOING_NOTIFICATION_SINGLE_ID);
    }

    /** The messages the notification shows. */
    static List<String> texts() {
        List<String> texts = new ArrayList<>();
        Notification shown = notification();
        if (shown == null) return texts;
        // extractMessagingStyleFromNotification gives null for a notification without a
        // MessagingStyle, which also yields an empty list. String.valueOf turns each CharSequence
        // text into a String for the list comparisons.
        NotificationCompat.MessagingStyle style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(shown);
        if (style != null) for (NotificationCompat.MessagingStyle.Message m : style.getMessages()) texts.add(String.valueOf(m.getText()));
        return texts;
    }
}
