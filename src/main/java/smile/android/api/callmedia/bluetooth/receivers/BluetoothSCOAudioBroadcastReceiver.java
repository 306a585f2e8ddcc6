/*
 * Logs Bluetooth SCO audio state broadcasts together with the audio manager's current mode, SCO
 * flag and music activity, without changing any audio or call state.
 */
package smile.android.api.callmedia.bluetooth.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import smile.android.api.mainclasses.ClientSingleton;

public class BluetoothSCOAudioBroadcastReceiver extends BroadcastReceiver {
    private String TAG = this.getClass().getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        // A missing extra reads as SCO_AUDIO_STATE_DISCONNECTED; the value is only logged.
        int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);

        ClientSingleton.toLog(TAG, this.hashCode() + " call bluetoothStateReceiver action " + action + " state=" + state);

        // The audio service is fetched from the client singleton rather than from the receiver's
        // context.
        AudioManager audioManager = (AudioManager) ClientSingleton.getClassSingleton().getSystemService(Context.AUDIO_SERVICE);
        ClientSingleton.toLog(TAG, "setSpeakerOn stopBluetoothSco audioManager.getMode()=" + audioManager.getMode() + " audioManager.isBluetoothScoOn()=" + audioManager.isBluetoothScoOn() + " audioManager.isMusicActive()=" + audioManager.isMusicActive());
    }
}
