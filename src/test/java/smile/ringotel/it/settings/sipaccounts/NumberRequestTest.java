/*
 * Opens the SIP accounts screen under Robolectric with Alice already signed in, then asks a
 * provider for a number from its number form. numberForm builds the screen, waits for the provider
 * list, taps the first provider and returns only once NumberRequestFragment is shown with a tariff
 * price loaded. type fills one form row, and the tests then press the request button. One test
 * expects a browser intent to the payment page, whose amount matches the shown price. The other
 * leaves the terms unticked and expects a warning, no browser intent and the number still on
 * offer.
 */
package smile.ringotel.it.settings.sipaccounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smile.android.api.util.diffutils.SignedInApplication.waitOnMain;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;

import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;
import smile.ringotel.it.R;
import smile.ringotel.it.settings.sipaccounts.fragments.add_provider.NumberRequestFragment;
import smile.ringotel.it.util.ComboBox;

/**
 * Alice asks a provider for a phone number. Nothing in the build opens the SIP accounts screen
 * (its menu row is hidden), so it is started by its own intent once the app has signed her in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
public class NumberRequestTest {

    @AfterClass
    public static void stopServer() {
        // Runs once after every test in the class; the null check covers a run in which no test
        // started the server.
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void pickedNumberAndTariffOpenThePaymentPage() throws Exception {
        SipAccountsActivity screen = numberForm();
        // Writes into the ComboBox that type finds as the row's last child, not by choosing from
        // its drop-down.
        type(screen, R.id.llPhone, "380440000002");
        type(screen, R.id.llTariff, "Business");
        // The price label follows the chosen tariff, and this 250 is the amount the payment URL
        // must carry below.
        assertEquals("250 UAH", ((TextView) screen.findViewById(R.id.tvTariffPrice)).getText().toString());
        ((CheckBox) screen.findViewById(R.id.cbUssageInfo)).setChecked(true);
        screen.findViewById(R.id.bRequestNumber).performClick();

        // A one-element array, so that the polling lambda can hand the intent it found back to the
        // test.
        Intent[] browser = new Intent[1];
        waitOnMain("the payment page", () -> {
            // Each poll drains every started intent and keeps the last ACTION_VIEW one, so other
            // activities started on the way are skipped.
            for (Intent i; (i = shadowOf(screen).getNextStartedActivity()) != null; )
                if (Intent.ACTION_VIEW.equals(i.getAction())) browser[0] = i;
            return browser[0] != null;
        });
        assertEquals(Intent.ACTION_VIEW, browser[0].getAction());
        assertEquals("https://demo.test/pay?provider=demo&number=380440000002&amount=250", browser[0].getDataString());
    }

    /** Terms not accepted: a warning, and the number stays on offer (no request was made). */
    @Test
    @Config(instrumentedPackages = "fresh.sandbox.number.terms")
    public void termsNotAcceptedSendsNoRequest() throws Exception {
        SipAccountsActivity screen = numberForm();
        type(screen, R.id.llPhone, "380440000003");
        screen.findViewById(R.id.bRequestNumber).performClick();
        // The click only queues work, so the dialog is polled for rather than read at once.
        waitOnMain("the warning", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(screen.getString(R.string.create_sip_message4_warrning),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Any started intent may remain, but none of them may open the browser.
        for (Intent i; (i = shadowOf(screen).getNextStartedActivity()) != null; )
            assertFalse(Intent.ACTION_VIEW.equals(i.getAction()));
        ClientConnector cc = SignedInApplication.alice();
        // The demo provider's offer, read straight from the client, must still list the number,
        // which shows that it was never requested.
        assertTrue(((List) cc.getOffer("demo").get("numbers")).contains("380440000003"));
    }

    /** The app started and signed in, then the accounts screen: its provider list, and the first provider's form. */
    private static SipAccountsActivity numberForm() throws Exception {
        // Signs in and shows the main screen first; the accounts screen expects a signed-in
        // client.
        SignedInApplication.mainScreen();
        SipAccountsActivity screen = Robolectric.buildActivity(SipAccountsActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.list);
        // the stub's two providers and the row for a hand-made account
        waitOnMain("the providers", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        // Measures and lays the list out at a fixed size so the RecyclerView creates its row
        // views; without this, getChildAt(0) has no row to return.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        TextView first = list.getChildAt(0).findViewById(R.id.tvItemName);
        assertEquals("Demo Telecom , Ukraine", first.getText().toString());
        list.getChildAt(0).findViewById(R.id.layout_item).performClick();
        // The fragment and its view can appear before the tariff price arrives, so the wait holds
        // until the price text is non-empty as well.
        waitOnMain("the number form", () -> {
            Fragment f = screen.getSupportFragmentManager().findFragmentById(R.id.container_body);
            return f instanceof NumberRequestFragment && f.getView() != null
                    && ((TextView) screen.findViewById(R.id.tvTariffPrice)).getText().length() > 0;
        });
        assertFalse(screen.isFinishing());
        return screen;
    }

    private static void type(SipAccountsActivity screen, int row, String text) {
        // Takes the row's last child as its ComboBox; a row whose last child is another view fails
        // with a ClassCastException.
        ComboBox box = (ComboBox) ((android.view.ViewGroup) screen.findViewById(row)).getChildAt(((android.view.ViewGroup) screen.findViewById(row)).getChildCount() - 1);
        box.getAutoCompleteTextView().setText(text);
    }
}
