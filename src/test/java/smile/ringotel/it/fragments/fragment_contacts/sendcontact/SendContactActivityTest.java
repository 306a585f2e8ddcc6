/*
 * Shares a contact card from a profile of alice's through SendContactActivity, then checks the
 * receiving clients for contact-type messages. shareFromProfile adds an address-book entry to
 * alice's contacts, opens it from the contacts tab, and goes from its share item to the send
 * screen. pick taps recipients by their shown name, and ok confirms the choice. chattingWithAlice
 * has a user message alice first so that a session exists between them; the second test leaves
 * carol without one. card and cards look through every session of a client for contact messages.
 */
package smile.ringotel.it.fragments.fragment_contacts.sendcontact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer.RingoContactProfileViewerActivity;
import smile.ringotel.it.fragments.getselected.GetSelContactsFragment;

/**
 * alice shares a card of her own address-book entry from its profile into her chats with bob and
 * carol; each of them receives it as a contact message.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
public class SendContactActivityTest {

    @AfterClass
    public static void stopServer() {
        // Runs once after the class. The null check covers a server field that was never set.
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void shareACardIntoBobsAndCarolsChats() throws Exception {
        // Both recipients write to alice first, so she has a chat with each of them to send the
        // card into.
        ClientConnector bob = chattingWithAlice("bob");
        ClientConnector carol = chattingWithAlice("carol");
        SendContactActivity send = shareFromProfile();

        pick(send, "Bob Baker");
        pick(send, "Carol Cooper");
        ok(send);

        // The card reaches each recipient asynchronously. The test waits until both have one
        // before it reads their content.
        SignedInApplication.waitFor("the card at bob's and carol's", () -> card(bob) != null && card(carol) != null);
        // The card's content carries the entry's name and its mobile number.
        assertTrue(card(bob).getContent().contains("Pizza Place"));
        assertTrue(card(carol).getContent().contains("+15550199"));
        assertEquals(Activity.RESULT_OK, shadowOf(send).getResultCode());
        bob.onExit();
        carol.onExit();
    }

    /**
     * carol has no chat with alice yet: she is skipped, bob alone gets the card, and the selection is
     * empty afterwards, so a second OK sends nothing.
     */
    @Test
    @Config(instrumentedPackages = "fresh.sandbox.nochat")
    public void aRecipientWithoutAChatIsSkippedAndTheSelectionClears() throws Exception {
        ClientConnector bob = chattingWithAlice("bob");
        // carol is signed in but sends nothing, so alice has no chat with her.
        ClientConnector carol = SignedInApplication.signIn("carol");
        SendContactActivity send = shareFromProfile();

        pick(send, "Bob Baker");
        pick(send, "Carol Cooper");
        ok(send);
        SignedInApplication.waitFor("the card at bob's", () -> card(bob) != null);
        // The send screen's selection is held in a static field on GetSelContactsFragment. It must
        // be empty after the send.
        assertTrue(GetSelContactsFragment.checkedItems.isEmpty());
        // With the selection cleared, this second OK should send nothing.
        ok(send);

        // Gives a stray second send time to arrive, so that the counts below would include it.
        Thread.sleep(500);
        assertEquals(1, cards(bob));
        assertEquals(0, cards(carol));
        bob.onExit();
        carol.onExit();
    }

    /** The user signed in beside alice, after writing to her so that they share a chat. */
    private static ClientConnector chattingWithAlice(String user) throws Exception {
        ClientConnector cc = SignedInApplication.signIn(user);
        // alice must appear in the contact list before getSession can find a session for her.
        SignedInApplication.waitFor("alice among the contacts", () -> cc.getContact("alice") != null);
        cc.sendMessage("hi alice", cc.getSession(cc.getContact("alice")));
        return cc;
    }

    /**
     * alice's own address-book entry, opened from her contacts tab; its profile's share opens the
     * send screen.
     */
    private static SendContactActivity shareFromProfile() throws Exception {
        ClientConnector alice = SignedInApplication.alice();
        ContactInfo pizza = new ContactInfo();
        pizza.setName("Pizza Place");
        pizza.setUserDetail("Mobile", "+15550199");
        // Adds the entry, with its name and Mobile detail, to alice's contacts before the main
        // screen is built, so the contacts tab lists it.
        alice.setContactInfo(pizza, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The contacts tab is only tapped once the chats tab is resumed.
        SignedInApplication.waitOnMain("the chats tab", () -> main.getSessionLayout() != null && main.getSessionLayout().isResumed());
        main.findViewById(R.id.tab_contacts_indicator).performClick();
        // The condition stays false until the contacts layout exists and shows the entry. row
        // returns null for a null list, so the check cannot throw.
        SignedInApplication.waitOnMain("the entry in the list", () -> row(main.getContactsLayout() == null ? null : main.getContactsLayout().getRecyclerView(), "Pizza Place") != null);
        row(main.getContactsLayout().getRecyclerView(), "Pizza Place").performClick();
        idle();
        ShadowActivity.IntentForResult toProfile;
        do toProfile = shadowOf(main).getNextStartedActivityForResult(); // past the start's permission prompt
        while (toProfile.intent.getAction() != null && toProfile.intent.getAction().endsWith("REQUEST_PERMISSIONS"));
        // The first started-for-result intent that is not a permission request must be the entry's
        // profile viewer.
        assertEquals(RingoContactProfileViewerActivity.class.getName(), toProfile.intent.getComponent().getClassName());
        RingoContactProfileViewerActivity profile = Robolectric.buildActivity(RingoContactProfileViewerActivity.class, toProfile.intent).setup().get();
        idle();
        // Share must be offered for this entry before the test clicks it.
        assertTrue(((Toolbar) profile.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_share).isVisible());

        shadowOf(profile).clickMenuItem(R.id.action_share);
        Intent toSend = shadowOf(profile).getNextStartedActivity();
        assertEquals(SendContactActivity.class.getName(), toSend.getComponent().getClassName());
        SendContactActivity send = Robolectric.buildActivity(SendContactActivity.class, toSend).setup().get();
        // Waiting for carol's row, the last of the recipients the tests pick, ensures the list is
        // filled before any pick.
        SignedInApplication.waitOnMain("the recipients", () -> row(send.findViewById(R.id.recyclerview), "Carol Cooper") != null);
        return send;
    }

    private static void pick(SendContactActivity send, String name) {
        row(send.findViewById(R.id.recyclerview), name).performClick();
        idle();
    }

    private static void ok(SendContactActivity send) {
        shadowOf(send).clickMenuItem(R.id.action_ok);
        // Advances the looper clock by 300 ms, so delayed work started by OK runs before the next
        // check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** The contact message that alice sent the user, if it has arrived. */
    private static MessageInfo card(ClientConnector cc) {
        // Returns the first contact message across all the client's sessions, or null while none
        // has arrived.
        for (SessionInfo session : cc.getSessions())
            for (MessageInfo message : session.getMessages())
                if (message.getType() == MessageInfo.MESSAGE_TYPE_CONTACT) return message;
        return null;
    }

    /**
     * Counts every contact message across all sessions, so a duplicate card shows up as 2.
     */
    private static int cards(ClientConnector cc) {
        int n = 0;
        for (SessionInfo session : cc.getSessions())
            for (MessageInfo message : session.getMessages())
                if (message.getType() == MessageInfo.MESSAGE_TYPE_CONTACT) n++;
        return n;
    }

    /** The row of a list that shows the name, the list laid out on a screen tall enough for all. */
    private static View row(RecyclerView list, String name) {
        if (list == null) return null;
        // Exact 480×1600 specs make the list large enough to bind a child view for every entry the
        // tests look for.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        for (int i = 0; i < list.getChildCount(); i++)
            for (int id : new int[] {R.id.tvUserName, R.id.tvUserNameSingle, R.id.tvContactDisplayName}) {
                TextView label = list.getChildAt(i).findViewById(id);
                // Returns the first child whose shown label equals the name exactly.
                if (label != null && label.isShown() && name.equals(label.getText().toString())) return list.getChildAt(i);
            }
        return null;
    }

    private static void idle() {
        // Runs the main-looper tasks that are already due. Delayed tasks stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
