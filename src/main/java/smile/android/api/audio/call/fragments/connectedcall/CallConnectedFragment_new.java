/*
 * Builds and drives the button panel for a connected call. create inflates the layout and wires
 * the hang-up button, a first page of controls (speaker, hold, mute, numpad, record or profile,
 * more) and a second page (back, profile or add, transfer, video, add, chat) that the more and
 * back buttons switch between. Which buttons appear depends on whether the client connector can
 * record and whether ClientSingleton has contact info for the line; with no contact info, page 2
 * is reworked for a conference. Clicks go to ClientSingleton or open AddToConferenceActivity,
 * while callers push state back through setSpeakerphoneOn, setMicrophoneMute, onHold,
 * setLineRecordingMode and setConference. create must run first, since every other method reads
 * mView.
 */
package smile.android.api.audio.call.fragments.connectedcall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.util.Optional;

import java.util.Timer;
import java.util.TimerTask;

import smile.android.api.R;
import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.audio.call.addtoconference.AddToConferenceActivity;
import smile.android.api.audio.call.layouts.ActiveLineBase;
import smile.android.api.audio.call.layouts.CallLayoutNew;
import smile.android.api.client.CallConstants;
import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.LineInfo;

/**
 * Extends LinearLayout for its context and constructors, but create returns a separately inflated
 * view and never adds it to this layout, so callers must attach the returned view themselves.
 */
public class CallConnectedFragment_new extends LinearLayout implements View.OnClickListener {

    /**
     * Root of the inflated panel. It is null until create runs; setSpeakerphoneOn and
     * setMicrophoneMute check for that, while the other methods need create to have run first.
     */
    private View mView;
    /**
     * Line the buttons act on, replaced by setConference. Click handlers read this field when
     * clicked rather than capturing a value, so after a replacement they act on the new line.
     */
    private LineInfo currentLineInfo;
    /**
     * Owner of the panel, used here only to show the numpad.
     */
    private ActiveLineBase activeLineBase;

    /**
     * The constructors only pass through to LinearLayout; no state is set until create.
     */
    public CallConnectedFragment_new(Context context) {
        super(context);
    }

    public CallConnectedFragment_new(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CallConnectedFragment_new(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CallConnectedFragment_new(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Stores the line and owner, inflates call_big_connected_layout_new with no parent and wires
     * every button before returning the root. The conference setup must run after initRingotelCall
     * because it overwrites the iv203 binding and label, and also iv202 when recording is allowed.
     */
    public View create(ActiveLineBase activeLineBase, LineInfo currentLineInfo) {
        this.activeLineBase = activeLineBase;
        this.currentLineInfo = currentLineInfo;
        LayoutInflater layoutInflater;
        View view;

        layoutInflater = (LayoutInflater) ClientSingleton.getClassSingleton().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mView = layoutInflater.inflate(R.layout.call_big_connected_layout_new, null, false);

        view = mView.findViewById(R.id.btRejectBig);
        view.setOnClickListener(this);
        // The hang-up icon gets size argument 160 below 400 dpi, against 100 for the other buttons
        // through setSvgToMyView; at 400 dpi or more both pass -1.
        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(
                (MyImageView) mView.findViewById(R.id.btRejectBig),
                R.raw.call_pbx_hang_up,
                ImageCache.densityInDpi < 400 ? 160 : -1
        );

        // Keep the first button page hidden until the layout has been measured
        mView.findViewById(R.id.call_connected_1).setVisibility(View.GONE);
        // One-shot listener: on the first global layout of the hang-up button it unregisters
        // itself and then reveals page 1.
        mView.findViewById(R.id.btRejectBig).getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removal must happen inside the callback; without it every later layout
                        // pass would set page 1 visible again and undo the switch to page 2 made
                        // by the more button.
                        mView
                                .findViewById(R.id.btRejectBig)
                                .getViewTreeObserver()
                                .removeOnGlobalLayoutListener(this);
                        mView.findViewById(R.id.call_connected_1).setVisibility(View.VISIBLE);
                    }
                }
        );
        initRingotelCall();
        // An empty Optional from getContactInfo means the line has no known contact, and only then
        // is the conference variant applied.
        if (!ClientSingleton.getClassSingleton().getContactInfo(currentLineInfo).isPresent()) {
            initRingotelConference();
        }
        return mView;
    }

