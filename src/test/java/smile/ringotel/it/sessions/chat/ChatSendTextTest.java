package smile.ringotel.it.sessions.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;
import smile.cti.client.ClientEventListener;
import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.chatfragment.ChatListViewAdapterR;
import smile.ringotel.it.sessions.chat.chatfragment.ChatMessagesPaneFragmentR;
import smile.ringotel.it.sessions.chat.chatfragment.holders.ViewHolder;
import smile.ringotel.it.sessions.chat.utils.MessageInfoDay;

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
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void aReplyWithAMentionReachesBobWhoSawHerTypingAndShowsWithItsDeliveryMark() throws Exception {
        mainScreen();
        ClientConnector alice = SignedInApplication.alice();
        ClientConnector bob = SignedInApplication.signIn("bob");
        List<MessageInfo> typingAtBob = typingSeenBy(bob);
        SessionInfo team = bob.createSession(List.of(bob.getContact("alice"), bob.getContact("carol")), "Team");
        bob.sendMessage("who is in?", team);
        bob.sendMessage("lunch at noon", team);
        SignedInApplication.waitFor("bob's messages at alice", () -> held(alice, team.getSessionId()) == 2);

        RingotelChatActivity chat = open(team.getSessionId());
        RecyclerView list = fragment(chat).getRecyclerView();
        // a long press on bob's first message selects it; the bar's reply takes it
        bubble(row(list, "who is in?").itemView, "who is in?").performLongClick();
        chat.findViewById(R.id.ivSelectedReply).performClick();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.llReply).getVisibility());
        assertEquals("Bob Baker: who is in?", ((TextView) chat.findViewById(R.id.tvReplyText)).getText().toString());

        EditText input = chat.findViewById(R.id.etMessage);
        type(input, "count me in @Bo");
        SignedInApplication.waitFor("bob sees alice typing", () -> !typingAtBob.isEmpty());
        assertEquals("alice", typingAtBob.get(0).getSenderId());
        PopupWindow mentions = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(mentions.isShowing());
        RecyclerView candidates = mentions.getContentView().findViewById(R.id.mentionsList);
        SignedInApplication.waitOnMain("bob offered", () -> candidates.findViewHolderForAdapterPosition(0) != null);
        assertEquals(1, candidates.getAdapter().getItemCount());
        TextView bobRow = candidates.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvMentionsItem);
        assertEquals("@Bob Baker", bobRow.getText().toString());
        bobRow.performClick();
        assertEquals("count me in @Bob Baker ", input.getText().toString());
        type(input, "!");
        chat.findViewById(R.id.ibSend).performClick();

        MessageInfo[] got = new MessageInfo[1];
        SignedInApplication.waitFor("bob gets alice's reply", () -> (got[0] = lastFrom(bob, team.getSessionId(), "alice")) != null);
        assertEquals("count me in @Bob Baker !", got[0].getContent());
        assertNotNull(got[0].getRepliedMessage());
        assertEquals("who is in?", got[0].getRepliedMessage().getContent());
        assertEquals("", input.getText().toString());
        assertEquals(View.GONE, chat.findViewById(R.id.llReply).getVisibility());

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
        type(input, "   ");
        assertEquals(View.GONE, chat.findViewById(R.id.ibSend).getVisibility());
        chat.findViewById(R.id.ibSend).performClick();
        input.setText("");
        type(input, "ok");
        assertEquals(View.VISIBLE, chat.findViewById(R.id.ibSend).getVisibility());
        chat.findViewById(R.id.ibSend).performClick();

        SignedInApplication.waitFor("alice's text at bob", () -> lastFrom(bob, bobSide.getSessionId(), "alice") != null);
        List<String> fromAlice = new ArrayList<>();
        for (MessageInfo m : bob.getSessionInfo(bobSide.getSessionId()).getMessages())
            if ("alice".equals(m.getSenderId())) fromAlice.add(m.getContent());
        assertEquals(List.of("ok"), fromAlice);
    }

    // ---- the user's steps and what the screen shows

    /** The launcher started with alice signed in, once her chats tab shows. */
    private static MainActivity mainScreen() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SignedInApplication.alice();
        SignedInApplication.waitOnMain("the chats tab", () -> activity.getSessionLayout() != null && activity.getSessionLayout().isResumed());
        return activity;
    }

    /** The chat screen of that session, as the chats tab opens it. */
    private static RingotelChatActivity open(String sessionId) {
        return Robolectric.buildActivity(RingotelChatActivity.class, new Intent().putExtra("sessionId", sessionId)).setup().get();
    }

    private static ChatMessagesPaneFragmentR fragment(RingotelChatActivity chat) {
        return (ChatMessagesPaneFragmentR) chat.getSupportFragmentManager().findFragmentById(R.id.flChatMessages);
    }

    /** Types the text a key at a time, the cursor after it. */
    private static void type(EditText input, String text) {
        for (char c : text.toCharArray()) input.append(String.valueOf(c));
    }

    /** The row of the message with that text, once it is on screen. */
    private static RecyclerView.ViewHolder row(RecyclerView list, String content) throws InterruptedException {
        RecyclerView.ViewHolder[] row = new RecyclerView.ViewHolder[1];
        SignedInApplication.waitOnMain("the row of " + content, () -> {
            List<?> values = ((ChatListViewAdapterR) list.getAdapter()).getValues();
            for (int i = 0; i < values.size(); i++)
                if (!(values.get(i) instanceof MessageInfoDay) && content.equals(((MessageInfo) values.get(i)).getContent()))
                    return (row[0] = list.findViewHolderForAdapterPosition(i)) != null;
            return false;
        });
        return row[0];
    }

    /** The view of the row that shows the text. */
    private static View bubble(View row, String text) {
        if (row instanceof TextView && text.equals(((TextView) row).getText().toString())) return row;
        if (row instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) row).getChildCount(); i++) {
                View found = bubble(((android.view.ViewGroup) row).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    private static int held(ClientConnector cc, String sessionId) {
        SessionInfo session = cc.getSessionInfo(sessionId);
        return session == null ? -1 : session.getMessages().size();
    }

    private static MessageInfo lastFrom(ClientConnector cc, String sessionId, String sender) {
        MessageInfo found = null;
        for (MessageInfo m : cc.getSessionInfo(sessionId).getMessages()) if (sender.equals(m.getSenderId())) found = m;
        return found;
    }

    /** The typing indications that reach a second client (its events go to this listener only). */
    private static List<MessageInfo> typingSeenBy(ClientConnector cc) {
        List<MessageInfo> typing = new java.util.concurrent.CopyOnWriteArrayList<>();
        cc.setClientEventListener((ClientEventListener) Proxy.newProxyInstance(ClientEventListener.class.getClassLoader(),
                new Class<?>[]{ClientEventListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("messageReceived") && ((MessageInfo) args[1]).getType() == MessageInfo.MESSAGE_TYPE_TYPING)
                        typing.add((MessageInfo) args[1]);
                    return null;
                }));
        return typing;
    }
}
