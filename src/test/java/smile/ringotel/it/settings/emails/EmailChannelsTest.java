/*
 * Before each test, seeds two channels at the stub through alice's connector, opens the settings
 * through the menu tab and its e-mail button, and waits for both rows. Each test then works on an
 * edit screen inside the same SettingsActivity. There ivProfileDone saves, and fab adds on the
 * list or deletes on the edit screen. Results are checked against what alice's connector reports
 * for each channel, found by the profileid that holds its address. Rows are found by name after
 * the list is laid out, which rows forces.
 */
package smile.ringotel.it.settings.emails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.settings.SettingsActivity;

/**
 * Alice's e-mail channels in the settings: the list shows the stub's two, one is edited with a
 * signature (kept where the e-mail reply reads it), one added, one deleted, each at the stub; a
 * channel without its server is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
public class EmailChannelsTest {

    @AfterClass
    public static void stopServer() {
        // SignedInApplication.server is null if no test started it, hence the check.
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    /**
     * Shared by both tests and set afresh by twoChannelsListed before each one.
     */
    private ClientConnector alice;
    private SettingsActivity settings;

    /** The stub has two channels of alice's; the menu tab opens the settings and its e-mail row. */
    @Before
    public void twoChannelsListed() throws Exception {
        MainActivity main = SignedInApplication.mainScreen();
        alice = SignedInApplication.alice();
        alice.setEmailChannel(channel("Sales", "sales@example.test", "imap.example.test", "imap"));
        alice.setEmailChannel(channel("Support", "support@example.test", "pop.example.test", "pop3"));
        // Both channels must be listed by the connector before the settings screen reads them.
        SignedInApplication.waitFor("two channels", () -> alice.getEmailChannels().size() == 2);

        main.findViewById(R.id.tab_menu_indicator).performClick();
        SignedInApplication.waitOnMain("the menu tab", () -> main.getMenuDraiwerLayout() != null && main.getMenuDraiwerLayout().isResumed());
        main.getMenuDraiwerLayout().getView().findViewById(R.id.llMenuSettings).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        settings.findViewById(R.id.btEmail).performClick();
        // The list must show both rows, laid out, before a test taps one.
        rows(2);
    }

    @Test
    public void aChannelIsEditedWithASignatureOneAddedAndOneDeleted() throws Exception {
        // Sales opens with its data; a new name, its password and a signature go to the stub
        rowOf("Sales").performClick();
        // The edit screen counts as filled once the Sales address shows in its field.
        SignedInApplication.waitOnMain("Sales on the edit screen", () -> "sales@example.test".equals(text(R.id.etAddress)));
        assertEquals("imap.example.test", text(R.id.etMailServer));
        assertTrue(((RadioButton) settings.findViewById(R.id.rb_imap)).isChecked());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.ivProfileDone).getVisibility());
        type(R.id.etName, "Sales desk");
        type(R.id.etPassword, "sales-pw");
        type(R.id.etSignature, "Kind regards, Alice");
        settings.findViewById(R.id.ivProfileDone).performClick();
        // The rename is polled at the stub through the connector's channel list, found by address.
        SignedInApplication.waitFor("the new name at the stub", () -> "Sales desk".equals(field("sales@example.test", "name")));
        // MobileApplication.emailAddressesMap keeps the signature under the channel's address.
        SignedInApplication.waitFor("the signature where the reply reads it",
                () -> "Kind regards, Alice".equals(MobileApplication.emailAddressesMap.get("sales@example.test")));
        assertEquals("Kind regards, Alice", alice.getEmailSignature("sales@example.test"));

        // a new pop3 channel from the add button
        rows(2);
        settings.findViewById(R.id.fab).performClick();
        // An empty address with pop3 selected marks a new channel's screen.
        SignedInApplication.waitOnMain("an empty edit screen", () -> settings.findViewById(R.id.etAddress) != null
                && ((RadioButton) settings.findViewById(R.id.rb_pop3)).isChecked() && text(R.id.etAddress).isEmpty());
        type(R.id.etName, "Billing");
        type(R.id.etAddress, "billing@example.test");
        type(R.id.etPassword, "billing-pw");
        type(R.id.etMailServer, "pop.billing.test");
        settings.findViewById(R.id.ivProfileDone).performClick();
        SignedInApplication.waitFor("the third channel", () -> alice.getEmailChannels().size() == 3);
        // pop3 is saved because the preselected radio button was left as it was.
        assertEquals("pop3", field("billing@example.test", "protocol"));
        assertEquals("pop.billing.test", field("billing@example.test", "hostname"));

        // Support is deleted after the confirmation and goes from the list
        rows(-1);
        rowOf("Support").performClick();
        SignedInApplication.waitOnMain("Support on the edit screen", () -> "support@example.test".equals(text(R.id.etAddress)));
        // On the edit screen the same fab deletes, and a confirmation dialog follows.
        settings.findViewById(R.id.fab).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // field returns null once no channel with that address remains.
        SignedInApplication.waitOnMain("Support gone at the stub", () -> field("support@example.test", "name") == null);
        rows(2);
        // Done is hidden on the list, so its being gone shows the edit screen closed.
        assertEquals(View.GONE, settings.findViewById(R.id.ivProfileDone).getVisibility());
    }

    @Test
    @Config(instrumentedPackages = "fresh.sandbox.email.channels")
    public void aChannelWithoutItsServerIsRefused() throws Exception {
        rowOf("Support").performClick();
        SignedInApplication.waitOnMain("Support on the edit screen", () -> "support@example.test".equals(text(R.id.etAddress)));
        type(R.id.etPassword, "support-pw");
        // Clearing the server field is what makes the save refused.
        type(R.id.etMailServer, "");
        type(R.id.etName, "Help desk");
        settings.findViewById(R.id.ivProfileDone).performClick();

        // The refusal is a dialog carrying the email_error text, shown while the edit screen stays
        // open.
        Dialog refusal = ShadowDialog.getLatestDialog();
        assertTrue(refusal.isShowing());
        assertEquals(settings.getString(R.string.email_error),
                ((TextView) refusal.findViewById(android.R.id.message)).getText().toString());
        // still on the edit screen, nothing sent
        assertEquals(View.VISIBLE, settings.findViewById(R.id.etMailServer).getVisibility());
        // The stub still has the old name and host, so the typed name was not sent.
        assertEquals("Support", field("support@example.test", "name"));
        assertEquals("pop.example.test", field("support@example.test", "hostname"));

        // with its server, but the server gone: the failure is shown
        type(R.id.etMailServer, "pop.example.test");
        // With the server stopped the connector goes offline, state 0, and Done is pressed only
        // after that.
        SignedInApplication.server.stop();
        SignedInApplication.waitOnMain("alice offline", () -> alice.getUserInfo(false).getState() == 0);
        settings.findViewById(R.id.ivProfileDone).performClick();
        // The failure shows as an alert titled with error_warning.
        SignedInApplication.waitOnMain("the failure", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(settings.getString(R.string.error_warning), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /**
     * One channel in the map shape setEmailChannel takes, keyed by name, address, hostname,
     * protocol and password.
     */
    private static Map<String, Object> channel(String name, String address, String host, String protocol) {
        Map<String, Object> channel = new HashMap<>();
        channel.put("name", name);
        channel.put("address", address);
        channel.put("hostname", host);
        channel.put("protocol", protocol);
        channel.put("password", "secret");
        return channel;
    }

    /** A field of the channel of this address as alice's connector has it, or null. */
    private String field(String address, String key) {
        for (Map<String, String> ch : alice.getEmailChannels())
            if (address.equals(((Map) ch).get("profileid"))) {
                Object value = ((Map) ch).get(key);
                // Values are turned to strings; a missing key gives null, as a missing channel
                // does below.
                return value == null ? null : value.toString();
            }
        return null;
    }

    private String text(int id) {
        return ((EditText) settings.findViewById(id)).getText().toString();
    }

    private void type(int id, String text) {
        ((EditText) settings.findViewById(id)).setText(text);
    }

    private RecyclerView list() {
        return settings.findViewById(R.id.list);
    }

    /** Waits for the list to show this many rows (-1: any), laid out. */
    private void rows(int count) throws InterruptedException {
        SignedInApplication.waitOnMain(count + " channel rows", () -> {
            RecyclerView list = list();
            // By operator precedence the last test reads count >= 0 && the count differs, so -1
            // skips only the count check, while a missing or empty list always keeps waiting.
            if (list == null || list.getAdapter() == null || list.getAdapter().getItemCount() == 0
                    || count >= 0 && list.getAdapter().getItemCount() != count) return false;
            // An exact 480 by 800 pixel size makes the list lay out its rows; the wait ends when
            // every item has a child, so rowOf can find any of them.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            return list.getChildCount() == list.getAdapter().getItemCount();
        });
    }

    private View rowOf(String name) {
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.tvUserName)).getText().toString())) return row;
        }
        // Failing with the row's name makes a missing row readable in the test's failure message.
        throw new AssertionError("no row " + name);
    }
}
