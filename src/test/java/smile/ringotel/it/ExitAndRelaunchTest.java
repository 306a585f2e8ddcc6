/*
 * Tests sign-out and relaunch against the stub server. startSignedIn builds MainActivity and polls
 * until the singleton's ClientConnector reports alice with a nonzero state and the login layout is
 * hidden. Menu helpers then tap the menu tab and its rows, and settings results are fed back with
 * shadowOf(main).receiveResult. Alarms are read from the AlarmManager of the singleton's context,
 * not the test's application. Each test ends with the singleton's doOnExit, and the stub server is
 * stopped once after the whole class.
 */
package smile.ringotel.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPendingIntent;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.receivers.SensorRestarterBroadcastReceiver;
import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;

/**
 * Exit from the menu (confirm disconnects from the stub, cancel keeps the connection).
 * Relaunch after a settings change (an alarm with the launch intent), and the receiver that
 * relaunches after boot. The receiver ends the process with System.exit after setting its alarm,
 * so the test checks that boot and its own action reach it, not its run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
public class ExitAndRelaunchTest {

    @After
    public void stop() {
        // Runs after every test, so each test's exit or relaunch work is done through the same
        // singleton the next test signs in with.
        ClientSingleton.getClassSingleton().doOnExit();
    }

    @AfterClass
    public static void stopServer() {
        // The server is a static of the application class; it is null when nothing in the class
        // started it.
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void exitFromTheMenuDisconnectsFromTheServer() throws Exception {
        MainActivity main = startSignedIn();

        // The positive button confirms the exit; the wait below then treats user state 0 as the
        // disconnected state.
        exitDialogFromTheMenu(main).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // the connection to the stub is closed
        waitFor("alice disconnected", () -> alice().getUserState() == 0);
    }

    @Test
    public void cancellingTheExitKeepsTheConnection() throws Exception {
        MainActivity main = startSignedIn();
        // startSignedIn waits for a nonzero state, so this records the signed-in value to compare
        // after the cancel.
        int state = alice().getUserState();
        assertNotEquals(0, state);

        AlertDialog dialog = exitDialogFromTheMenu(main);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // About 500 ms, in ten 50 ms steps, gives any delayed sign-out time to run before the
        // state is compared.
        idleFor(500);

        assertEquals(state, alice().getUserState());
        assertTrue(!main.isFinishing());
    }

    @Test
    public void aChangedSettingRelaunchesTheAppByAnAlarm() throws Exception {
        MainActivity main = startSignedIn();
        long before = System.currentTimeMillis();

        Intent settings = openSettingsFromTheMenu(main);
        // Stands in for the settings screen returning RESULT_OK, the case in which the app
        // schedules its relaunch.
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null);
        idle();

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms()).getNextScheduledAlarm();
        assertNotNull("relaunch alarm", alarm);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The trigger must lie between before + 1000 and now + 1000, so the alarm was set about
        // one second after the result was handled; for example, before = T and handling ending at
        // T + 40 allows T + 1000 to T + 1040.
        assertTrue(alarm.getTriggerAtMs() >= before + 1000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 1000);
        // alarm.operation is the PendingIntent the alarm fires; its saved intent must start
        // MainActivity.
        ShadowPendingIntent launch = shadowOf(alarm.operation);
        assertTrue(launch.isActivityIntent());
        assertEquals(MainActivity.class.getName(), launch.getSavedIntent().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void settingsLeftWithoutAChangeSetNoAlarm() throws Exception {
        MainActivity main = startSignedIn();

        // RESULT_CANCELED stands for leaving settings without a change; no alarm may follow and
        // the activity keeps running.
        shadowOf(main).receiveResult(openSettingsFromTheMenu(main), Activity.RESULT_CANCELED, null);
        idle();

        assertNull(shadowOf(alarms()).getNextScheduledAlarm());
        assertTrue(!main.isFinishing());
    }

    @Test
    public void bootSetsTheRelaunchAlarmBeforeTheProcessEnds() {
        Application app = RuntimeEnvironment.getApplication();
        // Both the boot action and the package-prefixed custom action must resolve to the receiver
        // through the manifest, checked by queryBroadcastReceivers within this package.
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, app.getPackageName() + ".SensorRestarterBroadcastReceiver"}) {
            List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(new Intent(action).setPackage(app.getPackageName()), 0);
            assertTrue(action, receivers.stream().anyMatch(r -> r.activityInfo.name.equals(SensorRestarterBroadcastReceiver.class.getName())));
        }
        // The receiver ends the process after setting the alarm; here its System.exit throws.
        SecurityManager host = System.getSecurityManager();
        // Installing this manager turns the receiver's System.exit into a SecurityException, so
        // the test keeps running after the call.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                // The message carries the exit status, which is why the catch below expects "exit
                // 0".
                throw new SecurityException("exit " + status);
            }

            // Leaving every other permission check empty lets the finally block set the previous
            // manager back without being refused.
            @Override
            public void checkPermission(java.security.Permission permission) {
            }
        });
        long before = System.currentTimeMillis();
        try {
            new SensorRestarterBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
            // Reached only when onReceive returned without trying to exit.
            throw new AssertionError("the process was not ended");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            // Put back in finally so the replaced manager never outlives this test, even when an
            // assertion fails.
            System.setSecurityManager(host);
        }
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms()).getNextScheduledAlarm();
        // The relaunch alarm fires at least 10 s after the receiver ran.
        assertTrue(alarm.getTriggerAtMs() >= before + 10000);
        Intent launch = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // The launch intent carries "reboot" set to true, so the started activity can tell a
        // relaunch after boot apart.
        assertTrue(launch.getBooleanExtra("reboot", false));
    }

    private MainActivity startSignedIn() throws InterruptedException {
        // setup() runs the activity through create, start and resume before the polling below.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("alice signed in", () -> alice() != null && "alice".equals(alice().getUserId()) && alice().getUserState() != 0);
        // The login layout stops being visible once the tabs are shown.
        waitFor("the tabs", () -> main.findViewById(R.id.llLoginLayout).getVisibility() != View.VISIBLE);
        return main;
    }

    private AlertDialog exitDialogFromTheMenu(MainActivity main) throws InterruptedException {
        showMenuTab(main);
        main.findViewById(R.id.llMenuExit).performClick();
        idle();
        // The latest dialog shown is taken to be the exit confirmation and cast to AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private Intent openSettingsFromTheMenu(MainActivity main) throws InterruptedException {
        showMenuTab(main);
        main.findViewById(R.id.llMenuSettings).performClick();
        // Reading the next started-for-result activity also consumes it, so each call sees only
        // the latest settings start.
        org.robolectric.shadows.ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MainActivity.SETTING_ACTIVITY_REQUEST, settings.requestCode);
        return settings.intent;
    }

    private void showMenuTab(MainActivity main) throws InterruptedException {
        main.findViewById(R.id.tab_menu_indicator).performClick();
        // Both exit and settings rows live on the menu tab, so the wait checks that the exit row
        // exists and is shown.
        waitFor("the menu tab", () -> main.findViewById(R.id.llMenuExit) != null && main.findViewById(R.id.llMenuExit).isShown());
    }

    private static ClientConnector alice() {
        return ClientSingleton.getClassSingleton().getClientConnector();
    }

    /** The alarm service of the context the app keeps (the first Application of this test JVM). */
    private static AlarmManager alarms() {
        // Uses the singleton's stored context because the alarm is set through it, and it can
        // differ from this test's application.
        return (AlarmManager) ClientSingleton.getClassSingleton().getApplicationContext().getSystemService(Context.ALARM_SERVICE);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long ms) throws InterruptedException {
        // Advances the main looper 50 ms at a time and sleeps as long, so background threads also
        // get real time.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Up to 300 rounds of 50 ms on the looper plus 50 ms of sleep: about 15 s of real time at
        // most.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        // The failure message adds the connector's user id and state when one exists, to show how
        // far the sign-in got.
        throw new AssertionError("timed out waiting for " + what + " " + (alice() == null ? "" : alice().getUserId() + "/" + alice().getUserState()));
    }
}
