/*
 * Opens a screen along the user's path: either the menu tab's settings row, or profile, edit and
 * change password. It sets on Robolectric's power manager whether the app is exempt from battery
 * optimisation, sends the device-idle broadcast, and returns the intent the open screen started in
 * reply. Clearing the started activities before the broadcast makes that intent the reply and not
 * an earlier start. The two tests differ only in the screen and the exemption, which selects
 * between the request prompt and the optimisation list.
 */
package smile.ringotel.it.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import smile.android.api.util.diffutils.SignedInApplication;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.ChangePasswordActivity;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer.RingoContactProfileEditorActivity;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer.RingoContactProfileViewerActivity;

/**
 * A doze change while the settings or the change-password screen is open asks the system to exempt
 * the app from battery optimisation; an app already exempt is sent to the optimisation list instead.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
public class BatteryOptimizationTest {

    @AfterClass
    public static void stopServer() {
        // SignedInApplication.server is null if no test started it, hence the check.
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void dozeChangeOnTheSettingsAsksTheSystemToExemptTheApp() throws Exception {
        MainActivity main = SignedInApplication.mainScreen();
        main.findViewById(R.id.tab_menu_indicator).performClick();
        // The menu fragment must be resumed before its view is searched for the settings row.
        SignedInApplication.waitOnMain("the menu tab", () -> main.getMenuDraiwerLayout() != null && main.getMenuDraiwerLayout().isResumed());
        main.getMenuDraiwerLayout().getView().findViewById(R.id.llMenuSettings).performClick();
        // The settings row starts its screen for a result, so the intent is taken from the
        // for-result queue.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        // Set after the screen is up and before the broadcast, so the screen's reply to the
        // broadcast sees a non-exempt app.
        exempt(false);

        Intent prompt = dozeChanged(settings);

        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, prompt.getAction());
        // The request names the app by a package URI: the scheme package: followed by the package
        // name.
        assertEquals("package:" + settings.getPackageName(), prompt.getDataString());
    }

    @Test
    @Config(instrumentedPackages = "fresh.sandbox")
    public void anAppAlreadyExemptIsSentToTheOptimisationListNotAskedAgain() throws Exception {
        ChangePasswordActivity change = openChangePassword();
        // Exempt here, which turns the reply from a request into opening the system's optimisation
        // list.
        exempt(true);

        Intent shown = dozeChanged(change);

        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shown.getAction());
    }

    /** The host's power manager reports the app as exempt or not. */
    private static void exempt(boolean exempt) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), exempt);
    }

    /** The system's doze broadcast; returns what the screen then starts. */
    private static Intent dozeChanged(android.app.Activity screen) {
        // Drops the starts made while the screens were opened, so what comes back was started by
        // the broadcast.
        shadowOf(screen).clearNextStartedActivities();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
        // Runs the receivers queued on the main looper before reading what they started.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Menu tab → own profile → edit → change password. */
    private static ChangePasswordActivity openChangePassword() throws Exception {
        MainActivity main = SignedInApplication.mainScreen();
        main.findViewById(R.id.tab_menu_indicator).performClick();
        SignedInApplication.waitOnMain("the menu tab", () -> main.getMenuDraiwerLayout() != null && main.getMenuDraiwerLayout().isResumed());
        main.findViewById(R.id.llMenuProfile).performClick();
        RingoContactProfileViewerActivity viewer = Robolectric.buildActivity(RingoContactProfileViewerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Runs what the viewer queued on the main looper before its edit menu item is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(viewer).clickMenuItem(R.id.action_edit);
        // peek reads the viewer's started intent without removing it from the queue.
        RingoContactProfileEditorActivity editor = Robolectric.buildActivity(RingoContactProfileEditorActivity.class, shadowOf(viewer).peekNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        editor.findViewById(R.id.llChangePassword).performClick();
        // The password row starts the change-password screen by intent, which is built here as the
        // real start would.
        return Robolectric.buildActivity(ChangePasswordActivity.class, shadowOf(editor).getNextStartedActivity()).setup().get();
    }
}
