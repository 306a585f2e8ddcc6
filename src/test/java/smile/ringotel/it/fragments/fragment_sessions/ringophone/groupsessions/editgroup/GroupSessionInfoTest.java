/*
 * Tests the group and channel settings screens, PRGroupSessionInfoActivity and the plain
 * GroupSessionInfoActivity, against the server that SignedInApplication runs. bob and carol sign
 * in as separate connectors, so the tests can see what reaches them. group creates a session from
 * alice's connector and waits for it. info opens the screen the way a user does, through the
 * chat's title, while plain builds the plain screen straight from an intent. The member picker
 * itself is never run: its intent is taken from the shadow, and an answer holding a MyParsel of
 * ids is fed back through receiveResult, followed by idle. list lays out the member RecyclerView
 * at a fixed size, so rows and membersHeaderAction find its rows as children.
 */
package smile.ringotel.it.fragments.fragment_sessions.ringophone.groupsessions.editgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import smile.android.api.util.MyParsel;
import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.sessions.chat.RingotelChatActivity;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.groupsessions.groupsessions.editgroup.GroupSessionInfoActivity;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.addcontact.PRAddContactActivity;

/**
 * The settings screen of a group that alice made with bob and carol: rename and members, saved to
 * the stub, reach bob and carol.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
public class GroupSessionInfoTest {

    /**
     * Runs once after all tests, and skips the stop when the server field is null.
     */
    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    /**
     * Rename to "Core team", and in the member picker untick bob and tick carol, Save: carol
     * sees it, bob loses it. (The picker hands back alice's own id too.)
     */
    @Test
    public void renameAndSwapMembersReachTheOthers() throws Exception {
        // bob and carol sign in first, so their own connectors can observe the group.
        ClientConnector bob = SignedInApplication.signIn("bob");
        ClientConnector carol = SignedInApplication.signIn("carol");
        ClientConnector alice = mainScreen();
        // The group starts with bob only; carol is brought in through the picker.
        SessionInfo group = group(alice, "bob");
        SignedInApplication.waitFor("bob has the group", () -> bob.getSessionInfo(group.getSessionId()) != null);

        PRGroupSessionInfoActivity info = info(group);
        assertEquals("Team", ((EditText) info.findViewById(R.id.etGroupName)).getText().toString());
        assertTrue(rows(info).contains("Bob Baker"));

        ((EditText) info.findViewById(R.id.etGroupName)).setText("Core team");
        membersHeaderAction(info).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(PRAddContactActivity.class.getName(), picker.intent.getComponent().getClassName());
        // The picker is started with "mode" set to false. Because the read's default is true, an
        // intent without the extra fails this check.
        assertFalse(picker.intent.getBooleanExtra("mode", true));
        // what the picker hands back when bob is unticked and carol ticked: the checked ids and alice's own
        MyParsel picked = new MyParsel();
        picked.addObject("carol");
        picked.addObject("alice");
        // receiveResult delivers the answer to the screen as the picker's result. "parties"
        // carries the picked ids, and "admins" is false.
        shadowOf(info).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("parties", picked).putExtra("admins", false));
        // Runs the list updates the result posted, so the rows below reflect the new members.
        idle();
        assertFalse(rows(info).contains("Bob Baker"));
        assertTrue(rows(info).contains("Carol Cooper"));

        info.findViewById(R.id.tvSave).performClick();
        // Save finishes the screen with RESULT_OK once the changes are sent.
        SignedInApplication.waitOnMain("the screen closes", info::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
        // carol's copy of the session gives the group name through toString, so the new name is
        // polled there.
        SignedInApplication.waitFor("carol sees the new name", () -> carol.getSessionInfo(group.getSessionId()) != null
                && "Core team".equals(carol.getSessionInfo(group.getSessionId()).toString()));
        SignedInApplication.waitFor("bob is out", () -> bob.getSessionInfo(group.getSessionId()) == null);
        // After the swap, carol's copy of the group lists exactly one party.
        assertEquals(1, carol.getSessionInfo(group.getSessionId()).getParties().size());
        bob.onExit();
        carol.onExit();
    }

    /**
     * In bob's channel alice turns its notifications off: the stub keeps "nodisturb", and bob's
     * next message raises no notification at alice while the one before did. Her star makes it a
     * favourite.
     */
    @Test
    @Config(instrumentedPackages = "fresh.sandbox.mute")
    public void notificationsSwitchMutesBobsChannel() throws Exception {
        ClientConnector bob = SignedInApplication.signIn("bob");
        ClientConnector alice = mainScreen();
        // bob needs alice as a contact before he can build the party list.
        SignedInApplication.waitFor("bob knows alice", () -> bob.getContact("alice") != null);
        List<ContactInfo> parties = new ArrayList<>();
        parties.add(bob.getContact("alice"));
        parties.add(bob.getContact("carol"));
        // bob creates the channel, so alice is a member of it and not its creator.
        SessionInfo channel = bob.createPublic("News", parties, "Team news", null);
        SignedInApplication.waitFor("alice has the channel", () -> alice.getSessionInfo(channel.getSessionId()) != null);

        // opened by its own intent: a chat of the channel, open under it, would read the message
        PRGroupSessionInfoActivity info = Robolectric.buildActivity(PRGroupSessionInfoActivity.class,
                new Intent(org.robolectric.RuntimeEnvironment.getApplication(), PRGroupSessionInfoActivity.class).putExtra("sessionId", channel.getSessionId())).setup().get();
        idle();
        // This channel's screen shows the notifications switch row, and the switch starts on.
        assertEquals(View.VISIBLE, info.findViewById(R.id.llSwLabel1).getVisibility());
        SwitchCompat notifications = info.findViewById(R.id.swLabel1);
        assertTrue(notifications.isChecked());
        NotificationManager manager = (NotificationManager) info.getSystemService(Context.NOTIFICATION_SERVICE);
        bob.sendMessage("first", channel);
        // Before muting, bob's message raises exactly one notification at alice; it is the
        // baseline for the zero below.
        SignedInApplication.waitOnMain("a notification of the first", () -> shadowOf(manager).size() == 1);

        // The first click turns the switch off. The star click marks the channel as a favourite.
        notifications.performClick();
        info.findViewById(R.id.ivFavorite).performClick();
        // Both settings are read back from alice's session properties as Boolean.TRUE.
        SignedInApplication.waitFor("the stub keeps both", () -> Boolean.TRUE.equals(alice.getSessionInfo(channel.getSessionId()).getProperty("nodisturb"))
                && Boolean.TRUE.equals(alice.getSessionInfo(channel.getSessionId()).getProperty("isFavorite")));
        // Cleared so that the count below reflects only the second message.
        manager.cancelAll();
        bob.sendMessage("second", channel);
        // Waits until the second message reaches alice's connector, then idles so anything it
        // posts on the main looper has run before the count is checked.
        SignedInApplication.waitFor("the second at alice", () -> alice.getSessionInfo(channel.getSessionId()).getMessages().size() >= 2);
        idle();
        assertEquals(0, shadowOf(manager).size());
        bob.onExit();
    }

    /**
     * An empty name keeps the screen open with a warning; in bob's group alice, no admin, can
     * neither rename nor add members.
     */
    @Test
    @Config(instrumentedPackages = "fresh.sandbox.mistakes")
    public void emptyNameAndAnotherUsersGroupAreRefused() throws Exception {
        ClientConnector bob = SignedInApplication.signIn("bob");
        ClientConnector alice = mainScreen();
        // alice creates the group with bob and carol, named "Team".
        SessionInfo group = group(alice, "bob", "carol");
        PRGroupSessionInfoActivity info = info(group);
        ((EditText) info.findViewById(R.id.etGroupName)).setText("");
        // Save with an empty name shows the group_warning1 dialog, keeps the screen open and
        // leaves the name "Team".
        info.findViewById(R.id.tvSave).performClick();
        SignedInApplication.waitOnMain("the warning", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(info.getString(R.string.group_warning1), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(info.isFinishing());
        assertEquals("Team", alice.getSessionInfo(group.getSessionId()).toString());

        SignedInApplication.waitFor("bob knows alice", () -> bob.getContact("alice") != null);
        List<ContactInfo> parties = new ArrayList<>();
        parties.add(bob.getContact("alice"));
        parties.add(bob.getContact("carol"));
        // The group is bob's, so alice is only a member of it.
        SessionInfo bobs = bob.createSession(parties, "Bob's team");
        SignedInApplication.waitFor("alice has bob's group", () -> alice.getSessionInfo(bobs.getSessionId()) != null);
        PRGroupSessionInfoActivity other = info(bobs);
        // In bob's group, alice's name field is disabled and the members' add action is INVISIBLE.
        assertFalse(other.findViewById(R.id.etGroupName).isEnabled());
        assertEquals(View.INVISIBLE, membersHeaderAction(other).getVisibility());
        bob.onExit();
    }

    /**
     * The plain group screen: bob swapped for alice keeps the count, yet Save reaches the stub;
     * a new picture that cannot be uploaded keeps the screen open with the error.
     */
    @Test
    @Config(instrumentedPackages = "fresh.sandbox.plain")
    public void plainScreenSavesASwapAndShowsAFailedUpload() throws Exception {
        ClientConnector bob = SignedInApplication.signIn("bob");
        ClientConnector alice = mainScreen();
        SessionInfo group = group(alice, "bob", "carol");
        SignedInApplication.waitFor("bob has the group", () -> bob.getSessionInfo(group.getSessionId()) != null);
        GroupSessionInfoActivity info = plain(group);
        // onAddMember(false) starts the picker directly, without going through the header button.
        info.onAddMember(false);
        shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("parties", parsel("carol", "alice")).putExtra("admins", false));
        info.findViewById(R.id.tvSave).performClick();
        SignedInApplication.waitOnMain("the screen closes", info::isFinishing);
        SignedInApplication.waitFor("bob is out", () -> bob.getSessionInfo(group.getSessionId()) == null);
        bob.onExit();

        // A second plain screen on the same group, opened after the swap was saved.
        GroupSessionInfoActivity again = plain(group);
        java.io.File picture = new java.io.File(again.getCacheDir(), "picture.png");
        // Three bytes written to the cache directory give a real file whose Uri is returned as the
        // picked picture.
        java.nio.file.Files.write(picture.toPath(), new byte[]{1, 2, 3});
        // The avatar click starts a picker for its result, and the file Uri sent back becomes the
        // new picture.
        again.findViewById(R.id.ivAvatar).performClick();
        shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(picture)));
        // Stopping the server makes the upload fail. The poll waits until alice's user info
        // reports state 0 before Save.
        SignedInApplication.server.stop();
        SignedInApplication.waitOnMain("alice offline", () -> alice.getUserInfo(false).getState() == 0);
        again.findViewById(R.id.tvSave).performClick();
        SignedInApplication.waitOnMain("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The failure shows a dialog titled error_warning and keeps the screen open.
        assertEquals(again.getString(R.string.error_warning), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(again.isFinishing());
    }

    /** The plain screen of alice's channel: an empty pick, then Back, leaves bob and carol in it. */
    @Test
    @Config(instrumentedPackages = "fresh.sandbox.plain.back")
    public void plainScreenBackUndoesAnEmptiedChannel() throws Exception {
        ClientConnector alice = mainScreen();
        List<ContactInfo> parties = new ArrayList<>();
        // alice creates this channel herself, with bob and carol.
        parties.add(alice.getContact("bob"));
        parties.add(alice.getContact("carol"));
        SessionInfo channel = alice.createPublic("News", parties, "Team news", null);
        SignedInApplication.waitFor("alice has the channel", () -> alice.getSessionInfo(channel.getSessionId()) != null);
        GroupSessionInfoActivity info = plain(channel);
        // The party count before the empty pick, to compare with after Back.
        int members = alice.getSessionInfo(channel.getSessionId()).getParties().size();
        info.onAddMember(false);
        shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("parties", parsel()).putExtra("admins", false));
        // The empty pick clears the parties in alice's session at once, before any Save.
        assertTrue(alice.getSessionInfo(channel.getSessionId()).getParties().isEmpty());
        // ivHome gives the session back the party count it had before the pick.
        info.findViewById(R.id.ivHome).performClick();
        assertEquals(members, alice.getSessionInfo(channel.getSessionId()).getParties().size());
    }

    private static GroupSessionInfoActivity plain(SessionInfo session) {
        GroupSessionInfoActivity info = Robolectric.buildActivity(GroupSessionInfoActivity.class,
                new Intent(org.robolectric.RuntimeEnvironment.getApplication(), GroupSessionInfoActivity.class).putExtra("sessionId", session.getSessionId())).setup().get();
        idle();
        return info;
    }

    /**
     * Builds the picker's answer from the given ids; with no ids, it gives an empty MyParsel.
     */
    private static MyParsel parsel(String... ids) {
        MyParsel picked = new MyParsel();
        for (String id : ids) picked.addObject(id);
        return picked;
    }

    /**
     * In a group with bob and carol, alice unticks bob; her own id comes back with carol, so the
     * count stays 2: Save still reaches the stub and bob loses the group.
     */
    @Test
    @Config(instrumentedPackages = "fresh.sandbox.swap")
    public void removalKeepingTheCountIsSaved() throws Exception {
        ClientConnector bob = SignedInApplication.signIn("bob");
        ClientConnector alice = mainScreen();
        SessionInfo group = group(alice, "bob", "carol");
        SignedInApplication.waitFor("bob has the group", () -> bob.getSessionInfo(group.getSessionId()) != null);
        PRGroupSessionInfoActivity info = info(group);
        // carol and alice replace bob and carol, so the count stays 2.
        pick(info, "carol", "alice");
        info.findViewById(R.id.tvSave).performClick();
        SignedInApplication.waitOnMain("the screen closes", info::isFinishing);
        SignedInApplication.waitFor("bob is out", () -> bob.getSessionInfo(group.getSessionId()) == null);
        bob.onExit();
    }

    /** Members picked, then the system Back: the group keeps bob and does not get carol. */
    @Test
    @Config(instrumentedPackages = "fresh.sandbox.back")
    public void systemBackDropsUnsavedMembers() throws Exception {
        ClientConnector alice = mainScreen();
        SessionInfo group = group(alice, "bob");
        PRGroupSessionInfoActivity info = info(group);
        pick(info, "carol", "alice");
        // The system Back is pressed without Save, and idle runs what it posts.
        info.onBackPressed();
        idle();
        // Collects the ids of the session's parties: bob must still be there, and carol must not
        // have been added.
        List<String> ids = new ArrayList<>();
        for (ContactInfo party : alice.getSessionInfo(group.getSessionId()).getParties()) ids.add(party.getUserID());
        assertTrue(ids.contains("bob"));
        assertFalse(ids.contains("carol"));
    }

    /** In the member picker of a group with carol, carol comes first, and each row heads its letter. */
    @Test
    @Config(instrumentedPackages = "fresh.sandbox.letters")
    public void memberPickerHeadsEachLetter() throws Exception {
        // A group with carol alone. The picker then lists two contacts, bob and carol, with carol
        // first.
        PRGroupSessionInfoActivity info = info(group(mainScreen(), "carol"));
        membersHeaderAction(info).performClick();
        PRAddContactActivity picker = Robolectric.buildActivity(PRAddContactActivity.class, shadowOf(info).getNextStartedActivityForResult().intent).setup().get();
        RecyclerView list = picker.findViewById(R.id.recyclerview);
        // Waits until the adapter exists and holds both contacts.
        SignedInApplication.waitOnMain("the contacts", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        // A 480 by 1600 pixel layout gives both rows their views. findViewHolderForAdapterPosition
        // returns null for positions that are not laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        for (int i = 0; i < 2; i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(i == 0 ? "Carol Cooper" : "Bob Baker", ((TextView) row.findViewById(R.id.tvUserName)).getText().toString());
            // Each row's section title is visible, because the two names start with different
            // letters.
            assertEquals(View.VISIBLE, row.findViewById(R.id.section_title).getVisibility());
        }
    }

    /** What the member picker hands back with these ids checked. */
    private static void pick(PRGroupSessionInfoActivity info, String... ids) {
        // Clicks the header action, answers the picker's request with the given ids, and idles so
        // the member list updates.
        membersHeaderAction(info).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(info).getNextStartedActivityForResult();
        shadowOf(info).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("parties", parsel(ids)).putExtra("admins", false));
        idle();
    }

    /**
     * Creates the session from alice's connector under the name "Team", with only the named
     * members as parties, and waits until her connector holds it.
     */
    private static SessionInfo group(ClientConnector alice, String... members) throws Exception {
        List<ContactInfo> parties = new ArrayList<>();
        for (String member : members) parties.add(alice.getContact(member));
        SessionInfo group = alice.createSession(parties, "Team");
        SignedInApplication.waitFor("alice has the group", () -> alice.getSessionInfo(group.getSessionId()) != null);
        return group;
    }

    /** The chat's title opens the info screen. */
    private static PRGroupSessionInfoActivity info(SessionInfo group) {
        Intent toChat = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), RingotelChatActivity.class)
                .putExtra("sessionId", group.getSessionId());
        // setup builds the chat screen for the session and resumes it, so its title can be
        // clicked.
        ActivityController<RingotelChatActivity> controller = Robolectric.buildActivity(RingotelChatActivity.class, toChat).setup();
        RingotelChatActivity chat = controller.get();
        chat.findViewById(R.id.llChatTitle).performClick();
        Intent intent = shadowOf(chat).getNextStartedActivity();
        controller.pause().stop(); // as the host does under the screen it starts
        assertEquals(PRGroupSessionInfoActivity.class.getName(), intent.getComponent().getClassName());
        // Builds the info screen from the captured intent. idle lets it load the session before
        // the caller reads it.
        PRGroupSessionInfoActivity info = Robolectric.buildActivity(PRGroupSessionInfoActivity.class, intent).setup().get();
        idle();
        return info;
    }

    /** alice's main screen, signed in. */
    private static ClientConnector mainScreen() throws InterruptedException {
        // Builds MainActivity but returns alice's connector, not the activity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ClientConnector alice = SignedInApplication.alice();
        // Waits until the chats tab exists and is resumed, so the app is fully up before a test
        // goes on.
        SignedInApplication.waitOnMain("the chats tab", () -> main.getSessionLayout() != null && main.getSessionLayout().isResumed());
        return alice;
    }

    private static RecyclerView list(PRGroupSessionInfoActivity info) {
        // Measures and lays out the list at a fixed size on every call, so current data has child
        // views. Without a layout pass, the list has no children to read.
        RecyclerView list = info.findViewById(R.id.group_member_info);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    /** The texts of the member list's rows, headers included. */
    private static List<String> rows(PRGroupSessionInfoActivity info) {
        RecyclerView list = list(info);
        List<String> texts = new ArrayList<>();
        // Children without tvUserName are skipped. Headers that do have one are included.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.tvUserName);
            if (name != null) texts.add(name.getText().toString());
        }
        return texts;
    }

    /** The add button of the members' header, the list's last header. */
    private static View membersHeaderAction(PRGroupSessionInfoActivity info) {
        RecyclerView list = list(info);
        View action = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // View type 0 is taken as a header. Scanning every child keeps the last header's
            // llAction, which is the members' header.
            if (list.getChildViewHolder(child).getItemViewType() == 0) action = child.findViewById(R.id.llAction);
        }
        // Fails when no header was laid out.
        assertNotNull(action);
        return action;
    }

    private static void idle() {
        // Runs every task queued on the main looper now, such as posted list updates and result
        // handling.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
