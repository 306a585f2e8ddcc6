/*
 * Starts and stops on-device speech recognition with one lazily created SpeechRecognizer and one
 * intent. startSpeechRecognition builds both on first use from the application context and the
 * default locale. It then posts startListening to the UI thread through the current activity, and
 * stopSpeechRecognition posts stopListening the same way. destroy detaches the listener and
 * releases the recognizer on the calling thread.
 */
package smile.android.api.audio.utils.speachrecogniser;

import android.content.Intent;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.Locale;

import smile.android.api.audio.recognition.SpeechRecognitionListener;
import smile.android.api.mainclasses.ClientSingleton;

public class rxSR {

    private SpeechRecognizer speech;
    private Intent recognizerIntent;

    /**
     * Each part is created only while its field is null, so repeated starts reuse the same
     * recognizer and the same intent extras.
     */
    private void initSpeechRecognition() {
        if( speech == null ) {
            speech = SpeechRecognizer.createSpeechRecognizer( ClientSingleton.getClassSingleton()
                    .getApplicationContext() );
            speech.setRecognitionListener( new SpeechRecognitionListener() );
        }
        if( recognizerIntent == null ) {
            recognizerIntent = new Intent( RecognizerIntent.ACTION_RECOGNIZE_SPEECH );
            recognizerIntent.putExtra( RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE,
                    Locale.getDefault() );
            recognizerIntent.putExtra( RecognizerIntent.EXTRA_CALLING_PACKAGE,
                    ClientSingleton.getClassSingleton().getApplicationContext().getPackageName() );
            recognizerIntent.putExtra( RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH );
            recognizerIntent.putExtra( RecognizerIntent.EXTRA_LANGUAGE,
                    Locale.getDefault().toLanguageTag() );
            recognizerIntent.putExtra( RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES,
                    Locale.getDefault() );
            recognizerIntent.putExtra( RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE,
                    Locale.getDefault() );
            // Asks for at least 3000 ms of speech input and treats 1000 ms of silence as a
            // possible end of input.
            recognizerIntent.putExtra( RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS,
                    3000 );
            recognizerIntent.putExtra(
                    RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS,
                    1000 );
        }
    }

    public void startSpeechRecognition() {
        initSpeechRecognition();
        if(speech != null){
            // runOnUiThread runs the lambda at once if the caller is already on the UI thread, and
            // otherwise queues it there.
            ClientSingleton.getClassSingleton().getActivity()
                    .runOnUiThread(()-> speech.startListening(recognizerIntent ) );
        }
    }

    public void stopSpeechRecognition() {
        if(speech != null){
            ClientSingleton.getClassSingleton().getActivity()
                    .runOnUiThread(()-> speech.stopListening( ) );
        }
    }

    /**
     * Clears the listener first, then cancels any pending recognition and releases the recognizer.
     * Unlike start and stop, this runs directly on the calling thread.
     */
    public void destroy(){
        if(speech != null){
            speech.setRecognitionListener(  null );
            speech.cancel();
            speech.destroy();
        }
    }

}
