/*
 * Exercises the block and contact-request buttons of ContactProfileViewerActivity for alice, while
 * connectors signed in as bob and dave act on the other side and confirm each change. The viewer
 * is started by openViewer, which puts the contact in the application's parcel slot and only its
 * id in the intent. After a block or a sent request the viewer finishes itself, so each step opens
 * a new one. Contact states are read as numeric statuses on each side's entries and polled with
 * waitFor. idle advances the main looper by 100 ms, so tasks delayed by up to that long also run.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.RingotelChatActivity;

/**
 * Block and unblock a contact and send a contact request from the contact's profile viewer, and
 * accept a request in the chat with its sender; the other client sees each.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
public class ContactRequestTest {

    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void blockUnblockSendAndAcceptRequests() throws Exception {
        ClientConnector alice = SignedInApplication.alice();
        ClientConnector bob = SignedInApplication.signIn("bob");
        ClientConnector dave = SignedInApplication.signIn("dave");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // bob's session with alice is taken before the block, so the same session carries both the
        // message that must be refused and the one that must pass.
        SessionInfo withAlice = bob.getSession(bob.getContact("alice"));

        ContactProfileViewerActivity viewer = openViewer(alice.getContact("bob"));
        // The label shows the viewer starts with the block action; the reopened viewer after
        // blocking must show chat_menu_item6_ instead.
        assertEquals(viewer.getString(R.string.chat_menu_item6), text(viewer, R.id.tvBlock));
        viewer.findViewById(R.id.cvBlock).performClick();
        // Status 3 is what this test waits on as blocked, and 4 as unblocked.
        SignedInApplication.waitFor("bob blocked", () -> alice.getContact("bob").getStatus() == 3);
        // While blocked, bob's send must throw an exception whose message is "Blocked"; reaching
        // fail means the message went through.
        try {
            bob.sendMessage("hi", withAlice);
            fail("bob's message reached alice, who blocked him");
        } catch (Exception blocked) {
            assertEquals("Blocked", blocked.getMessage());
        }
        SignedInApplication.waitOnMain("viewer closed", viewer::isFinishing);

        viewer = openViewer(alice.getContact("bob"));
        assertEquals(viewer.getString(R.string.chat_menu_item6_), text(viewer, R.id.tvBlock));
        viewer.findViewById(R.id.cvBlock).performClick();
        SignedInApplication.waitFor("bob unblocked", () -> alice.getContact("bob").getStatus() == 4);
        // After unblocking, the same send must complete without throwing.
        bob.sendMessage("hi again", withAlice);

        // dave is not among alice's contacts yet, so the viewer gets a bare ContactInfo holding
        // only his id and name.
        viewer = openViewer(user("dave"));
        viewer.findViewById(R.id.cvSendRequest).performClick();
        SignedInApplication.waitFor("dave sees alice's request", () -> dave.getContact("alice") != null && dave.getContact("alice").getStatus() == 1);
        SignedInApplication.waitOnMain("viewer closed", viewer::isFinishing);
        // Once dave sees the request at status 1, alice's own entry for him must be at status 2.
        assertEquals(2, alice.getContact("dave").getStatus());

        // dave turns it down, then asks alice himself; she accepts in their chat
        dave.sendContactReject("alice");
        // The rejection removes dave from alice's contacts, so the wait is on null rather than on
        // a status.
        SignedInApplication.waitFor("request dropped", () -> alice.getContact("dave") == null);
        dave.inviteContact(user("alice"), "hello");
        SignedInApplication.waitFor("dave's request", () -> alice.getContact("dave") != null && alice.getContact("dave").getStatus() == 1);
        // Opening dave's session this way makes the main screen start the chat activity, whose
        // intent is used to build the chat.
        main.onListFragmentInteraction(alice.getSession(alice.getContact("dave")));
        RingotelChatActivity chat = Robolectric.buildActivity(RingotelChatActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        // The fab shows an androidx AlertDialog whose positive button accepts the request, after
        // which both entries must reach status 5.
        chat.findViewById(R.id.fab).performClick();
        androidx.appcompat.app.AlertDialog accept = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        accept.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignedInApplication.waitOnMain("dave sees alice as a contact", () -> dave.getContact("alice").getStatus() == 5);
        assertEquals(5, alice.getContact("dave").getStatus());
        bob.onExit();
        dave.onExit();
    }

    /**
     * The viewer's request to one who has blocked alice gives the blocked alert and reaches no one;
     * to one who has asked her already it accepts at once.
     */
    @Test
    @Config(instrumentedPackages = "fresh.sandbox.requests")
    public void requestToBlockerOrAsker() throws Exception {
        ClientConnector alice = SignedInApplication.alice();
        ClientConnector dave = SignedInApplication.signIn("dave");
        // dave blocks alice before any viewer exists; the MainActivity built next is set up but
        // not kept.
        dave.blockContact(user("alice"));
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        ContactProfileViewerActivity viewer = openViewer(user("dave"));
        viewer.findViewById(R.id.cvSendRequest).performClick();
        idle();
        // This alert is a platform android.app.AlertDialog, unlike the androidx one in the chat;
        // its message must be user_blocked, and alice must still have no entry for dave.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(viewer.getString(R.string.user_blocked), shadowOf(alert).getMessage().toString());
        assertNull(alice.getContact("dave"));

        dave.unblockContact(user("alice"));
        dave.inviteContact(user("alice"), "hello");
        SignedInApplication.waitFor("dave's request", () -> alice.getContact("dave") != null && alice.getContact("dave").getStatus() == 1);
        // With dave's request already at alice, the same send-request button accepts it and brings
        // both sides to status 5 without dave acting again.
        viewer = openViewer(alice.getContact("dave"));
        viewer.findViewById(R.id.cvSendRequest).performClick();
        SignedInApplication.waitFor("both contacts", () -> alice.getContact("dave").getStatus() == 5 && dave.getContact("alice").getStatus() == 5);
        dave.onExit();
    }

    /** The profile viewer for a contact, started as its starter would: the contact in the parcel slot. */
    private static ContactProfileViewerActivity openViewer(ContactInfo contact) {
        // The contact travels through MobileApplication's parcel slot rather than the intent, so
        // it must be set before the activity is built.
        MobileApplication.getInstance().setObjectParsel(contact);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactProfileViewerActivity.class).putExtra("contactId", contact.getUserID());
        ContactProfileViewerActivity viewer = Robolectric.buildActivity(ContactProfileViewerActivity.class, intent).setup().get();
        idle();
        return viewer;
    }

    /**
     * Minimal ContactInfo with both id and name set to the given id, for users absent from the
     * caller's contacts.
     */
    private static ContactInfo user(String id) {
        ContactInfo contact = new ContactInfo();
        contact.setUserId(id);
        contact.setName(id);
        return contact;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // idleFor moves the looper clock forward 100 ms and runs each task that falls due,
        // including tasks posted with short delays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
