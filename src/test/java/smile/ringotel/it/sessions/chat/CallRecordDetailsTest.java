/*
 * Tests the details dialog of a call record in the signed-in app's chat with bob. Each test signs
 * in bob and a second alice connector and makes two calls from that second alice to bob, so each
 * chat holds two call records. The first test records the second call, picks a subject from the
 * server's list, plays and stops the recording, saves a subject and comment, and reopens the
 * record. The second test starts from values bob set on the older record and checks that clearing
 * the subject still saves the comment. Rows are found through the adapter's call positions, newest
 * first.
 */
package smile.ringotel.it.sessions.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smile.ringotel.it.sessions.chat.ChatSteps.adapter;
import static smile.android.api.util.diffutils.SignedInApplication.busyLine;
import static smile.android.api.util.diffutils.SignedInApplication.mediaSessionBinder;
import static smile.ringotel.it.sessions.chat.ChatSteps.open;
import static smile.ringotel.it.sessions.chat.ChatSteps.rowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import smile.android.api.callmedia.mediasession.MediaSessionService;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.chatfragment.ChatListViewAdapterR;
import smile.ringotel.it.sessions.chat.details.RecordDetailsActivity;

/**
 * The details of a call record in alice's chat with bob: the subject picked from the server's
 * list, a comment, OK saves both on the server, and the recording plays and stops.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
public class CallRecordDetailsTest {

    @AfterClass
    public static void stopServer() {
        // Stops the server only if SignedInApplication has set one.
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void aSubjectAndCommentAreSavedOnTheServerAndTheRecordingPlaysAndStops() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // alice() is the app's own connector, whose chat is on screen; the two signIn calls add
        // bob and a second connector for alice.
        ClientConnector alice = SignedInApplication.alice();
        ClientConnector bob = SignedInApplication.signIn("bob");
        ClientConnector alicePhone = SignedInApplication.signIn("alice");
        // Both sides must see each other as contacts before a call can be placed through
        // getContact.
        SignedInApplication.waitFor("both signed in", () -> bob.getContact("alice") != null && alicePhone.getContact("bob") != null);
        call(alicePhone, bob, false);
        // The unrecorded call is made first, so the recorded one is the newest record: row 0 holds
        // it and row 1 holds the plain call.
        MessageInfo recorded = call(alicePhone, bob, true);
        // the recording is played as the host's media player would: 2 s of it
        List<DataSource> played = new ArrayList<>();
        // Every data source the player is given answers as 2000 ms long with no preparation delay;
        // each source is added to played, so the wait at 435 can tell that playback was requested.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(2000, 0);
        });

        RingotelChatActivity chat = chat(recorded.getSessionId());
        View plain = row(chat, 1);
        assertEquals(View.GONE, plain.findViewById(R.id.llCallRecord).getVisibility());
        View row = row(chat, 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.llCallRecord).getVisibility());
        row.findViewById(R.id.tvShowDetails).performClick();
        // The details screen is a dialog, so it is taken as the latest shown dialog rather than a
        // started activity.
        RecordDetailsActivity details = (RecordDetailsActivity) ShadowDialog.getLatestDialog();
        assertTrue(details.isShowing());
        assertEquals("bob", ((TextView) details.findViewById(R.id.tvCallNumber)).getText().toString());

        // the subjects offered are the server's for calls with users
        details.findViewById(R.id.ivArrowDown).performClick();
        // The popup menu is a private field of the dialog and is read by reflection.
        androidx.appcompat.widget.PopupMenu subjects = subjectMenu(details);
        // The server offers two subjects, with "Support" first, so item 1 is the one that fills
        // the subject field at 429.
        assertEquals(2, subjects.getMenu().size());
        assertEquals("Support", subjects.getMenu().getItem(0).getTitle().toString());
        ((androidx.appcompat.view.menu.MenuBuilder) subjects.getMenu()).performItemAction(subjects.getMenu().getItem(1), 0);
        assertEquals("Sales", ((EditText) details.findViewById(R.id.etSubject)).getText().toString());

        // play: the recording comes from the server and plays; a second tap stops it
        TextView current = details.findViewById(R.id.tvCurrent);
        String start = current.getText().toString();
        details.findViewById(R.id.ivPlayStop).performClick();
        // Playback is shown as started once a source has reached the player and the position text
        // has moved on from its value before the tap.
        SignedInApplication.waitOnMain("the recording playing", () -> !played.isEmpty() && !start.equals(current.getText().toString()));
        details.findViewById(R.id.ivPlayStop).performClick();
        String stopped = current.getText().toString();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // The clock is advanced one second after the stop; an unchanged position shows that
        // progress updates have stopped.
        assertEquals(stopped, current.getText().toString());

        ((EditText) details.findViewById(R.id.etComments)).setText("wants a quote");
        details.findViewById(R.id.ivOk).performClick();
        SignedInApplication.waitOnMain("the dialog closed", () -> !details.isShowing());
        // Reading bob's copy of the call proves the values went through the server, not only into
        // the app's local record.
        SignedInApplication.waitFor("saved on the server, as bob sees it", () -> "Sales".equals(lastCall(bob).getActivity().getSubject())
                && "wants a quote".equals(lastCall(bob).getActivity().getComment()));

        // read back: the record opened again shows them
        SignedInApplication.waitOnMain("the record updated in the chat", () -> "Sales".equals(alice.getSessionInfo(recorded.getSessionId()).getLastCall().getActivity().getSubject()));
        row(chat, 0).findViewById(R.id.tvShowDetails).performClick();
        RecordDetailsActivity again = (RecordDetailsActivity) ShadowDialog.getLatestDialog();
        // A new dialog is built for the second tap, so the values it shows come from the updated
        // record and not from the old dialog's fields.
        assertNotEquals(details, again);
        assertEquals("Sales", ((EditText) again.findViewById(R.id.etSubject)).getText().toString());
        assertEquals("wants a quote", ((EditText) again.findViewById(R.id.etComments)).getText().toString());
    }

    @Test
    @Config(instrumentedPackages = "fresh.sandbox.callrecord.nosubject")
    public void aCommentWithoutASubjectIsKept() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        ClientConnector alice = SignedInApplication.alice();
        ClientConnector bob = SignedInApplication.signIn("bob");
        ClientConnector alicePhone = SignedInApplication.signIn("alice");
        SignedInApplication.waitFor("both signed in", () -> bob.getContact("alice") != null && alicePhone.getContact("bob") != null);
        // Only the first call is kept, and it is the older one, so it is row 1 in the chat.
        MessageInfo first = call(alicePhone, bob, false);
        call(alicePhone, bob, false);
        // bob gave the first call a subject and comment
        SignedInApplication.waitFor("the record at bob", () -> messageAt(bob, first.getId()) != null);
        smile.cti.client.Activity given = messageAt(bob, first.getId()).getActivity();
        given.setSubject("Support");
        given.setComment("old note");
        // Bob sets the subject and comment through the server, so alice's copy gets them the same
        // way.
        bob.updateActivity(given);

        RingotelChatActivity chat = chat(first.getSessionId());
        // The dialog reads the record's current values, so the test waits until alice's copy
        // carries bob's subject before opening it.
        SignedInApplication.waitOnMain("the subject at alice", () -> "Support".equals(alice.getSessionInfo(first.getSessionId()).getMessage(first.getId()).getActivity().getSubject()));
        row(chat, 1).findViewById(R.id.tvShowDetails).performClick();
        RecordDetailsActivity details = (RecordDetailsActivity) ShadowDialog.getLatestDialog();
        assertEquals("old note", ((EditText) details.findViewById(R.id.etComments)).getText().toString());
        // no recording: no player and nothing to share
        assertEquals(View.GONE, details.findViewById(R.id.ivPlayStop).getVisibility());
        // Neither call was recorded, so the dialog hides both the player and the share button.
        assertEquals(View.GONE, details.findViewById(R.id.ivShare).getVisibility());
        ((EditText) details.findViewById(R.id.etSubject)).setText("");
        ((EditText) details.findViewById(R.id.etComments)).setText("new note");
        details.findViewById(R.id.ivOk).performClick();
        SignedInApplication.waitOnMain("the dialog closed", () -> !details.isShowing());
        // without a subject the comment is still kept
        SignedInApplication.waitFor("the subject cleared on the server", () -> "".equals(messageAt(bob, first.getId()).getActivity().getSubject()));
        assertEquals("new note", messageAt(bob, first.getId()).getActivity().getComment());
    }

    // ---- the calls and what the screen shows

    /** A call from alice's other device to bob, answered (and recorded if asked) and ended; its record at alice's app. */
    private static MessageInfo call(ClientConnector from, ClientConnector to, boolean record) throws Exception {
        // This is the app's connector, whose session with bob is the chat under test; the from and
        // to connectors only place and take the call.
        ClientConnector app = ClientSingleton.getClassSingleton().getClientConnector();
        // alice's app follows her calls and binds the media-session service, whose binder the host would give
        mediaSessionBinder(new MediaSessionService());
        SessionInfo atApp = app.getSession(app.getContact("bob"));
        // The count is taken before the call, so the wait at 505 sees the new record and not any
        // record that was already there.
        int before = calls(atApp);
        from.makeCall(from.getContact("bob"));
        SignedInApplication.waitOnMain("ringing at bob", () -> busyLine(to) != null && busyLine(to).getState() == 2);
        to.answerCall(busyLine(to), false);
        SignedInApplication.waitOnMain("connected", () -> busyLine(from) != null && busyLine(from).getState() == 3 && busyLine(to).getState() == 3);
        // Bob turns recording on while the call is connected, before alice's side hangs up.
        if (record) to.setRecordingState(true);
        from.dropCall(busyLine(from));
        SignedInApplication.waitOnMain("the call record at alice's app", () -> calls(atApp) == before + 1);
        return atApp.getLastCall();
    }

    private static int calls(SessionInfo session) {
        int n = 0;
        // getMessages gives plain objects, so each one is cast, and only call-type messages are
        // counted.
        for (Object m : session.getMessages()) if (((MessageInfo) m).getType() == MessageInfo.MESSAGE_TYPE_CALL) n++;
        return n;
    }

    private static MessageInfo lastCall(ClientConnector cc) {
        // Sessions are looked up by alice's contact, so this reads bob's copy of the chat when
        // given bob's connector.
        return withAlice(cc).getLastCall();
    }

    private static MessageInfo messageAt(ClientConnector cc, String id) {
        return withAlice(cc).getMessage(id);
    }

    private static SessionInfo withAlice(ClientConnector cc) {
        try {
            return cc.getSession(cc.getContact("alice"));
        } catch (Exception e) {
            // The checked exception is wrapped so the wait lambdas, which cannot throw, can call
            // this helper.
            throw new IllegalStateException(e);
        }
    }

    private static RingotelChatActivity chat(String sessionId) throws InterruptedException {
        RingotelChatActivity chat = open(sessionId);
        // Both tests make two calls, so the chat is ready once the adapter lists at least two call
        // rows.
        SignedInApplication.waitOnMain("the chat's calls", () -> callPositions(chat).size() >= 2);
        return chat;
    }

    /** The list positions of the call records, newest first. */
    private static List<Integer> callPositions(RingotelChatActivity chat) {
        List<Integer> positions = new ArrayList<>();
        ChatListViewAdapterR adapter = adapter(chat);
        // The adapter can be missing before the list is set up; returning an empty list then keeps
        // the wait at 533 polling.
        if (adapter == null) return positions;
        for (int i = 0; i < adapter.getItemCount(); i++)
            if (adapter.getItem(i) != null && adapter.getItem(i).getType() == MessageInfo.MESSAGE_TYPE_CALL) positions.add(i);
        return positions;
    }

    /** The row of the n-th newest call record, the list scrolled to it. */
    private static View row(RingotelChatActivity chat, int n) throws InterruptedException {
        // The row is matched by identity with the adapter's item at the n-th call position; for
        // example, with calls at positions 2 and 5, n = 1 picks the item at 5.
        return rowOf(chat, "call " + n, m -> m == adapter(chat).getItem(callPositions(chat).get(n)));
    }

    private static androidx.appcompat.widget.PopupMenu subjectMenu(RecordDetailsActivity details) throws Exception {
        // menuSubjects is private to the dialog, so it is made accessible before it is read.
        java.lang.reflect.Field f = RecordDetailsActivity.class.getDeclaredField("menuSubjects");
        f.setAccessible(true);
        return (androidx.appcompat.widget.PopupMenu) f.get(details);
    }
}