    /**
     * Derives the icon state from the active route: with a Bluetooth device connected, whether
     * audio is routed to it; otherwise whether the speakerphone is on.
     */
    private void setSpeakerImage(MyImageView imageView) {
        setSpeakerImage(
                imageView,
                ClientSingleton.getClassSingleton().isBluetoothDeviceConnected()
                        ? ClientSingleton.getClassSingleton().isAudioRouteOnBluetooth()
                        : ClientSingleton.getClassSingleton().isSpeakerphoneOn()
        );
    }

    /**
     * With Bluetooth connected, true shows the Bluetooth icon and false the speaker-on icon;
     * without Bluetooth, true shows speaker on and false speaker off, so the speaker-on icon
     * stands for different states depending on Bluetooth.
     */
    private void setSpeakerImage(MyImageView imageView, boolean state) {
        if (ClientSingleton.getClassSingleton().isBluetoothDeviceConnected()) {
            setSvgToMyView(imageView, state ? R.raw.bluetooth_on : R.raw.call_pbx_speaker_on);
        } else {
            setSvgToMyView(imageView, state ? R.raw.call_pbx_speaker_on : R.raw.call_pbx_speaker);
        }
    }

    /**
     * The icon change is posted to the main looper, so it runs on the UI thread whichever thread
     * calls this. With Bluetooth connected the ison argument is ignored and the icon is recomputed
     * from the current route.
     */
    public void setSpeakerphoneOn(boolean ison) {
        Log.e(getClass().getSimpleName(), "setSpeakerphoneOn mView=" + mView + " ison=" + ison);
        // The check runs before posting, so the posted task relies on mView already being set.
        if (mView == null) return;
        new Handler(getContext().getMainLooper()).post(() -> {
            if (ClientSingleton.getClassSingleton().isBluetoothDeviceConnected()) {
                setSpeakerImage((MyImageView) mView.findViewById(R.id.iv101));
            } else {
                setSvgToMyView((MyImageView) mView.findViewById(R.id.iv101), ison ? R.raw.call_pbx_speaker_on : R.raw.call_pbx_speaker);
            }
        });
    }

    /**
     * Same pattern as setSpeakerphoneOn: it does nothing before create, and otherwise posts the
     * mute icon update to the main looper.
     */
    public void setMicrophoneMute(boolean ison) {
        if (mView == null) return;
        new Handler(getContext().getMainLooper()).post(() -> setSvgToMyView((MyImageView) mView.findViewById(R.id.iv103), ison ? R.raw.call_pbx_mute_on : R.raw.call_pbx_mute));
    }

    /**
     * Runs on the caller's thread. A line state of 4 shows the hold-on icon and any other state
     * the hold-off icon; the hold button uses the same check to choose between
     * setActiveLineWhenHold and setOnHold.
     */
    public void onHold(LineInfo lineInfo) {
        setSvgToMyView((MyImageView) mView.findViewById(R.id.iv102), (lineInfo.getState() == 4) ? R.raw.call_pbx_hold_on : R.raw.call_pbx_hold_off);
    }

    /**
     * Reads the recording flag from currentLineInfo, not from an argument. When recording is not
     * allowed, iv112 is left untouched, because initRingotelCall then uses it as the profile
     * button.
     */
    public void setLineRecordingMode() {
        if (ClientSingleton.getClassSingleton().getClientConnector().canRecord()) {
            setSvgToMyView((MyImageView) mView.findViewById(R.id.iv112), currentLineInfo.isRecording() ? R.raw.ic_record_on : R.raw.ic_record_off);
        }
    }

    /**
     * Switches the panel to another line and reapplies the conference layout whether or not that
     * line has contact info. Page 1 listeners are not rebound, but they read currentLineInfo at
     * click time.
     */
    public void setConference(LineInfo lineInfo) {
        currentLineInfo = lineInfo;
        initRingotelConference();
    }

