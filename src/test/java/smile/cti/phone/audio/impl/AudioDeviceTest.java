/*
 * Compares the lines AudioDevice lists with what Java Sound reports for this machine, then streams
 * audio through those lines. machineHas and concat scan every mixer's source and target line
 * infos, so the expected result follows the host rather than being fixed. await polls a condition
 * with a time limit. For capture and for playback, the test checks one outcome on a machine that
 * has the line and the opposite outcome on one that lacks it.
 */
package smile.cti.phone.audio.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.smile.telephony.PipeInputStream;
import com.smile.telephony.PipeOutputStream;

import java.util.Collections;
import java.util.List;

import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

import org.junit.Test;

/**
 * The desktop audio device on the Java Sound this machine offers: it lists the mixers that have
 * data lines, and capture and playback start and stop on them (a headless machine has none, and
 * then nothing is read or written).
 */
public class AudioDeviceTest {

    /**
     * True when any mixer offers a line whose class is the given one or a subtype of it.
     */
    private static boolean machineHas(Class<?> lineClass) {
        for (Mixer.Info info : javax.sound.sampled.AudioSystem.getMixerInfo())
            for (Line.Info l : concat(javax.sound.sampled.AudioSystem.getMixer(info)))
                if (lineClass.isAssignableFrom(l.getLineClass())) return true;
        return false;
    }

    private static Line.Info[] concat(Mixer m) {
        // Source infos come first, then target infos, in one array of the summed length.
        Line.Info[] s = m.getSourceLineInfo(), t = m.getTargetLineInfo(), all = new Line.Info[s.length + t.length];
        System.arraycopy(s, 0, all, 0, s.length);
        System.arraycopy(t, 0, all, s.length, t.length);
        return all;
    }

    /**
     * Polls every 20 ms and gives up after 3000 ms with the condition still false, so a stalled
     * device fails the assertion instead of hanging the test.
     */
    private static boolean await(java.util.function.BooleanSupplier c) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 3000; !c.getAsBoolean(); Thread.sleep(20))
            if (System.currentTimeMillis() > end) return false;
        return true;
    }

    @Test
    public void listsTheMachinesLinesAndCapturesAndPlaysOnThem() throws Exception {
        AudioDevice device = new AudioDevice();
        List<String> capture = Collections.list(device.getCaptureLines());
        List<String> playback = Collections.list(device.getPlaybackLines());
        assertEquals(machineHas(TargetDataLine.class), !capture.isEmpty());
        assertEquals(machineHas(SourceDataLine.class), !playback.isEmpty());

        // network collects captured audio, and far holds the audio waiting to be played.
        PipeInputStream network = new PipeInputStream(16000, 320), far = new PipeInputStream(16000, 320);
        byte[] tone = new byte[1600];
        // 800 samples of a 1000 Hz sine at 8000 samples per second, which is 100 ms, with
        // amplitude 8000. Each sample is written low byte first, so at i = 2, s = 8000 = 0x1F40
        // gives the bytes 0x40 and 0x1F.
        for (int i = 0; i < 800; i++) {
            int s = (int) (8000 * Math.sin(2 * Math.PI * 1000 * i / 8000));
            tone[2 * i] = (byte) s;
            tone[2 * i + 1] = (byte) (s >> 8);
        }
        // The tone is queued before playback starts, so the playback branch can watch far drain.
        new PipeOutputStream(far).write(tone, 0, tone.length);
        device.startCapture(new PipeOutputStream(network));
        device.startPlayback(far);
        if (capture.isEmpty()) {
            // With no capture line opened, starting capture writes nothing into network.
            assertEquals(0, network.available());
        } else {
            device.openCaptureLine(capture.get(0));
            // Once a capture line is open, at least 160 bytes must reach network within the wait.
            assertTrue(await(() -> network.available() >= 160));
        }
        if (playback.isEmpty()) {
            // With no playback line, all 1600 queued bytes stay unread and the playback level
            // reads 0.
            assertEquals(1600, far.available());
            assertEquals(0, device.getPlaybackStreamLevel());
        } else {
            device.openPlaybackLine(playback.get(0));
            // Playback reads from far, so fewer than the 1600 queued bytes must remain.
            assertTrue(await(() -> far.available() < 1600));
        }
        device.stopCapture();
        device.stopPlayback();
        device.closeCaptureLine();
        device.closePlaybackLine();
    }

    /** A line the machine doesn't have is refused, for playback and for capture. */
    @Test
    public void aLineTheMachineLacksIsRefused() {
        AudioDevice device = new AudioDevice();
        // fail throws an AssertionError, which catch (Exception) does not catch, so an open that
        // succeeds still fails the test.
        try {
            device.openPlaybackLine("No such device");
            fail("opened");
        } catch (Exception e) {
            assertTrue(e instanceof LineUnavailableException);
        }
        try {
            device.openCaptureLine("No such device");
            fail("opened");
        } catch (Exception e) {
            assertTrue(e instanceof LineUnavailableException);
        }
    }
}
