package smile.cti.phone.audio;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

/**
 * An audio device of the phone: named capture and playback lines, and streams of 8000 Hz 16-bit
 * mono little-endian PCM in 10 ms frames of 160 bytes. Capture writes the microphone's frames to
 * the sink given to startCapture; playback reads the frames to play from the source given to
 * startPlayback. Levels with a magnitude below 1 are a fraction of the device's range.
 */
public interface AudioSystem
{
	/** The system gave (true) or took back (false) the audio for calls. */
	void setState(boolean active);

	Enumeration<String> getCaptureLines();

	Enumeration<String> getPlaybackLines();

	void openCaptureLine(String name) throws Exception;

	void openPlaybackLine(String name) throws Exception;

	void closeCaptureLine();

	void closePlaybackLine();

	void startCapture(OutputStream sink);

	void stopCapture();

	void startPlayback(InputStream source);

	void stopPlayback();

	void setCaptureLevel(float level);

	float getCaptureLevel();

	void setPlaybackLevel(float level);

	float getPlaybackLevel();

	int getCaptureStreamLevel();

	int getPlaybackStreamLevel();

	void setCaptureAGC(boolean on);

	void setPlaybackAGC(boolean on);

	/** delayMs: the echo path's delay, 0 for the device's default, -1 for off. */
	void setAEC(int delayMs);

	void setVAD(boolean on);

	void setMute(boolean mute);

	boolean getMute();
}