    /**
     * Reworks page 2 for a conference: it hides the ll211, ll212 and ll213 slots and turns iv203
     * from transfer into chat. When recording is allowed, iv202 changes from profile to add;
     * otherwise ll112, which then holds the profile button, is hidden, and iv202 already holds
     * add.
     */
    private void initRingotelConference() {

        if (!ClientSingleton.getClassSingleton().getClientConnector().canRecord()) {
            (mView.findViewById(R.id.ll112)).setVisibility(View.INVISIBLE);
        } else {
            setSvgToMyView((MyImageView) mView.findViewById(R.id.iv202), R.raw.call_pbx_add_off);

            mView.findViewById(R.id.iv202).setOnClickListener(view -> onAddToConference());

            ((TextView) mView.findViewById(R.id.tv202)).setText(R.string.call_add);
        }

        (mView.findViewById(R.id.ll211)).setVisibility(View.INVISIBLE);
        (mView.findViewById(R.id.ll212)).setVisibility(View.INVISIBLE);
        (mView.findViewById(R.id.ll213)).setVisibility(View.INVISIBLE);

        setSvgToMyView((MyImageView) mView.findViewById(R.id.iv203), R.raw.call_pbx_chat);

        // Like most action buttons here, chat is ignored while the screen is off; otherwise it
        // asks ClientSingleton to create a session for the line.
        mView.findViewById(R.id.iv203).setOnClickListener(view -> {
            if (!ClientSingleton.getClassSingleton().isScreenIsOn()) return;
            ClientSingleton.getClassSingleton().notifyAudioCallInterface(CallConstants.GOT_CREATE_SESSION, currentLineInfo);
        });

        ((TextView) mView.findViewById(R.id.tv203)).setText(R.string.call_chat);

    }

