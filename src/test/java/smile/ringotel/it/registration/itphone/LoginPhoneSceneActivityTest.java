/*
 * Runs the phone-or-email login screen against a local StubServer on a fresh install. The SIP
 * service's binder is handed out through the shadow application, and the client connector is
 * pointed at the stub with its saved login cleared. System.out is teed into a buffer, and
 * waitForCode searches it for the code the stub prints. Each test opens the screen for a result
 * from MainActivity, enters a number or address, then types or receives the code. The screen's
 * result is handed back to MainActivity through the shadow. Teardown restores System.out, resets
 * the SMS-request flag and the client singleton, and stops the stub.
 */
package smile.ringotel.it.registration.itphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.mainclasses.SipService;
import smile.cti.client.ClientConnector;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.R;
import smile.ringotel.it.registration.itphone.fragments.Register1Fragment;
import stub.StubServer;

/**
 * Sign up or log in by phone number or email with a code, on a fresh install. Nothing in the
 * build opens the screen, so the launcher opens it by its own intent, for the result that
 * MainActivity handles (LOGIN_DIALOG).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginPhoneSceneActivityTest {

    /**
     * Request code under which openLoginScreen starts the screen; returnResultToMain answers that
     * same request.
     */
    private static final int LOGIN_DIALOG = 10001;

    private StubServer server;
    /**
     * JUnit makes a new instance per test method, so this buffer holds only the current test's
     * output.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /**
     * The real System.out, kept so the tee can forward to it and teardown can restore it.
     */
    private PrintStream console;
    private Application app;
    private MainActivity main;
    private LoginPhoneSceneActivity login;

    @Before
    public void startAppAndStub() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the host delivers the SIP service's binder, as a device does when the Connector binds it
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SipService.class), new SipService().onBind(null));
        // The stub loads its users from stubs/server/users.txt; the port it listens on is read
        // back with getPort for the connector's address.
        server = StubServer.start(0, new File("stubs/server/users.txt"));
        // the stub prints the code it would text; the test reads it there as the user reads the SMS
        console = System.out;
        System.setOut(new PrintStream(printed, true) {
            // Each write goes to both the buffer and the real console, so printed codes stay
            // visible in the test log.
            @Override public void write(byte[] b, int off, int len) { super.write(b, off, len); console.write(b, off, len); }
        });
        // the installed app knows its server and keeps no login (the connector outlives a test here)
        ClientConnector kept = ClientConnector.getInstance(app.getPackageName());
        kept.setServerAddress("127.0.0.1:" + server.getPort());
        kept.setProperty("server", "127.0.0.1:" + server.getPort());
        kept.setProperty("login", null);
        kept.setProperty("password", null);
        // Built only after the connector settings, so MainActivity starts with the stub's address
        // and no login.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    @After
    public void stop() {
        // Restored first, so output from the rest of teardown goes only to the console.
        System.setOut(console);
        // A static flag that would otherwise carry over into the next test.
        ClientSingleton.IS_SMS_CODE_REQUESTED = false;
        ClientSingleton.getClassSingleton().doOnExit();
        server.stop();
    }

    @Test
    public void signUpByPhoneWithTheTextedCodeOpensTheCallsTab() throws Exception {
        grantPhonePermissions();
        openLoginScreen();
        enter("+380501234567", R.id.bCreateAccount);
        typeCode(waitForCode("+380501234567"));
        login.findViewById(R.id.llNext).performClick();

        returnResultToMain();
        waitFor("the calls tab", () -> main.findViewById(R.id.llLoginLayout).getVisibility() == View.GONE);
        assertEquals("+380501234567", ClientSingleton.getClassSingleton().getClientConnector().getUserId());
        // The ViewPager2 is the first child of ll_view_pager, and after sign-up it must be on the
        // numpad tab.
        ViewPager2 pager = (ViewPager2) ((LinearLayout) main.findViewById(R.id.ll_view_pager)).getChildAt(0);
        assertEquals(MainActivity.NUMPAD_TAB, pager.getCurrentItem());
    }

    @Test
    public void theCreateAccountButtonSaysSo() {
        openLoginScreen();
        // The button shows the string upper-cased, so the resource is upper-cased before
        // comparing.
        assertEquals(app.getString(R.string.registration_create_account).toUpperCase(),
                ((TextView) login.findViewById(R.id.bCreateAccount)).getText().toString());
    }

    @Test
    public void theCodeArrivingBySmsSignsIn() throws Exception {
        grantPhonePermissions();
        openLoginScreen();
        enter("+380507654321", R.id.bEnter);
        String code = waitForCode("+380507654321");

        // the device hands the SMS to the app's receiver
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // The PDU carries the code as its text; the "3gpp" format makes Android parse it as a GSM
        // message.
        sms.putExtra("pdus", new Object[]{deliverPdu("+15550000", code)});
        sms.putExtra("format", "3gpp");
        app.sendBroadcast(sms);
        idle();

        // The code page's fragment must hold the code taken from the SMS, with nothing typed.
        assertEquals(code, ((Register1Fragment) login.getSupportFragmentManager().findFragmentById(R.id.content_body)).getCode());
        Intent result = returnResultToMain();
        assertEquals("+380507654321", result.getStringExtra("number"));
        // The default of true makes a missing extra fail as well; bEnter logs in rather than
        // registering.
        assertFalse("logging in, not a registration", result.getBooleanExtra("registrationMode", true));
    }

    @Test
    public void signUpByEmailAsksForTheMailedCodeAndSignsIn() throws Exception {
        openLoginScreen();
        enter("new.user@example.org", R.id.bCreateAccount);
        assertEquals(app.getString(R.string.registration_label_3), ((TextView) login.findViewById(R.id.tvLabel1)).getText().toString());
        typeCode(waitForCode("new.user@example.org"));
        login.findViewById(R.id.llNext).performClick();

        assertTrue(returnResultToMain().getBooleanExtra("registrationMode", false));
    }

    @Test
    public void deniedPhonePermissionsStillSendTheCodeForHandEntry() throws Exception {
        openLoginScreen();
        enter("+380501112233", R.id.bCreateAccount);
        // the host answers the permission request: denied
        login.onRequestPermissionsResult(LoginPhoneSceneActivity.PERMISSIONS_REQUEST_CALL_STATE,
                new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE}, new int[]{-1, -1});
        idle();

        assertEquals(app.getString(R.string.registration_label_2), ((TextView) login.findViewById(R.id.tvLabel1)).getText().toString());
        // The code is still sent even though both permissions were denied, so the user can type it
        // by hand.
        assertNotNull(waitForCode("+380501112233"));
    }

    @Test
    public void aWrongCodeIsRefusedAndTheRightOneTypedAgainSignsIn() throws Exception {
        grantPhonePermissions();
        openLoginScreen();
        enter("+380509998877", R.id.bCreateAccount);
        String code = waitForCode("+380509998877");
        // A four-digit code that surely differs from the real one: 0000, or 1111 when the real
        // code is 0000.
        typeCode(code.equals("0000") ? "1111" : "0000");
        login.findViewById(R.id.llNext).performClick();

        waitFor("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("InvalidCode", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(login.isFinishing());
        // The connector has no login stored after the wrong code.
        assertNull("no account handed out", ClientSingleton.getClassSingleton().getClientConnector().getProperty("login"));

        // the code page stays for another try
        typeCode(code);
        login.findViewById(R.id.llNext).performClick();
        assertTrue(returnResultToMain().getBooleanExtra("registrationMode", false));
    }

    @Test
    public void aShortNumberAndAMissingDigitAreRefusedBeforeAnythingIsSent() throws Exception {
        grantPhonePermissions();
        openLoginScreen();
        // a code texted before a number was sent finds no code page and is ignored
        app.sendBroadcast(new Intent(Constants.SEND_REGISTRATION_CODE).setPackage(app.getPackageName()).putExtra("number", "1234"));
        idle();
        // Five digits are refused: the warning quotes the input followed by reg5_warning1_, and
        // the number field etDAta is still on screen.
        enter("12345", R.id.bCreateAccount);
        assertEquals("12345. " + app.getString(R.string.reg5_warning1_), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNotNull("still on the number page", login.findViewById(R.id.etDAta));

        enter("+380501230000", R.id.bCreateAccount);
        // Waiting for the code makes sure the code page is up before only its first field is
        // filled.
        waitForCode("+380501230000");
        ((EditText) login.findViewById(R.id.et1)).setText("1");
        ((EditText) login.findViewById(R.id.et4)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Pressing done on the last field with three fields empty gives reg5_warning2 instead of
        // submitting.
        idle();
        assertEquals(app.getString(R.string.reg5_warning2), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(login.isFinishing());
    }

    private void grantPhonePermissions() {
        // Granted up front so the screen needs no permission request; the denied-permission test
        // skips this and answers the request itself.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG);
    }

    private void openLoginScreen() {
        main.startActivityForResult(new Intent(main, LoginPhoneSceneActivity.class), LOGIN_DIALOG);
        // peek leaves the request queued for returnResultToMain to consume later.
        Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
        login = Robolectric.buildActivity(LoginPhoneSceneActivity.class, intent).setup().get();
        idle();
    }

    /** Types into the number field with the soft keyboard up, as a device shows it, and presses the button. */
    private void enter(String text, int button) {
        // with the keyboard up the window's visible frame is half the screen
        View root = login.getWindow().getDecorView();
        // Sets the display height to half the decor view's height, then dispatches a global layout
        // so the screen's layout listeners run with that height before text is entered.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(root.getHeight() / 2);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        ((EditText) login.findViewById(R.id.etDAta)).setText(text);
        login.findViewById(button).performClick();
        idle();
    }

    private void typeCode(String code) {
        ((EditText) login.findViewById(R.id.et1)).setText(code.substring(0, 1));
        ((EditText) login.findViewById(R.id.et2)).setText(code.substring(1, 2));
        ((EditText) login.findViewById(R.id.et3)).setText(code.substring(2, 3));
        ((EditText) login.findViewById(R.id.et4)).setText(code.substring(3, 4));
    }

    /** Waits for the screen to finish with result 123 and hands its result to MainActivity, as the host does. */
    private Intent returnResultToMain() throws InterruptedException {
        waitFor("the sign-in", login::isFinishing);
        assertEquals(MainActivity.REGISTRATION_OK, shadowOf(login).getResultCode());
        Intent result = shadowOf(login).getResultIntent();
        // getNextStartedActivityForResult removes the request that openLoginScreen only peeked at,
        // and receiveResult hands the screen's result to MainActivity under that request's code.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, MainActivity.REGISTRATION_OK, result);
        return result;
    }

    private String waitForCode(String key) throws InterruptedException {
        // Matches text such as "code for +380501234567: 4821"; Pattern.quote keeps the plus sign
        // and the dots of an address literal.
        Pattern p = Pattern.compile("code for " + Pattern.quote(key) + ": (\\d+)");
        // One-element array so the lambda can keep the match; the whole buffer is searched on each
        // poll and the first match wins.
        String[] code = new String[1];
        waitFor("the code for " + key, () -> {
            Matcher m = p.matcher(printed.toString());
            if (m.find()) code[0] = m.group(1);
            return code[0] != null;
        });
        return code[0];
    }

    /** A GSM SMS-DELIVER PDU (no service centre, 7-bit text) as the radio hands it over. */
    public static byte[] deliverPdu(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        String digits = from.replace("+", "");
        // An empty service-centre field, followed by 0x04, an SMS-DELIVER first octet.
        pdu.write(0x00);
        pdu.write(0x04);
        // The sender length counts digits, not bytes: 8 for +15550000.
        pdu.write(digits.length());
        // 0x91 is the address type for an international number.
        pdu.write(0x91);
        // Digits are stored as swapped nibble pairs, padded with F when their count is odd:
        // 15550000 becomes 51 55 00 00, and 12345 becomes 21 43 F5.
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2)
            pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        // Protocol identifier and data coding scheme, both zero; a zero coding scheme means the
        // GSM 7-bit default alphabet that the packing below follows.
        pdu.write(0x00);
        pdu.write(0x00);
        pdu.writeBytes(new byte[]{0x62, 0x10, 0x71, 0x21, 0x43, 0x65, 0x00});
        // The user data length counts characters (septets), not bytes.
        pdu.write(text.length());
        int acc = 0, bits = 0;
        // Packs each character's low seven bits end to end, lowest bits first, and writes a byte
        // whenever eight are ready. A four-character code is 28 bits: the loop writes three full
        // bytes, and a fourth holds the last four bits.
        for (char c : text.toCharArray()) {
            acc |= (c & 0x7f) << bits;
            bits += 7;
            while (bits >= 8) { pdu.write(acc & 0xff); acc >>= 8; bits -= 8; }
        }
        // Writes any leftover bits as a final byte.
        if (bits > 0) pdu.write(acc & 0xff);
        return pdu.toByteArray();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Polls for up to 15 s, running what the app posts to the main thread meanwhile. */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Each of the 300 rounds advances the looper's clock by 50 ms and sleeps 50 ms of real
        // time.
        for (int i = 0; i < 300; i++) {
            // the main thread's clock goes on with the real one, so posted delays come due
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            // The real sleep lets the stub's and the connector's threads make progress between
            // looper runs.
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }
}
