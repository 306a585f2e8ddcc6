package smile.ringotel.it.sessions.chat;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.AfterClass;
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
import smile.ringotel.it.sessions.chat.chatfragment.ChatListViewAdapterR;

/**
 * alice's unread e-mails are marked read when she opens the chat that holds them, and one that
 * comes into the open chat as it comes; a mail in a chat she has not opened stays unread.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
public class ChatEmailReadTest {

    private static final String INVOICE = "{\"from\":\"billing@shop.test\",\"to\":\"sales@example.test\","
            + "\"subject\":\"Invoice 7\",\"text\":\"Please find the invoice\",\"html\":\"<p>Please find the invoice</p>\"}";
    private static final String REMINDER = "{\"from\":\"billing@shop.test\",\"to\":\"sales@example.test\","
            + "\"subject\":\"Reminder\",\"text\":\"The invoice is due\",\"html\":\"<p>The invoice is due</p>\"}";
    private static final String RECEIPT = "{\"from\":\"store@shop.test\",\"to\":\"sales@example.test\","
            + "\"subject\":\"Receipt 9\",\"text\":\"Thank you\",\"html\":\"<p>Thank you</p>\"}";

    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void anOpenedMailIsMarkedReadAnUnopenedOneStaysUnread() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ClientConnector alice = SignedInApplication.alice();
        ClientConnector bob = SignedInApplication.signIn("bob");
        ClientConnector carol = SignedInApplication.signIn("carol");
        SignedInApplication.waitFor("bob and carol signed in", () -> bob.getContact("alice") != null && carol.getContact("alice") != null);
        String invoice = SignedInApplication.server.post("bob", "alice", MessageInfo.MESSAGE_TYPE_EMAIL, INVOICE, 0);
        String receipt = SignedInApplication.server.post("carol", "alice", MessageInfo.MESSAGE_TYPE_EMAIL, RECEIPT, 0);
        SessionInfo bobs = bob.getSession(bob.getContact("alice"));
        SessionInfo carols = carol.getSession(carol.getContact("alice"));
        SignedInApplication.waitFor("both mails unread at alice", () -> status(alice, bobs, invoice) == MessageInfo.MESSAGE_INCOMING_NEW
                && status(alice, carols, receipt) == MessageInfo.MESSAGE_INCOMING_NEW);

        // alice opens bob's chat from her chats tab: the mail is read on the server (bob sees it
        // read) and its row offers the answers of a read mail
        RingotelChatActivity chat = ChatSteps.openChat(main, bobs.getSessionId());
        SignedInApplication.waitFor("the mail read at bob", () -> status(bob, bobs, invoice) == MessageInfo.MESSAGE_OUTGOING_READ);
        SignedInApplication.waitOnMain("the read mail's answers", () -> {
            View row = row(chat, invoice);
            return row != null && row.findViewById(R.id.llAssigned).getVisibility() == View.VISIBLE;
        });

        // a mail that comes into the open chat is read as it comes
        String reminder = SignedInApplication.server.post("bob", "alice", MessageInfo.MESSAGE_TYPE_EMAIL, REMINDER, 0);
        SignedInApplication.waitOnMain("the new mail read at bob", () -> status(bob, bobs, reminder) == MessageInfo.MESSAGE_OUTGOING_READ);

        // carol's mail, in a chat alice has not opened, stays unread on both sides
        assertEquals(MessageInfo.MESSAGE_OUTGOING_NEW, status(carol, carols, receipt));
        assertEquals(MessageInfo.MESSAGE_INCOMING_NEW, status(alice, carols, receipt));
    }

    private static int status(ClientConnector cc, SessionInfo session, String id) {
        SessionInfo held = cc.getSessionInfo(session.getSessionId());
        MessageInfo message = held == null ? null : held.getMessage(id);
        return message == null ? -1 : message.getStatus();
    }

    /** The mail's row as the chat shows it, the list scrolled to it; null while not laid out. */
    private static View row(RingotelChatActivity chat, String id) {
        RecyclerView list = chat.findViewById(R.id.chatrecyclerview);
        ChatListViewAdapterR adapter = (ChatListViewAdapterR) list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i) == null || !id.equals(adapter.getItem(i).getId())) continue;
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder == null) list.scrollToPosition(i);
            return holder == null ? null : holder.itemView;
        }
        return null;
    }
}
