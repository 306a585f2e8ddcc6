/*
 * Bridges a native audio recorder and player to telephony streams, converting between the device
 * sampling rate and 8000 Hz frames of 160 bytes of 16-bit little-endian samples. Captured device
 * buffers enter through putFrame, are collected into one nativesize block, resampled down, run
 * through spRecord and written to outputStream; silent frames are mostly withheld when that stream
 * is a PipeOutputStream. getFrame reads 160-byte frames from inputStream, runs them through
 * spPlayback, resamples them up and, while recording, also passes them to spRecord.render. Streams
 * stored by startCapture and startPlayback survive stopAudio, so setState(true) can restart the
 * native side with them.
 */
package net.calrora.client.ios;

import com.smile.telephony.PipeInputStream;
import com.smile.telephony.PipeOutputStream;
import com.smile.telephony.audio.SignalProcessor;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import smile.cti.phone.audio.AudioSystem;
import smile.util.ResourceStore;
import smile.util.Utils;

public class AudioDevice implements AudioSystem {
	public static final String	DEVICE_MICROPHONE = "Microphone";
	public static final String	DEVICE_SPEAKER = "Speaker";
	public static final String	DEVICE_RECEIVER = "Receiver";
    public static final int SAMPLE_RATE = 48000;
    public static final int STREAM_DELAY_MS = 120;
	private boolean vadMode;
	private boolean stopped;
	public int nativesize;
	private boolean mute;
	/**
	 * Shared counter: while muted it counts dropped frames, otherwise it counts withheld silent
	 * frames; every write to outputStream resets it.
	 */
	private int skipCount;
	private int streamDelayMs = STREAM_DELAY_MS;
	private int agcRecordMode = 3;
	private int agcPlaybackMode = 3;
	private int testSoundId = 1105;
	private long testStart;

