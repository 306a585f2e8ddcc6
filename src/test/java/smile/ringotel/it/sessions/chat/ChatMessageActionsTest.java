package smile.ringotel.it.sessions.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import smile.android.api.util.diffutils.SessionInfoObject;
import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.chatfragment.ChatMessagesPaneFragmentR;
import smile.ringotel.it.sessions.chat.chatfragment.holders.ViewHolder;

/**
 * alice acts on the messages of her chat with bob: a tap opens the message menu (copy, delete,
 * dial), a long press starts the selection whose star button stars the chosen messages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
public class ChatMessageActionsTest {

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
        alice.sendMessage("first", chat);
        alice.sendMessage("second", chat);
        SignedInApplication.waitFor("the three messages at bob", () -> bob.getSessionInfo(bobsChat.getSessionId()).getMessages().size() == 3);
        RingotelChatActivity screen = openChat(main, chat.getSessionId());

        // copy: the menu of "first" puts its text on the clipboard and the chat says so
        Intent menu = tap(screen, "first");
        assertEquals(MenuDialogActivity.class.getName(), menu.getComponent().getClassName());
        MenuDialogActivity dialog = Robolectric.buildActivity(MenuDialogActivity.class, menu).setup().get();
        // a text without a number offers no dial row
        assertNull(dialog.findViewById(R.id.llCall));
        dialog.findViewById(R.id.tvDialogText).performClick();
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("first", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        returnResult(screen, menu, dialog);
        assertEquals(screen.getString(R.string.chat_copied), ShadowToast.getTextOfLatestToast());

        // delete: "second" leaves alice's chat and bob's too
        menu = tap(screen, "second");
        dialog = Robolectric.buildActivity(MenuDialogActivity.class, menu).setup().get();
        dialog.findViewById(R.id.tvDelete).performClick();
        returnResult(screen, menu, dialog);
        SignedInApplication.waitFor("second gone at bob", () -> contents(bob.getSessionInfo(bobsChat.getSessionId())).equals(List.of("hi alice", "first")));
        SignedInApplication.waitOnMain("second gone from the chat", () -> new HashSet<>(texts(screen)).equals(Set.of("hi alice", "first")));

        // star: a long press selects "first", a tap adds bob's message, the star marks both
        while (shadowOf(screen).getNextStartedActivity() != null) ;
        row(screen, "first").performLongClick();
        assertTrue(RingotelChatActivity.isMessageSelectedMenuMode);
        row(screen, "hi alice").performClick();
        assertEquals("2", ((TextView) screen.findViewById(R.id.tvSelectedCount)).getText().toString());
        for (Intent started; (started = shadowOf(screen).getNextStartedActivity()) != null; ) {
            assertFalse("no menu while selecting", started.getComponent() != null && MenuDialogActivity.class.getName().equals(started.getComponent().getClassName()));
        }
        screen.findViewById(R.id.ivSelectedStar).performClick();
        assertFalse(RingotelChatActivity.isMessageSelectedMenuMode);
        // the server keeps the stars: a fresh sign-in of alice finds both starred
        ClientConnector again = SignedInApplication.signIn("alice");
        SignedInApplication.waitFor("alice's chat with bob again", () -> chatWith(again, "bob") != null);
        SessionInfo fresh = chatWith(again, "bob");
        if (fresh.getMessages().size() < 2) again.loadPreviousMessages(fresh);
        SignedInApplication.waitFor("both starred on the server", () -> starred(fresh).equals(List.of("hi alice", "first")));
    }

    // ---- the user's steps and what the screen shows

    /** alice taps the chat's row in her chats tab; the chat screen opens as MainActivity starts it. */
    static RingotelChatActivity openChat(MainActivity main, String sessionId) throws InterruptedException {
        SignedInApplication.waitOnMain("the chat's row", () -> {
            if (main.getSessionLayout() == null || main.getSessionLayout().getSessionsAdapter() == null) return false;
            List<SessionInfoObject> chats = main.getSessionLayout().getSessionsAdapter().getValues();
            for (int i = 0; i < chats.size(); i++) {
                if (!sessionId.equals(chats.get(i).getSessionId())) continue;
                RecyclerView.ViewHolder holder = main.getSessionLayout().getRecyclerView().findViewHolderForAdapterPosition(i);
                if (holder == null) { main.getSessionLayout().getRecyclerView().scrollToPosition(i); return false; }
                holder.itemView.performClick();
                return true;
            }
            return false;
        });
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(sessionId, intent.getStringExtra("sessionId"));
        RingotelChatActivity screen = Robolectric.buildActivity(RingotelChatActivity.class, intent).setup().get();
        return screen;
    }

    /** The messages' texts shown in the chat. */
    static List<String> texts(RingotelChatActivity screen) {
        List<String> texts = new ArrayList<>();
        RecyclerView list = list(screen);
        if (list == null) return texts;
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            if (holder instanceof ViewHolder && ((ViewHolder) holder).mItem != null && holder.itemView.isShown()
                    && ((ViewHolder) holder).mItem.getType() == MessageInfo.MESSAGE_TYPE_TEXT) {
                texts.add(((ViewHolder) holder).mItem.getContent());
            }
        }
        return texts;
    }

    /** The shown text of the message with this text, where a user taps the message. */
    static View row(RingotelChatActivity screen, String text) throws InterruptedException {
        View[] row = new View[1];
        SignedInApplication.waitOnMain("the row of " + text, () -> {
            RecyclerView list = list(screen);
            if (list == null) return false;
            for (int i = 0; i < list.getChildCount(); i++) {
                RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
                if (holder instanceof ViewHolder && ((ViewHolder) holder).mItem != null && text.equals(((ViewHolder) holder).mItem.getContent())) {
                    row[0] = textView(((ViewHolder) holder).mView, text);
                    return row[0] != null;
                }
            }
            return false;
        });
        return row[0];
    }

    /** A tap on the message's row; gives the screen it starts. */
    static Intent tap(RingotelChatActivity screen, String text) throws InterruptedException {
        row(screen, text).performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertTrue("a screen started by the tap on " + text, started != null);
        return started;
    }

    /** The finished menu's result, handed to the chat as the host hands it. */
    static void returnResult(Activity screen, Intent request, Activity menu) {
        assertTrue(menu.isFinishing());
        shadowOf(screen).receiveResult(request, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
    }

    private static View textView(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString().trim())) return view;
        if (!(view instanceof android.view.ViewGroup)) return null;
        for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            View found = textView(((android.view.ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static RecyclerView list(RingotelChatActivity screen) {
        ChatMessagesPaneFragmentR fragment = (ChatMessagesPaneFragmentR) screen.getSupportFragmentManager().findFragmentByTag("chatMessages");
        return fragment == null ? null : fragment.getRecyclerView();
    }

    static SessionInfo chatWith(ClientConnector cc, String partner) {
        for (Iterator<SessionInfo> it = cc.getSessionInfos(); it.hasNext(); ) {
            SessionInfo session = it.next();
            if (!session.isGroup() && session.getParties().size() == 1
                    && partner.equals(((ContactInfo) session.getParties().get(0)).getUserID())) return session;
        }
        return null;
    }

    private static List<String> starred(SessionInfo session) {
        List<String> starred = new ArrayList<>();
        for (MessageInfo m : session.getMessages()) if ((m.getCode() & 1) == 1) starred.add(m.getContent());
        return starred;
    }

    private static List<String> contents(SessionInfo session) {
        List<String> contents = new ArrayList<>();
        for (MessageInfo m : session.getMessages()) if (m.getType() == MessageInfo.MESSAGE_TYPE_TEXT) contents.add(m.getContent());
        return contents;
    }
}
