package smile.android.api.video.camera2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * STAND-IN for the camera preview of a video call (the device's camera, through Camera2, can't be
 * had here). It is an empty view; release() frees nothing, as it opens no camera.
 */
public class Camera2View extends View {

    public Camera2View(Context context) {
        super(context);
    }

    public Camera2View(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Closes the camera; here there is none. */
    public void release() {
    }
}
