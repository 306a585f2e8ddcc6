/*
 * Turns Bluetooth headset audio-state broadcasts into call actions on the active line, but only
 * before Android O or when the client has no connection services. The shared BluetoothConnection
 * holds a button state that this receiver reads and writes. Audio coming up answers a line in
 * state 2 marked CAN_ANSWER, then moves it to CAN_DISCONNECT. Audio going away can do one of
 * several things: answer or drop another line, reset the state to CAN_ANSWER, or resume a held
 * line. With no external call recorded, it may instead reconnect SCO or, after a two-second delay,
 * end the call.
 */
package smile.android.api.callmedia.bluetooth.receivers;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Timer;
import java.util.TimerTask;

import smile.android.api.audio.call.connectionservice.PhoneCallReceiver;
import smile.android.api.callmedia.bluetooth.BluetoothConnection;
import smile.android.api.callmedia.bluetooth.BluetoothConnection.BLUETOOTH_BUTTON_STATE;
import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.LineInfo;

public class BluetoothAudioStateBroadcastReceiver extends BroadcastReceiver {

    /**
     * Supplied by the constructor; its button state and connected-device flag drive each decision
     * below.
     */
    private BluetoothConnection bluetoothConnection;
    private String TAG = "BluetoothState";

    public BluetoothAudioStateBroadcastReceiver(BluetoothConnection bluetoothConnection) {
        this.bluetoothConnection = bluetoothConnection;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        // A missing extra defaults to BluetoothProfile.STATE_DISCONNECTED (0), which matches none
        // of the headset audio cases (10, 11, 12) in onAudioStateChanged, so such a broadcast is
        // only logged.
        int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);

        BluetoothDevice bluetoothDevice = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");

