/*
 * Runs one fresh install through three failed logins and then a good one, with each step starting
 * from the page the previous step left. The first attempt reads a QR code whose text is not usable
 * login data. The second points the domain at a port with no listener, and the third gives the
 * stub server a wrong password. Each failure is checked by its alert and by the login form coming
 * back. Finally, with "save credentials" turned off, the right password signs in and is not
 * stored.
 */
package smile.ringotel.it.registration.ringophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.vision.barcode.Barcode;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ClientConnector;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.R;

/**
 * The login page's mistakes and their alerts (a QR code with no login data, no server at the
 * address, a wrong password), then a login with "save credentials" off, whose password is not kept.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginFragmentAlertsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Reuses LoginFragmentTest's helper, which sets its static server field; the steps below
        // read the stub's port from that field.
        LoginFragmentTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        LoginFragmentTest.stopServer();
    }

    @Test
    public void loginMistakesShowTheirAlerts() throws Exception {
        MainActivity activity = LoginFragmentTest.launch();
        // closedPort binds a socket to port 0, reads the port it got and closes it, so nothing is
        // listening at this address when the login tries it.
        String unreachable = "127.0.0.1:" + LoginFragmentTest.closedPort();
        LoginFragmentTest.enterDomain(activity, unreachable, "");

        // a QR code whose text is no JSON
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The camera permission was granted just before the click, so the reader layout can open
        // at once; the next assertion checks that it did.
        activity.findViewById(R.id.ivQRReader).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llQRReader).getVisibility());
        // Calls the fragment's detector callback directly, with no camera involved; the text is a
        // cut-off JSON object with unquoted keys and no closing quote or brace, so it cannot be
        // parsed as login data.
        LoginFragmentTest.fragment(activity).onObjectDetected(new Barcode(Barcode.QR_CODE, Barcode.TEXT,
                "domain username password", "{domain: acme, username: alice, password"));
        shadowOf(Looper.getMainLooper()).idle();
        // lastAlert returns the message of the newest AlertDialog Robolectric has seen, or null if
        // there is none.
        assertEquals(LoginFragmentTest.text(R.string.qr_code_error), LoginFragmentTest.lastAlert());
        activity.findViewById(R.id.bButton).performClick(); // cancel: back to the login page
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llLoginContent).getVisibility());

        // no server at the address
        LoginFragmentTest.logIn(activity, "alice", "alice123");
        String connectionError = LoginFragmentTest.text(R.string.connect_error_warning) + " " + unreachable;
        // The failure shows up later, so waitUntil idles the main looper and checks again every 25
        // ms, failing after 400 tries (about 10 s).
        LoginFragmentTest.waitUntil("the connection error", () -> connectionError.equals(LoginFragmentTest.lastAlert()));
        LoginFragmentTest.waitUntil("the login form back", () -> activity.findViewById(R.id.lLogin).getVisibility() == View.VISIBLE);

        // the stub's address, a wrong password
        activity.findViewById(R.id.ibPreferences).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        LoginFragmentTest.enterDomain(activity, "127.0.0.1:" + LoginFragmentTest.server.getPort(), "");
        LoginFragmentTest.logIn(activity, "alice", "wrong");
        // The stub knows alice only with the password used in the last step, so "wrong" must
        // produce the forbidden alert rather than a connection error.
        LoginFragmentTest.waitUntil("the forbidden alert", () -> LoginFragmentTest.text(R.string.connect_forbidden_warning).equals(LoginFragmentTest.lastAlert()));
        LoginFragmentTest.waitUntil("the login form back", () -> activity.findViewById(R.id.lLogin).getVisibility() == View.VISIBLE);

        // "save credentials" off, the right password shown by the eye: signed in, the password not kept
        activity.findViewById(R.id.tvSave).performClick();
        activity.findViewById(R.id.llShowPassword).performClick();
        // A null transformation method means the password field shows plain text rather than dots.
        assertNull(((EditText) activity.findViewById(R.id.etPassword)).getTransformationMethod());
        LoginFragmentTest.logIn(activity, "alice", "alice123");
        // The login overlay becomes GONE only once the sign-in has succeeded.
        LoginFragmentTest.waitUntil("the overlay gone", () -> activity.findViewById(R.id.llLoginLayout).getVisibility() == View.GONE);
        ClientConnector cc = ClientSingleton.getClassSingleton().getClientConnector();
        assertEquals(Boolean.FALSE, cc.getProperty("savepass"));
        // This contrasts with the default case, where the password stays stored as a property of
        // the connector.
        assertNull(cc.getProperty("password"));
    }
}