    /**
     * Wires both pages. Speaker, mute and hang-up share onClick through this object, and every
     * other button gets its own lambda.
     */
    private void initRingotelCall() {
        setSpeakerImage((MyImageView) mView.findViewById(R.id.iv101));
        mView.findViewById(R.id.iv101).setOnClickListener(this);

        ClientSingleton.toLog(getClass().getSimpleName(), "MediaSessionHelper.isMicrophoneMute()=" + ClientSingleton.getClassSingleton().isMicrophoneMute());

        onHold(currentLineInfo);
        // A line in state 4 is made active again; any other state is put on hold. The icon changes
        // only when onHold is called again.
        mView.findViewById(R.id.iv102).setOnClickListener(view -> {
            if (!ClientSingleton.getClassSingleton().isScreenIsOn()) return;
            if (currentLineInfo.getState() == 4) {
                ClientSingleton.getClassSingleton().setActiveLineWhenHold(currentLineInfo);
            } else {
                ClientSingleton.getClassSingleton().setOnHold(currentLineInfo);
            }
        });

        setMicrophoneMute(ClientSingleton.getClassSingleton().isMicrophoneMute());
        mView.findViewById(R.id.iv103).setOnClickListener(this);

        setSvgToMyView((MyImageView) mView.findViewById(R.id.iv111), R.raw.call_pbx_numpad);

        mView.findViewById(R.id.iv111).setOnClickListener(view -> {
            if (!ClientSingleton.getClassSingleton().isScreenIsOn()) return;
            activeLineBase.showNumpad();
        });

        // When recording is allowed, iv112 is record, iv202 profile and iv212 add. Otherwise iv112
        // becomes profile and iv202 add, and the ll212 slot is hidden because iv212 gets no
        // listener in that branch.
        if (ClientSingleton.getClassSingleton().getClientConnector().canRecord()) {
            mView.findViewById(R.id.iv112).setOnClickListener(view -> {
                if (!ClientSingleton.getClassSingleton().isScreenIsOn()) return;
                try {
                    ClientSingleton.toLog(getClass().getSimpleName(), "currentLineInfo.isRecording()=" + currentLineInfo.isRecording());
                    // Requests the opposite of the line's current recording flag, but the icon
                    // changes only when setLineRecordingMode is called. Any exception is logged
                    // and dropped, leaving the panel as it was.
                    ClientSingleton.getClassSingleton().getClientConnector().setRecordingState(!currentLineInfo.isRecording());
                } catch (Exception e) {
                    ClientSingleton.errorToLog(e);
                }
            });
            setSvgToMyView((MyImageView) mView.findViewById(R.id.iv112), currentLineInfo.isRecording() ? R.raw.ic_record_on : R.raw.ic_record_off);
            ((TextView) mView.findViewById(R.id.tv112)).setText(R.string.call_record);

            setSvgToMyView((MyImageView) mView.findViewById(R.id.iv202), R.raw.call_pbx_profile_off);

            mView.findViewById(R.id.iv202).setOnClickListener(view -> {
                if (!ClientSingleton.getClassSingleton().isScreenIsOn()) return;
                ClientSingleton.getClassSingleton().notifyAudioCallInterface(CallConstants.GOT_OPEN_PROFILE, currentLineInfo);
            });
            ((TextView) mView.findViewById(R.id.tv202)).setText(R.string.call_profile);

            setSvgToMyView((MyImageView) mView.findViewById(R.id.iv212), R.raw.call_pbx_add_off);

            mView.findViewById(R.id.iv212).setOnClickListener(view -> onAddToConference());

            ((TextView) mView.findViewById(R.id.tv212)).setText(R.string.call_add);
        } else {
            mView.findViewById(R.id.ll212).setVisibility(View.INVISIBLE);

            setSvgToMyView((MyImageView) mView.findViewById(R.id.iv112), R.raw.call_pbx_profile_off);

            mView.findViewById(R.id.iv112).setOnClickListener(view -> {
                if (!ClientSingleton.getClassSingleton().isScreenIsOn()) return;
                ClientSingleton.getClassSingleton().notifyAudioCallInterface(CallConstants.GOT_OPEN_PROFILE, currentLineInfo);
            });
            ((TextView) mView.findViewById(R.id.tv112)).setText(R.string.call_profile);

            setSvgToMyView((MyImageView) mView.findViewById(R.id.iv202), R.raw.call_pbx_add_off);

            mView.findViewById(R.id.iv202).setOnClickListener(view -> onAddToConference());

            ((TextView) mView.findViewById(R.id.tv202)).setText(R.string.call_add);
        }

        setSvgToMyView((MyImageView) mView.findViewById(R.id.iv113), R.raw.call_pbx_more_off);
        // More and back swap the two pages by toggling visibility, with no screen-on check.
        mView.findViewById(R.id.iv113).setOnClickListener(view -> {
            mView.findViewById(R.id.call_connected_1).setVisibility(View.GONE);
            mView.findViewById(R.id.call_connected_2).setVisibility(View.VISIBLE);
        });

        setSvgToMyView((MyImageView) mView.findViewById(R.id.iv201), R.raw.call_pbx_back_on);
        mView.findViewById(R.id.iv201).setOnClickListener(view -> {
            mView.findViewById(R.id.call_connected_2).setVisibility(View.GONE);
            mView.findViewById(R.id.call_connected_1).setVisibility(View.VISIBLE);
        });

        setSvgToMyView((MyImageView) mView.findViewById(R.id.iv211), R.raw.call_pbx_video);
        mView.findViewById(R.id.iv211).setOnClickListener(view -> {
            // The video flag is set on the line before the screen check, so it stays set even when
            // the rest of the click is skipped.
            currentLineInfo.setMyVideoEnabledFlag(true);
            if (!ClientSingleton.getClassSingleton().isScreenIsOn()) return;
            onVideoCall();
        });

        setSvgToMyView((MyImageView) mView.findViewById(R.id.iv213), R.raw.call_pbx_chat);
        mView.findViewById(R.id.iv213).setOnClickListener(view -> {
            if (!ClientSingleton.getClassSingleton().isScreenIsOn()) return;
            ClientSingleton.getClassSingleton().notifyAudioCallInterface(CallConstants.GOT_CREATE_SESSION, currentLineInfo);
        });
        ((TextView) mView.findViewById(R.id.tv213)).setText(R.string.call_chat);

        // Transfer sits on iv203 here; initRingotelConference later replaces it with chat for
        // lines without contact info.
        setSvgToMyView((MyImageView) mView.findViewById(R.id.iv203), R.raw.call_pbx_transfer);
        mView.findViewById(R.id.iv203).setOnClickListener(view -> {
            if (!ClientSingleton.getClassSingleton().isScreenIsOn()) return;
            doTransfer();
        });
        ((TextView) mView.findViewById(R.id.tv203)).setText(R.string.call_transfer);

    }

