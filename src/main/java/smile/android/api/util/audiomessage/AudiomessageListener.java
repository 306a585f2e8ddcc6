package smile.android.api.util.audiomessage;

/**
 * Told by AudioPlayer how the playing of a voice message goes, by the message file's path. It
 * also keeps each file's position, so playing resumes where it stopped.
 */
public interface AudiomessageListener {
    /** the position to resume from, in milliseconds */
    int getCurrentPosition(String path);
    void setCurrentPosition(String path, int currentPosition);
    void startPlaying(String path, int duration);
    void stopPlaying(String path);
}
