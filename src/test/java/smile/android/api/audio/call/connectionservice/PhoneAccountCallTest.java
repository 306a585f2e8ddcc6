package smile.android.api.audio.call.connectionservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;
import static smile.android.api.util.diffutils.SignedInApplication.busyLine;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telecom.Connection;
import android.telecom.TelecomManager;

import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelecomManager;

import smile.android.api.callmedia.mediasession.MediaSessionService;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;
import smile.cti.client.LineInfo;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.sessions.chat.ChatCallTest;
import smile.util.ResourceStore;

/**
 * Calls through the system's phone account: bob's call to alice reaches telecom, which creates
 * the app's connection; answering, holding, a key and hanging up go through that connection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class, shadows = ChatCallTest.SystemMediaSessions.class)
public class PhoneAccountCallTest {

    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void bobsCallIsAnsweredHeldKeyedAndHungUpThroughTheConnection() throws Exception {
        // the system's telecom takes the call in on its own (main) thread, below
        telecom().setCallRequestMode(ShadowTelecomManager.CallRequestMode.MANUAL);
        MainActivity main = signedIn();
        ClientConnector alice = SignedInApplication.alice();
        ClientConnector bob = caller("bob");

        bob.makeCall(bob.getContact("alice"));
        MyConnection connection = connectionFor(alice);
        assertEquals("bob", connection.getLineInfo().getContacts().iterator().next().getUserID());
        // telecom shows the call, then the user answers it in the system's screen or a car kit
        connection.onShowIncomingCallUi();
        connection.onAnswer();
        SignedInApplication.waitOnMain("bob talking", () -> busyLine(bob).getState() == 3 && busyLine(alice).getState() == 3);
        assertEquals(Connection.STATE_ACTIVE, connection.getState());

        connection.onHold();
        SignedInApplication.waitOnMain("alice's line held", () -> busyLine(alice).getState() == 4);
        assertEquals(Connection.STATE_HOLDING, connection.getState());
        connection.onUnhold();
        SignedInApplication.waitOnMain("alice's line back", () -> busyLine(alice).getState() == 3);

        connection.onPlayDtmfTone('7');
        // bob's end receives the key: in the call's audio, or from the server while there is none
        SignedInApplication.waitFor("the key at bob", () -> log().contains("PhoneDevice digit 7") || log().contains("ClientConnector dtmf 7"));

        // the call screen's hang-up ends the call through the connection
        SignedInApplication.waitOnMain("the connected call screen", () -> main.findViewById(smile.android.api.R.id.btRejectBig) != null && main.findViewById(smile.android.api.R.id.btRejectBig).isShown());
        main.findViewById(smile.android.api.R.id.btRejectBig).performClick();
        SignedInApplication.waitOnMain("the call gone at bob", () -> busyLine(bob) == null && busyLine(alice) == null);
        assertEquals(Connection.STATE_DISCONNECTED, connection.getState());
        assertFalse(ClientSingleton.getClassSingleton().hasConnectionServices());
    }

    @Test
    @Config(instrumentedPackages = "fresh.sandbox.phoneaccount.denied")
    public void aCallTelecomRefusesRingsOnTheAppsOwnScreen() throws Exception {
        telecom().setCallRequestMode(ShadowTelecomManager.CallRequestMode.MANUAL);
        MainActivity main = signedIn();
        ClientConnector alice = SignedInApplication.alice();
        ClientConnector bob = caller("bob");

        bob.makeCall(bob.getContact("alice"));
        SignedInApplication.waitOnMain("the call at telecom", () -> busyLine(alice) != null && telecom().getAllIncomingCalls().size() == 1);
        // the system refuses the call (say, another app's call is on): the app rings on its own
        telecom().denyIncomingCall(telecom().getOnlyIncomingCall());
        assertFalse(ClientSingleton.getClassSingleton().hasConnectionServices());
        SignedInApplication.waitOnMain("the app's incoming call screen", () -> main.findViewById(smile.android.api.R.id.btAccept) != null
                && main.findViewById(smile.android.api.R.id.btAccept).isShown());
        main.findViewById(smile.android.api.R.id.btAccept).performClick();
        SignedInApplication.waitOnMain("bob talking", () -> busyLine(bob).getState() == 3 && busyLine(alice).getState() == 3);
        assertFalse(ClientSingleton.getClassSingleton().hasConnectionServices());
    }

    /** Telecom merges two connections of the call-provider account (below API 26) into one conference. */
    @Test
    @Config(instrumentedPackages = "fresh.sandbox.phoneaccount.conference")
    public void twoConnectionsThatTelecomMergesShareOneConference() {
        MyConnection one = new MyConnection(), two = new MyConnection();
        Robolectric.buildService(MyConnectionService.class).create().get().onConference(one, two);
        assertNotNull(one.getConference());
        assertSame(one.getConference(), two.getConference());
    }

    // ---- the host's and the users' steps

    private static ShadowTelecomManager telecom() {
        return shadowOf((TelecomManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELECOM_SERVICE));
    }

    private static MainActivity signedIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE);
        ChatCallTest.mediaService = SignedInApplication.mediaSessionBinder(Robolectric.buildService(MediaSessionService.class).create().get());
        return SignedInApplication.mainScreen();
    }

    private static ClientConnector caller(String user) throws Exception {
        ClientConnector cc = SignedInApplication.signIn(user);
        SignedInApplication.waitFor("alice among " + user + "'s contacts", () -> cc.getContact("alice") != null);
        return cc;
    }

    /**
     * Alice's ringing line reaches telecom, which lets the call in: it creates the connection
     * through the phone account's connection service, on the main thread.
     */
    private static MyConnection connectionFor(ClientConnector alice) throws InterruptedException {
        SignedInApplication.waitOnMain("the call at telecom", () -> busyLine(alice) != null && busyLine(alice).getState() == 2
                && telecom().getAllIncomingCalls().size() == 1);
        LineInfo line = busyLine(alice);
        assertEquals(MyConnectionService26.class.getName(), telecom().getOnlyIncomingCall().phoneAccount.getComponentName().getClassName());
        Connection created = telecom().allowIncomingCall(telecom().getOnlyIncomingCall());
        assertSame(created, ClientSingleton.getClassSingleton().getConnectionServiceById(line.hashCode()).get());
        return (MyConnection) created;
    }

    private static String log() {
        try {
            return new String(Files.readAllBytes(ResourceStore.LOG_FILE.toPath()));
        } catch (Exception e) {
            return "";
        }
    }
}
