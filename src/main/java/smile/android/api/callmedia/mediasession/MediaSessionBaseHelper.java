/*
 * Routes call audio and call control either through per-line MyConnection objects kept in a map,
 * or, when no matching connection exists, directly through AudioManager and the client connector.
 * On API 26+ the connection path is taken when canIncomingCallWithNativeScreen() allows it;
 * otherwise the older SCO and AudioManager calls are used. Shared state is the listener map, the
 * stored microphone state, the connection map and the AudioDevice. Mute and speaker changes are
 * pushed to every registered AudioLineListener. setAudioDevice must be called before
 * setSpeakerphoneOn, createCaptureDevice or isCaptureDeviceIdOpened, because those dereference
 * audioDevice, which starts out null.
 */
package smile.android.api.callmedia.mediasession;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import java.util.Optional;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import smile.android.api.audio.AudioDevice;
import smile.android.api.audio.PlaybackDevice;
import smile.android.api.audio.call.connectionservice.ConnectionServiceController;
import smile.android.api.audio.call.connectionservice.MyConnection;
import smile.android.api.audio.call.connectionservice.PhoneCallReceiver;
import smile.android.api.audio.interfaces.AudioLineListener;
import smile.android.api.client.CallConstants;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.LineInfo;

public class MediaSessionBaseHelper {

    private AlertDialog adPhones;
    private String TAG = getClass().getSimpleName();
    /**
     * Keyed by the listener's hashCode, so a second listener with an equal hash replaces the
     * first, and removal works by hash rather than by identity.
     */
    private HashMap<Integer, AudioLineListener> mAudioLineListeners = new HashMap<>();
    /**
     * The mute state lives only here; it is not read back from AudioManager, only forwarded to
     * listeners.
     */
    private MICROPHONE_STATE currentMicrophoneState = MICROPHONE_STATE.STATE_NOT_MUTE;
    private ConnectionServiceController connectionServiceController;
    /**
     * Lookups in this class use LineInfo.hashCode() as the key, or 0 in some methods, which
     * resolves reliably only while a single connection is stored (see getConnectionServiceById).
     */
    private Map<Integer, MyConnection> connectionServices = new HashMap<>();
    private AudioDevice audioDevice;

    enum MICROPHONE_STATE {
        STATE_MUTE,
        STATE_NOT_MUTE
    }

    public void addAudioListener(AudioLineListener audioLineListener) {
        mAudioLineListeners.put(audioLineListener.hashCode(), audioLineListener);
        ClientSingleton.toLog(getClass().getSimpleName(), "addAudioListener mAudioLineListeners=" + mAudioLineListeners.size());
    }

    public void removeAudioListener(AudioLineListener audioLineListener) {
        ClientSingleton.toLog(TAG, "removeAudioListener=" + (mAudioLineListeners.remove(audioLineListener.hashCode())));
    }

    public void setLineRecordingMode() {
        for (AudioLineListener audioLineListener : mAudioLineListeners.values()) {
            audioLineListener.setLineRecordingMode();
        }
    }

