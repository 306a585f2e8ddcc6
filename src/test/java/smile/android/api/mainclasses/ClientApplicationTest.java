package smile.android.api.mainclasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.ArrayList;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import smile.android.api.client.IntentConstants;

/**
 * The Application that the manifest names, started by Robolectric: it creates the library's
 * singleton on itself, and the Connector, with nothing saved yet (a new install), reports the app
 * as not registered.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientApplicationTest {

    @Test
    public void startCreatesTheSingletonAndANewInstallIsNotRegistered() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof ClientApplication);
        assertSame(app, ClientSingleton.getClassSingleton().getApplicationContext());

        Intent result = await(app, IntentConstants.NOT_REGISTERED_APP, IntentConstants.REGISTERED_APP);
        assertEquals(IntentConstants.NOT_REGISTERED_APP, result.getAction());
        assertEquals(1, result.getIntExtra("mode", -1));
        assertTrue(ClientSingleton.getClassSingleton().getClientConnector() != null);
    }

    /** The first broadcast with one of the actions, waited for up to 10 s. */
    static Intent await(Application app, String... actions) throws InterruptedException {
        return await(app, intent -> true, actions);
    }

    /** The first broadcast with one of the actions that the test accepts, waited for up to 10 s. */
    static Intent await(Application app, Predicate<Intent> test, String... actions) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents()))
                for (String action : actions)
                    if (action.equals(intent.getAction()) && test.test(intent)) return intent;
            Thread.sleep(25);
        }
        fail("no broadcast of " + String.join(" or ", actions));
        return null;
    }
}
