package smile.ringotel.it.registration.ringophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.android.material.textfield.TextInputLayout;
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

import smile.android.api.client.ClientSettings;
import smile.ringotel.it.registration.ringophone.qr_reader.utils.BarcodeTrackerFactory;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.mainclasses.SipService;
import smile.cti.client.ClientConnector;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.R;
import stub.StubServer;


/** J4: a QR code of the login data, read by the barcode detector, signs in. */
@RunWith(RobolectricTestRunner.class)
public class LoginFragmentQrTest {

    @BeforeClass
    public static void startServer() throws Exception {
        LoginFragmentTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        LoginFragmentTest.stopServer();
    }

    @Test
    public void qrCodeSignsIn() throws Exception {
        MainActivity activity = LoginFragmentTest.launch();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.findViewById(R.id.ivDQRReader).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llQRReader).getVisibility());

        // the frame the camera would hand the reader's detector
        BarcodeDetector detector = new BarcodeDetector.Builder(activity).build();
        detector.setProcessor(new MultiProcessor.Builder<>(new BarcodeTrackerFactory(LoginFragmentTest.fragment(activity))).build());
        detector.receiveFrame(new Frame.Builder().setBitmap(LoginFragmentTest.qrCode(
                "{\"domain\": \"127.0.0.1:" + LoginFragmentTest.server.getPort() + "\", \"username\": \"bob\", \"password\": \"bob123\"}")).build());

        LoginFragmentTest.waitUntil("the overlay gone", () -> activity.findViewById(R.id.llLoginLayout).getVisibility() == View.GONE);
        assertEquals("bob", ClientSingleton.getClassSingleton().getClientConnector().getUserId());
    }
}
