package smile.android.api.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.SignedInApplication;
import smile.ringotel.it.registration.itphone.LoginPhoneSceneActivityTest;
import smile.ringotel.it.settings.sipaccounts.OldNumberTest;

/**
 * J70: the SMS with the code that the provider texts is caught by the app's receiver (the
 * manifest's SMS_RECEIVED receiver) and fills the open code form of the number alice attaches.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
public class SmsCodeTest {

    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void theTextedCodeFillsTheCodeForm() throws Exception {
        OldNumberTest form = new OldNumberTest();
        form.watchTheTexts();
        try {
            form.openForm();
            form.enterNumber("0501112233");
            String code = form.waitForCode("0501112233");
            sms(code);
            SignedInApplication.waitOnMain("the code filled in", () -> code.equals(form.codeScreen().getCode()));
        } finally {
            form.restore();
        }
    }

    /** A text before any code was asked for, and a text that is not all digits, fill nothing. */
    @Test
    @Config(instrumentedPackages = "fresh.sandbox.smscode.ignored")
    public void aTextNotAwaitedOrNotACodeFillsNothing() throws Exception {
        OldNumberTest form = new OldNumberTest();
        form.watchTheTexts();
        try {
            form.openForm();
            sms("4321");
            form.enterNumber("0502223344");
            form.waitForCode("0502223344");
            sms("Code 4321");
            assertEquals("", form.codeScreen().getCode());
            Application app = RuntimeEnvironment.getApplication();
            assertTrue(new ArrayList<>(shadowOf(app).getBroadcastIntents()).stream().noneMatch(i -> Constants.SEND_REGISTRATION_CODE.equals(i.getAction())));
            assertTrue("a code is still awaited", ClientSingleton.IS_SMS_CODE_REQUESTED);
        } finally {
            form.restore();
        }
    }

    /** The radio's SMS_RECEIVED broadcast, with one GSM PDU from the provider. */
    private static void sms(String text) {
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", new Object[]{LoginPhoneSceneActivityTest.deliverPdu("+15550000", text)});
        sms.putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
