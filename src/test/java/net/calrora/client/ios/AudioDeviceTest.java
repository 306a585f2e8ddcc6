package net.calrora.client.ios;

import static org.junit.Assert.assertEquals;

import com.smile.telephony.PipeInputStream;
import com.smile.telephony.PipeOutputStream;

import org.junit.Test;

/**
 * The iOS audio device with its native library (the stand-in built from stubs/native/audio.c):
 * 10 ms frames between the native rate and the 8 kHz pipes, and the audio session going away and
 * coming back.
 */
public class AudioDeviceTest {

    @Test
    public void framesCrossBetweenTheNativeRateAndThePipes() throws Exception {
        AudioDevice device = new AudioDevice();
        assertEquals(AudioDevice.SAMPLE_RATE, device.samplerate);
        PipeInputStream network = new PipeInputStream(1600, 320);
        device.startCapture(new PipeOutputStream(network));

        // The native recorder hands over 10 ms at 48 kHz in pieces; one 8 kHz frame comes of them.
        for (int piece = 0; piece < 3; piece++) {
            byte[] pcm = new byte[320];
            for (int i = 0; i < 160; i++) {
                int s = (int) (8000 * Math.sin(2 * Math.PI * 1000 * (piece * 160 + i) / 48000));
                pcm[2 * i] = (byte) s;
                pcm[2 * i + 1] = (byte) (s >> 8);
            }
            assertEquals(0, network.available());
            device.putFrame(pcm, pcm.length);
        }
        assertEquals(160, network.available());

        // The native player asks for 10 ms at its rate and gets that frame back, upsampled.
        device.startPlayback(network);
        assertEquals(960, device.getFrame(960).length);
        assertEquals(0, network.available());

        // While the session is taken away, capture sends keep-alive frames to the network.
        device.setState(false);
        long end = System.currentTimeMillis() + 3000;
        while (network.available() == 0 && System.currentTimeMillis() < end) Thread.sleep(20);
        assertEquals(160, network.available());
        device.setState(true);
        device.stopCapture();
        device.stopPlayback();
    }
}
