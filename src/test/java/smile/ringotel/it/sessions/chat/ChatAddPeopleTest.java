/*
 * Checks, under Robolectric, the add-people flow from alice's group chat through the contact
 * picker to the server's membership. Each test creates a group chat "Team" with bob through
 * teamWithBob and opens it. It taps the add-people button through addPeople to get the picker,
 * reads the picker's names through ChatSteps with the CONTACT item reader, and confirms with the
 * OK menu item. The outcome is checked on the sessions of alice, bob, carol and dave, as party
 * sets built by members. The server is static state shared across tests and is stopped after the
 * class.
 */
package smile.ringotel.it.sessions.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;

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
import smile.ringotel.it.fragments.getselected.GetSelContactsRecyclerViewAdapter;
import smile.ringotel.it.sessions.sendtosession.SendToSessionActivity;

/**
 * alice adds people to her group chat: the chat's add-people button opens the contact picker,
 * and the contacts she checks become members of the chat.
 */
@RunWith(RobolectricTestRunner.class)
// a phone's height, so that the picker's list has room under its search fields
@Config(application = SignedInApplication.class, qualifiers = "w360dp-h740dp")
public class ChatAddPeopleTest {

    /**
     * Runs once after all tests of the class, as the server is held statically.
     */
    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void pickedContactsJoinTheGroupChat() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ClientConnector alice = SignedInApplication.alice();
        // carol and dave are signed in so that the chat can reach them once they are added.
        ClientConnector carol = SignedInApplication.signIn("carol");
        ClientConnector dave = SignedInApplication.signIn("dave");
        // dave, of another domain, is alice's contact after his request
        dave.inviteContact(user("alice"), "hello");
        SignedInApplication.waitFor("dave's request", () -> alice.getContact("dave") != null);
        // alice accepts, and the wait below polls until dave's status at alice is 5.
        alice.sendContactAccept("dave", null);
        SignedInApplication.waitFor("dave alice's contact", () -> alice.getContact("dave").getStatus() == 5);
        SessionInfo team = teamWithBob(alice);
        RingotelChatActivity screen = ChatSteps.openChat(main, team.getSessionId());

        SendToSessionActivity picker = addPeople(screen);
        // Waits until the picker lists both names before tapping, since the list fills after it
        // opens.
        SignedInApplication.waitOnMain("the contacts", () -> ChatSteps.pickerNames(picker, CONTACT).containsAll(Set.of("Carol Cooper", "Dave Dawson")));
        // A tap on a row checks that contact; both are checked before the search.
        ChatSteps.pickerRow(picker, CONTACT, R.id.tvContactDisplayName, "Carol Cooper").performClick();
        ChatSteps.pickerRow(picker, CONTACT, R.id.tvContactDisplayName, "Dave Dawson").performClick();
        // the toolbar's search narrows the list
        ((SearchView) ((Toolbar) picker.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView()).setQuery("Dav", false);
        // The search leaves only dave shown, yet carol stays checked: the membership check below
        // expects her added as well.
        SignedInApplication.waitOnMain("dave alone", () -> ChatSteps.pickerNames(picker, CONTACT).equals(Set.of("Dave Dawson")));
        shadowOf(picker).clickMenuItem(R.id.action_ok);
        // OK finishes the picker, which the wait confirms before the server state is read.
        SignedInApplication.waitOnMain("the picker closed", picker::isFinishing);

        // members leaves alice out, so the chat at alice should list exactly bob, carol and dave.
        SignedInApplication.waitFor("carol and dave members at alice", () -> members(alice.getSessionInfo(team.getSessionId())).equals(Set.of("bob", "carol", "dave")));
        // Each added user's connector must also receive the chat under the same session id.
        SignedInApplication.waitFor("the chat at carol and dave", () -> carol.getSessionInfo(team.getSessionId()) != null && dave.getSessionInfo(team.getSessionId()) != null);
    }