    /**
     * Puts the line on hold unless its state is already 4, then opens AddToConferenceActivity in
     * transfer mode with request code ADD_CONTACT_TO_CALL, identifying the line by its hashCode. A
     * null activity skips everything, including the hold, and a failed cast to
     * PermissionRequestActivity is caught and printed.
     */
    private void doTransfer() {
        try {
            PermissionRequestActivity activity = (PermissionRequestActivity) ClientSingleton.getClassSingleton().getActivity();
            if (activity != null) {
                if (currentLineInfo.getState() != 4) {
                    ClientSingleton.getClassSingleton().setOnHold(currentLineInfo);
                }
                Intent addIntent = new Intent(ClientSingleton.getClassSingleton().getApplicationContext(), AddToConferenceActivity.class);
                addIntent.putExtra(Constants.LINE_INFO_HASH, currentLineInfo.hashCode());
                addIntent.putExtra(Constants.IS_CONFERENCE_MODE, false);
                addIntent.putExtra(Constants.IS_TRANSFER_MODE, true);
                activity.startActivityForResult(addIntent, CallLayoutNew.ADD_CONTACT_TO_CALL);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same flow as doTransfer, but conference mode is true and no transfer flag is set; exceptions
     * are caught without logging.
     */
    private void onAddToConference() {
        try {
            PermissionRequestActivity activity = (PermissionRequestActivity) ClientSingleton.getClassSingleton().getActivity();
            if (activity != null) {
                if (currentLineInfo.getState() != 4) {
                    ClientSingleton.getClassSingleton().setOnHold(currentLineInfo);
                }
                Intent addIntent = new Intent(ClientSingleton.getClassSingleton().getApplicationContext(), AddToConferenceActivity.class);
                addIntent.putExtra(Constants.LINE_INFO_HASH, currentLineInfo.hashCode());
                addIntent.putExtra(Constants.IS_CONFERENCE_MODE, true);
                activity.startActivityForResult(addIntent, CallLayoutNew.ADD_CONTACT_TO_CALL);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * With no contact info, video falls back to the add screen with conference mode false, holding
     * the line first. With contact info and checkVideoPermission passing, it notifies
     * GOT_VIDEO_CALL and starts video one second later.
     */
    private void onVideoCall() {
        Optional contactBaseOptional = ClientSingleton.getClassSingleton().getContactInfo(currentLineInfo);
        try {
            PermissionRequestActivity activity = (PermissionRequestActivity) ClientSingleton.getClassSingleton().getActivity();
            if (!contactBaseOptional.isPresent()) {
                if (activity != null) {
                    if (currentLineInfo.getState() != 4) {
                        ClientSingleton.getClassSingleton().setOnHold(currentLineInfo);
                    }
                    Intent addIntent = new Intent(ClientSingleton.getClassSingleton().getApplicationContext(), AddToConferenceActivity.class);
                    addIntent.putExtra(Constants.LINE_INFO_HASH, currentLineInfo.hashCode());
                    addIntent.putExtra(Constants.IS_CONFERENCE_MODE, false);
                    activity.startActivityForResult(addIntent, CallLayoutNew.ADD_CONTACT_TO_CALL);
                }
            } else {
                if (activity != null && activity.checkVideoPermission(contactBaseOptional.get())) {
                    ClientSingleton.getClassSingleton().notifyAudioCallInterface(CallConstants.GOT_VIDEO_CALL, currentLineInfo);
                    // One-shot timer: after 1000 ms the task starts video, then cancels itself and
                    // its timer so the timer thread ends.
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            ClientSingleton.getClassSingleton().toLog(getClass().getSimpleName(), "startVideo()");
                            ClientSingleton.getClassSingleton().getClientConnector().startVideo();
                            cancel();
                            timer.cancel();
                            timer.purge();
                        }
                    }, 1000);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Handles hang-up, speaker and mute, all ignored while the screen is off. With Bluetooth
     * connected, speaker opens a confirmation dialog; otherwise speaker and mute are sent as
     * notification states keyed by the line hashCode.
     */
    @Override
    public void onClick(View v) {
        ClientSingleton.toLog(getClass().getSimpleName(), "onClick (v.getId() == R.id.btRejectBig)=" + (v.getId() == R.id.btRejectBig) + " ClientSingleton.getClassSingleton().isScreenIsOn()" + ClientSingleton.getClassSingleton().isScreenIsOn());
        if (!ClientSingleton.getClassSingleton().isScreenIsOn()) return;
        if (v.getId() == R.id.btRejectBig)
            ClientSingleton.getClassSingleton().disconnectCall(currentLineInfo);
        else if (v.getId() == R.id.iv101) {
            if (ClientSingleton.getClassSingleton().isBluetoothDeviceConnected()) {
                showAlert();
            } else {
                ClientSingleton.getClassSingleton().setNotificationState(CallConstants.GOT_SPEAKER_CALL, currentLineInfo.hashCode());
            }
        } else if (v.getId() == R.id.iv103) {
            ClientSingleton.getClassSingleton().setNotificationState(CallConstants.GOT_MUTING_CALL, currentLineInfo.hashCode());
        }
    }

    /**
     * Asks whether to switch audio to or from Bluetooth, choosing the message from the route read
     * once when the dialog is built. Yes passes that same route to switchFromBluetooth and redraws
     * the speaker icon 200 ms later from whatever route is active then.
     */
    private void showAlert() {
        boolean isAudioRouteOnBluetooth = ClientSingleton.getClassSingleton().isAudioRouteOnBluetooth();
        Activity activity = ClientSingleton.getClassSingleton().getActivity();
        AlertDialog alertDialog = new AlertDialog.Builder(activity, ClientApplication.getResourceIdByName("style", "AppCompatAlertDialogStyle"))
                .setTitle(activity.getString(R.string.warning_warning))
                .setMessage(activity.getString(isAudioRouteOnBluetooth ? R.string.warning_warning1 : R.string.warning_warning1_))
                .setNegativeButton(activity.getString(R.string.no), (dialog, which) -> {
                })
                .setPositiveButton(activity.getString(R.string.yes), (dialog, which) -> {
                    ClientSingleton.getClassSingleton().switchFromBluetooth(isAudioRouteOnBluetooth);
                    // Handler() binds to the current thread's looper, which for dialog button
                    // callbacks is the main thread.
                    new Handler().postDelayed(() -> setSpeakerImage((MyImageView) mView.findViewById(R.id.iv101)), 200);
                }).create();
        // The negative button is restyled once the dialog is shown, because AlertDialog buttons
        // exist only after show: it gets side margins from alertdialog_margin and a text color
        // that follows IS_DARK_THEME.
        alertDialog.setOnShowListener(dialog -> {
            Button cancelButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            );
            int margin = activity.getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
            params.setMargins(margin, 0, margin, 0);
            cancelButton.setLayoutParams(params);
            cancelButton.setTextColor(ContextCompat.getColor(activity, ClientSingleton.IS_DARK_THEME ? R.color.white : R.color.item_title));
        });
        // Exceptions from show are ignored, so a dialog that cannot be shown simply does not
        // appear.
        try {
            alertDialog.show();
        } catch (Exception ignore) {

        }
    }

    /**
     * Detaches the click listeners from all thirteen buttons, hang-up included, so taps after the
     * call ends do nothing; it needs create to have run.
     */
    public void onDisconnect() throws Exception {
        mView.findViewById(R.id.iv101).setOnClickListener(null);
        mView.findViewById(R.id.iv102).setOnClickListener(null);
        mView.findViewById(R.id.iv103).setOnClickListener(null);
        mView.findViewById(R.id.iv111).setOnClickListener(null);
        mView.findViewById(R.id.iv112).setOnClickListener(null);
        mView.findViewById(R.id.iv113).setOnClickListener(null);

        mView.findViewById(R.id.iv201).setOnClickListener(null);
        mView.findViewById(R.id.iv202).setOnClickListener(null);
        mView.findViewById(R.id.iv203).setOnClickListener(null);
        mView.findViewById(R.id.iv211).setOnClickListener(null);
        mView.findViewById(R.id.iv212).setOnClickListener(null);
        mView.findViewById(R.id.iv213).setOnClickListener(null);
        mView.findViewById(R.id.btRejectBig).setOnClickListener(null);

    }

    /**
     * Shared icon loader for the buttons: size argument 100 below 400 dpi, otherwise -1.
     */
    private void setSvgToMyView(MyImageView myImageView, int rawRes) {
        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(
                myImageView,
                rawRes,
                ImageCache.densityInDpi < 400 ? 100 : -1
        );
    }
}
