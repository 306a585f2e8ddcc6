/*
 * Calls a phone-book contact with two numbers from alice's app and checks that only the chosen
 * number rings. deskContact uploads an entry whose business number reaches bob and whose mobile
 * number reaches carol. The first test goes through the contacts list and
 * RingoContactProfileViewerActivity and hands the profile's result to the main screen by hand with
 * receiveResult. The other two tests call AudioCaller.makeCustomCall directly and answer or cancel
 * the number chooser. The dialer screen, looper idling, chooser lookup and ringing checks come
 * from DialerCallTest, and the contact row lookup from ColleagueProfileTest.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.annotation.Config;

import smile.android.api.audio.AudioCaller;
import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer.RingoContactProfileViewerActivity;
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
        // Stops the shared server after the class only if some test created it.
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    /** The profile of a phone-book contact with two numbers: the call button of the second rings carol. */
    @Test
    public void callingOneOfAContactsNumbersFromItsProfileRingsThatNumber() throws Exception {
        ClientConnector bob = SignedInApplication.signIn("bob");
        ClientConnector carol = SignedInApplication.signIn("carol");
        MainActivity main = DialerCallTest.dialer();
        // The entry is uploaded after the dialer screen exists, so the contacts tab must be polled
        // until its row appears.
        deskContact();
        main.findViewById(R.id.tab_contacts_indicator).performClick();
        SignedInApplication.waitOnMain("the entry in the contacts", () -> ColleagueProfileTest.row(main, "Front desk") != null);
        ColleagueProfileTest.row(main, "Front desk").performClick();
        DialerCallTest.idle();
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(RingoContactProfileViewerActivity.class.getName(), open.intent.getComponent().getClassName());
        RingoContactProfileViewerActivity profile = Robolectric.buildActivity(RingoContactProfileViewerActivity.class, open.intent).setup().get();
        DialerCallTest.idle();

        // The numbers list is laid out by hand so its rows exist as children, and its adapter must
        // hold exactly the two numbers.
        RecyclerView numbers = profile.findViewById(R.id.listUserDetail);
        numbers.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        numbers.layout(0, 0, 480, 1600);
        assertEquals(2, numbers.getAdapter().getItemCount());
        View call = null;
        // Picks the shown action view tagged "103" by tag rather than by position, so the order of
        // the rows does not matter.
        for (int i = 0; i < numbers.getChildCount(); i++) {
            View action = numbers.getChildAt(i).findViewById(R.id.ivAction);
            if (action != null && "103".equals(action.getTag()) && action.isShown()) call = action;
        }
        call.performClick();
        // The profile hands back ACTION_MAKE_EXT_AUDIO_CALL; the main screen acts only when that
        // result is replayed with the same intent it started.
        assertEquals(MainActivity.ACTION_MAKE_EXT_AUDIO_CALL, shadowOf(profile).getResultCode());
        shadowOf(main).receiveResult(open.intent, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());

        // carol must ring with alice as caller while bob has no busy line, which shows that the
        // mobile number was dialled and the business number was not.
        LineInfo ringing = DialerCallTest.ringingAt(carol);
        assertEquals("alice", ringing.getContacts().iterator().next().getUserID());
        assertNull(SignedInApplication.busyLine(bob));
        bob.onExit();
        carol.onExit();
    }

    /** The number chooser of a contact with several numbers rings the number picked. */
    @Test
    @Config(instrumentedPackages = "fresh.sandbox.contactcall.chooser")
    public void theNumberChosenOfAContactsNumbersRings() throws Exception {
        ClientConnector bob = SignedInApplication.signIn("bob");
        ClientConnector carol = SignedInApplication.signIn("carol");
        MainActivity main = DialerCallTest.dialer();
        ContactInfo desk = deskContact();

        // With two numbers to choose from, the call shows a chooser dialog that the test must
        // answer.
        AudioCaller.makeCustomCall(main, desk);
        AlertDialog numbers = DialerCallTest.chooser();
        DialerCallTest.item(numbers, "103").performClick();

        LineInfo ringing = DialerCallTest.ringingAt(carol);
        assertEquals("alice", ringing.getContacts().iterator().next().getUserID());
        assertNull(SignedInApplication.busyLine(bob));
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
        // Cancel closes the chooser without a pick; after idling, neither alice nor bob may hold a
        // busy line.
        DialerCallTest.chooser().cancel();
        DialerCallTest.idle();
        assertNull(SignedInApplication.busyLine(SignedInApplication.alice()));
        assertNull(SignedInApplication.busyLine(bob));
        bob.onExit();
    }

    /** alice's address-book entry "Front desk": bob's extension as its business phone, carol's as its mobile. */
    private static ContactInfo deskContact() throws Exception {
        // The entry is uploaded through alice's connector and polled for by name; the object
        // returned is her copy read back from her contacts, not the local one built here.
        ClientConnector alice = SignedInApplication.alice();
        ContactInfo entry = new ContactInfo();
        entry.setName("Front desk");
        entry.addUserDetail("BusinessPhone", "102");
        entry.addUserDetail("Mobile", "103");
        alice.uploadContacts(List.of(entry));
        SignedInApplication.waitFor("the entry at alice", () -> alice.getContacts().stream().anyMatch(c -> "Front desk".equals(c.getName())));
        return alice.getContacts().stream().filter(c -> "Front desk".equals(c.getName())).findFirst().get();
    }
}
