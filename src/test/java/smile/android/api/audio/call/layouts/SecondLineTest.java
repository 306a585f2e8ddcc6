/*
 * Tests call waiting on alice's app while she is already connected to bob.
 * CallTransferTest.talkWith sets up the talk: the main screen, alice's client and the other
 * clients, here bob and then carol. Carol then calls alice. The tests follow line states at both
 * ends through busyLine and the local line helper, and read 3 as talking and 4 as held, as their
 * wait messages say. One test drives the pick-up, pause and hang-up controls. The other has carol
 * give up before the pick-up.
 */
package smile.android.api.audio.call.layouts;

import static org.junit.Assert.assertEquals;
import static smile.android.api.util.diffutils.SignedInApplication.busyLine;
import static smile.android.api.audio.call.layouts.CallTransferTest.talkWith;

import android.view.View;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import smile.android.api.R;
import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;
import smile.cti.client.LineInfo;
import smile.ringotel.it.sessions.chat.ChatCallTest;

/**
 * Call waiting: while alice talks to bob, carol calls; the second line's panel picks her up,
 * switches between the two calls and hangs up hers, and bob's call goes on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class, shadows = ChatCallTest.SystemMediaSessions.class)
public class SecondLineTest {

    @AfterClass
    public static void stopServer() {
        // The server is null when no test started it, so teardown only stops one that exists.
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void carolPickedUpSwitchedToAndHungUpWhileBobWaits() throws Exception {
        // The clients in others follow the order of the names passed, so index 0 is bob and index
        // 1 is carol.
        CallTransferTest.Talk t = talkWith("bob", "carol");
        ClientConnector bob = t.others[0], carol = t.others[1];
        carol.makeCall(carol.getContact("alice"));
        View pickUp = t.main.findViewById(R.id.llPickUp);
        TextView caller = t.main.findViewById(R.id.tvSubscriberName);
        // The wait needs carol's name in the caller field and the pick-up control shown, so the
        // click that follows lands on a visible view.
        SignedInApplication.waitOnMain("carol waiting on the second line", () -> caller.getText().toString().startsWith("Carol") && pickUp.isShown());

        pickUp.performClick();
        // Picking carol up puts bob on hold: carol's end and alice's line to carol must reach 3
        // while alice's line to bob reaches 4.
        SignedInApplication.waitOnMain("carol talking, bob held", () -> busyLine(carol).getState() == 3 && line(t.alice, "carol").getState() == 3
                && line(t.alice, "bob").getState() == 4);

        // the first line's pause button switches back to bob and holds carol
        t.main.findViewById(R.id.ivPause).performClick();
        // The first line's pause button swaps the two calls, so the states of the bob and carol
        // lines trade places.
        SignedInApplication.waitOnMain("bob talking, carol held", () -> line(t.alice, "bob").getState() == 3 && line(t.alice, "carol").getState() == 4);

        t.main.findViewById(R.id.llHangUp).performClick();
        // Hanging up ends carol's call only: her client holds no busy line, alice has no line to
        // her, and bob's line is back in state 3.
        SignedInApplication.waitOnMain("carol gone, bob back", () -> busyLine(carol) == null && line(t.alice, "carol") == null
                && line(t.alice, "bob").getState() == 3);
        // Bob's own end is checked too, so the hold and resume left his side connected.
        assertEquals(3, busyLine(bob).getState());
    }

    @Test
    @Config(instrumentedPackages = "fresh.sandbox.secondline.gone")
    public void carolGivingUpBeforeThePickUpLeavesBobsCall() throws Exception {
        CallTransferTest.Talk t = talkWith("bob", "carol");
        ClientConnector carol = t.others[1];
        carol.makeCall(carol.getContact("alice"));
        TextView caller = t.main.findViewById(R.id.tvSubscriberName);
        SignedInApplication.waitOnMain("carol waiting on the second line", () -> caller.getText().toString().startsWith("Carol"));

        // Carol drops her own line before alice answers, so the app learns of it only from the
        // server.
        carol.dropCall(busyLine(carol));
        View panel = t.main.findViewById(R.id.llSmallSecondLine);
        SignedInApplication.waitOnMain("the second line's panel gone", () -> panel.getVisibility() == View.GONE && line(t.alice, "carol") == null);
        // Bob's call must stay connected after the waiting call goes away.
        assertEquals(3, line(t.alice, "bob").getState());
        assertEquals(View.VISIBLE, t.main.findViewById(R.id.iv203).getVisibility());
    }

    /** Alice's busy line with the user. */
    private static LineInfo line(ClientConnector alice, String user) {
        // Only lines whose state is not 0 and that have a contact count, matched on their first
        // contact's user id. It returns null when none matches, and the waits use that null as the
        // sign that a line has ended.
        for (LineInfo line : alice.getLines())
            if (line.getState() != 0 && !line.getContacts().isEmpty() && user.equals(line.getContacts().iterator().next().getUserID())) return line;
        return null;
    }
}
