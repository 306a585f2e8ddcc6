/*
 * Robolectric tests that drive the share screen the way another app's share would. Each test signs
 * bob and carol in and opens alice's main activity so her chats with them exist. It then builds
 * ShareActivity from an intent the package manager resolves, taps picker rows and the toolbar OK,
 * and checks what lands in each receiver's session with alice. Shared files come from a content
 * provider under the authority other.app.files, backed by input-stream suppliers on the shadow
 * content resolver. The static provider is reset at the start of each test, so the first shared()
 * call of that test sets up a new one.
 */
package smile.ringotel.it.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.getselected.GetSelContactsFragment;
import smile.ringotel.it.fragments.getselected.GetSelContactsRecyclerViewAdapter;
import smile.ringotel.it.sessions.chat.ChatAttachmentTest;

/**
 * Another app shares text or files; alice picks bob and carol in the share screen and taps OK,
 * and each of them gets what she shared.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
public class ShareActivityTest {

    /**
     * Runs once after every test of the class; the null check skips stop() when no server was ever
     * set.
     */
    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void sharedTextAndTwoFilesReachBobAndCarol() throws Exception {
        ClientConnector bob = SignedInApplication.signIn("bob");
        ClientConnector carol = SignedInApplication.signIn("carol");
        chatsWithBobAndCarol();
        byte[] notes = "meeting notes".getBytes(StandardCharsets.UTF_8);
        byte[] table = "a,b\n1,2\n".getBytes(StandardCharsets.UTF_8);

        // share() asserts that exactly one activity resolves this text/plain ACTION_SEND, so the
        // manifest's filter is tested as well as the screen.
        ShareActivity share = share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "lunch at noon"));
        pick(share, "bob");
        pick(share, "carol");
        ok(share);
        // text() returns its own argument once the wait passes, so a message that never arrives
        // fails inside the wait rather than at this assertEquals.
        assertEquals("lunch at noon", text(bob, "lunch at noon"));
        assertEquals("lunch at noon", text(carol, "lunch at noon"));

        // putParcelableArrayListExtra takes an ArrayList, so the immutable List.of result is
        // copied into one.
        ArrayList<Uri> files = new ArrayList<>(List.of(shared("notes.txt", notes), shared("table.csv", table)));
        share = share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, files));
        pick(share, "bob");
        pick(share, "carol");
        ok(share);
        // Each receiver downloads each file from the server, and the bytes must equal what the
        // provider served; four checks for two files and two receivers.
        assertArrayEquals(notes, download(bob, "notes.txt"));
        assertArrayEquals(table, download(bob, "table.csv"));
        assertArrayEquals(notes, download(carol, "notes.txt"));
        assertArrayEquals(table, download(carol, "table.csv"));
    }

    @Test
    @Config(instrumentedPackages = "fresh.sandbox.share.mistakes")
    public void nobodyPickedAnUnreadableFileOrAnUntickedPickSendNothing() throws Exception {
        ClientConnector bob = SignedInApplication.signIn("bob");
        ClientConnector carol = SignedInApplication.signIn("carol");
        chatsWithBobAndCarol();

        // OK with nobody picked sends nothing and closes the screen
        ShareActivity share = share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "to nobody"));
        // Only finishing is asserted here; the per-session message counts at the end show that "to
        // nobody" reached neither bob nor carol.
        ok(share);
        assertTrue(share.isFinishing());

        // a file the sharing app does not serve is not sent
        share = share(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.parse("content://other.app.files/document/gone.png")));
        // No shared() call has registered gone.png, so the resolver has no stream for this Uri.
        pick(share, "bob");
        ok(share);

        // carol picked by mistake and unticked again: the file goes to bob alone
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        share = share(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, shared("beach.png", image)));
        // pick() clicks a row, so picking carol twice toggles her off again and leaves bob as the
        // only pick.
        pick(share, "bob");
        pick(share, "carol");
        pick(share, "carol");
        ok(share);
        assertArrayEquals(image, download(bob, "beach.png"));
        SessionInfo atBob = bob.getSession(bob.getContact("alice"));
        // A count of 1 means beach.png is the only message in bob's session with alice, so neither
        // the unpicked text nor the unreadable gone.png was sent to him.
        assertEquals("only the readable file reached bob", 1, atBob.getMessages().size());
        SessionInfo atCarol = carol.getSession(carol.getContact("alice"));
        assertEquals("nothing reached carol", 0, atCarol.getMessages().size());
    }

    // ---- the user's steps

    /** alice's launcher, and her chats with bob and carol, which a share goes to. */
    private static void chatsWithBobAndCarol() throws Exception {
        // Dropping the provider makes the next shared() set up a fresh one in this test's
        // environment.
        provider = null;
        Robolectric.buildActivity(smile.ringotel.it.MainActivity.class).setup();
        ClientConnector alice = SignedInApplication.alice();
        SessionInfo withBob = alice.getSession(alice.getContact("bob"));
        SessionInfo withCarol = alice.getSession(alice.getContact("carol"));
        // The share needs both chats to exist, so setup polls until each session carries a session
        // id.
        SignedInApplication.waitFor("the chats", () -> withBob.getSessionId() != null && withCarol.getSessionId() != null);
        // Storage permissions are granted on the shadow application so the share screen's file
        // handling is not stopped by a permission check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The share screen, found by the system through the manifest's filters as another app's share finds it. */
    public static ShareActivity share(Intent intent) {
        // queryIntentActivities matches the intent against the manifest's intent filters; zero or
        // several matches fail the assertion below.
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
        assertEquals(1, found.size());
        // The resolved package and class are set as an explicit component, so the activity that is
        // built is the one the filter chose.
        intent.setComponent(new ComponentName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name));
        return (ShareActivity) Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
    }

    /** A tap on the contact's row of the picker. */
    public static void pick(ShareActivity share, String userId) throws InterruptedException {
        // A one-element array carries the row's view out of the lambda, whose captured locals must
        // be effectively final.
        View[] row = new View[1];
        // The poll returns false while the list or its adapter is missing, while the contact is
        // not yet in the adapter, or while its holder is unbound. For an unbound holder it scrolls
        // to that position so that a later poll finds the holder.
        SignedInApplication.waitOnMain("the row of " + userId, () -> {
            RecyclerView list = share.findViewById(R.id.recyclerview);
            if (list == null || list.getAdapter() == null) return false;
            GetSelContactsRecyclerViewAdapter adapter = (GetSelContactsRecyclerViewAdapter) list.getAdapter();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                if (!userId.equals(adapter.getItem(i).getUserID())) continue;
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
                if (holder == null) { list.scrollToPosition(i); return false; }
                return (row[0] = holder.itemView) != null;
            }
            return false;
        });
        // The click happens only after the wait returned true, so row[0] is set here.
        row[0].performClick();
    }

    /** A tap on the toolbar's OK. */
    public static void ok(ShareActivity share) throws InterruptedException {
        Toolbar toolbar = share.findViewById(R.id.toolbarShare);
        // OK must be visible before it is triggered; performIdentifierAction runs the menu item's
        // handler as a tap would.
        assertTrue(toolbar.getMenu().findItem(R.id.action_ok).isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.action_ok, 0);
        // checkedItems is static and shared across share screens, so it must be empty right after
        // OK, or the next share would start with stale picks.
        assertTrue("the picks cleared", GetSelContactsFragment.checkedItems.isEmpty());
        SignedInApplication.waitOnMain("the share screen closed", share::isFinishing);
    }

    private static String text(ClientConnector cc, String text) throws Exception {
        SessionInfo session = cc.getSession(cc.getContact("alice"));
        SignedInApplication.waitFor(text + " at " + cc.getUserId(), () -> {
            // The loop runs over a copy of the messages, while the connector may still be adding
            // to the session's list.
            for (Object m : new ArrayList<Object>(session.getMessages()))
                if (m instanceof MessageInfo && text.equals(((MessageInfo) m).getContent())) return true;
            return false;
        });
        return text;
    }

    /** The user's copy of the named attachment, fetched from the server. */
    public static byte[] download(ClientConnector cc, String name) throws Exception {
        // The loop keeps overwriting found[0], so when several files have the same name, the last
        // one in the session's list is used.
        SessionInfo session = cc.getSession(cc.getContact("alice"));
        FileInfo[] found = new FileInfo[1];
        SignedInApplication.waitOnMain(name + " at " + cc.getUserId(), () -> {
            for (Object m : new ArrayList<Object>(session.getMessages()))
                if (m instanceof FileInfo && name.equals(((FileInfo) m).getFileName())) found[0] = (FileInfo) m;
            return found[0] != null;
        });
        // Any local copy is deleted first so that the wait below passes only on a file that
        // loadFile has just fetched.
        if (cc.getFile(found[0]) != null) cc.getFile(found[0]).delete();
        cc.loadFile(found[0]);
        SignedInApplication.waitFor(name + " downloaded", () -> cc.getFile(found[0]) != null && cc.getFile(found[0]).length() > 0);
        return Files.readAllBytes(cc.getFile(found[0]).toPath());
    }

    /** A document that the sharing app serves through its provider. */
    private static Uri shared(String name, byte[] bytes) {
        // The provider is set up lazily, once per test, under the authority the shared Uris use;
        // its docs map is keyed by the Uri string.
        if (provider == null) provider = Robolectric.setupContentProvider(ChatAttachmentTest.Picker.class, "other.app.files");
        Uri uri = Uri.parse("content://other.app.files/document/" + name);
        provider.docs.put(uri.toString(), bytes);
        // The supplier creates a new stream on each open, so the same Uri can be read more than
        // once.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        return uri;
    }

    /**
     * Static, so shared() and chatsWithBobAndCarol() share it; null means no provider in the
     * current test yet.
     */
    private static ChatAttachmentTest.Picker provider;
}
