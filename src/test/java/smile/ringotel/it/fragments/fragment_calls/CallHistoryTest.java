package smile.ringotel.it.fragments.fragment_calls;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import smile.android.api.callmedia.mediasession.MediaSessionService;
import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;
import smile.cti.client.LineInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.RingotelChatActivity;

/**
 * The calls tab's history: calls alice made to bob, received from him and missed from carol are
 * listed one row per party; the dialer's digits narrow the list; a tap opens the chat; leaving the
 * tab reports the missed call read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
public class CallHistoryTest {

    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void callsMadeReceivedAndMissedAreListedSearchedOpenedAndReportedRead() throws Exception {
        ClientConnector bob = SignedInApplication.signIn("bob");
        ClientConnector carol = SignedInApplication.signIn("carol");
        ClientConnector alice = SignedInApplication.alice();
        history(alice, bob, carol);
        MainActivity main = DialerCallTest.dialer();
        SignedInApplication.waitOnMain("two rows", () -> list(main).getAdapter().getItemCount() == 2);

        RecyclerView list = list(main);
        main.findViewById(R.id.ibHideKeyboard).performClick();
        SignedInApplication.waitOnMain("the rows", () -> names(list).size() == 2);
        assertEquals(List.of("Carol Cooper", "Bob Baker"), names(list));
        TextView missed = list.getChildAt(0).findViewById(R.id.tvMissedCalls);
        assertEquals("1", missed.getText().toString());

        // carol's extension on the dialer narrows the list to her
        main.findViewById(R.id.fabMain).performClick();
        SignedInApplication.waitOnMain("the dialer", () -> main.getNumpadViewLayout().getKeyboard().getVisibility() == View.VISIBLE);
        CallHistoryRecyclerViewAdapter adapter = main.getNumpadViewLayout().getCallHistoryRecyclerViewAdapter();
        // a key pressed while the list is being rebuilt is not searched for (the adapter drops it), so
        // each key waits for the list, as a user's pace does
        for (int key : new int[] {R.id.tv1, R.id.tv110, R.id.tv3}) {
            DialerCallTest.type(main, key);
            SignedInApplication.waitOnMain("the list refreshed", () -> !adapter.isSessionsUpdating);
        }
        SignedInApplication.waitOnMain("the search", () -> list.getAdapter().getItemCount() == 1
                && "Carol Cooper".equals(main.getNumpadViewLayout().getCallHistoryRecyclerViewAdapter().getItem(0).toString()));

        main.findViewById(R.id.ibHideKeyboard).performClick();
        SignedInApplication.waitOnMain("the whole list", () -> names(list).size() == 2);
        list.getChildAt(1).performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(RingotelChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(session(alice, "bob").getSessionId(), chat.getStringExtra("sessionId"));

        // leaving the tab reports carol's missed call and message read on the stub
        String carols = session(alice, "carol").getSessionId();
        assertEquals(1, alice.getSessionInfo(carols).getMissedCallsCount());
        main.findViewById(R.id.tab_session_indicator).performClick();
        SignedInApplication.waitOnMain("the read report", () -> alice.getSessionInfo(carols).getNewMessagesCount() == 0
                && alice.getSessionInfo(carols).getMissedCallsCount() == 0);
        bob.onExit();
        carol.onExit();
    }

    /** A search that matches nobody shows an empty list. */
    @Test
    @Config(instrumentedPackages = "fresh.sandbox.history.nomatch")
    public void aSearchMatchingNobodyShowsNoRows() throws Exception {
        ClientConnector bob = SignedInApplication.signIn("bob");
        ClientConnector carol = SignedInApplication.signIn("carol");
        ClientConnector alice = SignedInApplication.alice();
        history(alice, bob, carol);
        MainActivity main = DialerCallTest.dialer();
        SignedInApplication.waitOnMain("two rows", () -> list(main).getAdapter().getItemCount() == 2);

        DialerCallTest.type(main, R.id.tv9, R.id.tv9);
        SignedInApplication.waitOnMain("the empty search", () -> list(main).getAdapter().getItemCount() == 0);
        bob.onExit();
        carol.onExit();
    }

    /**
     * The action-panel variant of the rows (the adapter made with isCallsFragment=true): a tap opens
     * the panel, its chat button opens the chat and its audio button calls the row's party.
     */
    @Test
    @Config(instrumentedPackages = "fresh.sandbox.history.panel")
    public void theActionPanelOpensTheChatAndCallsTheParty() throws Exception {
        ClientConnector bob = SignedInApplication.signIn("bob");
        ClientConnector carol = SignedInApplication.signIn("carol");
        ClientConnector alice = SignedInApplication.alice();
        history(alice, bob, carol);
        MainActivity main = DialerCallTest.dialer();
        View bobs = panel(main, 1);

        bobs.findViewById(R.id.ibSendSms).performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(session(alice, "bob").getSessionId(), chat.getStringExtra("sessionId"));
        assertEquals(View.GONE, bobs.findViewById(R.id.llActionButtons).getVisibility());

        bobs.performClick();
        bobs.findViewById(R.id.ibAudioCall).performClick();
        LineInfo ringing = DialerCallTest.ringingAt(bob);
        assertEquals("alice", ringing.getContacts().iterator().next().getUserID());
        bob.dropCall(ringing);
        SignedInApplication.waitOnMain("the call over", () -> SignedInApplication.busyLine(alice) == null);
        bob.onExit();
        carol.onExit();
    }

    // ---- steps

    /** The calls tab's list shown with the action-panel rows; the given row tapped, its panel open. */
    static View panel(MainActivity main, int row) throws InterruptedException {
        NumpadFragment tab = main.getNumpadViewLayout();
        CallHistoryRecyclerViewAdapter variant = new CallHistoryRecyclerViewAdapter(tab, true);
        main.findViewById(R.id.ibHideKeyboard).performClick();
        tab.getRecyclerView().setAdapter(variant);
        variant.setCallsItems("");
        SignedInApplication.waitOnMain("the rows", () -> names(tab.getRecyclerView()).size() == 2);
        View item = tab.getRecyclerView().getChildAt(row);
        item.performClick();
        assertEquals(View.VISIBLE, item.findViewById(R.id.llActionButtons).getVisibility());
        return item;
    }

    /** Alice calls bob, bob calls her back (both answered), carol calls and gives up. */
    static void history(ClientConnector alice, ClientConnector bob, ClientConnector carol) throws Exception {
        // a call binds the media-session service, whose binder the host gives
        SignedInApplication.mediaSessionBinder(org.robolectric.Robolectric.buildService(MediaSessionService.class).create().get());
        alice.makeCall(alice.getContact("bob"));
        talk(bob, alice);
        bob.makeCall(bob.getContact("alice"));
        talk(alice, bob);
        carol.makeCall(carol.getContact("alice"));
        DialerCallTest.ringingAt(alice);
        SignedInApplication.waitFor("carol's call id", () -> SignedInApplication.busyLine(carol).getCallId() != null);
        carol.dropCall(SignedInApplication.busyLine(carol));
        SignedInApplication.waitOnMain("carol gave up", () -> SignedInApplication.busyLine(alice) == null);
        // and writes to ask for a call back
        SignedInApplication.waitFor("carol's call in her history", () -> session(carol, "alice") != null);
        carol.sendMessage("call me back", session(carol, "alice"));
        SignedInApplication.waitFor("two parties", () -> alice.getCalls("").size() == 2
                && session(alice, "carol") != null && session(alice, "carol").getNewMessagesCount() == 1);
    }

    /** The called side answers, then hangs up. */
    private static void talk(ClientConnector called, ClientConnector caller) throws Exception {
        LineInfo line = DialerCallTest.ringingAt(called);
        called.answerCall(line, false);
        SignedInApplication.waitOnMain("talking", () -> SignedInApplication.busyLine(caller) != null && SignedInApplication.busyLine(caller).getState() >= 3);
        called.dropCall(SignedInApplication.busyLine(called));
        SignedInApplication.waitOnMain("the call over", () -> SignedInApplication.busyLine(called) == null && SignedInApplication.busyLine(caller) == null);
    }

    static RecyclerView list(MainActivity main) {
        return main.getNumpadViewLayout().getRecyclerView();
    }

    static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tvCallNumber)).getText().toString());
        return names;
    }

    static SessionInfo session(ClientConnector alice, String user) {
        for (SessionInfo s : alice.getCalls(""))
            if (s.getParties().size() == 1 && user.equals(((smile.cti.client.ContactInfo) s.getParties().get(0)).getUserID())) return s;
        return null;
    }
}
