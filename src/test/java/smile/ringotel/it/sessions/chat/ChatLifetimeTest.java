package smile.ringotel.it.sessions.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MainActivity;

/**
 * bob sends alice a message that lives 2 s and one that lives on: her chat shows both, counts the
 * short one down, lets no long press select it, and drops it when it expires.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
public class ChatLifetimeTest {

    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void aMessageWithALifetimeLeavesTheChatWhenItExpiresAndTheOtherStays() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ClientConnector alice = SignedInApplication.alice();
        ClientConnector bob = SignedInApplication.signIn("bob");
        SignedInApplication.waitFor("alice among bob's contacts", () -> bob.getContact("alice") != null);
        SessionInfo bobsChat = bob.getSession(bob.getContact("alice"));
        bob.sendMessage("stays", bobsChat);
        SignedInApplication.waitFor("bob's chat at alice", () -> ChatSteps.chatWith(alice, "bob") != null);
        RingotelChatActivity screen = ChatSteps.openChat(main, ChatSteps.chatWith(alice, "bob").getSessionId());
        bob.sendMessage("gone soon", bobsChat, 2, null);

        SignedInApplication.waitOnMain("both messages shown", () -> new HashSet<>(ChatSteps.texts(screen)).equals(Set.of("stays", "gone soon")));
        // the short-lived message's time shows what is left of it, not when it came
        TextView left = (TextView) ChatSteps.row(screen, "gone soon");
        SignedInApplication.waitOnMain("the countdown", () -> timeOf(left).matches("00:0[0-2]"));
        // a long press selects no short-lived message
        left.performLongClick();
        assertFalse(RingotelChatActivity.isMessageSelectedMenuMode);

        SignedInApplication.waitOnMain("the expired message gone", () -> ChatSteps.texts(screen).equals(java.util.List.of("stays")));
        assertEquals(1, ChatSteps.chatWith(alice, "bob").getMessages().stream().filter(m -> m.getLifetime() <= 0 && "stays".equals(m.getContent())).count());
        assertTrue(ChatSteps.chatWith(alice, "bob").getMessages().stream().noneMatch(m -> "gone soon".equals(m.getContent())));
    }

    /** The time shown in the row of the message whose text view this is. */
    private static String timeOf(TextView text) {
        android.view.View row = text;
        while (row.getParent() instanceof android.view.View && row.findViewById(smile.ringotel.it.R.id.tvMessageTime) == null) row = (android.view.View) row.getParent();
        TextView time = row.findViewById(smile.ringotel.it.R.id.tvMessageTime);
        return time == null ? "" : time.getText().toString();
    }
}
