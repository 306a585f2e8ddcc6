/*
 * Tests a contact avatar view against the stub server, under SignedInApplication so that the app
 * signs alice in by itself. Bob signs in and uploads a red PNG. Alice's view of bob first shows
 * nothing and asks for the file. Once the file is on disk, binding the same contact again decodes
 * the picture into the image cache and shows that same bitmap.
 */
package smile.android.api.util.threadpool.avatarimages;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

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

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;

/**
 * A contact's picture in the lists: bob sets one; alice's avatar view first has none and asks for
 * the file, and once the file is there it loads the picture on the pool and shows it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvatarImageViewTest {

    /**
     * Stops the stub server kept in SignedInApplication's static field once the class's tests have
     * run.
     */
    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void loadsAndShowsTheContactsPicture() throws Exception {
        ClientSingleton client = ClientSingleton.getClassSingleton();
        ClientConnector alice = SignedInApplication.alice();
        ClientConnector bob = SignedInApplication.signIn("bob");
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bob.png");
        Bitmap red = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (OutputStream out = new FileOutputStream(png)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContactInfo self = new ContactInfo();
        self.setUserId("bob");
        bob.setAvatar(self, png);
        // Waits until the avatar change has reached alice's copy of bob before any view asks for
        // it.
        SignedInApplication.waitFor("bob's picture", () -> alice.getContact("bob").hasAvatar());

        // nothing cached or on file yet: no picture, and the file is asked for
        AvatarImageView view = new AvatarImageView(RuntimeEnvironment.getApplication());
        ContactInfo contact = alice.getContact("bob");
        view.setObjectInfo(contact);
        assertNull(shown(view));
        SignedInApplication.waitFor("the picture's file", () -> alice.getAvatar(contact).isFile());

        // The same contact is bound again because only now does the file exist for the view to
        // load from.
        view.setObjectInfo(contact);
        SignedInApplication.waitFor("the picture shown", () -> {
            // Draining the main looper on each poll lets a result the pool posts reach the view;
            // without it the drawable would not change.
            shadowOf(Looper.getMainLooper()).idle();
            return shown(view) != null;
        });
        Bitmap cached = client.getImageCache().getAvatarFromBitmap("bob");
        assertNotNull(cached);
        // assertSame shows that the view displays the cached instance and not a separate decode of
        // the file.
        assertSame(cached, shown(view));
        bob.onExit();
    }

    /**
     * Null for a view without a drawable and for any drawable that is not a BitmapDrawable.
     */
    private static Bitmap shown(AvatarImageView view) {
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }
}
