/*
 * Opens the create-chat screen from the main screen's action panel and checks its list of
 * colleagues. createSession clicks the main button and then the panel's new-chat button. It then
 * builds the started CreateSessionActivity from the captured intent, because Robolectric does not
 * launch started activities itself. names and row walk the RecyclerView's currently laid-out
 * children, and isContact leaves out rows that do not hold a ContactInfo. The checks run inside
 * waitOnMain polls because the list fills asynchronously.
 */
package smile.ringotel.it.fragments.fragment_sessions.createsession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smile.android.api.util.diffutils.SignedInApplication.mainScreen;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_sessions.createsession.sessionholder.ViewHolder;
import smile.ringotel.it.sessions.chat.RingotelChatActivity;

/**
 * A new one-to-one chat from the chats tab: the action panel's chat button opens the list of
 * colleagues to write to, its search narrows it, and picking one opens the chat with them.
 */
@RunWith(RobolectricTestRunner.class)
// a phone's height, so that the whole list of colleagues shows on the screen
@Config(application = SignedInApplication.class, qualifiers = "w360dp-h740dp")
public class CreateSessionTest {

    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void pickingAColleagueOpensTheChatWithThem() throws Exception {
        MainActivity main = mainScreen();
        ClientConnector alice = SignedInApplication.alice();
        CreateSessionActivity screen = createSession(main);
        // The exact list, in order: bob and carol, with alice herself not offered.
        SignedInApplication.waitOnMain("the colleagues", () -> names(screen).equals(List.of("Bob Baker", "Carol Cooper")));

        row(screen, "Carol Cooper").performClick();

        // peekNextStartedActivity leaves the intent queued, so it can still be taken and read
        // right after the poll.
        SignedInApplication.waitOnMain("the chat with carol", () -> {
            Intent started = shadowOf(main).peekNextStartedActivity();
            return started != null && RingotelChatActivity.class.getName().equals(started.getComponent().getClassName());
        });
        // The started chat's "sessionId" extra names the new session in alice's connector, and its
        // first party must be carol.
        SessionInfo chat = alice.getSessionInfo(shadowOf(main).getNextStartedActivity().getStringExtra("sessionId"));
        assertEquals("carol", ((ContactInfo) chat.getParties().get(0)).getUserID());
        // Once the chat opens, the create screen finishes itself.
        assertTrue(screen.isFinishing());
    }

    @Test
    @Config(instrumentedPackages = "fresh.sandbox.createsession.search")
    public void theSearchNarrowsTheListAndOneThatMatchesNobodyEmptiesIt() throws Exception {
        MainActivity main = mainScreen();
        CreateSessionActivity screen = createSession(main);
        SignedInApplication.waitOnMain("the colleagues", () -> names(screen).equals(List.of("Bob Baker", "Carol Cooper")));
        EditText search = screen.findViewById(R.id.etSearch);

        // "BOB" still finds "Bob Baker", so the search ignores case here.
        search.setText("BOB");
        SignedInApplication.waitOnMain("bob alone", () -> names(screen).equals(List.of("Bob Baker")));
        search.setText("zed");
        // A term that matches nobody leaves no contact rows. Any heading rows are not counted by
        // names.
        SignedInApplication.waitOnMain("nobody", () -> names(screen).isEmpty());
        search.setText("");
        SignedInApplication.waitOnMain("the colleagues again", () -> names(screen).equals(List.of("Bob Baker", "Carol Cooper")));
        // Searching alone starts no screen and keeps the create screen open.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(screen.isFinishing());
    }

    // ---- the user's steps and what the screen shows

    /** Taps the chats tab's button, then the panel's new-chat button, and starts what it asks for. */
    private static CreateSessionActivity createSession(MainActivity main) {
        // The panel is hidden until the main button is tapped. The panel's new-chat button hides
        // it again before the create screen is started.
        main.findViewById(R.id.fabMain).performClick();
        View panel = main.findViewById(R.id.rlButtonActions);
        assertEquals(View.VISIBLE, panel.getVisibility());
        main.findViewById(R.id.ivCreateUserSession).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CreateSessionActivity.class.getName(), intent.getComponent().getClassName());
        // setup takes the screen through create, start and resume, with the captured intent, as
        // the system would.
        return Robolectric.buildActivity(CreateSessionActivity.class, intent).setup().get();
    }

    private static RecyclerView list(CreateSessionActivity screen) {
        return screen.findViewById(R.id.recyclerview);
    }

    /** The names on the contact rows on screen, top to bottom (headings left out). */
    private static List<String> names(CreateSessionActivity screen) {
        List<String> names = new ArrayList<>();
        // Reads only the children that are laid out now, so a row scrolled off the screen would
        // not be counted.
        for (int i = 0; i < list(screen).getChildCount(); i++) {
            View row = list(screen).getChildAt(i);
            if (isContact(screen, row)) names.add(((TextView) row.findViewById(R.id.tvUserName)).getText().toString());
        }
        return names;
    }

    /** Whether the row shows a contact, not a heading. */
    private static boolean isContact(CreateSessionActivity screen, View row) {
        // Rows whose holder item is null, or holds something other than a ContactInfo, count as
        // headings.
        ViewHolder holder = (ViewHolder) list(screen).getChildViewHolder(row);
        return holder.mItem != null && holder.mItem.getItem() instanceof ContactInfo;
    }

    private static View row(CreateSessionActivity screen, String name) {
        for (int i = 0; i < list(screen).getChildCount(); i++) {
            View row = list(screen).getChildAt(i);
            if (isContact(screen, row) && name.equals(((TextView) row.findViewById(R.id.tvUserName)).getText().toString())) return row;
        }
        // The failure message lists the names that are present, which shows what the list held
        // instead.
        throw new AssertionError("no row " + name + " in " + names(screen));
    }
}
