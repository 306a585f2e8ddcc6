/*
 * Drives the public-channel screen with Robolectric, reusing NewGroupSessionTest's helpers for
 * MainActivity, member picking, the picture and started-intent lookup; that lookup reads through
 * that class's static list of seen intents. The screen is reached in two hops: MainActivity's
 * panel starts the create screen, whose bar starts the channel screen. Each hop's intent is taken
 * from the shadow and its activity is built by hand. One test creates a channel and checks it in
 * alice's list and at bob's separate connector; the other saves without a name and checks that
 * nothing changed.
 */
package smile.ringotel.it.fragments.fragment_sessions.ringophone.groupsessions.newgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smile.ringotel.it.fragments.fragment_sessions.ringophone.groupsessions.newgroup.NewGroupSessionTest.mainScreen;
import static smile.ringotel.it.fragments.fragment_sessions.ringophone.groupsessions.newgroup.NewGroupSessionTest.pickMembers;
import static smile.ringotel.it.fragments.fragment_sessions.ringophone.groupsessions.newgroup.NewGroupSessionTest.pickPicture;
import static smile.ringotel.it.fragments.fragment_sessions.ringophone.groupsessions.newgroup.NewGroupSessionTest.started;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.createsession.PRCreateSessionActivity;
import smile.ringotel.it.sessions.chat.RingotelChatActivity;

/**
 * alice creates a public channel from the chats tab's action panel: the create screen's bar opens
 * the new channel screen, where she gives name, description, picture and members; the channel
 * opens and bob, a member, has it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
public class NewPublicChannelTest {

    /**
     * Stops SignedInApplication's static server once after the class, if one was set.
     */
    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void aChannelWithBobOpensAndBobHasIt() throws Exception {
        // bob signs in as his own connector before the channel exists, to receive it as a member.
        ClientConnector bob = SignedInApplication.signIn("bob");
        MainActivity main = mainScreen();
        PRNewPublicSessionActivity screen = newChannelScreen(main);

        ((EditText) screen.findViewById(R.id.etGroupName)).setText("Town News");
        ((EditText) screen.findViewById(R.id.etDescription)).setText("What happens in town");
        pickMembers(screen, "Bob Baker", "Carol Cooper");
        pickPicture(screen);
        screen.findViewById(R.id.tvSave).performClick();

        // The chat's intent carries the sessionId used to look the channel up in alice's list.
        SignedInApplication.waitOnMain("the channel opened", () -> started(main, RingotelChatActivity.class) != null);
        SessionInfo channel = SignedInApplication.alice().getSessionInfo(started(main, RingotelChatActivity.class).getStringExtra("sessionId"));
        assertTrue(channel.isPublic());
        assertEquals("Town News", channel.getName());
        // Bob's copy arrives asynchronously and its picture can lag the rest, so hasAvatar is
        // polled before his fields are read.
        SignedInApplication.waitFor("the channel at bob's with its picture", () -> {
            SessionInfo s = bob.getSessionInfo(channel.getSessionId());
            return s != null && s.hasAvatar();
        });
        SessionInfo atBob = bob.getSessionInfo(channel.getSessionId());
        assertTrue(atBob.isPublic());
        assertEquals("Town News", atBob.getName());
        // The typed description is checked at bob's copy, which shows it went through the server.
        assertEquals("What happens in town", atBob.getDescription());
        SignedInApplication.waitOnMain("the screen closed", screen::isFinishing);
        // Closes bob's connector so it does not outlive the test.
        bob.onExit();
    }

    /** Save without a name is refused: nothing is created and the screen stays. */
    @Test
    @Config(instrumentedPackages = "fresh.sandbox.noname")
    public void noNameIsRefused() throws Exception {
        // The differing instrumentedPackages gives this test its own Robolectric sandbox, apart
        // from the other test's statics.
        MainActivity main = mainScreen();
        PRNewPublicSessionActivity screen = newChannelScreen(main);
        int before = SignedInApplication.alice().getSessions().size();
        ((EditText) screen.findViewById(R.id.etDescription)).setText("No name given");

        // Only a description is given, with no members picked; group_warning1, the name warning,
        // is the one expected.
        screen.findViewById(R.id.tvSave).performClick();
        // Advances the main looper's clock by 300 ms so posted and delayed work runs before the
        // dialog is read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.group_warning1), shadowOf(dialog).getMessage().toString());
        assertFalse(screen.isFinishing());
        // An equal count shows the refusal created no session in alice's list.
        assertEquals(before, SignedInApplication.alice().getSessions().size());
    }

    /** The action panel's channel button opens the create screen, whose bar opens the channel screen. */
    private static PRNewPublicSessionActivity newChannelScreen(MainActivity main) {
        // Opens the action panel; its channel button then starts the create screen.
        main.findViewById(R.id.fabMain).performClick();
        main.findViewById(R.id.ivCreatePublicSession).performClick();
        Intent toCreate = shadowOf(main).getNextStartedActivity();
        assertEquals(PRCreateSessionActivity.class.getName(), toCreate.getComponent().getClassName());
        PRCreateSessionActivity create = Robolectric.buildActivity(PRCreateSessionActivity.class, toCreate).setup().get();
        // The create screen's header must read new_public_chat, which shows it was opened for a
        // public channel.
        assertEquals(create.getString(R.string.new_public_chat), ((TextView) create.findViewById(R.id.tvCreateSession)).getText().toString());
        create.findViewById(R.id.llCreateSession).performClick();
        Intent toChannel = shadowOf(create).getNextStartedActivity();
        assertEquals(PRNewPublicSessionActivity.class.getName(), toChannel.getComponent().getClassName());
        PRNewPublicSessionActivity screen = Robolectric.buildActivity(PRNewPublicSessionActivity.class, toChannel).setup().get();
        // The description row must be visible, since the test types into etDescription on this
        // screen.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llDescription).getVisibility());
        return screen;
    }
}
