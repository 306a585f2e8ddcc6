/*
 * Starts MainActivity for a user who is already signed in and checks it opens on the tab that was
 * stored last. The stored tab is written through the package's ClientConnector property before the
 * activity is built. The test then checks that no login fragment is present, that the main layout
 * is visible, and that the pager has four pages with the stored one current.
 */
package smile.ringotel.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;

/** The start of an installed app whose user is signed in: the four tabs, on the tab left last. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
public class MainActivitySignedInStartTest {

    @AfterClass
    public static void stopServer() {
        // Stops the static stub server once the class ends, when one was started.
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void signedInUserSeesTheTabsOnTheLastTab() throws Exception {
        // alice left the app on the contacts tab
        ClientConnector.getInstance(RuntimeEnvironment.getApplication().getPackageName()).setProperty("currentFragment", MainActivity.CONTACTS_TAB);
        // The activity is built after the stored tab is written, so its start can read it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Called after the activity is built and before the checks, so alice's connector is in
        // place when the looper is idled.
        SignedInApplication.alice();
        shadowOf(Looper.getMainLooper()).idle();

        // No fragment in the login container means the login was skipped.
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.llLoginLayout));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llMainActivityLayout).getVisibility());
        // The ViewPager2 is taken as the first child of the pager's container.
        ViewPager2 pager = (ViewPager2) ((ViewGroup) activity.findViewById(R.id.ll_view_pager)).getChildAt(0);
        assertEquals(4, pager.getAdapter().getItemCount());
        // The current page has to be the stored contacts tab, not the pager's default first page.
        assertEquals(MainActivity.CONTACTS_TAB, pager.getCurrentItem());
    }
}
