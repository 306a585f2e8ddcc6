package net.calrora.client.ios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import smile.cti.client.LineInfo;
import smile.cti.client.ServiceManager;

/**
 * CallKit with its native library (the stand-in built from stubs/native/callkit.c): each ringing
 * line gets its own call UUID, and the system's answer for a UUID answers that line.
 */
public class CallKitAdapterTest {

    private final List<String> asked = new ArrayList<>();
    private boolean muted;

    private final ServiceManager service = new ServiceManager() {
        public String getApplicationName() { return "Test"; }
        public void answerCall(String lineName, boolean video) { asked.add("answer " + lineName); }
        public void dropCall(LineInfo line) { asked.add("drop " + line.getName()); }
        public void rejectCall(LineInfo line) { asked.add("reject " + line.getName()); }
        public void holdCall(String lineName) { asked.add("hold " + lineName); }
        public void setActiveLine(String lineName) { asked.add("active " + lineName); }
        public boolean getMute() { return muted; }
        public void setMute(boolean mute) { asked.add("mute " + (muted = mute)); }
        public void setAudioSessionState(boolean active) { }
        public void setAutoconnect(LineInfo line) { }
        public void playTone(String name, boolean repeat) { }
    };

    @Test
    public void theSystemAnswersTheLineOfTheCallItWasGiven() throws Exception {
        CallKitAdapter callKit = new CallKitAdapter(service);
        LineInfo first = new LineInfo("Line 1") { };
        LineInfo second = new LineInfo("Line 2") { };
        first.addLineEventListener(callKit);
        second.addLineEventListener(callKit);
        first.setState(2, "201");
        second.setState(2, "202");

        Map<?, ?> calls = calls(callKit);
        assertEquals(2, calls.size());
        String uuid = null;
        for (Map.Entry<?, ?> e : calls.entrySet())
            if (e.getValue() == second) uuid = (String) e.getKey();
        assertNotEquals(null, uuid);

        // What the native side does when the user answers on the system's call screen.
        Method answer = CallKitAdapter.class.getDeclaredMethod("answerCall", String.class);
        answer.setAccessible(true);
        answer.invoke(callKit, uuid);
        assertEquals(List.of("answer Line 2"), asked);

        second.setState(8, "16");
        assertEquals(1, calls.size());
    }

    /**
     * Two connected calls: the second one connecting asks the system to hold the first; the
     * system's hold of it is only recorded (a repeat is ignored) and its resume makes that line
     * active; mute toggles the service's mute; the system's drop drops its line; with one call
     * left, a hold holds that line.
     */
    @Test
    public void theSystemHoldsResumesMutesAndDropsTheLinesOfItsCalls() throws Exception {
        CallKitAdapter callKit = new CallKitAdapter(service);
        LineInfo first = new LineInfo("Line 1") { };
        LineInfo second = new LineInfo("Line 2") { };
        first.addLineEventListener(callKit);
        second.addLineEventListener(callKit);
        first.setState(2, "201");
        first.setCallProperties(Map.of("cti.CallID", "c1"));
        first.setState(3);
        second.setState(2, "202");
        second.setCallProperties(Map.of("cti.CallID", "c2"));
        second.setState(3);

        Map<?, ?> calls = calls(callKit);
        assertEquals(2, calls.size());
        String one = null, two = null;
        for (Map.Entry<?, ?> e : calls.entrySet())
            if (e.getValue() == first) one = (String) e.getKey(); else two = (String) e.getKey();

        // What the native side does when the user acts on the system's call screen.
        Method hold = CallKitAdapter.class.getDeclaredMethod("setHold", String.class, boolean.class);
        Method mute = CallKitAdapter.class.getDeclaredMethod("setMute");
        Method drop = CallKitAdapter.class.getDeclaredMethod("dropCall", String.class);
        hold.setAccessible(true);
        mute.setAccessible(true);
        drop.setAccessible(true);
        hold.invoke(callKit, one, true);
        hold.invoke(callKit, one, true);
        hold.invoke(callKit, one, false);
        mute.invoke(callKit);
        drop.invoke(callKit, two);
        hold.invoke(callKit, one, true);
        assertEquals(List.of("active Line 1", "mute true", "drop Line 2", "hold Line 1"), asked);
        assertEquals(1, calls.size());
    }

    /** The adapter's calls by the UUIDs that the system knows them by. */
    private static Map<?, ?> calls(CallKitAdapter callKit) throws Exception {
        Field field = CallKitAdapter.class.getDeclaredField("activeCalls");
        field.setAccessible(true);
        return (Map<?, ?>) field.get(callKit);
    }
}
