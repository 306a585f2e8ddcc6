/*
 * Stand-in for the camera capture system of video calls. No camera can be had here, so the
 * capture stream opens none and captures no picture; closing it is logged.
 */
package smile.android.api.video;

import smile.android.api.mainclasses.ClientSingleton;

public class AVCaptureSystem {

    private static final CaptureStream stream = new CaptureStream();

    public static CaptureStream getCaptureStream() {
        return stream;
    }

    public static class CaptureStream {

        public void closeCamera() {
            ClientSingleton.toLog("AVCaptureSystem", "closeCamera");
        }
    }
}
