/*
 * Manages the audio and UI side of calls. It routes the ringtone or a spoken caller announcement
 * to Bluetooth, a headset or the speaker, and binds MediaSessionService to get a
 * MediaControllerCompat for the current call. It also shows or hides a full-screen overlay view
 * and fans call events out to registered AudioCallInterface listeners on the main thread.
 * createMediaSession and releaseMediaSession form a pair: the serviceConnection and
 * mediaSessionServiceIntent fields hold one session at a time, and releasing nulls them so the
 * next call can create a new one. Headset state is kept in a field that only setHeadsetConnected
 * changes.
 */
package smile.android.api.callmedia.mediasession;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import smile.android.api.audio.CaptureDevice;
import smile.android.api.audio.interfaces.AudioCallInterface;
import smile.android.api.audio.utils.VoiceUtils;
import smile.android.api.callmedia.bluetooth.BluetoothConnection;
import smile.android.api.callmedia.handset.HandsetConnectionReceiver;
import smile.android.api.callmedia.ringtone.RingtoneService;
import smile.android.api.client.CallConstants;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.services.servicemanager.AndroidServiceManager;
import smile.cti.client.LineInfo;

public class MediaSessionHelper extends MediaSessionBaseHelper {
    /**
     * Starts as disconnected. Only setHeadsetConnected changes it, and it decides whether an
     * incoming call can be announced instead of rung.
     */
    private HAND_SET_STATES currentHandSetState = HAND_SET_STATES.HAND_SET_DISCONNECTED;
    private String TAG = getClass().getSimpleName();
    private MediaControllerCompat mediaController;
    private MediaControllerCompat.Callback callback;
    private ServiceConnection serviceConnection;
    private Intent mediaSessionServiceIntent;
    private VoiceUtils voiceUtils;
    /**
     * Set in onServiceConnected and cleared in releaseMediaSession; repaintNotification and
     * releaseMediaSession check it for null before use.
     */
    private MediaSessionService.ButtonHandlerBinder playerServiceBinder;
    /**
     * Keyed by each listener's hashCode, so adding the same object twice keeps one entry, and two
     * objects with equal hash codes replace each other.
     */
    private HashMap<Integer, AudioCallInterface> mAudioCallInterfaces;
    /**
     * Guards the WindowManager calls so the overlay view is added at most once and removed only
     * while added.
     */
    private boolean isViewAdded;
    private View callView;
    private RingtoneService ringtoneService;
    private BluetoothConnection bluetoothConnection;

