/*
 * Runs on-device speech recognition through Android's SpeechRecognizer, and every recognizer call
 * goes through a Handler bound to the application's main looper. The constructor posts an INIT
 * message. INIT creates the recognizer, attaches a SpeechRecognitionListener, builds the
 * recognition intent from the default locale and starts listening at once. Later START and STOP
 * messages reuse that recognizer and intent. Separately, callSpeechRecognizer launches the system
 * recognition activity with English settings and request code REQUEST_SPEECH_RECOGNIZER.
 */
package smile.android.api.audio.recognition;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.Locale;

import smile.android.api.mainclasses.ClientSingleton;

public class SpeechRecognitionUtils {

    /**
     * Request code passed to startActivityForResult, so the calling activity can tell this result
     * apart in onActivityResult.
     */
    public final static int REQUEST_SPEECH_RECOGNIZER = 1121;

    private Intent recognizerIntent;
    private SpeechRecognizer speech;

    /**
     * These values travel in Message.arg1 and tell RefreshHandlerCallback which operation to run.
     */
    private final int INIT=0;
    private final int START=1;
    private final int STOP=2;
    /**
     * The handler is built on the main looper, so every SpeechRecognizer call it makes runs on the
     * main thread, whichever thread posted the message.
     */
    private Handler mServiceHandler;


    public SpeechRecognitionUtils() {
        mServiceHandler = new Handler(ClientSingleton.getClassSingleton().getApplicationContext()
                .getMainLooper(), new RefreshHandlerCallback() );
        // INIT is queued rather than run inline, so the recognizer does not exist yet when the
        // constructor returns. It appears only once the main looper processes this message.
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1=INIT;
        mServiceHandler.sendMessage(msg);
    }


    public void startSpeechRecognition() {
        // speech is assigned only inside the INIT handler, so a call made before INIT has been
        // processed posts nothing and is dropped.
        if(speech != null){
            Message msg = mServiceHandler.obtainMessage();
            msg.arg1=START;
            mServiceHandler.sendMessage(msg);
        }
    }

    public void stopSpeechRecognition() {
        // Same guard as startSpeechRecognition: nothing is posted until INIT has created the
        // recognizer.
        if(speech != null){
            Message msg = mServiceHandler.obtainMessage();
            msg.arg1=STOP;
            mServiceHandler.sendMessage(msg);
        }
    }

    /**
     * Dispatches on msg.arg1; returning true tells the Handler that the message was consumed.
     */
    class RefreshHandlerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            // START resumes listening with the intent built by INIT
            switch (msg.arg1){
                case START:{
                    speech.startListening( recognizerIntent );
                }break;
                case STOP:{
                    // Stops audio capture, cancels any pending result and then releases the
                    // recognizer's resources, in that order.
                    speech.stopListening();
                    speech.cancel();
                    speech.destroy();
                }break;
                case INIT:{
                    // A recognizer that already exists is reused, but the listener is always
                    // replaced and the intent is always rebuilt.
                    if( speech == null ) {
                        speech = SpeechRecognizer.createSpeechRecognizer( ClientSingleton.getClassSingleton()
                                .getApplicationContext() );
                    }
                    speech.setRecognitionListener( new SpeechRecognitionListener() );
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
                    // Asks the recognizer to listen for at least 3000 ms and to treat 1000 ms of
                    // silence as a possible end of the utterance.
                    recognizerIntent.putExtra( RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 3000 );
                    recognizerIntent.putExtra( RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 1000 );
                    // INIT also starts listening, so constructing the object begins recognition
                    // without a separate START.
                    speech.startListening( recognizerIntent );
                }break;
            }

            return true;
        }
    }

    /**
     * Builds a free-form, English-only recognition intent and hands it to the activity. The
     * activity receives the outcome in onActivityResult under REQUEST_SPEECH_RECOGNIZER.
     */
    public void callSpeechRecognizer(Activity activity) {
        SpeechRecognizer mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer( activity );
        mSpeechRecognizer.setRecognitionListener( new SpeechRecognitionListener() );

        Intent intent = new Intent( RecognizerIntent.ACTION_RECOGNIZE_SPEECH );
        intent.putExtra( RecognizerIntent.EXTRA_CALLING_PACKAGE, activity.getPackageName() );
        intent.putExtra( RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM );
        intent.putExtra( RecognizerIntent.EXTRA_LANGUAGE, "en" );
        intent.putExtra( RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "en" );
        intent.putExtra( RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES, "en" );
        intent.putExtra( RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, "en" );
        intent.putExtra( RecognizerIntent.EXTRA_CALLING_PACKAGE, activity.getPackageName() );
        intent.putExtra(  RecognizerIntent.EXTRA_RESULTS, "en" );
        activity.startActivityForResult(intent, REQUEST_SPEECH_RECOGNIZER);
    }


}
