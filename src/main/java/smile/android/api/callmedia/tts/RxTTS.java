/*
 * Speaks an incoming-call announcement and then starts the ringtone. speakTTSLineInfo builds the
 * text and creates the engine, which calls onInit; onInit picks a language and queues the speech
 * through speakTTS. When the utterance ends, onDone or onError runs startRingtone, which starts
 * the ringtone and releases the engine with disposeTTS. Both the speech and the ringtone run only
 * while the active line is in state 2.
 */
package smile.android.api.callmedia.tts;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Locale;
import java.util.UUID;

import smile.android.api.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.LineInfo;

public class RxTTS extends UtteranceProgressListener implements TextToSpeech.OnInitListener {

    volatile boolean disposed;

    private MediaPlayer mediaPlayer;
    private TextToSpeech textToSpeech;
    private Locale selectedLocale;
    private String text;

    public RxTTS(Locale locale) {
        selectedLocale = locale;
    }

    public void speakTTSLineInfo(LineInfo info) throws Exception {
        Context context = ClientSingleton.getClassSingleton().getApplicationContext();
        text = context.getString(R.string.call_incoming) + " " + info.toString();
        // The engine initializes asynchronously and calls onInit on this object, so text must
        // already be set here.
        textToSpeech = new TextToSpeech(ClientSingleton.getClassSingleton().getApplicationContext(), this);
    }

    public void disposeTTS() {
        if (textToSpeech != null) {
            // The listener is detached first so that stop and shutdown send no further progress
            // callbacks to this object.
            textToSpeech.setOnUtteranceProgressListener(null);
            textToSpeech.stop();
            textToSpeech.shutdown();
            textToSpeech = null;
        }
        disposed = true;
    }

    public boolean isDisposed() {
        return disposed;
    }

    @Override
    public void onInit(int state) {
        // The init status in state is only logged; the language result alone decides what follows.
        int result = textToSpeech.setLanguage(selectedLocale);
        ClientSingleton.toLog(getClass().getSimpleName(), "state=" + state + " selectedLocale=" + selectedLocale + " languageCode=" + result);

        // fall back to US English when the selected locale is not available
        if (result < TextToSpeech.LANG_AVAILABLE) {
            result = textToSpeech.setLanguage(Locale.US);
        }

        // LANG_AVAILABLE is 0, and failures such as missing data or an unsupported language are
        // negative. If US English also fails, onDone is called directly so the ringtone still
        // starts without speech.
        if (result < TextToSpeech.LANG_AVAILABLE) {
            onDone("");
        } else {
            textToSpeech.setPitch(1.0f);
            textToSpeech.setSpeechRate(1.0f);
            textToSpeech.setOnUtteranceProgressListener(this);
            speakTTS();
        }
    }

    @Override
    public void onStart(String utteranceId) {

    }

    @Override
    public void onDone(String utteranceId) {
        ClientSingleton.toLog(getClass().getSimpleName(), "onDone");
        startRingtone();
    }

    private void startRingtone() {
        // With no active line, or one not in state 2, nothing happens here and disposeTTS is not
        // called.
        ClientSingleton.getClassSingleton().getActiveLine().ifPresent(info -> {
            if (info.getState() != 2)
                return;

            if (!ClientSingleton.getClassSingleton().isBluetoothDeviceConnected())
                ClientSingleton.getClassSingleton().setSpeakerphoneOn(false);

            // This runs 200 ms later on the main thread, after the speakerphone has been switched
            // off, whatever thread delivered the utterance callback.
            new Handler(ClientSingleton.getClassSingleton().getApplicationContext().getMainLooper()).postDelayed(() -> {
                ClientSingleton.getClassSingleton().startRingtone();
                disposeTTS();
            }, 200);
        });
    }

    @Override
    public void onError(String utteranceId) {
        ClientSingleton.toLog(getClass().getSimpleName(), "onError " + utteranceId);
        startRingtone();
    }

    private void speakTTS() {
        ClientSingleton.toLog(getClass().getSimpleName(), "speakTTS");
        ClientSingleton.getClassSingleton().getActiveLine().ifPresent(info -> {
            if (info.getState() != 2)
                return;

            if (!ClientSingleton.getClassSingleton().isBluetoothDeviceConnected())
                ClientSingleton.getClassSingleton().setSpeakerphoneOn(true);

            new Handler(ClientSingleton.getClassSingleton().getApplicationContext().getMainLooper()).postDelayed(() -> {
                Bundle params = new Bundle();
                // The bundle carries the class name as the utterance id, while speak also gets a
                // fresh UUID from uniqueId as its utteranceId argument.
                params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, this.getClass().getSimpleName());
                textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, params, uniqueId());
            }, 200);
        });
    }

    private String uniqueId() {
        return UUID.randomUUID().toString();
    }

}
