import com.smile.telephony.PipeInputStream;
import com.smile.telephony.PipeOutputStream;

import java.util.Collections;
import java.util.List;

import smile.cti.phone.audio.impl.AudioDevice;

/**
 * The desktop audio device on this machine's Java Sound: lists its capture and playback lines,
 * captures and plays half a second on the first of each (when there are any), and shows that a
 * line the machine lacks is refused.
 */
public class DesktopAudioExample {
    public static void main(String[] args) throws Exception {
        AudioDevice device = new AudioDevice();
        List<String> capture = Collections.list(device.getCaptureLines());
        List<String> playback = Collections.list(device.getPlaybackLines());
        System.out.println("capture lines: " + capture);
        System.out.println("playback lines: " + playback);

        PipeInputStream network = new PipeInputStream(16000, 320), far = new PipeInputStream(16000, 320);
        byte[] tone = new byte[8000];
        for (int i = 0; i < tone.length / 2; i++) {
            int s = (int) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000));
            tone[2 * i] = (byte) s;
            tone[2 * i + 1] = (byte) (s >> 8);
        }
        new PipeOutputStream(far).write(tone, 0, tone.length);
        device.startCapture(new PipeOutputStream(network));
        device.startPlayback(far);
        if (!capture.isEmpty()) device.openCaptureLine(capture.get(0));
        if (!playback.isEmpty()) device.openPlaybackLine(playback.get(0));
        Thread.sleep(500);
        System.out.println("captured bytes: " + network.available() + ", left to play: " + far.available() + " of " + tone.length);
        device.stopCapture();
        device.stopPlayback();
        device.closeCaptureLine();
        device.closePlaybackLine();
        try {
            device.openPlaybackLine("No such device");
        } catch (Exception e) {
            System.out.println("refused: " + e);
        }
        // the device's line watch is a timer thread of its own
        System.exit(0);
    }
}
