/*
 * Drives alice's chat screen under Robolectric, with messages that the server held by
 * SignedInApplication posts from bob to alice. Each test posts a callback message and a menu
 * message. It then waits in chat until alice's session holds both, opens the chat, and finds each
 * message's row through row by its message type. The first test follows a tap on the callback
 * number to a call on carol's line, the assign link to a started chat activity, and a menu tap to
 * the text bob's session receives. The second checks what the rows hide when fields are missing or
 * the menu has more choices than its grid. The server is static state shared by the tests and is
 * stopped once after all of them.
 */
package smile.ringotel.it.sessions.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static smile.android.api.util.diffutils.SignedInApplication.busyLine;
import static smile.android.api.util.diffutils.SignedInApplication.mediaSessionBinder;
import static smile.ringotel.it.sessions.chat.ChatSteps.open;
import static smile.ringotel.it.sessions.chat.ChatSteps.rowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import smile.android.api.callmedia.mediasession.MediaSessionService;
import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.R;

/**
 * A callback request and a bot's menu in alice's chat with bob: a tap on the request's number
 * calls it back, its assign link opens the related chat, and a tap on a menu choice sends that
 * choice's text to the bot.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
public class CallbackAndBotTest {

    /**
     * A menu message's content with its menu array left open. Callers close it with "]}" or first
     * append more choices. The grid declared here has 2 columns and 1 row, so it has room for two
     * choices.
     */
    private static final String MENU = "{\"title\":\"How can we help?\",\"columns\":2,\"rows\":1,\"menu\":["
            + "{\"label\":\"Sales\",\"text\":\"sales please\",\"image\":\"U+1F4B0\"},"
            + "{\"label\":\"Support\",\"text\":\"support please\",\"image\":\"U+1F6E0\"}";

    /**
     * Runs once after every test in the class, since the server is held statically rather than per
     * test.
     */
    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void aTapOnTheCallbackNumberCallsItAndAMenuChoiceIsSentToTheBot() throws Exception {
        // Builds and sets up the launcher, whose instance is kept so that the activities it starts
        // can be read from its shadow later.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ClientConnector alice = SignedInApplication.alice();
        ClientConnector bob = SignedInApplication.signIn("bob");
        ClientConnector carol = SignedInApplication.signIn("carol");
        // Both users must see alice as a contact before the server posts on bob's behalf and
        // before carol's line can take alice's call.
        SignedInApplication.waitFor("bob and carol signed in", () -> bob.getContact("alice") != null && carol.getContact("alice") != null);
        // carol (extension 103) asked to be called back through the queue bob serves
        SignedInApplication.server.post("bob", "alice", MessageInfo.MESSAGE_TYPE_CALLBACK,
                "{\"phone\":\"103\",\"message\":\"About my order\",\"begin\":\"" + System.currentTimeMillis() + "\"}", 32);
        // Closing the array here gives exactly the two choices, Sales and Support.
        SignedInApplication.server.post("bob", "alice", MessageInfo.MESSAGE_TYPE_MENU, MENU + "]}", 0);
        // Returns only after alice's session holds at least the two posted messages.
        RingotelChatActivity chat = chat(alice);

        View callback = row(chat, MessageInfo.MESSAGE_TYPE_CALLBACK);
        assertEquals("103", ((TextView) callback.findViewById(R.id.tvCallNumber)).getText().toString());
        assertEquals("About my order", ((TextView) callback.findViewById(R.id.tvMessage)).getText().toString());
        // The request carries a begin time, so its time row shows.
        assertEquals(View.VISIBLE, callback.findViewById(R.id.llCallBeginTime).getVisibility());
        // Installed before the tap that places the call.
        mediaSessionBinder(new MediaSessionService());
        // The number's tap target is ivDesc, not the tvCallNumber text checked above.
        callback.findViewById(R.id.ivDesc).performClick();
        // Waits on the main looper until carol's busy line is in state 2 and its first contact is
        // alice, so the call went to extension 103 and came from alice.
        SignedInApplication.waitOnMain("carol called", () -> busyLine(carol) != null && busyLine(carol).getState() == 2
                && "alice".equals(busyLine(carol).getContacts().iterator().next().getUserID()));
        // Ends the call from alice's side so that the line does not stay busy for the steps that
        // follow.
        alice.dropCall(busyLine(alice));

        // the assign link opens the chat the request belongs to
        assertEquals(View.VISIBLE, callback.findViewById(R.id.tvShowDetails).getVisibility());
        // Forgets activities started earlier, so the search below starts at the link's tap.
        shadowOf(main).clearNextStartedActivities();
        callback.findViewById(R.id.tvShowDetails).performClick();
        // Peeks at the next started activity. If it is not the chat activity, it is taken off the
        // queue and the wait polls again, so unrelated starts ahead of it are skipped.
        SignedInApplication.waitOnMain("the related chat opened", () -> {
            Intent started = shadowOf(main).peekNextStartedActivity();
            if (started == null) return false;
            if (started.getComponent() != null && RingotelChatActivity.class.getName().equals(started.getComponent().getClassName())) return true;
            shadowOf(main).getNextStartedActivity();
            return false;
        });
        // The related chat is alice's chat with bob, so the started intent's sessionId extra
        // equals this chat's session id.
        assertEquals(chat.getSessionInfo().getSessionId(), shadowOf(main).getNextStartedActivity().getStringExtra("sessionId"));

        View menu = row(chat, MessageInfo.MESSAGE_TYPE_MENU);
        assertEquals("How can we help?", ((TextView) menu.findViewById(R.id.tvMessage)).getText().toString());
        List<TextView> choices = choices(menu);
        // The grid shows the labels, while a tap sends the choice's text field.
        assertEquals(List.of("Sales", "Support"), texts(choices));
        choices.get(1).performClick();
        // bob's side of the same chat, where the bot's answer arrives.
        SessionInfo atBob = bob.getSession(bob.getContact("alice"));
        // The second choice was tapped, so bob's last message must be Support's text, "support
        // please", not its label.
        SignedInApplication.waitFor("the choice at the bot", () -> atBob.getLastMessage() != null && "support please".equals(atBob.getLastMessage().getContent()));
    }

    /**
     * A config unlike the class's own, so this test runs in a separate Robolectric sandbox with
     * its own static state.
     */
    @Test
    @Config(instrumentedPackages = "fresh.sandbox.callback.plain")
    public void aRequestNotQueuedHasNoAssignLinkAndChoicesBeyondTheGridAreLeftOut() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        ClientConnector alice = SignedInApplication.alice();
        SignedInApplication.signIn("bob");
        // No queue details, no message and no begin time, only a phone and a subject.
        SignedInApplication.server.post("bob", "alice", MessageInfo.MESSAGE_TYPE_CALLBACK, "{\"phone\":\"5550100\",\"subject\":\"Invoice\"}", 0);
        // Appends a third choice before closing the array, one more than the grid's 2 by 1 holds.
        SignedInApplication.server.post("bob", "alice", MessageInfo.MESSAGE_TYPE_MENU,
                MENU + ",{\"label\":\"Billing\",\"text\":\"billing please\",\"image\":\"U+1F4B3\"}]}", 0);
        RingotelChatActivity chat = chat(alice);

        View callback = row(chat, MessageInfo.MESSAGE_TYPE_CALLBACK);
        // A request posted without the queue fields has no assign link.
        assertEquals(View.GONE, callback.findViewById(R.id.tvShowDetails).getVisibility());
        // the subject takes the message's place; no time given, no time row
        assertEquals("Invoice", ((TextView) callback.findViewById(R.id.tvMessage)).getText().toString());
        assertEquals(View.GONE, callback.findViewById(R.id.llCallBeginTime).getVisibility());
        // three choices in a grid of one row of two
        assertEquals(List.of("Sales", "Support"), texts(choices(row(chat, MessageInfo.MESSAGE_TYPE_MENU))));
    }

    // ---- the chat and its rows

    /** alice's chat with bob, opened as a tap on it does, once both messages show. */
    private static RingotelChatActivity chat(ClientConnector alice) throws Exception {
        // alice's chat with bob, taken from her session with that contact.
        SessionInfo session = alice.getSession(alice.getContact("bob"));
        // Polls until the session holds at least two messages, so it waits for the callback and
        // the menu in either order.
        SignedInApplication.waitFor("both messages", () -> session.getMessages().size() >= 2);
        return open(session.getSessionId());
    }

    /** The row of the message of that type, the list scrolled to it. */
    private static View row(RingotelChatActivity chat, int type) throws InterruptedException {
        // The label given to rowOf names the wait by type, for example "type 7" for a message type
        // of 7.
        return rowOf(chat, "type " + type, m -> m.getType() == type);
    }

    /** The choice buttons of a menu row, in order. */
    private static List<TextView> choices(View menu) {
        List<TextView> choices = new ArrayList<>();
        // The menu's choices sit in a TableLayout of TableRows, read row by row and cell by cell,
        // so the list follows the grid's reading order.
        TableLayout grid = menu.findViewById(R.id.llMenu);
        for (int r = 0; r < grid.getChildCount(); r++) {
            TableRow tableRow = (TableRow) grid.getChildAt(r);
            for (int c = 0; c < tableRow.getChildCount(); c++) {
                ViewGroup cell = (ViewGroup) tableRow.getChildAt(c);
                // Each cell's second child is taken as its label view, so the casts fail if a
                // cell's layout changes.
                choices.add((TextView) cell.getChildAt(1));
            }
        }
        return choices;
    }

    /**
     * Turns the views into their shown strings so that a list of them can be compared with
     * List.equals.
     */
    private static List<String> texts(List<TextView> views) {
        List<String> texts = new ArrayList<>();
        for (TextView v : views) texts.add(v.getText().toString());
        return texts;
    }
}
