/*
 * Renders the call screen for up to two phone lines at once and keeps it in step with line state
 * updates. onCall is the entry point. It places each LineInfo in slot 0 (main line) or slot 1
 * (second line) of currentLineInfos. Then, by state, it shows the incoming, outgoing or connected
 * fragment in the buttons frame, or adjusts the second-line panel and hold bars. setCallInfo fills
 * in name, number and avatar, decoding avatars on a worker thread and posting them back to the
 * image view, while firstLineTimer on firstLineHandler ticks the clock once a second after
 * resetTimers. initSecondLine wires the second-line buttons when slot 1 is first filled, and
 * gotDisconnect resets both slots and all fragments and ends by clearing those listeners through
 * onDisconnect.
 */
package smile.android.api.audio.call.layouts;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.Optional;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import smile.android.api.R;
import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.audio.call.addtoconference.AddToConferenceActivity;
import smile.android.api.audio.call.fragments.IncomingCallFragment;
import smile.android.api.audio.call.fragments.OutgoingCallFragment;
import smile.android.api.audio.call.fragments.ToneKeypadFragment;
import smile.android.api.audio.call.fragments.connectedcall.CallConnectedFragment_new;
import smile.android.api.client.CallConstants;
import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.avatarimages.AvatarImageView;
import smile.android.api.util.threadpool.eventexecutor.EventThreadPoolManager;
import smile.android.api.video.camera2.Camera2View;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.SessionInfo;

/**
 * A LinearLayout that inflates its own content and also drives a sibling second-line panel passed
 * in from outside. Through onClick it handles only its back arrow and the add-contact button;
 * every other button gets a lambda in initSecondLine.
 */
public class ActiveLineBase extends LinearLayout implements View.OnClickListener {
    /**
     * Created lazily and reused: createConnectedFragment calls create on this same instance for
     * every new connected view.
     */
    private CallConnectedFragment_new callConnectedFragment;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructs this view. Only firstLineTimer is posted here, and removing it from this handler
     * is what stops the clock.
     */
    private Handler firstLineHandler = new Handler();
    private String minutesString;
    private IncomingCallFragment incomingCallFragment;
    private OutgoingCallFragment outgoingCallFragment;
    private ToneKeypadFragment numpad;
    private RelativeLayout secondLineLayout;
    /**
     * Also bound to the constructing thread's looper. setSpeakerphoneOn and setLineRecordingMode
     * post here, so their fragment updates run on that thread whichever thread calls them.
     */
    private Handler mHandler = new Handler();
    /**
     * These codes are only compared with currentFragment. There, -1 means no fragment view has
     * been shown yet, so speaker and mute calls are ignored until onCall creates one.
     */
    private int INCOMING_CALL_FRAGMENT = 0;
    private int OUTGOING_CALL_FRAGMENT = 1;
    private int CONNECTED_CALL_FRAGMENT = 2;
    private int currentFragment = -1;

    /**
     * Cached avatar of the main line, which setCallInfo reuses instead of decoding again. It is
     * set to null whenever slot 0 moves to a different call (promotion of the second line,
     * disconnect) so the next party's picture is loaded.
     */
    private Bitmap contactAvatar = null;
    /**
     * Slot 0 holds the main line and slot 1 the second line. Slot 1 is only filled by
     * gotSecondOutCall, and onCall clears it whenever a new line claims an empty slot 0.
     */
    public LineInfo[] currentLineInfos = new LineInfo[2];

    private String text;
    private TextView tvConnectedTime;
    private String secondsString;
    /**
     * Indexes into currentLineInfos.
     */
    public final int FIRST_LINE = 0;
    public final int SECOND_LINE = 1;
    private View mView;
    /**
     * Only ever reset in the shown code; while it is true, gotDisconnect asks the connector to
     * stop video.
     */
    private boolean videoStarted;
    private Camera2View camera2View;

    private RelativeLayout backgroundLayout;

    /**
     * Uses the application context rather than an activity. Passing this as the root attaches the
     * inflated layout to this view and returns this view, so mView and this are the same view for
     * every lookup.
     */
    public ActiveLineBase(RelativeLayout secondLineLayout) {
        super(ClientSingleton.getClassSingleton().getApplicationContext());

        LayoutInflater inflater = (LayoutInflater) ClientSingleton.getClassSingleton().getApplicationContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = inflater.inflate(R.layout.call_base_line_layout, this);
        tvConnectedTime = this.findViewById(R.id.tvConnectedTime);
        backgroundLayout = this.findViewById(R.id.mainScreen);
        this.secondLineLayout = secondLineLayout;
        // the back arrow minimises the call screen (onClick)
        mView.findViewById(R.id.ivBackArrow).setOnClickListener(this);
    }

