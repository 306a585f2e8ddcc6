/*
 * Sets alice's presence through the menu tab's state popup and checks the server, bob's view of
 * her and the tab icon. openMenuTab waits for the main screen's sessions layout, taps the menu
 * tab, and returns the menu fragment once it is resumed. listIn finds the popup's ListView and
 * text finds the first non-empty text; both search a view tree depth-first. The offline test stops
 * the shared server mid-test.
 */
package smile.ringotel.it.fragments.fragment_menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.R;

/**
 * Alice sets her own presence from the menu tab: the state row opens the three states, a pick
 * reaches the server, bob sees it and the menu tab's icon follows; offline, the row offers none.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
public class PresenceTest {

    @AfterClass
    public static void stopServer() {
        // Runs once after the class. The null check covers a server field that was never set, and
        // also the offline test, which already stopped the server.
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void busyPickedOnTheMenuTabReachesBobAndTheTabIcon() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SignedInApplication.alice();
        ClientConnector bob = SignedInApplication.signIn("bob");
        MenuFragment menu = openMenuTab(activity);

        // The state row shows a PopupWindow. The shadow application records it as the latest
        // popup.
        menu.getView().findViewById(R.id.llMenuState).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView states = listIn(popup.getContentView());
        // The popup's list fills asynchronously. Three children are expected before position 1 is
        // read.
        SignedInApplication.waitOnMain("the three states", () -> states.getChildCount() == 3);
        assertEquals("busy", text(states.getChildAt(1)));
        // Clicks position 1 with its adapter id, as a tap on the busy row would.
        states.performItemClick(states.getChildAt(1), 1, states.getItemIdAtPosition(1));

        // State 3 is the value bob's client is expected to report for alice once busy reaches the
        // server.
        SignedInApplication.waitOnMain("bob sees alice busy", () -> bob.getContact("alice").getState() == 3);
        ImageView tabIcon = activity.findViewById(R.id.ivMenuTab);
        // Compares the bitmaps by identity, so the tab must show the very bitmap the image cache
        // holds for the busy status resource.
        SignedInApplication.waitOnMain("the busy tab icon", () -> tabIcon.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) tabIcon.getDrawable()).getBitmap() == ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.bt_status_busy_p));
        assertEquals("busy", ((TextView) menu.getView().findViewById(R.id.tvMenuUserState)).getText().toString());
        // Picking a state must also close the popup.
        assertFalse(popup.isShowing());
        bob.onExit();
    }

    // a package of no class: the test gets a class loader of its own, so the library's singletons
    // start afresh, as in a new process
    @Test
    @Config(instrumentedPackages = "fresh.sandbox")
    public void offlineTheStateRowOffersNoStates() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ClientConnector alice = SignedInApplication.alice();
        MenuFragment menu = openMenuTab(activity);

        // Stopping the server takes alice offline, and the test waits until her own state reads 0.
        SignedInApplication.server.stop();
        SignedInApplication.waitOnMain("alice offline", () -> alice.getUserInfo(false).getState() == 0);
        menu.getView().findViewById(R.id.llMenuState).performClick();

        // Offline, the state row must not open a popup at all.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }

    private static MenuFragment openMenuTab(MainActivity activity) throws InterruptedException {
        // The menu tab is tapped only once the sessions layout is resumed. The menu layout must be
        // resumed before its views are used.
        SignedInApplication.waitOnMain("the main screen", () -> activity.getSessionLayout() != null && activity.getSessionLayout().isResumed());
        activity.findViewById(R.id.tab_menu_indicator).performClick();
        SignedInApplication.waitOnMain("the menu tab", () -> activity.getMenuDraiwerLayout() != null && activity.getMenuDraiwerLayout().isResumed());
        return activity.getMenuDraiwerLayout();
    }

    private static ListView listIn(View view) {
        // Returns the first ListView in depth-first order, or null if the tree has none.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = listIn(((ViewGroup) view).getChildAt(i));
                if (list != null) return list;
            }
        }
        return null;
    }

    private static String text(View view) {
        // A TextView gives its text even when empty. Inside a group, empty texts are skipped, so a
        // state row made of [icon, "busy"] gives "busy".
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = text(((ViewGroup) view).getChildAt(i));
                if (!text.isEmpty()) return text;
            }
        }
        // Also returned for a group with no non-empty text and for any other kind of view.
        return "";
    }
}
