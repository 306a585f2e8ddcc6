package smile.ringotel.it;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;

/** The start while a call is up: the call screen instead of the tabs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
public class MainActivityCallStartTest {

    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void startDuringACallShowsTheCallScreen() throws Exception {
        ClientConnector alice = SignedInApplication.alice();
        ClientConnector bob = SignedInApplication.signIn("bob");
        SignedInApplication.waitFor("alice among bob's contacts", () -> bob.getContact("alice") != null);
        bob.makeCall(bob.getContact("alice"));
        SignedInApplication.waitFor("alice's phone ringing", () -> ClientSingleton.getClassSingleton().getActiveLine().isPresent());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.llCallLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.llMainActivityLayout).getVisibility());
    }
}
