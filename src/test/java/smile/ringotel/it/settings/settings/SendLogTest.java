/*
 * Exercises sending a diagnostic log. openSettings walks to the settings screen and waits for the
 * send-log button, tapSendLog taps it and returns the note dialog, and editTextIn finds the note
 * field in that dialog's views. The test server keeps each log it receives in its logs list as
 * user, note and log text, and the tests read that list. A third test drives the log prompt's task
 * through reflection to check how the log file is handed to the sending app.
 */
package smile.ringotel.it.settings.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import smile.android.api.util.diffutils.SignedInApplication;
import smile.android.api.util.files.FileLocation;
import smile.cti.client.ClientConnector;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.R;
import smile.ringotel.it.settings.SettingsActivity;
import smile.ringotel.it.util.SendLog;

/**
 * Alice sends a diagnostic log from the settings: the note she types reaches the server with the
 * app's log; cancelled, or tapped while offline, nothing is sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
public class SendLogTest {

    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void theNoteReachesTheServerWithTheLog() throws Exception {
        SettingsActivity settings = openSettings();

        AlertDialog dialog = tapSendLog(settings);
        // The note field is found by searching the dialog's whole view tree, since the test has no
        // id for it.
        EditText note = editTextIn(dialog.getWindow().getDecorView());
        note.setText("calls drop\nafter a minute");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Polls until exactly one log has reached the server.
        SignedInApplication.waitOnMain("the log at the server", () -> SignedInApplication.server.logs.size() == 1);
        String[] log = SignedInApplication.server.logs.get(0);
        // The entry holds the user, the note exactly as typed (newline included) and the log text.
        assertEquals("alice", log[0]);
        assertEquals("calls drop\nafter a minute", log[1]);
        // The log text must contain the sendLogFile line with the note's first line and be more
        // than 20 characters longer than the note, so it holds more than the note; on failure the
        // message shows the log.
        assertTrue(log[2], log[2].contains("sendLogFile : calls drop") && log[2].length() > log[1].length() + 20);
    }

    // a package of no class: a class loader of its own, so the library's singletons start afresh
    @Test
    @Config(instrumentedPackages = "fresh.sandbox")
    public void cancelledOrOfflineNothingIsSent() throws Exception {
        SettingsActivity settings = openSettings();

        // Cancels the first dialog; nothing may be sent for it.
        tapSendLog(settings).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        ClientConnector alice = SignedInApplication.alice();
        // Stopping the server takes alice offline, and the test waits for her state 0 before the
        // second tap.
        SignedInApplication.server.stop();
        SignedInApplication.waitOnMain("alice offline", () -> alice.getUserInfo(false).getState() == 0);
        // Clears the recorded dialogs, so a null latest dialog below means the offline tap opened
        // none.
        ShadowDialog.reset();
        settings.findViewById(R.id.btSendLog).performClick();
        // Runs whatever work the tap queued on the main looper.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertNull(ShadowDialog.getLatestDialog());
        // The stopped server's list is still readable; it must be empty after both the cancel and
        // the offline tap.
        assertTrue(SignedInApplication.server.logs.isEmpty());
    }

    @Test
    public void theLogPromptHandsTheFileOverAsAContentUri() throws Exception {
        SendLog prompt = Robolectric.buildActivity(SendLog.class).setup().get();
        // the prompt's task once it has written the log (this host has no logcat for it to run)
        Class<?> task = Class.forName(SendLog.class.getName() + "$ExtractAndSendLog");
        // The nested task's constructor takes the SendLog it belongs to; setAccessible lets
        // reflection call it and onPostExecute whatever their access.
        java.lang.reflect.Constructor<?> make = task.getDeclaredConstructor(SendLog.class);
        make.setAccessible(true);
        java.lang.reflect.Method written = task.getDeclaredMethod("onPostExecute", String.class);
        written.setAccessible(true);
        // Calls onPostExecute with the log's path, as if the task had just written the file there.
        written.invoke(make.newInstance(prompt), FileLocation.getStorageDirectory() + "/Client.log");

        Intent send = shadowOf(prompt).getNextStartedActivity();
        // The file is handed over as a content URI, not a file path, with read permission granted
        // to the receiving app.
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    private static SettingsActivity openSettings() throws InterruptedException {
        MainActivity activity = SignedInApplication.mainScreen();
        activity.findViewById(R.id.tab_menu_indicator).performClick();
        SignedInApplication.waitOnMain("the menu tab", () -> activity.getMenuDraiwerLayout() != null && activity.getMenuDraiwerLayout().isResumed());
        activity.getMenuDraiwerLayout().getView().findViewById(R.id.llMenuSettings).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        SignedInApplication.waitOnMain("the settings", () -> settings.findViewById(R.id.btSendLog) != null);
        return settings;
    }

    private static AlertDialog tapSendLog(SettingsActivity settings) throws InterruptedException {
        settings.findViewById(R.id.btSendLog).performClick();
        SignedInApplication.waitOnMain("the note dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static EditText editTextIn(View view) {
        // Depth-first search in child order that returns the first EditText found, or null if the
        // tree has none.
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editTextIn(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }
}
