/*
 * Builds and drives the control panel for one connected call: hang-up, speaker, microphone mute,
 * recording, hold, transfer or video, chat and numpad buttons, each wired to actions on the client
 * singleton. create inflates the panel and picks one of three button sets for the line. If no
 * contact is found for the line it uses the conference set. If the contact is in the singleton's
 * list it uses the internal set, otherwise the external set. Outside callers then keep the icons
 * in step with call state through setSpeakerphoneOn, setMicrophoneMute, onHold and
 * setLineRecordingMode, and setConference swaps the line and switches to the conference set.
 * create must run before any other public method, since all of them read mView, and onDisconnect
 * removes every click listener when the call ends.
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
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.util.Optional;

import java.util.List;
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
import smile.android.api.util.images.MyImageView;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;

/**
 * The layout is a host for the click handler and for getContext(); the buttons the user sees sit
 * in mView, which create returns and which is never added to this LinearLayout.
 */
public class CallConnectedFragment extends LinearLayout implements View.OnClickListener {

    /**
     * Kept from create only so the numpad buttons can call showNumpad on it.
     */
    private ActiveLineBase activeLineBase;

    /**
     * The line every button acts on and whose state picks the hold and recording icons; create
     * sets it and setConference replaces it, so click handlers read the current value at click
     * time, not the value at wiring time.
     */
    private LineInfo currentLineInfo;
    /**
     * The inflated panel; it stays null until create runs, and only setSpeakerphoneOn and
     * setMicrophoneMute check for null before using it.
     */
    private View mView;

    /**
     * The four constructors only pass through to LinearLayout; no field is set until create is
     * called.
     */
    public CallConnectedFragment(Context context) {
        super(context);
    }

