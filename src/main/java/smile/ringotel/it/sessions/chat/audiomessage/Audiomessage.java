/*
 * Drives a press-to-record voice message panel for the chat activity, with pause, resume, send and
 * discard. Holding the circular timer starts or resumes a MessageRecorder, and releasing it pauses
 * the recorder. While recording, two self-rescheduling Handlers update the screen: one every
 * second moves the mm:ss clock and the minute ring, and one every 200 ms moves the amplitude ring.
 * The send button stops the recorder and uploads the file; the close button stops it and deletes
 * the file. Every click then ends in onExit, which cancels both handlers and removes the panel's
 * views. startConnect, recordTimer and messageRecorder are the state shared between the touch code
 * and the handlers.
 */
package smile.ringotel.it.sessions.chat.audiomessage;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import smile.android.api.audio.MessageRecorder;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.RingotelChatActivity;
import smile.ringotel.it.util.CircleRoadProgress;

public class Audiomessage implements View.OnTouchListener, View.OnClickListener {
    private RingotelChatActivity context;
    private ViewGroup llAudiomessageLayout;
    private MessageRecorder messageRecorder = null;
    private int screenHeight = 0;

    /**
     * Acts as the "recording active" flag for both handlers (they only work while it is above 0)
     * and is set back to 0 whenever recording stops.
     */
    private long startConnect = 0;
    /**
     * Counts one-second ticks of recorded time; ticks stop while paused, so it counts only time
     * spent recording.
     */
    private long recordTimer = 0;
    /**
     * Holds the elapsedRealtime moment of the last pause, used on resume to shift startConnect by
     * the paused span.
     */
    private long deltaStopRecord = 0;
    private int UPDATE_RECORD_TIME = 2;
    private int UPDATE_AMPLITUDE = 3;
    private Calendar calendar = Calendar.getInstance();
    /**
     * Minutes and seconds only, so the clock shows up to 59:59 and then wraps; for example 75
     * seconds shows "01:15".
     */
    private SimpleDateFormat S2FMT = new SimpleDateFormat("mm:ss");

    private boolean isAudiomessageShown;

    private TextView tvConnectedTime;
    private String minutesString;
    private String secondsString;
    private String text;
    private Handler timeHandler;
    private Handler ampHandler;

    private ViewGroup mainScreen;
    private ViewGroup llAudiomessage;
    private CircleRoadProgress circleTimerProgress;
    private CircleRoadProgress circleAmplitudeProgress;

    public Audiomessage(RingotelChatActivity context) {

        this.context = context;

        mainScreen = (ViewGroup) context.findViewById(R.id.mainScreen);
        llAudiomessage = (ViewGroup) context.findViewById(R.id.llAudiomessage);
        llAudiomessage.setOnClickListener(this);
        ViewGroup llAudioRecord = (ViewGroup) context.findViewById(R.id.llAudioRecord);
        llAudioRecord.setOnClickListener(this);
        llAudiomessageLayout = (ViewGroup) context.getLayoutInflater().inflate(R.layout.chat_audiomessage, llAudioRecord, false);
        llAudiomessage.addView(llAudiomessageLayout);
        llAudiomessageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        llAudiomessageLayout.setVisibility(View.GONE);

        isAudiomessageShown = false;



        tvConnectedTime = (TextView) context.findViewById(R.id.tvConnectedTime);
        circleTimerProgress = (CircleRoadProgress) context.findViewById(R.id.circleTimerProgress);
        circleAmplitudeProgress = (CircleRoadProgress) context.findViewById(R.id.circleAmplitudeProgress);
        circleTimerProgress.setOnTouchListener(this);

        MobileApplication.getInstance().getImageCache();

        MyImageView ibSend = (MyImageView) context.findViewById(R.id.ibSendAudioRecord);
        ibSend.setOnClickListener(this);
        MobileApplication.setSvgToView(ibSend, R.raw.chat_send);

        MyImageView ibClose = (MyImageView) context.findViewById(R.id.ibCloseAudioRecord);
        MobileApplication.setSvgToView(ibClose, R.raw.chat_close);
        ibClose.setOnClickListener(this);
        MyImageView ivBackground = (MyImageView) context.findViewById(R.id.ivBackground);
        MobileApplication.setSvgToView(ivBackground, R.raw.mic_grey);

        initTimer();

    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }


    public void closeRecordMessage() {
        // Both rings are reset even when no recording is open, so closing always leaves an empty
        // indicator.
        circleAmplitudeProgress.changePercentage(0);
        circleTimerProgress.changePercentage(0);

        if (messageRecorder != null) {
            final String filePath = messageRecorder.stop();
            messageRecorder = null;
            startConnect = 0;

            // Pending ticks are cancelled before the file is deleted, so no handler keeps updating
            // a recording that has been thrown away.
            timeHandler.removeMessages(UPDATE_RECORD_TIME);
            ampHandler.removeMessages(UPDATE_AMPLITUDE);
            // The discarded file is deleted on a new thread, keeping the file check and delete off
            // the UI thread.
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
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.ibCloseAudioRecord:
                closeRecordMessage();
                break;
            case R.id.ibSendAudioRecord:
                // Stopping, clearing the recorder and zeroing startConnect come before the upload,
                // so both handlers stop updating even if sending fails.
                if (messageRecorder != null) {
                    final String filePath = messageRecorder.stop();
                    messageRecorder = null;
                    startConnect = 0;

                    timeHandler.removeMessages(UPDATE_RECORD_TIME);
                    ampHandler.removeMessages(UPDATE_AMPLITUDE);

                    // A file is sent only when stop returned a non-empty path and the file exists;
                    // a send error is only printed.
                    if (filePath.length() > 0) {
                        File file = new File(filePath);
                        if (file.exists()) {
                            try {
                                ClientSingleton.getClassSingleton().getClientConnector().sendVoiceMessage(file, context.getSessionInfo());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                circleAmplitudeProgress.changePercentage(0);
                circleTimerProgress.changePercentage(0);
                audiomessageDown();

                break;
        }

        // Runs after every click, including clicks on the llAudiomessage and llAudioRecord
        // containers; recording is already stopped by then, so it only cancels ticks and removes
        // all views from llAudiomessage.
        onExit();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (view.getId() == R.id.circleTimerProgress) {
            switch (motionEvent.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // The first press creates and starts a recorder and resets all timing state;
                    // the timer's first tick is delayed one second, but the amplitude update
                    // starts at once.
                    if (messageRecorder == null) {
                        String fileName = "rec-".concat(String.valueOf(System.currentTimeMillis()));
                        messageRecorder = new MessageRecorder(fileName);
                        startConnect = SystemClock.elapsedRealtime();
                        deltaStopRecord = 0;
                        recordTimer = 0;
                        timeHandler.sendEmptyMessageDelayed(UPDATE_RECORD_TIME, 1000);
                        ampHandler.sendEmptyMessage(UPDATE_AMPLITUDE);
                        messageRecorder.start();
                    } else {
                        circleAmplitudeProgress.changePercentage(0);
                        messageRecorder.setPause(false);
                        // Resume moves startConnect forward by the paused span; for example
                        // startConnect 10000, paused at 15000 and resumed at 18000 gives a delta
                        // of 3000, so startConnect becomes 7000.
                        long delta = SystemClock.elapsedRealtime() - deltaStopRecord;
                        startConnect -= delta;
                        timeHandler.sendEmptyMessageDelayed(UPDATE_RECORD_TIME, 1000);
                        ampHandler.sendEmptyMessage(UPDATE_AMPLITUDE);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Releasing or cancelling the touch pauses rather than stops the recorder, so
                    // the next press on the circle resumes the same file.
                    if (messageRecorder != null) {
                        messageRecorder.setPause(true);
                        circleAmplitudeProgress.changePercentage(0);
                        deltaStopRecord = SystemClock.elapsedRealtime();
                    }
                    // Removing the pending messages halts both self-rescheduling loops until the
                    // next press posts new ones.
                    timeHandler.removeMessages(UPDATE_RECORD_TIME);
                    ampHandler.removeMessages(UPDATE_AMPLITUDE);
                    break;
            }
        }
        return true;
    }

    private void initTimer() {

        // Handler() with no arguments binds to the current thread's Looper, so each handler is
        // created inside runOnUiThread to bind it to the main thread; when the constructor already
        // runs on the UI thread, runOnUiThread runs the block at once.
        context.runOnUiThread(new Runnable() {
            public void run() {
                timeHandler = new Handler() {
                    public void handleMessage(Message msg) {
                        if (startConnect > 0) {
                            recordTimer++;
                            String localTime = "";
                            try {
                                localTime = setTimeString(recordTimer);
                                tvConnectedTime.setText(localTime);
                            } catch (Exception e) {
                            }
                            if (messageRecorder != null) {
                                int seconds = getSeconds(recordTimer);
                                int indicatorProgress;

                                // The ring shows progress through the current minute, for example
                                // 45 seconds gives 45 * 100 / 60 = 75 percent; each whole minute,
                                // such as 60 or 120 seconds, brings it back to 0.
                                if (seconds == 0 && recordTimer > 2) {
                                    indicatorProgress = 0;
                                } else {
                                    indicatorProgress = seconds * 100 / 60;
                                }
                                circleTimerProgress.changePercentage(indicatorProgress);
                            }
                        }
                        // The handler posts its own next tick each second, and keeps doing so
                        // until its messages are removed.
                        if (timeHandler != null) {
                            timeHandler.sendEmptyMessageDelayed(UPDATE_RECORD_TIME, 1000);
                        }
                    }
                };
            }
        });

        context.runOnUiThread(new Runnable() {
            public void run() {
                ampHandler = new Handler() {
                    public void handleMessage(Message msg) {
                        if (startConnect > 0) {
                            if (messageRecorder != null) {
                                // The amplitude is scaled against 10000 and raised by 2; for
                                // example 5000 gives 50 + 2 = 52 percent, and silence still shows
                                // 2.
                                int indicatorProgress = (int) (messageRecorder.getAmplitude() / 10000.0 * 100.0);
                                indicatorProgress += 2;
                                circleAmplitudeProgress.changePercentage(0);
                                circleAmplitudeProgress.changePercentage(indicatorProgress);
                            }
                        }
                        if (ampHandler != null) {
                            ampHandler.sendEmptyMessageDelayed(UPDATE_AMPLITUDE, 200);
                        }
                    }
                };
            }
        });
    }

    /**
     * Sets the shared calendar to midnight, adds the seconds and formats the result, so recordTime
     * 75 gives "01:15".
     */
    public String setTimeString(long recordTime) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        long time = calendar.getTimeInMillis() + (recordTime * 1000);
        return S2FMT.format(time);
    }

    /**
     * Uses the same midnight-plus-seconds method and returns only the seconds field, so recordTime
     * 125 gives 5.
     */
    public int getSeconds(long recordTime) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        // Both helpers reset hour, minute and second before adding, so the shared calendar's
        // earlier state does not change the result.
        calendar.setTimeInMillis(calendar.getTimeInMillis() + (recordTime * 1000));
        return calendar.get(Calendar.SECOND);
    }

    public void audiomessageUp() {
        isAudiomessageShown = false;
        audiomessageUpDown();
    }

    private void audiomessageDown() {
        // The hide animation runs only when the panel is marked as shown, so a repeated call does
        // not replay it.
        if (isAudiomessageShown) {
            hideAudiomessage();
        }
    }

    private void hideAudiomessage() {
        // The flag is cleared before the animation starts, and visibility becomes GONE only when
        // the animation ends.
        isAudiomessageShown = false;

        final Animation animHide = AnimationUtils.loadAnimation(context, R.anim.bottom_down);
        animHide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                isAudiomessageShown = false;
                llAudiomessageLayout.setVisibility(View.GONE);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });
        MyImageView ibForward = (MyImageView) context.findViewById(R.id.ibChatMenu);
        Animation rotate = AnimationUtils.loadAnimation(context, R.anim.rotate180);
        // The chat menu button turns 180 degrees along with the slide-down.
        ibForward.startAnimation(rotate);
        llAudiomessageLayout.startAnimation(animHide);
    }

    public void audiomessageUpDown() {
        if (!isAudiomessageShown) {
            try {
                // Hiding the keyboard first stops the keyboard and the panel from sharing the
                // screen; a failure there is only printed and does not block showing the panel.
                context.setKeyBoardDown();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Places the panel below mainScreen down to screenHeight before the bottom_up
            // animation runs; screenHeight stays 0 unless setScreenHeight was called.
            llAudiomessageLayout.layout(mainScreen.getLeft(), mainScreen.getBottom(),
                    mainScreen.getRight(), screenHeight);
            llAudiomessageLayout.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(context, R.anim.bottom_up);
            llAudiomessageLayout.startAnimation(anim);
            isAudiomessageShown = true;
        } else {
            hideAudiomessage();
        }
    }

    public void onExit() {
        // An open recording is discarded, and its file deleted, before the handlers are cleared.
        if (messageRecorder != null) {
            closeRecordMessage();
        }
        timeHandler.removeMessages(UPDATE_RECORD_TIME);
        ampHandler.removeMessages(UPDATE_AMPLITUDE);
        startConnect = 0;
        // After this the inflated panel is no longer attached to llAudiomessage.
        llAudiomessage.removeAllViews();
    }

    public boolean isAudiomessageShown() {
        return isAudiomessageShown;
    }
}