    @Test
    @Config(instrumentedPackages = "fresh.sandbox.addpeople.none")
    public void okWithNobodyPickedChangesNothing() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ClientConnector alice = SignedInApplication.alice();
        ClientConnector bob = SignedInApplication.signIn("bob");
        ClientConnector carol = SignedInApplication.signIn("carol");
        SessionInfo team = teamWithBob(alice);
        RingotelChatActivity screen = ChatSteps.openChat(main, team.getSessionId());

        SendToSessionActivity picker = addPeople(screen);
        // Waits for the list to fill so that OK is pressed on a loaded picker with nothing
        // checked.
        SignedInApplication.waitOnMain("carol listed", () -> ChatSteps.pickerNames(picker, CONTACT).contains("Carol Cooper"));
        shadowOf(picker).clickMenuItem(R.id.action_ok);
        SignedInApplication.waitOnMain("the picker closed", picker::isFinishing);

        // alice's next message reaches bob: nothing came before it, and carol has no such chat
        alice.sendMessage("still us", team);
        // Two messages at bob, "hello team" and "still us", mean nothing else reached him in
        // between.
        SignedInApplication.waitFor("the message at bob", () -> bob.getSessionInfo(team.getSessionId()) != null
                && bob.getSessionInfo(team.getSessionId()).getMessages().size() == 2);
        assertEquals(Set.of("bob"), members(alice.getSessionInfo(team.getSessionId())));
        assertEquals(Set.of("alice"), members(bob.getSessionInfo(team.getSessionId())));
        // carol was listed but not picked, so she never gets the chat.
        assertNull(carol.getSessionInfo(team.getSessionId()));
    }

    /** A contact without a name is listed all the same, under its user name. */
    @Test
    @Config(instrumentedPackages = "fresh.sandbox.addpeople.noname")
    public void aContactWithoutANameIsListed() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ClientConnector alice = SignedInApplication.alice();
        SessionInfo team = teamWithBob(alice);
        RingotelChatActivity screen = ChatSteps.openChat(main, team.getSessionId());
        // Clears carol's name after the chat opens, before the picker lists contacts; the wait
        // below looks for her user id "carol" instead.
        alice.getContact("carol").setName(null);
        SendToSessionActivity picker = addPeople(screen);
        SignedInApplication.waitOnMain("carol listed", () -> ChatSteps.pickerNames(picker, CONTACT).contains("carol"));
    }

    /** alice's group chat with bob, with a first message so that her chats tab lists it. */
    private static SessionInfo teamWithBob(ClientConnector alice) throws Exception {
        // Creates the chat with bob as its only other member and "Team" as its title.
        SessionInfo team = alice.createSession(List.of(alice.getContact("bob")), "Team");
        alice.sendMessage("hello team", team);
        return team;
    }

    // ---- the user's steps and what the screen shows

    /** The picker's item at a position, as its adapter gives it. */
    private static final BiFunction<RecyclerView.Adapter<?>, Integer, Object> CONTACT = (adapter, i) -> ((GetSelContactsRecyclerViewAdapter) adapter).getItem(i);

    /** The chat's add-people button; gives the picker it opens. */
    private static SendToSessionActivity addPeople(RingotelChatActivity screen) {
        // The add-people button must be visible on a group chat before it is tapped.
        View button = screen.findViewById(R.id.ivAddPeople);
        assertTrue(button.isShown());
        button.performClick();
        // Returns the picker activity that the tap started.
        return ChatSteps.picker(screen);
    }

    /**
     * A bare contact with the id used as both user id and name, enough to address an invite.
     */
    private static ContactInfo user(String id) {
        ContactInfo contact = new ContactInfo();
        contact.setUserId(id);
        contact.setName(id);
        return contact;
    }

    private static Set<String> members(SessionInfo session) {
        Set<String> ids = new HashSet<>();
        // A chat not yet known gives an empty set, so a waitFor on it keeps polling instead of
        // failing.
        if (session == null) return ids;
        // Iterates a copy of the parties list and keeps only user ids, so the result compares by
        // id with Set.equals.
        for (Object party : new ArrayList<>(session.getParties())) ids.add(((ContactInfo) party).getUserID());
        return ids;
    }
}
