/*
 * Builds call messages with a fixed id, sender and time of 1000, then checks the Activity taken
 * from their content. The type follows the message status, and the other fields come from the JSON
 * when it parses.
 */
package smile.cti.client;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A call message's activity, read from its JSON content (org.json.smile.JSONObject.getMap).
 */
public class MessageInfoTest {

    private static MessageInfo call(int status, String content) {
        // The time 1000 is what the non-JSON case expects back as timestart.
        MessageInfo m = new MessageInfo("m1", "alice", content, MessageInfo.MESSAGE_TYPE_CALL, status, 1000L);
        return m;
    }

    @Test
    public void aCallRecordGivesItsActivity() {
        Activity a = call(MessageInfo.MESSAGE_CALL_OUTGOING,
                "{\"id\":\"a7\",\"type\":\"x\",\"timestart\":5,\"subject\":\"Sales\",\"caller\":\"alice\"}").getActivity();
        assertEquals("outbound", a.getType());
        assertEquals("a7", a.getId());
        assertEquals(5, a.getTimestart());
        assertEquals("Sales", a.getSubject());
        assertEquals("inbound", call(MessageInfo.MESSAGE_CALL_INCOMING, "{}").getActivity().getType());
    }

    @Test
    public void contentThatIsNotJsonGivesTheMessageTime() {
        // Content that does not parse leaves the id null, while type and timestart still come from
        // the status and the message time.
        Activity a = call(MessageInfo.MESSAGE_CALL_INCOMING, "not json").getActivity();
        assertEquals("inbound", a.getType());
        assertEquals(1000, a.getTimestart());
        assertEquals(null, a.getId());
    }
}
