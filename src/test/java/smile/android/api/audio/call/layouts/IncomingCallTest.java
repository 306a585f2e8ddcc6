/*
 * Tests of bob's call to alice through the telecom path. start grants permissions, builds the main
 * activity and signs alice in; bob signs bob in and waits for alice among his contacts. ring plays
 * the host's part. It waits for telecom's nth incoming-call record, then creates the media-session
 * service and the connection service. It has the connection show its incoming UI and delivers the
 * started media service's intent, then waits for the accept button. aliceLine reads alice's busy
 * line from the client singleton. The first test answers, and the second declines and then lets
 * bob hang up during ringing.
 */
package smile.android.api.audio.call.layouts;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static smile.android.api.util.diffutils.SignedInApplication.busyLine;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.telecom.ConnectionRequest;
import android.telecom.TelecomManager;
import android.view.View;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelecomManager;

import smile.android.api.audio.call.connectionservice.MyConnection;
import smile.android.api.audio.call.connectionservice.MyConnectionService26;
import smile.android.api.callmedia.mediasession.MediaSessionService;
import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;
import smile.cti.client.LineInfo;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.ChatCallTest;

/**
 * Bob calls alice: her app rings through the telecom path (the default where the native screen is
 * allowed), shows the incoming screen and its full-screen notification; she answers or declines.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class, shadows = ChatCallTest.SystemMediaSessions.class)
public class IncomingCallTest {

    /**
     * Stops the shared server once after the class; null when no test started it.
     */
    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void bobsCallRingsAndAnAnswerConnectsBothEnds() throws Exception {
        MainActivity main = start();
        ClientConnector bob = bob();
        bob.makeCall(bob.getContact("alice"));
        ring(main, 1);
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        // Waits for vibration, then checks the media service has a foreground notification.
        SignedInApplication.waitOnMain("the phone vibrates", () -> shadowOf(vibrator).isVibrating());
        assertNotNull("the call's notification is posted", shadowOf(ChatCallTest.mediaService).getLastForegroundNotification());

        // Both lines must reach state 3, and the vibration must stop afterwards.
        main.findViewById(R.id.btAccept).performClick();
        SignedInApplication.waitOnMain("both ends connected", () -> busyLine(bob) != null && busyLine(bob).getState() == 3
                && aliceLine() != null && aliceLine().getState() == 3);
        SignedInApplication.waitOnMain("the ringing stops", () -> !shadowOf(vibrator).isVibrating());
    }

    @Test
    @Config(instrumentedPackages = "fresh.sandbox.incoming.decline")
    public void aDeclineEndsBobsLineAndBobsHangUpTakesTheRingingScreenAway() throws Exception {
        MainActivity main = start();
        ClientConnector bob = bob();
        bob.makeCall(bob.getContact("alice"));
        ring(main, 1);
        // A decline ends both ends: bob's busy line and alice's line are both null afterwards.
        main.findViewById(R.id.btReject).performClick();
        SignedInApplication.waitOnMain("bob's line ended", () -> busyLine(bob) == null && aliceLine() == null);

        // bob calls again and hangs up before alice answers: the ringing stops and the screen goes
        bob.makeCall(bob.getContact("alice"));
        // Second call in this test, so ring waits for two telecom records.
        ring(main, 2);
        bob.dropCall(busyLine(bob));
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        SignedInApplication.waitOnMain("alice's line ended", () -> aliceLine() == null);
        SignedInApplication.waitOnMain("the ringing stops", () -> !shadowOf(vibrator).isVibrating());
        // Besides the ringing stopping, the call layout has to stop being visible.
        SignedInApplication.waitOnMain("the ringing screen gone", () -> main.findViewById(R.id.llCallLayout).getVisibility() != View.VISIBLE);
    }

    // ---- the user's steps

    public static ClientConnector bob() throws Exception {
        // Waits until bob's contacts include alice, because makeCall needs her contact.
        ClientConnector bob = SignedInApplication.signIn("bob");
        SignedInApplication.waitFor("alice among bob's contacts", () -> bob.getContact("alice") != null);
        return bob;
    }

    public static MainActivity start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted before the activity is built, so it starts with them in place.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Alice signs in only after MainActivity has been set up.
        SignedInApplication.alice();
        return main;
    }

    /** Alice's app rings: telecom takes the call, its connection shows the incoming screen. */
    public static void ring(MainActivity main, int calls) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowTelecomManager telecom = shadowOf((TelecomManager) app.getSystemService(Context.TELECOM_SERVICE));
        // Records accumulate across calls, so this waits for exactly `calls` of them and takes
        // index calls - 1; for example, calls = 2 reads the second record.
        SignedInApplication.waitOnMain("the call handed to telecom", () -> telecom.getAllIncomingCalls().size() == calls);
        ShadowTelecomManager.IncomingCallRecord record = telecom.getAllIncomingCalls().get(calls - 1);
        // the call binds (each call anew: the last one stopped it) the media-session service, which the host would create and give the binder of
        ChatCallTest.mediaService = SignedInApplication.mediaSessionBinder(Robolectric.buildService(MediaSessionService.class).create().get());
        // the system creates the self-managed connection and asks it to show its incoming call UI
        MyConnectionService26 service = Robolectric.buildService(MyConnectionService26.class).create().get();
        // onCreateIncomingConnection is called directly with the record's account and extras, as
        // the system would do; the result is cast to the app's own connection type.
        MyConnection connection = (MyConnection) service.onCreateIncomingConnection(record.phoneAccount,
                new ConnectionRequest(record.phoneAccount, null, record.extras));
        // Asks the connection to show its incoming UI, which the self-managed path relies on.
        connection.onShowIncomingCallUi();
        // the host starts the media-session service that the call bound
        Intent[] started = new Intent[1];
        // Consumes started services until the media-session service's intent appears.
        SignedInApplication.waitOnMain("the media-session service started", () -> {
            for (Intent next; started[0] == null && (next = shadowOf(app).getNextStartedService()) != null; )
                if (MediaSessionService.class.getName().equals(next.getComponent().getClassName())) started[0] = next;
            return started[0] != null;
        });
        // The intent is handed to the bound service instance created above, since Robolectric does
        // not start services itself.
        ChatCallTest.mediaService.onStartCommand(started[0], 0, 1);
        // ring returns only after the accept button is shown.
        SignedInApplication.waitOnMain("the incoming screen", () -> main.findViewById(R.id.btAccept) != null && main.findViewById(R.id.btAccept).isShown());
    }

    public static LineInfo aliceLine() {
        // Null when alice has no busy line, which the tests use to detect that her call ended.
        return busyLine(smile.android.api.mainclasses.ClientSingleton.getClassSingleton().getClientConnector());
    }
}
