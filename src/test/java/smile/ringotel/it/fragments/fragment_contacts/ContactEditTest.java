package smile.ringotel.it.fragments.fragment_contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer.RingoContactCreateEditorActivity;

/**
 * alice's own contacts: added from the contacts tab's fab, edited from the profile, deleted by a
 * long press in the list or from the profile.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
public class ContactEditTest {

    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void addTwoContactsFromTheFab() throws Exception {
        MainActivity main = contactsTab();
        addContact(main, "Dan Driver", "+15550101", "");
        addContact(main, "Erin Early", "", "erin@example.com");
        try { SignedInApplication.waitOnMain("the new contacts in the list", () -> names(main).contains("Dan Driver") && names(main).contains("Erin Early")); }
        catch (AssertionError e) {
            System.out.println("DBG names=" + names(main));
            Iterator<ContactInfo> it = SignedInApplication.alice().getContactInfos();
            while (it.hasNext()) { ContactInfo c = it.next(); System.out.println("DBG c " + c.getName() + " id=" + c.getUserID() + " g=" + c.getGlobalId() + " st=" + c.getStatus() + " state=" + c.getState()); }
            throw e;
        }
    }

    private static RingoContactCreateEditorActivity addContact(MainActivity main, String name, String phone, String email) {
        main.findViewById(R.id.fabMain).performClick();
        Intent toCreate = shadowOf(main).getNextStartedActivity();
        assertEquals(RingoContactCreateEditorActivity.class.getName(), toCreate.getComponent().getClassName());
        RingoContactCreateEditorActivity create = Robolectric.buildActivity(RingoContactCreateEditorActivity.class, toCreate).setup().get();
        ((EditText) create.findViewById(R.id.etDisplayName)).setText(name);
        ((EditText) create.findViewById(R.id.etPhone)).setText(phone);
        ((EditText) create.findViewById(R.id.etEmail)).setText(email);
        create.findViewById(R.id.tvSave).performClick();
        idle();
        return create;
    }

    /** The launcher with alice signed in, on its contacts tab once bob and carol show. */
    private static MainActivity contactsTab() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SignedInApplication.alice();
        SignedInApplication.waitOnMain("the chats tab", () -> main.getSessionLayout() != null && main.getSessionLayout().isResumed());
        main.findViewById(R.id.tab_contacts_indicator).performClick();
        try { SignedInApplication.waitOnMain("the contacts", () -> names(main).contains("Bob Baker")); }
        catch (AssertionError e) {
            RecyclerView list = main.getContactsLayout().getRecyclerView();
            System.out.println("DBG items=" + main.getContactsLayout().getContactsAdapter().getItemCount() + " children=" + list.getChildCount() + " w=" + list.getWidth() + " h=" + list.getHeight() + " shown=" + list.isShown());
            for (int i = 0; i < list.getChildCount(); i++) System.out.println("DBG child " + list.getChildAt(i) + " " + list.getChildAt(i).isShown());
            throw e;
        }
        return main;
    }

    /** The names on the contacts list's rows, each scrolled into view. */
    private static List<String> names(MainActivity main) {
        List<String> names = new ArrayList<>();
        if (main.getContactsLayout() == null || main.getContactsLayout().getRecyclerView() == null) return names;
        RecyclerView list = main.getContactsLayout().getRecyclerView();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            TextView name = row == null ? null : row.findViewById(R.id.tvUserName);
            TextView single = row == null ? null : row.findViewById(R.id.tvUserNameSingle);
            if (name != null && name.isShown()) names.add(name.getText().toString());
            else if (single != null && single.isShown()) names.add(single.getText().toString());
        }
        return names;
    }

    /** The row of the contact of that name, scrolled into view. */
    private static View row(MainActivity main, String name) {
        RecyclerView list = main.getContactsLayout().getRecyclerView();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            TextView shown = row == null ? null : row.findViewById(R.id.tvUserName);
            if (shown != null && name.equals(shown.getText().toString())) return row;
        }
        throw new AssertionError(name + " not in the list");
    }

    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
