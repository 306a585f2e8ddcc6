package smile.ringotel.it.sessions.chat.viewers.movie;

/**
 * Receives each frame of a playing movie in a chat; null when the playing stops.
 */
public interface FrameListener extends smile.android.api.util.viewers.movie.FrameListener {
}