    public MediaSessionHelper() {
        isViewAdded = false;
        mAudioCallInterfaces = new HashMap<>();
        ringtoneService = new RingtoneService();
        bluetoothConnection = new BluetoothConnection();
        isBluetoothDeviceConnected();
        // the wired headset's plug events and the Bluetooth headset's states reach their receivers only when registered at run time
        ClientSingleton.getClassSingleton().registerAppReceiver(new HandsetConnectionReceiver(), new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        connectBluetoothListeners();
    }

    public enum HAND_SET_STATES {
        HAND_SET_CONNECTED, HAND_SET_DISCONNECTED
    }

    public void gotIncomingCall(LineInfo item) {
        boolean needRingtone = true;
        // The check also creates voiceUtils when the setting is on, which speakTTSLineInfo needs.
        // For example, with the setting on, no Bluetooth and the headset unplugged, needRingtone
        // stays true and the ringtone plays.
        if(isAnnounceCallerNumberEnabled()){
            // announce the caller instead of ringing when audio goes to a headset or bluetooth device
            if (bluetoothConnection.isBluetoothDeviceConnected() || isHeadsetConnected()) {
                needRingtone = false;
                speakTTSLineInfo(item);
            }
        }
        if (needRingtone) {
            startRingtone();
        }
    }

    public void startRingtone() {
       boolean throughBluetooth = bluetoothConnection.isBluetoothDeviceConnected();
        // Audio is switched to the Bluetooth device before the ringtone starts, so the ringtone is
        // told to play through it.
        if (throughBluetooth) {
            bluetoothConnection.setBluetoothConnectedAudio();
        }
        ringtoneService.start(throughBluetooth);
    }

    public void startRingtoneThroughBluetooth() {
        ringtoneService.start(true);
    }

    public Uri getRingtoneUri() {
        return ringtoneService.getRingtoneUri();
    }

    public void stopRingtone() {
        ringtoneService.stop();
    }

    public void haveIncomingCall() {
        ringtoneService.haveIncomingCall();
    }

    public void singleVibro() {
        ringtoneService.singleVibro();
    }

    public void singleTone() {
        ringtoneService.singleTone();
    }

    public void connectBluetoothListeners() {
        bluetoothConnection.connectBluetoothListeners();
    }

    public void setBluetoothConnectedAudio() {
        bluetoothConnection.setBluetoothConnectedAudio();
    }

    @Override
    public boolean isBluetoothDeviceConnected() {
        return bluetoothConnection.isBluetoothDeviceConnected();
    }

    public void setCurBluetoothButtonState(BluetoothConnection.BLUETOOTH_BUTTON_STATE curBluetoothButtonState) {
       bluetoothConnection.setCurBluetoothButtonState(curBluetoothButtonState);
    }

    public void releaseSCO() {
        bluetoothConnection.releaseBluetoothConnectedAudio();
    }

    /**
     * подключаем канал
     */
    public void connectSCO() {
        // A one-shot timer delays connecting the Bluetooth audio by 100 ms. Cancelling the task
        // and the timer inside run ends the timer's thread after that single run.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                bluetoothConnection.setBluetoothConnectedAudio();
                cancel();
                timer.cancel();
                timer.purge();
            }
        }, 100);
    }

    public void reconnectSCO() {
        // Releases first, then connects 100 ms later through connectSCO, so the new connection is
        // never made in the same instant as the release.
        releaseSCO();
        connectSCO();
    }

    @Override
    public void placeCurrentCall(LineInfo lineInfo) {
        createMediaSession(lineInfo);
        // Only a line in state 1 also triggers onOutgoingCall; any other state just gets the media
        // session.
        if (lineInfo.getState() == 1) {
            ClientSingleton.getClassSingleton().onOutgoingCall();
        }
    }

    @Override
    public boolean isBluetoothCallInterface() {
        // Both the stored setting and a live account connection are required; a missing setting
        // counts as false.
        return Boolean.TRUE.equals(ClientSettings.getBoolean("keyUseCallBluetoothInterface", false)) &&
                ClientSingleton.getClassSingleton().checkAccountConnection();
    }

    /**
     * создать сессию для воспроизведения звука
     */
    public void createMediaSession(final LineInfo lineInfo) {

        ClientSingleton.toLog(TAG, "AUDIOFOCUS createMediaSession register=" + lineInfo + " serviceConnection=" + serviceConnection);
        // A non-null connection means a session already exists or is being bound, so a second call
        // does nothing until releaseMediaSession clears it.
        if (serviceConnection != null) {
            return;
        }

        ClientSingleton.getClassSingleton().setSpeakerphoneOn(false);
        callback = new MediaControllerCompat.Callback() {
            @Override
            public void onPlaybackStateChanged(PlaybackStateCompat state) {
                ClientSingleton.toLog(TAG, "AUDIOFOCUS MediaControllerCompat.Callback " + state);
            }

            @Override
            public void onQueueTitleChanged(CharSequence title) {
                ClientSingleton.toLog(TAG, "AUDIOFOCUS MediaControllerCompat.Callback title " + title);
            }
        };
        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(
                    ComponentName name,
                    IBinder service
            ) {
                // The cast assumes MediaSessionService returns its own ButtonHandlerBinder; a
                // failure after this point is caught below.
                playerServiceBinder = (MediaSessionService.ButtonHandlerBinder) service;
                ClientSingleton.toLog(TAG, "AUDIOFOCUS onServiceConnected playerServiceBinder=" + playerServiceBinder);

                try {
                    mediaController = new MediaControllerCompat(ClientSingleton.getClassSingleton().
                            getApplicationContext(), playerServiceBinder.getMediaSessionToken());
                    mediaController.registerCallback(callback);
                    // Reports the current playback state at once, because the callback otherwise
                    // hears only later changes.
                    callback.onPlaybackStateChanged(mediaController.getPlaybackState());

                    Intent serviceIntent = new Intent(ClientSingleton.getClassSingleton().getApplicationContext(), MediaSessionService.class);
                    serviceIntent.setAction(Intent.ACTION_MEDIA_BUTTON);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // From Android O the service has to be started as a foreground service to
                        // keep running in the background; older versions use a plain start.
                        ClientSingleton.getClassSingleton().getApplicationContext().startForegroundService(serviceIntent);
                    } else {
                        ClientSingleton.getClassSingleton().getApplicationContext().startService(serviceIntent);
                    }
                    ClientSingleton.toLog(TAG, "AUDIOFOCUS onServiceConnected lineInfo=" + lineInfo);
                    // a line that ended (8, then idle again: 0) before the service connected (its end
                    // could not reach it) ends now
                    playerServiceBinder.getService().refreshNotificationAndForegroundStatus(lineInfo.getState() == 8 || lineInfo.getState() == 0 ? CallConstants.GOT_DISCONNECT_CALL :
                            lineInfo.getState() == 2 ? CallConstants.GOT_INCOMING_CALL : CallConstants.GOT_OUTGOING_CALL, lineInfo);
                } catch (Exception e) {
                    ClientSingleton.errorToLog(e);
                    // With no controller, setNotificationState becomes a no-op, so a failed
                    // connection leaves notification actions unsent rather than crashing.
                    mediaController = null;
                }
            }

            @Override
            public void onServiceDisconnected(
                    ComponentName name) {
            }
        };

        ClientSingleton.toLog(TAG, "AUDIOFOCUS createMediaSession lineInfo=" + lineInfo + " mediaSessionServiceIntent=" + mediaSessionServiceIntent);
        // The intent doubles as a flag that binding was already requested, so the service is bound
        // once per session.
        if (mediaSessionServiceIntent == null) {
            if (bluetoothConnection.isBluetoothDeviceConnected()) {
                // While a session is being set up, the Bluetooth button state is set to
                // CAN_NOT_ANSWER; releaseMediaSession sets it back to CAN_DISCONNECT.
                setCurBluetoothButtonState(BluetoothConnection.BLUETOOTH_BUTTON_STATE.CAN_NOT_ANSWER);
            }

            ClientSingleton.toLog(TAG, "AUDIOFOCUS createMediaSession call bindService");
            mediaSessionServiceIntent = new Intent(ClientSingleton.getClassSingleton().getApplicationContext(), MediaSessionService.class);
            mediaSessionServiceIntent.setAction(Intent.ACTION_MEDIA_BUTTON);
            Context context = ClientSingleton.getClassSingleton().getApplicationContext();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                AndroidServiceManager.runService(context, mediaSessionServiceIntent, serviceConnection);
            } else {
                context.bindService(mediaSessionServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        ClientSingleton.toLog(TAG, "AUDIOFOCUS createMediaSession mediaSessionServiceIntent=" + mediaSessionServiceIntent);
    }

    /**
     * удаление медиа сессии
     */
    public void releaseMediaSession() {
        try {
            // Every step runs inside one try, so an exception in any step skips the steps after
            // it, including clearing the fields.
            ClientSingleton.getClassSingleton().getApplicationContext().unbindService(serviceConnection);
            ClientSingleton.getClassSingleton().getApplicationContext().stopService(mediaSessionServiceIntent);
            if (playerServiceBinder != null) {
                playerServiceBinder.unbind();
            }
            if (bluetoothConnection.isBluetoothDeviceConnected()) {
                // The button state is reset and the Bluetooth audio released only while a device
                // is connected, mirroring the setup in createMediaSession.
                setCurBluetoothButtonState(BluetoothConnection.BLUETOOTH_BUTTON_STATE.CAN_DISCONNECT);
                releaseSCO();
            }
            playerServiceBinder = null;
            mediaSessionServiceIntent = null;

            ClientSingleton.toLog(TAG, "AUDIOFOCUS onServiceDisconnected=" + mediaController);
            // Clearing the connection lets the next createMediaSession pass its guard and bind
            // again.
            serviceConnection = null;
            if (mediaController != null) {
                mediaController.unregisterCallback(callback);
                mediaController = null;
            }
            // Closes the recorder as the last step of ending the session.
            CaptureDevice.closeAudioRecorder();

            ClientSingleton.toLog(TAG, "AUDIOFOCUS releaseMediaSession serviceConnection=" + serviceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setNotificationState(String state, int lineInfoHash) {
        ClientSingleton.toLog(TAG, "AUDIOFOCUS FromNotificationReceiver action=" + state + " mediaController=" + mediaController);
        if (mediaController == null) {
            return;
        }
        Bundle bundle = new Bundle();
        // The line's hash travels in the bundle so the session callback can tell which line the
        // custom action is for.
        bundle.putInt(Constants.LINE_INFO_HASH, lineInfoHash);
        // The state string itself is the custom action name sent to the media session.
        mediaController.getTransportControls().sendCustomAction(
                state,
                bundle);
    }

    public void repaintNotification() {
        if (playerServiceBinder != null) {
            playerServiceBinder.repaintNotification();
        }
    }

    public void setCallView(View view) {
        callView = view;
    }

    public void hideCallView() {
        // Removal happens only while the view is attached; the flag is cleared after removeView so
        // a failed removal leaves it marked as added.
        if (isViewAdded && callView != null) {
            ClientSingleton.toLog(TAG, "hideCallView isViewAdded=" + isViewAdded);

            ((WindowManager) ClientSingleton.getClassSingleton().getApplicationContext().
                    getSystemService(Context.WINDOW_SERVICE)).removeView(callView);
            isViewAdded = false;
        }
    }

    public void showCallView() {
        if (!isViewAdded && callView != null) {
            ClientSingleton.toLog(TAG, "showCallView isViewAdded=" + isViewAdded);
            // The flag is set before addView, so repeated calls cannot add the same view twice.
            isViewAdded = true;

            ((WindowManager) ClientSingleton.getClassSingleton().getApplicationContext().
                    getSystemService(Context.WINDOW_SERVICE)).addView(callView, getCallLayoutParams());
        }
    }

    private WindowManager.LayoutParams getCallLayoutParams() {
        int LAYOUT_FLAG;
        // Android O and later accept only TYPE_APPLICATION_OVERLAY for overlays drawn over other
        // apps, and earlier versions use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // The window fills the screen and never takes focus, and it lets touches outside it pass
        // through. It also shows over the lock screen, turns the screen on and dismisses the
        // keyguard, so a call can be seen on a locked device.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                PixelFormat.TRANSLUCENT);

        params.x = 0;
        params.y = 0;
        // Anchors the overlay at the top-left corner, so the x and y offsets of 0 place it at the
        // screen origin.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        return params;
    }

    public void addAudioCallInterface(AudioCallInterface audioCallInterface) {
        mAudioCallInterfaces.put(new Integer(audioCallInterface.hashCode()), audioCallInterface);
    }

    public void removeAudioCallInterface(AudioCallInterface audioCallInterface) {
        // Removal uses the same hashCode key as addAudioCallInterface; an unknown listener removes
        // nothing and logs null.
        Object removedAudioCallInterface = mAudioCallInterfaces.remove(new Integer(audioCallInterface.hashCode()));
        ClientSingleton.toLog(TAG, "removeAudioCallInterface=" + removedAudioCallInterface);
    }

    public void notifyAudioCallInterface(final String command, final LineInfo lineInfo) {
        ClientSingleton.toLog(TAG, "notifyAudioCallInterface command=" + command +
                " isActivityLoaded()=" + ClientSingleton.getClassSingleton().isActivityLoaded() +
                " mAudioCallInterfaces.size()=" + mAudioCallInterfaces.size());
        // A connected call arriving while no activity is loaded only asks for the app context with
        // getContextWithUpp(false); no listener is notified in this case.
        if (CallConstants.GOT_CONNECT_CALL.equals(command) && !ClientSingleton.getClassSingleton().isActivityLoaded()) {
            ClientSingleton.getClassSingleton().getContextWithUpp(false);
        } else {
            // Listener methods run on the main looper, since they may touch UI; each listener gets
            // its own posted task.
            Handler handler = new Handler(ClientSingleton.getClassSingleton().getApplicationContext().getMainLooper());

            for (final AudioCallInterface audioCallInterface : mAudioCallInterfaces.values()) {
                // The chain picks one method per command, and unknown commands are ignored. For
                // example, GOT_ON_HOLD calls only callOnHold, and GOT_CONFERENCE and
                // GOT_CONNECT_CALL both call connectCall.
                handler.post(() -> {
                    if (CallConstants.GOT_INCOMING_CALL.equals(command) || CallConstants.GOT_OUTGOING_CALL.equals(command)) {
                        audioCallInterface.hasCall(lineInfo);
                    } else {
                        if (CallConstants.GOT_ON_CONFERENCE.equals(command) || CallConstants.GOT_CONNECT_CALL.equals(command)) {
                            audioCallInterface.connectCall(lineInfo);
                            // This runs once per listener, so with two listeners the active line
                            // is set twice to the same lineInfo.
                            ClientSingleton.getClassSingleton().setActiveLineWhenHold(lineInfo);
                        } else {
                            if (CallConstants.GOT_ON_HOLD.equals(command)) {
                                audioCallInterface.callOnHold(lineInfo);
                            } else {
                                if (CallConstants.GOT_DISCONNECT_CALL.equals(command)) {
                                    audioCallInterface.disconnectCall(lineInfo);
                                } else {
                                    if (CallConstants.GOT_SHOW_SCREEN.equals(command)) {
                                        audioCallInterface.showCallWindow();
                                    } else {
                                        if (CallConstants.GOT_HIDE_SCREEN.equals(command)) {
                                            audioCallInterface.hideCallWindow();
                                        } else {
                                            if (CallConstants.GOT_VIDEO_CALL.equals(command)) {
                                                audioCallInterface.showVideoCallWindow(lineInfo);
                                            } else {
                                                if (CallConstants.GOT_CREATE_SESSION.equals(command)) {
                                                    audioCallInterface.createSession(lineInfo);
                                                } else {
                                                    if (CallConstants.GOT_OPEN_PROFILE.equals(command)) {
                                                        audioCallInterface.openProfile(lineInfo);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    public boolean isHeadsetConnected() {
        return currentHandSetState == HAND_SET_STATES.HAND_SET_CONNECTED;
    }

    /**
     * Records the wired headset state, which isHeadsetConnected and gotIncomingCall read.
     */
    public void setHeadsetConnected(HAND_SET_STATES handSetState) {
        currentHandSetState = handSetState;
    }

    public boolean isAnnounceCallerNumberEnabled() {
        // The setting is read on every call, and a missing value counts as off. The VoiceUtils
        // instance is created the first time the setting is found on and is then kept.
        boolean enabled = ClientSettings.getBoolean(VoiceUtils.VOICE_ANNOUNCE_CALLER_NUMBER, false);
        if (enabled && voiceUtils == null) {
            voiceUtils = new VoiceUtils();
        }
        return enabled;
    }

    public void speakTTSLineInfo(LineInfo lineInfo) {
        try {
            // If voiceUtils was never created because the setting was off, the call throws and the
            // catch only prints the stack trace, so no announcement plays.
            voiceUtils.speakTTSLineInfo(lineInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
