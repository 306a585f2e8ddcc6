/*
 * Checks how alice's chat reacts to taps on the file and location messages bob sends, using the
 * test server and Robolectric shadows for the device. chatWithBob has bob upload each file and
 * waits for the rows at alice; the tap helpers then find a message's row and click its first
 * clickable child. Documents and images must open through a chooser whose view intent points at a
 * content uri, and read maps that uri back to a file on disk so the bytes can be compared. A
 * recording is downloaded on the first tap and then toggled by later taps, observed through the
 * chat adapter's playing state. The second test stops the server before tapping, so nothing can be
 * fetched.
 */
package smile.ringotel.it.sessions.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smile.ringotel.it.sessions.chat.ChatSteps.adapter;
import static smile.ringotel.it.sessions.chat.ChatSteps.open;
import static smile.ringotel.it.sessions.chat.ChatSteps.rowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.SignedInApplication;
import smile.android.api.util.files.FileLocation;
import smile.cti.client.ClientConnector;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.chatfragment.ChatListViewAdapterR;

/**
 * alice taps the files bob sent into their chat: a document and an image download and open in a
 * viewer, a voice recording downloads and then plays and stops.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
public class ChatMediaTest {

    /**
     * Stops the shared server after the class if one was started; the second test stops it itself
     * as well.
     */
    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void tappedFilesDownloadAndOpenAndATappedRecordingPlaysAndStops() throws Exception {
        // bob signs in before chatWithBob sets up MainActivity and fetches alice's connection.
        ClientConnector bob = SignedInApplication.signIn("bob");
        // Each payload is compared byte for byte with what alice's device holds after the
        // download.
        byte[] pdf = "%PDF-1.4 report".getBytes(StandardCharsets.UTF_8);
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 9, 9};
        byte[] wav = "RIFF....WAVEfmt ".getBytes(StandardCharsets.US_ASCII);
        // The three files reach alice one after the other, in this order.
        RingotelChatActivity chat = chatWithBob(bob, file("report.pdf", pdf), file("beach.png", png), file("hello.wav", wav));
        // the device's viewers know these types
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        // Only pdf and png get a mapping; the wav file never goes through a viewer.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");

        Intent viewer = tapAndWaitForViewer(chat, "report.pdf");
        assertEquals("application/pdf", viewer.getType());
        // read follows the content uri back to the shared file, so this compares the downloaded
        // bytes.
        assertArrayEquals(pdf, read(chat, viewer.getData()));
        viewer = tapAndWaitForViewer(chat, "beach.png");
        assertEquals("image/*", viewer.getType());
        assertArrayEquals(png, read(chat, viewer.getData()));

        // the first tap fetches the recording, the next plays it, one more stops it
        FileInfo recording = message(chat, "hello.wav");
        // First tap: the recording is only fetched; nothing plays yet.
        tap(chat, "hello.wav");
        // FileLocation.getFile can be null before the download, hence the null check ahead of
        // exists.
        SignedInApplication.waitOnMain("the recording downloaded", () -> FileLocation.getFile(recording) != null && FileLocation.getFile(recording).exists());
        File local = FileLocation.getFile(recording);
        assertArrayEquals(wav, Files.readAllBytes(local.toPath()));
        // ShadowMediaPlayer needs media info registered for a data source before it will play it;
        // the source is built from the same uri the app derives for the local file, with a 3000 ms
        // duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(chat.getApplicationContext(), ClientSingleton.getClassSingleton().getUriFromFile(local)),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        ChatListViewAdapterR adapter = adapter(chat);
        tap(chat, "hello.wav");
        // The adapter keys its player state by the file's absolute path; the entry may not exist
        // until playback starts, hence both checks.
        SignedInApplication.waitOnMain("the recording playing", () -> adapter.getPlayingFile(local.getAbsolutePath()) != null
                && adapter.getPlayingFile(local.getAbsolutePath()).playing);
        tap(chat, "hello.wav");
        // Third tap stops it; the entry stays, with playing false.
        SignedInApplication.waitOnMain("the recording stopped", () -> !adapter.getPlayingFile(local.getAbsolutePath()).playing);
        // nextViewer skips permission prompts, so any remaining started intent would be a viewer.
        assertNull("the recording opened no viewer", nextViewer(chat));

        // a location bob sends opens in a map app
        bob.sendMessage(ClientSingleton.LOCATION_PREFIX + "48.85837,2.29448", bob.getSession(bob.getContact("alice")));
        // messageWith matches on part of the content, so the prefix does not matter here.
        SignedInApplication.waitOnMain("bob's location in the chat", () -> messageWith(chat, "48.85837") != null);
        tap(chat, messageWith(chat, "48.85837"));
        Intent map = nextViewer(chat);
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The tap opens a geo: uri with the same coordinates.
        assertEquals("geo", map.getData().getScheme());
        assertTrue(map.getData().toString().contains("48.85837,2.29448"));
    }

    /**
     * instrumentedPackages differs from the first test's config, which gives this test a sandbox
     * of its own.
     */
    @Test
    @Config(instrumentedPackages = "fresh.sandbox.media.gone")
    public void aFileThatCannotBeFetchedOpensNothingAndTheWaitEnds() throws Exception {
        ClientConnector bob = SignedInApplication.signIn("bob");
        RingotelChatActivity chat = chatWithBob(bob, file("report.pdf", "%PDF".getBytes(StandardCharsets.UTF_8)), file("notes.txt", "n".getBytes(StandardCharsets.UTF_8)));
        // Both files have arrived as messages; stopping the server now leaves every later download
        // to fail.
        SignedInApplication.server.stop();

        tap(chat, "report.pdf");
        // The latest progress dialog hiding marks the end of the download's wait.
        SignedInApplication.waitOnMain("the wait for the download ended", () -> !org.robolectric.shadows.ShadowProgressDialog.getLatestDialog().isShowing());
        FileInfo report = message(chat, "report.pdf");
        // The file is either unknown to FileLocation or absent on disk.
        assertFalse(FileLocation.getFile(report) != null && FileLocation.getFile(report).exists());
        assertNull("no viewer", nextViewer(chat));
        // The failure leaves the chat open.
        assertFalse(chat.isFinishing());
    }

    // ---- the user's steps

    /** bob sends the files to alice; her chat with him then opens with their rows. */
    private static RingotelChatActivity chatWithBob(ClientConnector bob, File... files) throws Exception {
        // setup() runs MainActivity's lifecycle; the activity itself is not kept.
        Robolectric.buildActivity(MainActivity.class).setup();
        ClientConnector alice = SignedInApplication.alice();
        SessionInfo atBob = bob.getSession(bob.getContact("alice"));
        // bob's session with alice needs an id before files can go into it.
        SignedInApplication.waitFor("bob's chat with alice", () -> atBob.getSessionId() != null);
        for (File f : files) {
            // Counting bob's messages before each upload and waiting for the count to rise sends
            // the files one at a time and in order.
            int before = atBob.getMessages().size();
            bob.sendFile(f, atBob);
            SignedInApplication.waitFor(f.getName() + " sent", () -> atBob.getMessages().size() > before);
        }
        SessionInfo session = alice.getSession(alice.getContact("bob"));
        // Exact equality: the chat at alice must hold these files and nothing else, so a duplicate
        // or a stray message keeps the wait from ending.
        SignedInApplication.waitFor("bob's files at alice", () -> session.getMessages().size() == files.length);
        RingotelChatActivity chat = open(session.getSessionId());
        // The adapter may have more rows than files, so at least files.length items are required.
        SignedInApplication.waitOnMain("the rows of the files", () -> adapter(chat) != null && adapter(chat).getItemCount() >= files.length);
        return chat;
    }

    private static File file(String name, byte[] bytes) throws Exception {
        // Each file gets its own temp directory, so the same name can be reused across calls and
        // kept exactly.
        File dir = Files.createTempDirectory("bob").toFile();
        File f = new File(dir, name);
        Files.write(f.toPath(), bytes);
        return f;
    }

    private static FileInfo message(RingotelChatActivity chat, String name) {
        // Messages are read from a copy; the first FileInfo with this exact file name is returned,
        // and none found fails the test.
        for (Object m : new ArrayList<Object>(chat.getSessionInfo().getMessages()))
            if (m instanceof FileInfo && name.equals(((FileInfo) m).getFileName())) return (FileInfo) m;
        throw new AssertionError("no message " + name);
    }

    private static MessageInfo messageWith(RingotelChatActivity chat, String text) {
        // Unlike message, a miss returns null, so the helper can serve as a wait condition; every
        // message is cast to MessageInfo.
        for (Object m : new ArrayList<Object>(chat.getSessionInfo().getMessages()))
            if (((MessageInfo) m).getContent() != null && ((MessageInfo) m).getContent().contains(text)) return (MessageInfo) m;
        return null;
    }

    private static void tap(RingotelChatActivity chat, String name) throws InterruptedException {
        tap(chat, message(chat, name));
    }

    /** Taps the message's row, scrolled onto the screen. */
    private static void tap(RingotelChatActivity chat, MessageInfo item) throws InterruptedException {
        // The predicate picks this very message object, so rows showing the same text are not
        // confused.
        View row = rowOf(chat, item.getContent(), m -> m == item);
        for (View v : ClientSingleton.getClassSingleton().getAllChildren(row))
            if (v.hasOnClickListeners() && v.getId() != R.id.ivDesc && v.getId() != R.id.tvShowDetails) { v.performClick(); return; }
        throw new AssertionError("nothing to tap in the row of " + item.getContent());
    }

    /** The next screen the chat started, other than a permission prompt. */
    private static Intent nextViewer(RingotelChatActivity chat) {
        Intent next;
        // Permission prompts are recognised by an action ending in REQUEST_PERMISSIONS, logged
        // with the permissions they ask for, and skipped; the loop stops at the first other intent
        // or at null.
        while ((next = shadowOf(chat).getNextStartedActivity()) != null && next.getAction() != null && next.getAction().endsWith("REQUEST_PERMISSIONS")) {
            System.out.println("permission prompt: " + java.util.Arrays.toString(next.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));
        }
        return next;
    }

    /** Taps the row and gives the viewer intent the chooser it opens offers. */
    private static Intent tapAndWaitForViewer(RingotelChatActivity chat, String name) throws InterruptedException {
        tap(chat, name);
        Intent[] started = new Intent[1];
        // The single-element array carries the intent found inside the wait back out of the
        // lambda.
        SignedInApplication.waitOnMain(name + " opened", () -> (started[0] = nextViewer(chat)) != null);
        assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
        Intent view = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        // The view intent must grant read access to its uri so the receiving viewer can open it.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return view;
    }

    /** What a viewer reads behind the content uri: the file the app's FileProvider shares. */
    private static byte[] read(RingotelChatActivity chat, Uri uri) throws Exception {
        String path = uri.getPath();
        String root = "/" + uri.getPathSegments().get(0);
        File base = root.equals("/cache") ? chat.getCacheDir() : root.equals("/files") ? chat.getFilesDir() : null;
        // Only the cache and files roots and roots starting with /external are accepted; any other
        // root fails here.
        assertTrue("a shared folder: " + uri, base != null || root.startsWith("/external"));
        // Exactly /external maps to the external storage directory; any other /external... root
        // maps to the app's external files dir.
        if (base == null) base = root.equals("/external") ? android.os.Environment.getExternalStorageDirectory() : chat.getExternalFilesDir(null);
        return Files.readAllBytes(new File(base, path.substring(root.length())).toPath());
    }
}
