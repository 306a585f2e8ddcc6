/*
 * Attaches a number Alice already holds at a provider, and reads the confirmation code the stub
 * prints as though it had arrived by SMS. Before each test, System.out is teed into a buffer, and
 * waitForCode scans that buffer for the number's code. openForm grants phone permissions, opens
 * the accounts screen and the second provider's dialog, and then builds
 * RegistrationOldNumberActivity from the intent that dialog started. It stores form and
 * controller, so openForm must run before enterNumber, codeScreen or waitForCode. The tests
 * deliver the code by broadcast or by a setting stored while the form is in the background. They
 * also type a number too short or a wrong code.
 */
package smile.ringotel.it.settings.sipaccounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smile.android.api.util.diffutils.SignedInApplication.waitOnMain;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import smile.android.api.client.ClientSettings;
import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.SignedInApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.registration.itphone.fragments.Register1Fragment;
import smile.ringotel.it.settings.sipaccounts.fragments.add_provider.CreateSipProviderFragment;
import smile.ringotel.it.settings.sipaccounts.registration_it_old_number.RegistrationOldNumberActivity;

/**
 * Alice attaches a number she already has at a provider: the provider's dialog, her number,
 * then the code the provider texts to it. The accounts screen is started by its own intent (its
 * menu row is hidden).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
public class OldNumberTest {

    /**
     * JUnit creates a new instance for each test, so each test starts with an empty buffer.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream console;
    private RegistrationOldNumberActivity form;
    private ActivityController<RegistrationOldNumberActivity> controller;

    @Before
    public void watchTheTexts() {
        // the stub prints the code it would text; the test reads it there as the phone receives it
        console = System.out;
        // Autoflush is on. Each write is also copied to the real console, so output still shows
        // while it is captured.
        System.setOut(new PrintStream(printed, true) {
            @Override public void write(byte[] b, int off, int len) { super.write(b, off, len); console.write(b, off, len); }
        });
    }

    @After
    public void restore() {
        // Without this, later test classes would keep printing into this test's buffer.
        System.setOut(console);
    }

    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void theTextedCodeAttachesTheNumber() throws Exception {
        openForm();
        // The code is awaited for the digits alone, so the form must send the number without its
        // brackets, spaces and dashes.
        enterNumber("(050) 123-45-67");
        String code = waitForCode("0501234567");
        // the SMS arrives: the app's receiver hands the code on as it does for an SMS
        Application app = RuntimeEnvironment.getApplication();
        // Sends the app's own registration-code broadcast, limited to this package, with the code
        // under the "number" extra.
        app.sendBroadcast(new Intent(Constants.SEND_REGISTRATION_CODE).setPackage(app.getPackageName()).putExtra("number", code));
        // codeScreen returns null until the code fragment shows, and code.equals(null) is false,
        // so the wait goes on.
        waitOnMain("the code filled in", () -> code.equals(codeScreen().getCode()));
        // llNext submits the filled-in code to the provider.
        form.findViewById(R.id.llNext).performClick();

        // The form finishes only after the provider accepts the code; the account list is then
        // checked for the number.
        waitOnMain("the form closed", form::isFinishing);
        List<Map> accounts = SignedInApplication.alice().getSIPAccounts();
        assertTrue(accounts.stream().anyMatch(a -> "0501234567".equals(a.get("phone"))));
    }

    /** A code kept under ACTIVATION_CODE while the form was in the background is submitted when it returns. */
    @Test
    public void theStoredCodeIsSubmittedOnReturn() throws Exception {
        openForm();
        enterNumber("0509876543");
        String code = waitForCode("0509876543");
        // Pauses and stops the form, so the code below is written while it is in the background.
        controller.pause().stop();
        ClientSettings.setParameter(ClientSingleton.ACTIVATION_CODE, code);
        // On return the form is expected to read ACTIVATION_CODE and submit it without any tap.
        controller.start().resume();

        waitOnMain("the form closed", form::isFinishing);
        // After it is used, the stored code is cleared to an empty string.
        assertEquals("", ClientSettings.getString(ClientSingleton.ACTIVATION_CODE, ""));
        assertTrue(SignedInApplication.alice().getSIPAccounts().stream().anyMatch(a -> "0509876543".equals(((Map) a).get("phone"))));
    }

    /**
     * A code texted before a number was asked for is ignored; a short number is refused on the
     * spot; a wrong code is refused by the provider and the form stays.
     */
    @Test
    @Config(instrumentedPackages = "fresh.sandbox.oldnumber.wrong")
    public void shortNumberAndWrongCodeAreRefused() throws Exception {
        openForm();
        Application app = RuntimeEnvironment.getApplication();
        // A code broadcast before any number has been requested.
        app.sendBroadcast(new Intent(Constants.SEND_REGISTRATION_CODE).setPackage(app.getPackageName()).putExtra("number", "1234"));
        // Runs the broadcast's main-thread work now, so that any effect of it would come before
        // the next step.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        enterNumber("12345");
        // A number too short is refused at once: the alert quotes the number, then ". ", then the
        // warning text, and the number field stays shown.
        assertEquals("12345. " + form.getString(R.string.reg5_warning1_), latestAlert());
        assertTrue(form.getSupportFragmentManager().findFragmentById(R.id.content_body) instanceof
                smile.ringotel.it.settings.sipaccounts.registration_it_old_number.fragments.EnterOldNumberFragment);

        enterNumber("0507654321");
        String code = waitForCode("0507654321");
        // Picks a four-digit code that differs from the real one: "1111" if the provider sent
        // "0000", otherwise "0000".
        String wrong = code.equals("0000") ? "1111" : "0000";
        ((EditText) form.findViewById(R.id.et1)).setText(wrong.substring(0, 1));
        ((EditText) form.findViewById(R.id.et2)).setText(wrong.substring(1, 2));
        ((EditText) form.findViewById(R.id.et3)).setText(wrong.substring(2, 3));
        ((EditText) form.findViewById(R.id.et4)).setText(wrong.substring(3, 4));
        form.findViewById(R.id.llNext).performClick();
        // the provider's refusal, shown as it words it
        waitOnMain("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null && "Invalid code".equals(latestAlert()));
        // After the refusal the form stays open and no account with this number exists.
        assertFalse(form.isFinishing());
        assertTrue(SignedInApplication.alice().getSIPAccounts().stream().noneMatch(a -> "0507654321".equals(((Map) a).get("phone"))));
    }

    /** The app started and signed in, the accounts screen's provider list, the second provider's dialog and its "enter" button. */
    public void openForm() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the person allowed the phone permissions the form asks for
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG);
        SignedInApplication.mainScreen();
        SipAccountsActivity screen = Robolectric.buildActivity(SipAccountsActivity.class).setup().get();
        // The body fragment is added after setup, so the test waits for it before checking its
        // type.
        waitOnMain("the accounts screen", () -> screen.getSupportFragmentManager().findFragmentById(R.id.container_body) != null);
        // once she has a number the screen lists her accounts; the button opens the providers
        if (!(screen.getSupportFragmentManager().findFragmentById(R.id.container_body) instanceof CreateSipProviderFragment))
            screen.findViewById(R.id.fab).performClick();
        // A one-element array lets the lambda keep the list view it found.
        RecyclerView[] list = new RecyclerView[1];
        // Three rows are awaited before the layout, so that row 1 exists.
        waitOnMain("the providers", () -> (list[0] = screen.findViewById(R.id.list)) != null && list[0].getAdapter() != null && list[0].getAdapter().getItemCount() == 3);
        // Row 1 is the second provider, whose dialog offers entering a number already held.
        openProvider(list[0], 1);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.bEnter).performClick();

        Intent started = null;
        // Keeps the last started intent aimed at RegistrationOldNumberActivity; the other intents
        // the screen started are skipped.
        for (Intent i; (i = shadowOf(screen).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && RegistrationOldNumberActivity.class.getName().equals(i.getComponent().getClassName())) started = i;
        // The controller is kept so that a test can pause, stop and resume this activity later.
        controller = Robolectric.buildActivity(RegistrationOldNumberActivity.class, started).setup();
        form = controller.get();
        // Runs pending main-thread work so that the form's first fragment is in place before
        // openForm returns.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void openProvider(RecyclerView list, int row) {
        // A fixed measure and layout make the RecyclerView create the row views that getChildAt
        // reads.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(row).findViewById(R.id.layout_item).performClick();
    }

    public void enterNumber(String number) throws InterruptedException {
        // Clears the earlier dialogs, so latestAlert can only report one raised by this request.
        ShadowDialog.reset();
        ((EditText) form.findViewById(R.id.etOldNumber)).setText(number);
        form.findViewById(R.id.bRequest).performClick();
        // Runs the work queued by the click before the caller checks for alerts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    public Register1Fragment codeScreen() {
        Fragment f = form.getSupportFragmentManager().findFragmentById(R.id.content_body);
        // Returns null until a Register1Fragment is in place and has its view.
        return f instanceof Register1Fragment && f.getView() != null ? (Register1Fragment) f : null;
    }

    private static String latestAlert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    public String waitForCode(String number) throws InterruptedException {
        // The number is quoted, so that its digits match literally and each number's code stays
        // apart.
        Pattern p = Pattern.compile("code for " + Pattern.quote(number) + ": (\\d+)");
        String[] code = new String[1];
        waitOnMain("the code for " + number, () -> {
            // Scans the whole buffer on each poll, since the code may have been printed before the
            // wait began.
            Matcher m = p.matcher(printed.toString());
            if (m.find()) code[0] = m.group(1);
            // The wait ends only when the code has been printed and the code screen is also ready
            // to receive it.
            return code[0] != null && codeScreen() != null;
        });
        return code[0];
    }
}
