/*
 * Two tests drive the call screen's add button while alice is in a call with bob. talkWith and the
 * other picker helpers come from CallTransferTest. addButton picks the button's view id by whether
 * recording is available. The picker activity is built from the intent the call screen started,
 * and returnResult hands its result back to the call screen. The first test picks carol, answers
 * her ring, taps join and then counts alice's lines by state. The second picks nobody and checks
 * only that bob is held. Both tests share the signed-in server, which is stopped once after the
 * class.
 */
package smile.android.api.audio.call.layouts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static smile.android.api.util.diffutils.SignedInApplication.busyLine;
import static smile.android.api.audio.call.layouts.CallTransferTest.pickerRow;
import static smile.android.api.audio.call.layouts.CallTransferTest.returnResult;
import static smile.android.api.audio.call.layouts.CallTransferTest.talkWith;
import static smile.android.api.audio.call.layouts.CallTransferTest.tapInCall;

import android.view.View;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import smile.android.api.R;
import smile.android.api.audio.call.addtoconference.AddToConferenceActivity;
import smile.android.api.client.Constants;
import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;
import smile.cti.client.LineInfo;
import smile.ringotel.it.sessions.chat.ChatCallTest;

/**
 * Adding a participant from the call screen: the add button holds bob and opens the picker in
 * conference mode; the picked person is called on a second line, and join makes one conference
 * of the two calls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class, shadows = ChatCallTest.SystemMediaSessions.class)
public class ConferenceCallTest {

    /**
     * Runs once after every test in the class; the null check covers a run where no test started
     * the server.
     */
    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void addingCarolAndJoiningMakesAConferenceOfAllThree() throws Exception {
        // The others come back in the order asked: index 0 is bob and index 1 is carol.
        CallTransferTest.Talk t = talkWith("bob", "carol");
        ClientConnector bob = t.others[0], carol = t.others[1];

        ShadowActivity.IntentForResult picker = tapInCall(t.main, addButton(t.alice));
        // The extra defaults to false, so a picker started without the conference flag fails here
        // rather than being treated as conference mode.
        assertTrue(picker.intent.getBooleanExtra(Constants.IS_CONFERENCE_MODE, false));
        AddToConferenceActivity screen = Robolectric.buildActivity(AddToConferenceActivity.class, picker.intent).setup().get();
        pickerRow(screen, "carol").performClick();
        screen.findViewById(R.id.fabC).performClick();
        returnResult(t.main, picker, screen);

        // carol can only answer a line that exists, so this waits until her busy line is in state
        // 2, which the message calls rung.
        SignedInApplication.waitFor("carol rung by alice", () -> busyLine(carol) != null && busyLine(carol).getState() == 2);
        carol.answerCall(busyLine(carol), false);
        View join = t.main.findViewById(R.id.llJoin);
        // The join button only works once the second line is up, so the click waits until the view
        // is shown.
        SignedInApplication.waitOnMain("the second line with its join button", () -> join.isShown());
        join.performClick();

        // alice's two lines are the two legs of the one conference
        SignedInApplication.waitOnMain("one conference of three", () -> busyLine(bob).getState() == 5 && busyLine(carol).getState() == 5
                && lines(t.alice, 5) == 2 && lines(t.alice, 0) == t.alice.getLines().size() - 2);
    }

    /**
     * A distinct config value makes Robolectric run this test in a separate sandbox, so static
     * state from the other test is not shared.
     */
    @Test
    @Config(instrumentedPackages = "fresh.sandbox.conference.nobody")
    public void theCallButtonWithNobodyPickedCallsNobody() throws Exception {
        CallTransferTest.Talk t = talkWith("bob", "carol");
        ShadowActivity.IntentForResult picker = tapInCall(t.main, addButton(t.alice));
        AddToConferenceActivity screen = Robolectric.buildActivity(AddToConferenceActivity.class, picker.intent).setup().get();
        // The row is only looked up, never clicked, so the call button below is pressed with
        // nobody picked.
        pickerRow(screen, "carol");
        screen.findViewById(R.id.fabC).performClick();
        returnResult(t.main, picker, screen);

        // Even with nobody picked, the add flow still puts bob on hold (state 4).
        SignedInApplication.waitOnMain("bob held", () -> busyLine(t.alice).getState() == 4);
        // Exactly one of alice's lines is outside state 0, so no second line was opened.
        assertEquals(1, t.alice.getLines().size() - lines(t.alice, 0));
        assertNull(busyLine(t.others[1]));
    }

    /** The add button: on the first page beside record where the server records, else in its place. */
    private static int addButton(ClientConnector alice) {
        // canRecord chooses between the two ids, matching where the layout puts the add button.
        return alice.canRecord() ? R.id.iv212 : R.id.iv202;
    }

    /**
     * Counts the connector's lines in one state; for example, lines with states 5, 5, 0 and 0 give
     * 2 for state 5.
     */
    private static int lines(ClientConnector c, int state) {
        int n = 0;
        for (LineInfo line : c.getLines()) if (line.getState() == state) n++;
        return n;
    }
}