    public CallConnectedFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CallConnectedFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CallConnectedFragment(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Stores the line and its owner, inflates a fresh panel, wires the hang-up button and then
     * fills the six icon slots through one of three init methods. Calling it again replaces mView,
     * so a caller must use the newly returned view. Slots iv01 (speaker) and iv03 (mute) always
     * route to onClick; the other slots get their own lambdas.
     */
    public View create(ActiveLineBase activeLineBase, final LineInfo conCall) {
        this.activeLineBase = activeLineBase;
        this.currentLineInfo = conCall;
        // The inflater comes from the application context and the view is inflated with no parent,
        // so layout parameters from the root of the layout file are not applied until the caller
        // adds the view somewhere.
        LayoutInflater inflater =
            (LayoutInflater) ClientSingleton.getClassSingleton().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = inflater.inflate(R.layout.call_big_connected_layout, null, false);
        // The hang-up button shares onClick with the speaker and mute slots; onClick tells them
        // apart by view id.
        mView.findViewById(R.id.btRejectBig).setOnClickListener(this);
        ClientSingleton.getClassSingleton().getImageCache()
            .setSvgToMyView((MyImageView) mView.findViewById(R.id.btRejectBig), R.raw.call_pbx_hang_up);

        // No contact for the line leads to the conference set (speaker, record, mute and hang-up
        // only); a found contact leads to the internal or external set below.
        Optional<ContactInfo> oContact = ClientSingleton.getClassSingleton().getContactInfo(conCall);
        if (!oContact.isPresent()) {
            initRPConference();
        } else {
            ContactInfo contactInfo = oContact.get();
            List<String> phones = contactInfo.getPhoneNumbers();
            if (!phones.isEmpty()) {
                phones.contains(currentLineInfo.getConnectedNumber());
            }
            Log.e(getClass().getSimpleName(), "BuildConfig.IS_RIDDL=false");
            // Membership in the singleton's list picks the internal set, which adds chat and, when
            // video is enabled, a video button; any other contact gets the external set with
            // transfer and numpad.
            if (ClientSingleton.getClassSingleton().isMemberOfList(contactInfo))
                initRPInternalCall();
            else
                initRPExternalCall();
        }

        // Callers must place this returned view on screen; this layout itself stays empty.
        return mView;
    }

    /**
     * Works out the flag for the overload below: with a Bluetooth device connected the flag is
     * whether audio is routed to Bluetooth, otherwise it is whether the speakerphone is on.
     * Everything is read from the singleton at call time, so calling this again after a route
     * change redraws the right icon.
     */
    private void setSpeakerImage(MyImageView imageView) {
        setSpeakerImage(imageView,
            ClientSingleton.getClassSingleton().isBluetoothDeviceConnected() ?
                ClientSingleton.getClassSingleton().isAudioRouteOnBluetooth() :
                ClientSingleton.getClassSingleton().isSpeakerphoneOn());
    }

    /**
     * With Bluetooth connected, true shows bluetooth_on and false shows speaker_on; without
     * Bluetooth, true shows speaker_on and false shows the plain speaker icon. Example: a headset
     * is connected but audio plays through the phone, so the flag is false and the icon is
     * speaker_on, not the off icon.
     */
    private void setSpeakerImage(MyImageView imageView, boolean isBluetoothOn) {
        if (ClientSingleton.getClassSingleton().isBluetoothDeviceConnected()) {
            ClientSingleton.getClassSingleton().getImageCache()
                .setSvgToMyView(imageView, isBluetoothOn ? R.raw.bluetooth_on : R.raw.call_pbx_speaker_on);
        } else {
            ClientSingleton.getClassSingleton().getImageCache()
                .setSvgToMyView(imageView, isBluetoothOn ? R.raw.call_pbx_speaker_on : R.raw.call_pbx_speaker);
        }
    }

    /**
     * Redraws the speaker icon from outside the panel; it returns at once if create has not run
     * yet.
     */
    public void setSpeakerphoneOn(final boolean ison) {
        Log.e(getClass().getSimpleName(), "setSpeakerphoneOn mView=" + mView+" ison="+ison);
        if (mView == null)
            return;
        // The redraw is posted to the main looper so this method can be called from any thread,
        // since views may only be changed on the UI thread.
        Handler handler = new Handler(getContext().getMainLooper());
        handler.post(() -> {
            // While a Bluetooth device is connected the passed flag is not used; the icon is
            // rebuilt from the current Bluetooth route state instead.
            if (ClientSingleton.getClassSingleton().isBluetoothDeviceConnected()) {
                setSpeakerImage((MyImageView) mView.findViewById(R.id.iv01));
            } else {
                ClientSingleton.getClassSingleton().getImageCache()
                    .setSvgToMyView((MyImageView) mView.findViewById(R.id.iv01),
                        ison ? R.raw.call_pbx_speaker_on : R.raw.call_pbx_speaker);
            }
        });
    }

    /**
     * Same pattern as setSpeakerphoneOn: a null mView is ignored and the icon change is posted to
     * the main thread; true shows mute_on, false the normal mute icon.
     */
    public void setMicrophoneMute(boolean mute_on) {
        if (mView == null)
            return;
        Handler handler = new Handler(getContext().getMainLooper());
        handler.post(() -> {
            ClientSingleton.getClassSingleton().getImageCache()
                .setSvgToMyView((MyImageView) mView.findViewById(R.id.iv03),
                    mute_on ? R.raw.call_pbx_mute_on : R.raw.call_pbx_mute);
        });
    }

    /**
     * Draws the hold icon for slot iv12: the hold_on icon when the given line's state equals 4,
     * the hold_off icon for any other state. It does not post to the main thread or check mView,
     * so it must be called on the UI thread after create.
     */
    public void onHold(LineInfo onHoldCall) {
        ClientSingleton.getClassSingleton().getImageCache()
            .setSvgToMyView((MyImageView) mView.findViewById(R.id.iv12), onHoldCall.getState() == 4 ? R.raw.call_pbx_hold_on : R.raw.call_pbx_hold_off);
    }

    /**
     * Shows the recording icon in slot iv02 from currentLineInfo.isRecording() when the connector
     * allows recording. Like onHold it touches mView directly, so it needs create first and the UI
     * thread.
     */
    public void setLineRecordingMode() {
        if (ClientSingleton.getClassSingleton().getClientConnector().canRecord()) {
            ClientSingleton.getClassSingleton().getImageCache()
                .setSvgToMyView((MyImageView) mView.findViewById(R.id.iv02), currentLineInfo.isRecording() ? R.raw.ic_record_on : R.raw.ic_record_off);
        } else {
            // INVISIBLE keeps the slot's space in the layout, so the other buttons keep their
            // positions when recording is not allowed.
            mView.findViewById(R.id.iv02).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Points the panel at the conference line and rebuilds it as the conference set; the later
     * hold and recording updates then read the new line.
     */
    public void setConference(LineInfo conCall) {
        this.currentLineInfo = conCall;
        initRPConference();
    }

    /**
     * Sets up the conference set: speaker, recording (only if allowed), mute and hang-up. The
     * three lower slots are hidden and their listeners cleared, so a panel first built as an
     * internal or external call loses hold, transfer and chat after setConference.
     */
    private void initRPConference() {
        setSpeakerImage((MyImageView) mView.findViewById(R.id.iv01));
        mView.findViewById(R.id.iv01).setOnClickListener(this);
        setLineRecordingMode();
        // The record listener is only attached when the connector allows recording, matching
        // setLineRecordingMode, which hides the slot otherwise.
        if (ClientSingleton.getClassSingleton().getClientConnector().canRecord()) {
            mView.findViewById(R.id.iv02).setOnClickListener((View v) -> {
                if (!ClientSingleton.getClassSingleton().isScreenIsOn()) return;
                try {
                    ClientSingleton.toLog(getClass().getSimpleName(), "currentLineInfo.isRecording()=" + currentLineInfo.isRecording());
                    // Sends the opposite of the line's current flag, e.g. isRecording() true leads
                    // to setRecordingState(false). The icon is not changed here; it changes when
                    // setLineRecordingMode is called again. Any exception from the connector is
                    // logged and the click is dropped.
                    ClientSingleton.getClassSingleton().getClientConnector().setRecordingState(!currentLineInfo.isRecording());
                } catch (Exception e) {
                    ClientSingleton.errorToLog(e);
                }
            });
        }
        setMicrophoneMute(ClientSingleton.getClassSingleton().isMicrophoneMute());
        mView.findViewById(R.id.iv03).setOnClickListener(this);

        // Each slot is hidden and its listener set to null, so a tap on its space does nothing
        // even though the view stays in the layout.
        mView.findViewById(R.id.iv11).setVisibility(View.INVISIBLE);
        mView.findViewById(R.id.iv11).setOnClickListener(null);
        mView.findViewById(R.id.iv12).setVisibility(View.INVISIBLE);
        mView.findViewById(R.id.iv12).setOnClickListener(null);
        mView.findViewById(R.id.iv13).setVisibility(View.INVISIBLE);
        mView.findViewById(R.id.iv13).setOnClickListener(null);
    }

    private void initRiddlPInternalCall() {
        setSpeakerImage((MyImageView) mView.findViewById(R.id.iv01));
        mView.findViewById(R.id.iv01).setOnClickListener(this);

        ClientSingleton.getClassSingleton().getImageCache()
            .setSvgToMyView((MyImageView) mView.findViewById(R.id.iv02), R.raw.call_vid_off);
        mView.findViewById(R.id.iv02).setOnClickListener((View v) -> {
            if (!ClientSingleton.getClassSingleton().isScreenIsOn()) return;
            onVideoCall();
        });
        ClientSingleton.toLog(getClass().getSimpleName(), "MediaSessionHelper.isMicrophoneMute()=" + ClientSingleton.getClassSingleton().isMicrophoneMute());
        setMicrophoneMute(ClientSingleton.getClassSingleton().isMicrophoneMute());
        mView.findViewById(R.id.iv03).setOnClickListener(this);

        ClientSingleton.getClassSingleton().getImageCache()
            .setSvgToMyView((MyImageView) mView.findViewById(R.id.iv11), R.raw.call_pbx_transfer);
        mView.findViewById(R.id.iv11).setOnClickListener((View v) -> {
            if (!ClientSingleton.getClassSingleton().isScreenIsOn()) return;
            doTransfer();
        });

        ClientSingleton.getClassSingleton().getImageCache()
            .setSvgToMyView((MyImageView) mView.findViewById(R.id.iv13), R.raw.call_pbx_chat);
        mView.findViewById(R.id.iv13).setOnClickListener((View v) -> {
            if (!ClientSingleton.getClassSingleton().isScreenIsOn()) return;
            ClientSingleton.getClassSingleton().notifyAudioCallInterface(CallConstants.GOT_CREATE_SESSION, currentLineInfo);
        });
    }

    private void initRiddlPExternalCall() {
        setSpeakerImage((MyImageView) mView.findViewById(R.id.iv01));
        mView.findViewById(R.id.iv01).setOnClickListener(this);

        setMicrophoneMute(ClientSingleton.getClassSingleton().isMicrophoneMute());
        mView.findViewById(R.id.iv03).setOnClickListener(this);

        ClientSingleton.getClassSingleton().getImageCache()
            .setSvgToMyView((MyImageView) mView.findViewById(R.id.iv11), R.raw.call_pbx_transfer);
        mView.findViewById(R.id.iv11).setOnClickListener((View v) -> {
            if (!ClientSingleton.getClassSingleton().isScreenIsOn()) return;
            doTransfer();
        });

        ClientSingleton.getClassSingleton().getImageCache()
            .setSvgToMyView((MyImageView) mView.findViewById(R.id.iv13), R.raw.call_pbx_numpad);
        mView.findViewById(R.id.iv13).setOnClickListener((View v) -> {
            if (!ClientSingleton.getClassSingleton().isScreenIsOn()) return;
            activeLineBase.showNumpad();
        });
    }


    /**
     * Sets up the internal-call set: speaker, recording, mute, then video or transfer in iv11, the
     * hold toggle in iv12 and chat in iv13.
     */
    private void initRPInternalCall() {
        setSpeakerImage((MyImageView) mView.findViewById(R.id.iv01));
        mView.findViewById(R.id.iv01).setOnClickListener(this);

        setLineRecordingMode();
        if (ClientSingleton.getClassSingleton().getClientConnector().canRecord()) {
            mView.findViewById(R.id.iv02).setOnClickListener((View v) -> {
                if (!ClientSingleton.getClassSingleton().isScreenIsOn()) return;
                try {
                    ClientSingleton.toLog(getClass().getSimpleName(), "currentLineInfo.isRecording()=" + currentLineInfo.isRecording());
                    ClientSingleton.getClassSingleton().getClientConnector().setRecordingState(!currentLineInfo.isRecording());
                } catch (Exception e) {
                    ClientSingleton.errorToLog(e);
                }
            });
        }
        ClientSingleton.toLog(getClass().getSimpleName(), "MediaSessionHelper.isMicrophoneMute()=" + ClientSingleton.getClassSingleton().isMicrophoneMute());
        setMicrophoneMute(ClientSingleton.getClassSingleton().isMicrophoneMute());
        mView.findViewById(R.id.iv03).setOnClickListener(this);
        // Slot iv11 depends on the line: with video enabled it starts a video call through
        // onVideoCall, otherwise it starts a transfer through doTransfer.
        if (currentLineInfo.isVideoEnabled()) {
            ClientSingleton.getClassSingleton().getImageCache()
                .setSvgToMyView((MyImageView) mView.findViewById(R.id.iv11), R.raw.call_pbx_video);
            mView.findViewById(R.id.iv11).setOnClickListener((View v) -> {
                // The line's own-video flag is set on every tap, before the screen check, and only
                // then does the screen check decide whether onVideoCall runs.
                currentLineInfo.setMyVideoEnabledFlag(true);

                if (!ClientSingleton.getClassSingleton().isScreenIsOn()) return;
                onVideoCall();
            });
        } else {
            ClientSingleton.getClassSingleton().getImageCache()
                .setSvgToMyView((MyImageView) mView.findViewById(R.id.iv11), R.raw.call_pbx_transfer);
            mView.findViewById(R.id.iv11).setOnClickListener((View v) -> {
                if (!ClientSingleton.getClassSingleton().isScreenIsOn()) return;
                doTransfer();
            });
        }

        // Draws the hold icon from the line's state when the panel is built; after that, outside
        // callers keep it current through onHold.
        onHold(currentLineInfo);
        mView.findViewById(R.id.iv12).setOnClickListener((View v) -> {
            if (!ClientSingleton.getClassSingleton().isScreenIsOn()) return;
            // A tap toggles on the line's current state: state 4 calls setActiveLineWhenHold, any
            // other state calls setOnHold. The icon is left to onHold, which is called from
            // outside.
            if (currentLineInfo.getState() == 4) {
                ClientSingleton.getClassSingleton().setActiveLineWhenHold(currentLineInfo);
            } else {
                ClientSingleton.getClassSingleton().setOnHold(currentLineInfo);
            }
        });

        ClientSingleton.getClassSingleton().getImageCache()
            .setSvgToMyView((MyImageView) mView.findViewById(R.id.iv13), R.raw.call_pbx_chat);
        // Chat is requested by sending GOT_CREATE_SESSION with the line to the audio call
        // interface instead of opening a screen here.
        mView.findViewById(R.id.iv13).setOnClickListener((View v) -> {
            if (!ClientSingleton.getClassSingleton().isScreenIsOn()) return;
            ClientSingleton.getClassSingleton().notifyAudioCallInterface(CallConstants.GOT_CREATE_SESSION, currentLineInfo);
        });
    }

    /**
     * Sets up the external-call set: like the internal set, except iv11 is always transfer and
     * iv13 opens the numpad instead of chat.
     */
    private void initRPExternalCall() {
        setSpeakerImage((MyImageView) mView.findViewById(R.id.iv01));
        mView.findViewById(R.id.iv01).setOnClickListener(this);

        setLineRecordingMode();
        if (ClientSingleton.getClassSingleton().getClientConnector().canRecord()) {
            mView.findViewById(R.id.iv02).setOnClickListener((View v) -> {
                if (!ClientSingleton.getClassSingleton().isScreenIsOn()) return;
                try {
                    ClientSingleton.toLog(getClass().getSimpleName(), "currentLineInfo.isRecording()=" + currentLineInfo.isRecording());
                    ClientSingleton.getClassSingleton().getClientConnector().setRecordingState(!currentLineInfo.isRecording());
                } catch (Exception e) {
                    // Unlike the other record handlers, a failure here only prints the stack trace
                    // and does not go through ClientSingleton.errorToLog.
                    e.printStackTrace();
                }
            });
        }

        setMicrophoneMute(ClientSingleton.getClassSingleton().isMicrophoneMute());
        mView.findViewById(R.id.iv03).setOnClickListener(this);

        ClientSingleton.getClassSingleton().getImageCache()
            .setSvgToMyView((MyImageView) mView.findViewById(R.id.iv11), R.raw.call_pbx_transfer);
        mView.findViewById(R.id.iv11).setOnClickListener((View v) -> {
            if (!ClientSingleton.getClassSingleton().isScreenIsOn()) return;
            doTransfer();
        });

        onHold(currentLineInfo);
        mView.findViewById(R.id.iv12).setOnClickListener((View v) -> {
            if (!ClientSingleton.getClassSingleton().isScreenIsOn()) return;
            if (currentLineInfo.getState() == 4) {
                ClientSingleton.getClassSingleton().setActiveLineWhenHold(currentLineInfo);
            } else {
                ClientSingleton.getClassSingleton().setOnHold(currentLineInfo);
            }
        });

        ClientSingleton.getClassSingleton().getImageCache()
            .setSvgToMyView((MyImageView) mView.findViewById(R.id.iv13), R.raw.call_pbx_numpad);
        // The numpad is opened by the owning ActiveLineBase, which is why create keeps a reference
        // to it.
        mView.findViewById(R.id.iv13).setOnClickListener((View v) -> {
            if (!ClientSingleton.getClassSingleton().isScreenIsOn()) return;
            activeLineBase.showNumpad();
        });
    }

    /**
     * Puts the line on hold and opens AddToConferenceActivity in transfer mode. Nothing happens if
     * the singleton has no current activity.
     */
    private void doTransfer() {
        try {
            // The current activity is cast to PermissionRequestActivity; if it is another type,
            // the ClassCastException is caught below and only printed.
            PermissionRequestActivity activity = (PermissionRequestActivity) ClientSingleton.getClassSingleton().getActivity();
            if (activity != null) {
                // The line is put on hold before the picker opens, unless its state is already 4.
                if (currentLineInfo.getState() != 4)
                    ClientSingleton.getClassSingleton().setOnHold(currentLineInfo);
                Intent intent = new Intent(ClientSingleton.getClassSingleton().getApplicationContext(), AddToConferenceActivity.class);
                // Only the line's hash code is passed, so the target activity must find the same
                // LineInfo object again by that hash; it also gets conference mode false and
                // transfer mode true.
                intent.putExtra(Constants.LINE_INFO_HASH, currentLineInfo.hashCode());
                intent.putExtra(Constants.IS_CONFERENCE_MODE, false);
                intent.putExtra(Constants.IS_TRANSFER_MODE, true);
                // Started for a result with CallLayoutNew.ADD_CONTACT_TO_CALL, so the answer comes
                // back to the calling activity, not to this view.
                activity.startActivityForResult(intent, CallLayoutNew.ADD_CONTACT_TO_CALL);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initITConference() {
        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView((MyImageView) mView
            .findViewById(R.id.iv01), ClientSingleton.getClassSingleton().isSpeakerphoneOn() ? R.raw.call_speaker_on : R.raw.call_speaker_off);
        mView.findViewById(R.id.iv01).setOnClickListener(this);

        ClientSingleton.getClassSingleton().getImageCache()
            .setSvgToMyView((MyImageView) mView.findViewById(R.id.iv02), R.raw.call_add_user_white);
        mView.findViewById(R.id.iv02).setOnClickListener((View v) -> {
            onAddToConference();
        });

        setMicrophoneMute(ClientSingleton.getClassSingleton().isMicrophoneMute());
        mView.findViewById(R.id.iv03).setOnClickListener(this);

        mView.findViewById(R.id.iv11).setVisibility(View.INVISIBLE);
        mView.findViewById(R.id.iv11).setOnClickListener(null);
        mView.findViewById(R.id.iv12).setVisibility(View.INVISIBLE);
        mView.findViewById(R.id.iv12).setOnClickListener(null);
        mView.findViewById(R.id.iv13).setVisibility(View.INVISIBLE);
        mView.findViewById(R.id.iv13).setOnClickListener(null);
    }

    private void initITInternalCall() {
        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView((MyImageView) mView
            .findViewById(R.id.iv01), ClientSingleton.getClassSingleton().isSpeakerphoneOn() ? R.raw.call_speaker_on : R.raw.call_speaker_off);
        mView.findViewById(R.id.iv01).setOnClickListener(this);

        ClientSingleton.getClassSingleton().getImageCache()
            .setSvgToMyView((MyImageView) mView.findViewById(R.id.iv02), R.raw.call_chat);
        mView.findViewById(R.id.iv02).setOnClickListener((View v) -> {
            if (!ClientSingleton.getClassSingleton().isScreenIsOn()) return;
            ClientSingleton.getClassSingleton().notifyAudioCallInterface(CallConstants.GOT_CREATE_SESSION, currentLineInfo);
        });

        setMicrophoneMute(ClientSingleton.getClassSingleton().isMicrophoneMute());
        mView.findViewById(R.id.iv03).setOnClickListener(this);

        ClientSingleton.getClassSingleton().getImageCache()
            .setSvgToMyView((MyImageView) mView.findViewById(R.id.iv11), R.raw.call_vid_off);
        mView.findViewById(R.id.iv11).setOnClickListener((View v) -> {
            if (!ClientSingleton.getClassSingleton().isScreenIsOn()) return;
            PermissionRequestActivity activity = (PermissionRequestActivity) ClientSingleton.getClassSingleton().getActivity();
            if (activity != null) {
                Optional<ContactInfo> oContact = ClientSingleton.getClassSingleton().getContactInfo(currentLineInfo);
                if (oContact.isPresent() && activity.checkVideoPermission(oContact.get())) {
                    ClientSingleton.getClassSingleton().notifyAudioCallInterface(CallConstants.GOT_VIDEO_CALL, currentLineInfo);
                    Timer timer = new Timer();
                    // start the video stream a second after the video call notification
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            ClientSingleton.toLog(getClass().getSimpleName(), "startVideo()");
                            ClientSingleton.getClassSingleton().getClientConnector().startVideo();
                            cancel();
                            timer.cancel();
                            timer.purge();
                        }
                    }, 1000);
                }
            }
        });

        ClientSingleton.getClassSingleton().getImageCache()
            .setSvgToMyView((MyImageView) mView.findViewById(R.id.iv12), R.raw.call_add_user_white);
        mView.findViewById(R.id.iv12).setOnClickListener((View v) -> {
            if (!ClientSingleton.getClassSingleton().isScreenIsOn()) return;
            onAddToConference();
        });

        ClientSingleton.getClassSingleton().getImageCache()
            .setSvgToMyView((MyImageView) mView.findViewById(R.id.iv13), R.raw.call_numpad);
        mView.findViewById(R.id.iv13).setOnClickListener((View v) -> {
            if (!ClientSingleton.getClassSingleton().isScreenIsOn()) return;
            if (currentLineInfo.getState() == 5) {
                ClientSingleton.getClassSingleton().notifyAudioCallInterface(CallConstants.GOT_HIDE_SCREEN, currentLineInfo);
            } else {
                activeLineBase.showNumpad();
            }
        });
    }

    private void initITExternalCall() {
        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView((MyImageView) mView
            .findViewById(R.id.iv01), ClientSingleton.getClassSingleton().isSpeakerphoneOn() ? R.raw.call_speaker_on : R.raw.call_speaker_off);
        mView.findViewById(R.id.iv01).setOnClickListener(this);

        ClientSingleton.getClassSingleton().getImageCache()
            .setSvgToMyView((MyImageView) mView.findViewById(R.id.iv02), R.raw.call_add_user_white);
        mView.findViewById(R.id.iv02).setOnClickListener((View v) -> {
            if (!ClientSingleton.getClassSingleton().isScreenIsOn()) return;
            onAddToConference();
        });

        setMicrophoneMute(ClientSingleton.getClassSingleton().isMicrophoneMute());
        mView.findViewById(R.id.iv03).setOnClickListener(this);

        ClientSingleton.getClassSingleton().getImageCache()
            .setSvgToMyView((MyImageView) mView.findViewById(R.id.iv11), R.raw.call_chat);
        mView.findViewById(R.id.iv11).setOnClickListener((View v) -> {
            if (!ClientSingleton.getClassSingleton().isScreenIsOn()) return;
            ClientSingleton.getClassSingleton().notifyAudioCallInterface(CallConstants.GOT_CREATE_SESSION, currentLineInfo);
        });
        mView.findViewById(R.id.iv12).setVisibility(View.INVISIBLE);

        ClientSingleton.getClassSingleton().getImageCache()
            .setSvgToMyView((MyImageView) mView.findViewById(R.id.iv13), R.raw.call_numpad);
        mView.findViewById(R.id.iv13).setOnClickListener((View v) -> {
            if (!ClientSingleton.getClassSingleton().isScreenIsOn()) return;
            activeLineBase.showNumpad();
        });
    }

    private void onAddToConference() {
        try {
            PermissionRequestActivity activity = (PermissionRequestActivity) ClientSingleton.getClassSingleton().getActivity();
            if (activity != null) {
                if (currentLineInfo.getState() != 4)
                    ClientSingleton.getClassSingleton().setOnHold(currentLineInfo);
                Intent intent = new Intent(ClientSingleton.getClassSingleton().getApplicationContext(), AddToConferenceActivity.class);
                intent.putExtra(Constants.LINE_INFO_HASH, currentLineInfo.hashCode());
                intent.putExtra(Constants.IS_CONFERENCE_MODE, true);
                activity.startActivityForResult(intent, CallLayoutNew.ADD_CONTACT_TO_CALL);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Either asks for a contact to add or starts video, depending on whether the line has a known
     * contact. Any exception in either branch is caught and dropped.
     */
    private void onVideoCall() {
        Optional<ContactInfo> oContact = ClientSingleton.getClassSingleton().getContactInfo(currentLineInfo);
        try {
            final PermissionRequestActivity activity = (PermissionRequestActivity) ClientSingleton.getClassSingleton().getActivity();
            // Without a contact, the line is held (unless its state is already 4) and
            // AddToConferenceActivity opens with conference mode false and no transfer flag.
            if (!oContact.isPresent()) {
                if (activity != null) {
                    if (currentLineInfo.getState() != 4)
                        ClientSingleton.getClassSingleton().setOnHold(currentLineInfo);
                    Intent intent = new Intent(ClientSingleton.getClassSingleton().getApplicationContext(), AddToConferenceActivity.class);
                    intent.putExtra(Constants.LINE_INFO_HASH, currentLineInfo.hashCode());
                    intent.putExtra(Constants.IS_CONFERENCE_MODE, false);
                    activity.startActivityForResult(intent, CallLayoutNew.ADD_CONTACT_TO_CALL);
                }
            } else {
                // With a contact, nothing happens unless there is an activity and
                // checkVideoPermission returns true for that contact.
                if (activity != null && activity.checkVideoPermission(oContact.get())) {
                    ClientSingleton.getClassSingleton().notifyAudioCallInterface(CallConstants.GOT_VIDEO_CALL, currentLineInfo);
                    // The video call is first announced with GOT_VIDEO_CALL, and startVideo runs
                    // about 1000 ms later on the Timer's own background thread, not the UI thread.
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            ClientSingleton.toLog(getClass().getSimpleName(), "startVideo()");
                            ClientSingleton.getClassSingleton().getClientConnector().startVideo();
                            // After its single run the task cancels itself and its Timer, and
                            // purge drops the cancelled task, so the Timer thread ends instead of
                            // staying alive for each video start.
                            cancel();
                            timer.cancel();
                            timer.purge();
                        }
                    }, 1000);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shared handler for the hang-up (btRejectBig), speaker (iv01) and mute (iv03) views; taps on
     * any other view that uses this listener are ignored after the log line.
     */
    @Override
    public void onClick(View v) {
        ClientSingleton.toLog(getClass().getSimpleName(), "onClick (v.getId() == R.id.btRejectBig)=" + (v.getId() == R.id.btRejectBig)
            + " ClientSingleton.getClassSingleton().isScreenIsOn()" + ClientSingleton.getClassSingleton().isScreenIsOn());
        // Taps are ignored while the singleton reports the screen off; every lambda handler in
        // this class makes the same check.
        if (!ClientSingleton.getClassSingleton().isScreenIsOn()) return;
        if (v.getId() == R.id.btRejectBig) {
            ClientSingleton.getClassSingleton().disconnectCall(currentLineInfo);
        } else if (v.getId() == R.id.iv01) {
            // With a Bluetooth device connected, the speaker tap asks the user to confirm a route
            // change instead of toggling the speaker directly.
            if (ClientSingleton.getClassSingleton().isBluetoothDeviceConnected()) {
                showAlert();
            } else {
                // The speaker toggle is sent as a GOT_SPEAKER_CALL notification keyed by the
                // line's hash code; the icon is not changed here but through setSpeakerphoneOn.
                ClientSingleton.getClassSingleton().setNotificationState(CallConstants.GOT_SPEAKER_CALL, currentLineInfo.hashCode());
            }
        } else if (v.getId() == R.id.iv03) {
            // Mute works the same way: a GOT_MUTING_CALL notification keyed by the line's hash
            // code, with the icon changed later through setMicrophoneMute.
            ClientSingleton.getClassSingleton().setNotificationState(CallConstants.GOT_MUTING_CALL, currentLineInfo.hashCode());
        }

    }

    /**
     * Shows a yes/no dialog on the singleton's current activity about moving audio to or from
     * Bluetooth, and redraws the speaker icon once the user agrees.
     */
    private void showAlert() {
        // The route is read once when the dialog is built; both the message and the value passed
        // to switchFromBluetooth use this saved value, even if the route changes while the dialog
        // is open.
        final boolean isAudioRouteOnBluetooth = ClientSingleton.getClassSingleton().isAudioRouteOnBluetooth();
        final Activity activity = ClientSingleton.getClassSingleton().getActivity();

        AlertDialog alertDialog = new AlertDialog.Builder(activity,
            ClientApplication.getResourceIdByName("style", "AppCompatAlertDialogStyle"))
            .setTitle(activity.getString(R.string.warning_warning))
            .setMessage(isAudioRouteOnBluetooth ? activity.getString(R.string.warning_warning1) :
                activity.getString(R.string.warning_warning1_))
            .setNegativeButton(activity.getString(R.string.no), (dialog, which) -> {

            })
            .setPositiveButton(activity.getString(R.string.yes), (dialog, which) -> {
                // "Yes" passes the saved route flag to switchFromBluetooth; "No" does nothing and
                // only closes the dialog.
                ClientSingleton.getClassSingleton().switchFromBluetooth(isAudioRouteOnBluetooth);
                // The no-argument Handler uses the looper of the thread running the button
                // callback, which is the UI thread, and the icon is rebuilt from the current route
                // state 200 ms after the switch call instead of at once.
                Handler handler = new Handler();
                handler.postDelayed(
                    () -> setSpeakerImage((MyImageView) mView.findViewById(R.id.iv01))
                    , 200);
            }).create();
        // Once the dialog is shown, the negative button gets equal left and right margins from
        // alertdialog_margin and a text color for the dark or light theme, so styling waits until
        // the buttons exist.
        alertDialog.setOnShowListener(dialog -> {
            Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
            LinearLayout.LayoutParams params = new
                LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            int leftMargin = activity.getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
            params.setMargins(leftMargin, 0, leftMargin, 0);
            button.setLayoutParams(params);
            button.setTextColor(ContextCompat.getColor(activity, ClientSingleton.IS_DARK_THEME ? R.color.white : R.color.item_title));
        });
        // Any exception from show() is dropped, so the dialog just does not appear.
        try {
            alertDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Clears every listener set by create and the init methods, so taps after the call ends do
     * nothing; mView must be non-null, so create must have run first.
     */
    public void onDisconnect() throws Exception {
        mView.findViewById(R.id.iv01).setOnClickListener(null);
        mView.findViewById(R.id.iv02).setOnClickListener(null);
        mView.findViewById(R.id.iv03).setOnClickListener(null);
        mView.findViewById(R.id.iv11).setOnClickListener(null);
        mView.findViewById(R.id.iv12).setOnClickListener(null);
        mView.findViewById(R.id.iv13).setOnClickListener(null);
        mView.findViewById(R.id.btRejectBig).setOnClickListener(null);
    }

}
