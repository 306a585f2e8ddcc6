package smile.android.api.util.threadpool.contentimages;

/**
 * Told the size that an image row was measured at.
 */
public interface ResizeListener {
    void resize(int measuredWidth, int measuredHeight);
}
