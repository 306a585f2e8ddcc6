/*
 * Covers the message menu of alice's chat with bob in two tests that each begin with chatWithBob,
 * where bob sends texts or files and alice opens her chat once all of them have arrived. The first
 * test taps a text naming a number and follows the menu's call row until carol's connection holds
 * a line from alice. The second draws two small PNGs with real image encoding and reaches each
 * image's menu through a long press and the selection bar's copy icon. In it, save must write to
 * the shadowed media store, send must reach carol through this app's share screen, and a deleted
 * file must make save do nothing. Every menu answer goes back to the chat through
 * ChatSteps.returnResult.
 */
package smile.ringotel.it.sessions.chat;

import static smile.android.api.util.diffutils.SignedInApplication.busyLine;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import smile.android.api.callmedia.mediasession.MediaSessionService;
import smile.android.api.util.diffutils.SignedInApplication;
import smile.android.api.util.files.FileLocation;
import smile.cti.client.ClientConnector;
import smile.cti.client.FileInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.R;
import smile.ringotel.it.activities.ShareActivity;
import smile.ringotel.it.activities.ShareActivityTest;

/**
 * The message menu of alice's chat with bob: the dial row of a text that holds a number calls
 * that number, and the menu of an image bob sent (a long press on it, then the selection bar's
 * copy icon) saves it to the gallery and sends it on to carol.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
public class ChatMessageMenuTest {

    /**
     * Stops the shared server after the class if one was started.
     */
    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void theDialRowOfANumberInATextCallsThatNumber() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The call needs the microphone permission, granted on the application before anything
        // dials.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // carol is signed in first so the call has a connection to ring.
        ClientConnector carol = SignedInApplication.signIn("carol");
        // No files and two texts; the first holds the number 103.
        RingotelChatActivity screen = chatWithBob(null, "call carol on 103", "thanks");

        Intent menu = ChatSteps.tap(screen, "call carol on 103");
        // The menu opens from the intent the tap started; the text's number gives it the call row
        // clicked below.
        MenuDialogActivity dialog = Robolectric.buildActivity(MenuDialogActivity.class, menu).setup().get();
        // the call binds the media-session service, which the host would create and give the binder of
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MediaSessionService.class).setAction(Intent.ACTION_MEDIA_BUTTON),
                new ComponentName(app, MediaSessionService.class), Robolectric.buildService(MediaSessionService.class).create().get().onBind(null));
        // tvCall dials the number from the text.
        dialog.findViewById(R.id.tvCall).performClick();
        ChatSteps.returnResult(screen, menu, dialog);

        // The wait needs carol to have a busy line in state 2; busyLine can be null before the
        // call arrives.
        SignedInApplication.waitOnMain("ringing at carol", () -> busyLine(carol) != null && busyLine(carol).getState() == 2);
        // The caller carol sees is alice.
        assertEquals("alice", busyLine(carol).getContacts().iterator().next().getUserID());
        // The call is dropped at carol's end before the test returns.
        carol.dropCall(busyLine(carol));
    }

    /**
     * The distinct instrumentedPackages value puts this test in its own sandbox; GraphicsMode
     * NATIVE gives real bitmap encoding and decoding, which the colour checks below need.
     */
    @Test
    @Config(instrumentedPackages = "fresh.sandbox.chatmenu.gallery")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theMenuOfBobsImageSavesItToTheGalleryAndSendsItOnToCarol() throws Exception {
        File dir = Files.createTempDirectory("bob").toFile();
        File beach = new File(dir, "beach.png"), hills = new File(dir, "hills.png");
        // Two one-colour pictures, blue and green, so the saved copy can be told apart by colour.
        png(beach, Color.BLUE);
        png(hills, Color.GREEN);
        ClientConnector carol = SignedInApplication.signIn("carol");
        RingotelChatActivity screen = chatWithBob(new File[]{beach, hills});
        // alice's chat with carol must have a session id before anything is shared to carol.
        SessionInfo withCarol = SignedInApplication.alice().getSession(SignedInApplication.alice().getContact("carol"));
        SignedInApplication.waitFor("alice's chat with carol", () -> withCarol.getSessionId() != null);
        // the device's media store: the first picture inserted gets id 1 and its bytes go here
        ShadowContentResolver media = shadowOf(screen.getContentResolver());
        java.io.ByteArrayOutputStream gallery = new java.io.ByteArrayOutputStream();
        // Whatever the app writes to the first inserted image's uri lands in gallery.
        media.registerOutputStream(android.content.ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), gallery);

        // the images come to alice's device (fetched as the chat fetches them)
        for (String name : List.of("beach.png", "hills.png")) {
            // Only images not yet loaded are fetched, with the same request the chat uses; the
            // wait then covers both cases.
            if (!image(screen, name).isLoaded()) smile.android.api.client.SendRequest.loadFile(screen, image(screen, name));
            SignedInApplication.waitOnMain(name + " loaded", () -> image(screen, name).isLoaded());
        }
        Intent menu = menuFor(screen, "beach.png");
        MenuDialogActivity dialog = Robolectric.buildActivity(MenuDialogActivity.class, menu).setup().get();
        // For an image, the menu's text row saves it to the gallery.
        dialog.findViewById(R.id.tvDialogText).performClick();
        ChatSteps.returnResult(screen, menu, dialog);
        assertEquals(screen.getString(R.string.chat_saved_to_gallery), ShadowToast.getTextOfLatestToast());
        ShadowContentResolver.InsertStatement saved = media.getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, saved.getUri());
        // The display name is the file's name on alice's device, not bob's original name.
        assertEquals(FileLocation.getFile(image(screen, "beach.png")).getName(), saved.getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // The first update sets IS_PENDING to 0, and no uri was deleted, so the save ran to its
        // end.
        assertEquals(0, (int) media.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertTrue(media.getDeletedUris().isEmpty());
        Bitmap kept = android.graphics.BitmapFactory.decodeByteArray(gallery.toByteArray(), 0, gallery.size());
        // Same 4-pixel width as the source picture.
        assertEquals(4, kept.getWidth());
        // a JPEG, as the store writes it: blue, give or take its loss
        assertTrue(Color.blue(kept.getPixel(1, 1)) > 240 && Color.red(kept.getPixel(1, 1)) < 16);

        // send: the chooser offers the file (by its name on alice's device); she picks this app's share screen and carol in it
        menu = menuFor(screen, "beach.png");
        dialog = Robolectric.buildActivity(MenuDialogActivity.class, menu).setup().get();
        // tvSend hands the file to a chooser instead of sending within this chat.
        dialog.findViewById(R.id.tvSend).performClick();
        ChatSteps.returnResult(screen, menu, dialog);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share screen needs storage access to read the file it is given.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The share screen is started with the intent inside the chooser, as if this app were
        // picked from it.
        ShareActivity share = ShareActivityTest.share(chooser.getParcelableExtra(Intent.EXTRA_INTENT));
        ShareActivityTest.pick(share, "carol");
        ShareActivityTest.ok(share);
        // carol downloads the file under alice's local name and gets bob's original bytes.
        assertArrayEquals(Files.readAllBytes(beach.toPath()), ShareActivityTest.download(carol, FileLocation.getFile(image(screen, "beach.png")).getName()));

        // the image's file is gone by the time the menu answers: nothing is saved, nothing said
        ShadowToast.reset();
        menu = menuFor(screen, "hills.png");
        dialog = Robolectric.buildActivity(MenuDialogActivity.class, menu).setup().get();
        // The file is deleted after the menu is built and before its save row is pressed.
        assertTrue(FileLocation.getFile(image(screen, "hills.png")).delete());
        dialog.findViewById(R.id.tvDialogText).performClick();
        ChatSteps.returnResult(screen, menu, dialog);
        assertNull(ShadowToast.getLatestToast());
        // Still only the single insert from the blue image.
        assertEquals(1, media.getInsertStatements().size());
    }

    // ---- the user's steps

    /** bob sends alice the texts (or files); she opens her chat with him from her chats tab. */
    private static RingotelChatActivity chatWithBob(File[] files, String... texts) throws Exception {
        // setup() gives a MainActivity from which openChat starts the chat screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ClientConnector alice = SignedInApplication.alice();
        ClientConnector bob = SignedInApplication.signIn("bob");
        // bob's contact list must hold alice before he can open a session with her.
        SignedInApplication.waitFor("alice among bob's contacts", () -> bob.getContact("alice") != null);
        SessionInfo atBob = bob.getSession(bob.getContact("alice"));
        for (String text : texts) bob.sendMessage(text, atBob);
        if (files != null) for (File f : files) bob.sendFile(f, atBob);
        // Two texts with null files give 2, as do two files with no texts; the wait needs exactly
        // that many messages at alice.
        int count = texts.length + (files == null ? 0 : files.length);
        SignedInApplication.waitFor("bob's messages at alice", () -> ChatSteps.chatWith(alice, "bob") != null
                && ChatSteps.chatWith(alice, "bob").getMessages().size() == count);
        return ChatSteps.openChat(main, ChatSteps.chatWith(alice, "bob").getSessionId());
    }

    /** alice long-presses the file's row and taps the selection bar's copy icon: the menu it starts. */
    private static Intent menuFor(RingotelChatActivity screen, String name) throws Exception {
        // The predicate picks the FileInfo with this name, so the row found is that file's.
        View row = ChatSteps.rowOf(screen, name, m -> m instanceof FileInfo && name.equals(((FileInfo) m).getFileName()));
        ((ViewGroup) row).getChildAt(0).performLongClick();
        // The long press on the row's first child starts selection; the bar's copy icon then opens
        // the menu for the selected message.
        screen.findViewById(R.id.ivSelectedCopy).performClick();
        Intent menu = shadowOf(screen).getNextStartedActivity();
        assertEquals(MenuDialogActivity.class.getName(), menu.getComponent().getClassName());
        return menu;
    }

    private static void png(File file, int color) throws Exception {
        // eraseColor fills all 16 pixels with one colour; PNG is lossless, so the quality of 100
        // has no effect.
        Bitmap picture = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static FileInfo image(RingotelChatActivity screen, String name) {
        // Reads the live message list; a missing name fails the test.
        for (Object m : screen.getSessionInfo().getMessages())
            if (m instanceof FileInfo && name.equals(((FileInfo) m).getFileName())) return (FileInfo) m;
        throw new AssertionError("no image " + name);
    }

}
