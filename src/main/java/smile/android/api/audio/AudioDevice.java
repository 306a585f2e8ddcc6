/*
 * Manages one lazily created capture device and one playback device for a call, and builds the
 * record and playback SignalProcessor instances those devices fetch through the getters. Start and
 * stop requests come in through the AudioSystem methods and are gated on ClientSingleton state:
 * whether a line is active, how many lines are working, and the video channel flags. An output
 * stream that arrives before a capture device exists is held in outputStream and attached when
 * createCaptureDevice later builds the device. The constructor registers the instance with
 * ClientSingleton, and no device is opened until a start call.
 */
package smile.android.api.audio;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import smile.android.api.audio.call.connectionservice.PhoneCallReceiver;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.phone.audio.AudioSystem;

public class AudioDevice implements AudioSystem {

	/**
	 * Fixed names Recorder_0 to Recorder_2, filled once in the constructor and handed out through
	 * getCaptureLines.
	 */
	private Vector<String> capltureLines = new Vector<String>();
	private Vector<String> playbackLines = new Vector<String>();
	private CaptureDevice captureDevice;
	private PlaybackDevice playbackDevice;
	private com.smile.telephony.audio.SignalProcessor spRecord;
	private com.smile.telephony.audio.SignalProcessor spPlayback;
	private OutputStream outputStream;
	/**
	 * The current rates are static, so they are shared by all instances and read each time a
	 * signal processor is rebuilt; each defaults to the first array entry.
	 */
	public static int[] samplePlayerRates = new int[] { 8000, 44100 };
	public static int[] sampleRecorderRates = new int[] { 8000 };
	public static int currentPlayerSampleRate = samplePlayerRates[0];
	public static int currentRecorderSampleRate = sampleRecorderRates[0];
	/**
	 * Frame length fed to the buffer size formulas below; at 10 the frameTime * 16 size comes to
	 * 160.
	 */
	public int frameTime = 10;
	private final int AGC_PLAYBACK_LEVEL1 = 4;
	private final int AGC_PLAYBACK_LEVEL2 = 2;
	private final int AGC_COMPRESSION_GAIN1 = 15;
	private final int AGC_COMPRESSION_GAIN2 = 30;

	public CaptureDevice getCaptureDevice() {
		return captureDevice;
	}

	/**
	 * Builds three capture and three playback names and registers this object with the singleton;
	 * no device is opened here.
	 */
	public AudioDevice() {
		ClientSingleton.toLog(getClass().getSimpleName(), " start Thread: " + Thread.currentThread().getName());
		for (int i = 0; i < 3; i++) {
			capltureLines.addElement("Recorder_" + i);
		}
		for (int i = 0; i < 3; i++) {
			playbackLines.addElement("Player_" + i);
		}
		ClientSingleton.getClassSingleton().setAudioDevice(this);

	}

	public void openCaptureLine(String lineInfo) {

	}

	public void openPlaybackLine(String lineInfo) {
	}

	/**
	 * Falls back to NORMAL while no playback device exists, so callers get a value before playback
	 * starts.
	 */
	public PlaybackDevice.AUDIO_ROUTING getCurrentAudioRouting() {
		if (playbackDevice != null) {
			return playbackDevice.getCurrentAudioRouting();
		} else {
			return PlaybackDevice.AUDIO_ROUTING.NORMAL;
		}
	}

	/**
	 * Dropped without effect when no playback device exists yet.
	 */
	public void setCurrentAudioRouting(PlaybackDevice.AUDIO_ROUTING audioRouting) {
		if (playbackDevice != null) {
			playbackDevice.setCurrentAudioRouting(audioRouting);
		}
	}

	/**
	 * Only creates the device if none exists; if the constructor throws, the field stays null and
	 * callers' null checks skip the device.
	 */
	public void openPlaybackDevice() {
		try {
			ClientSingleton.toLog(AudioDevice.class.getSimpleName(), "openPlaybackDevice");
			if (playbackDevice == null) {
				playbackDevice = new PlaybackDevice(this);
			}
		} catch (Exception e) {
			ClientApplication.errorToLog(e);
		}
	}

	public void openCaptureDevice() {
		// Nothing happens unless the singleton reports an active line.
		ClientSingleton.getClassSingleton().getActiveLine().ifPresent(activeLine -> {
			ClientSingleton.toLog(AudioDevice.class.getSimpleName(),
					"openCaptureDevice ClientSingleton.getClassSingleton().isTelephonyConnectionIsEmpty()"
							+ ClientSingleton.getClassSingleton().canCreateCapture());
			if (!ClientSingleton.getClassSingleton().canCreateCapture()) {
				createCaptureDevice();

			} else {
				createCaptureDevice();
			}
		});

	}

	/**
	 * Only creates the device if none exists; a failed construction is logged and leaves
	 * captureDevice null.
	 */
	public void createCaptureDevice() {
		try {
			ClientSingleton.toLog(AudioDevice.class.getSimpleName(),
					"createCaptureDevice ClientSingleton.getClassSingleton().getCurrentGsmPhoneState() "
							+ PhoneCallReceiver.TELE_PHONE_STATE);
			if (captureDevice == null) {
				captureDevice = new CaptureDevice(this);
				// a stream handed over before the device existed is attached now
				if (outputStream != null) {
					captureDevice.startCapture(outputStream);
				}
			}
		} catch (Exception e) {
			ClientApplication.errorToLog(e);
		}
	}

