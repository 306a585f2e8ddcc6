/*
 * Keeps a map of bonded Bluetooth devices, each wrapped in a BoundedBluetoothDevice that records
 * its connection state, and uses it to decide whether a headset is connected and to route call
 * audio over Bluetooth SCO. connectBluetoothListeners registers receivers for headset connection
 * and SCO audio state and fills the map from the adapter's bonded devices. It then requests one
 * profile proxy per distinct profile those devices report. The receivers and the profile listener
 * feed state back through setBluetoothDeviceState and the BoundedBluetoothDevice setters.
 * setBluetoothConnectedAudio and releaseBluetoothConnectedAudio switch the AudioManager to SCO and
 * back, and both do nothing on Android 8.0 or later when connection services are in use.
 */
package smile.android.api.callmedia.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import smile.android.api.audio.call.connectionservice.PhoneCallReceiver;
import smile.android.api.callmedia.bluetooth.cliectserver.BluetoothConnectBySocket;
import smile.android.api.callmedia.bluetooth.receivers.BluetoothAudioStateBroadcastReceiver;
import smile.android.api.callmedia.bluetooth.receivers.BluetoothSCOAudioBroadcastReceiver;
import smile.android.api.callmedia.bluetooth.receivers.BluetoothStateBroadcastReceiver;
import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;

@SuppressLint( "MissingPermission" )
public class BluetoothConnection {

    private String TAG = "BluetoothConnection";

    /**
     * Starts at CAN_DISCONNECT and changes only through setCurBluetoothButtonState, which can
     * refuse a change.
     */
    private BLUETOOTH_BUTTON_STATE curBluetoothButtonState =
            BLUETOOTH_BUTTON_STATE.CAN_DISCONNECT;

    /**
     * Keyed by BluetoothDevice.toString(), so every lookup, insert and removal must use that same
     * key to reach a device's wrapper and its recorded state.
     */
    private Map< String, BoundedBluetoothDevice > boundedBluetoothDevices =
            new HashMap<>();

    /**
     * Created together with bluetoothAudioStateBroadcastReceiver on the first
     * registerAudioStateReceiver call and kept afterwards. Null means that receiver was never
     * registered.
     */
    private IntentFilter audioStateIntentFilter;

    private BluetoothAudioStateBroadcastReceiver
            bluetoothAudioStateBroadcastReceiver;

    public void connectBluetoothListeners() {

        IntentFilter bluetoothACtionHeadsetstateIntentFilter =
                new IntentFilter( BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED );
        BluetoothStateBroadcastReceiver bluetoothStateBroadcastReceiver =
                new BluetoothStateBroadcastReceiver( BluetoothConnection.this );

        ClientSingleton.getClassSingleton().registerAppReceiver(
                bluetoothStateBroadcastReceiver,
                bluetoothACtionHeadsetstateIntentFilter
        );

        BluetoothSCOAudioBroadcastReceiver
                bluetoothSCOAudioBroadcastReceiver =
                new BluetoothSCOAudioBroadcastReceiver();
        IntentFilter bluetoothSCOaudioAtaIntentFilter =
                new IntentFilter( AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED );

        ClientSingleton.getClassSingleton().registerAppReceiver(
                bluetoothSCOAudioBroadcastReceiver,
                bluetoothSCOaudioAtaIntentFilter
        );

        // Devices must be collected first: initBluetoothProfiles only requests proxies for
        // profiles reported by devices already in the map, so an empty map requests none.
        collectBoundedDevices();
        initBluetoothProfiles();

        ClientSingleton.toLog( TAG,
                "BluetoothConnection connectBluetoothListeners done" );
    }


    private void registerAudioStateReceiver() {
        if( audioStateIntentFilter == null ) {
            // The headset audio-state action is given as a literal string. The filter and receiver
            // are created once, but they are registered again on every call.
            audioStateIntentFilter =
                    new IntentFilter( "android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED" );
            bluetoothAudioStateBroadcastReceiver =
                    new BluetoothAudioStateBroadcastReceiver( BluetoothConnection.this );
        }
        ClientSingleton.getClassSingleton().registerAppReceiver(
                bluetoothAudioStateBroadcastReceiver,
                audioStateIntentFilter
        );
    }

