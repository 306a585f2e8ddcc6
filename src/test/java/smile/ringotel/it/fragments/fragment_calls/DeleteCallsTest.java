/*
 * Robolectric tests of deleting call history. @Before creates alice's history with bob and carol
 * and opens her calls tab with both rows laid out, and @After signs the peers out. Two tests
 * long-press the first row, build DeleteCallsActivity from the intent the tab started for a
 * result, and click select-all and Done. The third confirms the action panel's delete dialog
 * instead. Results are checked both on alice.getCalls("") and on the tab's adapter count.
 */
package smile.ringotel.it.fragments.fragment_calls;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_calls.deletecalls.DeleteCallsActivity;

/**
 * Deleting call history: a long press on a row opens the delete screen with that row chosen; all
 * chosen and Done removes the sessions on the stub and from the calls tab; nothing chosen deletes
 * nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
public class DeleteCallsTest {

    /**
     * Runs once after every test; the null check skips stop() when no server was set.
     */
    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    private ClientConnector bob, carol, alice;
    private MainActivity main;

    /** Alice's calls tab showing her history with bob and carol. */
    @Before
    public void historyTab() throws Exception {
        bob = SignedInApplication.signIn("bob");
        carol = SignedInApplication.signIn("carol");
        CallHistoryTest.history(SignedInApplication.alice(), bob, carol);
        main = DialerCallTest.dialer();
        // The keyboard is hidden so the list's rows are laid out; names() counts laid-out child
        // views, not adapter items.
        main.findViewById(R.id.ibHideKeyboard).performClick();
        RecyclerView list = CallHistoryTest.list(main);
        SignedInApplication.waitOnMain("two rows", () -> CallHistoryTest.names(list).size() == 2);
        // alice is read only after the tab is up, for the checks the tests make on her calls.
        alice = SignedInApplication.alice();
    }

    @After
    public void signOut() {
        // The null checks let sign-out run even when @Before failed before a peer signed in.
        if (bob != null) bob.onExit();
        if (carol != null) carol.onExit();
    }

    @Test
    public void allChosenAndDoneDeletesTheHistoryOnTheStubAndInTheList() throws Exception {
        DeleteCallsActivity delete = longPress(main);
        // The long-pressed row is already chosen, and one select-all tap chooses both rows.
        delete.findViewById(R.id.llAll).performClick();
        delete.findViewById(R.id.tvDone).performClick();
        SignedInApplication.waitOnMain("the history gone on the stub", () -> alice.getCalls("").isEmpty());
        SignedInApplication.waitOnMain("the list refreshed", () -> CallHistoryTest.list(main).getAdapter().getItemCount() == 0);
    }

    /** Done with nothing chosen (the long-pressed row unchosen by select-all twice) deletes nothing. */
    @Test
    @Config(instrumentedPackages = "fresh.sandbox.deletecalls.none")
    public void doneWithNothingChosenDeletesNothing() throws Exception {
        DeleteCallsActivity delete = longPress(main);
        // Two select-all taps choose all rows and then unchoose them all, which leaves none
        // chosen, including the long-pressed row.
        delete.findViewById(R.id.llAll).performClick();
        delete.findViewById(R.id.llAll).performClick();
        delete.findViewById(R.id.tvDone).performClick();
        SignedInApplication.waitOnMain("the screen closed", delete::isFinishing);
        // The main looper is idled so that any deletion still queued would have run before the two
        // counts are checked.
        DialerCallTest.idle();
        assertEquals(2, alice.getCalls("").size());
        assertEquals(2, CallHistoryTest.list(main).getAdapter().getItemCount());
    }

    /** The action panel's delete button asks first; yes deletes that row's session. */
    @Test
    @Config(instrumentedPackages = "fresh.sandbox.deletecalls.panel")
    public void thePanelsDeleteButtonDeletesTheRowAfterAsking() throws Exception {
        CallHistoryTest.panel(main, 1).findViewById(R.id.ibDelete).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's message must be the remove_call_dialog string, which shows that the button
        // asks before it deletes.
        assertEquals(main.getString(R.string.remove_call_dialog), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SignedInApplication.waitOnMain("bob's history gone", () -> CallHistoryTest.session(alice, "bob") == null);
        // panel() placed its own adapter on the list, so this checks the tab's call-history
        // adapter, which must drop to one row.
        SignedInApplication.waitOnMain("the tab's list refreshed", () -> main.getNumpadViewLayout().getCallHistoryRecyclerViewAdapter().getItemCount() == 1);
        assertEquals(1, alice.getCalls("").size());
    }

    // ---- steps

    /** A long press on the first row; the delete screen it starts. */
    private static DeleteCallsActivity longPress(MainActivity main) throws InterruptedException {
        CallHistoryTest.list(main).getChildAt(0).performLongClick();
        // The long press starts the delete screen for a result, so it is read from the for-result
        // queue and then built by hand from that intent.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(DeleteCallsActivity.class.getName(), intent.getComponent().getClassName());
        DeleteCallsActivity delete = Robolectric.buildActivity(DeleteCallsActivity.class, intent).setup().get();
        // The delete screen lists both sessions before any choice is made.
        SignedInApplication.waitOnMain("the rows to delete", () -> ((RecyclerView) delete.findViewById(R.id.list)).getAdapter().getItemCount() == 2);
        return delete;
    }
}
