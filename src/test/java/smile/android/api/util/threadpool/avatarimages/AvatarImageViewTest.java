package smile.android.api.util.threadpool.avatarimages;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import smile.android.api.client.ClientSettings;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.mainclasses.SipService;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import stub.StubServer;

/**
 * A contact's picture in the lists: bob sets one; alice's avatar view first has none and asks for
 * the file, and once the file is there it loads the picture on the pool and shows it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AvatarImageViewTest.SignedInApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvatarImageViewTest {

    private static StubServer server;

    /** The app with alice's login kept, signed in to the stub server at start. */
    public static class SignedInApplication extends ClientApplication {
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
            // the Connector binds the SIP service, whose binder it then uses
            shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, SipService.class), new SipService().onBind(null));
            super.onCreate();
            ClientSettings.setConnectionParameters("127.0.0.1", "", String.valueOf(server.getPort()));
        }
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) server.stop();
    }

    @Test
    public void loadsAndShowsTheContactsPicture() throws Exception {
        ClientSingleton client = ClientSingleton.getClassSingleton();
        waitFor(() -> client.getClientConnector() != null && client.getClientConnector().getContact("bob") != null);
        ClientConnector alice = client.getClientConnector();

        ClientConnector bob = ClientConnector.getInstance("test.bob");
        bob.setServerAddress("127.0.0.1:" + server.getPort());
        bob.signIn("bob", "bob123".toCharArray(), null, false);
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bob.png");
        Bitmap red = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (OutputStream out = new FileOutputStream(png)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContactInfo self = new ContactInfo();
        self.setUserId("bob");
        bob.setAvatar(self, png);
        waitFor(() -> alice.getContact("bob").hasAvatar());

        // nothing cached or on file yet: no picture, and the file is asked for
        AvatarImageView view = new AvatarImageView(RuntimeEnvironment.getApplication());
        ContactInfo contact = alice.getContact("bob");
        view.setObjectInfo(contact);
        assertNull(shown(view));
        waitFor(() -> alice.getAvatar(contact).isFile());

        view.setObjectInfo(contact);
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return shown(view) != null;
        });
        Bitmap cached = client.getImageCache().getAvatarFromBitmap("bob");
        assertNotNull(cached);
        assertSame(cached, shown(view));
        bob.onExit();
    }

    private static Bitmap shown(AvatarImageView view) {
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++)
            Thread.sleep(25);
        if (!condition.getAsBoolean())
            throw new AssertionError("timed out");
    }
}
