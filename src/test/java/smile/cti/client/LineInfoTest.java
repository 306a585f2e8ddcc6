/*
 * Exercises LineInfo through its setters and checks its getters together with the states its
 * listener was told of. Each test builds its lines with line(), which registers a listener that
 * appends every state to the shared told list. When a test makes two lines, told therefore holds
 * their notices in call order across both lines.
 */
package smile.cti.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/**
 * A call line's descriptions and the changes its listeners are told of, where the call tests
 * (ClientConnectorTest, the call screens' tests) don't look: a conference's party list, an
 * inbound caller's channel, a hold on a line that is not connected.
 */
public class LineInfoTest {

    /**
     * JUnit 4 makes a new instance for each test method, so every test starts with an empty list.
     */
    private final List<Integer> told = new ArrayList<>();

    private LineInfo line() {
        LineInfo line = new LineInfo("line1");
        line.addLineEventListener(new LineEventListener() {
            // Reads the state back from the line when notified, so each entry is the state after
            // the change.
            public void stateChanged(LineInfo l) { told.add(l.getState()); }
            public void setRecording(LineInfo l, boolean recording) { }
        });
        return line;
    }

    private static ContactInfo contact(String name) {
        Map<String, Object> map = new HashMap<>();
        // The id is the lower-cased name, so Bob and Carol get the distinct ids bob and carol.
        map.put("id", name.toLowerCase());
        map.put("name", name);
        return new ContactInfo(map);
    }

    @Test
    public void aConferenceIsDescribedByItsPartiesUntilTheLineGoesIdle() {
        LineInfo line = line();
        line.setState(3, "201");
        line.addContactInfo(contact("Bob"));
        line.addContactInfo(contact("Carol"));
        line.setConferenceId("conf1", "alice");

        // told holds two 3s here although setState was called once, so one of the three calls
        // after it also notified the listener.
        assertTrue(line.isConference());
        // The order of the parties is not fixed, so either join of the two names is accepted.
        assertTrue(Set.of("Bob, Carol", "Carol, Bob").contains(line.getDescription()));
        assertEquals("alice", line.getConferenceOwner());
        assertEquals(List.of(3, 3), told);

        // Going idle, state 0, clears the conference flag and the description and sends one more
        // notice.
        line.setState(0);
        assertFalse(line.isConference());
        assertNull(line.getDescription());
        assertEquals(List.of(3, 3, 0), told);
    }

    @Test
    public void anInboundCallerIsNamedWithItsChannelAnOutboundOneByItsNumber() {
        LineInfo in = line();
        Map<String, Object> props = new HashMap<>();
        props.put("cti.CallID", "c1");
        // OffHook false marks the line inbound; the same map with true, below, gives an outbound
        // line.
        props.put("cti.OffHook", Boolean.FALSE);
        props.put("cti.CallingName", "sales:John");
        in.setCallProperties(props);
        in.setState(2, "5550100");
        assertTrue(in.isInbound());
        assertEquals("c1", in.getCallId());
        // The inbound party name is the CallingName value as given, channel prefix and all, not
        // the number passed to setState.
        assertEquals("sales:John", in.getPartyName());

        LineInfo out = line();
        props.put("cti.OffHook", Boolean.TRUE);
        out.setCallProperties(props);
        out.setState(1, "5550100");
        assertFalse(out.isInbound());
        assertEquals("5550100", out.getPartyName());
        // One notice from each line: the inbound line's 2, then the outbound line's 1.
        assertEquals(List.of(2, 1), told);
    }

    @Test
    public void holdingALineThatIsNotConnectedChangesNothing() {
        LineInfo line = line();
        line.setState(2, "5550100");
        // The line is in state 2, not connected, so setActive(false) leaves the state at 2 and
        // sends no notice.
        line.setActive(false);
        assertEquals(2, line.getState());
        assertEquals(List.of(2), told);
    }
}