        // Broadcasts without a device or an action are ignored and not even logged.
        if (bluetoothDevice != null && action != null) {
            // getName can return null, in which case the device's string form is logged instead.
            String deviceName = bluetoothDevice.getName() == null ? bluetoothDevice.toString(): bluetoothDevice.getName();

            ClientSingleton.toLog(TAG, this.hashCode() + " call bluetoothAudioStateReceiver action " + action + " device name = " + deviceName + " state=" + state);

            if (action.equals(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)) {
                // From Android O on, audio changes are left to the connection services when the
                // client has them; without an active line nothing happens.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !ClientSingleton.getClassSingleton().hasConnectionServices()) {
                    ClientSingleton.getClassSingleton().getActiveLine().ifPresent(lineInfo -> {
                            onAudioStateChanged(lineInfo, state);
                    });
                }
            }
        }
    }

    /**
     * Runs on the receiver's thread for each qualifying broadcast, with lineInfo being the active
     * line at broadcast time.
     */
    private void onAudioStateChanged(LineInfo lineInfo, int state) {
        ClientSingleton.toLog(TAG, "call bluetoothAudioStateReceiver state " + state + " lineInfo=" + lineInfo + " BluetoothConnection.curBluetoothButtonState =" + bluetoothConnection.getCurBluetoothButtonState());

        switch (state) {
            //AUDIO_STATE_AUDIO_CONNECTING		Bluetooth audio is not connected, but getConnectedDevices() is not empty, meaning there is a HFP Bluetooth device currently connected.
            //AUDIO_STATE_AUDIO_CONNECTED		Bluetooth audio routing is connected.
            case BluetoothHeadset.STATE_AUDIO_CONNECTING:
            // Audio connecting or connected answers a line in state 2 only once: the button state
            // must be CAN_ANSWER and becomes CAN_DISCONNECT afterwards, so a second broadcast does
            // not answer again.
            case BluetoothHeadset.STATE_AUDIO_CONNECTED:
                if (lineInfo.getState() == 2 && bluetoothConnection.getCurBluetoothButtonState() == BLUETOOTH_BUTTON_STATE.CAN_ANSWER) {
                    if (ClientSingleton.getClassSingleton().isDeviceInBackground()) {
                        ClientSingleton.getClassSingleton().getContextWithUpp();
                    }
                    // The video flag comes from the line itself, so a line with video enabled is
                    // answered with video.
                    ClientSingleton.getClassSingleton().setOnAnswer(lineInfo, lineInfo.isVideoEnabled());

                    bluetoothConnection.setCurBluetoothButtonState(BLUETOOTH_BUTTON_STATE.CAN_DISCONNECT);
                }

                break;
            case BluetoothHeadset.STATE_AUDIO_DISCONNECTED:
                // The exception is thrown and caught at once only so that its message, with line,
                // working-line count, connection-service flag, button state and call type, is
                // printed with a stack trace.
                try {
                    throw new Exception("call bluetoothAudioStateReceiver lineInfo=" + lineInfo + " lineInfo.getState() " + lineInfo.getState() + "\nlinesCount=" + ClientSingleton.getClassSingleton().getWorkingLines() + "\n hasConnectionServices " + ClientSingleton.getClassSingleton().hasConnectionServices() + "getCurBluetoothButtonState=" + bluetoothConnection.getCurBluetoothButtonState() + " PhoneCallReceiver.CALL_TYPE=" + PhoneCallReceiver.CALL_TYPE);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }

                // Before Android O with more than one working line, the other line decides the
                // action. If it is in state 2 it is answered without video; otherwise the
                // connected or dialing line is disconnected. SCO is reconnected in both cases, and
                // with no other line nothing happens.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && ClientSingleton.getClassSingleton().getWorkingLines() > 1) {
                    ClientSingleton.getClassSingleton().getAnotherLine(lineInfo).ifPresent(anotherLine -> {
                        if (anotherLine.getState() == 2) {
                            ClientSingleton.getClassSingleton().setOnAnswer(anotherLine, false);
                        } else {
                            ClientSingleton.getClassSingleton().getConnectedOrDialingLine().ifPresent(connectedLineInfo -> ClientSingleton.getClassSingleton().disconnectCall(connectedLineInfo));
                        }

                        ClientSingleton.getClassSingleton().reconnectSCO();
                    });
                } else {
                    // A line still in state 2 is reset to CAN_ANSWER so the next audio-connected
                    // broadcast can answer it, and SCO audio is brought back.
                    if (lineInfo.getState() == 2) {
                        bluetoothConnection.setCurBluetoothButtonState(BLUETOOTH_BUTTON_STATE.CAN_ANSWER);

                        ClientSingleton.getClassSingleton().reconnectSCO();
                    } else {
                        ClientSingleton.toLog(TAG, "call bluetoothStateReceiver hasConnectionServices " + ClientSingleton.getClassSingleton().hasConnectionServices() + " " + "lineInfo.getState() " + lineInfo.getState() + " getCurBluetoothButtonState=" + bluetoothConnection.getCurBluetoothButtonState());

                        // With connection services present nothing more is done on this path.
                        if (!ClientSingleton.getClassSingleton().hasConnectionServices()) {
                            // A line in state 4 is made active through setActiveLineWhenHold and
                            // SCO is reconnected. The call type is reset to HAS_NOT_EXTERNAL_CALL,
                            // so a later audio loss can reach actionOnBTAudioDisconnect.
                            if (lineInfo.getState() == 4) {
                                ClientSingleton.getClassSingleton().setActiveLineWhenHold(lineInfo);

                                ClientSingleton.getClassSingleton().reconnectSCO();

                                PhoneCallReceiver.setCallType(Constants.GSM_PHONE_STATE.HAS_NOT_EXTERNAL_CALL);
                            } else if (PhoneCallReceiver.CALL_TYPE == Constants.GSM_PHONE_STATE.HAS_NOT_EXTERNAL_CALL) {
                                actionOnBTAudioDisconnect(lineInfo);
                            }
                        }
                    }
                }

                break;
        }
    }

    /**
     * Either restores audio at once or defers the decision by two seconds, so a change in call
     * type or connection services within that time alters the outcome.
     */
    private void actionOnBTAudioDisconnect(LineInfo lineInfo) {
        // CAN_NOT_DISCONNECT means this audio loss must not end the call; SCO is reconnected and
        // the state moves to CAN_DISCONNECT, so the next loss takes the delayed path.
        if (bluetoothConnection.getCurBluetoothButtonState() == BLUETOOTH_BUTTON_STATE.CAN_NOT_DISCONNECT) {
            ClientSingleton.getClassSingleton().reconnectSCO();

            bluetoothConnection.setCurBluetoothButtonState(BLUETOOTH_BUTTON_STATE.CAN_DISCONNECT);
        } else {
            // The pending result is finished right after scheduling, not when the timer fires.
            PendingResult result = goAsync();

            Timer timer = new Timer();

            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    ClientSingleton.toLog(TAG, "call bluetoothStateReceiver 2 hasConnectionServices " + ClientSingleton.getClassSingleton().hasConnectionServices() + " " + PhoneCallReceiver.CALL_TYPE + " lineInfo.getState() " + lineInfo.getState());

                    // Both conditions are checked again after the delay because they may have
                    // changed. If a Bluetooth device is still connected the call is hung up;
                    // otherwise releaseBluetoothConnectedAudio is called instead.
                    if ((PhoneCallReceiver.CALL_TYPE == Constants.GSM_PHONE_STATE.HAS_NOT_EXTERNAL_CALL) && (!ClientSingleton.getClassSingleton().hasConnectionServices())) {
                        if (bluetoothConnection.isBluetoothDeviceConnected()) {
                            ClientSingleton.toLog(TAG, "call ClientSingleton.getClassSingleton().disconnect ");

                            ClientSingleton.getClassSingleton().disconnectCall(lineInfo);
                        } else {
                            bluetoothConnection.releaseBluetoothConnectedAudio();
                        }
                    }

                    // Cancelling task and timer after this single run ends the timer's thread.
                    cancel();
                    timer.cancel();
                    timer.purge();
                }
            }, 2000L);

            // The result code is only set for ordered broadcasts, where later receivers can read
            // it.
            if (isOrderedBroadcast()) {
                result.setResultCode(Activity.RESULT_OK);
            }

            result.finish();
        }
    }
}
