/*
 * Records microphone audio into a fixed file in the app's private files folder, from a dialog
 * whose positive button starts the recording and then stops it. The recorder field is the only
 * state. It is set only after start succeeds and is cleared by stopRecording before anything else.
 * So the cancel button, the dismiss listener and the second tap can all call stopRecording, and
 * only the first call does any work. A new recording overwrites the previous file.
 */
package smile.ringotel.it.settings.pbx;

import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

import smile.android.api.mainclasses.ClientSingleton;
import smile.ringotel.it.R;

/**
 * Records the voice prompt of the PBX settings from the microphone into the app's files folder
 * (prompt.m4a), replacing the last one. The positive button starts and then stops the recording;
 * closing the dialog stops a recording that is still going.
 */
public class RecordPromptActivity extends AlertDialog {

    public static final String PROMPT_FILE = "prompt.m4a";

    private MediaRecorder recorder;

    public RecordPromptActivity(Context context) {
        super(context);
        setTitle(R.string.record_prompt_title);
        setMessage(context.getString(R.string.record_prompt_message));
        // The listener is null here so that onCreate can attach its own click listener to the
        // button, which keeps the dialog open after the first tap; getButton returns the button
        // only once super.onCreate has built the views.
        setButton(BUTTON_POSITIVE, context.getString(R.string.record_prompt_start), (DialogInterface.OnClickListener) null);
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (dialog, which) -> stopRecording());
        setOnDismissListener(dialog -> stopRecording());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button record = getButton(BUTTON_POSITIVE);
        record.setOnClickListener(v -> {
            if (recorder == null) {
                if (startRecording()) {
                    record.setText(R.string.record_prompt_stop);
                    setMessage(getContext().getString(R.string.record_prompt_recording));
                }
            } else {
                stopRecording();
                // dismiss runs the dismiss listener, which calls stopRecording again; that call
                // finds recorder null and returns at once.
                dismiss();
            }
        });
    }

    public File getPromptFile() {
        return new File(getContext().getFilesDir(), PROMPT_FILE);
    }

    private boolean startRecording() {
        MediaRecorder mr = new MediaRecorder();
        try {
            // MediaRecorder needs this order: source, output format, encoder, output file, then
            // prepare and start; a step out of order throws, and the catch below handles it.
            mr.setAudioSource(MediaRecorder.AudioSource.MIC);
            mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mr.setOutputFile(getPromptFile().getAbsolutePath());
            mr.prepare();
            mr.start();
            // Stored only after start succeeds, so a failed attempt leaves the button ready for
            // another tap.
            recorder = mr;
            return true;
        } catch (Exception e) {
            mr.release();
            ClientSingleton.toLog(toString(), "recording the prompt failed: " + e);
            ClientSingleton.showAlert(getContext(), getContext().getString(R.string.record_prompt_failed), null);
            return false;
        }
    }

    private void stopRecording() {
        MediaRecorder mr = recorder;
        // Cleared before stop so that a repeated call, such as cancel followed by dismiss, does
        // nothing.
        recorder = null;
        if (mr == null)
            return;
        try {
            mr.stop();
        } catch (RuntimeException e) {
            // stopped before any audio came: the file holds nothing usable
            getPromptFile().delete();
        }
        // Released in both branches so the recorder is freed even when stop failed.
        mr.release();
    }
}