	public boolean isCaptureDeviceIdOpened() {
		return captureDevice != null;
	}

	public void closeCaptureLine() {
		ClientSingleton.toLog(AudioDevice.class.getSimpleName(), "closeCaptureLine");

	}

	/**
	 * Closes both devices through closeLine, not only the playback side.
	 */
	public void closePlaybackLine() {
		ClientSingleton.toLog("LineListener", "closePlaybackLine");
		try {
			closeLine();
		} catch (Exception e) {
			ClientApplication.errorToLog(e);
		}

	}

	public void startCapture(OutputStream outputStream) {
		try {
			ClientSingleton.toLog(AudioDevice.class.getSimpleName(),
					"startCapture lineInfo=" + ClientSingleton.getClassSingleton().getActiveLine());
			// When neither the video show flag is set nor a line is active, the call does nothing
			// and the stream is not stored.
			if (ClientSingleton.IS_VIDEO_CHANNEL_SHOW
					|| ClientSingleton.getClassSingleton().getActiveLine().isPresent()) {
				ClientSingleton.toLog(AudioDevice.class.getSimpleName(), "startCapture captureDevice=" + captureDevice);
				openCaptureDevice();
				if (captureDevice != null) {
					captureDevice.startCapture(outputStream);
				} else {
					// Kept so that a later createCaptureDevice can attach it once the device
					// exists.
					this.outputStream = outputStream;
				}
				// Playback device is opened here too, and its capture side is started together
				// with the microphone.
				openPlaybackDevice();
				if (playbackDevice != null) {
					playbackDevice.startCapture();
				}
			}

		} catch (Exception e) {
			ClientApplication.errorToLog(e);
		}

	}

	public void startPlayback(InputStream inputStream) {
		try {
			ClientSingleton.toLog(AudioDevice.class.getSimpleName(), "startPlayback playbackDevice=" + playbackDevice);
			openPlaybackDevice();
			if (playbackDevice != null) {
				playbackDevice.startPlayback(inputStream);
			}
		} catch (Exception e) {
			ClientApplication.errorToLog(e);
		}
	}

