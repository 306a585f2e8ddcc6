package smile.android.api.audio.interfaces;

/**
 * A call screen that shows the audio state of the call.
 */
public interface AudioLineListener {

    void setLineRecordingMode();

    void setSpeakerphoneOn(boolean on);

    void setMicrophoneMute(boolean mute);
}
