package smile.ringotel.it.registration.ringophone.qr_reader.utils.camera;

import android.content.Context;

import com.google.android.gms.vision.Detector;

/**
 * The camera settings for the QR reader and the detector that its frames go to. No camera can be
 * opened here, so no frame ever reaches the detector; release frees the detector.
 */
public class CameraSource {

    private final Detector<?> detector;
    private int facing;
    private int previewWidth;
    private int previewHeight;
    private float fps;
    private String focusMode;
    private String flashMode;

    private CameraSource( Detector<?> detector ) {
        this.detector = detector;
    }

    /**
     * Releases the detector and with it its processor.
     */
    public void release() {
        if( detector != null ) {
            detector.release();
        }
    }

    public static class Builder {

        private final CameraSource cameraSource;

        public Builder( Context context, Detector<?> detector ) {
            cameraSource = new CameraSource( detector );
        }

        /**
         * 0 for the back camera, 1 for the front one.
         */
        public Builder setFacing( int facing ) {
            cameraSource.facing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize( int width, int height ) {
            cameraSource.previewWidth = width;
            cameraSource.previewHeight = height;
            return this;
        }

        public Builder setRequestedFps( float fps ) {
            cameraSource.fps = fps;
            return this;
        }

        /**
         * A Camera.Parameters focus mode, or null for the camera's own.
         */
        public Builder setFocusMode( String focusMode ) {
            cameraSource.focusMode = focusMode;
            return this;
        }

        /**
         * A Camera.Parameters flash mode, or null for the camera's own.
         */
        public Builder setFlashMode( String flashMode ) {
            cameraSource.flashMode = flashMode;
            return this;
        }

        public CameraSource build() {
            return cameraSource;
        }
    }
}
