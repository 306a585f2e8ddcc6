package smile.ringotel.it.fragments.fragment_contacts.contactprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import smile.android.api.audio.AudioCaller;
import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.fragments.fragment_calls.DialerCallTest;

/**
 * A contact with several numbers is called through the number chooser: the number picked is the
 * one that rings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
public class ContactCallTest {

    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void theNumberChosenOfAContactsNumbersRings() throws Exception {
        ClientConnector bob = SignedInApplication.signIn("bob");
        ClientConnector carol = SignedInApplication.signIn("carol");
        MainActivity main = DialerCallTest.dialer();
        ContactInfo desk = deskContact();

        AudioCaller.makeCustomCall(main, desk);
        AlertDialog numbers = DialerCallTest.chooser();
        DialerCallTest.item(numbers, "103").performClick();

        LineInfo ringing = DialerCallTest.ringingAt(carol);
        assertEquals("alice", ringing.getContacts().iterator().next().getUserID());
        assertNull(DialerCallTest.busyLine(bob));
        bob.onExit();
        carol.onExit();
    }

    /** The number chooser closed without a pick calls no one. */
    @Test
    @Config(instrumentedPackages = "fresh.sandbox.contactcall.cancel")
    public void aClosedNumberChooserCallsNoOne() throws Exception {
        ClientConnector bob = SignedInApplication.signIn("bob");
        MainActivity main = DialerCallTest.dialer();
        AudioCaller.makeCustomCall(main, deskContact());
        DialerCallTest.chooser().cancel();
        DialerCallTest.idle();
        assertNull(DialerCallTest.busyLine(SignedInApplication.alice()));
        assertNull(DialerCallTest.busyLine(bob));
        bob.onExit();
    }

    /** alice's phone-book entry "Front desk" with bob's and carol's extensions, as the import sends it. */
    private static ContactInfo deskContact() throws Exception {
        ClientConnector alice = SignedInApplication.alice();
        ContactInfo entry = new ContactInfo();
        entry.setName("Front desk");
        entry.addUserDetail("102", "102");
        entry.addUserDetail("103", "103");
        alice.uploadContacts(List.of(entry));
        SignedInApplication.waitFor("the entry at alice", () -> alice.getContacts().stream().anyMatch(c -> "Front desk".equals(c.getName())));
        return alice.getContacts().stream().filter(c -> "Front desk".equals(c.getName())).findFirst().get();
    }
}
