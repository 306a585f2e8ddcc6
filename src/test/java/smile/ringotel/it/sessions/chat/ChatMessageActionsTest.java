/*
 * Runs one long scenario over alice's chat with bob, in which each step relies on the messages the
 * earlier steps left. bob's text opens the chat at alice and she adds two texts of her own. The
 * tap menu then copies one text and deletes another on both sides, and a long-press selection
 * stars the two that remain. The stars are checked through a fresh sign-in of alice, so they must
 * come back from the server rather than from the open screen.
 */
package smile.ringotel.it.sessions.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smile.ringotel.it.sessions.chat.ChatSteps.*;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.R;

/**
 * alice acts on the messages of her chat with bob: a tap opens the message menu (copy, delete,
 * dial), a long press starts the selection whose star button stars the chosen messages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
public class ChatMessageActionsTest {

    /**
     * Stops the shared server once the class is done, if one was started.
     */
    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void copyDeleteAndStarActOnTheChosenMessages() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ClientConnector alice = SignedInApplication.alice();
        ClientConnector bob = SignedInApplication.signIn("bob");
        SessionInfo bobsChat = bob.getSession(bob.getContact("alice"));
        bob.sendMessage("hi alice", bobsChat);
        SignedInApplication.waitFor("bob's chat at alice", () -> chatWith(alice, "bob") != null);
        SessionInfo chat = chatWith(alice, "bob");
        // alice's two texts follow bob's one, so bob's side should end up with three.
        alice.sendMessage("first", chat);
        alice.sendMessage("second", chat);
        // Waiting on bob's copy checks that all three reached him before the screen opens.
        SignedInApplication.waitFor("the three messages at bob", () -> bob.getSessionInfo(bobsChat.getSessionId()).getMessages().size() == 3);
        RingotelChatActivity screen = openChat(main, chat.getSessionId());

        // copy: the menu of "first" puts its text on the clipboard and the chat says so
        Intent menu = tap(screen, "first");
        // A tap on a message starts MenuDialogActivity rather than acting on the message.
        assertEquals(MenuDialogActivity.class.getName(), menu.getComponent().getClassName());
        // The menu is built from the very intent the chat started.
        MenuDialogActivity dialog = Robolectric.buildActivity(MenuDialogActivity.class, menu).setup().get();
        // a text without a number offers no dial row
        assertNull(dialog.findViewById(R.id.llCall));
        // For a plain text, the dialog's text row is the copy action.
        dialog.findViewById(R.id.tvDialogText).performClick();
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("first", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // returnResult carries the dialog's result back to the chat screen, which then shows the
        // copied toast.
        returnResult(screen, menu, dialog);
        assertEquals(screen.getString(R.string.chat_copied), ShadowToast.getTextOfLatestToast());

        // delete: "second" leaves alice's chat and bob's too
        menu = tap(screen, "second");
        dialog = Robolectric.buildActivity(MenuDialogActivity.class, menu).setup().get();
        // tvDelete removes the message; the result again goes back through returnResult.
        dialog.findViewById(R.id.tvDelete).performClick();
        returnResult(screen, menu, dialog);
        // contents keeps only text messages, in their order at bob.
        SignedInApplication.waitFor("second gone at bob", () -> contents(bob.getSessionInfo(bobsChat.getSessionId())).equals(List.of("hi alice", "first")));
        // The screen is compared as a set, so the order of its rows does not matter.
        SignedInApplication.waitOnMain("second gone from the chat", () -> new HashSet<>(texts(screen)).equals(Set.of("hi alice", "first")));

        // star: a long press selects "first", a tap adds bob's message, the star marks both
        while (shadowOf(screen).getNextStartedActivity() != null) ;
        // The long press starts selection; isMessageSelectedMenuMode is read statically, as the
        // mode of the chat screen class.
        row(screen, "first").performLongClick();
        assertTrue(RingotelChatActivity.isMessageSelectedMenuMode);
        // While selecting, a plain tap adds the row instead of opening the menu.
        row(screen, "hi alice").performClick();
        // The selection bar counts both selected messages.
        assertEquals("2", ((TextView) screen.findViewById(R.id.tvSelectedCount)).getText().toString());
        // Every intent started during the selection is read, and none may be the message menu.
        for (Intent started; (started = shadowOf(screen).getNextStartedActivity()) != null; ) {
            assertFalse("no menu while selecting", started.getComponent() != null && MenuDialogActivity.class.getName().equals(started.getComponent().getClassName()));
        }
        screen.findViewById(R.id.ivSelectedStar).performClick();
        // Starring also ends the selection mode.
        assertFalse(RingotelChatActivity.isMessageSelectedMenuMode);
        // the server keeps the stars: a fresh sign-in of alice finds both starred
        ClientConnector again = SignedInApplication.signIn("alice");
        SignedInApplication.waitFor("alice's chat with bob again", () -> chatWith(again, "bob") != null);
        SessionInfo fresh = chatWith(again, "bob");
        // Fewer than two messages means that part of the history is not fetched yet, so older
        // messages are requested.
        if (fresh.getMessages().size() < 2) again.loadPreviousMessages(fresh);
        // starred keeps message order, so bob's text comes before alice's first.
        SignedInApplication.waitFor("both starred on the server", () -> starred(fresh).equals(List.of("hi alice", "first")));
    }

    private static List<String> starred(SessionInfo session) {
        List<String> starred = new ArrayList<>();
        // Bit 0 of the code marks a star: code 3 gives 3 & 1 = 1 and counts, code 2 gives 0 and
        // does not.
        for (MessageInfo m : session.getMessages()) if ((m.getCode() & 1) == 1) starred.add(m.getContent());
        return starred;
    }

    private static List<String> contents(SessionInfo session) {
        List<String> contents = new ArrayList<>();
        // Only text messages count, so files or other types do not change the lists compared.
        for (MessageInfo m : session.getMessages()) if (m.getType() == MessageInfo.MESSAGE_TYPE_TEXT) contents.add(m.getContent());
        return contents;
    }
}