    /**
     * The connection path runs only with an active line; if there is none on that path, no route
     * is changed at all, yet switchSpeaker and the delayed listener update still run.
     */
    public void setSpeakerphoneOn(boolean mode) {

        AudioManager audioManager = (AudioManager) ClientSingleton.getClassSingleton().getApplicationContext()
                .getSystemService(Context.AUDIO_SERVICE);

        ClientSingleton.toLog(TAG, "setSpeakerphoneOn mode=" + mode
                + " isBluetoothConnected=" + ClientSingleton.getClassSingleton().isBluetoothDeviceConnected()
                + " audioManager.getMode()=" + audioManager.getMode() + " mAudioLineListeners=" + mAudioLineListeners.size()
        );

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && canIncomingCallWithNativeScreen()) {
            ClientSingleton.getClassSingleton().getActiveLine().ifPresent(lineInfo -> {
                        ClientSingleton.toLog(TAG, "setSpeakerphoneOn getActiveLine() lineInfo=" + lineInfo);
                        // With a single stored connection this returns it even if its key differs
                        // from this line's hash.
                        Optional optionalConnection = getConnectionServiceById(lineInfo.hashCode());
                        ClientSingleton.toLog(TAG, "setSpeakerphoneOn getActiveLine() optionalConnection=" + optionalConnection);
                        if (optionalConnection.isPresent()) {
                            MyConnection connection = (MyConnection) optionalConnection.get();
                            if (!mode) {
                                connection.setAudioRoute(CallAudioState.ROUTE_EARPIECE);
                            } else {
                                connection.setAudioRoute(CallAudioState.ROUTE_SPEAKER);
                            }
                        } else {
                            audioManager.setSpeakerphoneOn(mode);
                        }
                    }
            );
        } else {
            audioManager.setSpeakerphoneOn(mode);
        }

        // Throws if setAudioDevice has not been called yet.
        audioDevice.switchSpeaker();

