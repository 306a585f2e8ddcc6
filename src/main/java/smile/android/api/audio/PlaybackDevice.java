/*
 * Plays 16-bit mono PCM from an input stream through an AudioTrack on a thread that the
 * constructor starts. The thread builds a track by trying the sample rates in
 * AudioDevice.samplePlayerRates. It then loops: it reads 8 kHz frames sized from the frame time,
 * fills empty reads from a noise table, resamples to the track rate and writes under the object
 * lock. Other threads steer it through flags: startPlayback/stopPlayback swap the stream,
 * startCapture/stopCapture toggle processing, setCurrentAudioRouting rebuilds the track for
 * another stream type, and closePlaybackLine ends the loop and releases the track.
 */
package smile.android.api.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.smile.telephony.PipeInputStream;

import java.io.InputStream;
import java.util.Random;

import smile.android.api.client.Foreground;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;

public class PlaybackDevice implements Runnable {
	private String LOG_TAG = "PlayBackDevice";
	private AudioDevice audioDevice;

	private AudioTrack audioPlayer;
	private Resampler resamplerPlayback;

	/**
	 * 300000 bytes holding 150000 little-endian 16-bit samples of low-level noise, filled once by
	 * the static block and shared by all instances.
	 */
	private static byte[] GAUSSIAN = new byte[300000];

	private Thread thread;
	private volatile boolean isReInitAudioPlayer;
	private InputStream inputStream;
	private volatile boolean playing = false;
	private boolean captured = false;
	private boolean isPlayback = false;

	boolean initiating = false;
	boolean hasNoSuppresion = false;

	public static boolean isPresent = false;

	private AUDIO_ROUTING currentAudioRouting = AUDIO_ROUTING.NORMAL;

	static {
		Random rd = new Random();
		int ix = 0;
		do {
			// nextDouble()*32 lies in [0, 32), so rounding gives 0..32 and the sample lies in
			// -16..16. The low byte is written before the high byte, matching the PCM_16BIT track.
			// The length is even, so two bytes per pass end exactly at the array end.
			long rl = Math.round(rd.nextDouble() * 32);
			short vl = (short) (rl - 16);
			GAUSSIAN[ix++] = (byte) (vl & 0xFF);
			GAUSSIAN[ix++] = (byte) (vl >> 8);
		} while (ix < GAUSSIAN.length);
	}

	/**
	 * The thread starts at once, so playback() runs before any stream is given; until
	 * startPlayback is called the loop sleeps one frame time per pass.
	 */
	public PlaybackDevice(AudioDevice audioDevice) {
		this.audioDevice = audioDevice;

		thread = new Thread(this);
		thread.start();
	}

