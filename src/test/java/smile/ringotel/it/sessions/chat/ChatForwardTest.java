/*
 * Covers forwarding from the chat's selection bar. The @Before step signs in bob and carol, and
 * each sends alice a message in a one-to-one chat. Each test selects rows, taps forward, picks
 * targets in SendToSessionActivity and checks what the other clients receive. CHAT adapts the
 * picker's adapter items for the picker helpers in ChatSteps. texts() turns a session into a set
 * of text contents, so checks ignore order and duplicates.
 */
package smile.ringotel.it.sessions.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static smile.ringotel.it.sessions.chat.ChatSteps.chatWith;
import static smile.ringotel.it.sessions.chat.ChatSteps.openChat;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.sendtosession.SendToSessionActivity;
import smile.ringotel.it.sessions.sendtosession.SendToSessionRecyclerViewAdapter;

/**
 * alice selects messages of her chat with bob and forwards them, each as [chat]:"text", to the
 * chats she picks.
 */
@RunWith(RobolectricTestRunner.class)
// a phone's height, so that the picker's list has room under its search fields
@Config(application = SignedInApplication.class, qualifiers = "w360dp-h740dp")
public class ChatForwardTest {

    /**
     * Stops the shared static server once after all tests; skipped when none was started.
     */
    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    private MainActivity main;
    private ClientConnector alice, bob, carol;
    private SessionInfo carolsChat;

    /** bob's message to alice and carol's, each in a chat of its own. */
    @Before
    public void twoChats() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        alice = SignedInApplication.alice();
        bob = SignedInApplication.signIn("bob");
        carol = SignedInApplication.signIn("carol");
        // getSession with a contact yields the one-to-one chat, so bob's and carol's messages land
        // in two separate chats at alice.
        bob.sendMessage("meet at five", bob.getSession(bob.getContact("alice")));
        carolsChat = carol.getSession(carol.getContact("alice"));
        carol.sendMessage("hello", carolsChat);
    }

    @Test
    public void forwardedMessagesReachBothPickedChatsAndTheirMembers() throws Exception {
        // carol creates the group with alice and bob, so alice can pick it as a target and bob
        // receives the copies as a member.
        SessionInfo team = carol.createSession(List.of(carol.getContact("alice"), carol.getContact("bob")), "Team");
        SignedInApplication.waitFor("alice's three chats", () -> chatWith(alice, "bob") != null
                && chatWith(alice, "carol") != null && alice.getSessionInfo(team.getSessionId()) != null);
        SessionInfo chat = chatWith(alice, "bob");
        alice.sendMessage("ok", chat);
        // This waits until bob's chat holds both his message and alice's "ok", so both rows exist
        // before the screen opens.
        SignedInApplication.waitFor("alice's reply at bob", () -> bob.getSessionInfo(chat.getSessionId()).getMessages().size() == 2);
        RingotelChatActivity screen = openChat(main, chat.getSessionId());

        // The long click starts the selection; after it a plain click adds a second row.
        ChatSteps.row(screen, "meet at five").performLongClick();
        ChatSteps.row(screen, "ok").performClick();
        SendToSessionActivity picker = forward(screen);
        // the chat the messages come from is no target
        SignedInApplication.waitOnMain("the two other chats", () -> ChatSteps.pickerNames(picker, CHAT).equals(Set.of("Carol Cooper", "Team")));
        ChatSteps.pickerRow(picker, CHAT, R.id.tvUserName, "Carol Cooper").performClick();
        ChatSteps.pickerRow(picker, CHAT, R.id.tvUserName, "Team").performClick();
        shadowOf(picker).clickMenuItem(R.id.action_ok);
        SignedInApplication.waitOnMain("the picker closed", picker::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        // Both copies are labelled with the source chat's name in brackets, alice's own "ok"
        // included, and the text is quoted.
        Set<String> copies = Set.of("[Bob Baker]:\"meet at five\"", "[Bob Baker]:\"ok\"");
        // At carol containsAll is used because her chat already holds "hello"; the group at bob
        // holds only the copies, so equality is checked there.
        SignedInApplication.waitFor("the copies at carol", () -> texts(carol.getSessionInfo(carolsChat.getSessionId())).containsAll(copies));
        SignedInApplication.waitFor("the copies in the group at bob", () -> bob.getSessionInfo(team.getSessionId()) != null
                && texts(bob.getSessionInfo(team.getSessionId())).equals(copies));
    }

    @Test
    @Config(instrumentedPackages = "fresh.sandbox.forward.none")
    public void okWithNoChatPickedPostsNothing() throws Exception {
        SignedInApplication.waitFor("alice's two chats", () -> chatWith(alice, "bob") != null
                && chatWith(alice, "carol") != null);
        SessionInfo chat = chatWith(alice, "bob");
        RingotelChatActivity screen = openChat(main, chat.getSessionId());

        ChatSteps.row(screen, "meet at five").performLongClick();
        SendToSessionActivity picker = forward(screen);
        // Only carol's chat is offered, since the source chat is excluded and this test creates no
        // group.
        SignedInApplication.waitOnMain("carol's chat", () -> ChatSteps.pickerNames(picker, CHAT).equals(Set.of("Carol Cooper")));
        shadowOf(picker).clickMenuItem(R.id.action_ok);
        SignedInApplication.waitOnMain("the picker closed", picker::isFinishing);

        // carol's next message is the next one in her chat: nothing came between
        carol.sendMessage("anyone?", carolsChat);
        // Waiting for a fresh message from carol shows that delivery has caught up, so the set
        // checked next would include any copy forwarded before it.
        SignedInApplication.waitFor("carol's next message at alice", () -> texts(alice.getSessionInfo(carolsChat.getSessionId())).contains("anyone?"));
        assertEquals(Set.of("hello", "anyone?"), texts(alice.getSessionInfo(carolsChat.getSessionId())));
        // Bob's chat at alice still holds only his own message, so nothing was posted back into
        // the source either.
        assertEquals(Set.of("meet at five"), texts(alice.getSessionInfo(chat.getSessionId())));
    }

    // ---- the user's steps and what the screen shows

    /** The picker's item at a position, as its adapter gives it. */
    private static final BiFunction<RecyclerView.Adapter<?>, Integer, Object> CHAT = (adapter, i) -> ((SendToSessionRecyclerViewAdapter) adapter).getItem(i);

    /** The forward button of the selection bar; gives the picker it opens. */
    private static SendToSessionActivity forward(RingotelChatActivity screen) {
        // The selection bar's forward button opens the picker, which ChatSteps.picker returns
        // started.
        screen.findViewById(R.id.ivSelectedForward).performClick();
        return ChatSteps.picker(screen);
    }

    /**
     * A null session gives an empty set; only text messages are kept, read from a copy of the
     * message list.
     */
    private static Set<String> texts(SessionInfo session) {
        Set<String> texts = new HashSet<>();
        if (session == null) return texts;
        for (MessageInfo m : new ArrayList<>(session.getMessages())) if (m.getType() == MessageInfo.MESSAGE_TYPE_TEXT) texts.add(m.getContent());
        return texts;
    }
}
