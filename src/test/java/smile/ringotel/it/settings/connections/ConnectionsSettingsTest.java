package smile.ringotel.it.settings.connections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static smile.android.api.util.diffutils.SignedInApplication.waitFor;
import static smile.android.api.util.diffutils.SignedInApplication.waitOnMain;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.net.ServerSocket;

import smile.android.api.client.ClientSettings;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.settings.SettingsActivity;

/**
 * The server connection settings (SettingsActivity in its LOGIN_SETTING mode, which nothing
 * in the build opens, so it is started by its intent). Done saves the domain and the proxy port,
 * restarts the app, and the next sign-in goes through the saved proxy.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
public class ConnectionsSettingsTest {

    @After
    public void exit() {
        ClientSingleton.getClassSingleton().doOnExit();
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    // each test a class loader of its own, so the library's singletons start afresh
    @Test
    @Config(instrumentedPackages = "fresh.sandbox.conn1")
    public void savedProxyRestartsTheAppAndCarriesTheNextSignIn() throws Exception {
        MainActivity main = SignedInApplication.mainScreen();
        SettingsActivity settings = openConnectionSettings();
        assertEquals("127.0.0.1", text(settings, R.id.etServerAddress));
        assertEquals("", text(settings, R.id.etServerProxy));

        String port = String.valueOf(SignedInApplication.server.getPort());
        type(settings, R.id.etServerProxy, port);
        settings.findViewById(R.id.ivProfileDone).performClick();
        waitOnMain("the client's exit", () -> alice().getUserState() == 0);

        assertEquals("127.0.0.1", ClientSettings.getDecryptParameter(ClientSettings.keyAddress, null));
        assertEquals(port, ClientSettings.getDecryptParameter(ClientSettings.keyProxy, null));
        assertEquals("", ClientSettings.getDecryptParameter(ClientSettings.keyPort, null));
        assertTrue(main.isFinishing());
        waitOnMain("the settings screen closes", settings::isFinishing);

        // the alarm fires: the launcher starts again and the client signs alice in with the server it keeps
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms()).getNextScheduledAlarm();
        assertNotNull("relaunch alarm", alarm);
        Intent launch = shadowOf(alarm.operation).getSavedIntent();
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        waitOnMain("alice signed in again", () -> "alice".equals(alice().getUserId()) && alice().getUserState() != 0);

        // the login screen's sign-in (Connector.signIn) takes the saved address (no port) and proxy port;
        // without the proxy it would go to port 443
        ClientSingleton.getClassSingleton().doOnExit();
        assertTrue(MobileApplication.getInstance().signIn("alice", "alice123", true));
        waitFor("alice signed in through the proxy", () -> alice().getUserState() != 0);
        assertEquals("127.0.0.1", alice().getProperty("server"));
    }

    /**
     * A name without a dot is saved under the default domain and shown short again; a proxy port
     * where no server listens makes the next sign-in fail.
     */
    @Test
    @Config(instrumentedPackages = "fresh.sandbox.conn2")
    public void shortNameTakesTheDefaultDomainAndAWrongProxyFails() throws Exception {
        SignedInApplication.mainScreen();
        SettingsActivity settings = openConnectionSettings();
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        type(settings, R.id.etServerAddress, "acme");
        type(settings, R.id.etServerProxy, String.valueOf(closed));
        settings.findViewById(R.id.ivProfileDone).performClick();
        waitOnMain("the client's exit", () -> alice().getUserState() == 0);

        String saved = ClientSettings.getDecryptParameter(ClientSettings.keyAddress, null);
        assertTrue(saved, saved.startsWith("acme.") && saved.length() > "acme.".length());
        assertEquals("acme", text(openConnectionSettings(), R.id.etServerAddress));

        // back to 127.0.0.1 with a port where nothing listens
        SettingsActivity again = openConnectionSettings();
        type(again, R.id.etServerAddress, "127.0.0.1");
        again.findViewById(R.id.ivProfileDone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        try {
            MobileApplication.getInstance().signIn("alice", "alice123", true);
            fail("signed in through a closed port");
        } catch (java.io.IOException refused) {
            // the login screen shows its connection error for this
        }
        assertEquals(0, alice().getUserState());
    }

    /** Done with the values unchanged saves nothing and does not restart the app. */
    @Test
    @Config(instrumentedPackages = "fresh.sandbox.conn3")
    public void doneWithoutAChangeKeepsTheAppRunning() throws Exception {
        MainActivity main = SignedInApplication.mainScreen();
        SettingsActivity settings = openConnectionSettings();
        settings.findViewById(R.id.ivProfileDone).performClick();
        waitOnMain("the settings screen closes", settings::isFinishing);

        assertNull(shadowOf(alarms()).getNextScheduledAlarm());
        assertFalse(main.isFinishing());
        assertTrue(alice().getUserState() != 0);
        assertEquals("", ClientSettings.getDecryptParameter(ClientSettings.keyProxy, null));
    }

    private static SettingsActivity openConnectionSettings() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra("mode", SettingsActivity.LOGIN_SETTING);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    private static String text(SettingsActivity settings, int id) {
        return ((EditText) settings.findViewById(id)).getText().toString();
    }

    private static void type(SettingsActivity settings, int id, String value) {
        ((EditText) settings.findViewById(id)).setText(value);
    }

    private static ClientConnector alice() {
        return ClientSingleton.getClassSingleton().getClientConnector();
    }

    private static AlarmManager alarms() {
        return (AlarmManager) ClientSingleton.getClassSingleton().getApplicationContext().getSystemService(Context.ALARM_SERVICE);
    }
}
