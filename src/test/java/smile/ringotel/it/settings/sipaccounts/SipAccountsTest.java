package smile.ringotel.it.settings.sipaccounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import smile.android.api.client.IntentConstants;
import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_menu.MenuFragment;

/**
 * Alice's SIP accounts (trunks) on their screen, each registered at the stub's registrar.
 * The menu tab's row for this screen is always hidden ({@link MenuFragment} sets it GONE), so the
 * screen is started by its own intent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
public class SipAccountsTest {

    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void accountsAreListedSwitchedOffEditedAndDeletedEachAtTheRegistrar() throws Exception {
        SignedInApplication.mainScreen();
        ClientConnector alice = SignedInApplication.alice();
        account(alice, "line-a", "5001", "127.0.0.1");
        account(alice, "line-b", "5002", "127.0.0.1");
        SignedInApplication.waitFor("both registered", () -> bindings("5001") == 1 && bindings("5002") == 1);

        SipAccountsActivity screen = Robolectric.buildActivity(SipAccountsActivity.class).setup().get();
        String connected = screen.getString(R.string.sip_connected), off = screen.getString(R.string.sip_notconnected);
        SignedInApplication.waitOnMain("both rows connected", () -> connected.equals(state(screen, "5001")) && connected.equals(state(screen, "5002")));

        // switched off: the registration ends and the row says so
        ((SwitchCompat) row(screen, "5002").findViewById(R.id.swSwitch)).performClick();
        SignedInApplication.waitOnMain("5002 off", () -> bindings("5002") == 0 && off.equals(state(screen, "5002")));
        assertEquals(Boolean.FALSE, stored(alice, "line-b").get("enabled"));

        // edited: the new name is kept on the server and the account registers again
        row(screen, "5001").findViewById(R.id.layout_item).performClick();
        SignedInApplication.waitOnMain("the edit screen", () -> screen.findViewById(R.id.etName) != null);
        assertEquals("line-a", ((TextView) screen.findViewById(R.id.etName)).getText().toString());
        ((TextView) screen.findViewById(R.id.etName)).setText("desk");
        menu(screen, R.id.action_ok);
        SignedInApplication.waitOnMain("back on the list", () -> screen.findViewById(R.id.etName) == null && connected.equals(state(screen, "5001")));
        assertNotNull(stored(alice, "desk"));
        SignedInApplication.waitFor("registered again", () -> bindings("5001") == 1);

        // deleted: gone from the server, the registrar and the list
        row(screen, "5001").findViewById(R.id.layout_item).performClick();
        SignedInApplication.waitOnMain("the edit screen", () -> screen.findViewById(R.id.etName) != null);
        menu(screen, R.id.action_delete);
        SignedInApplication.waitOnMain("deleted", () -> screen.findViewById(R.id.etName) == null && state(screen, "5001") == null && state(screen, "5002") != null);
        assertNull(stored(alice, "desk"));
        SignedInApplication.waitFor("unregistered", () -> bindings("5001") == 0);
    }

    /**
     * A provider's number shows its balance and is not editable here; an account typed in by hand
     * without a domain is refused with a warning and kept nowhere, and with it it is added and
     * registered.
     */
    @Test
    @Config(instrumentedPackages = "fresh.sandbox.sip.mistakes")
    public void aProvidersNumberShowsItsBalanceAndAnAccountWithoutDomainIsRefused() throws Exception {
        SignedInApplication.mainScreen();
        ClientConnector alice = SignedInApplication.alice();
        // the provider's number attached by the code it texts (the stub prints it); a bought one stays unpaid
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream console = System.out;
        System.setOut(new PrintStream(printed, true));
        try { alice.connectPhoneNumber("demo", "380440000001", null, null); } finally { System.setOut(console); }
        Matcher code = Pattern.compile("code for 380440000001: (\\d+)").matcher(printed.toString());
        assertTrue(code.find());
        alice.connectPhoneNumber("demo", "380440000001", null, code.group(1));
        SignedInApplication.waitFor("the number kept", () -> alice.getSIPTrunks().contains("380440000001"));

        SipAccountsActivity screen = Robolectric.buildActivity(SipAccountsActivity.class).setup().get();
        String balance = screen.getString(R.string.sip_balance) + ": 0.00 UAH";
        SignedInApplication.waitOnMain("the balance", () -> balance.equals(state(screen, "380440000001")));
        row(screen, "380440000001").findViewById(R.id.layout_item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(screen.findViewById(R.id.etName));

        // by hand: the provider list's own row
        screen.findViewById(R.id.fab).performClick();
        String byHand = screen.getString(R.string.create_sip_accounts);
        SignedInApplication.waitOnMain("the by-hand row", () -> row(screen, byHand) != null);
        row(screen, byHand).performClick();
        SignedInApplication.waitOnMain("the edit screen", () -> screen.findViewById(R.id.etName) != null);
        ((TextView) screen.findViewById(R.id.etName)).setText("desk");
        ((TextView) screen.findViewById(R.id.etUser)).setText("4001");
        ((TextView) screen.findViewById(R.id.etPassword)).setText("desk-secret");
        menu(screen, R.id.action_ok);
        SignedInApplication.waitOnMain("the warning", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(screen.getString(R.string.sip_warning_1), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertNull(stored(alice, "desk"));

        ((TextView) screen.findViewById(R.id.etDomain)).setText("127.0.0.1:" + SignedInApplication.server.getSipPort());
        menu(screen, R.id.action_ok);
        String connected = screen.getString(R.string.sip_connected);
        SignedInApplication.waitOnMain("the new row", () -> connected.equals(state(screen, "4001")));
        assertNotNull(stored(alice, "desk"));
        SignedInApplication.waitFor("registered", () -> bindings("4001") == 1);
    }

    /**
     * A refresh that adds or drops rows (as when the connection comes back) binds each row to its
     * own account: the new row is not built on the top-up row's view, and the row that moves to
     * another account does not switch the one it showed before.
     */
    @Test
    @Config(instrumentedPackages = "fresh.sandbox.sip.refresh")
    public void aRefreshThatMovesTheRowsLeavesEachAccountAsItWas() throws Exception {
        SignedInApplication.mainScreen();
        ClientConnector alice = SignedInApplication.alice();
        account(alice, "line-a", "5001", "127.0.0.1");
        account(alice, "line-b", "5002", "127.0.0.1");
        alice.setSIPAccountState((String) stored(alice, "line-b").get("oid"), 0);
        SipAccountsActivity screen = Robolectric.buildActivity(SipAccountsActivity.class).setup().get();
        String connected = screen.getString(R.string.sip_connected), off = screen.getString(R.string.sip_notconnected);
        SignedInApplication.waitOnMain("both rows", () -> connected.equals(state(screen, "5001")) && off.equals(state(screen, "5002")));

        account(alice, "line-c", "5003", "127.0.0.1");
        screen.sendBroadcast(new Intent(IntentConstants.CLIENT_STATE_CHANGED));
        SignedInApplication.waitOnMain("the new row", () -> connected.equals(state(screen, "5003")));

        alice.deleteSIPAccount((String) stored(alice, "line-a").get("oid"));
        screen.sendBroadcast(new Intent(IntentConstants.CLIENT_STATE_CHANGED));
        SignedInApplication.waitOnMain("the row gone", () -> state(screen, "5001") == null && connected.equals(state(screen, "5003")));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(off, state(screen, "5002"));
        assertEquals(Boolean.FALSE, stored(alice, "line-b").get("enabled"));
    }

    // ---- steps

    private static void account(ClientConnector alice, String name, String user, String domain) throws Exception {
        Map<String, Object> account = new HashMap<>();
        account.put("name", name);
        account.put("user", user);
        account.put("auth", user);
        account.put("pass", "secret" + user);
        account.put("domain", domain);
        account.put("port", SignedInApplication.server.getSipPort());
        alice.setSIPAccount(account);
    }

    private static int bindings(String user) {
        return SignedInApplication.server.getSipBindings(user);
    }

    /** The account of that name as the server keeps it, or null. */
    private static Map<?, ?> stored(ClientConnector alice, String name) throws Exception {
        for (Object o : alice.getSIPAccounts()) if (name.equals(((Map<?, ?>) o).get("name"))) return (Map<?, ?>) o;
        return null;
    }

    /** Taps the edit screen's toolbar action. */
    private static void menu(SipAccountsActivity screen, int id) {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(id, 0);
    }

    /** The list's row that shows that SIP user (or provider), or null. */
    private static View row(SipAccountsActivity screen, String user) {
        return find(screen.getWindow().getDecorView(), v -> v.getId() == R.id.layout_item
                && v.findViewById(R.id.tvItemName) instanceof TextView
                && user.equals(((TextView) v.findViewById(R.id.tvItemName)).getText().toString()));
    }

    /** The state line of that user's row, null while there is no such row. */
    private static String state(SipAccountsActivity screen, String user) {
        View row = row(screen, user);
        return row == null ? null : ((TextView) row.findViewById(R.id.tvSubject)).getText().toString();
    }

    private static View find(View view, Predicate<View> match) {
        if (view.getVisibility() == View.VISIBLE && match.test(view)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }
}