	// Change the output device to :
	// (bluetoothEnabled)?AudioManager.STREAM_MUSIC:AudioManager.STREAM_VOICE_CALL
	public synchronized void setCurrentAudioRouting(AUDIO_ROUTING mode) {
		// Holds the same lock as the loop's write block and closePlaybackLine. An unchanged mode
		// is a no-op. Without a track only the field changes, and initPlayer reads it later to
		// choose the stream type.
		if (currentAudioRouting == mode)
			return;

		this.currentAudioRouting = mode;
		toLog("setCurrentAudioRouting setCurrentAudioRouting to " + currentAudioRouting);
		if (audioPlayer == null)
			return;

		// While this flag is set, the playback loop only sleeps. It writes to the track only while
		// holding this object's lock, so it never writes while the track is released and rebuilt.
		isReInitAudioPlayer = true;

		try {
			if (audioPlayer.getPlayState() != AudioTrack.PLAYSTATE_STOPPED)
				audioPlayer.stop();
			audioPlayer.flush();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		audioPlayer.release();
		audioPlayer = null;

		// initPlayer returns null when no rate works; the loop's write block then skips every
		// frame.
		audioPlayer = initPlayer();

		isReInitAudioPlayer = false;
	}

	public enum AUDIO_ROUTING {
		NORMAL, BLUETOOTH
	}

	public AUDIO_ROUTING getCurrentAudioRouting() {
		return currentAudioRouting;
	}

	/**
	 * Clearing playing ends the loop at its next check, after which the thread runs its exit
	 * steps. Failures of reset, including on a null stream, are ignored, and the method returns
	 * true in every case.
	 */
	public synchronized boolean closePlaybackLine() {
		playing = false;
		isPlayback = false;

		toLog("Player close audioTrack 1=" + audioPlayer);

		if (audioPlayer != null) {
			try {
				toLog("Player close audioTrack 11=" + audioPlayer);
				if (audioPlayer.getPlayState() != AudioTrack.PLAYSTATE_STOPPED)
					audioPlayer.stop();
				audioPlayer.flush();
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			if (audioPlayer != null)
				audioPlayer.release();

			audioPlayer = null;
		}

		try {
			inputStream.reset();
		} catch (Exception e) {
		}

		inputStream = null;

		toLog("Player close audioTrack 2=" + audioPlayer);
		return true;
	}

	/**
	 * Not synchronized; clearing isPlayback sends the loop to its idle branch on the next pass,
	 * and reset failures are ignored.
	 */
	public void stopPlayback() {
		toLog("stopPlayback");
		isPlayback = false;

		try {
			if (inputStream != null) {
				inputStream.reset();
				inputStream = null;
			}
		} catch (Exception e) {

		}
	}

	public void startCapture() {
		captured = true;
	}

	public void stopCapture() {
		captured = false;
	}

	/**
	 * The loop reads only while both the stream is set and isPlayback is true.
	 */
	public void startPlayback(InputStream inputStream) {
		toLog("startPlayback");
		isPlayback = true;
		this.inputStream = inputStream;
	}

	private void playback() {
		long anchorMillis;
		double upsample;
		int frameSizeSamples;
		byte[] frame, outBuffer;

		try {
			ClientSingleton.toLog(LOG_TAG, "playback()");
			anchorMillis = System.currentTimeMillis();
			hasNoSuppresion = false;

			// A false result means no rate produced a track, so the thread ends without playing.
			if (!initAudioPlayer())
				return;

			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

			captured = false;

			// Frames are taken as 8 kHz audio at 16 bytes per millisecond. With a 20 ms frame
			// time, frameSizeSamples is 320 bytes; at 48000 Hz upsample is 6.0 and outBuffer is
			// 1920 bytes. The cast applies before the multiply, so 44100 Hz (5.5125) gives 5 × 320
			// = 1600.
			upsample = AudioDevice.currentPlayerSampleRate / 8000.0;
			frameSizeSamples = audioDevice.getFrameTime() * 16; // frame size in bytes
			int outBufferSize = (int) upsample * frameSizeSamples;
			outBuffer = new byte[outBufferSize];
			frame = new byte[frameSizeSamples];

			byte[] emptyBuffer = new byte[frameSizeSamples];
			for (int ix = 0; ix < frameSizeSamples; ix++)
				emptyBuffer[ix] = 0;

			// Stops a track left playing so the play() below starts from a known state.
			if (audioPlayer == null)
				initAudioPlayer();
			else if (audioPlayer.getState() != AudioTrack.STATE_UNINITIALIZED
					&& audioPlayer.getPlayState() != AudioTrack.PLAYSTATE_STOPPED)
				try {
					audioPlayer.stop();
				} catch (IllegalStateException e2) {
					e2.printStackTrace();
				}

			audioPlayer.play();

			playing = true;

			// Only 44100 Hz uses this resampler; other rates besides 8000 go through the playback
			// processor's myPlayerResample.
			if (AudioDevice.currentPlayerSampleRate == 44100) {
				resamplerPlayback = new Resampler(false, upsample, upsample);
				resamplerPlayback.setRate(upsample);
			}
		} catch (Exception e) {
			ClientApplication.errorToLog(e);
			return;
		}

		int noOfzero = 0; // read offset into GAUSSIAN
		boolean receivedFirstBuffer = false;

		while (playing) {
			try {
				if (isReInitAudioPlayer) {
					toLog("playback sleep " + isReInitAudioPlayer);
					Thread.sleep(audioDevice.getFrameTime());
					continue;
				}

				long frameMillis = System.currentTimeMillis();

				if (inputStream != null && isPlayback) {
					int inputCount = 0;

					// Fills the frame until it is full, the stream reports end (-1, kept as a
					// sentinel) or a read returns 0.
					do {
						int bytesRead = inputStream.read(frame, inputCount, frameSizeSamples - inputCount);

						if (receivedFirstBuffer == false)
							ClientSingleton.toLog(LOG_TAG, "Playback read first buffer ="
									+ (System.currentTimeMillis() - anchorMillis) + " ms");

						if (bytesRead <= 0) {
							if (bytesRead == -1)
								inputCount = -1;
							break;
						}

						inputCount += bytesRead;
					} while (inputCount < frameSizeSamples);

					// End of stream drops the stream, so later passes idle. A partial frame goes
					// straight to writeSamples and the next read starts at once.
					if (inputCount == -1) {
						inputStream = null;
						continue;
					} else if (inputCount == 0) {
						// nothing was read: play a frame of low-level noise instead
						System.arraycopy(GAUSSIAN, noOfzero, frame, 0, frameSizeSamples);
						// The offset wraps when less than a full frame remains, keeping arraycopy
						// in bounds. With 320-byte frames the last copy starts at 299520; the next
						// offset, 299840, exceeds 299680 and resets to 0.
						noOfzero += frameSizeSamples;
						if (noOfzero > GAUSSIAN.length - frameSizeSamples)
							noOfzero = 0;
					} else if (inputCount < frameSizeSamples) {
						writeSamples(frame, inputCount);
						continue;
					}

					if (playing) {
						// skip the frame while enough data is still buffered in the pipe
						if (captured && initiating && audioDevice.getSpPlayback().myProcess(frame) == 0
								&& inputStream instanceof PipeInputStream
								&& inputStream.available() > ((PipeInputStream) inputStream).getMinBufferSize())
							continue;

						// The resampler can return no output for a frame; the loop then sleeps one
						// frame time and reads again.
						if (AudioDevice.currentPlayerSampleRate == 44100) {
							outBuffer = resamplerPlayback.process16(frame, frame.length);
							if (outBuffer == null || outBuffer.length == 0) {
								try {
									Thread.sleep(audioDevice.getFrameTime());
								} catch (Exception ie) {
								}
								continue;
							}
						} else if (AudioDevice.currentPlayerSampleRate != 8000) {
							// myPlayerResample fills outBuffer only while capture is on and
							// initiating is false.
							if (captured && !initiating)
								audioDevice.getSpPlayback().myPlayerResample(frame, outBuffer);

							if (outBuffer == null || outBuffer.length == 0) {
								try {
									Thread.sleep(audioDevice.getFrameTime());
								} catch (Exception ie) {
								}
								continue;
							}
						} else
							outBuffer = frame;
					}

					// The lock stops setCurrentAudioRouting, closePlaybackLine and writeSamples
					// from changing the track mid-write; a continue inside releases it.
					synchronized (this) {
						if (audioPlayer == null || isReInitAudioPlayer)
							continue;

						int playState = audioPlayer.getPlayState();

						// A track that is stopped or paused is restarted, and this frame is
						// dropped.
						if (playState != AudioTrack.PLAYSTATE_PLAYING) {
							if (audioPlayer.getPlayState() == AudioTrack.PLAYSTATE_STOPPED
									|| audioPlayer.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
								audioPlayer.play();
								continue;
							}
						} else if (playing) {
							audioPlayer.write(outBuffer, 0, outBuffer.length);

							if (receivedFirstBuffer == false) {
								receivedFirstBuffer = true;
								ClientSingleton.toLog(LOG_TAG, "Playback write first buffer ="
										+ (System.currentTimeMillis() - anchorMillis) + " ms");
							}

							// The exact bytes written to the track are handed to the record-side
							// processor through myRender.
							if (audioDevice.getSpRecord() != null)
								audioDevice.getSpRecord().myRender(outBuffer);
						}
					}

					// Sleeps as long as the frame took, but only when that is under half the frame
					// time. With a 20 ms frame, 3 ms of work gives a 3 ms sleep; 0 ms or 12 ms
					// gives none.
					frameMillis = System.currentTimeMillis() - frameMillis;

					if (frameMillis > 0 && frameMillis < audioDevice.getFrameTime() / 2)
						Thread.sleep(frameMillis);

					continue;
				}

				// Idle branch: while capture is on and initiating is false, both processors are
				// reset on every idle pass.
				if (captured && !initiating) {
					if (audioDevice.getSpRecord() != null)
						audioDevice.getSpRecord().reset();
					audioDevice.getSpPlayback().reset();
				}
			} catch (Exception e) {
				// The loop ends on an error only when no stream is set; otherwise it retries at
				// once without the frame sleep.
				ClientApplication.errorToLog(e);
				if (inputStream == null)
					break;
				continue;
			}

			try {
				Thread.sleep(audioDevice.getFrameTime());
			} catch (Exception ie) {
			}
		} // end while

		// On exit the track is stopped but kept. Routing is re-read from the bluetooth state, and
		// the activity's volume keys go back to the default stream.
		try {
			synchronized (this) {
				if (audioPlayer != null) {
					if (audioPlayer.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
						audioPlayer.stop();
					}
				}
			}
			if (resamplerPlayback != null) {
				resamplerPlayback.reset();
				resamplerPlayback = null;
			}

			if (ClientSingleton.getClassSingleton().isBluetoothDeviceConnected())
				currentAudioRouting = AUDIO_ROUTING.BLUETOOTH;
			else
				currentAudioRouting = AUDIO_ROUTING.NORMAL;

			if (Foreground.currentResumedActivity != null)
				Foreground.currentResumedActivity.setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);

			toLog("Playback Thread stop");
		} catch (Exception e) {
			ClientApplication.errorToLog(e);
		}
	} // end Playback

	/**
	 * The length is in bytes. A resampler is created if none exists, and whatever it returns is
	 * written while holding the lock.
	 */
	public synchronized void writeSamples(byte[] frame, int length) {
		if (resamplerPlayback == null) {
			double upsample = AudioDevice.currentPlayerSampleRate / 8000.0;
			resamplerPlayback = new Resampler(true, upsample, upsample);
			resamplerPlayback.setRate(upsample);
		}
		byte[] outBuffer = resamplerPlayback.process16(frame, length);
		if (audioPlayer != null)
			audioPlayer.write(outBuffer, 0, outBuffer.length);
	}

	/**
	 * Not synchronized. It returns at once when a track exists; otherwise it sets the routing from
	 * the bluetooth state, falling back to NORMAL if the query throws, and builds a track.
	 */
	public boolean initAudioPlayer() {

		// If the player is already initiated, then there is nothing to do
		if (audioPlayer != null)
			return true;

		AUDIO_ROUTING currentAudioRouting = AUDIO_ROUTING.NORMAL;

		try {
			if (ClientSingleton.getClassSingleton().isBluetoothDeviceConnected())
				currentAudioRouting = AUDIO_ROUTING.BLUETOOTH;
			else
				currentAudioRouting = AUDIO_ROUTING.NORMAL;
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (this.currentAudioRouting != currentAudioRouting) {
			this.currentAudioRouting = currentAudioRouting;
			if (audioPlayer != null) {
				audioPlayer.flush();
				audioPlayer.release();
				audioPlayer = null;
			}
		}

		audioPlayer = initPlayer();

		isReInitAudioPlayer = false;
		toLog("initAudioPlayer isReInitAudioPlayer" + isReInitAudioPlayer);

		return (audioPlayer != null) ? true : false;
	}

	/**
	 * The first loop only logs the device's reported output rate and buffer size. Rates are then
	 * tried in array order as mono 16-bit, and the first track that initializes is returned. The
	 * shared rate and playback processor are updated only when the rate changed. If no rate works,
	 * the result is null.
	 */
	private AudioTrack initPlayer() {
		toLog("currentAudioRouting " + currentAudioRouting);

		try {
			AudioManager aManager = (AudioManager) ClientSingleton.getClassSingleton().getSystemService(
					Context.AUDIO_SERVICE);
			String sampleRate = aManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
			String oBufferSize = aManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);

			toLog("Buffer Size and sample rate Size :" + oBufferSize + " & Rate: " + sampleRate);
		} catch (Exception ex) {
		}

		AudioTrack tmpPlayer = null;

		int[] couldbeplayer = { AudioFormat.CHANNEL_OUT_MONO };

		for (int i = 0; i <= AudioDevice.samplePlayerRates.length - 1; i++) {
			for (int j = 0; j < 1; j++) {
				try {
					toLog("initTrack Indexing " + AudioDevice.samplePlayerRates[i] + "Hz Sample Rate");
					int tmpBufferSize = AudioTrack.getMinBufferSize(AudioDevice.samplePlayerRates[i],
							couldbeplayer[j], AudioFormat.ENCODING_PCM_16BIT);

					toLog("tmpBufferSize " + tmpBufferSize);

					if (tmpBufferSize != AudioTrack.ERROR_BAD_VALUE) {
						int finalStreamType;

						// 3200 bytes is 1600 samples, or 200 ms at 8000 Hz.
						if (tmpBufferSize < 3200)
							tmpBufferSize = 3200;

						if (this.currentAudioRouting == AUDIO_ROUTING.BLUETOOTH)
							finalStreamType = AudioManager.STREAM_MUSIC;
						else
							finalStreamType = AudioManager.STREAM_VOICE_CALL;

						tmpPlayer = new AudioTrack(finalStreamType, AudioDevice.samplePlayerRates[i],
								couldbeplayer[j], AudioFormat.ENCODING_PCM_16BIT, tmpBufferSize,
								AudioTrack.MODE_STREAM);

						toLog("tmpTrack.getState()=" + tmpPlayer.getState());

						if (tmpPlayer.getState() == AudioTrack.STATE_INITIALIZED) {

							setVolumeControlStream(tmpPlayer);

							toLog("initTrackParameters(sRates) has found track settings supported by the device:\n"
									+ "Source   = "
									+ ((finalStreamType == AudioManager.STREAM_MUSIC) ? "AudioManager.STREAM_MUSIC"
											: "AudioManager.STREAM_VOICE_CALL") + "\nsRate    = "
									+ AudioDevice.samplePlayerRates[i] + "Hz\nChannel  = " + couldbeplayer[j]
									+ "\nEncoding = " + AudioFormat.ENCODING_PCM_16BIT + "\ntmpBufferSize = "
									+ tmpBufferSize);

							if (AudioDevice.currentPlayerSampleRate != AudioDevice.samplePlayerRates[i]) {
								AudioDevice.currentPlayerSampleRate = AudioDevice.samplePlayerRates[i];

								audioDevice.initPlaybackSignalProcessor();
							}

							return tmpPlayer;
						}

						tmpPlayer.release();
						tmpPlayer = null;
					} else {
						toLog("Incorrect buffer size. Continue sweeping Sampling Rate...");
					}
				} catch (Exception e) {
					ClientApplication.errorToLog(e);
					toLog("The " + AudioDevice.samplePlayerRates[i]
							+ "Hz Sampling Rate is not supported on this device");
				}
			}
		}

		return tmpPlayer;
	}

	/**
	 * Needs a resumed activity. It points the activity's volume keys at the music or voice-call
	 * stream and sets that stream to its maximum. Under bluetooth the level is 80% of the music
	 * maximum, so a maximum of 15 gives 12. The track gain is set to 0.8.
	 */
	private void setVolumeControlStream(AudioTrack player) {
		Log.e(getClass().getSimpleName(), "setVolumeControlStream 1v" + player.getStreamType());

		if (Foreground.currentResumedActivity == null)
			return;

		AudioManager audioManager = (AudioManager) ClientSingleton.getClassSingleton().getSystemService(
				Context.AUDIO_SERVICE);

		try {
			Foreground.currentResumedActivity
					.setVolumeControlStream(this.currentAudioRouting == AUDIO_ROUTING.BLUETOOTH ? AudioManager.STREAM_MUSIC
							: AudioManager.STREAM_VOICE_CALL);

			int maxStreamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);

			if (this.currentAudioRouting == AUDIO_ROUTING.BLUETOOTH)
				maxStreamVolume = (int) (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.8f);

			Log.e(getClass().getSimpleName(), "setVolumeControlStream 2v"
					+ Foreground.currentResumedActivity.getVolumeControlStream());

			audioManager.setStreamVolume(Foreground.currentResumedActivity.getVolumeControlStream(),
					maxStreamVolume, 0);

			player.setVolume(0.8f);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Sums the absolute 16-bit little-endian sample values and divides by the byte count, giving
	 * half the mean amplitude; the length must be even. Samples 100 and -100 in four bytes give
	 * 200 / 4 = 50.
	 */
	private int getLevel(byte[] noiseSamples) {
		int longValue = 0;
		for (int index = 0; index < noiseSamples.length; index += 2) {
			longValue += Math.abs((noiseSamples[index + 1] << 8) | noiseSamples[index] & 0xff);
		}

		return longValue / noiseSamples.length;
	}

	private void toLog(String data) {
		ClientSingleton.toLog(LOG_TAG, data);
	}

	/**
	 * Runs on the thread created in the constructor.
	 */
	@Override
	public void run() {
		ClientSingleton.toLog(LOG_TAG, "run");
		playback();
	}
}