	public int samplerate;
	private byte[] outputFrame;
	private byte[] inputFrame;
	private byte[] inBuffer;
	private byte[] outBuffer;
	private OutputStream outputStream;
    private InputStream inputStream;
	private SignalProcessor spRecord, spPlayback;
	private String activePlaybackLine;
    private long recorderHandle, playerHandle;
	/**
	 * silenceActive marks an ongoing VAD silence run, and silenceTailCount is how many more silent
	 * frames of that run are still forwarded.
	 */
	private boolean silenceActive;
	private int silenceTailCount;
	private byte GAUSSIAN[] = new byte[600000];
	private int gaussianOffset;
	public AudioDevice() {
		System.loadLibrary("audio");
		// samplerate holds whatever rate the native side then reports, and every buffer size below
		// follows it.
		init(SAMPLE_RATE, 10);
		samplerate = getSamplingRate();
		vadMode = true;
		// Both processors work on 80-sample frames at 8000 Hz; the capture AGC mode and the 120 ms
		// echo delay set here are the values setCaptureAGC and setAEC fall back to.
		spRecord = new SignalProcessor(80, 8000, samplerate);
		spRecord.setAGCCompressionGain(15);
		spRecord.setAGCLevel(6);
		spRecord.setAGC(agcRecordMode);
		spRecord.setVAD(1);
		spRecord.setFilter();
		spRecord.setNoiseSuppression(2);
		spRecord.setEchoCancellation(streamDelayMs);
		
		spPlayback = new SignalProcessor(80, 8000, samplerate);
		spPlayback.setNoiseSuppression(1);
		spPlayback.setAGCCompressionGain(18);
		spPlayback.setAGCLevel(3);
		spPlayback.setAGC(agcPlaybackMode);
		spPlayback.setVAD(1);
		spRecord.setResampler(samplerate, 8000);
		spPlayback.setResampler(8000, samplerate);
		outputFrame = new byte[160];
		inputFrame = new byte[160];
		// One device-rate block holds the same 80 samples as a 160-byte 8 kHz frame, e.g.
		// 48000*160/8000 = 960 bytes.
		nativesize = samplerate*160/8000;
		inBuffer = new byte[nativesize];
		outBuffer = new byte[nativesize];
		Random r = new Random();
		// Low-level noise table used as comfort noise
		for (int k=0; k<GAUSSIAN.length;) {
			// nextDouble()*8 rounds to 0..8, so each sample lies in -4..4; two bytes are written
			// per step, which needs the even table length.
			int sample = (int)(Math.round(r.nextDouble()*8)-4);
			GAUSSIAN[k++] = (byte)(sample & 0xFF);
			GAUSSIAN[k++] = (byte)(sample >> 8);
		}

        ResourceStore.toLog(this+"  samplerate="+samplerate);
	}
	/**
	 * Activation restarts only sides that have a stored stream and no handle; deactivation stops
	 * both native units but keeps the streams.
	 */
	public void setState(boolean active) {
		ResourceStore.toLog("setAudioSessionState "+active+ " handle="+recorderHandle+" phandle="+playerHandle);
        if ( active) {
			startAudio();
        }
        else {
			stopAudio();
        }
	}
	/**
	 * stopped makes the next start re-run init; the player stops with all set only when no
	 * recorder is running, and the keep-alive gets its own thread because its loop sleeps until
	 * capture restarts.
	 */
	private void stopAudio() {
		stopped = true;
		if ( playerHandle != 0 || recorderHandle != 0) {
			stopPlayer(recorderHandle == 0);
			stopRecorder(true);
			new Thread() {
				public void run() {
					sendKeepAlive();
				}
			}.start();
		}
	}
	private void startAudio() {
		if ( playerHandle == 0 || recorderHandle == 0) {
			if ( inputStream != null && playerHandle == 0) {
				startPlayback(inputStream);
			}
			if ( outputStream != null && recorderHandle == 0)
				startCapture(outputStream);
		}
	}
	public Enumeration<String> getCaptureLines() {
		String[] devices = {DEVICE_MICROPHONE};
		Vector<String> list = new Vector<String>();
		for (int i=0; i<devices.length; i++) {
			list.add(devices[i]);
		}
		ResourceStore.toLog("getCaptureLines: "+list);
		return list.elements();
	}
	public Enumeration<String> getPlaybackLines() {
		String[] devices = {DEVICE_RECEIVER, DEVICE_SPEAKER};
		Vector<String> list = new Vector<String>();
		for (int i=0; i<devices.length; i++) {
			list.add(devices[i]);
		}
		ResourceStore.toLog("getPlaybackLines: "+list);
		return list.elements();
	}
	public synchronized void openPlaybackLine(String deviceName) throws Exception {
		ResourceStore.toLog("openPlaybackLine "+deviceName);
		// Speaker output uses AGC gain 40 at level 0, the receiver the constructor values 18 and
		// 3; the processor is reset after the change.
		boolean speaker = deviceName.equals(DEVICE_SPEAKER);
		routeOutputToSpeaker(speaker);
		spPlayback.setAGCCompressionGain(speaker ? 40:18);
		spPlayback.setAGCLevel(speaker ? 0:3);
		spPlayback.reset();
		activePlaybackLine = deviceName;
		ResourceStore.toLog("openPlaybackLine "+deviceName+" speaker="+speaker);
	}
	public void closePlaybackLine() {
		ResourceStore.toLog("closePlaybackLine "+activePlaybackLine);
		// Routing is switched back only when the speaker was the open line.
		if ( activePlaybackLine != null) {
			if ( activePlaybackLine.equals(DEVICE_SPEAKER))
				routeOutputToSpeaker(false);
			activePlaybackLine = null;
		}
	}
	private void amp( byte buffer[], double factor) {
		for (int i=0; i < buffer.length; i+=2) {
			int sample = buffer[i] & 0xFF | buffer[i+1] << 8;
			sample *= factor;
			buffer[i] = (byte)(sample & 0xFF);
			buffer[i+1] = (byte)(sample >> 8);
		}
	}
	public void putFrame(byte buffer[], int frameSize) {
		// While muted, frames are dropped until skipCount reaches 100; later ones become zeros and
		// take the normal path, whose write resets skipCount and restarts the dropping.
		if ( mute) {
			if ( ++skipCount < 100) return;
			buffer = new byte[frameSize];
		}
		try {
			// At 48000 Hz (960-byte blocks) with 512-byte frames: the first call stores 512, the
			// second copies 448 to fill the block, processes it, then puts the other 64 at the
			// start of inBuffer, leaving inOffset at 64.
			int toCopy = Math.min(frameSize, nativesize-inOffset);
			System.arraycopy(buffer, 0, inBuffer, inOffset, toCopy);
			inOffset += toCopy;
			if ( inOffset >= nativesize) {

				spRecord.resample(inBuffer, outputFrame);
				boolean speaker = DEVICE_SPEAKER.equals(activePlaybackLine); 
				int hasVoice = spRecord.process(outputFrame);
				// Entering a silence run draws a tail from Utils.intRandom(50,100) so the first
				// silent frames after speech are still sent; speech ends the run.
				if ( hasVoice == 0 && !silenceActive) {
					silenceActive = true;
					silenceTailCount = Utils.intRandom(50,100);
				}
				else if ( hasVoice != 0 && silenceActive) {
					silenceActive = false;
					silenceTailCount = 0;
				}
				// A frame is written when VAD is off, the sink is not a PipeOutputStream, voice is
				// present, after more than 300 withheld frames, or during the silence tail;
				// short-circuiting means the tail only counts down on frames no earlier test
				// passed.
				if ( ! vadMode || !(outputStream instanceof PipeOutputStream) || hasVoice != 0 || ++skipCount > 300 || silenceTailCount-- > 0) {
					skipCount = 0;
					outputStream.write(outputFrame, 0, outputFrame.length);
				}
				// inOffset equals nativesize here, so this returns it to 0 before leftover bytes
				// are stored.
				inOffset-= nativesize;
			}
		
			int remain = frameSize-toCopy;
			if ( remain > 0) {
				System.arraycopy(buffer, toCopy, inBuffer, inOffset, remain);
	
				if ( (inOffset=inOffset+remain) > nativesize) {
					inOffset = inOffset-nativesize;
				}
			}
		} catch (Exception e) {
			ResourceStore.toLog("putFrame: "+e);
		}
	}
	/**
	 * Writes one 160-byte noise frame per second, reusing it, until a recorder starts or
	 * outputStream is cleared or is no longer a PipeOutputStream.
	 */
	private void sendKeepAlive() {
		byte noise[] = new byte[160];
		fillNoise(noise, 0, noise.length);

		try {
			while( recorderHandle == 0 && outputStream instanceof PipeOutputStream) {
				outputStream.write(noise, 0, noise.length);
				Thread.sleep(1000);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private int vadCount;
	private int inOffset;
	private int getLevel(byte[] sample) {
		int amp = 0;
		for (int i=0; i<sample.length; i+=2) {
			amp += Math.abs(sample[i] & 0xff | sample[i+1] << 8);
		}
		return amp/sample.length;
	}
	/**
	 * The returned buffer is always one nativesize block at the device rate; with no inputStream
	 * it stays all zeros.
	 */
	public byte[] getFrame(int frameSize) {
		byte[] outputFrame = new byte[samplerate*160/8000];
		
		if ( inputStream == null) return outputFrame;
		try {
			int inRead;
			byte inputFrame[] = new byte[160];
			int hasVoice = 0;
			boolean bytesRead = false;
			// Silent frames are skipped while the pipe holds more than its minimum buffer
			while ( (inRead = inputStream.read(inputFrame, 0, inputFrame.length)) > 0) {
				hasVoice = spPlayback.process(inputFrame);
				bytesRead = true;
				if ( hasVoice == 1) {
					break;
				}
				else if ( !(inputStream instanceof PipeInputStream)|| inputStream.available() <= ((PipeInputStream)inputStream).getMinBufferSize()) {
					break;
				}
			}
			// When the first read yields nothing, comfort noise replaces the all-zero frame.
			if ( ! bytesRead) {
				fillNoise(inputFrame, 0, inputFrame.length);
			}

			if (hasVoice==1) {
				vadCount++;
			}
			else vadCount=0;
			
			spPlayback.resample(inputFrame, outputFrame);
			// While recording, the 8 kHz far-end frame goes to the capture processor, which has
			// echo cancellation configured.
			if ( recorderHandle != 0) {
				spRecord.render(inputFrame);
			}			
			return outputFrame;
		}
		catch (Exception e) {
		}
		return outputFrame;
	}
	/**
	 * Reads the table as a ring: the offset wraps to 0 when the next frame would reach the end,
	 * then advances by length.
	 */
	private void fillNoise(byte[] inputFrame, int offset, int length) {
		if ((gaussianOffset+inputFrame.length) >= GAUSSIAN.length) {
			gaussianOffset = 0;
		}
		System.arraycopy(GAUSSIAN, gaussianOffset, inputFrame, offset, length);
		gaussianOffset += length;
	}
	/**
	 * Stores the sink and resets capture processing on every call but starts a recorder only when
	 * none runs; init is repeated after a rate change or stopAudio, and block and silence state
	 * are cleared so capture begins with an empty block.
	 */
	synchronized public void startCapture(OutputStream stream) {

		ResourceStore.toLog("startCapture rhandle="+recorderHandle+" stream="+stream);
		outputStream = stream;

	    spRecord.reset();
		if ( recorderHandle == 0) {
			if ( getSamplingRate() != samplerate || stopped) {
				init(samplerate, 10);
				stopped = false;
			}
			inOffset = 0;
			silenceActive = false;
			recorderHandle = startRecorder(samplerate);
		}

		ResourceStore.toLog("startCapture handle="+recorderHandle);
	}
	/**
	 * all is true only when no player remains; clearing outputStream also ends a running
	 * keep-alive loop.
	 */
	public void stopCapture() {
		stopRecorder(playerHandle == 0);
		outputStream = null;
		ResourceStore.toLog("stopCapture handle="+recorderHandle+" phandle="+playerHandle);
	}
    /**
     * Zeroing the handle after the native stop makes repeated calls do nothing.
     */
    synchronized private void stopRecorder(boolean all) {
        if ( recorderHandle != 0) {
    		ResourceStore.toLog("stopRecorder handle="+recorderHandle+" b="+all);
            stopRecorder(recorderHandle, all);
            recorderHandle = 0;
        }
    }
    synchronized private void stopPlayer(boolean all) {
        if ( playerHandle != 0) {
    		ResourceStore.toLog("stopPlayer handle="+playerHandle+" b="+all);
            stopPlayer(playerHandle, all);
            playerHandle = 0;
        }
    }
	/**
	 * Same restart rule as startCapture; inputStream is only set after the player starts, and
	 * until then getFrame returns zeros.
	 */
	synchronized public void startPlayback(InputStream stream) {
		ResourceStore.toLog("startPlayback handle="+playerHandle+" activePlaybackLine="+activePlaybackLine);
		spPlayback.reset();
		if ( playerHandle == 0) {
			if ( getSamplingRate() != samplerate || stopped) {
				init(samplerate, 10);
				stopped = false;
			}
			playerHandle = startPlayer(samplerate);
		}
		inputStream = stream;
		
		ResourceStore.toLog("startPlayback handle="+playerHandle+" inputStream="+inputStream);
	}
	public void stopPlayback() {
		ResourceStore.toLog("stopPlayback handle="+playerHandle+" rhandle="+recorderHandle);
		inputStream = null;
		if ( playerHandle != 0) {
			stopPlayer(recorderHandle == 0);
		}
		ResourceStore.toLog("stopPlayback handle="+playerHandle);
	}
	public void setCaptureAGC(boolean on) {
		// -1 turns AGC off, while on restores mode 3.
		spRecord.setAGC(on ? agcRecordMode:-1);
	}

	public void setPlaybackAGC(boolean on) {
		spPlayback.setAGC(on ? agcPlaybackMode:-1);
	}

	public void setAEC(int delay) {
		// A delay of 0 selects the 120 ms default.
		if ( delay == 0) delay = streamDelayMs;
		spRecord.setEchoCancellation(delay);
	}
	public void setMute(boolean mute) {
		this.mute = mute;
	    spRecord.reset();
	}
	public boolean getMute() {
		return mute;
	}

	@Override
	public void openCaptureLine(String deviceName) throws Exception {
	}
	
	@Override
	public void closeCaptureLine() {
	}

	public void setVAD(boolean on ) {
		// Besides the processor's VAD, vadMode decides in putFrame whether silent frames may be
		// withheld.
		vadMode = on;
		spRecord.setVAD(on ? 1:0);
	}
	public int getCaptureStreamLevel() { return 0; }
	public int getPlaybackStreamLevel() {return 0;}

	/**
	 * Implemented by the audio library loaded in the constructor.
	 */
	private native void routeOutputToSpeaker(boolean speaker);
	public native float getCaptureLevel();
	public native float getPlaybackLevel();
	public native void setCaptureLevel(float level);
	public native void setPlaybackLevel(float level);
	private native void init(int rate, int frameMs);
	private native long startRecorder(int samplerate);
	private native long startPlayer(int samplerate);
	private native void stopRecorder(long recorder, boolean all);
	private native void stopPlayer(long player, boolean all);
	protected native boolean setAudioSessionActive(boolean active);
	private native int getSamplingRate();
	private native String[] getCaptureDevices();
	private native String[] getPlaybackDevices();
}
