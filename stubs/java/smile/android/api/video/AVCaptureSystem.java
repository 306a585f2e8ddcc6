/*
 * Stand-in for the camera capture system of video calls. No camera can be had here, so the
 * capture stream only keeps whether the camera is open; it captures no picture.
 */
package smile.android.api.video;

public class AVCaptureSystem {

    private static final CaptureStream stream = new CaptureStream();

    public static CaptureStream getCaptureStream() {
        return stream;
    }

    public static class CaptureStream {

        private volatile boolean open;

        public void closeCamera() {
            open = false;
        }
    }
}
