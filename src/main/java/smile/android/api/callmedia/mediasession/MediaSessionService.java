/*
 * Runs a bound Android service that owns a MediaSessionCompat, so headset and Bluetooth media keys
 * can drive the current call, and keeps the service in the foreground with a call notification for
 * each line. onCreate always builds the session, but only activates it and requests audio focus
 * when ClientSingleton reports an active line. Media key events then reach mediaSessionCallback,
 * which maps each key-down either to a direct call action or to
 * refreshNotificationAndForegroundStatus. That method is the shared path for notification and
 * call-UI updates: the first line it sees becomes foregroundLine and owns the foreground
 * notification, and later states repaint or cancel notifications keyed by line hash code. With no
 * active line, releaseOnNullLine posts a base foreground notification and asks for the session
 * release 700 ms later, while onStopService, reached through the binder's unbind, gives up focus,
 * releases the session and resets the audio mode.
 */
package smile.android.api.callmedia.mediasession;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.core.app.NotificationManagerCompat;

import java.util.Optional;

import java.util.Timer;
import java.util.TimerTask;

import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.audio.call.notification.CallNotification;
import smile.android.api.callmedia.bluetooth.receivers.RemoteMediaButtonReceiver;
import smile.android.api.client.CallConstants;
import smile.android.api.client.Constants;
import smile.android.api.client.Foreground;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.notification.NotificationsUtils;
import smile.android.api.util.permissions.BatteryOptimization;
import smile.cti.client.LineInfo;

@SuppressWarnings({"unused"})
public final class MediaSessionService extends Service {

    // Created in onCreate before its early return, so it is non-null for the binder and for
    // onStartCommand even when no line was active at creation.
    private MediaSessionCompat mediaSession;
    // The action mask tells media controllers which transport commands this session accepts. It is
    // set once here and carried into every state built from this shared builder, including the
    // paused state set in onCreate.
    private final PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder()
            .setActions(
                    PlaybackStateCompat.ACTION_STOP |
                            PlaybackStateCompat.ACTION_PAUSE |
                            PlaybackStateCompat.ACTION_PLAY |
                            PlaybackStateCompat.ACTION_REWIND |
                            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                            PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                            PlaybackStateCompat.ACTION_FAST_FORWARD |
                            PlaybackStateCompat.ACTION_PLAY_PAUSE);

    // Holds only the release timer made by releaseOnNullLine, which onStopService cancels together
    // with that method's notification. The 200 ms re-foreground timer in
    // refreshNotificationAndForegroundStatus is a local and is never stored here.
    private Timer timer;
    private AudioManager audioManager;
    // Keeps catchAudioFocus from requesting twice. It is set before the request whatever the
    // result, and cleared only when focus is abandoned, either in onStopService or by the focus
    // listener.
    private boolean audioFocusRequested = false;
    // Built only on API 26 and above. Abandoning focus on those versions must pass this same
    // object, so it is kept after the request.
    private AudioFocusRequest audioFocusRequest;
    private String TAG = MediaSessionService.class.getSimpleName();
    // The line whose hash code serves as the foreground notification id. It stays null until
    // refreshNotificationAndForegroundStatus first sees a line, and returns to null only when a
    // disconnect leaves no active line. It is replaced by the 200 ms timer after the foreground
    // line itself disconnects.
    private LineInfo foregroundLine = null;
    // Lets onStopService call stopForeground only while a foreground start from
    // refreshNotificationAndForegroundStatus is in effect; releaseOnNullLine starts the foreground
    // without setting it.
    private boolean isForegroundStarted = false;

    // Returned by onBind. It gives a bound client the session token, the service instance, a
    // notification repaint and a way to stop the service.
    public class ButtonHandlerBinder extends Binder {
        public MediaSessionCompat.Token getMediaSessionToken() {
            return mediaSession.getSessionToken();
        }

