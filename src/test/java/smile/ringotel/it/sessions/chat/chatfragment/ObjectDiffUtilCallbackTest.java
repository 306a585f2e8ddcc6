/*
 * Checks ObjectDiffUtilCallback on an old and a new row list: same-day labels match, a message
 * matches its edited copy by id but differs in content, and a label does not match a message.
 */
package smile.ringotel.it.sessions.chat.chatfragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import smile.cti.client.MessageInfo;
import smile.ringotel.it.sessions.chat.utils.MessageInfoDay;

/**
 * A chat's rows are diffed by message id, and day labels, whose ids change each time, by day.
 */
public class ObjectDiffUtilCallbackTest {

    @Test
    public void dayLabelsMatchByDayAndMessagesById() {
        MessageInfo m = new MessageInfo("m1", "alice", "hi", 0, 0, 1000L) {};
        MessageInfo edited = new MessageInfo("m1", "alice", "hello", 0, 0, 1000L) {};
        ObjectDiffUtilCallback cb = new ObjectDiffUtilCallback(
                Arrays.asList(new MessageInfoDay("3 Feb"), m, new MessageInfoDay("4 Feb")),
                Arrays.asList(new MessageInfoDay("3 Feb"), edited, m));

        assertTrue(cb.areItemsTheSame(0, 0));
        assertTrue(cb.areItemsTheSame(1, 1));
        assertFalse(cb.areContentsTheSame(1, 1));
        // Position 2 holds the 4 Feb label in the old list but the message m in the new one.
        assertFalse(cb.areItemsTheSame(2, 2));
    }
}
