/*
 * Drives a CallKitAdapter and the iOS AudioDevice with no phone service behind them: a stub
 * ServiceManager prints each request the adapter passes on. Two LineInfo objects report their
 * state changes to the adapter, and the adapter's native callbacks are invoked by reflection. The
 * key each call has in the adapter is also read by reflection and then passed to those callbacks.
 * The audio half pushes one native-size frame through capture into a pipe, then plays the same
 * pipe back.
 */
import com.smile.telephony.PipeInputStream;
import com.smile.telephony.PipeOutputStream;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;

import net.calrora.client.ios.AudioDevice;
import net.calrora.client.ios.CallKitAdapter;
import smile.cti.client.LineInfo;
import smile.cti.client.ServiceManager;

/**
 * The iOS bridge with the stand-ins of its native libraries (target/native on
 * java.library.path): two calls ring and connect through the system call-UI bridge, the system
 * answers, holds, mutes and drops (done here as the native side does, since the stand-in never
 * calls back), and the audio device turns 10 ms at the native rate into an 8 kHz frame and back.
 */
public class IosBridgeExample {
    public static void main(String[] args) throws Exception {
        // The stub only prints, except for mute, which it stores so that getMute returns what
        // setMute last set.
        ServiceManager service = new ServiceManager() {
            boolean mute;
            public String getApplicationName() { return "Example"; }
            public void answerCall(String lineName, boolean video) { System.out.println("service: answer " + lineName); }
            public void dropCall(LineInfo line) { System.out.println("service: drop " + line.getName()); }
            public void rejectCall(LineInfo line) { System.out.println("service: reject " + line.getName()); }
            public void holdCall(String lineName) { System.out.println("service: hold " + lineName); }
            public void setActiveLine(String lineName) { System.out.println("service: active " + lineName); }
            public boolean getMute() { return mute; }
            public void setMute(boolean m) { System.out.println("service: mute " + (mute = m)); }
            public void setAudioSessionState(boolean active) { System.out.println("service: audio session " + active); }
            public void setAutoconnect(LineInfo line) { }
            public void playTone(String name, boolean repeat) { }
        };
        CallKitAdapter callKit = new CallKitAdapter(service);
        LineInfo first = new LineInfo("Line 1") { }, second = new LineInfo("Line 2") { };
        first.addLineEventListener(callKit);
        second.addLineEventListener(callKit);
        first.setState(2, "201");
        // The key is read from the adapter, not made here, and is used by the later answer, hold
        // and drop callbacks.
        String one = uuidOf(callKit, first);
        callback(callKit, "answerCall", one);
        first.setCallProperties(Map.of("cti.CallID", "c1"));
        first.setState(3);
        second.setState(2, "202");
        second.setCallProperties(Map.of("cti.CallID", "c2"));
        second.setState(3);
        String two = uuidOf(callKit, second);
        callback(callKit, "setHold", one, true);
        callback(callKit, "setHold", one, false);
        callback(callKit, "setMute");
        callback(callKit, "dropCall", two);
        second.setState(8, "16");
        first.setState(8, "16");

        AudioDevice audio = new AudioDevice();
        System.out.println("capture lines: " + Collections.list(audio.getCaptureLines())
            + ", playback lines: " + Collections.list(audio.getPlaybackLines()) + ", native rate: " + audio.samplerate);
        audio.openPlaybackLine(AudioDevice.DEVICE_SPEAKER);
        // The pipe holds 1600 bytes, 100 ms of 8 kHz 16-bit mono, and drops its oldest bytes on
        // overflow. Because the same pipe is then the playback source, the bytes captured are the
        // bytes played.
        PipeInputStream network = new PipeInputStream(1600, 320);
        audio.startCapture(new PipeOutputStream(network));
        // A frame of zeros; the count printed next is what capture wrote after converting it to 8
        // kHz.
        audio.putFrame(new byte[audio.nativesize], audio.nativesize);
        System.out.println("8 kHz bytes captured from " + audio.nativesize + " native bytes: " + network.available());
        audio.startPlayback(network);
        System.out.println("native bytes played: " + audio.getFrame(audio.nativesize).length + ", 8 kHz bytes left: " + network.available());
        audio.stopCapture();
        audio.stopPlayback();
        System.exit(0);
    }

    private static String uuidOf(CallKitAdapter callKit, LineInfo line) throws Exception {
        // Reads the adapter's private map, whose keys are strings and whose values are lines. A
        // line is matched by identity (==), not equals, and null comes back when no entry holds
        // it.
        java.lang.reflect.Field f = CallKitAdapter.class.getDeclaredField("activeCalls");
        f.setAccessible(true);
        for (Map.Entry<?, ?> e : ((Map<?, ?>) f.get(callKit)).entrySet())
            if (e.getValue() == line) return (String) e.getKey();
        return null;
    }

    /** A call from the native side into the adapter. */
    private static void callback(CallKitAdapter callKit, String name, Object... args) throws Exception {
        // Takes the first declared method with this name and argument count, so overloads with the
        // same count depend on the order getDeclaredMethods returns. When no method matches,
        // nothing happens, and invoke unboxes the Boolean arguments.
        for (Method m : CallKitAdapter.class.getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                m.invoke(callKit, args);
                return;
            }
    }
}
