/*
 * Drives the attachment menu of alice's chat with bob under Robolectric and checks, byte for byte,
 * what bob downloads from the server. Each test opens the launcher and then the chat activity for
 * bob's session, through chatScreenWithBob. It taps a menu icon with tapMenuIcon and answers the
 * activity the chat starts for a result with a faked result. Picked documents come from the Picker
 * provider, registered once per test and held in a static field, which returns the name and size
 * for each uri that picked stores. Attachments are read back on alice's side through the chat's
 * list adapter and on bob's side through download. The tests cover two files, a gallery image with
 * a camera photo and the map, a photo that returns to a recreated screen, and a denied permission
 * followed by a cancelled picker.
 */
package smile.ringotel.it.sessions.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smile.ringotel.it.sessions.chat.ChatSteps.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.OpenableColumns;
import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import smile.android.api.location.googlemap.GoogleMapActivity;
import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.chatfragment.ChatListViewAdapterR;

/**
 * alice sends attachments from her chat with bob through the chat's menu: files and gallery
 * images that a picker hands back, a photo the camera takes, and her location on the map.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
public class ChatAttachmentTest {

    /**
     * Storage permissions granted before a picker or camera tap, so the chat does not stop at a
     * permission prompt first.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void twoPickedFilesBecomeAttachmentsInTheChatAndBobGetsTheirBytes() throws Exception {
        // bob signs in before the chat opens so that his connector receives the attachments.
        ClientConnector bob = SignedInApplication.signIn("bob");
        RingotelChatActivity chat = chatWithBob();
        shadowOf(chat.getApplication()).grantPermissions(STORAGE);
        byte[] notes = "meeting notes".getBytes(StandardCharsets.UTF_8);
        byte[] table = "a,b\n1,2\n".getBytes(StandardCharsets.UTF_8);

        tapMenuIcon(chat, R.id.ibFileAttachment);
        // The chat starts a chooser for a result; the actual picker intent is inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(chat).getNextStartedActivityForResult().intent;
        Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("*/*", picker.getType());
        Intent picked = new Intent();
        // A multi-select result carries its uris as ClipData items: the first uri goes in with the
        // clip, and the second is added as another item.
        ClipData clip = ClipData.newRawUri("", picked(chat, "notes.txt", notes));
        clip.addItem(new ClipData.Item(picked(chat, "table.csv", table)));
        picked.setClipData(clip);
        shadowOf(chat).receiveResult(chooser, Activity.RESULT_OK, picked);

        // Waits until both names appear among the list's file messages that have an id.
        SignedInApplication.waitOnMain("both attachments in alice's chat", () -> fileNames(chat).containsAll(List.of("notes.txt", "table.csv")));
        SessionInfo atBob = bob.getSession(bob.getContact("alice"));
        // Each download polls until bob's session has the file message, then fetches it and
        // compares its bytes with what was picked.
        assertArrayEquals(notes, download(bob, atBob, "notes.txt"));
        assertArrayEquals(table, download(bob, atBob, "table.csv"));
    }

    /**
     * A config unlike the class's own, so this test gets its own Robolectric sandbox and static
     * state.
     */
    @Test
    @Config(instrumentedPackages = "fresh.sandbox.attachment.media")
    public void aGalleryImageAndACameraPhotoAreSentAndTheMapOpensForThisChat() throws Exception {
        ClientConnector bob = SignedInApplication.signIn("bob");
        RingotelChatActivity chat = chatWithBob();
        shadowOf(chat.getApplication()).grantPermissions(STORAGE);
        shadowOf(chat.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);

        // A few arbitrary bytes, sent as beach.png and compared at bob byte for byte.
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        tapMenuIcon(chat, R.id.ibGalleryAttachment);
        Intent chooser = shadowOf(chat).getNextStartedActivityForResult().intent;
        // The gallery icon asks for images only.
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        shadowOf(chat).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked(chat, "beach.png", image)));

        tapMenuIcon(chat, R.id.ibPhotoAttachment);
        Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        byte[] photo = "a photo".getBytes(StandardCharsets.UTF_8);
        // the camera writes the photo to the file behind the uri it is given
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes the photo into the cache directory under the uri's last path segment, which is
        // where this test expects the chat to read the photo from.
        Files.write(new File(chat.getCacheDir(), output.getLastPathSegment()).toPath(), photo);
        // The result carries no data; the chat must read the photo from the output uri it chose
        // itself.
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);

        SignedInApplication.waitOnMain("the image and the photo in alice's chat", () -> fileNames(chat).size() == 2 && fileNames(chat).contains("beach.png"));
        SessionInfo atBob = bob.getSession(bob.getContact("alice"));
        assertArrayEquals(image, download(bob, atBob, "beach.png"));
        // The photo's name is not known beforehand, so it is whichever of the two names is not
        // beach.png: index 1 if beach.png is at 0, else index 0.
        String photoName = fileNames(chat).get(fileNames(chat).indexOf("beach.png") == 0 ? 1 : 0);
        assertArrayEquals(photo, download(bob, atBob, photoName));

        tapMenuIcon(chat, R.id.ibLocationAttachment);
        // The map is started as a plain activity, not for a result.
        Intent map = shadowOf(chat).getNextStartedActivity();
        assertEquals(GoogleMapActivity.class.getName(), map.getComponent().getClassName());
        // The map gets this chat's session id as its sessionId extra.
        assertEquals(chat.getSessionInfo().getSessionId(), map.getStringExtra("sessionId"));
    }

    /**
     * A config unlike the class's own, so this test gets its own Robolectric sandbox and static
     * state.
     */
    @Test
    @Config(instrumentedPackages = "fresh.sandbox.attachment.turned")
    public void aPhotoTakenWhileTheChatIsRecreatedIsStillSent() throws Exception {
        ClientConnector bob = SignedInApplication.signIn("bob");
        // Kept as a controller so that the chat can be recreated mid-flow.
        ActivityController<RingotelChatActivity> screen = chatScreenWithBob();
        shadowOf(screen.get().getApplication()).grantPermissions(STORAGE);
        shadowOf(screen.get().getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tapMenuIcon(screen.get(), R.id.ibPhotoAttachment);
        Intent camera = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        // the screen turns while the camera app takes the photo
        screen.recreate();
        // After recreate the controller holds a new instance, which is the one that gets the
        // result.
        RingotelChatActivity chat = screen.get();
        byte[] photo = "a turned photo".getBytes(StandardCharsets.UTF_8);
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(chat.getCacheDir(), output.getLastPathSegment()).toPath(), photo);
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);

        // Exactly one attachment proves the photo was sent by the recreated chat.
        SignedInApplication.waitOnMain("the photo in alice's chat", () -> fileNames(chat).size() == 1);
        assertArrayEquals(photo, download(bob, bob.getSession(bob.getContact("alice")), fileNames(chat).get(0)));
    }

    @Test
    @Config(instrumentedPackages = "fresh.sandbox.attachment.denied")
    public void aDeniedStoragePermissionOrACancelledPickerSendsNothing() throws Exception {
        RingotelChatActivity chat = chatWithBob();

        tapMenuIcon(chat, R.id.ibFileAttachment);
        // Without storage granted, the file icon requests permissions instead of opening a picker.
        ShadowActivity.PermissionsRequest asked = shadowOf(chat).getLastRequestedPermission();
        shadowOf(chat).getNextStartedActivityForResult(); // the system's permission prompt
        assertTrue(List.of(asked.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertNull("no picker before the permission", shadowOf(chat).getNextStartedActivityForResult());
        // One result per requested permission, each PERMISSION_DENIED, sent back as the system
        // would send it.
        int[] denied = new int[asked.requestedPermissions.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        chat.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        assertNull("no picker when denied", shadowOf(chat).getNextStartedActivityForResult());

        // granted at the prompt, the picker opens; cancelled, it sends nothing
        shadowOf(chat.getApplication()).grantPermissions(STORAGE);
        // A new int array is all zeros, and PackageManager.PERMISSION_GRANTED is 0, so every
        // permission reads as granted.
        int[] granted = new int[asked.requestedPermissions.length];
        chat.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        Intent chooser = shadowOf(chat).getNextStartedActivityForResult().intent;
        // A cancelled chooser returns RESULT_CANCELED with no data.
        shadowOf(chat).receiveResult(chooser, Activity.RESULT_CANCELED, null);

        // a text sent after it is the chat's only message: no attachment went before it
        ClientConnector alice = SignedInApplication.alice();
        alice.sendMessage("no file", chat.getSessionInfo());
        // Exactly one message, the text, so the cancelled pick left nothing behind.
        SignedInApplication.waitOnMain("the text in the chat", () -> chat.getSessionInfo().getMessages().size() == 1);
        for (Object m : chat.getSessionInfo().getMessages()) assertTrue(!(m instanceof FileInfo));
    }

    // ---- the user's steps

    /** alice's launcher, then her chat with bob opened as a tap on bob's chat opens it. */
    private static RingotelChatActivity chatWithBob() throws Exception {
        return chatScreenWithBob().get();
    }

    /**
     * Resets the static provider so that the next picked call sets up a provider inside the
     * current sandbox.
     */
    private static ActivityController<RingotelChatActivity> chatScreenWithBob() throws Exception {
        picker = null;
        Robolectric.buildActivity(MainActivity.class).setup();
        ClientConnector alice = SignedInApplication.alice();
        SessionInfo session = alice.getSession(alice.getContact("bob"));
        // The session id exists only once the server has the chat, and the chat activity is opened
        // by that id.
        SignedInApplication.waitFor("the chat with bob", () -> session.getSessionId() != null);
        // Builds the chat the way a tap on it does: an intent carrying the session id as its
        // sessionId extra, run through setup.
        return Robolectric.buildActivity(RingotelChatActivity.class, new Intent(RuntimeEnvironment.getApplication(), RingotelChatActivity.class)
                .putExtra("sessionId", session.getSessionId())).setup();
    }

    private static void tapMenuIcon(RingotelChatActivity chat, int icon) {
        // The attachment icons are tapped after the chat's menu button, in that order.
        chat.findViewById(R.id.ibChatMenu).performClick();
        chat.findViewById(icon).performClick();
    }

    /** A document the picker offers: its provider's uri, name, size and content. */
    private static Uri picked(RingotelChatActivity chat, String name, byte[] bytes) {
        // Set up once per test under the authority "picker.documents", which the uris below use.
        if (picker == null) picker = Robolectric.setupContentProvider(Picker.class, "picker.documents");
        Uri uri = Uri.parse("content://picker.documents/document/" + name);
        // Stored under the uri string so that the provider's query can find the name and size.
        picker.docs.put(uri.toString(), bytes);
        // The content resolver's shadow hands out these bytes when the chat opens the uri.
        shadowOf(chat.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        return uri;
    }

    /**
     * One provider per test, reset by chatScreenWithBob and shared by every picked call that
     * follows.
     */
    private static Picker picker;

    /** The documents app behind the picker: it names its documents and gives their sizes. */
    public static class Picker extends ContentProvider {
        public final Map<String, byte[]> docs = new HashMap<>();
        @Override public boolean onCreate() { return true; }
        /**
         * Answers a name and size lookup with one row of display name and size, the name taken
         * from the uri's last segment. An unknown uri gives null.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            byte[] bytes = docs.get(uri.toString());
            if (bytes == null) return null;
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{uri.getLastPathSegment(), bytes.length});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The names of the attachments the chat's list shows. */
    private static List<String> fileNames(RingotelChatActivity chat) {
        List<String> names = new ArrayList<>();
        ChatListViewAdapterR adapter = adapter(chat);
        // With no adapter yet the list is empty, so a waitOnMain over it keeps polling.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            MessageInfo m = adapter.getItem(i);
            // Only file messages with an id count; file messages whose id is still null are
            // skipped.
            if (m instanceof FileInfo && m.getId() != null) names.add(((FileInfo) m).getFileName());
        }
        return names;
    }

    /** bob's copy of the named attachment, fetched from the server. */
    private static byte[] download(ClientConnector bob, SessionInfo session, String name) throws Exception {
        // A one-element array, so the lambda below can set the match.
        FileInfo[] found = new FileInfo[1];
        SignedInApplication.waitFor(name + " at bob", () -> {
            // Scans a copy of bob's messages; if several carry the name, the last one wins.
            for (Object m : new ArrayList<Object>(session.getMessages()))
                if (m instanceof FileInfo && name.equals(((FileInfo) m).getFileName())) found[0] = (FileInfo) m;
            return found[0] != null;
        });
        if (bob.getFile(found[0]) != null) bob.getFile(found[0]).delete(); // a copy left by an earlier test
        // Requests the file from the server, then polls until bob's local copy exists and is not
        // empty.
        bob.loadFile(found[0]);
        SignedInApplication.waitFor(name + " downloaded", () -> bob.getFile(found[0]) != null && bob.getFile(found[0]).length() > 0);
        // Reads the whole downloaded file for a byte-for-byte comparison.
        return Files.readAllBytes(bob.getFile(found[0]).toPath());
    }
}
