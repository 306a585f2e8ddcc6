package smile.android.api.firebase;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import smile.android.api.client.ClientSettings;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.push.firebase.FirebaseRegistrationJobIntentService;
import smile.android.api.push.firebase.MyFirebaseMessagingService;
import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;
import stub.StubServer;

/**
 * J68: a push wakes the app up (the connection is made again after it was lost) and a new push
 * token is sent to the server, or kept when it cannot be sent yet.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
public class PushTest {

    private StubServer restarted;

    @After
    public void stopServers() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
        if (restarted != null) restarted.stop();
    }

    // a package of no class: a class loader of its own, so the library's statics start afresh
    @Test
    @Config(instrumentedPackages = "fresh.sandbox.push")
    public void aPushSignsAliceInAgainAndHerNewTokenReachesTheServer() throws Exception {
        SignedInApplication.mainScreen();
        ClientConnector alice = SignedInApplication.alice();
        int port = SignedInApplication.server.getPort();
        SignedInApplication.server.stop();
        SignedInApplication.waitOnMain("alice offline", () -> alice.getUserState() == 0);
        restarted = StubServer.start(port, new File("stubs/server/users.txt"));

        deliver(new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("caller", "bob").putExtra("from", "push"));
        SignedInApplication.waitOnMain("alice signed in again", () -> alice.getUserState() > 0);

        deliver(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "token-2"));
        SignedInApplication.waitFor("the token on the server", () -> "token-2".equals(token()));
        assertEquals("gcm", device().optJSONObject("token").optString("type"));
    }

    // before sign-in the token cannot be sent: it is kept for the sign-in to send
    @Test
    @Config(application = ClientApplication.class, instrumentedPackages = "fresh.sandbox.push.two")
    public void aTokenBeforeSignInIsKept() throws Exception {
        deliver(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "token-1"));
        SignedInApplication.waitFor("the kept token", () -> "token-1".equals(ClientSettings.getString(FirebaseRegistrationJobIntentService.PROPERTY_REG_ID, "")));
        ClientConnector cc = ClientSingleton.getClassSingleton().getClientConnector();
        assertEquals(0, cc == null ? 0 : cc.getUserState());
    }

    /** The host hands a push (or a new token) to the app's messaging service. */
    private static void deliver(Intent intent) {
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    private org.json.JSONObject device() {
        try {
            return restarted.device("alice");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String token() {
        org.json.JSONObject t = device().optJSONObject("token");
        return t == null ? null : t.optString("token");
    }
}
