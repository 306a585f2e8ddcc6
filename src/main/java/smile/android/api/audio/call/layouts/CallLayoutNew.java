/*
 * Hosts the call screen and swaps its content_body between an audio line view (ActiveLineBase) and
 * a video view (VideoCallScreen). create must run first, because it inflates the layout and sets
 * content_body and activeLineBase, which the other methods use. showActiveLine and makeVideoCall
 * register this object as an audio listener; gotDisconnected and screenOrientationChanged
 * unregister it. Camera commands travel through the static sendMessage to a handler on a
 * background thread that initVideo creates; the handler acts on each command together with the
 * previous one, held in currentCameraState. quitHandler ends that thread, resets the state and
 * locks the activity to portrait.
 */
package smile.android.api.audio.call.layouts;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_USER;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.lti.civil.CaptureException;

import java.util.Optional;

import smile.android.api.R;
import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.audio.interfaces.AudioLineListener;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.video.AVCaptureSystem;
import smile.android.api.video.videoscreen.VideoCallScreen;
import smile.cti.client.LineInfo;
import smile.cti.client.SmileContact;

public class CallLayoutNew extends LinearLayout implements AudioLineListener {

    public static final int ACTION_MAKE_CALL = 1001;
    public static final int ACTION_JOIN_CALL = 1002;
    public static final int ACTION_JOIN_GR_CALL = 1003;
    public static final int ACTION_MAKE_EXTERNAL = 1004;
    public static final int ACTION_TRANSFER_CALL = 1005;

    public static final int ADD_CONTACT_TO_CALL = 10198;

    /**
     * Camera commands carried in Message.arg1; the handler compares each incoming command with the
     * last one it handled.
     */
    public static final int CAMERA_STATE_STOP_ON_ROTATE = 1;
    public static final int CAMERA_STATE_STOPPED = 2;
    public static final int CAMERA_STATE_KEY_STOP = 3;
    public static final int CAMERA_STATE_KEY_START = 4;
    public static final int CAMERA_STATE_HIDE = 5;
    public static final int CAMERA_STATE_STARTED = 6;
    public static final int CAMERA_SWITCH = 8;
    public static final int CAMERA_STATE_ON_RESIZE = 9;
    private final int VIDEO_STATE_INITIATED = 0;
    /**
     * -1 means no command has been handled since the handler was created or quitHandler ran.
     */
    private int currentCameraState = -1;
    private View mView;
    private LineInfo currentLineInfo;
    private ActiveLineBase activeLineBase = null;
    private LinearLayout content_body;
    private String TAG = "CallActivity_smile";
    protected WindowManager.LayoutParams params;

    private VideoCallScreen videoCallScreen;
    private PermissionRequestActivity permissionRequestActivity;

    /**
     * Static so that the static sendMessage can reach it; null whenever no video session is
     * running, and then messages are dropped.
     */
    private static VideoPlayerHandler mServiceHandler;

    private boolean isConnected = false;

    public CallLayoutNew(Context context) {
        super(context);
    }

