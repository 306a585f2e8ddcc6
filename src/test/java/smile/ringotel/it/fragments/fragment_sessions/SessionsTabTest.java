/*
 * Drives alice's chats tab on the main screen under Robolectric, while other users signed in
 * through SignedInApplication send her messages so that rows appear. Both tests read the screen
 * through the private helpers at the bottom. names reads the adapter's values, and rowOnScreen
 * either finds a row's view or scrolls the list toward it. row and text build on rowOnScreen
 * inside waitOnMain polls, because the list fills and lays out asynchronously. Started screens are
 * taken from the activity's shadow, and the delete dialog is taken from ShadowAlertDialog.
 */
package smile.ringotel.it.fragments.fragment_sessions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static smile.android.api.util.diffutils.SignedInApplication.mainScreen;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.newprofile.UserProfileViewerActivityNew;
import smile.ringotel.it.sessions.chat.RingotelChatActivity;

/**
 * alice's chats tab: her chats, newest first, with their unread counts and last messages; a tap
 * opens the chat, the avatar the partner's profile, and a confirmed long press deletes the chat.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
public class SessionsTabTest {

    /**
     * Runs once after all tests of the class. It skips the stop when the shared server field is
     * null.
     */
    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void chatsShowUnreadCountAndLastMessageATapOpensOneAndAConfirmedLongPressDeletesIt() throws Exception {
        MainActivity activity = mainScreen();
        ClientConnector alice = SignedInApplication.alice();
        ClientConnector bob = SignedInApplication.signIn("bob");
        ClientConnector carol = SignedInApplication.signIn("carol");
        bob.sendMessage("hi alice", bob.getSession(bob.getContact("alice")));
        bob.sendMessage("are you there?", bob.getSession(bob.getContact("alice")));
        // Waits until alice's connector holds both of bob's messages before carol writes, so
        // carol's chat is the newer one and must be on top in the order checked below.
        SignedInApplication.waitFor("bob's messages at alice", () -> unread(alice, "bob") == 2);
        carol.sendMessage("lunch?", carol.getSession(carol.getContact("alice")));

        // The whole list is compared, so both membership and order are checked: the chat with the
        // latest message comes first.
        SignedInApplication.waitOnMain("both chats, newest first", () -> names(activity).equals(List.of("Carol Cooper", "Bob Baker")));
        // The row is fetched again on each poll because rowOnScreen gives null while it scrolls.
        // text gives null for a hidden badge, which fails the equals. String.valueOf turns a null
        // last-message text into "null", so trim never throws.
        SignedInApplication.waitOnMain("bob's row", () -> "2".equals(text(rowOnScreen(activity, "Bob Baker"), R.id.tvNewMessages))
                && "are you there?".equals(String.valueOf(text(rowOnScreen(activity, "Bob Baker"), R.id.tvLastMessage)).trim()));
        SignedInApplication.waitOnMain("carol's row", () -> "1".equals(text(rowOnScreen(activity, "Carol Cooper"), R.id.tvNewMessages))
                && "lunch?".equals(String.valueOf(text(rowOnScreen(activity, "Carol Cooper"), R.id.tvLastMessage)).trim()));

        row(activity, "Bob Baker").performClick();
        // getNextStartedActivity removes the intent from the shadow's queue, so the avatar check
        // below reads only the start that follows it.
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(RingotelChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat intent carries the session id as the "sessionId" extra. In alice's connector,
        // that session's first party is the partner.
        SessionInfo bobChat = alice.getSessionInfo(chat.getStringExtra("sessionId"));
        assertEquals("bob", ((ContactInfo) bobChat.getParties().get(0)).getUserID());

        // The avatar inside the row has its own click, which opens the partner's profile instead
        // of the chat.
        row(activity, "Carol Cooper").findViewById(R.id.tlAvatarCall).performClick();
        assertEquals(UserProfileViewerActivityNew.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The long press only asks first. The dialog's message text is checked before the positive
        // button confirms the deletion.
        row(activity, "Bob Baker").performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.remove_chat_dialog), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignedInApplication.waitOnMain("bob's chat gone", () -> names(activity).equals(List.of("Carol Cooper")));
        // The chat is gone from the screen and also from alice's connector.
        assertNull(alice.getSessionInfo(bobChat.getSessionId()));
        // the server keeps the chat from alice: a fresh sign-in of hers no longer has it
        ClientConnector again = SignedInApplication.signIn("alice");
        // A fresh connector fills its sessions asynchronously, so this waits for at least one.
        // Every session that arrived must then be carol's.
        SignedInApplication.waitFor("alice's chats again", () -> again.getSessionInfos().hasNext());
        again.getSessionInfos().forEachRemaining(s -> assertEquals("carol", ((ContactInfo) s.getParties().get(0)).getUserID()));
    }

    /**
     * Runs in its own sandbox, named by the instrumentedPackages value, with bob as alice's only
     * chat partner.
     */
    @Test
    @Config(instrumentedPackages = "fresh.sandbox.sessions.cancel")
    public void cancellingTheDeleteKeepsTheChat() throws Exception {
        MainActivity activity = mainScreen();
        ClientConnector alice = SignedInApplication.alice();
        ClientConnector bob = SignedInApplication.signIn("bob");
        bob.sendMessage("hi alice", bob.getSession(bob.getContact("alice")));
        SignedInApplication.waitOnMain("bob's chat", () -> names(activity).equals(List.of("Bob Baker")));
        // With bob's chat as the only one, the first session of alice's connector is that chat.
        // Its id is kept to compare after the cancel.
        String sessionId = alice.getSessionInfos().next().getSessionId();

        row(activity, "Bob Baker").performLongClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // A later message from bob must land on the same single row under the same session id,
        // which shows the cancel left the chat in place.
        bob.sendMessage("still here", bob.getSession(bob.getContact("alice")));
        SignedInApplication.waitOnMain("bob's next message on his row", () -> names(activity).equals(List.of("Bob Baker"))
                && "still here".equals(String.valueOf(text(rowOnScreen(activity, "Bob Baker"), R.id.tvLastMessage)).trim()));
        assertEquals(sessionId, alice.getSessionInfos().next().getSessionId());
    }

    // ---- the user's steps and what the screen shows

    /** The messages of alice's chat with the partner, as her connector holds them. */
    private static int unread(ClientConnector cc, String partner) {
        // Counts every message of a one-party session whose party is the partner, not only unread
        // ones. If several such sessions exist, the last one seen wins, and the result is zero
        // when none exists. Example: two messages from bob give 2.
        int count = 0;
        for (java.util.Iterator<SessionInfo> it = cc.getSessionInfos(); it.hasNext(); ) {
            SessionInfo session = it.next();
            if (session.getParties().size() == 1 && partner.equals(((ContactInfo) session.getParties().get(0)).getUserID())) count = session.getMessages().size();
        }
        return count;
    }

    private static RecyclerView list(MainActivity activity) {
        return activity.getSessionLayout().getRecyclerView();
    }

    /** The chat names of the list, top to bottom, as a user sees them scrolling it. */
    private static List<String> names(MainActivity activity) {
        List<String> names = new ArrayList<>();
        // Gives an empty list while the tab or its adapter is not built yet, so a poll keeps
        // waiting instead of throwing.
        if (activity.getSessionLayout() == null || activity.getSessionLayout().getSessionsAdapter() == null) return names;
        // Each adapter value's toString is the name compared against the shown chat names.
        for (Object chat : activity.getSessionLayout().getSessionsAdapter().getValues()) names.add(chat.toString());
        return names;
    }

    /** The chat's row once it is on screen, the list scrolled to it. */
    private static View row(MainActivity activity, String name) throws InterruptedException {
        // A one-element array lets the polling lambda hand back the row it found.
        View[] row = new View[1];
        SignedInApplication.waitOnMain("the row of " + name, () -> (row[0] = rowOnScreen(activity, name)) != null);
        return row[0];
    }

    /** The chat's row if it is on screen; else scrolls the list to it and gives null. */
    private static View rowOnScreen(MainActivity activity, String name) {
        // The index within names is used as the adapter position. A name that is not listed gives
        // -1 and so null.
        int position = names(activity).indexOf(name);
        if (position < 0) return null;
        RecyclerView.ViewHolder holder = list(activity).findViewHolderForAdapterPosition(position);
        if (holder != null) return holder.itemView;
        // scrollToPosition only requests a new layout, so the row's view exists only on a later
        // poll. Null is returned for now.
        list(activity).scrollToPosition(position);
        return null;
    }

    /** The text of a shown view of the row, else null. */
    private static String text(View row, int id) {
        if (row == null) return null;
        TextView view = row.findViewById(id);
        // A hidden view gives null, so a poll waiting on a text keeps waiting instead of matching
        // stale content.
        return view.isShown() ? view.getText().toString() : null;
    }
}
