/*
 * Plays the alert for an incoming call and stops it again. start picks one path from the Android
 * version, the external-call state, the singleton's call and distance state, the ringer mode and
 * the app settings: a repeating in-app tone, an alarm-usage ringtone, a system ringtone, a looping
 * MediaPlayer, and a vibration loop on a pool thread. Every sound path gets its source from
 * getRingtoneUri. stop clears the shared flags that the tone and vibration loops poll, then stops
 * and clears each player. The class also has one-shot notification sound and vibration helpers,
 * and it can register a sound file in MediaStore as the default ringtone or notification.
 */
package smile.android.api.callmedia.ringtone;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import smile.android.api.audio.call.connectionservice.PhoneCallReceiver;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.Constants;
import smile.android.api.client.Foreground;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.threadpool.ThreadPoolManager;

public class RingtoneService {

    /**
     * Created only on the Bluetooth path by playRingtoneWithMediaPlayer; closeMediaPlayer stops
     * it, releases it and sets it back to null.
     */
    private MediaPlayer mediaPlayer;

    /**
     * System ringtone used on the non-Bluetooth path; stop stops it and clears it.
     */
    private Ringtone ringtone;

    /**
     * Vibrator kept from startVibro so that stop can cancel a vibration that is still running.
     */
    private Vibrator v = null;

    /**
     * Guard that lets playByRingtone start sound at most once until stop resets it.
     */
    public boolean ringing = false;

    /**
     * Guard for startVibro and exit condition for its pool-thread loop; stop clears it so the loop
     * ends after its current cycle.
     */
    public boolean vibroOn = false;

    /**
     * Written by stop and polled by the playTone loop, which may run on another thread; volatile
     * makes the write visible to that loop.
     */
    private volatile boolean ringingTone = false;

    /**
     * Set on every start; when true, sound goes through a MediaPlayer on the music stream instead
     * of a Ringtone on the ring stream.
     */
    private boolean throwBluetooth = false;


    /**
     * Alarm-usage ringtone for an external GSM call; while it is non-null, playAlarm does nothing,
     * until stop clears it.
     */
    private Ringtone incomingCallRingtone;

