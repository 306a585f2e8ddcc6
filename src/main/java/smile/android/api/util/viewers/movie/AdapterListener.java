package smile.android.api.util.viewers.movie;

/**
 * An adapter that redraws the row of one message, e.g. when the next frame of its GIF is ready.
 */
public interface AdapterListener {
    void reloadHolder(Object msgId);
}
