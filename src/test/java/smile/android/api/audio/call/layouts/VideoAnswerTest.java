package smile.android.api.audio.call.layouts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smile.android.api.util.diffutils.SignedInApplication.busyLine;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import java.util.Arrays;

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
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.ChatCallTest;

/**
 * Video in calls between alice (the app) and bob: answering bob's video call by video, switching a
 * connected audio call to video, and bob answering alice's video call by audio only.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class, shadows = {ChatCallTest.SystemMediaSessions.class, ConnectedCallControlsTest.SystemAudioRoutes.class})
public class VideoAnswerTest {

    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void aliceAnswersBobsVideoCallByVideo() throws Exception {
        MainActivity main = IncomingCallTest.start();
        // the call binds the media-session service, which the host would create and give the binder of
        ChatCallTest.mediaService = SignedInApplication.mediaSessionBinder(Robolectric.buildService(MediaSessionService.class).create().get());
        ClientConnector bob = IncomingCallTest.bob();
        bob.makeVideoCall(bob.getContact("alice"));
        ringWithVideo(main);
        assertTrue("alice is asked for video", IncomingCallTest.aliceLine().isVideoEnabled());

        main.findViewById(R.id.btVideoAccept).performClick();
        SignedInApplication.waitOnMain("both ends connected with video", () -> busyLine(bob) != null && busyLine(bob).getState() == 3
                && busyLine(bob).isVideoEnabled() && IncomingCallTest.aliceLine() != null && IncomingCallTest.aliceLine().getState() == 3);
        SignedInApplication.waitOnMain("alice's video window", () -> videoWindowShown(main));
    }

    @Test
    @Config(instrumentedPackages = "fresh.sandbox.videoanswer.switch")
    public void theVideoButtonOfAConnectedCallTurnsItToVideoAtBothEnds() throws Exception {
        MainActivity main = IncomingCallTest.start();
        // the call binds the media-session service, which the host would create and give the binder of
        ChatCallTest.mediaService = SignedInApplication.mediaSessionBinder(Robolectric.buildService(MediaSessionService.class).create().get());
        ClientConnector bob = connected(main);
        assertFalse(busyLine(bob).isVideoEnabled());
        assertFalse(videoWindowShown(main));

        main.findViewById(R.id.iv113).performClick();
        main.findViewById(R.id.iv211).performClick();
        SignedInApplication.waitOnMain("bob's line asked for video", () -> busyLine(bob).isVideoEnabled());
        SignedInApplication.waitOnMain("alice's video window", () -> videoWindowShown(main));
    }

    @Test
    @Config(instrumentedPackages = "fresh.sandbox.videoanswer.audioonly")
    public void bobAnsweringAlicesVideoCallByAudioLeavesHerWithoutTheVideoWindow() throws Exception {
        MainActivity main = IncomingCallTest.start();
        // the call binds the media-session service, which the host would create and give the binder of
        ChatCallTest.mediaService = SignedInApplication.mediaSessionBinder(Robolectric.buildService(MediaSessionService.class).create().get());
        ClientConnector bob = IncomingCallTest.bob();
        main.makeVideoCall(SignedInApplication.alice().getContact("bob"));
        SignedInApplication.waitOnMain("ringing at bob with video", () -> busyLine(bob) != null && busyLine(bob).getState() == 2 && busyLine(bob).isVideoEnabled());

        bob.answerCall(busyLine(bob), false);
        SignedInApplication.waitOnMain("both ends connected without video", () -> busyLine(bob).getState() == 3
                && IncomingCallTest.aliceLine() != null && IncomingCallTest.aliceLine().getState() == 3 && !IncomingCallTest.aliceLine().isVideoEnabled());
        SignedInApplication.waitOnMain("the call screen", () -> main.findViewById(R.id.iv103) != null && main.findViewById(R.id.iv103).isShown());
        assertFalse("no video window", videoWindowShown(main));
    }

    @Test
    @Config(instrumentedPackages = "fresh.sandbox.videoanswer.nocamera")
    public void withoutTheCameraBothVideoButtonsAskForItAndTheCallStaysAudio() throws Exception {
        MainActivity main = IncomingCallTest.start();
        // the call binds the media-session service, which the host would create and give the binder of
        ChatCallTest.mediaService = SignedInApplication.mediaSessionBinder(Robolectric.buildService(MediaSessionService.class).create().get());
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        ClientConnector bob = IncomingCallTest.bob();
        bob.makeVideoCall(bob.getContact("alice"));
        ringWithVideo(main);

        // the video answer asks for the camera and leaves the call ringing
        main.findViewById(R.id.btVideoAccept).performClick();
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));
        assertEquals(2, IncomingCallTest.aliceLine().getState());

        // answered by audio, the switch to video asks again and bob's line stays audio
        main.findViewById(R.id.btAudioAccept).performClick();
        SignedInApplication.waitOnMain("both ends connected without video", () -> busyLine(bob).getState() == 3 && !busyLine(bob).isVideoEnabled()
                && IncomingCallTest.aliceLine().getState() == 3 && main.findViewById(R.id.iv113) != null && main.findViewById(R.id.iv113).isShown());
        Object asked = shadowOf(main).getLastRequestedPermission();
        main.findViewById(R.id.iv113).performClick();
        main.findViewById(R.id.iv211).performClick();
        assertNotSame("the camera asked for again", asked, shadowOf(main).getLastRequestedPermission());
        assertFalse(busyLine(bob).isVideoEnabled());
        assertFalse(videoWindowShown(main));
    }

    // ---- the user's steps

    /** Alice's app rings with video: no telecom for a video line, the media-session service shows the incoming screen. */
    private static void ringWithVideo(MainActivity main) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the host starts the media-session service that the call bound
        Intent[] started = new Intent[1];
        SignedInApplication.waitOnMain("the media-session service started", () -> {
            for (Intent next; started[0] == null && (next = shadowOf(app).getNextStartedService()) != null; )
                if (MediaSessionService.class.getName().equals(next.getComponent().getClassName())) started[0] = next;
            return started[0] != null;
        });
        ChatCallTest.mediaService.onStartCommand(started[0], 0, 1);
        SignedInApplication.waitOnMain("the incoming video screen", () -> main.findViewById(R.id.btVideoAccept) != null && main.findViewById(R.id.btVideoAccept).isShown());
    }

    private static ClientConnector connected(MainActivity main) throws Exception {
        ClientConnector bob = IncomingCallTest.bob();
        bob.makeCall(bob.getContact("alice"));
        IncomingCallTest.ring(main, 1);
        main.findViewById(R.id.btAccept).performClick();
        SignedInApplication.waitOnMain("both ends connected", () -> busyLine(bob) != null && busyLine(bob).getState() == 3
                && IncomingCallTest.aliceLine() != null && IncomingCallTest.aliceLine().getState() == 3
                && main.findViewById(R.id.iv113) != null && main.findViewById(R.id.iv113).isShown());
        return bob;
    }

    /** The video window is up: the screen is kept on while a video pane shows. */
    private static boolean videoWindowShown(MainActivity main) {
        return (main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }
}
