/*
 * Creates a group of alice's with carol and opens AddContactToSession on it by its sessionId. It
 * then drives the picker's search, row taps and select-all, and reads the results through the
 * adapter of the fragment tagged addToChatFragment. Rows are reached by forcing a layout of the
 * list, since findViewHolderForAdapterPosition finds only rows that have been laid out.
 */
package smile.ringotel.it.sessions.groupsessions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.addcontactstogroup.GetSelectedContactsAdapter;
import smile.ringotel.it.fragments.fragment_contacts.addcontactstogroup.GetSelectedContactsFragment;

/** The picker of new members for alice's group with carol. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
public class AddContactToSessionTest {

    @AfterClass
    public static void stopServer() {
        // SignedInApplication.server is null if no test started it, hence the check.
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    /**
     * carol, a member, comes first and ticked, and each row heads its letter; one tap unticks her,
     * after a search as after select-all.
     */
    @Test
    public void membersFirstUnderTheirLettersAndOneTapUnticks() throws Exception {
        SignedInApplication.mainScreen();
        ClientConnector alice = SignedInApplication.alice();
        SessionInfo team = alice.createSession(List.of(alice.getContact("carol")), "Team");
        // The group must be known to alice's connector before the picker looks it up by id.
        SignedInApplication.waitFor("the group", () -> alice.getSessionInfo(team.getSessionId()) != null);
        AddContactToSession picker = Robolectric.buildActivity(AddContactToSession.class,
                new Intent(RuntimeEnvironment.getApplication(), AddContactToSession.class).putExtra("sessionId", team.getSessionId())).setup().get();
        // The adapter is null until the fragment is attached, so both are polled; the two rows are
        // carol and bob.
        SignedInApplication.waitOnMain("the contacts", () -> adapter(picker) != null && adapter(picker).getItemCount() == 2);
        for (int i = 0; i < 2; i++) {
            // Bob Baker would sort before Carol Cooper, so carol on top shows that members are
            // placed first.
            assertEquals(i == 0 ? "Carol Cooper" : "Bob Baker", ((TextView) row(picker, i).findViewById(R.id.tvUserName)).getText().toString());
            // Each row starts a new letter, so each row's section title shows.
            assertEquals(View.VISIBLE, row(picker, i).findViewById(R.id.section_title).getVisibility());
        }

        ((EditText) picker.findViewById(R.id.etSearch)).setText("c");
        // The filter must leave carol's row alone before it is tapped.
        SignedInApplication.waitOnMain("carol alone", () -> adapter(picker).getItemCount() == 1);
        row(picker, 0).performClick();
        // Carol came ticked, so one tap leaves her unticked.
        assertFalse(adapter(picker).isChecked(alice.getContact("carol")));

        ((EditText) picker.findViewById(R.id.etSearch)).setText("");
        SignedInApplication.waitOnMain("both again", () -> adapter(picker).getItemCount() == 2);
        // Select-all ticks both rows; the tap on carol, first again, then unticks her, leaving bob
        // alone.
        picker.findViewById(R.id.ivCheckAll).performClick();
        row(picker, 0).performClick();
        assertEquals(List.of(alice.getContact("bob")), adapter(picker).getCheckedContacts());
    }

    private static GetSelectedContactsAdapter adapter(AddContactToSession picker) {
        GetSelectedContactsFragment fragment = (GetSelectedContactsFragment) picker.getSupportFragmentManager().findFragmentByTag("addToChatFragment");
        return fragment == null ? null : fragment.getAddToChatAdapter();
    }

    /** The list's row at a position, the list laid out on a screen tall enough for all. */
    private static View row(AddContactToSession picker, int position) {
        RecyclerView list = picker.findViewById(R.id.recyclerview);
        // An exact 480 by 1600 pixel size gives the list room for every row; without a layout,
        // findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
