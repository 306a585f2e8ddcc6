package smile.cti.client;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * What a call front end (a system call screen) asks of the client: answer, drop, reject, hold and
 * switch lines by name, the microphone, the audio session and tones.
 */
public abstract class ServiceManager
{
	public static final DateFormat DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public abstract String getApplicationName();

	public abstract void answerCall(String lineName, boolean video);

	public abstract void dropCall(LineInfo line);

	/** Declines a ringing call. */
	public abstract void rejectCall(LineInfo line);

	public abstract void holdCall(String lineName);

	public abstract void setActiveLine(String lineName);

	public abstract boolean getMute();

	public abstract void setMute(boolean mute);

	/** The system gave (true) or took back (false) the audio for calls. */
	public abstract void setAudioSessionState(boolean active);

	/** The line is to be answered as soon as it rings. */
	public abstract void setAutoconnect(LineInfo line);

	public abstract void playTone(String name, boolean repeat);
}
