/*
 * Drives the biometric lock on a screen opened from the signed-in main screen, with Robolectric's
 * biometric shadows acting as the sensor. newGroupScreen grants the permission, opens the screen
 * through the main screen's buttons, and sets whether the sensor can authenticate. Each test then
 * calls checkBionicPermission, idles the main looper, and settles the prompt through the shadow.
 * Whether the main screen has exited is judged by whether its broadcast receiver is still
 * registered.
 */
package smile.ringotel.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;

import smile.android.api.util.diffutils.SignedInApplication;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.groupsessions.newgroup.PRNewGroupSessionActivity;

/**
 * The biometric app lock: nothing in the build calls BaseActivity.checkBionicPermission, so the test
 * calls it on a BaseActivity screen a user opens (the new group screen, over the main screen). The
 * host's fingerprint sensor answers the prompt: a match unlocks, a mismatch exits the main screen;
 * without biometric hardware no prompt shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
public class BiometricLockTest {

    @AfterClass
    public static void stopServer() {
        // Stops the server SignedInApplication started, once all tests in the class have run.
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @After
    public void resetPrompt() {
        // The prompt shadow is reached through static methods, so it is reset after each test to
        // keep one test's prompt out of the next.
        ShadowBiometricPrompt.reset();
    }

    @Test
    public void aMatchingFingerUnlocks() throws Exception {
        MainActivity main = SignedInApplication.mainScreen();
        BaseActivity screen = newGroupScreen(main, true);

        screen.checkBionicPermission();
        // Idling the main looper runs any work checkBionicPermission posted before the prompt is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        assertTrue(screen.isBiometricPromptVisible());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();

        // Waits until the screen's prompt flag clears after the successful match.
        SignedInApplication.waitOnMain("unlocked", () -> !screen.isBiometricPromptVisible());
        assertEquals("Authentication succeeded!", ShadowToast.getTextOfLatestToast());
        // The main screen's receiver is still registered, so the main screen did not exit.
        assertTrue(hasMainReceiver());
    }

    @Test
    public void noHardwareNoPromptAndAWrongFingerExits() throws Exception {
        MainActivity main = SignedInApplication.mainScreen();
        BaseActivity screen = newGroupScreen(main, false);

        screen.checkBionicPermission();
        shadowOf(Looper.getMainLooper()).idle();
        // With the sensor set unable to authenticate, no prompt is created and the flag stays
        // false.
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        assertFalse(screen.isBiometricPromptVisible());

        // Enabling the sensor on the same screen and checking again brings up a prompt.
        sensor(screen, true);
        screen.checkBionicPermission();
        shadowOf(Looper.getMainLooper()).idle();
        // A single failed attempt ends with the main screen's receiver unregistered and a failure
        // toast.
        ShadowBiometricPrompt.failCurrentSessionOnce();

        SignedInApplication.waitOnMain("the main screen exits", () -> !hasMainReceiver());
        assertEquals("Authentication failed", ShadowToast.getTextOfLatestToast());
        // The screen still reports its prompt as visible after the failure.
        assertTrue(screen.isBiometricPromptVisible());
    }

    /** The chats tab's main button, then its group button; the host has granted the biometric permission. */
    private static BaseActivity newGroupScreen(MainActivity main, boolean sensor) {
        Application app = RuntimeEnvironment.getApplication();
        // Granted on the application before the group screen is built.
        shadowOf(app).grantPermissions(Manifest.permission.USE_BIOMETRIC);
        main.findViewById(R.id.fabMain).performClick();
        main.findViewById(R.id.ivCreateGroupSession).performClick();
        // The started activity is only recorded, so it is taken from the shadow and built with its
        // intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        BaseActivity screen = Robolectric.buildActivity(PRNewGroupSessionActivity.class, intent).setup().get();
        // The sensor is set on the BiometricManager that the screen's own context returns.
        sensor(screen, sensor);
        return screen;
    }

    /** The host's biometric sensor, enrolled or absent. */
    private static void sensor(BaseActivity screen, boolean enrolled) {
        ((ShadowBiometricManager) Shadow.extract(screen.getSystemService(BiometricManager.class))).setCanAuthenticate(enrolled);
    }

    private static boolean hasMainReceiver() {
        // Scans the registered receivers for the main screen's receiver class.
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(w -> w.broadcastReceiver instanceof MainActivity.MainActivityBroadcastReceiver);
    }
}