    private void unregisterAudioStateReceiver() {
        // Unregisters with the same filter object used for registration. If registration never
        // happened, there is nothing to undo.
        if( audioStateIntentFilter != null ) {
            ClientSingleton.getClassSingleton().unregisterMyReceiver(
                    audioStateIntentFilter );
        }
    }

    public void setCurBluetoothButtonState(
            BLUETOOTH_BUTTON_STATE curBluetoothButtonState ) {
        // A change is refused while the state is CAN_NOT_DISCONNECT and an external GSM call is
        // reported. For example, with CALL_TYPE equal to HAS_EXTERNAL_CALL, setting CAN_ANSWER
        // leaves CAN_NOT_DISCONNECT in place, while any other call type lets the change through.
        if(
                getCurBluetoothButtonState()
                        .equals( BLUETOOTH_BUTTON_STATE.CAN_NOT_DISCONNECT )
                        &&
                        PhoneCallReceiver.CALL_TYPE
                                == Constants.GSM_PHONE_STATE.HAS_EXTERNAL_CALL ) {
            return;
        }
        this.curBluetoothButtonState = curBluetoothButtonState;
    }

    public BLUETOOTH_BUTTON_STATE getCurBluetoothButtonState() {
        return curBluetoothButtonState;
    }

    /**
     * Get-or-create under the object's lock, so two callers of the synchronized methods asking for
     * the same device share one wrapper instead of replacing each other's.
     */
    private synchronized BoundedBluetoothDevice addBluetoothDevice(
            BluetoothDevice bluetoothDevice ) {
        BoundedBluetoothDevice boundedBluetoothDevice =
                boundedBluetoothDevices.get( bluetoothDevice.toString() );
        if( boundedBluetoothDevice == null ) {
            boundedBluetoothDevice = new BoundedBluetoothDevice( bluetoothDevice );
            boundedBluetoothDevices.put(
                    bluetoothDevice.toString(), boundedBluetoothDevice );
        }
        return boundedBluetoothDevice;
    }

    private void removeBluetoothDevice( BluetoothDevice bluetoothDevice ) {
        boundedBluetoothDevices.remove( bluetoothDevice.toString() );
    }

    /**
     * Records the new state on the device's wrapper, creating the wrapper first if the device was
     * not yet known. It returns whatever BoundedBluetoothDevice.setCurrentConnectionState reports.
     */
    public synchronized boolean setBluetoothDeviceState(
            BluetoothDevice bluetoothDevice, int state ) {
        return addBluetoothDevice( bluetoothDevice )
                .setCurrentConnectionState( state );
    }

    public boolean isBluetoothDeviceConnected() {
        return !getConnectedBoundedDevices().isEmpty();
    }

    /**
     * HashMap iteration order is unspecified, so with several connected devices the one returned
     * is not predictable. Null means none is connected.
     */
    public BoundedBluetoothDevice getConnectedBluetoothDevice() {
        List< BoundedBluetoothDevice > boundedBluetoothDevices =
                getConnectedBoundedDevices();
        if( boundedBluetoothDevices.isEmpty() ) {
            return null;
        } else {
            return boundedBluetoothDevices.get( 0 );
        }
    }

    /**
     * A device counts when its state is STATE_CONNECTED or STATE_CONNECTING. For example, a
     * connected headset plus a connecting wearable gives a list of two, while the wearable alone
     * gives an empty list.
     */
    private List< BoundedBluetoothDevice > getConnectedBoundedDevices() {
        try {
            List< BoundedBluetoothDevice > connectedDevices =
                    boundedBluetoothDevices.values().stream().filter(

                            boundedBluetoothDevice -> boundedBluetoothDevice
                                    .getCurrentConnectionState()
                                    == BluetoothHeadset.STATE_CONNECTED
                                    || boundedBluetoothDevice
                                    .getCurrentConnectionState()
                                    == BluetoothHeadset.STATE_CONNECTING

                            ).collect( Collectors.toList());

            // a single wearable alone does not count as a connected headset
            if( connectedDevices.size() == 1 &&
                    connectedDevices.get( 0 ).isWearable() ) {
                connectedDevices.clear();
            }
            return connectedDevices;
        } catch(Exception e) {
            // Any exception thrown while scanning the map yields an empty list, so callers see no
            // connected device rather than an error.
            return new ArrayList<>();
        }
    }

