package smile.ringotel.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import smile.android.api.client.ClientSettings;
import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;
import smile.ringotel.it.fragments.fragment_calls.DialerCallTest;

/**
 * Analytics: a call from the dialer is told to the analytics stand-in as a custom event; on a new
 * install the tracker starts and reports the main screen, and a crash then reaches it described by
 * the app's parser. An installed app starts no tracker.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
public class AnalyticsTest {

    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void callEventScreenAndCrashReachTheAnalytics() throws Exception {
        ClientConnector bob = SignedInApplication.signIn("bob");
        MainActivity main = DialerCallTest.dialer();
        // one SIP account of alice's, through which the dialer calls a number
        Map<String, Object> account = new HashMap<>();
        account.put("name", "line-a");
        account.put("user", "5001");
        account.put("auth", "5001");
        account.put("pass", "secret5001");
        account.put("domain", "127.0.0.1");
        account.put("port", SignedInApplication.server.getSipPort());
        ClientConnector alice = SignedInApplication.alice();
        alice.setSIPAccount(account);
        SignedInApplication.waitFor("the SIP account", () -> alice.getSIPTrunks().size() == 1);
        DialerCallTest.type(main, R.id.tv1, R.id.tv110, R.id.tv2);
        main.findViewById(R.id.ibCall).performClick();
        DialerCallTest.ringingAt(bob);
        SignedInApplication.waitOnMain("the call's event", () -> !logs("FirebaseAnalytics", "event it_").isEmpty());
        assertEquals(List.of("event it_trunkAction_call_to_not_authorized Bundle[{call_to_not_authorized=1}]"), logs("FirebaseAnalytics", "event it_"));

        // an installed app: no tracker is started
        MobileApplication.startGoogleAnalytics(main);
        // a new install: the tracker starts and reports the screen; the first call's run, had it
        // been scheduled, would be due before this one's. The host's crash handler is a quiet one.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
        ClientSettings.setParameter(ClientSettings.keyNewInstall, true);
        MobileApplication.startGoogleAnalytics(main);
        SignedInApplication.waitOnMain("the screen's hit", () -> !logs("GoogleAnalytics", "&t=screenview").isEmpty());
        assertEquals(1, logs("GoogleAnalytics", "&t=screenview").size());
        assertTrue(logs("GoogleAnalytics", "&t=screenview").get(0).contains("&cd=MainActivity"));

        Thread crashing = new Thread(() -> { throw new IllegalStateException("broken"); }, "crashing");
        crashing.start();
        crashing.join();
        List<String> crash = logs("GoogleAnalytics", "&t=exception");
        assertEquals(1, crash.size());
        assertTrue(crash.get(0), crash.get(0).contains("&exd=Thread: crashing\njava.lang.IllegalStateException: broken"));
        assertTrue(crash.get(0).contains("&exf=1"));
        bob.onExit();
    }

    private static List<String> logs(String tag, String part) {
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : new ArrayList<>(ShadowLog.getLogsForTag(tag)))
            if (item.msg.contains(part)) found.add(item.msg);
        return found;
    }
}
