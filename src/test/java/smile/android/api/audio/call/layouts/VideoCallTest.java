/*
 * Places a video call from alice's chat with bob and follows it at both ends. chatWithBob reaches
 * the chat the way a user does. Bob sends alice a message so that the chat shows up in her
 * sessions tab, main is made to open it, and the chat activity is built from the intent main
 * fired. videoCallFromChat grants the permissions, taps the chat's video button and hands the
 * chat's result back to main by hand. It steps both activity controllers in the order the system
 * would and then waits for bob's line to ring. The video window is detected by the window's
 * keep-screen-on flag.
 */
package smile.android.api.audio.call.layouts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smile.android.api.util.diffutils.SignedInApplication.busyLine;

import android.Manifest;
import java.util.Arrays;

import android.content.Intent;
import android.view.WindowManager;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import smile.android.api.callmedia.mediasession.MediaSessionService;
import smile.android.api.util.diffutils.SessionInfoObject;
import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;
import smile.cti.client.LineInfo;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.ChatCallTest;
import smile.ringotel.it.sessions.chat.RingotelChatActivity;

/**
 * A video call from alice's chat with bob: the chat's video button places it, bob's line rings
 * with video asked for, and once he answers with video alice's video window shows; it goes when
 * the call ends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class, shadows = ChatCallTest.SystemMediaSessions.class)
public class VideoCallTest {

    @AfterClass
    public static void stopServer() {
        // The server is null when no test started it, so teardown only stops one that exists.
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void bobAnswersWithVideoAndAlicesVideoWindowShowsTillTheEnd() throws Exception {
        ClientConnector bob = SignedInApplication.signIn("bob");
        MainActivity main = videoCallFromChat(bob);
        LineInfo ringing = busyLine(bob);
        // The line ringing at bob carries the video request that alice's chat button made.
        assertTrue("bob is asked for video", ringing.isVideoEnabled());

        // The second argument true answers with video; an audio-only answer passes false.
        bob.answerCall(ringing, true);
        SignedInApplication.waitOnMain("alice's video window", () -> videoWindowShown(main));
        assertTrue(busyLine(bob).isVideoEnabled());

        ClientConnector alice = SignedInApplication.alice();
        bob.dropCall(busyLine(bob));
        // Bob hangs up from his end, and the wait needs both the keep-screen-on flag cleared and
        // alice's client free of busy lines.
        SignedInApplication.waitOnMain("the video window gone", () -> !videoWindowShown(main) && busyLine(alice) == null);
    }

    @Test
    @Config(instrumentedPackages = "fresh.sandbox.videocall.nocamera")
    public void withoutTheCameraTheVideoButtonAsksForItAndPlacesNoCall() throws Exception {
        ClientConnector bob = SignedInApplication.signIn("bob");
        // Audio and phone permissions are granted and the camera denied, so the camera is the only
        // thing missing when the button is tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        Chat c = chatWithBob(bob);

        RingotelChatActivity chat = c.chat.get();
        chat.findViewById(R.id.ivVideoCall).performClick();
        // The tap must have raised a permission request that includes the camera.
        assertTrue(Arrays.asList(shadowOf(chat).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));
        // The chat must stay open, since with no call to hand over it has nothing to finish for.
        assertFalse("the chat stays", chat.isFinishing());
        SignedInApplication.waitOnMain("nothing ringing at bob", () -> busyLine(bob) == null);
    }

    // ---- the user's steps

    private static class Chat {
        /**
         * Main's controller is kept so the test can step main through pause, stop, restart and
         * resume around the chat.
         */
        ActivityController<MainActivity> mainController;
        /**
         * The intent main fired to open the chat is kept; it is needed again to deliver the chat's
         * result back to main.
         */
        Intent open;
        ActivityController<RingotelChatActivity> chat;
    }

    /** alice's chat with bob, opened from her chats tab. */
    private static Chat chatWithBob(ClientConnector bob) throws Exception {
        Chat c = new Chat();
        c.mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.mainController.get();
        SignedInApplication.alice();
        // Bob can only message alice once she appears among his contacts.
        SignedInApplication.waitFor("alice among bob's contacts", () -> bob.getContact("alice") != null);
        // Bob's message creates the session, so alice's sessions tab has exactly one entry to wait
        // for.
        bob.sendMessage("video?", bob.getSession(bob.getContact("alice")));
        SignedInApplication.waitOnMain("bob's chat in the tab", () -> main.getSessionLayout() != null
                && main.getSessionLayout().getSessionsAdapter() != null
                && main.getSessionLayout().getSessionsAdapter().getValues().size() == 1);
        // Selecting that only entry, as a tap would, makes main start the chat activity.
        main.onListFragmentInteraction(((SessionInfoObject) main.getSessionLayout().getSessionsAdapter().getValues().get(0)).getSessionInfo());
        c.open = shadowOf(main).getNextStartedActivity();
        // Main is paused before the chat is built and stopped after it, following the order
        // Android uses when a new activity covers another.
        c.mainController.pause();
        c.chat = Robolectric.buildActivity(RingotelChatActivity.class, c.open).setup();
        c.mainController.stop();
        return c;
    }

    /** alice taps the chat's video button; the chat hands the call to the main screen; bob's line rings. */
    private static MainActivity videoCallFromChat(ClientConnector bob) throws Exception {
        // The camera is granted along with audio and phone, so the video button places a call
        // instead of asking for a permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA);
        Chat c = chatWithBob(bob);
        MainActivity main = c.mainController.get();
        c.chat.get().findViewById(R.id.ivVideoCall).performClick();
        // the call binds the media-session service, which the host would create and give the binder of
        ChatCallTest.mediaService = SignedInApplication.mediaSessionBinder(Robolectric.buildService(MediaSessionService.class).create().get());
        // The chat finishes once it has handed off its call.
        assertTrue("the chat closes with its call", c.chat.get().isFinishing());
        c.chat.pause();
        // Activities built by separate controllers do not pass results to each other. The chat's
        // result code and intent are fed to main under the intent that opened the chat, and that
        // result carries the call to main.
        shadowOf(main).receiveResult(c.open, shadowOf(c.chat.get()).getResultCode(), shadowOf(c.chat.get()).getResultIntent());
        // Main is restarted and resumed after the chat has paused, so it is back in front before
        // the chat is torn down.
        c.mainController.restart().resume();
        c.chat.stop().destroy();
        // State 2 at bob is the ringing the summary describes.
        SignedInApplication.waitOnMain("ringing at bob", () -> busyLine(bob) != null && busyLine(bob).getState() == 2);
        return main;
    }

    /** The video window is up: the screen is kept on while a video pane shows. */
    private static boolean videoWindowShown(MainActivity main) {
        // The flag is tested as one bit of the window's flags field, so other window flags do not
        // affect the result.
        return (main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }
}
