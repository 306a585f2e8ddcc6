/*
 * Drives alice's main screen through each tab and its toolbar search, and checks the chats badge
 * and the lost-connection banner. mainScreen gives a signed-in MainActivity, and each check polls
 * with SignedInApplication.waitOnMain. Helpers find the pager page that is shown, map a tab to its
 * fragment, open the search and read the contacts list's rows and names. Two tests use their own
 * instrumented packages so the library singletons start fresh. The badge test stops the shared
 * stub server itself before waiting for the banner.
 */
package smile.ringotel.it;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static smile.android.api.util.diffutils.SignedInApplication.mainScreen;

import android.os.Looper;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;

/**
 * Alice's main screen: the four tabs, the toolbar search over the current list, the unread badge
 * on the chats tab and the banner that tells of a lost connection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
public class MainScreenTest {

    @AfterClass
    public static void stopServer() {
        // Stops the static stub server once the class ends, when one was started.
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void tabsShowTheirPagesAndTheSearchFiltersTheContacts() throws Exception {
        MainActivity activity = mainScreen();
        // Contacts comes last, so the title and row checks after the loop run on the contacts
        // page.
        int[] tabs = {R.id.tab_menu_indicator, R.id.tab_numpad_indicator, R.id.tab_session_indicator, R.id.tab_contacts_indicator};
        for (int tab : tabs) {
            activity.findViewById(tab).performClick();
            // Each tap must bring the tab's own fragment to the resumed pager page before the next
            // tab is tapped.
            SignedInApplication.waitOnMain("the page of the tapped tab", () -> shown(activity) == page(activity, tab));
        }
        assertEquals(activity.getString(R.string.toolbar_title_contacts), ((TextView) activity.findViewById(R.id.tvUserName)).getText().toString());
        // Three rows: the colleagues' heading, bob and carol, before any filter.
        SignedInApplication.waitOnMain("the contacts", () -> rows(activity) == 3);

        search(activity, "bob");

        // Compares the names shown on screen, so heading rows, which have neither name view shown,
        // do not count.
        SignedInApplication.waitOnMain("bob alone", () -> names(activity).equals(List.of("Bob Baker")));
    }

    // a package of no class: the test gets a class loader of its own, so the library's singletons
    // start afresh, as in a new process
    @Test
    @Config(instrumentedPackages = "fresh.sandbox")
    public void aSearchThatMatchesNoOneEmptiesTheListAndClosingItBringsAllBack() throws Exception {
        MainActivity activity = mainScreen();
        activity.findViewById(R.id.tab_contacts_indicator).performClick();
        SignedInApplication.waitOnMain("the contacts", () -> rows(activity) == 3);

        search(activity, "zed");
        // A search matching no one hides the recycler view rather than only emptying it.
        SignedInApplication.waitOnMain("an empty list", () -> activity.getContactsLayout().getRecyclerView().getVisibility() == View.GONE);

        // Tapping the search action again closes the search.
        toolbar(activity).getMenu().performIdentifierAction(R.id.action_search, 0);
        SignedInApplication.waitOnMain("the whole list", () -> rows(activity) == 3 && activity.getContactsLayout().getRecyclerView().isShown());
        assertEquals(View.GONE, activity.findViewById(R.id.search_line).getVisibility());
        assertEquals("", ((EditText) activity.findViewById(R.id.etSearch)).getText().toString());
        // Closing the search also brings the main floating button back.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fabMain).getVisibility());
    }

    @Test
    @Config(instrumentedPackages = "fresh.sandbox.two")
    public void chatsTabCountsBobsMessageAndABannerTellsOfTheLostConnection() throws Exception {
        MainActivity activity = mainScreen();
        TextView badge = activity.findViewById(R.id.tvNewMessages);
        // No unread messages at the start, so the badge is hidden.
        assertEquals(View.GONE, badge.getVisibility());
        ClientConnector bob = SignedInApplication.signIn("bob");
        // bob sends into his session with alice, which should raise alice's unread count to 1.
        bob.sendMessage("hello alice", bob.getSession(bob.getContact("alice")));
        SignedInApplication.waitOnMain("the badge", () -> badge.getVisibility() == View.VISIBLE);
        assertEquals("1", badge.getText().toString());
        // bob leaves first so that only alice is affected when the server stops.
        bob.onExit();

        View banner = activity.findViewById(R.id.tvConnectionLost);
        ClientConnector alice = SignedInApplication.alice();
        // Stops the shared server, which cuts alice's connection; the class's AfterClass stop then
        // finds the same server again.
        SignedInApplication.server.stop();
        SignedInApplication.waitOnMain("alice offline", () -> alice.getUserState() == 0);
        // Right after alice goes offline the banner is still hidden, because it shows only after
        // its own delay.
        assertEquals(View.GONE, banner.getVisibility());
        // the banner waits 10 s on a timer of its own (real time) before it reads the state again
        Thread.sleep(9000);
        SignedInApplication.waitOnMain("the banner", () -> banner.getVisibility() == View.VISIBLE);
    }

    /** The pager page that is resumed, that is shown. */
    private static Fragment shown(MainActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // ViewPager2 holds each page's view in a holder inside its RecyclerView, so a
            // grandparent that is a RecyclerView marks a pager page rather than another fragment;
            // of those, only the resumed one is the shown page.
            if (fragment.isResumed() && fragment.getView() != null && fragment.getView().getParent() != null && fragment.getView().getParent().getParent() instanceof RecyclerView) return fragment;
        }
        return null;
    }

    private static Fragment page(MainActivity activity, int tab) {
        if (tab == R.id.tab_menu_indicator) return activity.getMenuDraiwerLayout();
        if (tab == R.id.tab_contacts_indicator) return activity.getContactsLayout();
        if (tab == R.id.tab_session_indicator) return activity.getSessionLayout();
        // Any tab other than menu, contacts and sessions maps to the numpad page.
        return activity.getNumpadViewLayout();
    }

    private static Toolbar toolbar(MainActivity activity) {
        return activity.findViewById(R.id.main_toolbar);
    }

    /** Taps the toolbar's search and types the text. */
    private static void search(MainActivity activity, String text) throws InterruptedException {
        // as a user's typing would, lets the list's own load (200 ms after its page is made) end
        for (int i = 0; i < 4; i++) {
            // Four rounds of 100 ms on the looper and 100 ms of sleep give 400 ms, twice the
            // list's 200 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // Opens the search through the toolbar's action, as a tap on its search icon would.
        toolbar(activity).getMenu().performIdentifierAction(R.id.action_search, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_line).getVisibility());
        ((EditText) activity.findViewById(R.id.etSearch)).setText(text);
    }

    /** The rows of the contacts list: the colleagues' heading, bob and carol when unfiltered. */
    private static int rows(MainActivity activity) {
        // 0 until the contacts page exists, so polls can start before the tab is built.
        return activity.getContactsLayout() == null ? 0 : activity.getContactsLayout().getContactsAdapter().getItemCount();
    }

    /** The names on the contacts list's rows on screen. */
    private static List<String> names(MainActivity activity) {
        List<String> names = new ArrayList<>();
        // Returns an empty list while the contacts page is not yet made.
        if (activity.getContactsLayout() == null) return names;
        RecyclerView list = activity.getContactsLayout().getRecyclerView();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.tvUserName);
            // A row shows its name in either tvUserName or tvUserNameSingle; whichever is shown is
            // read, and a row with neither adds nothing.
            if (name != null && name.isShown()) names.add(name.getText().toString());
            else {
                TextView single = list.getChildAt(i).findViewById(R.id.tvUserNameSingle);
                if (single != null && single.isShown()) names.add(single.getText().toString());
            }
        }
        return names;
    }
}
