package smile.ringotel.it.sessions.chat.utils;

/**
 * Where the playing of an audio file stands: position and length in milliseconds.
 */
public class PlayingFile {
    public int current;
    public int duration;
    public boolean playing;

    public PlayingFile() {
    }
}
