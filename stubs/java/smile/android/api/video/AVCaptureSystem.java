/*
 * Stand-in for the camera capture system of video calls. No camera can be had here, so the
 * capture stream opens none and captures no picture; it keeps whether it was started, and its
 * starting, stopping, re-opening and closing are logged.
 */
package smile.android.api.video;

import com.lti.civil.CaptureException;

import smile.android.api.mainclasses.ClientSingleton;

public class AVCaptureSystem {

    private static final CaptureStream stream = new CaptureStream();

    public static CaptureStream getCaptureStream() {
        return stream;
    }

    public static class CaptureStream {

        private volatile boolean started;

        public void start() throws CaptureException {
            started = true;
            ClientSingleton.toLog("AVCaptureSystem", "start");
        }

        public void stop() throws CaptureException {
            started = false;
            ClientSingleton.toLog("AVCaptureSystem", "stop");
        }

        /** The camera is opened again (after a rotation); a started stream stays started. */
        public void reInitCamera() {
            ClientSingleton.toLog("AVCaptureSystem", "reInitCamera started=" + started);
        }

        public void closeCamera() {
            started = false;
            ClientSingleton.toLog("AVCaptureSystem", "closeCamera");
        }
    }
}
