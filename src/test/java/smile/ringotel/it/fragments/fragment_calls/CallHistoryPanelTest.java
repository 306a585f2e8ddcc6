/*
 * Robolectric tests of the calls tab's action panel. Each test signs in peers and opens alice's
 * dialer through DialerCallTest.dialer(). It then creates history by calls from the dialer keys or
 * from the peers' connectors, and waits on line states read through SignedInApplication.busyLine.
 * Next, CallHistoryTest.panel opens a row's panel and the test clicks its buttons. Before each
 * call the app starts or answers, ChatCallTest.mediaService is set again from a newly created
 * MediaSessionService, and the server is stopped once after all tests.
 */
package smile.ringotel.it.fragments.fragment_calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import smile.android.api.audio.call.layouts.IncomingCallTest;
import smile.android.api.callmedia.mediasession.MediaSessionService;
import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;
import smile.cti.client.LineInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.ChatCallTest;

/**
 * The calls tab's action panel beyond chat and audio: its video button rings the party with video,
 * its info button opens the party's profile, its audio button on a number's call history (status
 * -3) calls that number again. Calls that come and go while the tab is open leave no call screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class, shadows = ChatCallTest.SystemMediaSessions.class)
public class CallHistoryPanelTest {

    /**
     * Runs once after every test; the null check skips stop() when no server was set.
     */
    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    /**
     * With the tab open: alice calls bob (answered), bob calls her (answered), carol gives up while
     * it rings; the call screen goes with the last call. Bob's panel then calls him by video and
     * opens his profile.
     */
    @Test
    public void theCallScreenGoesWithTheLastCallAndThePanelCallsByVideoAndOpensTheProfile() throws Exception {
        ClientConnector bob = SignedInApplication.signIn("bob");
        ClientConnector carol = SignedInApplication.signIn("carol");
        ClientConnector alice = SignedInApplication.alice();
        MainActivity main = DialerCallTest.dialer();
        View screen = main.findViewById(R.id.llCallLayout);

        // the system's media sessions reach the service the host created for the call
        ChatCallTest.mediaService = SignedInApplication.mediaSessionBinder(Robolectric.buildService(MediaSessionService.class).create().get());
        // Digits are typed key by key on alice's keypad, and ibCall then dials them; bob answers
        // below without video.
        DialerCallTest.type(main, R.id.tv1, R.id.tv110, R.id.tv2);
        main.findViewById(R.id.ibCall).performClick();
        bob.answerCall(DialerCallTest.ringingAt(bob), false);
        // The wait labelled talking polls until alice's busy line exists and has state 3, and only
        // then does bob hang up.
        SignedInApplication.waitOnMain("talking", () -> SignedInApplication.busyLine(alice) != null && SignedInApplication.busyLine(alice).getState() == 3);
        bob.dropCall(SignedInApplication.busyLine(bob));
        // Each call must leave the call layout hidden before the next one begins, which is the
        // point this test makes about calls coming and going.
        SignedInApplication.waitOnMain("the first screen gone", () -> screen.getVisibility() != View.VISIBLE);

        bob.makeCall(bob.getContact("alice"));
        IncomingCallTest.ring(main, 1);
        main.findViewById(R.id.btAccept).performClick();
        SignedInApplication.waitOnMain("talking", () -> SignedInApplication.busyLine(bob) != null && SignedInApplication.busyLine(bob).getState() == 3);
        bob.dropCall(SignedInApplication.busyLine(bob));
        SignedInApplication.waitOnMain("the second screen gone", () -> screen.getVisibility() != View.VISIBLE);

        carol.makeCall(carol.getContact("alice"));
        IncomingCallTest.ring(main, 2);
        SignedInApplication.waitFor("carol's call id", () -> SignedInApplication.busyLine(carol).getCallId() != null);
        carol.dropCall(SignedInApplication.busyLine(carol));
        // Three conditions together mark the end: the call layout is hidden, the main layout is
        // visible again, and alice has no busy line.
        SignedInApplication.waitOnMain("the last screen gone", () -> screen.getVisibility() != View.VISIBLE
                && main.findViewById(R.id.llMainActivityLayout).getVisibility() == View.VISIBLE && SignedInApplication.busyLine(alice) == null);

        // Row 1 is taken as bob's row; its panel is left open for the buttons below.
        View bobs = CallHistoryTest.panel(main, 1);
        bobs.findViewById(R.id.ibInfo).performClick();
        // The started intent is read from the shadow activity; the assertion message shows the
        // actual class name when it fails.
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertTrue(profile.getComponent().getClassName(), profile.getComponent().getClassName().endsWith("UserProfileViewerActivityNew"));

        // The row is tapped again before the next panel button, as CallHistoryTest's panel test
        // does before its audio button.
        bobs.performClick();
        ChatCallTest.mediaService = SignedInApplication.mediaSessionBinder(Robolectric.buildService(MediaSessionService.class).create().get());
        bobs.findViewById(R.id.ibVideoCall).performClick();
        // The line ringing at bob carries the video flag and the caller's contact, and both are
        // checked before bob drops it.
        LineInfo ringing = DialerCallTest.ringingAt(bob);
        assertTrue("bob is asked for video", ringing.isVideoEnabled());
        assertEquals("alice", ringing.getContacts().iterator().next().getUserID());
        bob.dropCall(ringing);
        SignedInApplication.waitOnMain("the call over", () -> SignedInApplication.busyLine(alice) == null);
        // The peers are signed out at the end of the test, since the server itself is stopped only
        // after the class.
        bob.onExit();
        carol.onExit();
    }

    /**
     * A call to a number that is no user (status -3 history, its last call outgoing): the panel's
     * audio button calls that number again, beside bob's row; its info button opens no profile.
     */
    @Test
    @Config(instrumentedPackages = "fresh.sandbox.history.number")
    public void theAudioButtonOfANumbersHistoryCallsTheNumberAgain() throws Exception {
        ClientConnector bob = SignedInApplication.signIn("bob");
        ClientConnector alice = SignedInApplication.alice();
        MainActivity main = DialerCallTest.dialer();
        ChatCallTest.mediaService = SignedInApplication.mediaSessionBinder(Robolectric.buildService(MediaSessionService.class).create().get());
        DialerCallTest.type(main, R.id.tv1, R.id.tv110, R.id.tv2);
        main.findViewById(R.id.ibCall).performClick();
        LineInfo ringing = DialerCallTest.ringingAt(bob);
        // Bob rejects only once alice's outgoing-call screen is shown, so that the history records
        // an outgoing call.
        SignedInApplication.waitOnMain("the outgoing-call screen", () -> main.findViewById(R.id.llCallLayout).getVisibility() == View.VISIBLE);
        bob.rejectCall(ringing);
        SignedInApplication.waitOnMain("the call over", () -> SignedInApplication.busyLine(alice) == null
                && main.findViewById(R.id.llCallLayout).getVisibility() != View.VISIBLE);

        // fabMain brings the keypad back after the first call; typing waits until it is visible.
        main.findViewById(R.id.fabMain).performClick();
        SignedInApplication.waitOnMain("the dialer", () -> main.getNumpadViewLayout().getKeyboard().getVisibility() == View.VISIBLE);
        ChatCallTest.mediaService = SignedInApplication.mediaSessionBinder(Robolectric.buildService(MediaSessionService.class).create().get());
        DialerCallTest.type(main, R.id.tv5, R.id.tv5, R.id.tv5, R.id.tv1);
        main.findViewById(R.id.ibCall).performClick();
        SessionInfo[] number = new SessionInfo[1];
        SignedInApplication.waitOnMain("the number's history", () -> {
            // Each pass keeps the last session with status -3 and a last message, and the wait
            // also requires that alice has no call in progress.
            for (SessionInfo s : alice.getCalls("")) if (s.getStatus() == -3 && s.getLastMessage() != null) number[0] = s;
            return number[0] != null && SignedInApplication.busyLine(alice) == null;
        });
        assertEquals("5551", number[0].getLastMessage().getCallPartyNumber());
        // The first call's message id is saved so that the later wait can tell a new call from it
        // by a changed last-message id.
        String first = number[0].getLastMessage().getId();

        View row = CallHistoryTest.panel(main, 0);
        ChatCallTest.mediaService = SignedInApplication.mediaSessionBinder(Robolectric.buildService(MediaSessionService.class).create().get());
        row.findViewById(R.id.ibAudioCall).performClick();
        // The session is looked up again by id on each poll, and the new last message must still
        // be to 5551.
        SignedInApplication.waitOnMain("a second call to the number", () -> !first.equals(alice.getSessionInfo(number[0].getSessionId()).getLastMessage().getId())
                && "5551".equals(alice.getSessionInfo(number[0].getSessionId()).getLastMessage().getCallPartyNumber()));
        // Bob has no busy line, so the panel's call went to the number and not to bob.
        assertEquals(null, SignedInApplication.busyLine(bob));

        // a number has no profile: its info button opens nothing
        while (shadowOf(main).getNextStartedActivity() != null) { }
        row.performClick();
        row.findViewById(R.id.ibInfo).performClick();
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        bob.onExit();
    }
}
