package smile.ringotel.it.registration.ringophone.qr_reader.utils.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.IOException;

/**
 * The panel where the QR reader's camera picture would be shown. No camera can be opened here, so
 * it keeps the camera source it is started with and shows nothing.
 */
public class CameraSourcePreview extends FrameLayout {

    private CameraSource cameraSource;

    public CameraSourcePreview( Context context, AttributeSet attrs ) {
        super( context, attrs );
    }

    public void start( CameraSource cameraSource ) throws IOException, SecurityException {
        this.cameraSource = cameraSource;
    }

    /**
     * Nothing is shown, so there is no picture to stop; the source is kept until release.
     */
    public void stop() {
    }

    /**
     * Releases the camera source it was started with.
     */
    public void release() {
        if( cameraSource != null ) {
            cameraSource.release();
            cameraSource = null;
        }
    }
}
