/*
 * Checks how ClientSingleton, ContactInfoObject and SessionInfoObject read contact status for
 * alice's contacts on the stub server. Each change is sent through alice's connector, and the test
 * waits until the server's answer shows in her contact list before asserting on it.
 */
package smile.android.api.util.diffutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import smile.android.api.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;

/**
 * The contact status rules as alice's lists show them: a colleague is a member, a favorite one
 * reports 16 and stays a member; a blocked contact and one asked to be a contact are not, and
 * their chats say so in the session list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
public class ContactStatusTest {

    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void statusRulesFollowTheServer() throws Exception {
        ClientConnector alice = SignedInApplication.alice();
        ClientSingleton client = ClientSingleton.getClassSingleton();
        ContactInfo bob = alice.getContact("bob");
        // A plain colleague's status is 4, and it counts as a member of the list.
        assertEquals(4, client.getContactStatus(bob));
        assertTrue(client.isMemberOfList(bob));

        bob.setFavorite(true);
        // The favorite flag is set on the local object and sent with setContactInfo; the wait
        // reads alice's contact again until the server's copy comes back as a favorite.
        alice.setContactInfo(bob, false);
        SignedInApplication.waitFor("bob a favorite", () -> alice.getContact("bob").isFavorite());
        // ContactInfoObject reports 16 for a favorite, while isMemberOfList still holds.
        assertEquals(16, new ContactInfoObject(alice.getContact("bob")).getStatus());
        assertTrue(client.isMemberOfList(alice.getContact("bob")));

        alice.blockContact(alice.getContact("carol"));
        // Blocking shows as status 3, and the session list's last message becomes the
        // contact_blocked string instead of any chat text.
        SignedInApplication.waitFor("carol blocked", () -> alice.getContact("carol").getStatus() == 3);
        assertFalse(client.isMemberOfList(alice.getContact("carol")));
        assertEquals(text(R.string.contact_blocked), new SessionInfoObject(alice.getSession(alice.getContact("carol"))).getLastMessage());

        ContactInfo dave = new ContactInfo();
        dave.setUserId("dave");
        alice.inviteContact(dave, "hello");
        // Inviting an unknown user id adds a contact with status 2, which is not a member, and its
        // session shows the requestWaitingForAuth string.
        SignedInApplication.waitFor("dave asked", () -> alice.getContact("dave") != null && alice.getContact("dave").getStatus() == 2);
        assertFalse(client.isMemberOfList(alice.getContact("dave")));
        assertEquals(text(R.string.requestWaitingForAuth), new SessionInfoObject(alice.getSession(alice.getContact("dave"))).getLastMessage());
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
