/*
 * Checks the order of alice's session list and the DiffUtil updates between two snapshots of it.
 * bob and then carol message alice, and rows() builds the sorted SessionInfoObject rows from her
 * sessions that have a last message. The test checks that carol's newer chat is on top, then makes
 * bob send again and checks that he moves to the top. Feeding the two snapshots to
 * SessionsDiffUtilCallback gives exactly one change of bob's row with payload 2, then one move.
 */
package smile.android.api.util.diffutils;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListUpdateCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import smile.cti.client.ClientConnector;
import smile.cti.client.SessionInfo;

/**
 * The session list as alice sees it: rows sorted newest message first, and when an older chat
 * gets a new message the diff moves that row to the top and redraws it with the message payload.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
public class SessionListTest {

    @AfterClass
    public static void stopServer() {
        // The null check skips the stop when the server was never created.
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void newestFirstAndTheChangedRowMovesUp() throws Exception {
        ClientConnector alice = SignedInApplication.alice();
        ClientConnector bob = SignedInApplication.signIn("bob");
        ClientConnector carol = SignedInApplication.signIn("carol");
        bob.sendMessage("one", bob.getSession(bob.getContact("alice")));
        // The pauses keep the messages' times apart, so the newest-first order has a single
        // answer.
        Thread.sleep(20);
        carol.sendMessage("two", carol.getSession(carol.getContact("alice")));
        // Both rows must exist and "two" must be on top, so the snapshot below is taken only after
        // carol's message is sorted in.
        SignedInApplication.waitFor("both messages", () -> rows(alice).size() == 2 && "two".equals(rows(alice).get(0).getLastMessage()));

        List<SessionInfoObject> before = rows(alice);
        assertEquals("carol", before.get(0).getContactId());
        assertEquals("one", before.get(1).getLastMessage());

        Thread.sleep(20);
        bob.sendMessage("three", bob.getSession(bob.getContact("alice")));
        SignedInApplication.waitFor("the new message", () -> "three".equals(rows(alice).get(0).getLastMessage()));
        List<SessionInfoObject> after = rows(alice);
        assertEquals("bob", after.get(0).getContactId());

        List<String> updates = new ArrayList<>();
        // The recorded callbacks name each update in order, so the assertion fixes both the kind
        // of update and its positions.
        DiffUtil.calculateDiff(new SessionsDiffUtilCallback(before, after)).dispatchUpdatesTo(new ListUpdateCallback() {
            public void onInserted(int position, int count) { updates.add("inserted"); }
            public void onRemoved(int position, int count) { updates.add("removed"); }
            public void onMoved(int fromPosition, int toPosition) { updates.add("moved " + fromPosition + " " + toPosition); }
            public void onChanged(int position, int count, Object payload) { updates.add("changed " + position + " " + payload); }
        });
        // bob's row (second before) is redrawn with the message payload, and the rows swap
        assertEquals("[changed 1 2, moved 0 1]", updates.toString());
        // bob's and carol's clients are ended once the snapshots are compared.
        bob.onExit();
        carol.onExit();
    }

    /** Alice's sessions with messages, as list rows in the list's order. */
    private static List<SessionInfoObject> rows(ClientConnector cc) {
        List<SessionInfoObject> rows = new ArrayList<>();
        for (Iterator<SessionInfo> it = cc.getSessionInfos(); it.hasNext(); ) {
            SessionInfo session = it.next();
            // Sessions without a last message are skipped, so only chats with messages become
            // rows.
            if (session.getLastMessage() != null) rows.add(new SessionInfoObject(session));
        }
        // Collections.sort uses SessionInfoObject's own ordering, which the assertions show puts
        // the newest message first.
        Collections.sort(rows);
        return rows;
    }
}
