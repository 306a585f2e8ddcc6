/*
 * Signs in through the QR reader. Clicking the QR icon makes the activity ask for the camera, and
 * the test answers the request as the host would. A real Vision BarcodeDetector, given trackers
 * from the app's own BarcodeTrackerFactory, then reads a bitmap frame holding JSON with the stub's
 * address and bob's login. The test passes once the overlay is gone and the connector's user is
 * bob.
 */
package smile.ringotel.it.registration.ringophone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import smile.android.api.mainclasses.ClientSingleton;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.R;
import smile.ringotel.it.registration.ringophone.qr_reader.utils.BarcodeTrackerFactory;

/** Logging in by QR code: the code's login data, read by the barcode detector, signs in. */
@RunWith(RobolectricTestRunner.class)
public class LoginFragmentQrTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // The same stub server helper as LoginFragmentTest, started once for the class.
        LoginFragmentTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        LoginFragmentTest.stopServer();
    }

    @Test
    public void qrCodeSignsIn() throws Exception {
        MainActivity activity = LoginFragmentTest.launch();
        // The camera has not been granted yet, so this click must end in a permission request,
        // which the next lines check.
        activity.findViewById(R.id.ivDQRReader).performClick();
        // the host asks for the camera and the user allows it
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Robolectric does not answer permission requests by itself, so the test grants the
        // permission and calls the activity's result callback with the request code that was asked
        // for.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llQRReader).getVisibility());

        // a detector with trackers as the reader builds them, given the frame a camera would give
        BarcodeDetector detector = new BarcodeDetector.Builder(activity).build();
        // Trackers come from the fragment-bound factory, so a detected code reaches the fragment
        // by the same path the reader uses.
        detector.setProcessor(new MultiProcessor.Builder<>(new BarcodeTrackerFactory(LoginFragmentTest.fragment(activity))).build());
        detector.receiveFrame(new Frame.Builder().setBitmap(LoginFragmentTest.qrCode(
                "{\"domain\": \"127.0.0.1:" + LoginFragmentTest.server.getPort() + "\", \"username\": \"bob\", \"password\": \"bob123\"}")).build());

        LoginFragmentTest.waitUntil("the overlay gone", () -> activity.findViewById(R.id.llLoginLayout).getVisibility() == View.GONE);
        // The connector's user id comes from the code, which shows the login used the QR data
        // rather than anything typed.
        assertEquals("bob", ClientSingleton.getClassSingleton().getClientConnector().getUserId());
    }
}
