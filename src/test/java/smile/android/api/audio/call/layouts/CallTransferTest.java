/*
 * Drives transfers from alice's call screen against a server and other clients signed in beside
 * her. talkWith starts MainActivity, signs in the named users, has alice call the first, who
 * answers; tapInCall, pickerRow and returnResult then stand in for the user's taps and for the
 * system passing the picker's result back. The picker activity is never started by Robolectric, so
 * each test builds it from the intent recorded by tapInCall and must call returnResult after the
 * picker finishes, or MainActivity never learns the choice. CallParkTest reuses these helpers and
 * the Talk holder.
 */
package smile.android.api.audio.call.layouts;

import static smile.android.api.util.diffutils.SignedInApplication.busyLine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import smile.android.api.R;
import smile.android.api.audio.call.addtoconference.AddToConferenceActivity;
import smile.android.api.callmedia.mediasession.MediaSessionService;
import smile.android.api.client.Constants;
import smile.android.api.util.diffutils.SignedInApplication;
import smile.android.api.util.menu.MyMenuItemBase;
import smile.cti.client.ClientConnector;
import smile.cti.client.LineInfo;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.sessions.chat.ChatCallTest;

/**
 * Transferring a call from the call screen: the transfer button holds the line and opens the
 * picker; a contact and "blind transfer" hand bob to carol, the picker closed with nobody picked
 * takes the call back from hold.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class, shadows = ChatCallTest.SystemMediaSessions.class)
public class CallTransferTest {

    /**
     * Runs once after all the class's tests; the static server serves every test, and it may be
     * null if none started it.
     */
    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void aBlindTransferHandsBobToCarolAndFreesAlice() throws Exception {
        Talk t = talkWith("bob", "carol");
        ClientConnector bob = t.others[0], carol = t.others[1];

        ShadowActivity.IntentForResult picker = tapInCall(t.main, R.id.iv203);
        // The transfer button must start the picker with request code 10198, transfer mode on and
        // conference mode off; the conference default of true makes a missing extra fail.
        assertEquals(10198, picker.requestCode);
        assertTrue(picker.intent.getBooleanExtra(Constants.IS_TRANSFER_MODE, false));
        assertFalse(picker.intent.getBooleanExtra(Constants.IS_CONFERENCE_MODE, true));
        // Opening the picker already puts alice's line in state 4, the held state, before anybody
        // is picked.
        SignedInApplication.waitFor("bob held", () -> busyLine(t.alice).getState() == 4);

        ActivityController<AddToConferenceActivity> screen = Robolectric.buildActivity(AddToConferenceActivity.class, picker.intent).setup();
        pickerRow(screen.get(), "carol").performClick();
        // Blind transfer is the dialog's entry with view id 0; the attended test below uses id 1.
        View blind = ShadowDialog.getLatestDialog().findViewById(0);
        assertEquals(screen.get().getString(R.string.call_blind_transfer), ((MyMenuItemBase) blind).getTvLabel().getText().toString());
        blind.performClick();
        returnResult(t.main, picker, screen.get());

        // After a blind transfer the server rings carol (state 2) with bob as the caller, not
        // alice.
        SignedInApplication.waitFor("carol rung by bob", () -> busyLine(carol) != null && busyLine(carol).getState() == 2);
        assertEquals("bob", busyLine(carol).getContacts().iterator().next().getUserID());
        carol.answerCall(busyLine(carol), false);
        SignedInApplication.waitFor("bob and carol talking", () -> busyLine(bob) != null && busyLine(bob).getState() == 3
                && busyLine(carol).getState() == 3);
        SignedInApplication.waitOnMain("alice free", () -> busyLine(t.alice) == null);
    }

    @Test
    @Config(instrumentedPackages = "fresh.sandbox.transfer.attended")
    public void anAttendedTransferCallsCarolFirstAndThenJoinsHerToBob() throws Exception {
        Talk t = talkWith("bob", "carol");
        ClientConnector bob = t.others[0], carol = t.others[1];
        ShadowActivity.IntentForResult picker = tapInCall(t.main, R.id.iv203);
        ActivityController<AddToConferenceActivity> screen = Robolectric.buildActivity(AddToConferenceActivity.class, picker.intent).setup();
        pickerRow(screen.get(), "carol").performClick();
        View attended = ShadowDialog.getLatestDialog().findViewById(1);
        assertEquals(screen.get().getString(R.string.call_att_transfer), ((MyMenuItemBase) attended).getTvLabel().getText().toString());
        attended.performClick();
        returnResult(t.main, picker, screen.get());

        // alice talks to carol on the second line while bob waits, then hands him over
        SignedInApplication.waitFor("carol rung by alice", () -> busyLine(carol) != null && busyLine(carol).getState() == 2);
        // Unlike the blind case, carol's ringing line names alice, because alice calls her on a
        // second line first.
        assertEquals("alice", busyLine(carol).getContacts().iterator().next().getUserID());
        carol.answerCall(busyLine(carol), false);
        // llTransfer is the second line's transfer button; it is clicked only once it is visible
        // and carol is talking.
        View transfer = t.main.findViewById(R.id.llTransfer);
        SignedInApplication.waitOnMain("the second line's transfer button", () -> transfer.getVisibility() == View.VISIBLE
                && busyLine(carol).getState() == 3);
        transfer.performClick();

        // The attended transfer is complete when alice has no line and bob and carol both talk
        // (state 3).
        SignedInApplication.waitOnMain("bob and carol talking, alice free", () -> busyLine(t.alice) == null
                && busyLine(bob) != null && busyLine(bob).getState() == 3 && busyLine(carol) != null && busyLine(carol).getState() == 3);
    }

    @Test
    @Config(instrumentedPackages = "fresh.sandbox.transfer.nobody")
    public void thePickerClosedWithNobodyPickedTakesTheCallBack() throws Exception {
        Talk t = talkWith("bob", "carol");
        ShadowActivity.IntentForResult picker = tapInCall(t.main, R.id.iv203);
        SignedInApplication.waitFor("bob held", () -> busyLine(t.alice).getState() == 4);

        ActivityController<AddToConferenceActivity> screen = Robolectric.buildActivity(AddToConferenceActivity.class, picker.intent).setup();
        // The home item closes the picker with nothing picked; isFinishing confirms it finished.
        shadowOf(screen.get()).clickMenuItem(android.R.id.home);
        assertTrue(screen.get().isFinishing());
        // The result is still handed back, and that is what lets MainActivity take alice's line
        // off hold.
        returnResult(t.main, picker, screen.get());

        SignedInApplication.waitOnMain("alice talking again", () -> busyLine(t.alice).getState() == 3);
        // Bob's line still names alice and carol has no line, so nothing was transferred.
        assertEquals("alice", busyLine(t.others[0]).getContacts().iterator().next().getUserID());
        assertNull(busyLine(t.others[1]));
    }

    // ---- the user's steps, shared with the other call tests of this package

    public static class Talk {
        public MainActivity main;
        public ClientConnector alice;
        public ClientConnector[] others;
    }

    /**
     * The app started and signed in, the others signed in beside alice; she calls the first of
     * them, who answers, and her call screen shows the connected call.
     */
    public static Talk talkWith(String... users) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Recording and calling permissions are granted before any call, since the call path asks
        // for both.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE);
        // the call binds the media-session service, which the host would create and give the binder
        // of; the system's media sessions (ChatCallTest's shadow) hand the line's events to it
        ChatCallTest.mediaService = SignedInApplication.mediaSessionBinder(Robolectric.buildService(MediaSessionService.class).create().get());
        Talk t = new Talk();
        // The activity must be set up before alice calls, since the waits below read its call
        // layout.
        t.main = Robolectric.buildActivity(MainActivity.class).setup().get();
        t.alice = SignedInApplication.alice();
        t.others = new ClientConnector[users.length];
        for (int i = 0; i < users.length; i++) {
            // Each user waits until alice is among its contacts, and alice then waits for all of
            // them, because getContact by name returns null until contacts arrive.
            ClientConnector cc = t.others[i] = SignedInApplication.signIn(users[i]);
            SignedInApplication.waitFor("alice among " + users[i] + "'s contacts", () -> cc.getContact("alice") != null);
        }
        SignedInApplication.waitFor("the others among alice's contacts", () -> {
            for (String user : users) if (t.alice.getContact(user) == null) return false;
            return true;
        });
        // alice's call, as the app's call buttons place it; the first of the others answers
        ClientConnector called = t.others[0];
        t.alice.makeCall(t.alice.getContact(users[0]));
        // Waits for both the called user's line ringing (state 2) and alice's call layout being
        // visible before answering.
        SignedInApplication.waitOnMain("ringing at " + users[0], () -> busyLine(called) != null && busyLine(called).getState() == 2
                && t.main.findViewById(R.id.llCallLayout).getVisibility() == View.VISIBLE);
        called.answerCall(busyLine(called), false);
        // iv203 existing means the connected call's panel is built, which tapInCall needs.
        SignedInApplication.waitOnMain("alice talking", () -> busyLine(t.alice) != null && busyLine(t.alice).getState() == 3
                && t.main.findViewById(R.id.iv203) != null);
        return t;
    }

    /** A tap on a button of the connected call's panel; returns the screen it opened for a result. */
    static ShadowActivity.IntentForResult tapInCall(MainActivity main, int button) throws InterruptedException {
        main.findViewById(button).performClick();
        // getNextStartedActivityForResult hands each recorded start out once, so the condition
        // stores the one it gets rather than calling it twice.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        SignedInApplication.waitOnMain("the picker", () -> (started[0] = shadowOf(main).getNextStartedActivityForResult()) != null);
        assertEquals(AddToConferenceActivity.class.getName(), started[0].intent.getComponent().getClassName());
        return started[0];
    }

    /** The picker's row that shows the name, once its list is filled. */
    static View pickerRow(AddToConferenceActivity screen, String name) throws InterruptedException {
        RecyclerView list = screen.findViewById(R.id.contactsrecyclerC);
        View[] row = new View[1];
        SignedInApplication.waitOnMain(name + " in the picker", () -> {
            // the rows fill the screen's height: one row a layout pass
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount() && row[0] == null; i++) {
                list.scrollToPosition(i);
                list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 1080, 1920);
                shadowOf(android.os.Looper.getMainLooper()).idle(); // the row's name is set in a posted runnable
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
                TextView label = holder == null ? null : holder.itemView.findViewById(R.id.tvUserNameSingle);
                // The label is lowercased and compared by prefix, so name must be lowercase;
                // "carol" or "park 701" match labels that start with those words.
                if (label != null && label.getText().toString().toLowerCase().startsWith(name)) row[0] = holder.itemView;
            }
            return row[0] != null;
        });
        return row[0];
    }

    /** The finished picker's result reaches the screen that started it. */
    static void returnResult(MainActivity main, ShadowActivity.IntentForResult request, Activity picker) {
        // The picker must already be finishing; its result code and intent are then delivered to
        // MainActivity as the system would after it closes.
        assertTrue(picker.isFinishing());
        shadowOf(main).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

}