    public void collectBoundedDevices() {
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // Without a default adapter the device has no Bluetooth support, so nothing is
            // collected.
            if( bluetoothAdapter == null ) return;

            if( bluetoothAdapter.isEnabled()
                    &&
                    !bluetoothAdapter.getBondedDevices().isEmpty() ) {

                Set< BluetoothDevice > pairedDevices =
                        bluetoothAdapter.getBondedDevices();
                ClientSingleton.toLog( TAG,
                        "pairedDevices = " + pairedDevices.size() );
                pairedDevices.stream().forEach(
                        bluetoothDevice -> {
                            // Only devices still in BOND_BONDED state are added, and an existing
                            // entry is never replaced, so a device already tracked keeps its
                            // recorded connection state.
                            if( bluetoothDevice.getBondState()
                                    == BluetoothDevice.BOND_BONDED
                                    &&
                                    !boundedBluetoothDevices.containsKey(
                                            bluetoothDevice.toString() ) ) {
                                boundedBluetoothDevices.put( bluetoothDevice.toString(),
                                        new BoundedBluetoothDevice( bluetoothDevice )
                                );
                            }
                        }
                );
            } else {
                ClientSingleton.toLog( TAG,
                        "collectBoundedDevices not enabled" );
            }
        } catch( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same connected-or-connecting filter as getConnectedBoundedDevices but without the
     * single-wearable rule, so a lone wearable still decides the mode.
     */
    private int getAudioManagerMode() {
        List< BoundedBluetoothDevice > boundedBluetoothDeviceList =
                boundedBluetoothDevices.values()
                        .stream().filter(

                        boundedBluetoothDevice -> boundedBluetoothDevice
                                .getCurrentConnectionState()
                                == BluetoothHeadset.STATE_CONNECTED
                                ||
                                boundedBluetoothDevice
                                        .getCurrentConnectionState()
                                        == BluetoothHeadset.STATE_CONNECTING

                ).collect( Collectors.toList());

        if( boundedBluetoothDeviceList.isEmpty() ) {
            // With no connected or connecting device, the call audio falls back to
            // MODE_IN_COMMUNICATION.
            return AudioManager.MODE_IN_COMMUNICATION;
        }

        // The mode comes from the first matching device in HashMap order, which is not predictable
        // when several match.
        return boundedBluetoothDeviceList.get( 0 )
                .getAudioManagerMode();
    }


    /**
     * One listener instance serves every proxy request. Each callback is passed to all tracked
     * devices, leaving it to each BoundedBluetoothDevice to use the profile number and proxy.
     */
    class BluetoothProfileListener implements BluetoothProfile.ServiceListener {

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            boundedBluetoothDevices.values().stream().forEach(
                    boundedBluetoothDevice -> {
                        boundedBluetoothDevice.setCurrentConnectionState(profile, proxy);
                    }
            );
        }

        @Override
        public void onServiceDisconnected(int profile) {
            boundedBluetoothDevices.values().stream().forEach(
                    boundedBluetoothDevice -> {
                        // When a profile service goes away, each tracked device drops the state
                        // recorded for that profile.
                        boundedBluetoothDevice.removeCurrentConnectionState(profile);
                    }
            );
        }
    }

    private void initBluetoothProfiles() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if( bluetoothAdapter == null ) {
            return;
        }
        // Holds the profile numbers already requested. For example, two devices that both report
        // the same two profiles lead to two getProfileProxy calls, not four.
        List<Integer> profilesAdded = new ArrayList<>();
        BluetoothProfile.ServiceListener ServiceListener = new BluetoothProfileListener();

