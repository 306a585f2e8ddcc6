/*
 * Runs a hold-and-swipe voice message panel inside the chat activity. audiomessageUpDown shows the
 * panel, starts the ripple and begins recording into a new file. Gestures on the microphone view
 * then end the recording: a left swipe discards it through onExit, and a centre gesture sends it
 * through sendAudioFile. Both paths restore the microphone position, drop the recorder and finish
 * by hiding the panel and calling clearAudioMessage on the activity. messageRecorder is the shared
 * state: it is non-null only while a recording is open.
 */
package smile.ringotel.it.sessions.chat.audiomessage;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.File;

import smile.android.api.audio.MessageRecorder;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.swipe.OnSwipeListener;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.RingotelChatActivity;

public class AudioMessageLayout implements View.OnTouchListener {
    private RingotelChatActivity context;
    private ViewGroup llAudiomessageLayout;
    /**
     * Non-null only between startRecord and the stop in sendAudioFile or onExit; this is what
     * stops a second recorder from starting.
     */
    private MessageRecorder messageRecorder = null;
    /**
     * Bottom edge used when laying out the panel; it stays 0 until setScreenHeight is called, so
     * callers must set it before showing the panel.
     */
    private int screenHeight = 0;

    private int UPDATE_RECORD_TIME = 2;

    private boolean isAudiomessageShown;

    private String TAG = this.getClass().getSimpleName();

    private ViewGroup mainScreen;
    private MyImageView microphone;
    private GestureDetector gestureDetector;
    private float initialX;
    private float initialTouchX;
    private float startX; // initial microphone position
    private PulseButtonLayout pulseButtonLayout;

    public AudioMessageLayout(RingotelChatActivity context) {

        this.context = context;

        mainScreen = (ViewGroup) context.findViewById(R.id.mainScreen);
        ViewGroup llAudiomessage = (ViewGroup) context.findViewById(R.id.llAudiomessage);
        llAudiomessageLayout = (ViewGroup) context.getLayoutInflater().inflate(R.layout.chat_player_layout, llAudiomessage, false);
        llAudiomessage.addView(llAudiomessageLayout);

        isAudiomessageShown = false;


        View rlPulseButton = llAudiomessageLayout.findViewById(R.id.rlPulseButton);
        // These three listeners return false, so touches on the pulse views are not consumed here.
        rlPulseButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        View rlPulseBackground = llAudiomessageLayout.findViewById(R.id.rlPulseBackground);
        rlPulseBackground.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        View llPulseBackground = llAudiomessageLayout.findViewById(R.id.llPulseBackground);
        llPulseBackground.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        ImageCache imageCache = MobileApplication.getInstance().getImageCache();

        microphone = (MyImageView) llAudiomessageLayout.findViewById(R.id.ibMicrophone);
        microphone.setImageBitmap(imageCache.getSvgBitmap(R.raw.ic_microphon));

        // The swipe listener turns microphone gestures into the two ways of ending a recording;
        // returning true marks every classified swipe as handled.
        gestureDetector = new GestureDetector(context, new OnSwipeListener() {
            @Override
            public boolean onSwipe(Direction direction) {
                if (direction == Direction.left) {
                    onExit();
                }

                if (direction == Direction.center) {
                    sendAudioFile();
                }
                return true;
            }
        });

        microphone.setOnTouchListener(this);
        microphone.requestFocus();
        pulseButtonLayout = (PulseButtonLayout) llAudiomessageLayout.findViewById(R.id.rlPulseButton);

        // Read once at construction; sendAudioFile and onExit move the microphone back to this x
        // after a drag.
        startX = microphone.getX();
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public MyImageView getMicrophone() {
        return microphone;
    }


    private void startRecord() {
        if (messageRecorder == null) {
            // The file name carries the current epoch millis, for example "rec-1700000000000", so
            // each recording gets its own name.
            String fileName = "rec-".concat(String.valueOf(System.currentTimeMillis()));
            messageRecorder = new MessageRecorder(fileName);
            messageRecorder.start();
        }
    }

    public void sendAudioFile() {

        microphone.setX(startX);

        if (messageRecorder != null) {
            // The recorder is cleared right after stop, so the onExit call at the end finds no
            // recorder and does not delete the file just sent.
            final String filePath = messageRecorder.stop();
            messageRecorder = null;
            if (filePath.length() > 0) {
                File file = new File(filePath);
                // A missing file falls back to the discard path and returns early, so nothing is
                // sent.
                if (!file.exists()) {
                    onExit();
                    return;
                }
                try {
                    // Any failure while sending is only printed; the panel still closes through
                    // onExit below.
                    ClientSingleton.getClassSingleton().getClientConnector().sendVoiceMessage(file, context.getSessionInfo());

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        onExit();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        // Always returns true so the microphone keeps receiving the whole touch sequence that the
        // gesture detector needs.
        gestureDetector.onTouchEvent(motionEvent);
        return true;
    }

    public void audiomessageUp() {
        // Clearing the flag first forces audiomessageUpDown into its show branch, whatever state
        // it was in.
        isAudiomessageShown = false;
        audiomessageUpDown();
    }


    private void audiomessageDown() {
        hideAudiomessage();
    }

    private void hideAudiomessage() {
        isAudiomessageShown = false;

        llAudiomessageLayout.setVisibility(View.GONE);

    }

    public void audiomessageUpDown() {
        if (!isAudiomessageShown) {
            // Places the panel below mainScreen, spanning the same width down to screenHeight.
            llAudiomessageLayout.layout(mainScreen.getLeft(), mainScreen.getBottom(),
                    mainScreen.getRight(), screenHeight);
            llAudiomessageLayout.setVisibility(View.VISIBLE);
            pulseButtonLayout.setVisibility(View.VISIBLE);
            pulseButtonLayout.startRippleAnimation();
            isAudiomessageShown = true;
            // Recording starts as soon as the panel shows; startRecord does nothing if a recorder
            // already exists.
            startRecord();
            Toast.makeText(context, R.string.audio_message_player, Toast.LENGTH_LONG).show();
        } else {
            hideAudiomessage();
        }
    }

    public void onExit() {
        microphone.setX(startX);
        pulseButtonLayout.stopRippleAnimation();
        if (messageRecorder != null) {
            final String filePath = messageRecorder.stop();
            messageRecorder = null;
            // The discarded file is deleted on a new thread so the file check and delete stay off
            // the calling thread.
            Thread th2 = new Thread(new Runnable() {

                public void run() {
                    if (filePath == null)
                        return;
                    File file = new File(filePath);
                    if (file.exists())
                        file.delete();
                }
            });
            th2.start();
        }

        audiomessageDown();
        context.clearAudioMessage();

    }


}
