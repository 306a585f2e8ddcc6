/*
 * Tests the call notification that the media-session service posts as its foreground notification.
 * bigView inflates the expanded notification into real views, so the tests can read button labels
 * by view id and tap them through IncomingCallNotificationTest.tap. Each inflation is a snapshot,
 * so the tests inflate again to see a later version. Labels are compared with the app's string
 * resources rather than literals. The last test keeps a snapshot from while the call rang and taps
 * it after the call ended. It then follows the base notification's content intent through
 * RestartActivity to MainActivity.
 */
package smile.android.api.audio.call.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smile.android.api.util.diffutils.SignedInApplication.busyLine;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import smile.android.api.audio.call.layouts.CallTransferTest;
import smile.android.api.audio.call.layouts.IncomingCallNotificationTest;
import smile.android.api.audio.call.layouts.IncomingCallTest;
import smile.android.api.callmedia.mediasession.MediaButtonsTest;
import smile.android.api.client.RestartActivity;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.ChatCallTest;

/**
 * Bob calls alice while her app is open: the call's notification shows Answer; its Answer
 * connects, then it shows Mute and Hang up, and Hang up ends both lines and takes the
 * notification away.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class, shadows = {ChatCallTest.SystemMediaSessions.class, MediaButtonsTest.SystemMediaButtons.class})
public class CallNotificationButtonsTest {

    @AfterClass
    public static void stopServer() {
        // The server is null when no test started it, so teardown only stops one that exists.
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void theNotificationsButtonsAnswerAndHangUp() throws Exception {
        MainActivity main = IncomingCallTest.start();
        ClientConnector bob = IncomingCallTest.bob();
        bob.makeCall(bob.getContact("alice"));
        IncomingCallTest.ring(main, 1);
        // The id of the service's foreground notification for the ringing call is kept, so later
        // versions of the same notification can be read from the shade.
        int id = shadowOf(ChatCallTest.mediaService).getLastForegroundNotificationId();
        View ringing = bigView(id);
        assertEquals(main.getString(R.string.answer_call), text(ringing, R.id.tvBt2));

        // The tap goes to the container around the second button, and while the call rings that
        // slot is Answer.
        IncomingCallNotificationTest.tap(ringing, R.id.llBt2);
        SignedInApplication.waitOnMain("both ends connected", () -> busyLine(bob) != null && busyLine(bob).getState() == 3
                && IncomingCallTest.aliceLine() != null && IncomingCallTest.aliceLine().getState() == 3);
        // bigView is inflated again on every poll, since only a newly posted version of the
        // notification shows the Mute label.
        SignedInApplication.waitOnMain("the notification offers Mute", () -> main.getString(R.string.mute_on_call).equals(text(bigView(id), R.id.tvBt2)));

        // Once the call connects, the first slot becomes Hang up.
        assertEquals(main.getString(R.string.drop_call), text(bigView(id), R.id.tvBt1));
        IncomingCallNotificationTest.tap(bigView(id), R.id.llBt1);
        SignedInApplication.waitOnMain("both lines ended", () -> busyLine(bob) == null && IncomingCallTest.aliceLine() == null);
        // The notification is looked up in the shade under the same id, and null means it was
        // cancelled.
        SignedInApplication.waitOnMain("the call's notification gone", () -> IncomingCallNotificationTest.shade().getNotification(id) == null);
    }

    /** On alice's own call (no telecom connection) the talking notification's Mute mutes her microphone and then offers Unmute. */
    @Test
    @Config(instrumentedPackages = "fresh.sandbox.callnotification.mute")
    public void onHerOwnCallTheNotificationsMuteMutesTheMicrophone() throws Exception {
        CallTransferTest.Talk t = CallTransferTest.talkWith("bob");
        int id = shadowOf(ChatCallTest.mediaService).getLastForegroundNotificationId();
        SignedInApplication.waitOnMain("the notification offers Mute", () -> t.main.getString(R.string.mute_on_call).equals(text(bigView(id), R.id.tvBt2)));

        IncomingCallNotificationTest.tap(bigView(id), R.id.llBt2);
        // The mute is checked on the client singleton, not on the label, so the button truly muted
        // the microphone.
        SignedInApplication.waitOnMain("the microphone muted", () -> ClientSingleton.getClassSingleton().isMicrophoneMute());
        // A fresh inflation must now offer Unmute in the same slot.
        assertEquals(t.main.getString(R.string.mute_off_call), text(bigView(id), R.id.tvBt2));
        // Muting does not change the call: alice's line stays in state 3, the connected state of
        // the first test.
        assertEquals(3, busyLine(t.alice).getState());
    }

    /**
     * A button of a call that has already ended answers nothing: the service shows its base
     * notification, whose tap brings the app back through RestartActivity.
     */
    @Test
    @Config(instrumentedPackages = "fresh.sandbox.callnotification.stale")
    public void aButtonOfAnEndedCallPlacesNothingAndTheBaseNotificationOpensTheApp() throws Exception {
        MainActivity main = IncomingCallTest.start();
        ClientConnector bob = IncomingCallTest.bob();
        bob.makeCall(bob.getContact("alice"));
        IncomingCallTest.ring(main, 1);
        // This snapshot is taken while the call rings and kept after the call ends, so its Answer
        // belongs to a call that no longer exists.
        View ringing = bigView(shadowOf(ChatCallTest.mediaService).getLastForegroundNotificationId());
        bob.dropCall(busyLine(bob));
        SignedInApplication.waitOnMain("alice's line ended", () -> IncomingCallTest.aliceLine() == null);

        // The old snapshot's Answer is tapped, and the checks after it require that no line
        // appears at either end.
        IncomingCallNotificationTest.tap(ringing, R.id.llBt2);
        assertNull("no call answered or placed", IncomingCallTest.aliceLine());
        assertNull(busyLine(bob));
        // After the stale tap, the service's latest foreground notification is the base one.
        Notification base = shadowOf(ChatCallTest.mediaService).getLastForegroundNotification();
        // The intent wrapped by the content PendingIntent is read back, and the next checks
        // require that it targets RestartActivity and opens an activity.
        Intent opens = shadowOf(base.contentIntent).getSavedIntent();
        assertEquals(RestartActivity.class.getName(), opens.getComponent().getClassName());
        assertTrue(shadowOf(base.contentIntent).isActivityIntent());

        // RestartActivity is built from that same intent; it must start MainActivity and finish
        // itself.
        RestartActivity restart = Robolectric.buildActivity(RestartActivity.class, opens).setup().get();
        Intent launch = shadowOf(restart).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(restart.isFinishing());
    }

    // ---- what the host gives and does

    /** The expanded notification as the system lays it out. */
    private static View bigView(int id) {
        Application app = RuntimeEnvironment.getApplication();
        Notification notification = IncomingCallNotificationTest.shade().getNotification(id);
        // When the shade holds nothing under the id, the service's last foreground notification is
        // used instead.
        if (notification == null) notification = shadowOf(ChatCallTest.mediaService).getLastForegroundNotification();
        // Applying the RemoteViews against a FrameLayout parent inflates a new view tree on each
        // call, so each call shows the notification as it is now.
        return notification.bigContentView.apply(app, new FrameLayout(app));
    }

    private static String text(View view, int id) {
        // The id must name a TextView, or the cast throws.
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
