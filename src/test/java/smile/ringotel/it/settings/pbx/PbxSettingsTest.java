/*
 * Drives alice's PBX options screen end to end under Robolectric, against the test server that
 * SignedInApplication runs. Each test first stores options for alice on the server with preset and
 * waits until her client has them. It then opens the screen through openPbxSettings, checks what
 * the views show, taps toggles, edits numbers and presses Done. The result is read back from the
 * server with stored, polled through waitOnMain until a marker field changes, because the send is
 * not finished when the click returns. The helper tag reads the on/off state a row keeps in its
 * view tag (1 on, 0 off), and text reads an edit field.
 */
package smile.ringotel.it.settings.pbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.R;
import smile.ringotel.it.settings.SettingsActivity;

/**
 * Alice's PBX call settings, opened from the menu tab's settings: the screen shows the options the
 * PBX keeps for her, and Done sends the toggles and numbers back, where the screen finds them again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
public class PbxSettingsTest {

    /**
     * Runs once after all tests of the class and stops the shared server, if one was started.
     */
    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void forwardAllAndTogglesSetOnTheScreenReachThePbxAndShowAgain() throws Exception {
        MainActivity main = SignedInApplication.mainScreen();
        ClientConnector bob = SignedInApplication.signIn("bob");
        // Busy and no-answer forwards with their numbers, a 20-second timeout and voicemail on;
        // forward-all is left out, so it starts off.
        preset(new JSONObject().put("fwdbusy", true).put("fwdbusynumber", "0441").put("fwdnans", true)
                .put("fwdnansnumber", "0442").put("fwdtimeout", 20).put("voicemail", true));

        SettingsActivity settings = openPbxSettings(main);
        assertEquals(1, tag(settings, R.id.tvSett3));
        assertEquals("0441", text(settings, R.id.etSett3));
        assertEquals("0442", text(settings, R.id.etSett4));
        assertEquals("20", text(settings, R.id.etSett41));
        assertEquals(1, tag(settings, R.id.tvSett5));
        // Forward-all is off, so its number field is disabled until its row is switched on.
        assertEquals(0, tag(settings, R.id.tvSett1));
        assertFalse(settings.findViewById(R.id.etSett1).isEnabled());

        // Switching forward-all on enables etSett1, so the number can be typed.
        settings.findViewById(R.id.ivSett1).performClick();
        ((EditText) settings.findViewById(R.id.etSett1)).setText("0555");
        // These three taps flip the rows that the checks below find as voicemail off, recording on
        // and pickup denied.
        settings.findViewById(R.id.tvSett5).performClick();
        settings.findViewById(R.id.tvSett6).performClick();
        settings.findViewById(R.id.ivSett7).performClick();
        settings.findViewById(R.id.ivProfileDone).performClick();

        // The send finishes asynchronously, so the test polls until fwdallnumber reads 0555 before
        // it reads the other fields; reading at once could still see the preset options.
        SignedInApplication.waitOnMain("the options on the PBX", () -> "0555".equals(stored().optString("fwdallnumber")));
        JSONObject pbx = stored();
        assertTrue(pbx.getBoolean("fwdall"));
        assertFalse(pbx.getBoolean("voicemail"));
        assertTrue(pbx.getBoolean("recording"));
        assertTrue(pbx.getBoolean("pickupdeny"));
        assertFalse(pbx.getBoolean("monitordeny"));
        // The busy forward was not touched on the screen, yet it comes back with its preset
        // number, so Done sends untouched rows as well as changed ones.
        assertTrue(pbx.getBoolean("fwdbusy"));
        assertEquals("0441", pbx.getString("fwdbusynumber"));
        // forward-all also sets her state 2, which bob sees
        SignedInApplication.waitOnMain("bob sees alice's state 2", () -> bob.getContact("alice").getState() == 2);
        // Done finishes the activity; the test waits for that before it opens the screen a second
        // time.
        SignedInApplication.waitOnMain("the settings closed", settings::isFinishing);

        // Reopened, the screen reads the options back: forward-all on with its number and an
        // enabled field, tvSett5 (voicemail) off, and tvSett7 on.
        SettingsActivity again = openPbxSettings(main);
        assertEquals(1, tag(again, R.id.tvSett1));
        assertEquals("0555", text(again, R.id.etSett1));
        assertTrue(again.findViewById(R.id.etSett1).isEnabled());
        assertEquals(0, tag(again, R.id.tvSett5));
        assertEquals(1, tag(again, R.id.tvSett7));
        // Closes bob's connection so it does not stay open after the test.
        bob.onExit();
    }

    // a PBX without recording hides its row; a forward switched on and off again sends no number,
    // and no-answer switched off puts the waiting time back to 30; the prompt records until Stop
    @Test
    @Config(instrumentedPackages = "fresh.sandbox.pbx")
    public void aForwardSwitchedOffAgainSendsNoNumberAndAPbxWithoutRecordingHidesItsRow() throws Exception {
        // From here on the test server reports a PBX without call recording, and the screen
        // answers by hiding row tvSett6.
        SignedInApplication.server.record = false;
        MainActivity main = SignedInApplication.mainScreen();
        // Only the no-answer forward is on, with a 45-second wait, so the reset to 30 below shows
        // as a change.
        preset(new JSONObject().put("fwdnans", true).put("fwdnansnumber", "0442").put("fwdtimeout", 45));

        SettingsActivity settings = openPbxSettings(main);
        assertEquals(View.GONE, settings.findViewById(R.id.tvSett6).getVisibility());
        // ivSett2 switches its forward on, a number is typed, then it is switched off again;
        // switching off empties and disables the field, so the typed 0777 is dropped.
        settings.findViewById(R.id.ivSett2).performClick();
        ((EditText) settings.findViewById(R.id.etSett2)).setText("0777");
        settings.findViewById(R.id.ivSett2).performClick();
        assertEquals("", text(settings, R.id.etSett2));
        assertFalse(settings.findViewById(R.id.etSett2).isEnabled());
        // Switching no-answer off clears its number and sets the waiting time to 30, whatever it
        // was before (here 45).
        settings.findViewById(R.id.tvSett4).performClick();
        assertEquals("", text(settings, R.id.etSett4));
        assertEquals("30", text(settings, R.id.etSett41));

        // tvPrompt opens the record prompt, whose positive button toggles: the first tap starts
        // recording and relabels the button Stop, and the second tap stops and dismisses the
        // prompt.
        settings.findViewById(R.id.tvPrompt).performClick();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt instanceof RecordPromptActivity);
        Button record = prompt.getButton(AlertDialog.BUTTON_POSITIVE);
        record.performClick();
        assertEquals(settings.getString(R.string.record_prompt_stop), record.getText().toString());
        record.performClick();
        assertFalse(prompt.isShowing());

        settings.findViewById(R.id.ivProfileDone).performClick();
        // optString gives a stored number as its text, so this matches whether the server keeps 30
        // as a number or as a string.
        SignedInApplication.waitOnMain("the options on the PBX", () -> "30".equals(stored().optString("fwdtimeout")));
        JSONObject pbx = stored();
        // The forward switched on and off again goes out off and with an empty number, not with
        // 0777.
        assertFalse(pbx.getBoolean("fwdnreg"));
        assertEquals("", pbx.getString("fwdnregnumber"));
        assertFalse(pbx.getBoolean("fwdnans"));
        assertEquals("", pbx.getString("fwdnansnumber"));
        assertFalse(pbx.getBoolean("recording"));
    }

    /** Options the PBX's administrator sets for alice, once her client has them. */
    private static void preset(JSONObject options) throws Exception {
        // Stores the options on the server for alice; the same call with null, as in stored, reads
        // them back.
        SignedInApplication.server.options("alice", options);
        ClientConnector alice = SignedInApplication.alice();
        // Waits on the first key only, and takes the rest, sent together with it, as having
        // arrived too; an empty options object would throw here, because keys() then has no next
        // element.
        String key = options.keys().next();
        SignedInApplication.waitOnMain("alice's options", () -> alice.getOptions().get(key) != null);
    }

    private static JSONObject stored() {
        try {
            // Any failure is rethrown unchecked, so callers need no throws clause and a failed
            // read still fails the test.
            return SignedInApplication.server.options("alice", null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Menu tab → Settings → PBX settings, once the options show. */
    private static SettingsActivity openPbxSettings(MainActivity main) throws InterruptedException {
        main.findViewById(R.id.tab_menu_indicator).performClick();
        // The drawer fragment must exist and be resumed before its view can be searched for the
        // settings row.
        SignedInApplication.waitOnMain("the menu tab", () -> main.getMenuDraiwerLayout() != null && main.getMenuDraiwerLayout().isResumed());
        main.getMenuDraiwerLayout().getView().findViewById(R.id.llMenuSettings).performClick();
        // A one-element array lets the lambda keep the intent it finds, since a lambda can only
        // capture effectively final locals.
        Intent[] started = new Intent[1];
        SignedInApplication.waitOnMain("the settings started", () -> {
            // Drains the started intents until one for SettingsActivity turns up and skips any
            // other activity; once found, started[0] stops the loop on every later poll.
            for (Intent next; started[0] == null && (next = shadowOf(main).getNextStartedActivity()) != null; )
                if (next.getComponent() != null && next.getComponent().getClassName().equals(SettingsActivity.class.getName())) started[0] = next;
            return started[0] != null;
        });
        // Robolectric does not start the activity from the intent by itself, so the test builds it
        // with that intent and runs it to resumed with setup.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started[0]).setup().get();
        SignedInApplication.waitOnMain("the preferences", () -> settings.findViewById(R.id.btPBXSettings) != null);
        settings.findViewById(R.id.btPBXSettings).performClick();
        // The PBX screen counts as ready once row tvSett8 exists and carries a tag, a sign that
        // the options have been filled in.
        SignedInApplication.waitOnMain("the PBX options shown", () -> settings.findViewById(R.id.tvSett8) != null
                && settings.findViewById(R.id.tvSett8).getTag() != null);
        return settings;
    }

    private static int tag(SettingsActivity settings, int id) {
        // The tag is unboxed to int, so a view without a tag throws a NullPointerException here.
        return (int) settings.findViewById(id).getTag();
    }

    private static String text(SettingsActivity settings, int id) {
        return ((EditText) settings.findViewById(id)).getText().toString();
    }
}
