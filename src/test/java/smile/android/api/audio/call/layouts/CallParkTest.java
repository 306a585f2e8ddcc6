/*
 * Drives alice's app through parking bob's call and taking it back. park() builds a three-party
 * setup with CallTransferTest.talkWith, opens the transfer picker from the call screen, taps the
 * slot's row and the picker's single menu entry, then hands the picker's result back to
 * MainActivity. It waits until alice has no line, bob's line is in state 4, both alice and carol
 * see the slot contact in state 8, and the parking indicator is visible. Each test starts from
 * that parked state: one retrieves bob through the contacts tab's slot row, the other has carol
 * call an empty slot and then the parked one.
 */
package smile.android.api.audio.call.layouts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static smile.android.api.util.diffutils.SignedInApplication.busyLine;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import smile.android.api.R;
import smile.android.api.audio.call.addtoconference.AddToConferenceActivity;
import smile.android.api.util.diffutils.SignedInApplication;
import smile.android.api.util.menu.MyMenuItemBase;
import smile.cti.client.ClientConnector;
import smile.cti.client.LineEventListener;
import smile.cti.client.LineInfo;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.sessions.chat.ChatCallTest;

/**
 * Parking a call: the transfer picker offers the domain's free slots, its one entry for a slot
 * parks the far end there (held at the server, the slot parked for the domain, the "P" on the
 * contacts tab); a tap on the parked slot and "yes" takes the call back, a call to an empty slot
 * connects nobody.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class, shadows = ChatCallTest.SystemMediaSessions.class)
public class CallParkTest {

    /**
     * Runs once after all tests of the class; the server is a static field of SignedInApplication
     * shared by the tests, and the null check covers a run where no test started it.
     */
    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    @Config(instrumentedPackages = "fresh.sandbox.park.tab")
    public void aliceParksBobInASlotAndTakesHimBackFromTheContactsTab() throws Exception {
        // The picker's label "park 701" also names the slot: park derives the contact id "slot701"
        // from the text after "park ".
        CallTransferTest.Talk t = park("park 701");
        ClientConnector bob = t.others[0];

        // The row is matched by its shown label "Park 701", not by the contact id slot701.
        contactsTab(t.main);
        View row = slotRow(t.main, "Park 701");
        row.performClick();
        // getLatestDialog returns the most recent dialog, so the row's click must be the last
        // thing that opened one.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(t.main.getString(R.string.retrive_parking_call), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button confirms taking the call back; the message asserted above is the
        // retrieve-parking text.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Retrieval is complete once alice has a line again in state 3, bob's line is in state 3
        // too, and the slot contact is back to state 0 after the 8 that park waited for.
        SignedInApplication.waitOnMain("alice and bob talking again", () -> busyLine(t.alice) != null && busyLine(t.alice).getState() == 3
                && busyLine(bob).getState() == 3 && t.alice.getContact("slot701").getState() == 0);
        // Each end is checked to name the other, so bob came back to alice and not to another
        // party.
        assertEquals("bob", busyLine(t.alice).getContacts().iterator().next().getUserID());
        assertEquals("alice", busyLine(bob).getContacts().iterator().next().getUserID());
    }

    @Test
    @Config(instrumentedPackages = "fresh.sandbox.park.empty")
    public void aCallToAnEmptySlotConnectsNobodyAndTheParkedSlotGoesToItsCaller() throws Exception {
        // Bob is parked in 702, which leaves slot701 empty for carol's first call.
        CallTransferTest.Talk t = park("park 702");
        ClientConnector bob = t.others[0], carol = t.others[1];

        // carol calls the empty slot first: the server finds nobody there, her call ends
        List<String> ends = new CopyOnWriteArrayList<>();
        // Records the description each time carol's first line reaches state 8, which the wait
        // below treats as the call having ended; the copy-on-write list lets the polling thread
        // read it while the listener appends.
        carol.getLines().get(0).addLineEventListener(new LineEventListener() {
            public void stateChanged(LineInfo line) { if (line.getState() == 8) ends.add(line.getDescription()); }
            public void setRecording(LineInfo line, boolean recording) { }
        });
        carol.makeCall(carol.getContact("slot701"));
        // Exactly one end, described "Not found", must arrive; a second end or another description
        // keeps the lists unequal and the wait fails.
        SignedInApplication.waitFor("carol's call to the empty slot ended", () -> ends.equals(List.of("Not found")));
        // The failed call changes neither the empty slot (still 0) nor bob, who stays in state 4
        // at the server.
        assertEquals(0, carol.getContact("slot701").getState());
        assertEquals(4, busyLine(bob).getState());

        // Calling the parked slot picks bob up: carol ends up talking to him, the slot returns to
        // 0 and alice still has no line.
        carol.makeCall(carol.getContact("slot702"));
        SignedInApplication.waitFor("carol talking to bob", () -> busyLine(carol) != null && busyLine(carol).getState() == 3
                && busyLine(bob).getState() == 3);
        assertEquals("bob", busyLine(carol).getContacts().iterator().next().getUserID());
        assertEquals(0, carol.getContact("slot702").getState());
        assertNull(busyLine(t.alice));
    }

    /**
     * alice talks to bob and parks him in the slot through the call screen's transfer picker;
     * she is free, he waits held, the slot is parked and the contacts tab shows "P".
     */
    private static CallTransferTest.Talk park(String slot) throws Exception {
        // Bob answers alice; carol is only signed in, so she can see the slot's state and call it
        // later.
        CallTransferTest.Talk t = CallTransferTest.talkWith("bob", "carol");
        ClientConnector bob = t.others[0];
        // iv203 is the same button CallTransferTest uses for transfer; it holds alice's line and
        // opens the picker for a result.
        ShadowActivity.IntentForResult picker = CallTransferTest.tapInCall(t.main, R.id.iv203);
        // Robolectric only records the started activity, so the picker is built here from the
        // recorded intent.
        ActivityController<AddToConferenceActivity> screen = Robolectric.buildActivity(AddToConferenceActivity.class, picker.intent).setup();
        CallTransferTest.pickerRow(screen.get(), slot).performClick();
        // The row's dialog lists its entries as views with ids 0, 1 and so on; for a slot there is
        // just the park entry, so id 1 must be absent.
        View park = ShadowDialog.getLatestDialog().findViewById(0);
        assertEquals(screen.get().getString(R.string.create_sip_message9), ((MyMenuItemBase) park).getTvLabel().getText().toString());
        assertNull(ShadowDialog.getLatestDialog().findViewById(1));
        park.performClick();
        CallTransferTest.returnResult(t.main, picker, screen.get());

        // Example: "park 701".substring(5) is "701", giving "slot701".
        String id = "slot" + slot.substring(5);
        // tvParkingCount is the contacts tab's parking indicator; its text "P" is asserted once
        // the wait sees it visible.
        TextView indicator = t.main.findViewById(R.id.tvParkingCount);
        SignedInApplication.waitOnMain("bob parked, alice free", () -> busyLine(t.alice) == null
                && busyLine(bob) != null && busyLine(bob).getState() == 4
                && t.alice.getContact(id).getState() == 8 && t.others[1].getContact(id).getState() == 8
                && indicator.getVisibility() == View.VISIBLE);
        assertEquals("P", indicator.getText().toString());
        return t;
    }

    /**
     * Each poll that finds the contacts layout missing or not resumed clicks the tab indicator
     * again and reports false, so the click repeats until the tab is shown.
     */
    private static void contactsTab(MainActivity activity) throws InterruptedException {
        SignedInApplication.waitOnMain("the contacts tab", () -> {
            if (activity.getContactsLayout() != null && activity.getContactsLayout().isResumed()) return true;
            activity.findViewById(R.id.tab_contacts_indicator).performClick();
            return false;
        });
    }

    /** The contacts tab's row of the slot, once the list shows it. */
    private static View slotRow(MainActivity activity, String name) throws InterruptedException {
        // A one-element array lets the lambda hand the found row out.
        View[] row = new View[1];
        SignedInApplication.waitOnMain(name + " in the contacts tab", () -> {
            RecyclerView list = activity.getContactsLayout().getRecyclerView();
            // Robolectric lays out no window by itself, so every poll measures and lays the list
            // out at 1080x1920 and idles the main looper before reading its child rows.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                // A row shows the name in one of two text views; only a visible label whose text
                // equals the name exactly counts.
                for (int id : new int[]{R.id.tvUserNameSingle, R.id.tvUserName}) {
                    TextView label = list.getChildAt(i).findViewById(id);
                    if (label != null && label.isShown() && name.equals(label.getText().toString())) row[0] = list.getChildAt(i);
                }
            }
            return row[0] != null;
        });
        return row[0];
    }
}
