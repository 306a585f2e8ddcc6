/*
 * Places a call from alice's app to bob, a second client signed in to the same test server, and
 * checks both the app's layouts and bob's line. Each test signs bob in, dials through callBob, and
 * gets bob's ringing line from DialerCallTest.ringingAt. Each then acts either on the app's
 * buttons or on bob's client. Every check of state that arrives later goes through
 * SignedInApplication.waitOnMain, which polls a condition under a description. The shared server
 * is stopped once, after all tests of the class.
 */
package smile.android.api.audio.call.layouts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.view.View;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import smile.android.api.callmedia.mediasession.MediaSessionService;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;
import smile.cti.client.LineInfo;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_calls.DialerCallTest;
import smile.ringotel.it.sessions.chat.ChatCallTest;

/**
 * The outgoing-call screen: it shows while bob's phone rings, its speaker button toggles the
 * speaker, and hanging up ends the call at bob too and brings the main screen back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class, shadows = ChatCallTest.SystemMediaSessions.class)
public class OutgoingCallScreenTest {

    @AfterClass
    public static void stopServer() {
        // The server field stays null when no test got as far as starting it, so the guard keeps
        // teardown from throwing.
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void speakerTogglesAndHangingUpEndsTheCallAtBob() throws Exception {
        ClientConnector bob = SignedInApplication.signIn("bob");
        MainActivity main = callBob();
        LineInfo ringing = DialerCallTest.ringingAt(bob);
        View screen = main.findViewById(R.id.llCallLayout);
        // Both the call layout and its speaker button must be on screen before the button is
        // clicked in the next step.
        SignedInApplication.waitOnMain("the outgoing-call screen", () -> screen.getVisibility() == View.VISIBLE
                && screen.findViewById(R.id.btOutSpeaker) != null && screen.findViewById(R.id.btOutSpeaker).isShown());
        // While the outgoing-call layout shows, the main layout must be hidden, not merely
        // covered.
        assertEquals(View.GONE, main.findViewById(R.id.llMainActivityLayout).getVisibility());

        // The starting speaker state is read rather than assumed, so the two clicks are checked as
        // a flip and a flip back whatever the default is.
        boolean before = ClientSingleton.getClassSingleton().isSpeakerphoneOn();
        screen.findViewById(R.id.btOutSpeaker).performClick();
        SignedInApplication.waitOnMain("the speaker switched", () -> ClientSingleton.getClassSingleton().isSpeakerphoneOn() != before);
        screen.findViewById(R.id.btOutSpeaker).performClick();
        SignedInApplication.waitOnMain("the speaker switched back", () -> ClientSingleton.getClassSingleton().isSpeakerphoneOn() == before);
        // Toggling the speaker must not touch the call: bob's line is still in state 2, the state
        // this class waits on as ringing.
        assertEquals(2, ringing.getState());

        screen.findViewById(R.id.btOutReject).performClick();
        // The reject is checked at bob's end first, where a null busy line means his call is gone,
        // and then in the app's layouts.
        SignedInApplication.waitOnMain("the call ended at bob", () -> SignedInApplication.busyLine(bob) == null);
        SignedInApplication.waitOnMain("the main screen back", () -> main.findViewById(R.id.llMainActivityLayout).getVisibility() == View.VISIBLE
                && screen.getVisibility() != View.VISIBLE);
        // Alice's own client must also hold no busy line, so the reject cleared both ends.
        assertNull(SignedInApplication.busyLine(SignedInApplication.alice()));
        bob.onExit();
    }

    /** bob declines while it rings: the outgoing-call screen goes and the main screen returns. */
    @Test
    @Config(instrumentedPackages = "fresh.sandbox.outgoing.declined")
    public void bobDecliningClosesTheScreen() throws Exception {
        ClientConnector bob = SignedInApplication.signIn("bob");
        MainActivity main = callBob();
        LineInfo ringing = DialerCallTest.ringingAt(bob);
        View screen = main.findViewById(R.id.llCallLayout);
        SignedInApplication.waitOnMain("the outgoing-call screen", () -> screen.getVisibility() == View.VISIBLE);
        // Bob declines from his own client while the line still rings, so the app learns of it
        // only from the server.
        bob.rejectCall(ringing);
        SignedInApplication.waitOnMain("the main screen back", () -> main.findViewById(R.id.llMainActivityLayout).getVisibility() == View.VISIBLE
                && screen.getVisibility() != View.VISIBLE);
        // After the decline the app's singleton reports no active line, an empty Optional.
        assertFalse(ClientSingleton.getClassSingleton().getActiveLine().isPresent());
        bob.onExit();
    }

    /** alice dials bob's extension from her calls tab. */
    private static MainActivity callBob() throws Exception {
        MainActivity main = DialerCallTest.dialer();
        // the system's media sessions reach the service the host created for the call
        ChatCallTest.mediaService = SignedInApplication.mediaSessionBinder(Robolectric.buildService(MediaSessionService.class).create().get());
        // Three dial-pad keys are pressed by view id to enter bob's extension before the call
        // button is tapped.
        DialerCallTest.type(main, R.id.tv1, R.id.tv110, R.id.tv2);
        main.findViewById(R.id.ibCall).performClick();
        return main;
    }
}
