package smile.android.api.util.diffutils;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.function.BooleanSupplier;

import smile.android.api.client.ClientSettings;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.mainclasses.SipService;
import smile.cti.client.ClientConnector;
import stub.StubServer;

/**
 * Test helper: the app started with the stub server running and alice's login kept, so that its
 * Connector signs her in; other users sign in beside her.
 */
public class SignedInApplication extends ClientApplication {

    public static StubServer server;

    @Override
    public void onCreate() {
        try {
            server = StubServer.start(0, new File("stubs/server/users.txt"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("user.home", getFilesDir().toString());
        ClientConnector kept = ClientConnector.getInstance(getPackageName());
        kept.setProperty("server", "127.0.0.1:" + server.getPort());
        kept.setProperty("login", "alice");
        kept.setProperty("password", "alice123".toCharArray());
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(ClientSettings.keyNewInstall, false).commit();
        // the Connector binds the SIP service and uses its binder once the main looper runs
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, SipService.class), new SipService().onBind(null));
        super.onCreate();
        ClientSettings.setConnectionParameters("127.0.0.1", "", String.valueOf(server.getPort()));
    }

    /** As on a device, unbinding a connection that is not bound (none, or one unbound before) throws. */
    @Override
    public void unbindService(android.content.ServiceConnection connection) {
        shadowOf(this).setUnbindServiceShouldThrowIllegalArgument(!shadowOf(this).getBoundServiceConnections().contains(connection));
        super.unbindService(connection);
    }

    /** The app's connector once alice is signed in. */
    public static ClientConnector alice() throws InterruptedException {
        waitFor("alice signed in", () -> {
            ClientConnector cc = ClientSingleton.getClassSingleton().getClientConnector();
            return cc != null && "alice".equals(cc.getUserId()) && cc.getContact("bob") != null;
        });
        return ClientSingleton.getClassSingleton().getClientConnector();
    }

    public static ClientConnector signIn(String user) throws Exception {
        ClientConnector cc = ClientConnector.getInstance("test." + user);
        cc.setServerAddress("127.0.0.1:" + server.getPort());
        cc.signIn(user, (user + "123").toCharArray(), null, false);
        return cc;
    }

    /** Polls the condition for up to 10 s. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            if (condition.getAsBoolean()) return;
            Thread.sleep(25);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Runs the main looper (and its clock) while polling the condition, for up to 20 s. */
    public static void waitOnMain(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** The launcher started with alice signed in, once her chats tab shows. */
    public static smile.ringotel.it.MainActivity mainScreen() throws InterruptedException {
        smile.ringotel.it.MainActivity activity = org.robolectric.Robolectric.buildActivity(smile.ringotel.it.MainActivity.class).setup().get();
        alice();
        waitOnMain("the chats tab", () -> activity.getSessionLayout() != null && activity.getSessionLayout().isResumed());
        return activity;
    }

    /** The media-session service's binder, which the host gives to a call. */
    public static smile.android.api.callmedia.mediasession.MediaSessionService mediaSessionBinder(smile.android.api.callmedia.mediasession.MediaSessionService service) {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        android.content.Intent intent = new android.content.Intent(app, service.getClass()).setAction(android.content.Intent.ACTION_MEDIA_BUTTON);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(null));
        return service;
    }

    /** The client's line that has a call (neither idle, 0, nor ended, 8), or null. */
    public static smile.cti.client.LineInfo busyLine(smile.cti.client.ClientConnector c) {
        for (smile.cti.client.LineInfo line : c.getLines()) if (line.getState() != 0 && line.getState() != 8) return line;
        return null;
    }
}
