/*
 * Drives alice's own-profile screens in Robolectric and checks the results on the local server
 * through a second signed-in client. Each test reaches a screen through the previous one:
 * openOwnProfile signs alice in and clicks through the main screen's menu tab, openEditor starts
 * the editor from the viewer's edit item, and openChangePassword starts the password screen from
 * the editor's row. Robolectric does not launch started activities by itself. Each helper
 * therefore takes the intent the previous activity started, builds the next activity from it, and
 * drains the main looper with idle so queued work runs before the assertions. The server is held
 * in a static field of SignedInApplication and is stopped once, after all tests.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.Arrays;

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
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.ChangePasswordActivity;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer.RingoContactProfileEditorActivity;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer.RingoContactProfileViewerActivity;

/**
 * alice's own profile from the menu tab: viewer, editor (name, a detail row, #tags) saved at the
 * stub where bob sees it, and the editor's change-password screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
public class OwnProfileTest {

    /**
     * Runs once after the whole class. The null check lets it pass when the server field was never
     * set.
     */
    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void editOwnProfileAndChangePassword() throws Exception {
        // bob signs in before the profile opens, so that a second client is there to observe
        // alice's saved changes.
        ClientConnector bob = SignedInApplication.signIn("bob");
        RingoContactProfileViewerActivity viewer = openOwnProfile();
        // The my_profile title shows that the viewer opened alice's own profile, not another
        // contact's.
        assertEquals(viewer.getString(R.string.my_profile), text(viewer, R.id.tvTitle));

        RingoContactProfileEditorActivity editor = openEditor(viewer);
        ((EditText) editor.findViewById(R.id.etDisplayName)).setText("Alice Smith");
        ((EditText) editor.findViewById(R.id.etTags)).setText("#sales #vip");
        // Tapping add-details opens a menu dialog, and its mobile entry adds a new phone row to
        // the editor's contacts container.
        editor.findViewById(R.id.llAddDetails).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvMenuAddMobile).performClick();
        // Takes the first edit field under the contacts container, which the test expects to be
        // the mobile row just added.
        edits(editor.findViewById(R.id.llContacts))[0].setText("+15550001");
        editor.findViewById(R.id.tvSave).performClick();
        // Lets the save's queued main-thread work run, so the editor has set its result before the
        // next assertion.
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // Delivers the editor's result back to the viewer by hand, so that the viewer reloads its
        // shown name and tags. The editor intent is still queued here because openEditor only
        // peeked at it.
        shadowOf(viewer).receiveResult(shadowOf(viewer).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertEquals("Alice Smith", text(viewer, R.id.tvUserName));
        assertTrue(text(viewer, R.id.tvTags).contains("#vip"));
        // The change reaches bob asynchronously. The wait checks both the name and the mobile
        // detail, so the exact-value assertions below do not run too early.
        SignedInApplication.waitFor("bob sees alice's profile", () -> "Alice Smith".equals(bob.getContact("alice").getName())
                && bob.getContact("alice").getUserDetail("Mobile") != null);
        assertEquals("+15550001", bob.getContact("alice").getUserDetail("Mobile").toString());
        // The tags typed as "#sales #vip" arrive at bob without the hash signs and in the order
        // they were typed.
        assertEquals(Arrays.asList("sales", "vip"), bob.getContact("alice").getTags());

        // The editor activity is still alive after the save, so the password screen is opened from
        // it.
        ChangePasswordActivity change = openChangePassword(editor);
        type(change, "alice123", "alice456", "alice456");
        change.findViewById(R.id.ivProfileDone).performClick();
        idle();
        // The dialog shown after a successful change is expected to carry the change_password
        // string as its message.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(change.getString(R.string.change_password), message.getText().toString());
        // A separate connector under its own key signs in against the same server port. getUserId
        // returning alice shows that the new password is accepted.
        ClientConnector again = ClientConnector.getInstance("test.alice");
        again.setServerAddress("127.0.0.1:" + SignedInApplication.server.getPort());
        again.signIn("alice", "alice456".toCharArray(), null, false);
        assertEquals("alice", again.getUserId());
        // Signs both extra clients out, so they do not stay connected to the shared server for
        // later tests.
        again.onExit();
        bob.onExit();
    }

    /** A wrong old password gives the error alert; a confirmation unlike the new one turns red. */
    @Test
    public void passwordMistakes() throws Exception {
        ChangePasswordActivity change = openChangePassword(openEditor(openOwnProfile()));
        EditText confirm = change.findViewById(R.id.etConfPassword);
        // Enters a wrong old password. The confirmation is still a prefix of the new password at
        // this point.
        type(change, "wrong", "alice456", "alice4");
        // The colour shown while the confirmation is only a prefix of the new password is taken as
        // the normal colour.
        int normal = confirm.getCurrentTextColor();
        // "alice45x" departs from "alice456" at its last character, which should turn the field
        // red.
        confirm.setText("alice45x");
        assertEquals(ContextCompat.getColor(change, R.color.item_red_field), confirm.getCurrentTextColor());
        // Once the confirmation equals the new password, the colour must return to the normal one.
        confirm.setText("alice456");
        assertEquals(normal, confirm.getCurrentTextColor());

        // New password and confirmation now match, so Done goes on with the wrong old password and
        // is expected to fail with an alert.
        change.findViewById(R.id.ivProfileDone).performClick();
        idle();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(change.getString(R.string.change_no_password), shadowOf(alert).getMessage().toString());
        assertEquals(change.getString(R.string.error_warning), shadowOf(alert).getTitle().toString());
    }

    /** A confirmation unlike the new password changes nothing: no dialog, the old password still signs in. */
    @Test
    @Config(instrumentedPackages = "fresh.sandbox.ownprofile.confirm")
    public void confirmationMustMatch() throws Exception {
        ChangePasswordActivity change = openChangePassword(openEditor(openOwnProfile()));
        type(change, "alice123", "alice456", "alice457");
        change.findViewById(R.id.ivProfileDone).performClick();
        idle();
        // A mismatch must stop the change before any dialog is shown, whether success or error.
        assertNull(ShadowDialog.getLatestDialog());
        // Uses a different connector key from the first test, and signs in with the old password
        // to show that it still works.
        ClientConnector again = ClientConnector.getInstance("test.alice2");
        again.setServerAddress("127.0.0.1:" + SignedInApplication.server.getPort());
        again.signIn("alice", "alice123".toCharArray(), null, false);
        assertEquals("alice", again.getUserId());
        again.onExit();
    }

    /** Signed in as alice, the menu tab's profile row opens her profile viewer. */
    private static RingoContactProfileViewerActivity openOwnProfile() throws Exception {
        // alice must be signed in before MainActivity is built.
        SignedInApplication.alice();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.findViewById(R.id.tab_menu_indicator).performClick();
        idle();
        main.findViewById(R.id.llMenuProfile).performClick();
        // Takes the viewer's intent from the started-activity queue, so the viewer is built with
        // the same extras the app passed.
        Intent toViewer = shadowOf(main).getNextStartedActivity();
        assertEquals(RingoContactProfileViewerActivity.class.getName(), toViewer.getComponent().getClassName());
        RingoContactProfileViewerActivity viewer = Robolectric.buildActivity(RingoContactProfileViewerActivity.class, toViewer).setup().get();
        idle();
        return viewer;
    }

    private static RingoContactProfileEditorActivity openEditor(RingoContactProfileViewerActivity viewer) {
        shadowOf(viewer).clickMenuItem(R.id.action_edit);
        // Peeks without removing, so the editor intent stays queued for the test to hand back as a
        // result after saving.
        Intent toEditor = shadowOf(viewer).peekNextStartedActivity();
        RingoContactProfileEditorActivity editor = Robolectric.buildActivity(RingoContactProfileEditorActivity.class, toEditor).setup().get();
        idle();
        return editor;
    }

    private static ChangePasswordActivity openChangePassword(RingoContactProfileEditorActivity editor) {
        // Checks that the row is shown before the click, so a hidden password row fails here
        // rather than as a missing started activity.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.llChangePassword).getVisibility());
        editor.findViewById(R.id.llChangePassword).performClick();
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class, shadowOf(editor).getNextStartedActivity()).setup().get();
        idle();
        return change;
    }

    /**
     * Fills the three fields in the screen's order: old, new, then confirmation.
     */
    private static void type(ChangePasswordActivity change, String old, String fresh, String confirm) {
        ((EditText) change.findViewById(R.id.etOldPassword)).setText(old);
        ((EditText) change.findViewById(R.id.etNewPassword)).setText(fresh);
        ((EditText) change.findViewById(R.id.etConfPassword)).setText(confirm);
    }

    private static String text(Activity activity, int id) {
        // Throws ClassCastException if the id does not name a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The edit fields under a view, in order. */
    private static EditText[] edits(View v) {
        // Searches depth-first in child order, so fields come out as they appear on screen. For
        // example, a group holding [a layout containing field a, field b] gives [a, b]; a view
        // that is neither a field nor a group gives an empty array.
        if (v instanceof EditText) return new EditText[] {(EditText) v};
        EditText[] found = new EditText[0];
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText[] more = edits(((ViewGroup) v).getChildAt(i));
                // Appends the subtree's fields by copying into a new array one child at a time.
                EditText[] all = Arrays.copyOf(found, found.length + more.length);
                System.arraycopy(more, 0, all, found.length, more.length);
                found = all;
            }
        return found;
    }

    private static void idle() {
        // Runs the main-looper tasks that are already due. Delayed tasks stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