    /**
     * Checks its cases in order and acts on the first that matches. Before API 26 with an external
     * GSM call, it plays the alarm. If the singleton has a first-line call, it plays the repeating
     * tone. If the phone is silent and vibration is off, it does nothing. Otherwise it rings
     * unless silent and vibrates if that is enabled. Example: ringer in vibrate mode with
     * systemnotify on gives isSilentMode true and isVibrate true, so there is no sound but
     * vibration starts.
     */
    public void start(boolean throwBluetooth) {
        this.throwBluetooth = throwBluetooth;
        printStates();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && PhoneCallReceiver.CALL_TYPE == Constants.GSM_PHONE_STATE.HAS_EXTERNAL_CALL) {
            haveIncomingCall();
        } else {
            if (ClientSingleton.getClassSingleton().isHaveFirstLineCall()) {
                // playTone does not return until stop clears ringingTone, so this call blocks the
                // thread that called start.
                playTone();
            } else {
                if (isSilentMode() && !isVibrate()) {
                    return;
                }

                if (!isSilentMode()) {
                    try {
                        playByRingtone();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (isVibrate()) {
                    // Vibration is skipped while the singleton reports isShortDistance as true.
                    if (!(ClientSingleton.getClassSingleton().isShortDistance())) {
                        try {
                            startVibro();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }


    /**
     * Public entry to the alarm-usage playback for an external GSM call.
     */
    public void haveIncomingCall() {
        playAlarm();
    }

    /**
     * Plays the ringtone with alarm usage attributes; the volume is lowered to 0.2 only on API 28
     * and up, where Ringtone.setVolume exists.
     */
    private void playAlarm() {
        if (incomingCallRingtone != null) return;
        Uri setUri = getRingtoneUri();
        incomingCallRingtone = RingtoneManager.getRingtone(ClientSingleton.getClassSingleton().getApplicationContext(), setUri);
        if (incomingCallRingtone != null) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            incomingCallRingtone.setAudioAttributes(audioAttributes);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                incomingCallRingtone.setVolume(0.2f);
            }
            incomingCallRingtone.play();
        }
    }

    // Repeats the confirmation tone every few seconds until stopped.
    private void playTone() {
        ringingTone = true;
        // counter starts at 6 so the first tone plays at once. After that, six 500 ms sleeps bring
        // it back to 6, giving about 3 s between tones. A stop is noticed within one sleep.
        int counter = 6;

        for (; ringingTone; ) {
            if (counter == 6) {
                counter = 0;
                ClientSingleton.getClassSingleton().getClientConnector().playTone("Confirmation");
                // continue skips the sleep so the loop checks ringingTone right after each tone.
                continue;
            }

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {

            }
            counter++;
        }
    }

    /**
     * Sends an external GSM call to the alarm. On the Bluetooth path it plays through a
     * MediaPlayer with the resumed activity's volume keys bound to music. Otherwise it plays the
     * system ringtone with the volume keys bound to the ring stream.
     */
    private void playByRingtone() throws Exception {
        if (ringing) return;
        ringing = true;
        if (PhoneCallReceiver.CALL_TYPE == Constants.GSM_PHONE_STATE.HAS_EXTERNAL_CALL) {
            playAlarm();
            return;
        }
        if (throwBluetooth) {
            if (Foreground.currentResumedActivity != null) {
                Foreground.currentResumedActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            }
            playRingtoneWithMediaPlayer();
        } else {
            if (Foreground.currentResumedActivity != null) {
                Foreground.currentResumedActivity.setVolumeControlStream(AudioManager.STREAM_RING);
            }

            Uri setUri = getRingtoneUri();
            ringtone = RingtoneManager.getRingtone(ClientSingleton.getClassSingleton().getApplicationContext(), setUri);
            ClientSingleton.toLog("RingTone", "ringtone=" + ringtone);
            if (ringtone != null) {
                ClientSingleton.toLog("RingTone", "ringtone.isPlaying()=" + ringtone.isPlaying());
                // A ringtone that is already playing is stopped and started again so that it plays
                // from the beginning.
                if (!ringtone.isPlaying()) {
                    ringtone.play();
                } else {
                    ringtone.stop();
                    ringtone.play();
                }
            }
        }
    }

    /**
     * Runs at most once until stop. vibrate(500) returns at once, so each 1000 ms cycle of the
     * loop is about 500 ms of vibration and 500 ms of pause.
     */
    private void startVibro() throws Exception {
        if (vibroOn) return;
        vibroOn = true;
        v = (Vibrator) ClientSingleton.getClassSingleton().getSystemService(Context.VIBRATOR_SERVICE);
        ClientSingleton.toLog("RingTone", "startVibro Vibrator=" + v);

        if (v != null) {
            if (v.hasVibrator()) {
                ThreadPoolManager.getInstance().execute(() -> {
                    while (true) {
                        try {
                            v.vibrate(500);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                        }

                        // The flag is checked after the sleep, so the loop may run for up to a
                        // second after stop; stop also cancels the vibrator directly.
                        if (!vibroOn) break;
                    }
                });
            }
        }
    }

    /**
     * Clears the flags first so the tone and vibration loops exit, then stops each player in its
     * own try block, so one failure does not skip the others. Every player is null-checked, so
     * calling stop when nothing is playing does nothing.
     */
    public void stop() {
        ringingTone = false;
        ringing = false;
        vibroOn = false;
        try {
            if (ringtone != null) {
                ringtone.stop();
                ringtone = null;
            }
        } catch (Exception ignore) {
        }

        closeMediaPlayer();
        try {
            if (v != null) {
                v.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try{
            if (incomingCallRingtone != null){
                incomingCallRingtone.stop();
                incomingCallRingtone = null;
            }
        } catch (Exception ignore){

        }
    }

    /**
     * Stops and releases the player, then sets it to null so later calls do nothing. Both stop and
     * the failure paths of playRingtoneWithMediaPlayer call it.
     */
    private void closeMediaPlayer() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false during an external GSM call. With systemnotify off it uses the app setting
     * keyCallVibro. Otherwise it follows the ringer mode: normal and vibrate give true, and silent
     * or any other mode gives false. This means a phone in normal mode both rings and vibrates.
     */
    private boolean isVibrate() {
        if (PhoneCallReceiver.CALL_TYPE == Constants.GSM_PHONE_STATE.HAS_EXTERNAL_CALL) return false;
        boolean vibrate = false;
        if (!ClientSingleton.getClassSingleton().getBooleanProperty("systemnotify")) {
            vibrate = ClientSettings.getBoolean("keyCallVibro");
            ClientSingleton.toLog("RingTone", "ClientSettings.keyNotifyVibro=" + vibrate);
        } else {
            AudioManager audioManager = (AudioManager) ClientSingleton.getClassSingleton().getSystemService(Context.AUDIO_SERVICE);
            ClientSingleton.toLog("RingTone", "audioManager.getRingerMode()=" + audioManager.getRingerMode());
            switch (audioManager.getRingerMode()) {
                case AudioManager.RINGER_MODE_NORMAL:
                    vibrate = true;
                    break;
                case AudioManager.RINGER_MODE_SILENT:
                    vibrate = false;
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    vibrate = true;
                    break;
            }
        }
        return vibrate;
    }

    /**
     * Uses the saved app ringtone when one exists and systemnotify is off. Otherwise it tries the
     * system default URI, then the actual default ringtone, then RingtoneManager's default, taking
     * each only if the one before is null.
     */
    public Uri getRingtoneUri() {

        String savedRingtone = ClientSettings.getString("keyNotifyRingtone");
        Uri uri = null;
        if ((savedRingtone != null) && !ClientSingleton.getClassSingleton().getBooleanProperty("systemnotify")) {
            uri = Uri.parse(savedRingtone);
        } else {
            try {
                uri = Settings.System.DEFAULT_RINGTONE_URI;
                ClientSingleton.toLog("RingTone", "DEFAULT_RINGTONE_URI=" + uri);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (uri == null) {
                uri = RingtoneManager.getActualDefaultRingtoneUri(ClientSingleton.getClassSingleton().getApplicationContext(), RingtoneManager.TYPE_RINGTONE);

                ClientSingleton.toLog("RingTone", "acturi=" + uri);
            }
            if (uri == null) {
                uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            }
        }
        return uri;
    }

    /**
     * Vibrate mode counts as silent here, because this check only decides whether sound is played.
     */
    private boolean isSilentMode() {
        AudioManager audioManager = (AudioManager) ClientSingleton.getClassSingleton().getSystemService(Context.AUDIO_SERVICE);

        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_NORMAL:
                return false;
            case AudioManager.RINGER_MODE_SILENT:
                return true;
            case AudioManager.RINGER_MODE_VIBRATE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Plays the default notification sound once on the notification stream, only in normal ringer
     * mode. The Ringtone is not kept, so stop cannot cut it short.
     */
    public void singleTone() {
        if (isSilentMode()) return;
        AudioManager audioManager = (AudioManager) ClientSingleton.getClassSingleton().getSystemService(Context.AUDIO_SERVICE);

        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                return;
            case AudioManager.RINGER_MODE_VIBRATE:
                return;
            case AudioManager.RINGER_MODE_NORMAL:
                break;
        }

        try {

            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(ClientSingleton.getClassSingleton().getApplicationContext(), notification);
            r.setStreamType(AudioManager.STREAM_NOTIFICATION);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives two 300 ms pulses about 500 ms apart on a pool thread and then cancels. It does not
     * use vibroOn, so stop does not affect it.
     */
    public void singleVibro() {
        ThreadPoolManager.getInstance().execute(() -> {
            Vibrator vb = (Vibrator) ClientSingleton.getClassSingleton().getSystemService(Context.VIBRATOR_SERVICE);
            if (vb != null) {
                if (vb.hasVibrator()) {

                    for (int i = 0; i < 2; i++) {
                        try {
                            vb.vibrate(300);
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException ignored) {

                        }
                    }
                    vb.cancel();
                }
            }
        });
    }

    /**
     * Takes its source from getRingtoneUri and falls back to the bundled asset ringin.wav if that
     * throws IOException. On any other failure, or if preparing fails, it releases the player and
     * returns without sound. The completion listener restarts playback, which makes the sound
     * loop.
     */
    private void playRingtoneWithMediaPlayer() {
        Uri uri = getRingtoneUri();
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(ClientSingleton.getClassSingleton().getApplicationContext(), uri);
        } catch (IOException e) {
            AssetFileDescriptor descriptor;

            try {
                descriptor = ClientSingleton.getClassSingleton().getApplicationContext().getAssets().openFd("ringin.wav");
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } catch (IOException e2) {
                e2.printStackTrace();
                closeMediaPlayer();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            closeMediaPlayer();
            return;
        }

        // Uses the music stream, matching the volume-key binding that playByRingtone sets for the
        // Bluetooth path.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(mediaPlayer1 -> {
            if (mediaPlayer1 == null) {
                return;
            }
            mediaPlayer1.start();
        });
        try {
            mediaPlayer.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            closeMediaPlayer();
            return;
        }
        mediaPlayer.setOnSeekCompleteListener(mediaPlayer12 -> {
            mediaPlayer12.stop();
            mediaPlayer12.start();
        });

        AudioManager musicAudioManager = (AudioManager) ClientSingleton.getClassSingleton().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // The cast to float comes before the division so the ratio is not truncated to 0. Example:
        // music volume 6 of a maximum of 15 gives 0.4 on both channels.
        float volume = (float) musicAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / musicAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        mediaPlayer.setVolume(volume, volume);
        mediaPlayer.start();
    }

    /**
     * Logs the flags and singleton state that start uses to choose its path.
     */
    private void printStates() {
        ClientSingleton.toLog("RingtoneService", "isSilentMode() =" + isSilentMode()
                + " isVibrate()=" + isVibrate()
                +
                "\nringing=" + ringing + " vibroOn=" + vibroOn + " throwBluetooth=" + throwBluetooth
                + "\nClientSingleton.getClassSingleton().isHavePhoneCall()=" + PhoneCallReceiver.TELE_PHONE_STATE
                + "\nClientSingleton.getClassSingleton().isHaveFirstLineCall()=" + ClientSingleton.getClassSingleton().isHaveFirstLineCall()
                + "\nClientSingleton.getClassSingleton().isShortDistance() =" + ClientSingleton.getClassSingleton().isShortDistance()
        );
    }

    /**
     * Plays the call-waiting tone on the alarm stream at volume 80. It holds this object's
     * monitor, sets the state to ON and then waits; wait releases the monitor so that stopTone can
     * enter and notify. The calling thread stays blocked until that happens, and the finally block
     * releases the generator on every exit.
     */
    private void playToneGeneratorTone() {
        ToneGenerator tune = null;

        try {
            try {
                tune = new ToneGenerator(AudioManager.STREAM_ALARM, 80);
            } catch (RuntimeException e) {
                Log.w(getClass().getSimpleName(), "Failed to create ToneGenerator.", e);
                return;
            }
            Log.i(this.getClass().getSimpleName(), "playToneGeneratorTone: toneType=" + 22);
            synchronized (this) {
                if (mState == STATE_OFF) {
                    mState = STATE_ON;
                    tune.startTone(ToneGenerator.TONE_SUP_CALL_WAITING);
                    try {
                        Log.v(getClass().getSimpleName(), "Starting tone...waiting for %d ms." + (Integer.MAX_VALUE - TIMEOUT_BUFFER_MILLIS) + TIMEOUT_BUFFER_MILLIS);
                        // Blocks until stopTone() notifies.
                        wait(Integer.MAX_VALUE);
                    } catch (InterruptedException e2) {
                        Log.w(getClass().getSimpleName(), "wait interrupted", e2);
                    }
                }
            }
            mState = STATE_OFF;
        } finally {
            if (tune != null) {
                tune.release();
            }
        }
    }

    /**
     * Wakes the waiting player only when the tone is on, then marks the state off so that a later
     * playToneGeneratorTone can start again.
     */
    private void stopTone() {
        synchronized (this) {
            if (mState == STATE_ON) {
                Log.d(getClass().getSimpleName(), "Stopping the tone ");
                notify();
            }
            mState = STATE_OFF;
        }
    }

    private static final int STATE_OFF = 0;

    private static final int STATE_ON = 1;

    private static final int STATE_STOPPED = 2;

    private static final int TIMEOUT_BUFFER_MILLIS = 20;

    /**
     * Read and written inside the synchronized blocks of playToneGeneratorTone and stopTone.
     */
    private int mState = STATE_OFF;

    /**
     * Builds a MediaStore row flagged as a ringtone or a notification, depending on settings_type,
     * then sets the new URI as the system default for that type. On API 29 and up it inserts into
     * external audio and copies the file's bytes through the resolver's stream. Earlier versions
     * point the DATA column at the file path instead.
     */
    private boolean SetAsRingtoneOrNotification(File rawSoundFile, int settings_type) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, rawSoundFile.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        if (RingtoneManager.TYPE_RINGTONE == settings_type) {
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        } else if (RingtoneManager.TYPE_NOTIFICATION == settings_type) {
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri uri_dest_media = ClientSingleton.getClassSingleton().getApplicationContext().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

            try (OutputStream os = ClientSingleton.getClassSingleton().getApplicationContext().getContentResolver().openOutputStream(uri_dest_media)) {
                // The buffer holds the whole file at once, so the file's length has to fit in an
                // int.
                byte[] buffer = new byte[(int) rawSoundFile.length()];
                try (BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(rawSoundFile))) {
                    bufferedInputStream.read(buffer, 0, buffer.length); // read the soundFile
                    bufferedInputStream.close();

                    os.write(buffer);

                    os.close();
                    os.flush();
                } catch (IOException ignore) {
                    return false;
                }
            } catch (Exception ex) {
                return false;
            }

            RingtoneManager.setActualDefaultRingtoneUri(ClientSingleton.getClassSingleton().getApplicationContext(), settings_type, uri_dest_media);
            return true;
        } else {
            values.put(MediaStore.MediaColumns.DATA, rawSoundFile.getAbsolutePath());
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(rawSoundFile.getAbsolutePath());
            ContentResolver contentResolver = ClientSingleton.getClassSingleton().getApplicationContext().getContentResolver();
            // Deleting any existing row for the same path before inserting keeps repeated calls
            // from leaving duplicate rows.
            contentResolver.delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{rawSoundFile.getAbsolutePath()});
            Uri newUri = ClientSingleton.getClassSingleton().getApplicationContext().getContentResolver().insert(uri, values);
            RingtoneManager.setActualDefaultRingtoneUri(ClientSingleton.getClassSingleton().getApplicationContext(), settings_type, newUri);
        }

        return true;
    }
}
