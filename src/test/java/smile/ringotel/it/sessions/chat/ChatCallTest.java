package smile.ringotel.it.sessions.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smile.ringotel.it.sessions.chat.ChatSteps.bobsChatInTab;
import static smile.android.api.util.diffutils.SignedInApplication.busyLine;
import static smile.android.api.util.diffutils.SignedInApplication.mediaSessionBinder;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.session.MediaController;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.callmedia.mediasession.MediaSessionService;
import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;
import smile.cti.client.LineInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.R;

/**
 * A call from alice's chat with bob: the chat's call button hands the call to the main screen,
 * which places it and shows the call screen; when the call ends the chat opens again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class, shadows = ChatCallTest.SystemMediaSessions.class)
public class ChatCallTest {

    /** The media-session service the host created for the call. */
    public static MediaSessionService mediaService;

    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void theCallButtonRingsBobAndTheChatComesBackAfterTheCall() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE);
        Screens s = chatWithBob();
        ClientConnector bob = SignedInApplication.signIn("bob");
        SignedInApplication.waitFor("alice among bob's contacts", () -> bob.getContact("alice") != null);

        s.chat.get().findViewById(R.id.ivAudioCall).performClick();
        backToMain(s);

        SignedInApplication.waitFor("ringing at bob", () -> busyLine(bob) != null && busyLine(bob).getState() == 2);
        LineInfo ringing = busyLine(bob);
        assertTrue(ringing.isInbound());
        assertEquals("alice", ringing.getContacts().iterator().next().getUserID());
        SignedInApplication.waitOnMain("alice's call screen", () -> s.main.findViewById(R.id.llCallLayout).getVisibility() == View.VISIBLE);

        bob.dropCall(ringing);
        Intent[] chatAgain = new Intent[1];
        SignedInApplication.waitOnMain("the chat again after the call", () -> {
            for (Intent next; chatAgain[0] == null && (next = shadowOf(s.main).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && RingotelChatActivity.class.getName().equals(next.getComponent().getClassName())) chatAgain[0] = next;
            }
            return chatAgain[0] != null;
        });
        assertEquals(s.session.getSessionId(), chatAgain[0].getStringExtra("sessionId"));
    }

    @Test
    @Config(instrumentedPackages = "fresh.sandbox.chatcall.denied")
    public void aDeniedMicrophonePlacesNoCallAndAGrantPlacesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        Screens s = chatWithBob();
        ClientConnector bob = SignedInApplication.signIn("bob");
        SignedInApplication.waitFor("alice among bob's contacts", () -> bob.getContact("alice") != null);
        RingotelChatActivity chat = s.chat.get();

        // the tap asks for the microphone; refused, the chat stays and nothing rings
        chat.findViewById(R.id.ivAudioCall).performClick();
        assertEquals(PermissionRequestActivity.REQUEST_OUT_RECORD_PERMISSION, shadowOf(chat).getLastRequestedPermission().requestCode);
        chat.onRequestPermissionsResult(PermissionRequestActivity.REQUEST_OUT_RECORD_PERMISSION,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(chat.isFinishing());
        assertNull(busyLine(bob));

        // the tap again, granted this time in the system's dialog: the call goes out
        chat.findViewById(R.id.ivAudioCall).performClick();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        chat.onRequestPermissionsResult(PermissionRequestActivity.REQUEST_OUT_RECORD_PERMISSION,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        backToMain(s);
        SignedInApplication.waitFor("ringing at bob", () -> busyLine(bob) != null && busyLine(bob).getState() == 2);
    }

    /** alice calls her group of bob and carol and hangs up while both ring: both lines end. */
    @Test
    @Config(instrumentedPackages = "fresh.sandbox.chatcall.group")
    public void aGroupCallHungUpWhileRingingEndsEveryLine() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE);
        Screens s = mainScreen();
        ClientConnector alice = SignedInApplication.alice();
        ClientConnector bob = SignedInApplication.signIn("bob");
        ClientConnector carol = SignedInApplication.signIn("carol");
        SessionInfo team = alice.createSession(List.of(alice.getContact("bob"), alice.getContact("carol")), "Team");
        SignedInApplication.waitFor("alice has the group", () -> alice.getSessionInfo(team.getSessionId()) != null);
        openChat(s, team);

        assertTrue(s.chat.get().findViewById(R.id.ivAudioCall).isShown());
        s.chat.get().findViewById(R.id.ivAudioCall).performClick();
        backToMain(s);
        SignedInApplication.waitFor("ringing at bob and carol", () -> busyLine(bob) != null && busyLine(bob).getState() == 2
                && busyLine(carol) != null && busyLine(carol).getState() == 2);
        View screen = s.main.findViewById(R.id.llCallLayout);
        SignedInApplication.waitOnMain("alice's call screen", () -> screen.isShown() && screen.findViewById(R.id.btOutReject).isShown());
        screen.findViewById(R.id.btOutReject).performClick();
        SignedInApplication.waitOnMain("both lines ended", () -> busyLine(bob) == null && busyLine(carol) == null);
    }

    // ---- the user's steps

    private static class Screens {
        ActivityController<MainActivity> mainController;
        MainActivity main;
        SessionInfo session;
        Intent open;
        ActivityController<RingotelChatActivity> chat;
    }

    /** Alice's chat with bob opened from her chats tab, as a tap on its row opens it. */
    private static Screens chatWithBob() throws Exception {
        Screens s = mainScreen();
        return openChat(s, bobsChatInTab(s.main, "call me", "when you can"));
    }

    private static Screens mainScreen() {
        Screens s = new Screens();
        s.mainController = Robolectric.buildActivity(MainActivity.class).setup();
        s.main = s.mainController.get();
        return s;
    }

    /** The chat opened from alice's chats tab, as a tap on its row opens it. */
    private static Screens openChat(Screens s, SessionInfo session) {
        s.session = session;
        s.main.onListFragmentInteraction(s.session);
        s.open = shadowOf(s.main).getNextStartedActivity();
        s.mainController.pause();
        s.chat = Robolectric.buildActivity(RingotelChatActivity.class, s.open).setup();
        s.mainController.stop();
        return s;
    }

    /** The chat finished: its result reaches the main screen, which comes to the front. */
    private static void backToMain(Screens s) {
        // the call binds the media-session service, which the host would create and give the binder of
        mediaService = mediaSessionBinder(Robolectric.buildService(MediaSessionService.class).create().get());
        RingotelChatActivity chat = s.chat.get();
        assertTrue("the chat closes with its call", chat.isFinishing());
        s.chat.pause();
        shadowOf(s.main).receiveResult(s.open, shadowOf(chat).getResultCode(), shadowOf(chat).getResultIntent());
        s.mainController.restart().resume();
        s.chat.stop().destroy();
    }

    /**
     * The system's media sessions: a controller's custom action reaches the callback of the
     * session it controls (here the one session, the call's), on the main looper.
     */
    @Implements(MediaController.TransportControls.class)
    public static class SystemMediaSessions {
        @Implementation
        protected void sendCustomAction(String action, Bundle args) throws Exception {
            Field field = MediaSessionService.class.getDeclaredField("mediaSession");
            field.setAccessible(true);
            MediaSessionCompat session = (MediaSessionCompat) field.get(mediaService);
            Field impl = MediaSessionCompat.class.getDeclaredField("mImpl");
            impl.setAccessible(true);
            Object sessionImpl = impl.get(session);
            Method getCallback = sessionImpl.getClass().getMethod("getCallback");
            getCallback.setAccessible(true);
            MediaSessionCompat.Callback callback = (MediaSessionCompat.Callback) getCallback.invoke(sessionImpl);
            new Handler(Looper.getMainLooper()).post(() -> {
                // a released session (callback gone) drops the action, as on a device
                if (callback != null) callback.onCustomAction(action, args);
            });
        }
    }
}
