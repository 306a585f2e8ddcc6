/*
 * Checks that only unanswered calls add to alice's messages notification. carol first calls alice,
 * alice answers and carol hangs up. After a wait longer than the burst delay, no notification may
 * exist. giveUp() then makes carol ring alice twice and hang up before an answer, and each time
 * the test waits for the MessagingStyle message count to grow by one. Each missed-call message
 * must name carol and carry the session_message3 string. notification() and messages() read the
 * notification under a single id, and messages() yields an empty list when there is none, so the
 * count waits never fail on null.
 */
package smile.android.api.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import smile.android.api.callmedia.mediasession.MediaSessionService;
import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;

/**
 * Missed-call notification: a call alice answers notifies nothing; carol then calls twice and
 * hangs up before alice answers, and each missed call shows in the messages notification under
 * carol's name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
public class MissedCallNotificationTest {

    /**
     * Runs once after the test; the null check skips the stop when the server was never created.
     */
    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void carolsUnansweredCallsNotifyAsMissedAnAnsweredOneDoesNot() throws Exception {
        SignedInApplication.mainScreen();
        ClientConnector alice = SignedInApplication.alice();
        ClientConnector carol = SignedInApplication.signIn("carol");
        SignedInApplication.waitFor("alice among carol's contacts", () -> carol.getContact("alice") != null);
        // a call binds the media-session service, whose binder the host gives
        SignedInApplication.mediaSessionBinder(Robolectric.buildService(MediaSessionService.class).create().get());

        // a call alice answers is no missed call
        carol.makeCall(carol.getContact("alice"));
        // carol's call reaches alice when her line becomes busy; answering it without the flag
        // starts the call that must not count as missed.
        SignedInApplication.waitOnMain("alice's phone rings", () -> SignedInApplication.busyLine(alice) != null);
        alice.answerCall(SignedInApplication.busyLine(alice), false);
        // The wait's label takes a state of 3 or more on carol's line as talking, so carol hangs
        // up only after the call was really answered.
        SignedInApplication.waitOnMain("talking", () -> SignedInApplication.busyLine(carol) != null && SignedInApplication.busyLine(carol).getState() >= 3);
        carol.dropCall(SignedInApplication.busyLine(carol));
        // Waiting for alice's free line and a non-empty call history makes sure the answered call
        // is fully handled before the quiet period starts.
        SignedInApplication.waitOnMain("the answered call in alice's history", () -> SignedInApplication.busyLine(alice) == null && !alice.getCalls("").isEmpty());
        // longer than the notifications' two-second burst delay
        long ended = System.currentTimeMillis();
        SignedInApplication.waitOnMain("the burst delay past", () -> System.currentTimeMillis() - ended > 2200);
        assertNull(notification());

        giveUp(carol, alice);
        // Each giveUp adds exactly one message, so the counts 1 and then 2 track the two missed
        // calls.
        SignedInApplication.waitOnMain("the first missed call notified", () -> messages().size() == 1);
        giveUp(carol, alice);
        SignedInApplication.waitOnMain("the second missed call notified", () -> messages().size() == 2);

        Notification shown = notification();
        // Missed calls use the same channel as messages, STR_ONGOING_NOTIFICATION_ID.
        assertEquals(NotificationsUtils.STR_ONGOING_NOTIFICATION_ID, shown.getChannelId());
        for (NotificationCompat.MessagingStyle.Message m : messages()) {
            // The sender's name only has to contain carol, ignoring case; the name itself is the
            // failure message.
            assertTrue(m.getPerson().getName().toString(), m.getPerson().getName().toString().toLowerCase().contains("carol"));
            // Every message's text must equal the app's session_message3 string, not the caller or
            // a call detail.
            assertEquals(RuntimeEnvironment.getApplication().getString(smile.android.api.R.string.session_message3), m.getText().toString());
        }
    }

    /** carol rings alice and hangs up before she answers. */
    private static void giveUp(ClientConnector carol, ClientConnector alice) throws Exception {
        carol.makeCall(carol.getContact("alice"));
        SignedInApplication.waitOnMain("alice's phone rings", () -> SignedInApplication.busyLine(alice) != null);
        // dropCall needs carol's call id, which arrives after alice's phone already rings, so both
        // waits are needed.
        SignedInApplication.waitFor("carol's call id", () -> SignedInApplication.busyLine(carol).getCallId() != null);
        carol.dropCall(SignedInApplication.busyLine(carol));
        // Both lines must be free before the next call, so the second giveUp starts from idle.
        SignedInApplication.waitOnMain("carol gave up", () -> SignedInApplication.busyLine(alice) == null && SignedInApplication.busyLine(carol) == null);
    }

    private static Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(NotificationsUtils.ONGOING_NOTIFICATION_SINGLE_ID);
    }

    private static java.util.List<NotificationCompat.MessagingStyle.Message> messages() {
        Notification shown = notification();
        NotificationCompat.MessagingStyle style = shown == null ? null : NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(shown);
        // Either a missing notification or one without a MessagingStyle gives an empty list rather
        // than null.
        return style == null ? java.util.List.of() : style.getMessages();
    }
}
