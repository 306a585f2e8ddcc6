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

    private final ServiceManager service = new ServiceManager() {
        public String getApplicationName() { return "Test"; }
        public void answerCall(String lineName, boolean video) { asked.add("answer " + lineName); }
        public void dropCall(LineInfo line) { asked.add("drop " + line.getName()); }
        public void rejectCall(LineInfo line) { asked.add("reject " + line.getName()); }
        public void holdCall(String lineName) { }
        public void setActiveLine(String lineName) { }
        public boolean getMute() { return false; }
        public void setMute(boolean mute) { }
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

        Field field = CallKitAdapter.class.getDeclaredField("activeCalls");
        field.setAccessible(true);
        Map<?, ?> calls = (Map<?, ?>) field.get(callKit);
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
}