        public void restartAudioSession() {
            ClientSingleton.toLog(TAG, "AUDIOFOCUS restartAudioSession mediaSession.isActive()=" + mediaSession.isActive());
        }

        /**
         * Runs the full teardown in onStopService, including stopSelf, not just an unbind.
         */
        public void unbind() {
            ClientSingleton.toLog(TAG, "AUDIOFOCUS unbind");
            onStopService();
        }

        public MediaSessionService getService() {
            return MediaSessionService.this;
        }

        public void repaintNotification() {
            repaintIncallNotification();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The media button intent targets RemoteMediaButtonReceiver explicitly, so key presses
        // sent through this PendingIntent arrive there as broadcasts.
        Intent remoteMediaIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        remoteMediaIntent.setClass(ClientSingleton.getClassSingleton().getApplicationContext(), RemoteMediaButtonReceiver.class);
        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(ClientSingleton.getClassSingleton().getApplicationContext(), 0, remoteMediaIntent, 0);
        // The session tag is the package name joined to the class name by a dot.
        mediaSession = new MediaSessionCompat(this, ClientSingleton.getClassSingleton().getApplicationContext().getPackageName() + "." + TAG, null, mediaPendingIntent);
        mediaSession.setMediaButtonReceiver(mediaPendingIntent);
        mediaSession.setPlaybackState(stateBuilder.build());
        mediaSession.setCallback(mediaSessionCallback);
        // These flags ask the compat session to take media buttons and transport controls through
        // mediaSessionCallback.
        mediaSession.setFlags(
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                        MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS |
                        MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS
        );
        ClientSingleton.toLog(TAG, "AUDIOFOCUS MediaSessionService onCreate");
        // With no active line the session stays inactive and no focus is taken. The session object
        // still exists for onStartCommand and the binder.
        if (!ClientSingleton.getClassSingleton().getActiveLine().isPresent()) {
            return;
        }
        ClientSingleton.toLog(TAG, "AUDIOFOCUS onCreate lineInfo =" + ClientSingleton.getClassSingleton().getActiveLine() + " ClientSingleton.getClassSingleton().isActivityLoaded()=" + ClientSingleton.getClassSingleton().isActivityLoaded());
        // The session activity is set only when an activity is loaded, because the intent is built
        // from that activity's class.
        if (ClientSingleton.getClassSingleton().isActivityLoaded()) {
            Intent intent = new Intent(getApplicationContext(), ClientSingleton.getClassSingleton().getActivity().getClass());
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
            mediaSession.setSessionActivity(pendingIntent);
        }
        // The state is paused, with an unknown position and speed 1, and keeps the action mask
        // from the builder.
        mediaSession.setPlaybackState(stateBuilder.setState(PlaybackStateCompat.STATE_PAUSED, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1).build());
        // create metadata builder and add values for track name, artist etc.
        mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "Test Artist")
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "Test Album")
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "Test Track Name")
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 10000)
        .build());

        // The session is activated and the receiver component registered first. audioManager must
        // be assigned before catchAudioFocus, which uses it.
        mediaSession.setActive(true);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.registerMediaButtonEventReceiver(new ComponentName(this, RemoteMediaButtonReceiver.class));
        catchAudioFocus();
    }

    // Requests focus at most once until the flag is cleared. On API 26+ it asks for exclusive
    // transient gain with media/music attributes and no delayed gain, and below that it uses the
    // stream-based request for full gain. The result is only logged, so a refused request still
    // leaves audioFocusRequested true and is not retried.
    private void catchAudioFocus() {
        ClientSingleton.toLog(TAG, "AUDIOFOCUS catchAudioFocus audioFocusRequested=" + audioFocusRequested);
        if (!audioFocusRequested) {
            int audioFocusResult;
            audioFocusRequested = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
                audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE).setOnAudioFocusChangeListener(audioFocusChangeListener).setAcceptsDelayedFocusGain(false).setWillPauseWhenDucked(true).setAudioAttributes(audioAttributes).build();
                audioFocusResult = audioManager.requestAudioFocus(audioFocusRequest);
            } else {
                audioFocusResult = audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
            ClientSingleton.toLog(TAG, "AUDIOFOCUS onCreate audioFocusResult =" + audioFocusResult);
            if (audioFocusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                if (mediaSession != null) {
                    ClientSingleton.toLog(TAG, "AUDIOFOCUS onCreate mediaSession.isActive() =" + mediaSession.isActive());
                }
            }
        }
    }

    // Receives session callbacks. Its lineInfo field caches, between events, the line that media
    // keys act on.
    private MediaSessionCompat.Callback mediaSessionCallback = new MediaSessionCompat.Callback() {
        private LineInfo lineInfo = null;
        private Uri currentUri;

        @Override
        public void onPlay() {
            ClientSingleton.toLog(TAG, "AUDIOFOCUS onStartCommand mediaSessionCallback onPlay");
        }

        // The bundle carries the line hash under Constants.LINE_INFO_HASH; Bundle.getInt gives 0
        // when the key is absent. A hash with no matching line does nothing, and a found line
        // replaces the cached one, with the action string passed on as the state.
        @Override
        public void onCustomAction(String action, Bundle bundle) {
            int lineHashCode = bundle.getInt(Constants.LINE_INFO_HASH);
            ClientSingleton.getClassSingleton().getLineInfo(lineHashCode).ifPresent(lineInfo -> {
                this.lineInfo = lineInfo;
                refreshNotificationAndForegroundStatus(action, lineInfo);
            });
            ClientSingleton.toLog(TAG, "AUDIOFOCUS onCustomAction command=" + action + " lineHash=" + lineHashCode + " lineInfo=" + lineInfo);
        }

        // Every path ends by returning the superclass result, so default session handling still
        // runs after a key has been handled here.
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            String mediaButtonAction = mediaButtonEvent.getAction();
            ClientSingleton.toLog(TAG, "AUDIOFOCUS onMediaButtonEvent action=" + mediaButtonAction);
            if (Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonAction)) {
                KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                int action = event.getAction();
                int keyCode = event.getKeyCode();
                // The cached line is kept across events and is also set by onCustomAction. Only
                // when it is empty, or its call has ended, is the active line adopted, and only if
                // its state is 1 or 2.
                if (lineInfo == null || !ClientSingleton.getClassSingleton().isActiveLine(lineInfo)) {
                    // Cleared first so a stale line is not kept when no line is active now.
                    lineInfo = null;
                    Optional<LineInfo> activeLine = ClientSingleton.getClassSingleton().getActiveLine();
                    if (activeLine.isPresent()) {
                        lineInfo = activeLine.get();
                        if (lineInfo.getState() != 2 && lineInfo.getState() != 1) {
                            lineInfo = null;
                            return super.onMediaButtonEvent(mediaButtonEvent);
                        }
                    }
                }
                ClientSingleton.toLog(TAG, "AUDIOFOCUS onMediaButtonEvent eventAction=" + action + " keyCode=" + keyCode + " lineInfo=" + lineInfo);
                // a press comes as a key down and a key up: only the down acts, or the toggles below undo themselves
                if (lineInfo == null || action != KeyEvent.ACTION_DOWN) {
                    return super.onMediaButtonEvent(mediaButtonEvent);
                }
                // Example: HEADSETHOOK on a line in state 3 disconnects it when a headset is
                // connected, and otherwise asks for the call screen. On a line in state 2 the same
                // press falls through to the PLAY case and answers an audio call with
                // setOnAnswer(lineInfo, false).
                switch (keyCode) {
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        if (lineInfo.getState() == 3) {
                            if (ClientSingleton.getClassSingleton().isHeadsetConnected()) {
                                ClientSingleton.getClassSingleton().disconnectCall(lineInfo);
                            } else {
                                refreshNotificationAndForegroundStatus(CallConstants.GOT_SHOW_SCREEN, lineInfo);
                            }
                            break;
                        }
                        // otherwise handled like KEYCODE_MEDIA_PLAY
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        if (action == KeyEvent.ACTION_DOWN) {
                            try {
                                if (lineInfo.getState() == 3) {
                                    ClientSingleton.getClassSingleton().disconnectCall(lineInfo);
                                } else {
                                    // A video call is answered only if the current activity's
                                    // video permission check passes. Then the call interface gets
                                    // GOT_VIDEO_CALL and the speakerphone is turned on. The
                                    // activity is cast to PermissionRequestActivity, and any
                                    // exception on this path, including from the cast, is caught
                                    // and printed.
                                    if (ClientSingleton.getClassSingleton().isVideoCall(lineInfo)) {
                                        if (((PermissionRequestActivity) ClientSingleton.getClassSingleton().getActivity()).checkVideoPermission(ClientSingleton.getClassSingleton().getContactInfo(lineInfo).orElse(null))) {
                                            ClientSingleton.getClassSingleton().notifyAudioCallInterface(CallConstants.GOT_VIDEO_CALL, lineInfo);
                                            if (!ClientSingleton.getClassSingleton().isSpeakerphoneOn()) {
                                                ClientSingleton.getClassSingleton().setSpeakerphoneOn(true);
                                            }
                                        }
                                    } else {
                                        // A non-video line in state 2 is answered. Any other state
                                        // except 3, which was handled above, is disconnected.
                                        if (lineInfo.getState() == 2) {
                                            ClientSingleton.getClassSingleton().setOnAnswer(lineInfo, false);
                                        } else {
                                            ClientSingleton.getClassSingleton().disconnectCall(lineInfo);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    // PLAY_PAUSE goes through as GOT_ON_CONFERENCE. In
                    // refreshNotificationAndForegroundStatus that state only updates the
                    // notification and forwards the state.
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        refreshNotificationAndForegroundStatus(CallConstants.GOT_ON_CONFERENCE, lineInfo);
                        break;
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        if (action == KeyEvent.ACTION_DOWN) {
                            try {
                                ClientSingleton.getClassSingleton().disconnectCall(lineInfo);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    // Mute keys and NEXT put the line on hold when connection services exist, and
                    // otherwise toggle the microphone mute.
                    case KeyEvent.KEYCODE_VOLUME_MUTE:
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                    case KeyEvent.KEYCODE_MUTE:
                        if (ClientSingleton.getClassSingleton().hasConnectionServices()) {
                            refreshNotificationAndForegroundStatus(CallConstants.GOT_ON_HOLD, lineInfo);
                        } else {
                            refreshNotificationAndForegroundStatus(CallConstants.GOT_MUTING_CALL, lineInfo);
                        }
                        break;
                    // PREVIOUS toggles the speakerphone through GOT_SPEAKER_CALL.
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        refreshNotificationAndForegroundStatus(CallConstants.GOT_SPEAKER_CALL, lineInfo);
                        break;
                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                        ClientSingleton.getClassSingleton().getClientConnector().joinToConference(lineInfo);
                        break;
                    // FAST_FORWARD toggles hold: a line in state 4 is made active again, and any
                    // other line is put on hold.
                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                        if (lineInfo.getState() == 4) {
                            ClientSingleton.getClassSingleton().setActiveLineWhenHold(lineInfo);
                        } else {
                            ClientSingleton.getClassSingleton().setOnHold(lineInfo);
                        }
                        break;
                }
                // After any key-down on a cached line, including keys with no case, system dialogs
                // are asked to close.
                Intent closeDialogs = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                ClientSingleton.getClassSingleton().getApplicationContext().sendBroadcast(closeDialogs);
            }
            return super.onMediaButtonEvent(mediaButtonEvent);
        }
    };

    // Only a regained AUDIOFOCUS_GAIN with no active line acts here. Focus is then given back and
    // the flag cleared, so catchAudioFocus can request again later. Losses and other changes are
    // only logged, and abandon errors are printed, not rethrown.
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            ClientSingleton.toLog(TAG, "AUDIOFOCUS audioFocusChangeListener focusChange=" + focusChange);
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                if (!ClientSingleton.getClassSingleton().getActiveLine().isPresent()) {
                    audioFocusRequested = false;
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            if (audioFocusRequest != null) {
                                audioManager.abandonAudioFocusRequest(audioFocusRequest);
                            }
                        } else {
                            audioManager.abandonAudioFocus(this);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    // With an active line and a non-null intent, the intent goes to
    // RemoteMediaButtonReceiver.handleIntent with this session. Then a line in state 2 is reported
    // as an incoming call, and a line in state 1 switches audio to Bluetooth if a Bluetooth device
    // is connected. Otherwise the ringtone stops and releaseOnNullLine schedules the release.
    // START_NOT_STICKY keeps the system from recreating the service after it is killed.
    @Override
    public int onStartCommand(Intent action, int flags, int startId) {
        Optional<LineInfo> activeLine = ClientSingleton.getClassSingleton().getActiveLine();
        if (activeLine.isPresent() && action != null) {
            LineInfo lineInfo = activeLine.get();
            ClientSingleton.toLog(TAG, "AUDIOFOCUS onStartCommand lineInfo=" + lineInfo + " mediaSession=" + mediaSession + " action=" + action);
            ClientSingleton.toLog(TAG, "AUDIOFOCUS onStartCommand action=" + action.getAction());
            RemoteMediaButtonReceiver.handleIntent(mediaSession, action);
            boolean hasBluetoothConnection = ClientSingleton.getClassSingleton().isBluetoothDeviceConnected();
            if (lineInfo.getState() == 2) {
                ClientSingleton.getClassSingleton().gotIncomingCall(lineInfo);
            } else {
                if (lineInfo.getState() == 1 && hasBluetoothConnection) {
                    ClientSingleton.getClassSingleton().setBluetoothConnectedAudio();
                }
            }
        } else {
            ClientSingleton.getClassSingleton().stopRingtone();
            releaseOnNullLine();
        }
        return START_NOT_STICKY;
    }

    // Only stops the ringtone. Focus and session teardown happen in onStopService, not here.
    @Override
    public void onDestroy() {
        super.onDestroy();
        ClientSingleton.getClassSingleton().stopRingtone();
        ClientSingleton.toLog(TAG, "AUDIOFOCUS service destroyed");
    }

    // Tears down in this order: abandon focus if it was requested, deactivate and release the
    // session after clearing its callback and receiver, leave the foreground, stop the service,
    // cancel the release timer and its notification, then set the audio mode back to MODE_NORMAL.
    // The abandon passes the same request object or listener used for the request, because the
    // system matches focus holders on it.
    private void onStopService() {
        ClientSingleton.toLog(TAG, "AUDIOFOCUS onStopService audioFocusRequested=" + audioFocusRequested);
        if (audioFocusRequested) {
            audioFocusRequested = false;
            int audioFocusResult;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                audioFocusResult = audioManager.abandonAudioFocusRequest(audioFocusRequest);
            } else {
                audioFocusResult = audioManager.abandonAudioFocus(audioFocusChangeListener);
            }
            ClientSingleton.toLog(TAG, "AUDIOFOCUS onStopService audioManager abandon audioFocusResult =" + audioFocusResult);
        }
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.setCallback(null);
            mediaSession.setMediaButtonReceiver(null);
            mediaSession.release();
        }
        if (isForegroundStarted) {
            stopForeground(true);
            isForegroundStarted = false;
        }
        // stopSelf only asks for the stop, so the steps below still run in this call.
        stopSelf();
        if (timer != null) {
            ClientSingleton.toLog(TAG, "AUDIOFOCUS onStopService: service stop timer");
            timer.cancel();
            timer.purge();
            timer = null;
            // The same id is used by releaseOnNullLine for its base foreground notification.
            NotificationManagerCompat.from(this).cancel(-1342177281);
        }
        // The mode is reset through the application context's AudioManager, then logged along with
        // microphone mute and speakerphone state.
        AudioManager manager = (AudioManager) ClientSingleton.getClassSingleton().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        manager.setMode(AudioManager.MODE_NORMAL);
        ClientSingleton.toLog(TAG, "AUDIOFOCUS onStopService: service stopped\n" +
                "audioManager.getMode() " + manager.getMode() + "\n" +
                "audioManager.isMicrophoneMute() " + manager.isMicrophoneMute() + "\n" +
                "audioManager.isSpeakerphoneOn() " + manager.isSpeakerphoneOn());
    }

    private final BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            }
        }
    };

    // A new binder for each bind, each referring to this same service and session.
    @Override
    public IBinder onBind(Intent intent) {
        return new ButtonHandlerBinder();
    }

    // Central handler for a state change on one line, where a null line means releaseOnNullLine.
    // It first makes sure of the foreground: the first line seen starts it using that line's hash
    // as the id. Later calls repaint the foreground line's notification, except for the mute,
    // speaker and disconnect states. The state then picks extra work. Most states end by
    // forwarding state and line to notifyAudioCallInterface, but mute, speaker and a disconnect
    // that leaves an active line return before that.
    public void refreshNotificationAndForegroundStatus(String state, final LineInfo lineInfo) {
        if (lineInfo == null) {
            releaseOnNullLine();
            return;
        }
        ClientSingleton.toLog(TAG, "AUDIOFOCUS refreshNotificationAndForegroundStatus state=" + state + " foregroundLine=" + foregroundLine +
                "\n" + "ClientSingleton.getClassSingleton().getActiveLine()=" + ClientSingleton.getClassSingleton().getActiveLine() +
                " ClientSingleton.getClassSingleton().getWorkingLines()=" + ClientSingleton.getClassSingleton().getWorkingLines() +
                "\n" + "lineInfo=" + lineInfo + " lineInfo=" + lineInfo.getName() + " lineInfo.getContacts()=" + lineInfo.getContacts());
        if (foregroundLine == null) {
            ClientSingleton.toLog(TAG, "\n Foreground.currentResumedActivity=" + Foreground.currentResumedActivity + "\n Foreground.isDeviceLockedAndSecure=" + ClientSingleton.getClassSingleton().isDeviceLockedAndSecure() + "\n ClientSingleton.isDeviceInBackground=" + ClientSingleton.getClassSingleton().isDeviceInBackground());
            foregroundLine = lineInfo;
            // On API 29+ with a locked secure device or no resumed activity, the full foreground
            // notification is used. Otherwise, on both sides of the isMiui check, the full one is
            // used when no activity is resumed and the repainted one when an activity is resumed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && (ClientSingleton.getClassSingleton().isDeviceLockedAndSecure() || Foreground.currentResumedActivity == null)) {
                startForeground(foregroundLine.hashCode(), CallNotification.foregroundNotification(foregroundLine));
            } else {
                if (BatteryOptimization.isMiui(ClientSingleton.getClassSingleton().getApplicationContext())) {
                    if (Foreground.currentResumedActivity == null) {
                        startForeground(foregroundLine.hashCode(), CallNotification.foregroundNotification(foregroundLine));
                    } else {
                        startForeground(foregroundLine.hashCode(), CallNotification.repaintForegroundNotification(foregroundLine));
                    }
                } else {
                    if (Foreground.currentResumedActivity == null) {
                        startForeground(foregroundLine.hashCode(), CallNotification.foregroundNotification(foregroundLine));
                    } else {
                        startForeground(foregroundLine.hashCode(), CallNotification.repaintForegroundNotification(foregroundLine));
                    }
                }
            }
            isForegroundStarted = true;
            ClientSingleton.getClassSingleton().getContextWithUpp();
        } else {
            // These three states skip the repaint here. Mute repaints after its toggle below,
            // disconnect cancels or replaces notifications itself, and speaker gets no repaint.
            if (!CallConstants.GOT_MUTING_CALL.equals(state) && !CallConstants.GOT_SPEAKER_CALL.equals(state) && !CallConstants.GOT_DISCONNECT_CALL.equals(state)) {
                NotificationManagerCompat.from(this).notify(foregroundLine.hashCode(), CallNotification.repaintForegroundNotification(foregroundLine));
            }
        }
        // An incoming call asks for the call screen, and its state is still forwarded at the end.
        if (CallConstants.GOT_INCOMING_CALL.equals(state)) {
            ClientSingleton.getClassSingleton().notifyAudioCallInterface(CallConstants.GOT_SHOW_SCREEN, lineInfo);
        } else {
            if (CallConstants.GOT_OUTGOING_CALL.equals(state) || CallConstants.GOT_ON_HOLD.equals(state)) {
                // nothing
            } else {
                // On connect or video, the ringtone stops and the call screen is requested. If no
                // activity is resumed, the app's launch intent is started with REORDER_TO_FRONT
                // and with NEW_TASK, which a start from a non-activity context requires.
                if (CallConstants.GOT_CONNECT_CALL.equals(state) || CallConstants.GOT_VIDEO_CALL.equals(state)) {
                    ClientSingleton.getClassSingleton().stopRingtone();
                    ClientSingleton.getClassSingleton().notifyAudioCallInterface(CallConstants.GOT_SHOW_SCREEN, lineInfo);
                    if (Foreground.currentResumedActivity == null) {
                        ClientSingleton.toLog(TAG, "AUDIOFOCUS refreshNotificationAndForegroundStatus try to start");
                        Intent launchIntent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
                        launchIntent.setPackage(null);
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                        getApplicationContext().startActivity(launchIntent);
                    }
                } else {
                    if (CallConstants.GOT_ON_CONFERENCE.equals(state)) {
                    } else {
                        if (CallConstants.GOT_MUTING_CALL.equals(state)) {
                            // Toggles mute against its current value, so two GOT_MUTING_CALL
                            // states in a row restore the original setting. It returns without
                            // forwarding the state.
                            ClientSingleton.getClassSingleton().setMicrophoneMute(!ClientSingleton.getClassSingleton().isMicrophoneMute());
                            NotificationManagerCompat.from(this).notify(foregroundLine.hashCode(), CallNotification.repaintForegroundNotification(foregroundLine));
                            return;
                        } else {
                            if (CallConstants.GOT_SPEAKER_CALL.equals(state)) {
                                // Toggles the speakerphone the same way and returns with no
                                // repaint and no forward.
                                ClientSingleton.getClassSingleton().setSpeakerphoneOn(!ClientSingleton.getClassSingleton().isSpeakerphoneOn());
                                return;
                            } else if (CallConstants.GOT_DISCONNECT_CALL.equals(state)) {
                                // Another line stays active. A disconnected line that is not the
                                // foreground line only loses its own notification. If it was the
                                // foreground line, the foreground stops and, 200 ms later, the
                                // active line becomes foregroundLine under its own id. Example:
                                // with A in the foreground and B waiting, A disconnects,
                                // stopForeground(true) removes A's notification, and 200 ms later
                                // B's hash becomes the foreground id.
                                if (ClientSingleton.getClassSingleton().getActiveLine().isPresent()) {
                                    if (foregroundLine.hashCode() != lineInfo.hashCode()) {
                                        NotificationManagerCompat.from(this).cancel(lineInfo.hashCode());
                                    } else {
                                        stopForeground(true);
                                        isForegroundStarted = false;
                                        // A local timer, separate from the timer field. It runs
                                        // once and then cancels and purges itself.
                                        Timer timer = new Timer();
                                        timer.schedule(new TimerTask() {
                                            @Override
                                            public void run() {
                                                ClientSingleton.getClassSingleton().getActiveLine().ifPresent(foregroundLine -> {
                                                    MediaSessionService.this.foregroundLine = foregroundLine;
                                                    MediaSessionService.this.startForeground(foregroundLine.hashCode(), CallNotification.repaintForegroundNotification(MediaSessionService.this.foregroundLine));
                                                    isForegroundStarted = true;
                                                });
                                                cancel();
                                                timer.cancel();
                                                timer.purge();
                                            }
                                        }, 200);
                                    }
                                    // The ended line is reported as disconnected before the
                                    // surviving line is reported as connected.
                                    ClientSingleton.getClassSingleton().notifyAudioCallInterface(CallConstants.GOT_DISCONNECT_CALL, lineInfo);
                                    // the line that is still active is reported as connected
                                    ClientSingleton.getClassSingleton().getActiveLine().ifPresent(newLineInfo -> {
                                        ClientSingleton.getClassSingleton().notifyAudioCallInterface(CallConstants.GOT_CONNECT_CALL, newLineInfo);
                                    });
                                    return;
                                } else {
                                    // No line is left. The foreground line's notification is
                                    // cancelled, and foregroundLine is reset so the next line
                                    // restarts the foreground. The session release is requested
                                    // and the line disconnected, and the state is still forwarded
                                    // below.
                                    NotificationManagerCompat.from(this).cancel(foregroundLine.hashCode());
                                    foregroundLine = null;
                                    ClientSingleton.getClassSingleton().releaseMediaSession();
                                    ClientSingleton.getClassSingleton().disconnectCall(lineInfo);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached by the incoming, outgoing, hold, connect, video and conference states, by a
        // disconnect with no line left, and by any other state string.
        ClientSingleton.getClassSingleton().notifyAudioCallInterface(state, lineInfo);
    }

    // Uses the active line, not foregroundLine. The id is the line's hash, so this replaces the
    // foreground notification only when the active line is the foreground line, and otherwise
    // posts under the active line's own id. With no active line it does nothing.
    public void repaintIncallNotification() {
        ClientSingleton.getClassSingleton().getActiveLine().ifPresent(foregroundLine -> NotificationManagerCompat.from(this).notify(foregroundLine.hashCode(), CallNotification.repaintForegroundNotification(foregroundLine)));
    }

    private boolean isAppBackground() {
        return !ClientSingleton.getClassSingleton().isActivityLoaded() || ClientSingleton.getClassSingleton().isDeviceLockedAndSecure() || ClientSingleton.getClassSingleton().isDeviceInBackground() || ClientSingleton.getClassSingleton().isAppInBackground();
    }

    // Posts a base foreground notification at once, so the service stays in the foreground while
    // it waits. After 700 ms, ClientSingleton is asked to release the media session and that
    // notification is cancelled. A second call within the 700 ms cancels the pending timer and
    // starts the wait again.
    private void releaseOnNullLine() {
        ClientSingleton.toLog(TAG, "AUDIOFOCUS onStartCommand releaseOnNullLine");
        startForeground(-1342177281, NotificationsUtils.getBaseNotification());
        // Any earlier release timer is cancelled before the timer field is overwritten, so
        // onStopService only needs to cancel the most recent one.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // The task cancels through this captured copy, not the field, because by then the field
        // may hold a newer timer or be null after onStopService.
        final Timer releaseTimer = timer;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    ClientSingleton.getClassSingleton().releaseMediaSession();
                    NotificationManager notificationManager = (NotificationManager) ClientSingleton.getClassSingleton().getSystemService(Service.NOTIFICATION_SERVICE);
                    notificationManager.cancel(-1342177281);
                    ClientSingleton.toLog(TAG, "AUDIOFOCUS releaseOnNullLine FOREGROUND_NOTIFICATION_ID canceled");
                    cancel();
                    releaseTimer.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 700);
    }

}
