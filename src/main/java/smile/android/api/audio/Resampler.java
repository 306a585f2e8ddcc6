package smile.android.api.audio;

import java.util.Arrays;

/**
 * Streaming rate converter for 16-bit mono little-endian PCM by band-limited (windowed-sinc)
 * interpolation. The factor is the output rate over the input rate: 8000/44100 takes 44.1 kHz to
 * 8 kHz. When it is below 1 the filter also cuts the band to the new Nyquist frequency, so tones
 * above it vanish instead of folding back. Input is kept across calls, so blocks join without
 * clicks; each call returns the output samples whose filter span the input so far covers. The
 * first call therefore returns the filter's half-width fewer, later calls about length * factor.
 */
public class Resampler {
	// kernel table entries per zero crossing of the sinc
	private static final int STEPS = 256;

	private final int zeroCrossings;
	private final float[] kernel;
	private double factor;

	// input samples the filter has not yet passed, and the time of the next output sample in them
	private short[] history;
	private int historyLength;
	private double time;

	/**
	 * highQuality widens the filter from 8 to 16 zero crossings on each side. The factor starts at
	 * minFactor; the callers set it again with setRate.
	 */
	public Resampler(boolean highQuality, double minFactor, double maxFactor) {
		zeroCrossings = highQuality ? 16 : 8;
		// One side of the symmetric kernel: sinc under a Blackman window, x in zero crossings.
		kernel = new float[zeroCrossings * STEPS + 2];
		for (int i = 0; i <= zeroCrossings * STEPS; i++) {
			double x = (double) i / STEPS;
			double sinc = i == 0 ? 1 : Math.sin(Math.PI * x) / (Math.PI * x);
			double w = 0.42 + 0.5 * Math.cos(Math.PI * x / zeroCrossings)
					+ 0.08 * Math.cos(2 * Math.PI * x / zeroCrossings);
			kernel[i] = (float) (sinc * w);
		}
		factor = minFactor;
	}

	/** Set before the first block: a stream keeps the filter width of its first call. */
	public void setRate(double factor) {
		this.factor = factor;
	}

	public byte[] process16(byte[] pcm, int length) {
		double cutoff = Math.min(1, factor);
		// input samples on each side of an output sample that the filter reaches
		int taps = (int) Math.ceil(zeroCrossings / cutoff);
		int n = length / 2;
		if (history == null) {
			// Zeros before the stream put the first output sample on the first input sample.
			history = new short[taps + n];
			historyLength = taps;
			time = taps;
		}
		if (historyLength + n > history.length)
			history = Arrays.copyOf(history, historyLength + n);
		for (int i = 0; i < n; i++)
			history[historyLength++] = (short) (pcm[2 * i] & 0xFF | pcm[2 * i + 1] << 8);

		double step = 1 / factor;
		int max = Math.max(0, (int) ((historyLength - taps - time) / step) + 1);
		byte[] out = new byte[2 * max];
		int o = 0;
		while (time + taps < historyLength && o < out.length) {
			int center = (int) time;
			double frac = time - center;
			double sum = 0;
			for (int k = 1 - taps; k <= taps; k++) {
				double d = Math.abs(k - frac) * cutoff * STEPS;
				int j = (int) d;
				if (j >= zeroCrossings * STEPS)
					continue;
				sum += history[center + k] * (kernel[j] + (kernel[j + 1] - kernel[j]) * (d - j));
			}
			// Scaling by the cutoff keeps the gain at 1 when the band is narrowed.
			int s = (int) Math.round(sum * cutoff);
			s = Math.max(-32768, Math.min(32767, s));
			out[o++] = (byte) s;
			out[o++] = (byte) (s >> 8);
			time += step;
		}
		// Input left of the next output's filter span is no longer needed.
		int drop = (int) time - taps + 1;
		if (drop > 0) {
			System.arraycopy(history, drop, history, 0, historyLength - drop);
			historyLength -= drop;
			time -= drop;
		}
		return o == out.length ? out : Arrays.copyOf(out, o);
	}

	/** Forgets the stream: the next block starts a new one. */
	public void reset() {
		history = null;
	}
}
