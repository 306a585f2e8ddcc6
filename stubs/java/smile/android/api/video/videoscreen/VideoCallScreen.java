package smile.android.api.video.videoscreen;

import android.view.View;

import smile.cti.client.LineInfo;

/**
 * STAND-IN for the video call screen, which renders the remote video and the camera preview on
 * the inflated videopane_call layout (video decoding and the camera can't be had here). It only
 * shows and hides that layout; no video is drawn and the controls do nothing.
 */
public class VideoCallScreen {

    private final View videoCallView;

    public VideoCallScreen(View videoCallView, LineInfo lineInfo) {
        this.videoCallView = videoCallView;
    }

    /** Starts the timer that hides the controls; here there are none. */
    public void initViewTimer() {
    }

    public void hideButtons() {
    }

    public void hideCameraLayout() {
    }

    /** Stops the video renderers; here there are none. */
    public void closeViewers() {
    }

    public void setLayoutsVisible() {
        videoCallView.setVisibility(View.VISIBLE);
    }

    public void closeLayout(boolean keepVideo) {
        videoCallView.setVisibility(View.GONE);
    }

    /** Shows the microphone button muted or not; here there is none. */
    public void setMicrophoneMute(boolean microphoneMute) {
    }
}
