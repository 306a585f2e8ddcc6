/*
 * Listens for Bluetooth link broadcasts and logs each one. Only for ACL-connected broadcasts while
 * the active line is in state 2, it schedules a one-shot task two seconds later that rereads that
 * line's state.
 */
package smile.android.api.callmedia.bluetooth.receivers;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Timer;
import java.util.TimerTask;

import smile.android.api.mainclasses.ClientSingleton;

public class BluetoothACLBroadcastReceiver extends BroadcastReceiver {

    public BluetoothACLBroadcastReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        // Same key as BluetoothDevice.EXTRA_DEVICE; the device is only logged, so a null prints as
        // null.
        BluetoothDevice bluetoothDevice = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");

        ClientSingleton.toLog("BluetoothACLReceiver", "BluetoothACLBroadcastReceiver device=" + bluetoothDevice + " action " + action);

        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            ClientSingleton.getClassSingleton().getActiveLine().ifPresent(lineInfo -> {
                if (lineInfo.getState() == 2) {
                    // goAsync keeps the broadcast result open, but it is finished below right
                    // after scheduling, without waiting for the timer.
                    PendingResult result = goAsync();

                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {

                            lineInfo.getState();
                            // Cancelling the task and the timer after the single run lets the
                            // timer thread end.
                            cancel();
                            timer.cancel();
                            timer.purge();
                        }
                    }, 2000);
                    if (isOrderedBroadcast()) {
                        result.setResultCode(Activity.RESULT_OK);
                    }
                    result.finish();
                }
            });
        }
    }
}
