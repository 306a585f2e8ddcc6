/*
 * Robolectric tests that type and send text in alice's chat screen and check the result at bob's
 * client and on her screen. The first test has bob create a group with alice and carol. alice then
 * replies to his first message, picks him from the mention popup that "@Bo" opens, and sends.
 * Bob's proxy listener must record her typing, his client must get the content with the replied
 * message, and her row must show the delivery mark. The second test checks that whitespace hides
 * the send button and that only the later "ok" reaches bob. type feeds text one character at a
 * time so the screen's text handling reacts to each key.
 */
package smile.ringotel.it.sessions.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smile.android.api.util.diffutils.SignedInApplication.mainScreen;
import static smile.ringotel.it.sessions.chat.ChatSteps.*;

import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;
import smile.cti.client.ClientEventListener;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.chatfragment.holders.ViewHolder;

/**
 * alice answers bob in their group: she picks his message to reply to, mentions him from the
 * list that "@" opens, and sends; bob sees her typing, then gets the text with its reply and
 * mention, and her chat shows the message with its delivery mark.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
public class ChatSendTextTest {

    @AfterClass
    public static void stopServer() {
        // Stops the shared server once, after both tests.
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void aReplyWithAMentionReachesBobWhoSawHerTypingAndShowsWithItsDeliveryMark() throws Exception {
        mainScreen();
        ClientConnector alice = SignedInApplication.alice();
        ClientConnector bob = SignedInApplication.signIn("bob");
        // Installed before any message exists, so every typing indication from alice in this test
        // gets recorded.
        List<MessageInfo> typingAtBob = typingSeenBy(bob);
        // A group of bob, alice and carol named "Team"; alice holds it under the same session id.
        SessionInfo team = bob.createSession(List.of(bob.getContact("alice"), bob.getContact("carol")), "Team");
        bob.sendMessage("who is in?", team);
        bob.sendMessage("lunch at noon", team);
        SignedInApplication.waitFor("bob's messages at alice", () -> held(alice, team.getSessionId()) == 2);

        RingotelChatActivity chat = open(team.getSessionId());
        RecyclerView list = fragment(chat).getRecyclerView();
        // a long press on bob's first message selects it; the bar's reply takes it
        row(chat, "who is in?").performLongClick();
        chat.findViewById(R.id.ivSelectedReply).performClick();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.llReply).getVisibility());
        // The reply bar shows the sender's display name, a colon, then the quoted text.
        assertEquals("Bob Baker: who is in?", ((TextView) chat.findViewById(R.id.tvReplyText)).getText().toString());

        EditText input = chat.findViewById(R.id.etMessage);
        // "@Bo" opens the mention popup filtered by what follows the "@".
        type(input, "count me in @Bo");
        SignedInApplication.waitFor("bob sees alice typing", () -> !typingAtBob.isEmpty());
        assertEquals("alice", typingAtBob.get(0).getSenderId());
        // The mention list is the newest popup window the application has shown.
        PopupWindow mentions = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(mentions.isShowing());
        RecyclerView candidates = mentions.getContentView().findViewById(R.id.mentionsList);
        SignedInApplication.waitOnMain("bob offered", () -> candidates.findViewHolderForAdapterPosition(0) != null);
        // Of the group's members only bob matches "Bo".
        assertEquals(1, candidates.getAdapter().getItemCount());
        TextView bobRow = candidates.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvMentionsItem);
        assertEquals("@Bob Baker", bobRow.getText().toString());
        bobRow.performClick();
        // Choosing him replaces "@Bo" with the full name and a trailing space, so "!" lands after
        // the space.
        assertEquals("count me in @Bob Baker ", input.getText().toString());
        type(input, "!");
        chat.findViewById(R.id.ibSend).performClick();

        MessageInfo[] got = new MessageInfo[1];
        // The one-element array lets the lambda keep the message it found for the asserts below.
        SignedInApplication.waitFor("bob gets alice's reply", () -> (got[0] = lastFrom(bob, team.getSessionId(), "alice")) != null);
        assertEquals("count me in @Bob Baker !", got[0].getContent());
        assertNotNull(got[0].getRepliedMessage());
        assertEquals("who is in?", got[0].getRepliedMessage().getContent());
        // Sending clears the input and hides the reply bar.
        assertEquals("", input.getText().toString());
        assertEquals(View.GONE, chat.findViewById(R.id.llReply).getVisibility());

        // Position 0 is the newest row; the delivery icon must be drawn while the status is still
        // new, since bob never opens the group.
        SignedInApplication.waitOnMain("her message in her chat with its delivery mark", () -> {
            RecyclerView.ViewHolder mine = list.findViewHolderForAdapterPosition(0);
            if (mine == null || !"count me in @Bob Baker !".equals(((ViewHolder) mine).mItem.getContent())) return false;
            return ((ViewHolder) mine).mItem.getStatus() == MessageInfo.MESSAGE_OUTGOING_NEW
                    && ((android.widget.ImageView) mine.itemView.findViewById(R.id.ivDelivered)).getDrawable() != null;
        });
    }

    @Test
    @Config(instrumentedPackages = "fresh.sandbox.chat.send")
    public void aBlankTextSendsNothing() throws Exception {
        mainScreen();
        ClientConnector alice = SignedInApplication.alice();
        ClientConnector bob = SignedInApplication.signIn("bob");
        SessionInfo bobSide = bob.getSession(bob.getContact("alice"));
        bob.sendMessage("hi", bobSide);
        SignedInApplication.waitFor("bob's message at alice", () -> held(alice, bobSide.getSessionId()) == 1);

        RingotelChatActivity chat = open(bobSide.getSessionId());
        EditText input = chat.findViewById(R.id.etMessage);
        // A text of spaces only counts as blank, so the send button stays hidden.
        type(input, "   ");
        assertEquals(View.GONE, chat.findViewById(R.id.ibSend).getVisibility());
        // performClick still runs on a hidden view, so this checks that a blank text sends nothing
        // even when tapped.
        chat.findViewById(R.id.ibSend).performClick();
        // Clears the spaces so the next text is exactly "ok".
        input.setText("");
        type(input, "ok");
        assertEquals(View.VISIBLE, chat.findViewById(R.id.ibSend).getVisibility());
        chat.findViewById(R.id.ibSend).performClick();

        SignedInApplication.waitFor("alice's text at bob", () -> lastFrom(bob, bobSide.getSessionId(), "alice") != null);
        List<String> fromAlice = new ArrayList<>();
        for (MessageInfo m : bob.getSessionInfo(bobSide.getSessionId()).getMessages())
            if ("alice".equals(m.getSenderId())) fromAlice.add(m.getContent());
        // Only "ok" came from alice, so the earlier tap sent no message.
        assertEquals(List.of("ok"), fromAlice);
    }

    // ---- the user's steps and what the screen shows

    /** Types the text a key at a time, the cursor after it. */
    private static void type(EditText input, String text) {
        // Appending keeps the cursor at the end and fires the text watchers once per character.
        for (char c : text.toCharArray()) input.append(String.valueOf(c));
    }

    /**
     * Matches by sender id, not by content, and keeps the last match in held order; null if the
     * sender has none.
     */
    private static MessageInfo lastFrom(ClientConnector cc, String sessionId, String sender) {
        MessageInfo found = null;
        for (MessageInfo m : cc.getSessionInfo(sessionId).getMessages()) if (sender.equals(m.getSenderId())) found = m;
        return found;
    }

    /** The typing indications that reach a second client (its events go to this listener only). */
    private static List<MessageInfo> typingSeenBy(ClientConnector cc) {
        // A copy-on-write list, so the test can read it while events are still being added.
        List<MessageInfo> typing = new java.util.concurrent.CopyOnWriteArrayList<>();
        // The proxy replaces the client's listener and answers every method with null; only
        // messageReceived calls whose message, the second argument, is of the typing type get
        // recorded.
        cc.setClientEventListener((ClientEventListener) Proxy.newProxyInstance(ClientEventListener.class.getClassLoader(),
                new Class<?>[]{ClientEventListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("messageReceived") && ((MessageInfo) args[1]).getType() == MessageInfo.MESSAGE_TYPE_TYPING)
                        typing.add((MessageInfo) args[1]);
                    return null;
                }));
        return typing;
    }
}
