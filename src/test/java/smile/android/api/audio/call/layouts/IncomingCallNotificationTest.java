/*
 * Tests of an incoming call while alice's app is backgrounded. deviceRingtone sets a default
 * ringtone and records every MediaPlayer created, so ringing can check whether a player with that
 * data source is started. inBackground starts alice and then pauses and stops her activity. The
 * notification's big RemoteViews are inflated into real views, and tap clicks a button, captures
 * the service start it causes and delivers it to the media-session service by hand. The first test
 * answers from the notification. The second lets bob hang up, then declines his next call from the
 * notification.
 */
package smile.android.api.audio.call.layouts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static smile.android.api.util.diffutils.SignedInApplication.busyLine;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import smile.android.api.callmedia.mediasession.MediaButtonsTest;
import smile.android.api.callmedia.mediasession.MediaSessionService;
import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.ChatCallTest;

/**
 * Bob calls alice while her app is in the background: the phone plays the default ringtone and
 * posts the full-screen call notification; its answer button connects the call and the ringtone
 * stops. If bob hangs up first, the notification goes and the ringtone stops, till his next call.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class, shadows = {ChatCallTest.SystemMediaSessions.class, MediaButtonsTest.SystemMediaButtons.class})
public class IncomingCallNotificationTest {

    // Stops the shared server once after the class; null when no test started it.
    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void inTheBackgroundBobsCallRingsOnAFullScreenNotificationWhoseAnswerConnects() throws Exception {
        // The create listener must be set before the app rings, or the ringtone's player would not
        // be recorded.
        List<MediaPlayer> players = deviceRingtone();
        MainActivity main = inBackground();
        ClientConnector bob = IncomingCallTest.bob();
        bob.makeCall(bob.getContact("alice"));
        IncomingCallTest.ring(main, 1);

        Notification notification = shadowOf(ChatCallTest.mediaService).getLastForegroundNotification();
        assertNotNull("the full-screen call notification", notification.fullScreenIntent);
        // the system lays the notification's views out outside the app's activities
        Application app = RuntimeEnvironment.getApplication();
        // Applying the RemoteViews inflates them into real views, so their texts can be read and
        // their buttons clicked.
        View big = notification.bigContentView.apply(app, new FrameLayout(app));
        assertEquals(main.getString(R.string.answer_call), ((TextView) big.findViewById(R.id.tvBt2)).getText().toString());
        assertEquals(main.getString(R.string.dismiss_call), ((TextView) big.findViewById(R.id.tvBt1)).getText().toString());
        // Polls until a recorded player has the default ringtone as its data source and is
        // started.
        SignedInApplication.waitOnMain("the default ringtone plays", () -> ringing(players));

        // llBt2 is the layout holding the answer text checked above.
        tap(big, R.id.llBt2);
        SignedInApplication.waitOnMain("both ends connected", () -> busyLine(bob) != null && busyLine(bob).getState() == 3
                && IncomingCallTest.aliceLine() != null && IncomingCallTest.aliceLine().getState() == 3);
        SignedInApplication.waitOnMain("the ringtone stops", () -> !ringing(players));
    }

    @Test
    @Config(instrumentedPackages = "fresh.sandbox.incoming.notification.hangup")
    public void bobsHangUpBeforeTheAnswerTakesTheNotificationAndTheRingtoneAwayAndAliceDeclinesHisNextCall() throws Exception {
        List<MediaPlayer> players = deviceRingtone();
        MainActivity main = inBackground();
        ClientConnector bob = IncomingCallTest.bob();
        bob.makeCall(bob.getContact("alice"));
        IncomingCallTest.ring(main, 1);
        SignedInApplication.waitOnMain("the default ringtone plays", () -> ringing(players));
        // The id is saved so later checks look for this very notification in the shade.
        int call = shadowOf(ChatCallTest.mediaService).getLastForegroundNotificationId();
        assertNotNull("the call notification shown", shade().getNotification(call));

        bob.dropCall(busyLine(bob));
        SignedInApplication.waitOnMain("alice's line ended", () -> IncomingCallTest.aliceLine() == null);
        SignedInApplication.waitOnMain("the call notification gone", () -> shade().getNotification(call) == null);
        SignedInApplication.waitOnMain("the ringtone stops", () -> !ringing(players));

        // his next call rings and posts its full-screen notification afresh
        bob.makeCall(bob.getContact("alice"));
        // The telecom shadow keeps the first call's record, so the second ring waits for two
        // records.
        IncomingCallTest.ring(main, 2);
        SignedInApplication.waitOnMain("the ringtone plays again", () -> ringing(players));
        // The lookup can return null, so the assertion checks the intent only when a notification
        // was found and fails otherwise.
        Notification again = shade().getNotification(shadowOf(ChatCallTest.mediaService).getLastForegroundNotificationId());
        assertNotNull("the next call's full-screen notification", again != null ? again.fullScreenIntent : null);

        // alice declines it from the notification: bob's call, the ringtone and the notification end
        int next = shadowOf(ChatCallTest.mediaService).getLastForegroundNotificationId();
        Application app = RuntimeEnvironment.getApplication();
        // llBt1 holds the dismiss text, so this tap declines the call.
        tap(again.bigContentView.apply(app, new FrameLayout(app)), R.id.llBt1);
        SignedInApplication.waitOnMain("both lines ended", () -> busyLine(bob) == null && IncomingCallTest.aliceLine() == null);
        SignedInApplication.waitOnMain("the ringtone stops again", () -> !ringing(players));
        SignedInApplication.waitOnMain("the notification gone again", () -> shade().getNotification(next) == null);
    }

    // ---- what the host gives and does

    /** The device's default ringtone (a media file the settings point at) and a ring volume. */
    private static List<MediaPlayer> deviceRingtone() {
        Application app = RuntimeEnvironment.getApplication();
        // The settings ringtone is pointed at this media URI, and DEFAULT_RINGTONE_URI resolves
        // through that setting.
        Uri tune = Uri.parse("content://media/internal/audio/media/7");
        Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, tune.toString());
        // ShadowMediaPlayer can only prepare data sources it has media info for; this registers a
        // 3000 ms duration with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // Copy-on-write lets the create listener add players while ringing iterates the list,
        // without a concurrent-modification error.
        List<MediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        return players;
    }

    public static ShadowNotificationManager shade() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static boolean ringing(List<MediaPlayer> players) {
        // Returns true if any recorded player uses the default ringtone and is in the STARTED
        // state; a stopped or released player does not count.
        DataSource ringtone = DataSource.toDataSource(RuntimeEnvironment.getApplication(), Settings.System.DEFAULT_RINGTONE_URI);
        for (MediaPlayer player : players)
            if (ringtone.equals(shadowOf(player).getDataSource()) && shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED)
                return true;
        return false;
    }

    /** Alice signed in, then her app goes to the background. */
    private static MainActivity inBackground() throws Exception {
        MainActivity main = IncomingCallTest.start();
        // Pause then stop, the order the lifecycle requires, leaving the activity in the
        // background.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(main);
        return main;
    }

    /** A tap on a notification button: its media-button broadcast starts the service, which the host hands the key. */
    public static void tap(View notification, int button) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        while (shadowOf(app).getNextStartedService() != null) ;
        notification.findViewById(button).performClick();
        Intent[] started = new Intent[1];
        SignedInApplication.waitOnMain("the button's service start", () -> {
            // Only an intent carrying a key event counts as the button's start; any other intents
            // are consumed and skipped.
            for (Intent next; started[0] == null && (next = shadowOf(app).getNextStartedService()) != null; )
                if (next.hasExtra(Intent.EXTRA_KEY_EVENT)) started[0] = next;
            return started[0] != null;
        });
        assertEquals(MediaSessionService.class.getName(), started[0].getComponent().getClassName());
        // Robolectric does not run a started service by itself, so the captured intent is
        // delivered to the media service directly.
        ChatCallTest.mediaService.onStartCommand(started[0], 0, 1);
    }
}
