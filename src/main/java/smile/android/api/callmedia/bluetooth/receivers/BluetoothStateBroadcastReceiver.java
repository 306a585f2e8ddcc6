/*
 * Tracks Bluetooth device connection broadcasts in the shared BluetoothConnection and, unless it
 * reports nothing to do, updates audio routing two seconds later. Each broadcast's device and
 * state are first stored through setBluetoothDeviceState. A connect, or a disconnect that leaves
 * no device connected, then schedules a one-shot timer. When it fires, a connected state turns on
 * Bluetooth call audio if connection services exist and the active line is not in state 2. Routing
 * is then set to Bluetooth for a connected state or to normal otherwise.
 */
package smile.android.api.callmedia.bluetooth.receivers;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Timer;
import java.util.TimerTask;

import smile.android.api.audio.PlaybackDevice;
import smile.android.api.callmedia.bluetooth.BluetoothConnection;
import smile.android.api.callmedia.bluetooth.BluetoothConnection.BLUETOOTH_BUTTON_STATE;
import smile.android.api.mainclasses.ClientSingleton;

public class BluetoothStateBroadcastReceiver extends BroadcastReceiver {

    private BluetoothConnection bluetoothConnection;
    private String TAG = "BluetoothState";

    public BluetoothStateBroadcastReceiver(BluetoothConnection bluetoothConnection) {
        this.bluetoothConnection = bluetoothConnection;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);

        BluetoothDevice bluetoothDevice = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");

        if (bluetoothDevice != null && action != null) {
            String deviceName = bluetoothDevice.getName() == null ? bluetoothDevice.toString(): bluetoothDevice.getName();

            ClientSingleton.toLog(TAG, this.hashCode() + " call bluetoothStateReceiver action " + action + " device name = " + deviceName + " state=" + state);

            // A true result tells this receiver to skip any routing change.
            boolean doNothing = bluetoothConnection.setBluetoothDeviceState(bluetoothDevice, state);

            ClientSingleton.toLog(TAG, this.hashCode() + " call bluetoothStateReceiver action " + action + " device getConnectedBluetoothDevice = " + bluetoothConnection.getConnectedBluetoothDevice());

            // A disconnect while the connection still reports a device connected is skipped, so
            // routing is left as it is.
            if (!doNothing && ((state != BluetoothProfile.STATE_DISCONNECTED) || (!bluetoothConnection.isBluetoothDeviceConnected()))) {
                PendingResult result = goAsync();

                Timer timer = new Timer();

                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // state was captured at receive time, so the task acts on that value even
                        // if the device changed during the delay.
                        if (state == BluetoothHeadset.STATE_CONNECTED) {
                            ClientSingleton.getClassSingleton().getActiveLine().ifPresent(lineInfo -> {
                                if ((lineInfo.getState() != 2) && (ClientSingleton.getClassSingleton().hasConnectionServices())) {
                                    bluetoothConnection.setCurBluetoothButtonState(BLUETOOTH_BUTTON_STATE.CAN_DISCONNECT);
                                    bluetoothConnection.setBluetoothConnectedAudio();
                                }
                            });
                        }

                        // Connecting and disconnecting states both give NORMAL; only
                        // STATE_CONNECTED gives BLUETOOTH.
                        ClientSingleton.getClassSingleton().getAudioDevice().setCurrentAudioRouting(state == BluetoothProfile.STATE_CONNECTED ? PlaybackDevice.AUDIO_ROUTING.BLUETOOTH : PlaybackDevice.AUDIO_ROUTING.NORMAL);

                        cancel();
                        timer.cancel();
                        timer.purge();
                    }
                }, 2000L);

                // The pending result is finished at once, not after the timer.
                if (isOrderedBroadcast()) {
                    result.setResultCode(Activity.RESULT_OK);
                }

                result.finish();
            }
        }
    }
}
