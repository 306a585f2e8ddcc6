package smile.ringotel.it.registration.ringophone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.mainclasses.SipService;
import smile.cti.client.ClientConnector;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.R;
import stub.StubServer;

/**
 * Logging in from the login page of a fresh install against the stub server: the domain typed is
 * the server's address (host:port), then user and password. Each case that starts from a fresh
 * install is a class of its own (LoginFragmentDomainTest, LoginFragmentAlertsTest,
 * LoginFragmentQrTest), since surefire gives each class its own JVM and the library's singletons
 * live as long as the JVM; the helpers here serve them all.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

    static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(0, new File("stubs/server/users.txt"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void userAndPasswordSignInAndShowTheTabs() {
        MainActivity activity = launch();
        enterDomain(activity, "127.0.0.1:" + server.getPort(), "");
        logIn(activity, "alice", "alice123");

        waitUntil("the overlay gone", () -> activity.findViewById(R.id.llLoginLayout).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_view_pager).getVisibility());
        ClientConnector cc = ClientSingleton.getClassSingleton().getClientConnector();
        assertEquals("alice", cc.getUserId());
        // "save credentials" is on by default: the login is kept for the next start
        assertEquals("alice123", new String((char[]) cc.getProperty("password")));
    }

    /** The login fragment over the main screen. */
    static LoginFragment fragment(MainActivity activity) {
        return (LoginFragment) activity.getSupportFragmentManager().findFragmentById(R.id.llLoginLayout);
    }

    /** The message of the alert shown last. */
    static String lastAlert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** A free port on 127.0.0.1 that nothing listens on. */
    static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** A QR code of the text, drawn black on white as a camera would see it. */
    static Bitmap qrCode(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        for (int x = 0; x < matrix.getWidth(); x++)
            for (int y = 0; y < matrix.getHeight(); y++)
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
        return bitmap;
    }

    /** A fresh install's launcher activity, the host giving the SIP service's binder. */
    static MainActivity launch() {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), SipService.class), new SipService().onBind(null));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Types the domain (and proxy) on the domain page and goes on to the login page. */
    static void enterDomain(MainActivity activity, String domain, String proxy) {
        ((EditText) activity.findViewById(R.id.etDomain)).setText(domain);
        ((EditText) activity.findViewById(R.id.etProxy)).setText(proxy);
        activity.findViewById(R.id.bButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void logIn(MainActivity activity, String user, String password) {
        ((EditText) activity.findViewById(R.id.etLogin)).setText(user);
        ((EditText) activity.findViewById(R.id.etPassword)).setText(password);
        activity.findViewById(R.id.bButton).performClick();
    }

    /** Runs the main looper until the condition holds, for up to 10 s. */
    static void waitUntil(String what, BooleanSupplier condition) {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }
}
