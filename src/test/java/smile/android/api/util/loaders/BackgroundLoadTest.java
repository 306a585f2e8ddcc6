package smile.android.api.util.loaders;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import smile.android.api.client.Constants;
import smile.android.api.client.IntentConstants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.SignedInApplication;
import smile.android.api.util.images.ImageCache;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.SessionInfo;

/**
 * Avatars and chat pictures loaded in the background: the image cache's load requests reach the
 * avatar and content queues, which fetch the files from the server and fill the cache.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundLoadTest {

    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void contactsAvatarsAndChatPicturesAreLoadedByTheQueues() throws Exception {
        SignedInApplication.mainScreen();
        ClientConnector alice = SignedInApplication.alice();
        ImageCache cache = ClientSingleton.getClassSingleton().getImageCache();
        nativeDecoderReady();
        ClientConnector bob = SignedInApplication.signIn("bob");
        ClientConnector carol = SignedInApplication.signIn("carol");
        for (ClientConnector cc : new ClientConnector[] {bob, carol}) {
            ContactInfo self = new ContactInfo();
            self.setUserId(cc.getUserId());
            cc.setAvatar(self, png(cc.getUserId() + ".png", Color.RED));
        }
        SignedInApplication.waitFor("the pictures", () -> alice.getContact("bob").hasAvatar() && alice.getContact("carol").hasAvatar());

        // first asked: none yet, the files are fetched; asked again: the pictures are cached and the lists told
        for (String user : new String[] {"bob", "carol"}) assertNull(cache.getContactInfoAvatar(alice.getContact(user)));
        SignedInApplication.waitOnMain("the avatar files", () -> alice.getAvatar(alice.getContact("bob")).isFile() && alice.getAvatar(alice.getContact("carol")).isFile());
        for (String user : new String[] {"bob", "carol"}) cache.getContactInfoAvatar(alice.getContact(user));
        SignedInApplication.waitOnMain("the avatars loaded", () -> sent(Constants.IMAGE_LOAD, "contactId", "bob") != null && sent(Constants.IMAGE_LOAD, "contactId", "carol") != null);
        assertNotNull(cache.getContactInfoAvatar(alice.getContact("bob")));
        assertNotNull(cache.getContactInfoAvatar(alice.getContact("carol")));

        // two pictures bob sends while auto-load is off: asked for, each is downloaded and cached
        alice.setProperty("autoloadmedia", false);
        List<FileInfo> pictures = pictures(alice, bob, "sea.png", "hill.png");
        for (FileInfo picture : pictures) assertNull(cache.getContentImage(picture));
        for (FileInfo picture : pictures) {
            SignedInApplication.waitOnMain(picture.getFileName() + " loaded", () -> cache.getBitmap(picture.getId()) != null);
            assertNotNull(sent(IntentConstants.FILE_TRANSFER_STARTED, "messageId", picture.getId()));
            assertNotNull(sent(Constants.REPAINT_CHAT_MESSAGE, "messageId", picture.getId()));
        }
        assertNotNull(cache.getContentImage(pictures.get(1)));
        bob.onExit();
        carol.onExit();
    }

    /**
     * A picture the server doesn't have: its download fails, it ends without a file or a cached
     * picture, and the next picture asked for is still loaded.
     */
    @Test
    @Config(instrumentedPackages = "fresh.sandbox.loaders.missing")
    public void aPictureTheServerLacksFailsAndTheQueueGoesOn() throws Exception {
        SignedInApplication.mainScreen();
        ClientConnector alice = SignedInApplication.alice();
        ImageCache cache = ClientSingleton.getClassSingleton().getImageCache();
        nativeDecoderReady();
        ClientConnector bob = SignedInApplication.signIn("bob");
        alice.setProperty("autoloadmedia", false);
        List<FileInfo> pictures = pictures(alice, bob, "lost.png", "kept.png");
        FileInfo lost = pictures.get(0), kept = pictures.get(1);
        Field fileId = FileInfo.class.getDeclaredField("fileId");
        fileId.setAccessible(true);
        fileId.set(lost, "no-such-file");

        cache.getContentImage(lost);
        cache.getContentImage(kept);
        SignedInApplication.waitOnMain("the failed download's end", () -> sent(IntentConstants.FILE_TRANSFER_ENDED, "messageId", lost.getId()) != null);
        SignedInApplication.waitOnMain("the next picture loaded", () -> cache.getBitmap(kept.getId()) != null);
        assertFalse(lost.isLoaded());
        assertFalse(sent(IntentConstants.FILE_TRANSFER_ENDED, "messageId", lost.getId()).hasExtra("name"));
        assertNull(cache.getBitmap(lost.getId()));
        bob.onExit();
    }

    // ---- steps

    /** The named pictures, sent by bob, as alice's messages. */
    private static List<FileInfo> pictures(ClientConnector alice, ClientConnector bob, String... names) throws Exception {
        SessionInfo toAlice = bob.getSession(bob.getContact("alice"));
        for (int i = 0; i < names.length; i++) bob.sendFile(png(names[i], i == 0 ? Color.BLUE : Color.GREEN), toAlice);
        List<FileInfo> found = new ArrayList<>();
        SignedInApplication.waitFor("the pictures at alice", () -> {
            found.clear();
            for (String name : names) {
                SessionInfo session = alice.getSessionInfo(toAlice.getSessionId());
                if (session == null) return false;
                for (Object m : new ArrayList<Object>(session.getMessages()))
                    if (m instanceof FileInfo && name.equals(((FileInfo) m).getFileName()) && ((FileInfo) m).getId() != null) found.add((FileInfo) m);
            }
            return found.size() == names.length;
        });
        for (FileInfo f : found) assertFalse(f.getFileName(), f.isLoaded());
        return found;
    }

    /**
     * A device's runtime has its native decoder set up before any app thread runs; the host's sets
     * it up on the first decode from a file descriptor and can't do so on a thread the app starts,
     * so the test decodes one first.
     */
    private static void nativeDecoderReady() throws Exception {
        assertNotNull(ImageCache.extractThumbnail(png("warm.png", Color.BLACK).getPath()));
    }

    private static File png(String name, int color) throws Exception {
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }

    /** The last broadcast of the action whose extra has the value, or null (from a copy: the app adds to the list meanwhile). */
    private static Intent sent(String action, String extra, String value) {
        Intent last = null;
        for (Intent i : new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()))
            if (action.equals(i.getAction()) && value.equals(i.getStringExtra(extra))) last = i;
        return last;
    }
}
