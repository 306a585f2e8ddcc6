/*
 * Drives the new-group screen through Robolectric against the server held by SignedInApplication,
 * with alice on the app and bob as a second client connector. Each test builds MainActivity and
 * opens the new-group screen from the chats tab's action panel. It then fills the screen by
 * clicking views and by feeding activity results through the shadows: the contact picker's result
 * for members, and a chooser result pointing at a PNG in the cache dir. Started intents are
 * drained from MainActivity's shadow into a static list, so later lookups still find them. The
 * shared server is stopped once, after all the tests.
 */
package smile.ringotel.it.fragments.fragment_sessions.ringophone.groupsessions.newgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.addcontact.PRAddContactActivity;
import smile.ringotel.it.sessions.chat.RingotelChatActivity;

/**
 * alice creates a group chat from the chats tab's action panel: name, members picked with the
 * contact picker, a picked picture and the favourite star; the group chat opens and bob has it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
public class NewGroupSessionTest {

    /**
     * Runs once after the class, because SignedInApplication holds the server statically for all
     * its tests; the null check covers a server that was never set.
     */
    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void aGroupWithBobAndCarolOpensAndBobHasIt() throws Exception {
        // bob signs in as his own connector before the group exists, so he is there to receive it.
        ClientConnector bob = SignedInApplication.signIn("bob");
        MainActivity main = mainScreen();
        PRNewGroupSessionActivity screen = newGroupScreen(main);

        ((EditText) screen.findViewById(R.id.etGroupName)).setText("Weekend Trip");
        pickMembers(screen, "Bob Baker", "Carol Cooper");
        // With members now on the screen, the same star no longer opens the picker and instead
        // marks the group favourite, which the isFavorite assertion checks.
        screen.findViewById(R.id.ivFavorite).performClick();
        pickPicture(screen);
        screen.findViewById(R.id.tvSave).performClick();

        // The chat screen is found among the intents MainActivity started, and its sessionId extra
        // identifies the new session in alice's own list.
        SignedInApplication.waitOnMain("the chat opened", () -> started(main, RingotelChatActivity.class) != null);
        SessionInfo group = SignedInApplication.alice().getSessionInfo(started(main, RingotelChatActivity.class).getStringExtra("sessionId"));
        assertEquals("Weekend Trip", group.getName());
        assertEquals(Boolean.TRUE, group.getProperty("isFavorite"));
        // Bob's copy arrives asynchronously and may first lack the picture or the admin list, so
        // both are polled for before his fields are read.
        SignedInApplication.waitFor("the group at bob's with its picture and admin", () -> {
            SessionInfo s = bob.getSessionInfo(group.getSessionId());
            return s != null && s.hasAvatar() && s.getAdmins().contains("alice");
        });
        SessionInfo atBob = bob.getSessionInfo(group.getSessionId());
        assertEquals("Weekend Trip", atBob.getName());
        assertTrue(atBob.isGroup());
        // Bob's parties hold the other members, alice and carol, but not bob himself; ids sorts
        // them, so the order the server sends does not matter.
        assertEquals(List.of("alice", "carol"), ids(atBob.getParties()));
        SignedInApplication.waitOnMain("the screen closed", screen::isFinishing);
        // Closes bob's connector so it does not outlive the test.
        bob.onExit();
    }

    /**
     * A group of alice alone (the picker handed back no one else) is refused, first for want of a
     * name, then for want of members; nothing is created and the screen stays.
     */
    @Test
    @Config(instrumentedPackages = "fresh.sandbox.refused")
    public void noNameOrTooFewMembersIsRefused() throws Exception {
        // The differing instrumentedPackages in the Config above makes Robolectric run this test
        // in its own sandbox, apart from the statics of the other test.
        MainActivity main = mainScreen();
        PRNewGroupSessionActivity screen = newGroupScreen(main);
        // Alice's session count before saving; an equal count at the end shows nothing was
        // created.
        int before = SignedInApplication.alice().getSessions().size();
        // With no names the picker hands back only alice, so the screen holds one item (0 names +
        // 1), as pickMembers asserts.
        pickMembers(screen);

        screen.findViewById(R.id.tvSave).performClick();
        idle();
        // With no name the warning is group_warning1. Once a name is set, a group of alice alone
        // gets group_warning2.
        assertEquals(screen.getString(R.string.group_warning1), message());
        ((EditText) screen.findViewById(R.id.etGroupName)).setText("Just Me");
        screen.findViewById(R.id.tvSave).performClick();
        idle();
        assertEquals(screen.getString(R.string.group_warning2), message());

        assertFalse(screen.isFinishing());
        // Gives a session that might still be created asynchronously time to reach alice's list
        // before the count is compared.
        Thread.sleep(300);
        assertEquals(before, SignedInApplication.alice().getSessions().size());
    }

    static MainActivity mainScreen() throws Exception {
        // alice() is called before MainActivity is built; the wait then makes sure the chats tab's
        // layout exists and is resumed before its buttons are clicked.
        SignedInApplication.alice();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SignedInApplication.waitOnMain("the chats tab", () -> main.getSessionLayout() != null && main.getSessionLayout().isResumed());
        return main;
    }

    /** The chats tab's main button opens the action panel, whose group button opens the screen. */
    private static PRNewGroupSessionActivity newGroupScreen(MainActivity main) {
        main.findViewById(R.id.fabMain).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.rlButtonActions).getVisibility());
        main.findViewById(R.id.ivCreateGroupSession).performClick();
        // Robolectric does not start the new screen by itself, so its intent is taken from the
        // shadow and the activity is built from it with setup().
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PRNewGroupSessionActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PRNewGroupSessionActivity.class, intent).setup().get();
    }

    /**
     * The star of a screen without members opens the picker; the names are ticked there, and its
     * result goes back to the screen.
     */
    static void pickMembers(PRNewSessionActivity screen, String... names) throws Exception {
        // Clicked while the screen has no members, so the star opens the picker for a result
        // instead of toggling favourite.
        screen.findViewById(R.id.ivFavorite).performClick();
        ShadowActivity.IntentForResult toPicker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(PRAddContactActivity.class.getName(), toPicker.intent.getComponent().getClassName());
        PRAddContactActivity picker = Robolectric.buildActivity(PRAddContactActivity.class, toPicker.intent).setup().get();
        // The picker fills its list asynchronously; Bob Baker's row is used as the sign that the
        // list is ready, whatever names were asked for.
        SignedInApplication.waitOnMain("the contacts to pick", () -> row(picker.findViewById(R.id.recyclerview), "Bob Baker") != null);
        for (String name : names) {
            row(picker.findViewById(R.id.recyclerview), name).performClick();
            // Each tick's work runs on the main looper before the next row is looked up.
            idle();
        }
        picker.findViewById(R.id.tvSave).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Robolectric does not route a finished activity's result back, so the picker's result
        // intent is handed to the screen under the request it started.
        shadowOf(screen).receiveResult(toPicker.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        idle();
        // Alice herself plus each picked name: two names give three items.
        assertEquals(names.length + 1, screen.getItems().size());
    }

    /** The avatar opens the image chooser; the picked image comes back as the host hands it. */
    static void pickPicture(PRNewSessionActivity screen) throws Exception {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.findViewById(R.id.ivAvatar).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // An 8x8 PNG written to the cache dir gives the screen a real file to read back through
        // its file Uri.
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "trip.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // The avatar view holding a file shows that the returned Uri was accepted.
        assertNotNull(screen.ivProfileAvatar.getAvatarFile());
    }

    /**
     * Returns the first intent MainActivity has started so far that is aimed at the given class,
     * or null if there is none. Intents without a component are skipped rather than dereferenced.
     */
    static Intent started(MainActivity main, Class<?> screen) {
        for (Intent intent : startedIntents(main))
            if (screen.getName().equals(intent.getComponent() == null ? null : intent.getComponent().getClassName())) return intent;
        return null;
    }

    /**
     * getNextStartedActivity removes each intent it returns, so they are kept here; a later call
     * to started can then still find the chat intent that the wait already drained.
     */
    private static final List<Intent> seen = new ArrayList<>();

    private static List<Intent> startedIntents(MainActivity main) {
        for (Intent intent; (intent = shadowOf(main).getNextStartedActivity()) != null; ) seen.add(intent);
        return seen;
    }

    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog has been shown, so the caller's assertion fails on a mismatch rather
        // than throwing.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    private static List<String> ids(List<?> parties) {
        List<String> ids = new ArrayList<>();
        // Each party is cast to ContactInfo; sorting the user IDs gives a comparison that ignores
        // order.
        for (Object party : parties) ids.add(((ContactInfo) party).getUserID());
        ids.sort(null);
        return ids;
    }

    /** The row of a list that shows the name, the list laid out on a screen tall enough for all. */
    private static View row(RecyclerView list, String name) {
        if (list == null) return null;
        // RecyclerView adds child views only during layout, and no window lays it out here, so the
        // list is measured and laid out by hand on each call; rows bound since the last call then
        // show up.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.tvUserName);
            // Only a shown label with exactly the name counts, so a hidden label with the same
            // text is skipped.
            if (label != null && label.isShown() && name.equals(label.getText().toString())) return list.getChildAt(i);
        }
        return null;
    }

    private static void idle() {
        // Runs every task already due on the main looper, such as the work that clicks post.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
