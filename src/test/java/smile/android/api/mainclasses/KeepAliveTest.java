package smile.android.api.mainclasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import smile.android.api.receivers.NetworkControlReceiver;
import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;
import stub.StubServer;

/**
 * J67: the signalling connection kept alive. The started app starts and binds SipService; when
 * the server goes away alice is offline, and the network change the host then broadcasts makes
 * the client connect and sign her in again to the server that is back on the same port.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
public class KeepAliveTest {

    private StubServer restarted;

    @After
    public void stopServers() {
        SignedInApplication.server.stop();
        if (restarted != null) restarted.stop();
    }

    // a package of no class: a class loader of its own, so the library's statics start afresh
    @Test
    @Config(instrumentedPackages = "fresh.sandbox.keepalive")
    public void aNetworkChangeSignsAliceInAgainAfterTheServerCameBack() throws Exception {
        SignedInApplication.mainScreen();
        Intent service = shadowOf(app()).getNextStartedService();
        assertNotNull("SipService started", service);
        assertEquals(SipService.class.getName(), service.getComponent().getClassName());
        ClientConnector alice = SignedInApplication.alice();

        serverGoneAndBack(alice);
        network(ConnectivityManager.TYPE_WIFI);

        SignedInApplication.waitOnMain("alice signed in again", () -> alice.getUserState() > 0);
    }

    // the host delivers the current network when the receiver registers; the same type again is
    // no change, so nothing reconnects
    @Test
    @Config(instrumentedPackages = "fresh.sandbox.keepalive.two")
    public void theSameNetworkAgainDoesNotReconnect() throws Exception {
        ClientConnector alice = SignedInApplication.alice();
        network(ConnectivityManager.TYPE_MOBILE);
        SignedInApplication.waitOnMain("alice signed in after the first network", () -> !NetworkControlReceiver.isNetworkChanging && alice.getUserState() > 0);

        serverGoneAndBack(alice);
        network(ConnectivityManager.TYPE_MOBILE);
        SignedInApplication.waitOnMain("the broadcast handled", () -> !NetworkControlReceiver.isNetworkChanging);
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            assertEquals("alice stays offline", 0, alice.getUserState());
        }
    }

    /** The server stops (alice goes offline) and a new one starts on the same port. */
    private void serverGoneAndBack(ClientConnector alice) throws Exception {
        int port = SignedInApplication.server.getPort();
        SignedInApplication.server.stop();
        SignedInApplication.waitOnMain("alice offline", () -> alice.getUserState() == 0);
        restarted = StubServer.start(port, new File("stubs/server/users.txt"));
    }

    /** The host's active network becomes one of that type, and it broadcasts the change. */
    private static void network(int type) {
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
