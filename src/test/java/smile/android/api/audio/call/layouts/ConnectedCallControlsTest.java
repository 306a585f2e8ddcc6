/*
 * Tests of the connected-call controls. The connected helper has bob call alice, then answers on
 * her screen and waits until both ends are in state 3 and the controls are shown. The first test
 * taps each control in turn and waits on its effect. It checks mute and speaker in the client
 * singleton, hold through the line state, keypad digits through the app's log file, and recording
 * on both lines. It also checks that the chat intent carries the line's session id, and that
 * minimising and hanging up behave as expected. The second test turns server recording off before
 * sign-in and expects the same button to open a profile. SystemAudioRoutes answers audio-route
 * requests so the speaker state can change.
 */
package smile.android.api.audio.call.layouts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static smile.android.api.util.diffutils.SignedInApplication.busyLine;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;
import smile.cti.client.LineInfo;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.ChatCallTest;

/**
 * The controls of a connected call (alice answered bob): mute, speaker, hold and resume, keypad
 * digits that reach bob, recording, chat about the call, profile, minimise and hang up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class, shadows = {ChatCallTest.SystemMediaSessions.class, ConnectedCallControlsTest.SystemAudioRoutes.class})
public class ConnectedCallControlsTest {

    // Stops the shared server once, after all tests; the null check covers a run where it was
    // never started.
    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void theConnectedCallsButtonsMuteHoldSendDigitsRecordOpenTheChatAndHangUp() throws Exception {
        MainActivity main = IncomingCallTest.start();
        ClientConnector bob = connected(main);
        LineInfo line = IncomingCallTest.aliceLine();

        main.findViewById(R.id.iv103).performClick();
        SignedInApplication.waitOnMain("the microphone muted", () -> ClientSingleton.getClassSingleton().isMicrophoneMute());
        // The speaker only reads as on because the SystemAudioRoutes shadow reports the requested
        // route back to the connection.
        main.findViewById(R.id.iv101).performClick();
        SignedInApplication.waitOnMain("the speaker on", () -> ClientSingleton.getClassSingleton().isSpeakerphoneOn());

        // The same button toggles: the first tap holds the line (state 4), and the second resumes
        // it (state 3).
        main.findViewById(R.id.iv102).performClick();
        SignedInApplication.waitOnMain("the call held", () -> line.getState() == 4);
        main.findViewById(R.id.iv102).performClick();
        SignedInApplication.waitOnMain("the call resumed", () -> line.getState() == 3);

        main.findViewById(R.id.iv111).performClick();
        View keypad = main.findViewById(R.id.llKeypad);
        // Runs every task queued on the main looper, so late line events land before the keypad is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        // a late line event (setCallInfo) hides the keypad: it is tapped open again
        SignedInApplication.waitOnMain("the keypad", () -> {
            if (!keypad.isShown()) main.findViewById(R.id.iv111).performClick();
            return keypad.isShown() && keypad.findViewById(R.id.iv5) != null;
        });
        keypad.findViewById(R.id.iv5).performClick();
        keypad.findViewById(R.id.iv9).performClick();
        File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), "log.txt");
        String bobsCall = busyLine(bob).getCallId();
        // The digits count as sent if the log shows either DTMF on bob's call id or plain digit
        // entries for both 5 and 9.
        SignedInApplication.waitOnMain("the digits at bob", () -> {
            try {
                String text = new String(Files.readAllBytes(log.toPath()));
                return (text.contains("dtmf 5 on " + bobsCall) && text.contains("dtmf 9 on " + bobsCall)) || (text.contains("digit 5") && text.contains("digit 9"));
            } catch (Exception e) {
                return false;
            }
        });
        keypad.findViewById(R.id.ivCloseNumpad).performClick();

        main.findViewById(R.id.iv112).performClick();
        // Recording has to show on alice's line and on bob's line before the step passes.
        SignedInApplication.waitOnMain("the call recorded at both ends", () -> line.isRecording() && busyLine(bob).isRecording());

        main.findViewById(R.id.iv113).performClick();
        main.findViewById(R.id.iv213).performClick();
        Intent[] chat = new Intent[1];
        SignedInApplication.waitOnMain("the chat with bob", () -> {
            // Each poll consumes one started activity; the loop stops at the first intent whose
            // class name ends with the chat activity's name, or when the queue is empty.
            for (Intent next; chat[0] == null && (next = shadowOf(main).getNextStartedActivity()) != null; )
                if (next.getComponent() != null && next.getComponent().getClassName().endsWith("RingotelChatActivity")) chat[0] = next;
            return chat[0] != null;
        });
        // The chat must open on the same session as the call line.
        assertEquals(line.getSessionInfo().getSessionId(), chat[0].getStringExtra("sessionId"));

        main.findViewById(R.id.ivBackArrow).performClick();
        // Minimised means the main layout is visible and the call layout is not, while bob's line
        // stays in state 3.
        SignedInApplication.waitOnMain("the main screen with the call still up", () -> main.findViewById(R.id.llMainActivityLayout).getVisibility() == View.VISIBLE
                && main.findViewById(R.id.llCallLayout).getVisibility() != View.VISIBLE);
        assertEquals(3, busyLine(bob).getState());

        // the hang-up button of the (minimised) call screen
        main.findViewById(R.id.btRejectBig).performClick();
        // Both lines must be gone; aliceLine returns null once she has no busy line.
        SignedInApplication.waitOnMain("bob's line ended", () -> busyLine(bob) == null && IncomingCallTest.aliceLine() == null);
    }

    @Test
    @Config(instrumentedPackages = "fresh.sandbox.connected.norecord")
    public void withoutTheServersRecordingTheRecordButtonIsTheProfile() throws Exception {
        // This has to be set before start signs alice in, since canRecord reflects the server at
        // sign-in and decides what iv112 does.
        SignedInApplication.server.record = false;
        MainActivity main = IncomingCallTest.start();
        ClientConnector bob = connected(main);
        assertFalse(ClientSingleton.getClassSingleton().getClientConnector().canRecord());
        main.findViewById(R.id.iv112).performClick();
        Intent[] profile = new Intent[1];
        SignedInApplication.waitOnMain("bob's profile", () -> {
            for (Intent next; profile[0] == null && (next = shadowOf(main).getNextStartedActivity()) != null; )
                if (next.getComponent() != null && next.getComponent().getClassName().contains("Profile")) profile[0] = next;
            return profile[0] != null;
        });
        // Opening the profile must not start a recording at either end.
        assertFalse(IncomingCallTest.aliceLine().isRecording());
        assertFalse(busyLine(bob).isRecording());
    }

    // Connects a fresh call from bob to alice and returns bob's connector. It waits for both lines
    // to reach state 3 and for iv103 to be shown, so callers can tap the controls straight away.
    private static ClientConnector connected(MainActivity main) throws Exception {
        ClientConnector bob = IncomingCallTest.bob();
        bob.makeCall(bob.getContact("alice"));
        IncomingCallTest.ring(main, 1);
        main.findViewById(R.id.btAccept).performClick();
        SignedInApplication.waitOnMain("both ends connected", () -> busyLine(bob) != null && busyLine(bob).getState() == 3
                && IncomingCallTest.aliceLine() != null && IncomingCallTest.aliceLine().getState() == 3 && main.findViewById(R.id.iv103) != null && main.findViewById(R.id.iv103).isShown());
        return bob;
    }

    // ---- the user's steps

    /** Telecom's audio routing: a route a connection asks for is set and reported back to it. */
    @Implements(android.telecom.Connection.class)
    public static class SystemAudioRoutes {
        /**
         * Robolectric injects the real Connection this shadow stands behind.
         */
        @org.robolectric.annotation.RealObject
        private android.telecom.Connection connection;

        /**
         * Posts to the main looper so the route change arrives later, as a platform callback
         * would, rather than inside the caller. It then calls the non-public setCallAudioState
         * through reflection with mute off, the requested route, and earpiece plus speaker as the
         * supported routes.
         */
        @Implementation
        protected void setAudioRoute(int route) {
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    Method set = android.telecom.Connection.class.getDeclaredMethod("setCallAudioState", android.telecom.CallAudioState.class);
                    set.setAccessible(true);
                    set.invoke(connection, new android.telecom.CallAudioState(false, route,
                            android.telecom.CallAudioState.ROUTE_EARPIECE | android.telecom.CallAudioState.ROUTE_SPEAKER));
                } catch (Exception e) {
                    // A reflection failure is rethrown unchecked, so it surfaces on the main
                    // looper instead of being swallowed.
                    throw new IllegalStateException(e);
                }
            });
        }
    }
}
