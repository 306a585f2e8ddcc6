/*
 * Checks WebviewActivity from two entry points. In the first, the menu tab's privacy-policy row
 * starts the activity, and its WebView loads the policy URL resource. In the second, an intent
 * with an empty "url" makes the page load the online-connection page under that page's title. Back
 * then goes back in the WebView's history first, and only a later back finishes the activity.
 */
package smile.ringotel.it.settings.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import smile.android.api.util.diffutils.SignedInApplication;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.R;

/** The menu tab's privacy-policy row opens the policy page inside the app. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
public class WebviewActivityTest {

    @AfterClass
    public static void stopServer() {
        // Stops the shared server after all tests; the check allows for a run that never started
        // it.
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void privacyPolicyRowLoadsThePolicyPage() throws Exception {
        // Signs Alice in before MainActivity is built.
        SignedInApplication.alice();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the main thread's pending work so the tabs are ready to click.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.tab_menu_indicator).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.llMenuPrivatePolicy).performClick();

        // The row only starts an intent; it is then built into the page by hand.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), started.getComponent().getClassName());
        WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, started).setup().get();
        WebView webView = page.findViewById(R.id.webView);
        // The URL comes from the webview_policy_url resource.
        assertEquals(page.getString(R.string.webview_policy_url), shadowOf(webView).getLastLoadedUrl());
    }

    /** An empty "url" without the policy flag opens the online-connection page; back first goes back a page. */
    @Test
    public void emptyUrlFallsBackAndBackLeavesLast() {
        // An empty "url" with no policy flag, the case that falls back to the online-connection
        // page.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebviewActivity.class).putExtra("url", "");
        WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
        ShadowWebView webView = shadowOf((WebView) page.findViewById(R.id.webView));
        assertEquals(page.getString(R.string.webview_online_connection_url), webView.getLastLoadedUrl());
        assertEquals(page.getString(R.string.webview_online_connection_title), ((Toolbar) page.findViewById(R.id.webviewToolbar)).getTitle().toString());

        // the user followed a link in the page
        webView.pushEntryToHistory(page.getString(R.string.webview_online_connection_url));
        // Two history entries, so the WebView can go back.
        webView.pushEntryToHistory("https://activation.example/next");
        page.onBackPressed();
        // The first back is spent going back once in the WebView, and the page stays open.
        assertEquals(1, webView.getGoBackInvocations());
        assertFalse(page.isFinishing());
        page.onBackPressed();
        // The second back finishes the activity.
        assertTrue(page.isFinishing());
    }
}