	public void stopCapture() {
		ClientSingleton.toLog(AudioDevice.class.getSimpleName(),
				"stopCapture ClientSingleton.getClassSingleton().getWorkingLines()="
						+ ClientSingleton.getClassSingleton().getWorkingLines());
		if (captureDevice != null) {
			try {
				// With more than one working line the device is only stopped and kept for reuse;
				// with one or none it is closed and dropped.
				if (ClientSingleton.getClassSingleton().getWorkingLines() > 1) {
					captureDevice.stopCapture();
				} else {
					captureDevice.closeCaptureLine();
					captureDevice = null;
				}

			} catch (Exception e) {
				// On failure the close is tried once more, and the device is dropped either way so
				// the next start builds a new one.
				try {
					captureDevice.closeCaptureLine();
				} catch (Exception e1) {

				}
				captureDevice = null;
			}
		}
		// A pending stream that was never attached is closed and cleared so a later device will
		// not pick it up.
		if (outputStream != null) {
			try {
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			outputStream = null;
		}
		if (playbackDevice != null) {
			playbackDevice.stopCapture();
		}
		ClientSingleton.toLog(AudioDevice.class.getSimpleName(), "stopCapture captureDevice = " + captureDevice);
	}

	public void stopPlayback() {
		ClientSingleton.toLog(AudioDevice.class.getSimpleName(),
				"stopPlayback  playbackDevice=" + playbackDevice + " lines="
						+ ClientSingleton.getClassSingleton().getActiveLine());
		if (playbackDevice != null) {
			// While a line is active playback is only stopped; otherwise the device is closed and
			// dropped, but it stays set if the close throws.
			if (ClientSingleton.getClassSingleton().getActiveLine().isPresent())
				playbackDevice.stopPlayback();
			else
				try {
					playbackDevice.closePlaybackLine();
					playbackDevice = null;
				} catch (Exception e) {

					e.printStackTrace();
				}
		}
	}

	public void setVAD(boolean b) {

	}

	public void setState(boolean isActive) {

	}

	public void setMute(boolean b) {

	}

	public boolean getMute() {
		return false;
	}

	public void setCaptureLevel(float level) {

	}

	public float getCaptureLevel() {
		return 0;
	}

	public int getCaptureStreamLevel() {
		return 0;
	}

	public void setPlaybackLevel(float level) {
	}

	public float getPlaybackLevel() {
		return 0;
	}

	public int getPlaybackStreamLevel() {
		return 0;
	}

	public Enumeration<String> getCaptureLines() {
		return capltureLines.elements();
	}

	public Enumeration<String> getPlaybackLines() {
		return playbackLines.elements();
	}

	/**
	 * Rebuilds the processors only for devices that exist, so the current video flags are applied
	 * to them.
	 */
	public void setLiveTVShowMode() {
		ClientSingleton.toLog(AudioDevice.class.getSimpleName(), "setLiveTVShowMode");
		if (captureDevice != null) {
			try {
				initRecordSignalProcessor();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (playbackDevice != null) {
			initPlaybackSignalProcessor();
		}
	}

	public void setCaptureAGC(boolean b) {

	}

	public void setPlaybackAGC(boolean b) {

	}

	public void setAEC(int level) {

	}

	public int getFrameTime() {
		return frameTime;
	}

	public com.smile.telephony.audio.SignalProcessor getSpPlayback() {
		if (spPlayback == null) {
			initPlaybackSignalProcessor();
		}
		return spPlayback;
	}

	/**
	 * Returns null if building the record processor throws.
	 */
	public com.smile.telephony.audio.SignalProcessor getSpRecord() {
		if (spRecord == null) {
			try {
				initRecordSignalProcessor();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return spRecord;
	}

	public void initPlaybackSignalProcessor() {
		// The old instance's global references are released before it is replaced, so repeated
		// rebuilds do not keep it alive.
		if (spPlayback != null) {
			spPlayback.removeGlobalReferences();
			spPlayback = null;
		}

		spPlayback = com.smile.telephony.audio.SignalProcessor.getInstance(80, 8000, currentPlayerSampleRate);

		spPlayback.setResampler(currentPlayerSampleRate, 8000);
		spPlayback.setVAD(1);

		if (ClientSingleton.IS_VIDEO_CHANNEL_SHOW || ClientSingleton.IS_VIDEO_CHANNEL_VIEW) {
			spPlayback.setNoiseSuppression(-1);
			spPlayback.setEchoCancellation(-1);
		}
		// AGC settings for the speaker state are applied before the arrays are sized.
		switchSpeaker();
		// With 44100 Hz, k is 5.5125 and is truncated to 5, giving 10 * 16 * 5 = 800 for the
		// second size; at 8000 Hz it is 160.
		double k = (double) currentPlayerSampleRate / 8000;

		spPlayback.initArrays(frameTime * 16, frameTime * 16 * (int) k);
		ClientSingleton.toLog(AudioDevice.class.getSimpleName(), "initPlaybackSignalProcessor done");
	}

	public void initRecordSignalProcessor() throws Exception {
		if (spRecord != null) {
			spRecord.removeGlobalReferences();
			spRecord = null;
		}
		spRecord = com.smile.telephony.audio.SignalProcessor.getInstance(80, 8000, currentRecorderSampleRate);
		spRecord.setResampler(currentRecorderSampleRate, 8000);
		spRecord.setVAD(1);
		// The video modes disable noise suppression and echo cancellation; the normal case takes
		// the echo level from the singleton.
		if (ClientSingleton.IS_VIDEO_CHANNEL_SHOW || ClientSingleton.IS_VIDEO_CHANNEL_VIEW) {
			spRecord.setNoiseSuppression(-1);
			spRecord.setEchoCancellation(-1);
		} else {
			spRecord.setNoiseSuppression(2);
			spRecord.setEchoCancellation(ClientSingleton.echoRecordCancelation);
		}
		spRecord.setAGCLevel(3);
		spRecord.setAGCCompressionGain(20);
		spRecord.setAGC(3);
		spRecord.setNoiseSuppression(2);

		// At 8000 Hz k is 8, so sizeB = 10 * 8 * 2 * 8 = 1280 and the second initArrays size is
		// 1280 / 8 = 160.
		double k = ((float) currentRecorderSampleRate / 1000f);
		int sizeB = (frameTime * 8 * 2) * (int) k;
		spRecord.initRenderer(frameTime * 16);

		spRecord.initArrays(frameTime * 16, sizeB / 8);
		ClientSingleton.toLog(AudioDevice.class.getSimpleName(), "initRecordSignalProcessor done");

	}

	/**
	 * Speakerphone on gives AGC level 2 and gain 30, off gives level 4 and gain 15; the processor
	 * is reset after the change. Does nothing before a playback processor exists.
	 */
	public void switchSpeaker() {
		if (spPlayback != null) {
			spPlayback.setAGCLevel(ClientSingleton.getClassSingleton().isSpeakerphoneOn() ? 2 : 4);
			spPlayback.setAGCCompressionGain(ClientSingleton.getClassSingleton().isSpeakerphoneOn() ? 30 : 15);
			spPlayback.reset();
		}
	}

	/**
	 * Each close failure is only printed, and both fields are nulled regardless, so the next open
	 * creates fresh devices.
	 */
	public void closeLine() {
		ClientSingleton.toLog("LineListener",
				"closeLine playbackDevice=" + playbackDevice + "" + "captureDevice=" + captureDevice);
		if (captureDevice != null) {
			try {
				captureDevice.closeCaptureLine();
			} catch (Exception e) {
				e.printStackTrace();
			}
			captureDevice = null;
		}
		if (playbackDevice != null) {
			try {
				playbackDevice.closePlaybackLine();
			} catch (Exception e) {
				e.printStackTrace();
			}
			playbackDevice = null;
		}
	}
}