        // request each distinct profile proxy only once
        boundedBluetoothDevices.values().stream().forEach(
                boundedBluetoothDevice -> {
                    boundedBluetoothDevice.getBluetoothProfiles().stream().forEach(
                            profile -> {
                        if (!profilesAdded.contains(profile)) {
                            profilesAdded.add(profile);
                            // The proxy arrives asynchronously through
                            // BluetoothProfileListener.onServiceConnected, not as a return value
                            // here.
                            bluetoothAdapter.getProfileProxy(
                                    ClientSingleton.getClassSingleton().getApplicationContext(),
                                                    ServiceListener,
                                                    profile );
                        }

                            }
                    );
                }
        );
    }


    public void setBluetoothConnectedAudio() {
        // On Android 8.0 and later with connection services active, audio routing is left to that
        // path, and the method returns without touching the AudioManager.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O  &&
                ClientSingleton.getClassSingleton().hasConnectionServices() ){
            return;
        }

        // The audio-state receiver is registered before SCO is started, so it is already in place
        // when the SCO link changes state.
        registerAudioStateReceiver();
        ClientSingleton.toLog( TAG, "setSpeakerOn startBluetoothSco" );

        AudioManager audioManager =  ( AudioManager ) ClientSingleton
                .getClassSingleton().getSystemService( Context.AUDIO_SERVICE );
        // The mode is set before SCO is requested. It comes from the first connected device, or is
        // MODE_IN_COMMUNICATION when none is connected.
        audioManager.setMode(  getAudioManagerMode());
        audioManager.setBluetoothScoOn( true );
        audioManager.startBluetoothSco();
        // Speakerphone is turned off once SCO has been requested.
        ClientSingleton.getClassSingleton().setSpeakerphoneOn( false );
        ClientSingleton.toLog( TAG, "setSpeakerOn startBluetoothSco done"
                + " audioManager.getMode()=" + audioManager.getMode() );
    }

    public void releaseBluetoothConnectedAudio() {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O  &&
                ClientSingleton.getClassSingleton().hasConnectionServices() ){
            return;
        }

        // Undoes setBluetoothConnectedAudio: the receiver is removed, SCO is stopped, speakerphone
        // comes back on, and the mode returns to MODE_NORMAL last.
        unregisterAudioStateReceiver();
        ClientSingleton.toLog( TAG, "setSpeakerOn stopBluetoothSco" );

        AudioManager audioManager =  ( AudioManager ) ClientSingleton
                .getClassSingleton().getSystemService( Context.AUDIO_SERVICE );
        audioManager.setBluetoothScoOn( false );
        audioManager.stopBluetoothSco();
        ClientSingleton.getClassSingleton().setSpeakerphoneOn( true );
        audioManager.setMode( AudioManager.MODE_NORMAL );
        ClientSingleton.toLog( TAG, "setSpeakerOn stopBluetoothSco done"
                + " audioManager.getMode()=" + audioManager.getMode() );
    }


    /**
     * Opens a socket connection to the first connected device using its UUIDs. With no connected
     * device it returns at once, and a failed connect is only printed.
     */
    public void connectToDevice(){
        BoundedBluetoothDevice boundedBluetoothDevice =
                getConnectedBluetoothDevice();
        if( boundedBluetoothDevice == null ) {
            return;
        }
        ClientSingleton.toLog( TAG, "connectToDevice " + boundedBluetoothDevice
                .getBluetoothDevice().getName() );
        BluetoothConnectBySocket bluetoothSocket =
                new BluetoothConnectBySocket(
                boundedBluetoothDevice.getBluetoothDevice(),
                true,
                BluetoothAdapter.getDefaultAdapter(),
                boundedBluetoothDevice.getUuids()
        );

        try {
            bluetoothSocket.connect();
        } catch( IOException e ) {
            e.printStackTrace();
        }
    }

    /**
     * Values held by curBluetoothButtonState. Only CAN_NOT_DISCONNECT is handled specially here,
     * in the setter's guard.
     */
    public enum BLUETOOTH_BUTTON_STATE {
        CAN_DISCONNECT,
        CAN_ANSWER,
        CAN_NOT_ANSWER,
        CAN_NOT_DISCONNECT
    }

}
