package smile.android.api.util.viewers.movie;

import android.graphics.Bitmap;

/**
 * Receives each frame of a playing GIF; null when the playing stops.
 */
public interface FrameListener {
    void onFrameComplete(Bitmap bitmap);
}
