package smile.android.api.audio.call.layouts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.media.session.MediaController;
import android.support.v4.media.session.MediaSessionCompat;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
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
import smile.android.api.mainclasses.ClientSingleton;
import java.io.File;
import java.nio.file.Files;
import static org.junit.Assert.assertFalse;
import smile.android.api.audio.call.connectionservice.MyConnectionService26;
import smile.android.api.callmedia.mediasession.MediaSessionService;
import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;
import smile.cti.client.LineInfo;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.R;

/**
 * The controls of a connected call (alice answered bob): mute, speaker, hold and resume, keypad
 * digits that reach bob, recording, chat about the call, profile, minimise and hang up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class, shadows = {ConnectedCallControlsTest.SystemMediaSessions.class, ConnectedCallControlsTest.SystemAudioRoutes.class})
public class ConnectedCallControlsTest {

    private static MediaSessionService mediaService;

    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void theConnectedCallsButtonsMuteHoldSendDigitsRecordOpenTheChatAndHangUp() throws Exception {
        MainActivity main = start();
        ClientConnector bob = connected(main);
        LineInfo line = aliceLine();

        main.findViewById(R.id.iv103).performClick();
        SignedInApplication.waitOnMain("the microphone muted", () -> ClientSingleton.getClassSingleton().isMicrophoneMute());
        main.findViewById(R.id.iv101).performClick();
        SignedInApplication.waitOnMain("the speaker on", () -> ClientSingleton.getClassSingleton().isSpeakerphoneOn());

        main.findViewById(R.id.iv102).performClick();
        SignedInApplication.waitOnMain("the call held", () -> line.getState() == 4);
        main.findViewById(R.id.iv102).performClick();
        SignedInApplication.waitOnMain("the call resumed", () -> line.getState() == 3);

        main.findViewById(R.id.iv111).performClick();
        View keypad = main.findViewById(R.id.llKeypad);
        shadowOf(Looper.getMainLooper()).idle();
        SignedInApplication.waitOnMain("the keypad", () -> keypad.isShown() && keypad.findViewById(R.id.iv5) != null);
        keypad.findViewById(R.id.iv5).performClick();
        keypad.findViewById(R.id.iv9).performClick();
        File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), "log.txt");
        String bobsCall = busyLine(bob).getCallId();
        SignedInApplication.waitOnMain("the digits at bob", () -> {
            try {
                String text = new String(Files.readAllBytes(log.toPath()));
                return (text.contains("dtmf 5 on " + bobsCall) && text.contains("dtmf 9 on " + bobsCall)) || (text.contains("digit 5") && text.contains("digit 9"));
            } catch (Exception e) {
                return false;
            }
        });
        keypad.findViewById(R.id.ivCloseNumpad).performClick();

        main.findViewById(R.id.iv112).performClick();
        SignedInApplication.waitOnMain("the call recorded at both ends", () -> line.isRecording() && busyLine(bob).isRecording());

        main.findViewById(R.id.iv113).performClick();
        main.findViewById(R.id.iv213).performClick();
        Intent[] chat = new Intent[1];
        SignedInApplication.waitOnMain("the chat with bob", () -> {
            for (Intent next; chat[0] == null && (next = shadowOf(main).getNextStartedActivity()) != null; )
                if (next.getComponent() != null && next.getComponent().getClassName().endsWith("RingotelChatActivity")) chat[0] = next;
            return chat[0] != null;
        });
        assertEquals(line.getSessionInfo().getSessionId(), chat[0].getStringExtra("sessionId"));

        main.findViewById(R.id.ivBackArrow).performClick();
        SignedInApplication.waitOnMain("the main screen with the call still up", () -> main.findViewById(R.id.llMainActivityLayout).getVisibility() == View.VISIBLE
                && main.findViewById(R.id.llCallLayout).getVisibility() != View.VISIBLE);
        assertEquals(3, busyLine(bob).getState());

        // the hang-up button of the (minimised) call screen
        main.findViewById(R.id.btRejectBig).performClick();
        SignedInApplication.waitOnMain("bob's line ended", () -> busyLine(bob) == null && aliceLine() == null);
    }

    @Test
    @Config(instrumentedPackages = "fresh.sandbox.connected.norecord")
    public void withoutTheServersRecordingTheRecordButtonIsTheProfile() throws Exception {
        SignedInApplication.server.record = false;
        MainActivity main = start();
        ClientConnector bob = connected(main);
        assertFalse(ClientSingleton.getClassSingleton().getClientConnector().canRecord());
        main.findViewById(R.id.iv112).performClick();
        Intent[] profile = new Intent[1];
        SignedInApplication.waitOnMain("bob's profile", () -> {
            for (Intent next; profile[0] == null && (next = shadowOf(main).getNextStartedActivity()) != null; )
                if (next.getComponent() != null && next.getComponent().getClassName().contains("Profile")) profile[0] = next;
            return profile[0] != null;
        });
        assertFalse(aliceLine().isRecording());
        assertFalse(busyLine(bob).isRecording());
    }

    private static ClientConnector connected(MainActivity main) throws Exception {
        ClientConnector bob = bob();
        bob.makeCall(bob.getContact("alice"));
        ring(main, 1);
        main.findViewById(R.id.btAccept).performClick();
        SignedInApplication.waitOnMain("both ends connected", () -> busyLine(bob) != null && busyLine(bob).getState() == 3
                && aliceLine() != null && aliceLine().getState() == 3 && main.findViewById(R.id.iv103) != null && main.findViewById(R.id.iv103).isShown());
        return bob;
    }

    // ---- the user's steps

    private static ClientConnector bob() throws Exception {
        ClientConnector bob = SignedInApplication.signIn("bob");
        SignedInApplication.waitFor("alice among bob's contacts", () -> bob.getContact("alice") != null);
        return bob;
    }

    private static MainActivity start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SignedInApplication.alice();
        return main;
    }

    /** Alice's app rings: telecom takes the call, its connection shows the incoming screen. */
    private static void ring(MainActivity main, int calls) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowTelecomManager telecom = shadowOf((TelecomManager) app.getSystemService(Context.TELECOM_SERVICE));
        SignedInApplication.waitOnMain("the call handed to telecom", () -> telecom.getAllIncomingCalls().size() == calls);
        ShadowTelecomManager.IncomingCallRecord record = telecom.getAllIncomingCalls().get(calls - 1);
        // the call binds (each call anew: the last one stopped it) the media-session service, which the host would create and give the binder of
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MediaSessionService.class).setAction(Intent.ACTION_MEDIA_BUTTON),
                new ComponentName(app, MediaSessionService.class), (mediaService = Robolectric.buildService(MediaSessionService.class).create().get()).onBind(null));
        // the system creates the self-managed connection and asks it to show its incoming call UI
        MyConnectionService26 service = Robolectric.buildService(MyConnectionService26.class).create().get();
        MyConnection connection = (MyConnection) service.onCreateIncomingConnection(record.phoneAccount,
                new ConnectionRequest(record.phoneAccount, null, record.extras));
        connection.onShowIncomingCallUi();
        // the host starts the media-session service that the call bound
        Intent[] started = new Intent[1];
        SignedInApplication.waitOnMain("the media-session service started", () -> {
            for (Intent next; started[0] == null && (next = shadowOf(app).getNextStartedService()) != null; )
                if (MediaSessionService.class.getName().equals(next.getComponent().getClassName())) started[0] = next;
            return started[0] != null;
        });
        mediaService.onStartCommand(started[0], 0, 1);
        SignedInApplication.waitOnMain("the incoming screen", () -> main.findViewById(R.id.btAccept) != null && main.findViewById(R.id.btAccept).isShown());
    }

    /** The system's media sessions: a controller's custom action reaches the call's session callback. */
    @Implements(MediaController.TransportControls.class)
    public static class SystemMediaSessions {
        @Implementation
        protected void sendCustomAction(String action, Bundle args) throws Exception {
            Field field = MediaSessionService.class.getDeclaredField("mediaSession");
            field.setAccessible(true);
            Field impl = MediaSessionCompat.class.getDeclaredField("mImpl");
            impl.setAccessible(true);
            Object sessionImpl = impl.get(field.get(mediaService));
            Method getCallback = sessionImpl.getClass().getMethod("getCallback");
            getCallback.setAccessible(true);
            MediaSessionCompat.Callback callback = (MediaSessionCompat.Callback) getCallback.invoke(sessionImpl);
            new Handler(Looper.getMainLooper()).post(() -> {
                callback.onCustomAction(action, args);
                // as on a device, a connection once unbound is not registered any more: unbinding it again throws
                Application app = RuntimeEnvironment.getApplication();
                shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(!shadowOf(app).getUnboundServiceConnections().isEmpty());
            });
        }
    }

    /** Telecom's audio routing: a route a connection asks for is set and reported back to it. */
    @Implements(android.telecom.Connection.class)
    public static class SystemAudioRoutes {
        @org.robolectric.annotation.RealObject
        private android.telecom.Connection connection;

        @Implementation
        protected void setAudioRoute(int route) {
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    Method set = android.telecom.Connection.class.getDeclaredMethod("setCallAudioState", android.telecom.CallAudioState.class);
                    set.setAccessible(true);
                    set.invoke(connection, new android.telecom.CallAudioState(false, route,
                            android.telecom.CallAudioState.ROUTE_EARPIECE | android.telecom.CallAudioState.ROUTE_SPEAKER));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    private static LineInfo aliceLine() {
        return busyLine(smile.android.api.mainclasses.ClientSingleton.getClassSingleton().getClientConnector());
    }

    private static LineInfo busyLine(ClientConnector c) {
        for (LineInfo line : c.getLines()) if (line.getState() != 0) return line;
        return null;
    }
}
