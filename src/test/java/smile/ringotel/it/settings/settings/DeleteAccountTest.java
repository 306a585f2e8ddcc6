/*
 * Checks account deletion from the settings screen against the test server. openSettings walks
 * from the main screen through the menu tab to the settings and waits for the clear-data button,
 * and tapClearData taps it and returns the warning dialog it shows. One test confirms and then
 * checks the result from bob's client, from alice's client and from a fresh sign-in; the other
 * cancels and checks that nothing changed.
 */
package smile.ringotel.it.settings.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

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
 * Alice deletes her account from the settings: the server forgets her (bob loses her, she cannot
 * sign in again) and the app drops her kept login and signs out; cancelled, everything stays.
 * The clear-data row is always hidden and nothing shows it, so a user gets as far as the settings
 * screen: the test taps the hidden row's button, whose listener stays attached.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
public class DeleteAccountTest {

    /**
     * Stops the shared server once after all tests, if one was started.
     */
    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    // a package of no class: a class loader of its own, so the library's singletons start afresh
    @Test
    @Config(instrumentedPackages = "fresh.sandbox")
    public void deletedAliceIsGoneFromServerAndApp() throws Exception {
        SettingsActivity settings = openSettings();
        ClientConnector alice = SignedInApplication.alice();
        ClientConnector bob = SignedInApplication.signIn("bob");

        // Confirms the deletion in the warning dialog.
        tapClearData(settings).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // bob's contact list drops alice once the server has removed her.
        SignedInApplication.waitOnMain("bob loses alice", () -> bob.getContact("alice") == null);
        // The wait treats user state 0 as signed out.
        SignedInApplication.waitOnMain("alice signed out", () -> alice.getUserState() == 0);
        assertNull(alice.getProperty("login"));
        assertNull(alice.getProperty("password"));
        try {
            // A new sign-in has to be refused; the server's message is matched word for word, so
            // any other wording fails the test.
            SignedInApplication.signIn("alice");
            fail("alice signed in again");
        } catch (Exception expected) {
            assertEquals("Forbidden: Wrong user name or password", expected.getMessage());
        }
        bob.onExit();
    }

    @Test
    public void cancelledEverythingStays() throws Exception {
        SettingsActivity settings = openSettings();
        ClientConnector alice = SignedInApplication.alice();

        // Cancels the warning instead.
        tapClearData(settings).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Moves the main looper's clock on by 3 seconds, so any delayed work queued by the cancel
        // runs before the checks; a deletion posted with a delay would otherwise go unseen.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));

        // bob signs in only after that wait, so his contact list shows the server's state after
        // the cancel.
        ClientConnector bob = SignedInApplication.signIn("bob");
        assertNotNull(bob.getContact("alice"));
        assertEquals("alice", alice.getProperty("login"));
        // A nonzero state means alice is still signed in.
        assertNotEquals(0, alice.getUserState());
        bob.onExit();
    }

    private static SettingsActivity openSettings() throws InterruptedException {
        MainActivity activity = SignedInApplication.mainScreen();
        activity.findViewById(R.id.tab_menu_indicator).performClick();
        SignedInApplication.waitOnMain("the menu tab", () -> activity.getMenuDraiwerLayout() != null && activity.getMenuDraiwerLayout().isResumed());
        activity.getMenuDraiwerLayout().getView().findViewById(R.id.llMenuSettings).performClick();
        // Takes the first started intent as it is, which assumes the settings is the only activity
        // the menu tap starts.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        SignedInApplication.waitOnMain("the settings", () -> settings.findViewById(R.id.btClearData) != null);
        return settings;
    }

    private static AlertDialog tapClearData(SettingsActivity settings) throws InterruptedException {
        View clearData = settings.findViewById(R.id.btClearData);
        // The row is hidden, yet performClick still runs its listener, because a click made in
        // code does not check visibility.
        assertEquals(View.GONE, clearData.getVisibility());
        clearData.performClick();
        // Waits until the latest dialog is an AlertDialog that is showing, so an older dialog is
        // not taken for the warning.
        SignedInApplication.waitOnMain("the warning", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