    /**
     * Replaces the given layout's background with the call background drawable. Any exception
     * while loading or setting it is printed and ignored, so the layout then keeps its old
     * background.
     */
    public void setBackgroundLayout(LineInfo lineInfo, RelativeLayout backgroundLayout) {
        ClientSingleton.getClassSingleton().getContactInfo(lineInfo);
        try {
            backgroundLayout.setBackground(ContextCompat.getDrawable(ClientSingleton.getClassSingleton().getApplicationContext(),
                    R.drawable.background_call));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Paints the main screen with a diagonal gradient that uses grey1 at both ends and grey2 in
     * the middle; it is applied when a call ends.
     */
    private void setBackgroundLayout() {
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{
                        ContextCompat.getColor(ClientSingleton.getClassSingleton().getApplicationContext(), R.color.call_end_grey1),
                        ContextCompat.getColor(ClientSingleton.getClassSingleton().getApplicationContext(), R.color.call_end_grey2),
                        ContextCompat.getColor(ClientSingleton.getClassSingleton().getApplicationContext(), R.color.call_end_grey1)
                });

        backgroundLayout.setBackground(gradient);
        ClientSingleton.toLog("BIGLAYOUT", "finishActivity()");
    }

    /**
     * Single entry point for line updates. It first decides which slot the line belongs to, then
     * switches on its state to show or hide panels. It replaces the content of llButtonsFrame only
     * when a branch produced a new view, so branches that just change visibility keep the current
     * fragment.
     */
    public void onCall(LineInfo lineInfo) {
        // A null update is treated as the end of every call.
        if (lineInfo == null) {
            gotDisconnect();
            return;
        }

        // The first slot is cleared once the client no longer reports it active, unless this
        // update is for that same line, so a finished line cannot block a new line from taking slot 0.
        if (currentLineInfos[FIRST_LINE] != null) {
            if (!lineInfo.equals(currentLineInfos[FIRST_LINE]) && !ClientSingleton.getClassSingleton().isActiveLine(currentLineInfos[FIRST_LINE])) {
                currentLineInfos[FIRST_LINE] = null;
            }
        }

        // Lines in states 1 and 2 (outgoing and incoming, per the switch below) do not claim slot
        // 0 here; setCallInfo claims it later if it is still empty. Any other state claims an
        // empty slot 0 and drops a leftover second line, so slot 1 never survives without a
        // matching main line.
        if (lineInfo.getState() != 2 && lineInfo.getState() != 1) {
            if (currentLineInfos[FIRST_LINE] == null) {
                currentLineInfos[FIRST_LINE] = lineInfo;
                if (currentLineInfos[SECOND_LINE] != null) {
                    currentLineInfos[SECOND_LINE] = null;
                }
            }
        }
        ClientSingleton.toLog("BigActiveLine", "onCall lineInfo_.getName()=" + lineInfo + " lineInfo_.getState()=" + lineInfo.getState() +
                "\ncurrentLineInfos[FIRST_LINE]=" + currentLineInfos[FIRST_LINE] + " currentLineInfos[SECOND_LINE]=" + currentLineInfos[SECOND_LINE]);
        // The clock is hidden on every update and only resetTimers shows it again, so a state that
        // does not restart the timer leaves it hidden.
        tvConnectedTime.setVisibility(View.GONE);
        if (lineInfo.getState() != 1 && camera2View != null) {
            camera2View.release();
            camera2View = null;
        }

        View viewToAdd = null;
        LinearLayout linearLayout = mView.findViewById(R.id.llButtonsFrame);

        switch (lineInfo.getState()) {
            // line ended: promote or drop the second line, otherwise tear down the screen
            case 0:
            case 8:
            case 18:
                // Full teardown requires no second line, a main line in slot 0 and no line that
                // the client reports active. When both slots are empty neither branch runs, and
                // only the panels below are hidden.
                if (currentLineInfos[SECOND_LINE] == null && currentLineInfos[FIRST_LINE] != null && !ClientSingleton.getClassSingleton().getActiveLine().isPresent()) {
                    gotDisconnect();
                    // Within this branch only state 8 shows the end-reason toast and grey
                    // background; states 0 and 18 just reset.
                    if (lineInfo.getState() == 8) {
                        finishActivity(lineInfo);
                        setBackgroundLayout();
                    }
                } else if (currentLineInfos[SECOND_LINE] != null) {
                    // If the ended line is the main one, the second line is promoted to slot 0 and
                    // the cached avatar is dropped, so setCallInfo loads the promoted party's
                    // picture. Otherwise the ended line is taken to be the second one. If the
                    // remaining main line is in state 4, the connector is told to make it active
                    // again.
                    if (lineInfo.equals(currentLineInfos[FIRST_LINE])) {
                        currentLineInfos[FIRST_LINE] = currentLineInfos[SECOND_LINE];
                        currentLineInfos[SECOND_LINE] = null;
                        contactAvatar = null;
                        setCallInfo(currentLineInfos[FIRST_LINE]);
                    } else {
                        currentLineInfos[SECOND_LINE] = null;
                        if (currentLineInfos[FIRST_LINE] != null && currentLineInfos[FIRST_LINE].getState() == 4) {
                            ClientSingleton.getClassSingleton().getClientConnector().setActiveLine(currentLineInfos[FIRST_LINE]);
                        }
                    }
                }

                // These hides are posted to the views' own queues instead of being applied at
                // once, so they run after work already queued on those views.
                if (secondLineLayout.getVisibility() != View.GONE) {
                    secondLineLayout.post(() -> {
                        secondLineLayout.setVisibility(View.GONE);
                    });
                }

                if (mView.findViewById(R.id.llSecondLineOnHold).getVisibility() != View.GONE) {
                    mView.findViewById(R.id.llSecondLineOnHold).post(() -> {
                        mView.findViewById(R.id.llSecondLineOnHold).setVisibility(View.GONE);
                    });
                }
                ClientSingleton.toLog("BigActiveLine", "onCall DISCONNECTED lineInfo_.getName()=" + lineInfo + " lineInfo_.getState()=" + lineInfo.getState() + " hash=" +
                        lineInfo.hashCode() + "\ncurrentLineInfos[FIRST_LINE]=" + currentLineInfos[FIRST_LINE] +
                        " hash=" + (currentLineInfos[FIRST_LINE] != null ? currentLineInfos[FIRST_LINE].hashCode() : 0) +
                        " currentLineInfos[SECOND_LINE]=" + currentLineInfos[SECOND_LINE] +
                        "\nsecondLineLayout.getVisibility()=" + secondLineLayout.getVisibility());
                break;

            // a line was put on hold
            case 4:
            case 16:
                // For the main line with a second line present, only the hold bar is shown. With
                // no second line, the clock restarts and the connected view is either created or
                // told about the hold. A hold on any other line hides the full second-line panel
                // and shows its compact on-hold bar instead.
                if (lineInfo.equals(currentLineInfos[FIRST_LINE])) {
                    if (currentLineInfos[SECOND_LINE] != null) {
                        onHoldFirstLine(View.VISIBLE);
                    } else {
                        resetTimers(lineInfo);
                        if (currentFragment != CONNECTED_CALL_FRAGMENT) {
                            viewToAdd = createConnectedFragment(lineInfo);
                        } else {
                            callConnectedFragment.onHold(lineInfo);
                        }
                    }
                } else {
                    if (secondLineLayout.getVisibility() != View.GONE) {
                        secondLineLayout.setVisibility(View.GONE);
                    }
                    if (mView.findViewById(R.id.llSecondLineOnHold).getVisibility() != View.VISIBLE) {
                        mView.findViewById(R.id.llSecondLineOnHold).setVisibility(View.VISIBLE);
                    }
                }
                break;

            // a line got connected
            case 3:
            case 10:
                // When the main line connects, the connected view is rebuilt in both branches.
                // With a second line, the hold bar is hidden and CallLayoutNew gets message 5 if
                // there is more than one contact. Without one, the first-line hold bar is hidden
                // and the fragment gets onHold with the now connected line. Any other line
                // connecting goes to the second-line panel, and the main line's hold bar is shown.
                if (lineInfo.equals(currentLineInfos[FIRST_LINE])) {
                    setCallInfo(lineInfo);
                    if (currentLineInfos[SECOND_LINE] != null) {
                        onHoldFirstLine(View.GONE);
                        viewToAdd = createConnectedFragment(lineInfo);
                        if (lineInfo.getContacts().size() > 1) {
                            CallLayoutNew.sendMessage(5);
                        }
                    } else {
                        viewToAdd = createConnectedFragment(lineInfo);
                        if (mView.findViewById(R.id.llFirstLineHold).getVisibility() != View.GONE) {
                            mView.findViewById(R.id.llFirstLineHold).setVisibility(View.GONE);
                        }
                        callConnectedFragment.onHold(lineInfo);
                    }
                } else {
                    onHoldFirstLine(View.VISIBLE);
                    gotSecondOutCall(lineInfo);
                }
                break;

            // the first line became a conference
            case 5:
                // Only the main line reaching state 5 is handled. Both second-line panels are
                // hidden, and createConnectedFragment switches to conference mode because the
                // state is 5.
                if (lineInfo.equals(currentLineInfos[FIRST_LINE])) {
                    if (secondLineLayout.getVisibility() != View.GONE) {
                        secondLineLayout.post(() -> secondLineLayout.setVisibility(View.GONE));
                    }
                    if (mView.findViewById(R.id.llSecondLineOnHold).getVisibility() != View.GONE) {
                        mView.findViewById(R.id.llSecondLineOnHold).post(() ->
                                mView.findViewById(R.id.llSecondLineOnHold).setVisibility(View.GONE));
                    }
                    onHoldFirstLine(View.GONE);
                    viewToAdd = createConnectedFragment(lineInfo);
                    CallLayoutNew.sendMessage(5);
                }
                break;

            // outgoing call
            case 1:
            case 15:
                // An outgoing line other than the one in slot 0 goes to the second-line panel.
                // Otherwise it is the main line, and its outgoing fragment is created once and
                // reused.
                if (currentLineInfos[FIRST_LINE] != null && !lineInfo.equals(currentLineInfos[FIRST_LINE])) {
                    gotSecondOutCall(lineInfo);
                    onHoldFirstLine(View.VISIBLE);
                } else {
                    setCallInfo(lineInfo);
                    if (outgoingCallFragment == null) {
                        outgoingCallFragment = new OutgoingCallFragment(ClientSingleton.getClassSingleton().getApplicationContext());
                    }
                    viewToAdd = outgoingCallFragment.create(lineInfo);
                    currentFragment = OUTGOING_CALL_FRAGMENT;
                }

                break;

            // incoming call
            case 2:
                // Same split for incoming lines, except that the main line's hold bar is left as
                // it is.
                if (currentLineInfos[FIRST_LINE] != null && !lineInfo.equals(currentLineInfos[FIRST_LINE])) {
                    gotSecondOutCall(lineInfo);
                } else {
                    setCallInfo(lineInfo);
                    if (incomingCallFragment == null) {
                        incomingCallFragment = new IncomingCallFragment(ClientSingleton.getClassSingleton().getApplicationContext());
                    }
                    viewToAdd = incomingCallFragment.create(lineInfo);
                    currentFragment = INCOMING_CALL_FRAGMENT;
                }

                break;
        }

        // Calling removeAllViews before addView keeps exactly one fragment view in the frame.
        if (viewToAdd != null) {
            linearLayout.removeAllViews();
            linearLayout.addView(viewToAdd);
        }
    }

    /**
     * Reuses the single connected fragment, restarts the clock from the line's connection
     * timestamp and marks currentFragment so speaker and mute calls reach this fragment.
     * Conference mode applies when the state is 5 or the line has more than one contact. For
     * example, a line in state 3 with 3 contacts still shows the conference name and icon.
     */
    private View createConnectedFragment(LineInfo lineInfo) {
        if (callConnectedFragment == null) {
            callConnectedFragment = new CallConnectedFragment_new(ClientSingleton.getClassSingleton().getApplicationContext());
        }

        View view = callConnectedFragment.create(this, lineInfo);
        resetTimers(lineInfo);
        if (lineInfo.getState() == 5 || lineInfo.getContacts().size() > 1) {
            callConnectedFragment.setConference(lineInfo);
            setConferenceCall(lineInfo);
        }
        currentFragment = CONNECTED_CALL_FRAGMENT;
        return view;
    }

    /**
     * The first call builds the keypad and styles its background from the main line. Later calls
     * only clear the digits typed before, so the same keypad view is kept.
     */
    public void showNumpad() {
        LinearLayout linearLayout = mView.findViewById(R.id.llKeypad);
        if (numpad == null) {
            this.numpad = new ToneKeypadFragment(ClientSingleton.getClassSingleton().getApplicationContext());
            linearLayout.removeAllViews();
            linearLayout.addView(numpad.create(this));
            setBackgroundLayout(currentLineInfos[FIRST_LINE], mView.findViewById(R.id.llKeypadBackground));
        } else {
            numpad.clearDialField();
        }
        if (linearLayout.getVisibility() != View.VISIBLE) {
            linearLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * setCallInfo also hides this panel every time it refreshes the call info.
     */
    public void hideNumpad() {
        LinearLayout linearLayout = mView.findViewById(R.id.llKeypad);
        if (linearLayout.getVisibility() != View.GONE) {
            linearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the screen to idle. startFirstConnect is zeroed and the pending tick removed, so the
     * clock stops at 00:00. Both slots are cleared before the fragments get onDisconnect, and the
     * closing onDisconnect removes the second-line listeners. Calling it again repeats the same
     * resets.
     */
    public void gotDisconnect() {
        if (videoStarted) {
            ClientSingleton.getClassSingleton().getClientConnector().stopVideo();
            videoStarted = false;
        }

        if (mView.findViewById(R.id.btAddContact).getVisibility() == View.VISIBLE) {
            mView.findViewById(R.id.btAddContact).setOnClickListener(null);
            mView.findViewById(R.id.btAddContact).setVisibility(View.GONE);
        }

        startFirstConnect = 0L;
        tvConnectedTime.setText("00:00");
        firstLineHandler.removeCallbacks(firstLineTimer);
        currentLineInfos[FIRST_LINE] = null;
        currentLineInfos[SECOND_LINE] = null;
        if (outgoingCallFragment != null) {
            outgoingCallFragment.onDisconnect();
        }
        if (incomingCallFragment != null) {
            incomingCallFragment.onDisconnect();
        }

        if (callConnectedFragment != null) {
            try {
                // A failure in the connected fragment's disconnect is printed and swallowed, so
                // the resets below still run.
                callConnectedFragment.onDisconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        contactAvatar = null;
        ((TextView) mView.findViewById(R.id.tvConnectedUserName)).setText("");
        ((TextView) mView.findViewById(R.id.tvConnectedUserNumber)).setText("");

        onHoldFirstLine(View.GONE);
        // The unmute only reaches the connected fragment if that fragment is the current one.
        setMicrophoneMute(false);
        onDisconnect();
    }

    /**
     * Maps the line's end description to a localized message; an unknown or null description
     * leaves the message empty, so no toast is shown. The toast is posted to the main looper, so
     * it is shown on the main thread whichever thread runs this.
     */
    private void finishActivity(LineInfo lineInfo) {
        String description = lineInfo.getDescription();
        String message = "";

        if ("UnassignedNumber".equals(description)) {
            message = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.UnassignedNumber);
        } else if ("NoRouteToDestination".equals(description)) {
            message = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.NoRouteToDestination);
        } else if ("NormalClearing".equals(description)) {
            message = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.NormalClearing);
        } else if ("UserBusy".equals(description)) {
            message = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.UserBusy);
        } else if ("UserAbsent".equals(description)) {
            message = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.UserAbsent);
        } else if ("SubscriberAbsent".equals(description)) {
            message = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.SubscriberAbsent);
        } else if ("CallRejected".equals(description)) {
            message = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.CallRejected);
        } else if ("NumberChanged".equals(description)) {
            message = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.NumberChanged);
        } else if ("DestinationOutOfOrder".equals(description)) {
            message = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.DestinationOutOfOrder);
        } else if ("InvalidNumberFormat".equals(description)) {
            message = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.InvalidNumberFormat);
        } else if ("ServiceNotAvailable".equals(description)) {
            message = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.ServiceNotAvailable);
        }

        if (!message.isEmpty()) {
            Toast toast = Toast.makeText(ClientSingleton.getClassSingleton().getApplicationContext(), message, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            new Handler(ClientSingleton.getClassSingleton().getApplicationContext().getMainLooper()).post(() -> toast.show());
        }
        setBackgroundLayout();
    }

    public void setSpeakerphoneOn(final boolean speakerphoneOn) {
        Log.e(getClass().getSimpleName(), "onCreated setSpeakerphoneOn=" + speakerphoneOn);
        // The outgoing or connected fragment gets the new speaker state; the incoming fragment
        // gets nothing. The second-line speaker icon is updated as well when it is present.
        mHandler.post(() -> {
            if (currentFragment == OUTGOING_CALL_FRAGMENT) {
                outgoingCallFragment.setSpeakerphoneOn(speakerphoneOn);
            } else if (currentFragment == CONNECTED_CALL_FRAGMENT) {
                callConnectedFragment.setSpeakerphoneOn(speakerphoneOn);
            }
            MyImageView myImage = secondLineLayout.findViewById(R.id.btSecondSpeaker);
            if (myImage != null) {
                ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(myImage,
                        speakerphoneOn ? R.raw.ic_line_speaker_on : R.raw.ic_line_speaker);
            }

        });
    }

    public void setLineRecordingMode() {
        // Skipped until a connected fragment has been created.
        if (callConnectedFragment != null) {
            mHandler.post(() -> callConnectedFragment.setLineRecordingMode());
        }
    }

    /**
     * Applied directly rather than posted, and ignored unless the connected fragment is current.
     */
    public void setMicrophoneMute(boolean microphoneMute) {
        if (currentFragment == CONNECTED_CALL_FRAGMENT) {
            callConnectedFragment.setMicrophoneMute(microphoneMute);
        }
    }

    /**
     * Start of the main line's connection in milliseconds on the same clock as
     * System.currentTimeMillis, which the timer subtracts it from. A value of 0 means the clock is
     * stopped.
     */
    private long startFirstConnect = 0L;

    /**
     * Ticks once a second while startFirstConnect is positive and reschedules itself each time.
     * Once it reads 0 it stops without posting again.
     */
    private Runnable firstLineTimer = new Runnable() {
        @Override
        public void run() {
            if (startFirstConnect > 0) {
                // Adding 500 ms rounds to the nearest second. Example: a call connected 3,725,000
                // ms ago gives 3,725,500, so 3725 seconds, 62 minutes and 1 hour; after the
                // subtractions that is 2 minutes and 5 seconds, shown as 01:02:05. Under an hour
                // only mm:ss appears, so 65,000 ms shows 01:05.
                long elapsedMillis = System.currentTimeMillis() - startFirstConnect + 500;

                long seconds = elapsedMillis / 1000;
                long minutes = seconds / 60;
                long hours = minutes / 60;

                minutes = minutes - 60 * hours;
                seconds = seconds - 60 * minutes - 60 * 60 * hours;

                secondsString = Long.toString(seconds);
                if (secondsString.length() < 2) {
                    secondsString = "0" + secondsString;
                }
                minutesString = Long.toString(minutes);
                if (minutesString.length() < 2) {
                    minutesString = "0" + minutesString;
                }
                text = minutesString + ":" + secondsString;

                if (hours > 0) {
                    String hoursString = Long.toString(hours);
                    if (hoursString.length() < 2) {
                        hoursString = "0" + hoursString;
                    }
                    text = hoursString + ":" + text;
                }
                try {
                    // When the main line is in state 15 the transfer label replaces the clock, and
                    // it is only set when the text differs. Exceptions while updating the label
                    // are ignored, so the clock keeps ticking.
                    if (currentLineInfos[0] != null && currentLineInfos[0].getState() == 15) {
                        String tvText = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.call_transfer_lable);
                        if (!tvText.equals(tvConnectedTime.getText().toString())) {
                            tvConnectedTime.setText(tvText);
                        }
                    } else {
                        tvConnectedTime.setText(text);
                    }
                } catch (Exception e) {
                }
                // Rescheduling only happens inside the positive-start branch, which is what ends
                // the loop after gotDisconnect.
                firstLineHandler.postDelayed(firstLineTimer, 1000);
            }
        }
    };

    /**
     * Restarts the clock for a line. It shows the label, takes the start time from the line's
     * connection timestamp and removes any pending tick before posting a new one, so only one tick
     * chain runs. If the timestamp is 0, the first tick finds it and the label keeps its current
     * text.
     */
    public void resetTimers(LineInfo lineInfo) {
        if (tvConnectedTime.getVisibility() == View.GONE) {
            tvConnectedTime.setVisibility(View.VISIBLE);
        }
        startFirstConnect = 0L;
        startFirstConnect = lineInfo.getConnectionStartTimestamp();
        firstLineHandler.removeCallbacks(firstLineTimer);
        firstLineHandler.postDelayed(firstLineTimer, 1000);
    }

    /**
     * Conference header: the line's own text becomes the name, line_message6 becomes the number,
     * and the conference icon is cached as contactAvatar so a later setCallInfo reuses it. The
     * image change runs on the view's queue.
     */
    private void setConferenceCall(LineInfo lineInfo) {
        ((TextView) mView.findViewById(R.id.tvConnectedUserName)).setText(lineInfo.toString());
        ((TextView) mView.findViewById(R.id.tvConnectedUserNumber)).setText(ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.line_message6));

        MyImageView myImageView = mView.findViewById(R.id.ivRTAvatar);

        myImageView.post(() -> {
            myImageView.setImageBitmap(null);
            int avaSize = ClientSingleton.getClassSingleton().getApplicationContext().getResources().getDimensionPixelSize(R.dimen.button_ll_ava_size);
            Bitmap bitmap = ClientSingleton.getClassSingleton().getImageCache().
                    svgBitmapSmallLogo(R.raw.ic_call_conf_avatar, avaSize);
            contactAvatar = bitmap;
            myImageView.setImageBitmap(contactAvatar);
        });
    }

    /**
     * Shows the party name, number and avatar for a line. If slot 0 is empty it claims it and
     * gives the screen its call background. A cached contactAvatar is reused at once; otherwise a
     * worker thread sets a rounded default icon first and then replaces it with the contact's
     * profile picture if one exists on disk.
     */
    private void setCallInfo(LineInfo lineInfo) {
        if (lineInfo == null) {
            return;
        }

        if (currentLineInfos[FIRST_LINE] == null) {
            currentLineInfos[FIRST_LINE] = lineInfo;
            setBackgroundLayout(lineInfo, backgroundLayout);
        }

        ClientSingleton.toLog(getClass().getSimpleName(), "setCallInfo currentLineInfos[FIRST_LINE]=" + currentLineInfos[FIRST_LINE] + " state=" + currentLineInfos[FIRST_LINE].getState() +
                "\nlineInfo=" + lineInfo + " state=" + lineInfo.getState() +
                "\nlineInfo.getConnectedNumber()=" + lineInfo.getConnectedNumber() +
                "\nlineInfo.getPartyName()=" + lineInfo.getPartyName() +
                "\nlineInfo.getContacts()=" + lineInfo.getContacts());
        // Any call-info refresh closes the keypad.
        LinearLayout linearLayout = mView.findViewById(R.id.llKeypad);
        if (linearLayout.getVisibility() != View.GONE) {
            linearLayout.setVisibility(View.GONE);
        }

        ((TextView) mView.findViewById(R.id.tvConnectedUserName)).setText(lineInfo.getPartyName());
        Optional contactInfo = ClientSingleton.getClassSingleton().getContactInfo(lineInfo);
        if (contactInfo.isPresent()) {
            ContactInfo contact = (ContactInfo) contactInfo.get();

            // The connected number is shown only when it differs from the contact's user ID; when
            // they match, the number label keeps its previous text.
            if (lineInfo.getConnectedNumber() != null && !lineInfo.getConnectedNumber().equals(contact.getUserID())) {
                setConnectedUserNumber(lineInfo.getConnectedNumber());
            }
        } else {
            ((TextView) mView.findViewById(R.id.tvConnectedUserNumber)).setText(R.string.line_message6);
        }

        MyImageView myImageView = mView.findViewById(R.id.ivRTAvatar);
        if (contactAvatar != null) {
            myImageView.post(() -> {
                myImageView.setImageBitmap(null);
                myImageView.setImageBitmap(contactAvatar);
            });
            return;
        }
        mView.findViewById(R.id.rlAvatar).setVisibility(View.VISIBLE);
        // Decoding runs on a new thread, and every view change from it goes through
        // myImageView.post.
        new Thread(() -> {
            int avaSize = ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.button_ll_ava_size);
            Bitmap defaultBitmap = null;
            // More than one contact selects the conference icon; otherwise the single-call icon is
            // used.
            if (lineInfo.getContacts().size() > 1) {
                defaultBitmap = ClientSingleton.getClassSingleton().getImageCache().
                        svgBitmapSmallLogo(R.raw.ic_call_conf_avatar, avaSize);
            } else {
                defaultBitmap = ClientSingleton.getClassSingleton().getImageCache().
                        svgBitmapSmallLogo(R.raw.ic_call_avatar, avaSize);
            }
            Bitmap bitmap = defaultBitmap;

            // The radius is half the side; for example, a 96 px avatar uses 48.
            int radius = avaSize / 2;
            try {
                bitmap = ClientSingleton.getClassSingleton().getImageCache().getRoundedBitmap(radius, bitmap);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The default is shown right away, so the image is filled while the profile file is
            // read.
            contactAvatar = bitmap;
            myImageView.post(() -> {
                myImageView.getLayoutParams().height = avaSize;
                myImageView.getLayoutParams().width = avaSize;
                myImageView.setImageBitmap(null);
                myImageView.setImageBitmap(contactAvatar);
            });

            if (contactInfo.isPresent()) {
                ContactInfo contact = (ContactInfo) contactInfo.get();
                if (contact.hasAvatar()) {
                    File file = ClientSingleton.getClassSingleton().getClientConnector().getAvatar(contact);
                    // If getProfileAvatar returns null, bitmap ends up null and the default icon
                    // stays. If rounding throws, the unrounded picture is kept.
                    if (file.exists()) {
                        bitmap = ClientSingleton.getClassSingleton().getImageCache().getProfileAvatar(file, avaSize, avaSize);
                        if (bitmap != null) {
                            try {
                                bitmap = ClientSingleton.getClassSingleton().getImageCache().getRoundedBitmap(radius, bitmap);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }

            if (bitmap != null) {
                contactAvatar = bitmap;
                myImageView.post(() -> {
                    myImageView.getLayoutParams().height = avaSize;
                    myImageView.getLayoutParams().width = avaSize;
                    myImageView.setImageBitmap(null);
                    myImageView.setImageBitmap(contactAvatar);
                });
            }
        }).start();
    }

    /**
     * Loads a contact's profile picture at button size and rounds it. When no bitmap results (no
     * contact, no avatar, a load error or a recycled bitmap), the avatar container is hidden.
     * Otherwise the bitmap becomes contactAvatar and is shown with its background cleared. Load
     * errors go to the application's error log.
     */
    private void loadContactAvatar(Optional contactInfo, MyImageView myImageView) {
        Bitmap bitmap = null;

        try {
            if (contactInfo.isPresent()) {
                ContactInfo contact = (ContactInfo) contactInfo.get();
                if (contact.hasAvatar()) {
                    int avaSize = ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.button_ava_size);

                    File file = ClientSingleton.getClassSingleton().getClientConnector().getAvatar(contact);
                    bitmap = ClientSingleton.getClassSingleton().getImageCache().getProfileAvatar(file, avaSize, avaSize);

                    if (bitmap != null) {
                        int radius = ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.button_ll_ava_radius);
                        bitmap = ClientSingleton.getClassSingleton().getImageCache().getRoundedBitmap(48, bitmap);
                    }
                }
            }

        } catch (Exception e) {
            ClientApplication.errorToLog(e);
        }

        if (bitmap == null || bitmap.isRecycled()) {
            mHandler.post(() -> mView.findViewById(R.id.rlAvatar).setVisibility(View.GONE));
        } else {
            contactAvatar = bitmap;
            mHandler.post(() -> {
                myImageView.setBackground(null);
                myImageView.setImageBitmap(contactAvatar);
                mView.findViewById(R.id.rlAvatar).setVisibility(View.VISIBLE);
            });
        }
    }

    /**
     * Turns an account name into display text by scanning the account list for a map whose "name"
     * equals it; the phone comes from "phone", or from "user" when that is absent. Two reserved
     * names are swapped for localized group titles. For example, name "office" with phone "100"
     * gives "office (100)", and no match returns the input unchanged.
     */
    private String getTrunkName(String trunkName) {
        List<Map> itSipAccounts = ClientSingleton.getClassSingleton().getItSipAccounts();
        if (itSipAccounts != null && !itSipAccounts.isEmpty()) {
            Iterator<Map> iterator = itSipAccounts.iterator();

            while (iterator.hasNext()) {
                Map itSipAccount = iterator.next();
                String accountName = (String) itSipAccount.get("name");
                String trunkPhone = (String) itSipAccount.get("phone");
                if (trunkPhone == null) {
                    trunkPhone = (String) itSipAccount.get("user");
                }

                if (trunkName.equals(accountName)) {
                    if (accountName.equals("inter")) {
                        accountName = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.trunk_group_title_it);
                    }
                    if (accountName.equals("ringotel")) {
                        accountName = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.trunk_group_title_ring);
                    }

                    trunkName = accountName + (trunkPhone != null ? " (" + trunkPhone + ")" : "");
                    break;
                }
            }
        }

        return trunkName;
    }

    /**
     * Any exception while hiding the soft keyboard is ignored.
     */
    private void hideKeyboard(View view) {
        try {
            InputMethodManager imm = (InputMethodManager) ClientSingleton.getClassSingleton().getApplicationContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception e) {
        }
    }

    /**
     * Shows or hides the main line's hold bar. Inside it, the pause indicator is shown when slot 0
     * is in state 4 and hidden otherwise; with slot 0 empty the indicator keeps its last
     * visibility.
     */
    private void onHoldFirstLine(int visibility) {
        if (mView.findViewById(R.id.llFirstLineHold).getVisibility() != visibility) {
            mView.findViewById(R.id.llFirstLineHold).setVisibility(visibility);
        }
        if (currentLineInfos[FIRST_LINE] != null) {
            if (currentLineInfos[FIRST_LINE].getState() == 4) {
                mView.findViewById(R.id.llPause).setVisibility(View.VISIBLE);
            } else {
                mView.findViewById(R.id.llPause).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills the second-line panel. Slot 0 must be filled, because the log reads its state. The
     * first call stores the line in slot 1 and wires every listener once. After that, slot 1 keeps
     * its line, whose state chooses the buttons, while lineInfo supplies the call-type text and
     * the contact.
     */
    private void gotSecondOutCall(LineInfo lineInfo) {
        ClientSingleton.toLog(getClass().getSimpleName(), "gotSecondOutCall currentLineInfos[FIRST_LINE]=" + currentLineInfos[FIRST_LINE] + " currentLineInfos[SECOND_LINE]=" +
                currentLineInfos[SECOND_LINE] + " lineInfo=" + lineInfo + " state=" + lineInfo.getState() + " currentLineInfos[FIRST_LINE].state=" +
                currentLineInfos[FIRST_LINE].getState());

        ClientSingleton instance = ClientSingleton.getClassSingleton();
        if (currentLineInfos[SECOND_LINE] == null) {
            currentLineInfos[SECOND_LINE] = lineInfo;
            initSecondLine();
        }

        // A ringing second line offers only the pick-up button.
        if (currentLineInfos[SECOND_LINE].getState() == 2) {
            if (secondLineLayout.findViewById(R.id.llTransfer).getVisibility() != View.GONE) {
                secondLineLayout.findViewById(R.id.llTransfer).setVisibility(View.GONE);
            }
            if (secondLineLayout.findViewById(R.id.llJoin).getVisibility() != View.GONE) {
                secondLineLayout.findViewById(R.id.llJoin).setVisibility(View.GONE);
            }
            if (secondLineLayout.findViewById(R.id.llPickUp).getVisibility() != View.VISIBLE) {
                secondLineLayout.findViewById(R.id.llPickUp).setVisibility(View.VISIBLE);
            }
            ((TextView) secondLineLayout.findViewById(R.id.tvCallType)).setText(R.string.call_incoming);
        } else {
            ((TextView) secondLineLayout.findViewById(R.id.tvCallType)).setText(lineInfo.getState() == 3 || lineInfo.getState() == 10 ?
                    R.string.call_connected : R.string.call_outgoing);
            // In other states: transfer only when the main line is in state 4, join only when the
            // second line is in state 3 or 10, and hang-up rewired to drop the second line.
            if (secondLineLayout.findViewById(R.id.llPickUp).getVisibility() != View.GONE) {
                secondLineLayout.findViewById(R.id.llPickUp).setVisibility(View.GONE);
            }

            if (currentLineInfos[FIRST_LINE].getState() == 4) {
                secondLineLayout.findViewById(R.id.llTransfer).setVisibility(View.VISIBLE);
            } else {
                secondLineLayout.findViewById(R.id.llTransfer).setVisibility(View.GONE);
            }

            if (currentLineInfos[SECOND_LINE].getState() == 3 || currentLineInfos[SECOND_LINE].getState() == 10) {
                if (secondLineLayout.findViewById(R.id.llJoin).getVisibility() != View.VISIBLE) {
                    secondLineLayout.findViewById(R.id.llJoin).setVisibility(View.VISIBLE);
                }
            } else {
                if (secondLineLayout.findViewById(R.id.llJoin).getVisibility() != View.GONE) {
                    secondLineLayout.findViewById(R.id.llJoin).setVisibility(View.GONE);
                }
            }

            MyImageView myImage = secondLineLayout.findViewById(R.id.btHangUp);
            ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(myImage, R.raw.ic_second_hangup);
            secondLineLayout.findViewById(R.id.llHangUp).setOnClickListener(v -> dropCallOnSecondLine());
        }

        Optional contactInfo = ClientSingleton.getClassSingleton().getContactInfo(lineInfo);
        ClientSingleton.toLog(getClass().getSimpleName(), "gotSecondOutCall lineInfo=" + lineInfo + " optional=" + contactInfo);
        // Names, avatars and the speaker icon are filled, and the panel made visible, only when a
        // contact matches the line. Otherwise the panel keeps its previous content and visibility.
        if (contactInfo.isPresent()) {
            ContactInfo contact = (ContactInfo) contactInfo.get();
            ((AvatarImageView) secondLineLayout.findViewById(R.id.ivSecondAvatar)).setObjectInfo(contact);
            ((AvatarImageView) mView.findViewById(R.id.ivSecondOnHoldAvatar)).setObjectInfo(contact);
            ((TextView) secondLineLayout.findViewById(R.id.tvSubscriberName)).setText(contact.toString());
            ClientSingleton.toLog(getClass().getSimpleName(), "gotSecondOutCall contactInfo=" + contact + " currentLineInfos[SECOND_LINE]=" + currentLineInfos[SECOND_LINE]);
            ((TextView) mView.findViewById(R.id.tvSubscriberNameOnHold)).setText(contact.toString());

            MyImageView myImage = secondLineLayout.findViewById(R.id.btSecondSpeaker);
            ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(myImage,
                    instance.isSpeakerphoneOn() ? R.raw.ic_line_speaker_on : R.raw.ic_line_speaker);
            secondLineLayout.setVisibility(View.VISIBLE);
            ClientSingleton.toLog(getClass().getSimpleName(), "gotSecondOutCall secondLineLayout=" + secondLineLayout.getVisibility());
        }
    }

    /**
     * Wires the buttons of the hold bar and the second-line panel. Every listener reads
     * currentLineInfos when clicked, not when wired, so it acts on whatever lines the slots hold
     * at that moment. onDisconnect removes most of these listeners again.
     */
    private void initSecondLine() {
        MyImageView myImage = mView.findViewById(R.id.ivPause);
        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(myImage, R.raw.ic_first_hold);
        // Toggles the main line: in state 4, setActiveLineWhenHold makes it active again; in any
        // other state, setOnHold holds it.
        myImage.setOnClickListener(view -> {
            if (currentLineInfos[FIRST_LINE] != null) {
                Log.d(getClass().getSimpleName(), "ivPause currentLineInfos[FIRST_LINE]=" + currentLineInfos[FIRST_LINE] + " state=" + currentLineInfos[FIRST_LINE].getState());
                if (currentLineInfos[FIRST_LINE].getState() == 4) {
                    ClientSingleton.getClassSingleton().setActiveLineWhenHold(currentLineInfos[FIRST_LINE]);
                } else {
                    ClientSingleton.getClassSingleton().setOnHold(currentLineInfos[FIRST_LINE]);
                }
            }
        });

        myImage = secondLineLayout.findViewById(R.id.btPickUp);
        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(myImage, R.raw.ic_second_pick_up);
        secondLineLayout.findViewById(R.id.llPickUp).setOnClickListener(v -> {
            if (currentLineInfos[SECOND_LINE] != null) {
                // The answer is delayed 50 ms on the clicked view's queue, with false as
                // setOnAnswer's second argument; slot 1 is read when the delay ends.
                v.postDelayed(() -> ClientSingleton.getClassSingleton().
                        setOnAnswer(currentLineInfos[SECOND_LINE], false), 50);
            }
        });

        myImage = secondLineLayout.findViewById(R.id.btTransfer);
        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(myImage, R.raw.ic_second_trasfer);
        secondLineLayout.findViewById(R.id.llTransfer).setOnClickListener((b) -> {
            transferCall();
        });

        myImage = secondLineLayout.findViewById(R.id.btJoin);
        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(myImage, R.raw.ic_second_conf);
        // The panel's join button passes the main line to joinToConference, run through
        // EventThreadPoolManager instead of on the click thread.
        secondLineLayout.findViewById(R.id.llJoin).setOnClickListener(view -> {
            if (currentLineInfos[FIRST_LINE] != null) {
                EventThreadPoolManager.getInstance().execute(() -> {
                    ClientSingleton.getClassSingleton().getClientConnector().joinToConference(currentLineInfos[FIRST_LINE]);
                });
            }
        });

        myImage = secondLineLayout.findViewById(R.id.btHangUp);
        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(myImage, R.raw.ic_second_hangup);
        secondLineLayout.findViewById(R.id.llHangUp).setOnClickListener(v -> dropCallOnSecondLine());

        myImage = mView.findViewById(R.id.btTransferOnHold);
        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(myImage, R.raw.ic_second_trasfer);
        myImage.setOnClickListener(v -> {
            transferCall();
        });

        myImage = mView.findViewById(R.id.btJoinOnHold);
        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(myImage, R.raw.ic_second_conf);
        // The on-hold bar's join button checks slot 0 but passes slot 1 to joinToConference.
        myImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentLineInfos[FIRST_LINE] != null) {
                    EventThreadPoolManager.getInstance().execute(() -> {
                        ClientSingleton.getClassSingleton().getClientConnector().joinToConference(currentLineInfos[SECOND_LINE]);
                    });
                }
            }
        });

        myImage = mView.findViewById(R.id.btHangUpOnHold);
        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(myImage, R.raw.ic_second_hangup);
        myImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dropCallOnSecondLine();
            }
        });

        myImage = mView.findViewById(R.id.ivPauseOnHold);
        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(myImage, R.raw.ic_second_hold);
        // The same hold toggle as the main pause button, applied to the second line.
        myImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentLineInfos[SECOND_LINE] != null) {
                    if (currentLineInfos[SECOND_LINE].getState() == 4) {
                        ClientSingleton.getClassSingleton().setActiveLineWhenHold(currentLineInfos[SECOND_LINE]);
                    } else {
                        ClientSingleton.getClassSingleton().setOnHold(currentLineInfos[SECOND_LINE]);
                    }
                }
            }
        });

        myImage = secondLineLayout.findViewById(R.id.btSecondSpeaker);
        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(myImage,
                ClientSingleton.getClassSingleton().isSpeakerphoneOn() ? R.raw.ic_line_speaker_on : R.raw.ic_line_speaker);
        // Sends a GOT_SPEAKER_CALL notification keyed by the second line's hash code, and only
        // when slot 1 is filled.
        myImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClientSingleton.toLog(getClass().getSimpleName(), "onClick clicked=btSecondSpeaker");
                if (currentLineInfos[SECOND_LINE] != null){
                    ClientSingleton.getClassSingleton().setNotificationState(CallConstants.GOT_SPEAKER_CALL, currentLineInfos[SECOND_LINE].hashCode());
                }
            }
        });
        ClientSingleton.toLog(getClass().getSimpleName(), "initSecondLine done");
    }

    /**
     * Hangs up whatever line slot 1 holds at click time. Nothing happens when the slot is empty or
     * there is no connector, and errors are printed.
     */
    private void dropCallOnSecondLine(){
        ClientSingleton.toLog(getClass().getSimpleName(), "dropCallOnSecondLine currentLineInfos[SECOND_LINE]: " + currentLineInfos[SECOND_LINE]);
        if (currentLineInfos[SECOND_LINE] != null) {
            try {
                if (ClientSingleton.getClassSingleton().getClientConnector() != null) {
                    ClientSingleton.getClassSingleton().disconnectCall(currentLineInfos[SECOND_LINE]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
}
    /**
     * Needs both slots. The line in state 4 is passed as the second argument and the other line
     * first. With the main line held the call is transferCall(second, main); otherwise it is
     * transferCall(main, second).
     */
    private void transferCall(){
        if (currentLineInfos[SECOND_LINE] != null && currentLineInfos[FIRST_LINE] != null) {
            Log.d(getClass().getSimpleName(), "transferCall currentLineInfos[FIRST_LINE]= " + currentLineInfos[FIRST_LINE].getState() + " currentLineInfos[SECOND_LINE]=" + currentLineInfos[SECOND_LINE].getState());
            EventThreadPoolManager.getInstance().execute(() -> ClientSingleton.getClassSingleton().getClientConnector().transferCall(
                    currentLineInfos[FIRST_LINE].getState() != 4 ? currentLineInfos[FIRST_LINE] : currentLineInfos[SECOND_LINE],
                    currentLineInfos[FIRST_LINE].getState() == 4 ? currentLineInfos[FIRST_LINE] : currentLineInfos[SECOND_LINE])
            );
        }
    }

    /**
     * The back arrow hides the screen by sending GOT_HIDE_SCREEN for slot 0. Add-contact holds the
     * main line unless it is already in state 4, then opens AddToConferenceActivity with the
     * line's hash and the conference flag, with the result coming back under ADD_CONTACT_TO_CALL.
     * Nothing opens when no activity is available.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ivBackArrow) {
            ClientSingleton.getClassSingleton().notifyAudioCallInterface(CallConstants.GOT_HIDE_SCREEN, currentLineInfos[FIRST_LINE]);
        } else if (v.getId() == R.id.btAddContact) {
            PermissionRequestActivity activity = (PermissionRequestActivity) ClientSingleton.getClassSingleton().getActivity();
            if (activity != null) {
                if (currentLineInfos[FIRST_LINE].getState() != 4) {
                    ClientSingleton.getClassSingleton().setOnHold(currentLineInfos[FIRST_LINE]);
                }
                Intent nextIntent = new Intent(ClientSingleton.getClassSingleton().getApplicationContext(), AddToConferenceActivity.class);
                nextIntent.putExtra(Constants.LINE_INFO_HASH, currentLineInfos[FIRST_LINE].hashCode());
                nextIntent.putExtra(Constants.IS_CONFERENCE_MODE, true);
                activity.startActivityForResult(nextIntent, CallLayoutNew.ADD_CONTACT_TO_CALL);
            }
        }

        ClientSingleton.toLog(getClass().getSimpleName(), "onClick clicked=ivBackArrow");
    }

    /**
     * Removes the listeners that initSecondLine set, so the cleared buttons stop acting until the
     * next second line wires them again.
     */
    private void onDisconnect() {
        mView.findViewById(R.id.ivPause).setOnClickListener(null);
        mView.findViewById(R.id.btTransferOnHold).setOnClickListener(null);
        mView.findViewById(R.id.btHangUpOnHold).setOnClickListener(null);
        mView.findViewById(R.id.ivPauseOnHold).setOnClickListener(null);
        secondLineLayout.findViewById(R.id.llTransfer).setOnClickListener(null);
        secondLineLayout.findViewById(R.id.llJoin).setOnClickListener(null);
        secondLineLayout.findViewById(R.id.llHangUp).setOnClickListener(null);
        secondLineLayout.findViewById(R.id.llPickUp).setOnClickListener(null);
        secondLineLayout.findViewById(R.id.btSecondSpeaker).setOnClickListener(null);
    }

    /**
     * Numbers under 13 characters are shown as they are. Numbers of 13 to 19 characters are looked
     * up as a session and replaced by its text when one is found. Numbers of 20 or more show
     * nothing; for example, a 4-digit extension appears directly, while a 25-character ID leaves
     * the label empty.
     */
    private void setConnectedUserNumber(String connectNumber) {
        if (connectNumber.length() < 20) {
            if (connectNumber.length() > 12) {
                SessionInfo sessionInfo = ClientSingleton.getClassSingleton().getSessionInfo(connectNumber);
                if (sessionInfo != null) {
                    connectNumber = sessionInfo.toString();
                }
            }
        } else {
            connectNumber = "";
        }
        ClientSingleton.toLog(getClass().getSimpleName(), "setConnectedUserNumber number=" + connectNumber);
        ((TextView) mView.findViewById(R.id.tvConnectedUserNumber)).setText(connectNumber);
    }

    /**
     * Stops ringing for whichever slot is in the incoming state 2, checking the second line first.
     * A ringing second line stops the connector's ring, a ringing main line stops the ringtone,
     * and otherwise nothing happens.
     */
    public void stopPlayRing() {
        if (currentLineInfos[SECOND_LINE] != null && currentLineInfos[SECOND_LINE].getState() == 2) {
            ClientSingleton.getClassSingleton().getClientConnector().stopPlayRing();
        } else if (currentLineInfos[FIRST_LINE] != null && currentLineInfos[FIRST_LINE].getState() == 2) {
            ClientSingleton.getClassSingleton().stopRingtone();
        }
    }
}
