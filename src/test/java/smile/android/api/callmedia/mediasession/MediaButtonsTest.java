/*
 * Drives a call between alice and bob with media-button presses that take the same route a system
 * press would. press broadcasts ACTION_MEDIA_BUTTON to the app, waits for the receiver to start
 * MediaSessionService with the key, and hands that start intent to the shared service in
 * ChatCallTest.mediaService. The SystemMediaButtons shadow then delivers the key to that service's
 * session callback, which acts on the call. Each test must set ChatCallTest.mediaService before
 * its first press, because press and the shadow both read it. The call states polled through
 * busyLine follow the waits' own labels: 2 ringing, 3 talking and 4 held.
 */
package smile.android.api.callmedia.mediasession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smile.android.api.util.diffutils.SignedInApplication.busyLine;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.media.session.MediaController;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import smile.android.api.audio.call.layouts.CallTransferTest;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.sessions.chat.ChatCallTest;

/**
 * A headset's button on bob's call to alice: pressed while it rings it answers; with the wired
 * headset plugged in, pressed during the talk it hangs up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class, shadows = {ChatCallTest.SystemMediaSessions.class, MediaButtonsTest.SystemMediaButtons.class})
public class MediaButtonsTest {

    // Runs once after every test in the class; the null check covers a run in which no stub server
    // was started.
    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void theHeadsetButtonAnswersTheRingingCallAndHangsUpTheTalk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permissions are granted before the call so that the call's audio setup is not
        // refused.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE);
        // This binder's service is the one that press and the shadow below read the media session
        // from.
        ChatCallTest.mediaService = SignedInApplication.mediaSessionBinder(Robolectric.buildService(MediaSessionService.class).create().get());
        MainActivity main = SignedInApplication.mainScreen();
        ClientConnector alice = SignedInApplication.alice();
        ClientConnector bob = SignedInApplication.signIn("bob");
        SignedInApplication.waitFor("alice among bob's contacts", () -> bob.getContact("alice") != null);
        bob.makeCall(bob.getContact("alice"));
        SignedInApplication.waitOnMain("alice's phone ringing", () -> busyLine(alice) != null && busyLine(alice).getState() == 2);

        // While alice's phone rings, the hook key answers, and both ends reach state 3.
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        SignedInApplication.waitOnMain("alice and bob talking", () -> busyLine(alice).getState() == 3 && busyLine(bob).getState() == 3);

        // A sticky broadcast stays available to receivers registered later; the next wait ensures
        // the plugged state is in place before the second press, which then hangs up instead of
        // answering.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        SignedInApplication.waitOnMain("the headset plugged", () -> ClientSingleton.getClassSingleton().isHeadsetConnected());
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        SignedInApplication.waitOnMain("the call ended", () -> busyLine(alice) == null && busyLine(bob) == null);
    }

    /**
     * The keys during alice's talk with bob: NEXT mutes the microphone, PREVIOUS turns the
     * speaker on, a wired headset plugged in turns it off again, FAST_FORWARD holds the call and
     * takes it back, STOP hangs up.
     */
    @Test
    @Config(instrumentedPackages = "fresh.sandbox.mediabuttons.talk")
    public void theKeysDuringATalkMuteSwitchTheSpeakerHoldAndHangUp() throws Exception {
        // talkWith gives alice already talking with the one other user, whose connector is
        // others[0].
        CallTransferTest.Talk t = CallTransferTest.talkWith("bob");
        ClientSingleton app = ClientSingleton.getClassSingleton();
        ClientConnector bob = t.others[0];

        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        SignedInApplication.waitOnMain("the microphone muted", app::isMicrophoneMute);
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        SignedInApplication.waitOnMain("the speaker on", app::isSpeakerphoneOn);
        // With the speaker on, plugging a wired headset is expected to turn it off without any
        // key.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        SignedInApplication.waitOnMain("the speaker off for the headset", () -> !app.isSpeakerphoneOn());

        // FAST_FORWARD toggles hold: the first press moves alice's line to 4 and the second brings
        // it back to 3.
        press(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        SignedInApplication.waitOnMain("the call held", () -> busyLine(t.alice).getState() == 4);
        press(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        SignedInApplication.waitOnMain("the call taken back", () -> busyLine(t.alice).getState() == 3);

        press(KeyEvent.KEYCODE_MEDIA_STOP);
        SignedInApplication.waitOnMain("the call ended", () -> busyLine(t.alice) == null && busyLine(bob) == null);
    }

    /** With no call a media button does nothing: nothing is muted, nobody is called. */
    @Test
    @Config(instrumentedPackages = "fresh.sandbox.mediabuttons.nocall")
    public void aMediaButtonWithNoCallDoesNothing() throws Exception {
        // Only the media service and alice are set up, so the presses meet no call and no contact
        // to ring.
        ChatCallTest.mediaService = SignedInApplication.mediaSessionBinder(Robolectric.buildService(MediaSessionService.class).create().get());
        SignedInApplication.mainScreen();
        ClientConnector alice = SignedInApplication.alice();

        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        // The condition is already true, so this wait passes at once before the assertions read
        // the state.
        SignedInApplication.waitOnMain("the presses handled", () -> true);
        assertFalse(ClientSingleton.getClassSingleton().isMicrophoneMute());
        assertNull(busyLine(alice));
    }

    /** A press of a media button, as the system hands it to the app's media-button receiver and service. */
    static void press(int keyCode) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // The system sends a press as a down event and then an up event, each through its own
        // broadcast and service start.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            while (shadowOf(app).getNextStartedService() != null) ;
            // setPackage limits the broadcast to the app's own receivers.
            app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName())
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
            // A one-element array lets the lambda store the intent it finds.
            Intent[] started = new Intent[1];
            // the receiver starts the media-session service with the key, which the host hands on
            SignedInApplication.waitOnMain("the media button's service start", () -> {
                // Scans the queued starts until it finds one that carries a key event, skipping
                // any other service start.
                for (Intent next; started[0] == null && (next = shadowOf(app).getNextStartedService()) != null; )
                    if (next.hasExtra(Intent.EXTRA_KEY_EVENT)) started[0] = next;
                return started[0] != null;
            });
            // The key must arrive at MediaSessionService and at no other service.
            assertEquals(MediaSessionService.class.getName(), started[0].getComponent().getClassName());
            // The host does not run the started service, so the intent is passed by hand, with
            // flags 0 and start id 1.
            ChatCallTest.mediaService.onStartCommand(started[0], 0, 1);
        }
    }
    /**
     * The system's media sessions: a key a controller dispatches reaches the callback of the
     * session it controls (the call's one session), on the main looper.
     */
    @Implements(MediaController.class)
    public static class SystemMediaButtons {
        @Implementation
        protected boolean dispatchMediaButtonEvent(KeyEvent key) throws Exception {
            // The service's session is a private field, read by reflection from the shared service
            // instance.
            Field field = MediaSessionService.class.getDeclaredField("mediaSession");
            field.setAccessible(true);
            MediaSessionCompat session = (MediaSessionCompat) field.get(ChatCallTest.mediaService);
            // The compat session keeps its callback on its inner implementation object, so that
            // object is read next.
            Field impl = MediaSessionCompat.class.getDeclaredField("mImpl");
            impl.setAccessible(true);
            Object sessionImpl = impl.get(session);
            // getMethod finds only public methods, so the implementation class must expose
            // getCallback publicly.
            Method getCallback = sessionImpl.getClass().getMethod("getCallback");
            getCallback.setAccessible(true);
            MediaSessionCompat.Callback callback = (MediaSessionCompat.Callback) getCallback.invoke(sessionImpl);
            // Returning false reports the key as unhandled when the session has no callback yet.
            if (callback == null) return false;
            // The key is posted rather than called directly, so this returns true before the
            // callback runs; the callback gets the key wrapped in a new ACTION_MEDIA_BUTTON
            // intent.
            new Handler(Looper.getMainLooper()).post(() ->
                    callback.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, key)));
            return true;
        }
    }
}