    public CallLayoutNew(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CallLayoutNew(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CallLayoutNew(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private void setCapturing(boolean isShowing) {
        ClientSingleton.getClassSingleton().getClientConnector().setCapturing(isShowing);
    }

    /**
     * Inflates with the application context and returns the view for the caller to place; this
     * view's own children are not touched.
     */
    public View create(PermissionRequestActivity permissionRequestActivity) {
        this.permissionRequestActivity = permissionRequestActivity;
        LayoutInflater inflater = (LayoutInflater) ClientSingleton.getClassSingleton().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = inflater.inflate(R.layout.call_phone_layout, null, false);
        long currentTimeMillis = System.currentTimeMillis();
        activeLineBase = new ActiveLineBase(mView.findViewById(R.id.llSmallSecondLine));
        content_body = mView.findViewById(R.id.content_body);
        return mView;
    }

    public void showActiveLine(LineInfo line) throws Exception {
        if (activeLineBase == null) {
            activeLineBase = new ActiveLineBase(mView.findViewById(R.id.llSmallSecondLine));
        }
        // activeLineBase is added only when the body is empty, so repeated calls do not add it
        // twice.
        if(content_body.getChildCount() == 0) {
            content_body.addView(activeLineBase);
        }
        currentLineInfo = line;
        ClientSingleton.toLog(getClass().getSimpleName(), "showBigActiveLine=" + currentLineInfo);
        activeLineBase.onCall(line);
        Optional<SmileContact> contactInfo = ClientSingleton.getClassSingleton().getContactInfo(line);
        // The line's video flag decides which permission is checked; with no contact found, null
        // is passed.
        if (permissionRequestActivity != null) {
            if (line.isVideoEnabled()) {
                permissionRequestActivity.checkVideoPermission(contactInfo.orElse(null));
            } else {
                permissionRequestActivity.checkAudioRecordPermission(contactInfo.orElse(null));
            }
        }
        ClientSingleton.getClassSingleton().addAudioListener(this);
    }

    /**
     * Marks the call connected and refreshes the audio view with the new line info; an exception
     * from onCall is printed and not rethrown.
     */
    public synchronized void gotConnected(LineInfo lineInfo) {
        isConnected = true;
        ClientSingleton.toLog(getClass().getSimpleName(), "gotConnected bigActiveline.connect( lineInfo)  lineInfo=" + currentLineInfo.toString());
        try {
            activeLineBase.onCall(lineInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopPlayRing() {
        if (activeLineBase != null) {
            activeLineBase.stopPlayRing();
        }
    }

    public boolean isConnected() {
        return isConnected;
    }

    public boolean isVideoScreenAvailable() {
        return videoCallScreen != null;
    }

    @SuppressLint("HandlerLeak")
    private final class VideoPlayerHandler extends Handler {
        public VideoPlayerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Runs on the background looper from initVideo, which is why CAMERA_STATE_KEY_STOP
            // posts removeVideoScreen to content_body instead of changing views here.
            switch (msg.arg1) {
                case VIDEO_STATE_INITIATED: {
                    // The first VIDEO_STATE_INITIATED after the handler starts, when the state is
                    // -1, starts the view timer; later ones hide the buttons.
                    if (currentCameraState == - 1) {
                        videoCallScreen.initViewTimer();
                    } else {
                        videoCallScreen.hideButtons();
                    }
                    break;
                }
                case CAMERA_STATE_HIDE: {
                    if (videoCallScreen != null) {
                        videoCallScreen.hideCameraLayout();
                    }
                    break;
                }
                case CAMERA_STATE_KEY_START:
                case CAMERA_STATE_STARTED: {
                    setCapturing(true);
                    break;
                }
                case CAMERA_STATE_KEY_STOP: {
                    if (ClientSingleton.getClassSingleton().getClientConnector().isCapturing()) {
                        setCapturing(false);
                    }
                    content_body.post(CallLayoutNew.this::removeVideoScreen);
                    break;
                }
                // Rotation only stops capture; when CAMERA_STATE_STOPPED follows, the previous
                // state of 1 makes that case rebuild the video screen with initVideo(true).
                case CAMERA_STATE_STOP_ON_ROTATE: {
                    if (ClientSingleton.getClassSingleton().getClientConnector().isCapturing()) {
                        setCapturing(false);
                    }
                    break;
                }

                case CAMERA_STATE_STOPPED: {
                    if (currentCameraState == CAMERA_STATE_STOP_ON_ROTATE) {
                        initVideo(true);
                    } else if (currentCameraState == CAMERA_SWITCH || currentCameraState == -1) {
                        if (currentCameraState == CAMERA_STATE_ON_RESIZE){
                            break;
                        }
                        try {
                            AVCaptureSystem.getCaptureStream().start();
                        } catch (CaptureException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
                case CAMERA_STATE_ON_RESIZE:{

                    setCapturing(true);
                    break;
                }
                case CAMERA_SWITCH: {
                    if (videoCallScreen != null) {
                        try {
                            AVCaptureSystem.getCaptureStream().stop();
                        } catch (CaptureException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Recorded after every message, including codes that match no case.
            currentCameraState = msg.arg1;
        }
    }

    /**
     * Does nothing when no handler exists; otherwise queues the command as arg1 on a pooled
     * message.
     */
    public static void sendMessage(int command) {
        if (mServiceHandler == null) {
            return;
        }
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = command;
        mServiceHandler.sendMessage(msg);
    }

    /**
     * Queues the stop-on-rotate command, closes the viewers, reinitialises the camera, empties the
     * body and unregisters the listener; a later showActiveLine or makeVideoCall registers it
     * again.
     */
    public void screenOrientationChanged() {
        ClientSingleton.toLog(getClass().getSimpleName(), "screenOrientationChanged");
        sendMessage(CAMERA_STATE_STOP_ON_ROTATE);
        if (videoCallScreen != null) {
            videoCallScreen.closeViewers();
        }
        AVCaptureSystem.getCaptureStream().reInitCamera();
        content_body.removeAllViews();
        ClientSingleton.getClassSingleton().removeAudioListener(this);
    }

    /**
     * removeVieo runs before currentLineInfo is cleared because it removes the video layout keyed
     * by that line's hashCode.
     */
    public void gotDisconnected(LineInfo lineInfo) {
        ClientSingleton.toLog(toString(), "gotDisconnected currentLineInfo " + currentLineInfo + " state=" + (currentLineInfo != null ? currentLineInfo.getState() : -1));
        removeVieo();
        activeLineBase.onCall(lineInfo);
        currentLineInfo = null;
        AVCaptureSystem.getCaptureStream().closeCamera();
        quitHandler();
        ClientSingleton.getClassSingleton().removeAudioListener(this);
    }

    /**
     * Quits the handler first so no camera commands arrive during the swap, then puts the audio
     * view back and turns the speakerphone off if it was on.
     */
    public void removeVideoScreen() {
        quitHandler();
        removeVieo();
        content_body.addView(activeLineBase);
        activeLineBase.onCall(currentLineInfo);
        if (ClientSingleton.getClassSingleton().isSpeakerphoneOn()) {
            ClientSingleton.getClassSingleton().setSpeakerphoneOn(false);
        }
    }

    /**
     * content_body is emptied even when there is no video screen; system bars are restored only
     * when one existed.
     */
    private void removeVieo() {
        if (videoCallScreen != null) {
            videoCallScreen.closeLayout(false);
            videoCallScreen = null;
            ClientSingleton.getClassSingleton().removeVideoCallLayout(currentLineInfo.hashCode());
            showSystemUI();
        }
        content_body.removeAllViews();
    }

    /**
     * Quitting the looper ends the background thread; resetting to -1 makes the next handler start
     * from the initial state. The activity is forced back to portrait, undoing the
     * SCREEN_ORIENTATION_USER set in initVideo.
     */
    private void quitHandler() {
        if (mServiceHandler != null) {
            mServiceHandler.getLooper().quit();
            mServiceHandler = null;
            currentCameraState = -1;
        }
        if (ClientSingleton.getClassSingleton().getActivity() != null && ClientSingleton.getClassSingleton().getActivity().getRequestedOrientation() != SCREEN_ORIENTATION_PORTRAIT) {
            ClientSingleton.getClassSingleton().getActivity().setRequestedOrientation(SCREEN_ORIENTATION_PORTRAIT);

        }
    }

    @Override
    public void setSpeakerphoneOn(boolean isOnSpeaker) {
        Log.e(TAG, "setSpeakerphoneOn=" + isOnSpeaker);
        activeLineBase.setSpeakerphoneOn(isOnSpeaker);
    }

    @Override
    public void setLineRecordingMode() {
        activeLineBase.setLineRecordingMode();
    }

    @Override
    public void setMicrophoneMute(boolean isOnMute) {
        if (videoCallScreen != null) {
            videoCallScreen.setMicrophoneMute(isOnMute);
        }
        activeLineBase.setMicrophoneMute(isOnMute);
    }

    /**
     * cameraStopped is true on the rotation rebuild, which skips setLayoutsVisible and the
     * orientation change; the handler is created only if none exists.
     */
    private void initVideo(boolean cameraStopped) {
        if (mServiceHandler == null) {
            HandlerThread stop = new HandlerThread("CallLayoutBackgroundHandler");
            stop.start();
            Looper looper = stop.getLooper();
            mServiceHandler = new VideoPlayerHandler(looper);
            ClientSingleton.toLog(TAG, "onCreated mServiceHandler=" + mServiceHandler);
        }
        ClientSingleton.toLog(getClass().getSimpleName(), "initVideo isVideoStarted=" + cameraStopped);
        isConnected = true;
        LayoutInflater inflater = (LayoutInflater) ClientSingleton.getClassSingleton().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View videoCallView = inflater.inflate(R.layout.videopane_call, null, false);
        videoCallScreen = new VideoCallScreen(videoCallView, currentLineInfo);
        if (!cameraStopped) {
            videoCallScreen.setLayoutsVisible();
            if (ClientSingleton.getClassSingleton().getActivity() != null && ClientSingleton.getClassSingleton().getActivity().getRequestedOrientation() != SCREEN_ORIENTATION_USER) {
                ClientSingleton.getClassSingleton().getActivity().setRequestedOrientation(SCREEN_ORIENTATION_USER);

            }
        }
        // The view is added through post so it joins the view hierarchy on the UI thread's queue.
        content_body.post(() -> {
            content_body.addView(videoCallView);
        });
        sendMessage(VIDEO_STATE_INITIATED);
    }

    public void makeVideoCall(LineInfo lineInfo) {
        currentLineInfo = lineInfo;
        // A line in state 2 is answered through setOnAnswer instead of building a video screen;
        // otherwise a screen is built only if none exists, and exceptions are ignored.
        if (currentLineInfo.getState() == 2) {
            ClientSingleton.getClassSingleton().setOnAnswer(currentLineInfo, true);
        } else {
            try {
                if (!isVideoScreenAvailable()) {
                    content_body.removeAllViews();
                    ClientSingleton.getClassSingleton().addVideoCallLayout(false);
                    initVideo(false);
                }
                hideSystemUI();
            } catch (Exception e) {

            }
        }
        ClientSingleton.getClassSingleton().addAudioListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Hides the status and navigation bars in immersive mode; showSystemUI clears both the
     * visibility flags and FLAG_LAYOUT_NO_LIMITS. Both return early when there is no activity.
     */
    private void hideSystemUI() {
        if (ClientSingleton.getClassSingleton().getActivity() == null) {
            return;
        }
        View mDecorView = ClientSingleton.getClassSingleton().getActivity().getWindow().getDecorView();
        mDecorView.setSystemUiVisibility(SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | SYSTEM_UI_FLAG_HIDE_NAVIGATION | SYSTEM_UI_FLAG_FULLSCREEN | SYSTEM_UI_FLAG_IMMERSIVE);

        ClientSingleton.getClassSingleton().getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    private void showSystemUI() {
        if (ClientSingleton.getClassSingleton().getActivity() == null) {
            return;
        }
        ClientSingleton.getClassSingleton().getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        ClientSingleton.getClassSingleton().getActivity().getWindow().getDecorView().setSystemUiVisibility(SYSTEM_UI_FLAG_VISIBLE);
    }
}
