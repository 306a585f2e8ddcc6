package smile.android.api.audio.recognition;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.util.Log;

import java.util.ArrayList;

/**
 * Listener of the SpeechRecognizer that SpeechRecognitionUtils drives. It writes the
 * recognizer's progress and the best recognised text to the log.
 */
public class SpeechRecognitionListener implements RecognitionListener {

    private static final String TAG = "SpeechRecognition";

    @Override
    public void onReadyForSpeech(Bundle params) {
        Log.d(TAG, "onReadyForSpeech");
    }

    @Override
    public void onBeginningOfSpeech() {
        Log.d(TAG, "onBeginningOfSpeech");
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
        Log.d(TAG, "onEndOfSpeech");
    }

    @Override
    public void onError(int error) {
        Log.d(TAG, "onError " + error);
    }

    @Override
    public void onResults(Bundle results) {
        Log.d(TAG, "onResults " + getBestMatch(results));
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        Log.d(TAG, "onPartialResults " + getBestMatch(partialResults));
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }

    /**
     * The recognizer puts its candidates in order of confidence, so the first one is the best;
     * null when there is none.
     */
    private static String getBestMatch(Bundle results) {
        ArrayList<String> matches = results == null ? null
                : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        return matches == null || matches.isEmpty() ? null : matches.get(0);
    }
}