        Handler mHandler = new Handler(Looper.getMainLooper());
        // After 50 ms on the main thread, listeners receive the route read back through
        // isSpeakerphoneOn(), which may differ from the requested mode if the route change has not
        // taken effect.
        mHandler.postDelayed(() -> {
            ClientSingleton.toLog(TAG, "setSpeakerphoneOn mode=" + mode + " isSpeakerphoneOn=" + audioManager.isSpeakerphoneOn() + " mAudioLineListeners=" + mAudioLineListeners.size());
            for (AudioLineListener audioLineListener : mAudioLineListeners.values()) {
                audioLineListener.setSpeakerphoneOn(isSpeakerphoneOn());
            }
        }, 50);
    }

    /**
     * Stores the requested state and forwards it to each listener; an empty listener map means
     * only the stored flag changes.
     */
    public void setMicrophoneMute(boolean mute) {
        currentMicrophoneState = mute ? MICROPHONE_STATE.STATE_MUTE : MICROPHONE_STATE.STATE_NOT_MUTE;
        ClientSingleton.toLog("Line", "isMicrophoneMute() = " + isMicrophoneMute() + " mAudioLineListeners=" + mAudioLineListeners.size());
        for (AudioLineListener audioLineListener : mAudioLineListeners.values()) {
            audioLineListener.setMicrophoneMute(isMicrophoneMute());
        }
    }

    public boolean isMicrophoneMute() {
        return currentMicrophoneState.equals(MICROPHONE_STATE.STATE_MUTE);
    }

    /**
     * AudioManager reporting the speaker as on wins at once. Otherwise, when connections may be in
     * use, the active line's connection decides: the speaker counts only if its CallAudioState
     * exists and its route is ROUTE_SPEAKER. If no connection matches, the result stays false.
     */
    public boolean isSpeakerphoneOn() {
        // An AtomicBoolean gives the lambda below a mutable holder, since captured locals must be
        // effectively final.
        AtomicBoolean isSpeaker = new AtomicBoolean(false);
        AudioManager audioManager =
                (AudioManager) ClientSingleton.getClassSingleton().getApplicationContext()
                        .getSystemService(Context.AUDIO_SERVICE);

        if (audioManager.isSpeakerphoneOn()) return true;

        // The connection lookup is also tried when connections exist even though native-screen
        // calls are not allowed at the moment.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && canIncomingCallWithNativeScreen()) || !connectionServices.isEmpty()) {
            Optional<LineInfo> optionalLineInfo = ClientSingleton.getClassSingleton().getActiveLine();
            if (optionalLineInfo.isPresent()) {
                getConnectionServiceById(optionalLineInfo.get().hashCode()).ifPresent(
                        optionalConnection -> {
                            MyConnection connection = ((MyConnection) optionalConnection);
                            isSpeaker.set(connection.getCallAudioState() != null && connection.getCallAudioState().getRoute() == CallAudioState.ROUTE_SPEAKER);
                        });
            } else {
                isSpeaker.set(audioManager.isSpeakerphoneOn());
            }
        } else {
            isSpeaker.set(audioManager.isSpeakerphoneOn());
        }
        return isSpeaker.get();
    }

    /**
     * Always false here, so the Bluetooth branch in initMediaConnect can be taken only if this
     * method is overridden.
     */
    public boolean isBluetoothDeviceConnected() {
        return false;
    }

    public boolean isBluetoothCallInterface() {
        return false;
    }

    public void setAudioDevice(AudioDevice audioDevice) {
        this.audioDevice = audioDevice;
    }

    public AudioDevice getAudioDevice() {
        return audioDevice;
    }

    public void createCaptureDevice() {
        audioDevice.createCaptureDevice();
    }

    public boolean isCaptureDeviceIdOpened() {
        return audioDevice.isCaptureDeviceIdOpened();
    }

    /**
     * With one entry, that entry is returned whatever the id; otherwise the exact key must match.
     * For example, with map {7: A} id 3 gives A; with {7: A, 9: B} id 9 gives B and id 3 gives
     * empty.
     */
    public Optional getConnectionServiceById(int id) {
        if (connectionServices.size() == 1) {
            return Optional.ofNullable(connectionServices.values().iterator().next());
        } else {
            return Optional.ofNullable(connectionServices.get(id));
        }
    }

    public void addConnectionService(int id, MyConnection connection) {
        connectionServices.put(id, connection);
        ClientSingleton.toLog(TAG, "addConnectionService connectionServices.size()=" + connectionServices.size());
    }

    /**
     * When exactly one connection remains, it is routed to the earpiece and the map is cleared
     * whatever id was given; with several, only the matching key is removed, and an unknown id
     * changes nothing.
     */
    public void removeConnectionService(int id) {
        if (connectionServices.size() == 1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                connectionServices.values().iterator().next().setAudioRoute(CallAudioState.ROUTE_EARPIECE);
            }
            connectionServices.clear();
        } else {
            connectionServices.remove(id);
        }
        ClientSingleton.toLog(TAG, "removeConnectionService connectionServices.size()=" + connectionServices.size());
    }

    /**
     * turnOn true means leaving Bluetooth for the speaker or the normal route, and false means
     * moving to Bluetooth. On the connection path it returns early without updating AudioDevice
     * routing. If id 0 finds nothing (for example, two connections and no key 0), neither SCO nor
     * the connection is touched, but the routing flag is still updated.
     */
    public void switchFromBluetooth(boolean turnOn) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && canIncomingCallWithNativeScreen() && hasConnectionServices()) {
            Optional optional = getConnectionServiceById(0);
            if (optional.isPresent()) {
                MyConnection connection = (MyConnection) optional.get();
                connection.setAudioRoute(turnOn ? CallAudioState.ROUTE_SPEAKER : CallAudioState.ROUTE_BLUETOOTH);
                return;
            }
        } else {
            if (turnOn) {
                ClientSingleton.getClassSingleton().releaseSCO();
            } else {
                ClientSingleton.getClassSingleton().connectSCO();
            }
        }
        ClientSingleton.getClassSingleton().getAudioDevice().setCurrentAudioRouting(turnOn ? PlaybackDevice.AUDIO_ROUTING.NORMAL : PlaybackDevice.AUDIO_ROUTING.BLUETOOTH);
    }

    /**
     * A found connection reports its own telecom state. Without one, LineInfo states 3 and 5 are
     * reported as STATE_ACTIVE and every other state as -1.
     */
    public int getConnectionState(LineInfo lineInfo) {
        int state;
        Log.e(TAG, "getConnectionState 0 lineInfo =" + lineInfo + " connection connectionServices=" + connectionServices);
        Optional optional = getConnectionServiceById(lineInfo.hashCode());
        if (optional.isPresent()) {
            MyConnection connection = (MyConnection) optional.get();
            state = connection.getState();
            Log.e(TAG, "getConnectionState 1 lineInfo =" + lineInfo + " connection state=" + state);
        } else {
            if (lineInfo.getState() == 3 || lineInfo.getState() == 5) {
                state = Connection.STATE_ACTIVE;
            } else {
                state = -1;
            }
            Log.e(TAG, "getConnectionState 2 lineInfo =" + lineInfo + " connection state=" + state);
        }
        return state;
    }

    public void placeCurrentCall(LineInfo lineInfo) {
    }

    public boolean hasConnectionServices() {
        return !connectionServices.isEmpty();
    }

    /**
     * Id 0 normally resolves only while exactly one connection is stored, so with several calls
     * the display name is not updated.
     */
    public void setCurrentDisplayName(LineInfo lineInfo) {
        Optional optional = getConnectionServiceById(0);
        optional.ifPresent(item -> {
            MyConnection connection = (MyConnection) item;
            connection.setCurrentDisplayName(lineInfo);
        });
    }

    /**
     * Falls back to the AudioDevice routing flag when the connection path is not allowed or no
     * connection resolves for id 0.
     */
    public boolean isAudioRouteOnBluetooth() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && canIncomingCallWithNativeScreen()) {
            Optional optional = getConnectionServiceById(0);
            if (optional.isPresent()) {
                CallAudioState callAudioState = ((MyConnection) optional.get()).getCallAudioState();
                return callAudioState != null && callAudioState.getRoute() == CallAudioState.ROUTE_BLUETOOTH;
            }
        }
        return ClientSingleton.getClassSingleton().getAudioDevice().getCurrentAudioRouting() == PlaybackDevice.AUDIO_ROUTING.BLUETOOTH;
    }

    /**
     * Ends a call through its connection when one matches, first forcing the earpiece route on API
     * 26+; otherwise it asks the client connector to drop the line on a background Timer.
     */
    public void disconnectCall(LineInfo lineInfo) {
        Optional optionalConnection = getConnectionServiceById(lineInfo.hashCode());
        ClientSingleton.toLog(TAG, "onDisconnectCall optionalConnection: " + optionalConnection);
        ClientSingleton.toLog(TAG, "onDisconnectCall ClientSingleton.getClassSingleton().getWorkingLines(): " + ClientSingleton.getClassSingleton().getWorkingLines());
        optionalConnection.ifPresent(item -> {
            MyConnection connection = (MyConnection) item;
            ClientSingleton.toLog(TAG, "onDisconnectCall lineInfo: " + connection.getLineInfo() + " getLineInfo().hashCode()=" + connection.getLineInfo().hashCode());
        });
        // With several working lines, the single-connection fallback could return another call's
        // connection, so its line hash must equal this line's hash before that connection is
        // disconnected.
        if (optionalConnection.isPresent() && ((ClientSingleton.getClassSingleton().getWorkingLines() <= 1) ||
                (ClientSingleton.getClassSingleton().getWorkingLines() > 1 && ((MyConnection) optionalConnection.get()).getLineInfo().hashCode() == lineInfo.hashCode()))) {
            MyConnection connection = (MyConnection) optionalConnection.get();
            ClientSingleton.toLog(TAG, "onDisconnectCall lineInfo.hashCode(): " + lineInfo.hashCode() + " getLineInfo().hashCode()=" + ((MyConnection) optionalConnection.get()).getLineInfo().hashCode());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                connection.setAudioRoute(CallAudioState.ROUTE_EARPIECE);
            }
            connection.onDisconnectCall(4);
        } else {
            long delay = 10;
            // A line in state 4 is made active first, and the drop waits 500 ms instead of 10 ms
            // to let that take effect.
            if (lineInfo.getState() == 4) {
                ClientSingleton.getClassSingleton().getClientConnector().setActiveLine(lineInfo);
                delay = 500;
            }
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    ClientSingleton.getClassSingleton().getClientConnector().dropCall(lineInfo);
                    // Cancelling the Timer after its one run ends its thread; a new Timer is
                    // created for each call.
                    cancel();
                    timer.cancel();
                }
            }, delay);
        }
        ClientSingleton.toLog(TAG, "onDisconnectCall lineInfo: " + lineInfo);
    }

    /**
     * Only lines in state 4 are handled; for any other state the method does nothing.
     */
    public void setActiveLineWhenHold(LineInfo lineInfo) {
        if (lineInfo.getState() == 4) {
            Optional optionalConnection = this.getConnectionServiceById(lineInfo.hashCode());
            if (optionalConnection.isPresent()) {
                MyConnection connection = (MyConnection) optionalConnection.get();
                connection.setActive();
            } else {
                ClientSingleton.getClassSingleton().getClientConnector().setActiveLine(lineInfo);
            }
        }
    }

    public void setOnHold(LineInfo lineInfo) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && ClientSingleton.getClassSingleton().isBluetoothDeviceConnected()) {
            PhoneCallReceiver.setCallType(Constants.GSM_PHONE_STATE.HAS_NOT_EXTERNAL_CALL);
        }
        Optional optionalConnection = getConnectionServiceById(lineInfo.hashCode());
        // Uses the same wrong-connection guard as disconnectCall: with more than one working line,
        // the connection's line must match this line.
        if (optionalConnection.isPresent() && (ClientSingleton.getClassSingleton().getWorkingLines() <= 1
                || ((MyConnection) optionalConnection.get()).getLineInfo().hashCode() == lineInfo.hashCode())) {
            MyConnection connection = (MyConnection) optionalConnection.get();
            connection.onHold();
        } else {
            ClientSingleton.getClassSingleton().getClientConnector().holdCall(lineInfo);
        }
        // After holding, another working line, if one exists, is made active through the client
        // connector.
        if (ClientSingleton.getClassSingleton().getWorkingLines() > 1) {
            ClientSingleton.getClassSingleton().getAnotherLine(lineInfo).ifPresent(lineInfoOptional ->
                    ClientSingleton.getClassSingleton().getClientConnector().setActiveLine(lineInfoOptional));
        }
        ClientSingleton.toLog(TAG, "setOnHold");
    }

    /**
     * The connection is looked up before the delay, so the answer uses the connection map as it
     * was at call time. The delay becomes 2000 ms when dropGSMCall() returns true, otherwise 10
     * ms.
     */
    public void setOnAnswer(LineInfo lineInfo, boolean withVideo) {
        ClientSingleton.toLog(TAG, "setOnAnswer " + lineInfo + " withVideo = " + withVideo);
        long delay = 10;
        if (PhoneCallReceiver.dropGSMCall()) {
            delay = 2000;
        }
        Optional optionalConnection = getConnectionServiceById(lineInfo.hashCode());
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (optionalConnection.isPresent()) {
                    optionalConnection.ifPresent(baseConnection -> ((MyConnection) baseConnection).onAnswer());
                } else {
                    ClientSingleton.getClassSingleton().getClientConnector().answerCall(lineInfo, withVideo);
                }
                timer.cancel();
            }
        }, delay);
    }

    public void createConnectionServiceController() {
        if (connectionServiceController == null) {
            connectionServiceController = new ConnectionServiceController();
        }
    }

    /**
     * The operators group as (API < 26 and connections exist) or (more than one working line);
     * either case only posts a notification, with state 1 treated as outgoing and every other
     * state as incoming.
     */
    public void initMediaContentOnPutLine(LineInfo lineInfo) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && !connectionServices.isEmpty()
                || ClientSingleton.getClassSingleton().getWorkingLines() > 1) {
            ClientSingleton.getClassSingleton().setNotificationState(
                    lineInfo.getState() == 1 ?
                            CallConstants.GOT_OUTGOING_CALL : CallConstants.GOT_INCOMING_CALL, lineInfo.hashCode());
        } else {
            ClientSingleton.getClassSingleton().initMediaConnect(lineInfo);
        }
    }

    /**
     * The notification is skipped only below API 26 while connections exist.
     */
    public void notificationOnConnectLine(int key) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                || connectionServices.isEmpty()) {
            ClientSingleton.getClassSingleton().setNotificationState(CallConstants.GOT_CONNECT_CALL, key);
        }
    }

    public void notificationOnHold(int key) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                || connectionServices.isEmpty()) {
            ClientSingleton.getClassSingleton().setNotificationState(CallConstants.GOT_ON_HOLD, key);
        }
    }

    /**
     * State 2 lines go to the ConnectionServiceController, which is created on first use, when
     * native screens are allowed or, below that, when Bluetooth, the keyUseCallBluetoothInterface
     * setting and the account connection all agree; every other case goes to placeCurrentCall.
     */
    public void initMediaConnect(LineInfo lineInfo) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && canIncomingCallWithNativeScreen()) {
            if (lineInfo.getState() == 2) {
                if (connectionServiceController == null) {
                    connectionServiceController = new ConnectionServiceController();
                }
                connectionServiceController.gotIncomingCallWithConnection(lineInfo);
            } else {
                placeCurrentCall(lineInfo);
            }
        } else {
            // States 1 and 2 both count as new here, but only state 2 reaches the controller
            // below.
            boolean isNewIncomingLine = lineInfo.getState() == 2 || lineInfo.getState() == 1;
            ClientSingleton.toLog(TAG, "initMediaConnect isBluetoothDeviceConnected()=" + isBluetoothDeviceConnected()
                    + "\nClientSettings.keyBluetoothCallInterface = " + Boolean.TRUE.equals(ClientSettings.getBoolean("keyUseCallBluetoothInterface", false))
                    + " isNewCall " + isNewIncomingLine
                    + " ClientSingleton.getClassSingleton().checkAccountConnection()=" + ClientSingleton.getClassSingleton().checkAccountConnection());
            if (isBluetoothDeviceConnected() && isNewIncomingLine
                    && Boolean.TRUE.equals(ClientSettings.getBoolean("keyUseCallBluetoothInterface", false))
                    && ClientSingleton.getClassSingleton().checkAccountConnection()) {
                if (lineInfo.getState() == 2) {
                    if (connectionServiceController == null) {
                        connectionServiceController = new ConnectionServiceController();
                    }
                    connectionServiceController.gotIncomingCallWithConnection(lineInfo);
                } else {
                    placeCurrentCall(lineInfo);
                }
            } else {
                placeCurrentCall(lineInfo);
            }
        }
    }

    /**
     * Returns false when the active line has video enabled, or on API 28 for the two listed model
     * strings. The model gets the manufacturer prefixed unless it already starts with it: for
     * example, manufacturer "maker" and model "M1" give "maker M1", so both forms of the name
     * match.
     */
    public boolean canIncomingCallWithNativeScreen() {
        Optional<LineInfo> optionalLineInfo = ClientSingleton.getClassSingleton().getActiveLine();
        boolean isVideo = optionalLineInfo.isPresent() && optionalLineInfo.get().isVideoEnabled();
        String model = Build.MODEL;
        if (!model.startsWith(Build.MANUFACTURER)) {
            model = Build.MANUFACTURER + " " + model;
        }
        return !((Build.VERSION.SDK_INT == Build.VERSION_CODES.P) && (model.equals("samsung SM-G955F") || model.equals("samsung SM-N950F")))
                && !isVideo
                ;
    }

    /**
     * Capture may be created on API 26+ at any time; below that, only while no connections are
     * stored.
     */
    public boolean canCreateCapture() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || connectionServices.isEmpty();
    }
}
