package smile.android.api.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * The PCM16 rate converter of capture (44.1 kHz to 8 kHz) and playback (8 kHz to 44.1 kHz).
 */
public class ResamplerTest {

    private static final double AMPLITUDE = 10000;

    /** One second of a tone, resampled in 10 ms blocks as the audio threads do. */
    private static short[] resample(int fromRate, int toRate, double hz) {
        Resampler r = new Resampler(false, (double) toRate / fromRate, (double) toRate / fromRate);
        r.setRate((double) toRate / fromRate);
        short[] out = new short[2 * toRate];
        int n = 0, block = fromRate / 100;
        for (int start = 0; start < fromRate; start += block) {
            byte[] pcm = new byte[2 * block];
            for (int i = 0; i < block; i++) {
                int s = (int) Math.round(AMPLITUDE * Math.sin(2 * Math.PI * hz * (start + i) / fromRate));
                pcm[2 * i] = (byte) s;
                pcm[2 * i + 1] = (byte) (s >> 8);
            }
            byte[] o = r.process16(pcm, pcm.length);
            for (int i = 0; i < o.length / 2; i++) out[n++] = (short) (o[2 * i] & 0xFF | o[2 * i + 1] << 8);
        }
        return Arrays.copyOf(out, n);
    }

    /** Sign changes and RMS over the middle half, away from the start-up of the filter. */
    private static void assertTone(short[] s, int rate, double hz) {
        int from = s.length / 4, to = 3 * s.length / 4, crossings = 0;
        double power = 0;
        for (int i = from; i < to; i++) {
            if ((s[i - 1] < 0) != (s[i] < 0)) crossings++;
            power += (double) s[i] * s[i];
        }
        assertEquals(2 * hz * (to - from) / rate, crossings, 2);
        assertEquals(AMPLITUDE / Math.sqrt(2), Math.sqrt(power / (to - from)), AMPLITUDE * 0.03);
    }

    @Test
    public void downsamplingKeepsLengthAndToneAndDropsWhatIsAboveTheNewBand() {
        short[] out = resample(44100, 8000, 1000);
        // Only the filter's half-width (about 8 output samples) is still held back.
        assertTrue("length " + out.length, out.length >= 7980 && out.length <= 8000);
        assertTone(out, 8000, 1000);
        // 6 kHz can't exist at 8 kHz; without the low-pass it would fold back to 2 kHz.
        double power = 0;
        short[] alias = resample(44100, 8000, 6000);
        for (int i = 2000; i < 6000; i++) power += (double) alias[i] * alias[i];
        assertTrue(Math.sqrt(power / 4000) < AMPLITUDE * 0.02);
    }

    @Test
    public void upsamplingKeepsLengthAndTone() {
        short[] out = resample(8000, 44100, 1000);
        assertTrue("length " + out.length, out.length >= 44100 - 50 && out.length <= 44100);
        assertTone(out, 44100, 1000);
    }
}
