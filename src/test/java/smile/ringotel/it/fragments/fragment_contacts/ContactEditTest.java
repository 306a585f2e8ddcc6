/*
 * Exercises alice's own contacts on the contacts tab of a Robolectric main screen: creating them
 * from the fab, editing them through the profile viewer and editor, and deleting them by long
 * press or from the profile. Robolectric records started activities rather than launching them, so
 * each step takes the recorded intent and builds the next activity from it by hand. The list is
 * read through its RecyclerView by scrolling each adapter position into view. The contacts held by
 * alice's connector are read directly to check what was sent. Personal contacts are seeded with
 * uploadContacts before the tab opens.
 */
package smile.ringotel.it.fragments.fragment_contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer.RingoContactCreateEditorActivity;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer.RingoContactProfileEditorActivity;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer.RingoContactProfileViewerActivity;

/**
 * alice's own contacts: added from the contacts tab's fab, edited from the profile, deleted by a
 * long press in the list or from the profile.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
public class ContactEditTest {

    /**
     * Runs once after every test of the class; the null check skips the stop when no server object
     * exists.
     */
    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void addTwoContactsFromTheFab() throws Exception {
        MainActivity main = contactsTab();
        // One contact with a phone only and one with an email only; both must reach the list.
        addContact(main, "Dan Driver", "+15550101", "");
        addContact(main, "Erin Early", "", "erin@example.com");
        SignedInApplication.waitOnMain("the new contacts in the list", () -> names(main).containsAll(List.of("Dan Driver", "Erin Early")));
    }

    /** Without a name it warns and sends nothing; with the name typed in, the one contact is sent. */
    @Test
    @Config(instrumentedPackages = "fresh.sandbox.contactedit.one")
    public void aContactWithoutANameIsNotSent() throws Exception {
        MainActivity main = contactsTab();
        // A name of spaces only counts as no name: the save shows the warning dialog and the
        // editor stays open.
        RingoContactCreateEditorActivity create = addContact(main, "  ", "+15550101", "");
        assertEquals(create.getString(R.string.contact_create_warning), message(ShadowDialog.getLatestDialog()));
        assertFalse(create.isFinishing());

        ((EditText) create.findViewById(R.id.etDisplayName)).setText("Dan Driver");
        // The second save, now with a name, must send the contact and close the editor.
        create.findViewById(R.id.tvSave).performClick();
        SignedInApplication.waitOnMain("the contact in the list", () -> names(main).contains("Dan Driver"));
        assertTrue(create.isFinishing());
        // The list order puts Dan after the seeded colleagues bob and carol.
        assertEquals(List.of("Bob Baker", "Carol Cooper", "Dan Driver"), names(main));
        int held = 0;
        // Counts alice's contacts that are not parking slots; three proves that the two saves
        // produced a single Dan.
        for (Iterator<ContactInfo> it = SignedInApplication.alice().getContactInfos(); it.hasNext(); ) if (!it.next().isSlot()) held++;
        assertEquals("bob, carol and Dan alone (beside the domain's parking slots)", 3, held);
    }

    @Test
    @Config(instrumentedPackages = "fresh.sandbox.contactedit.two")
    public void editAContactFromItsProfile() throws Exception {
        // Dan is seeded before the tab opens, so he has a row to open.
        MainActivity main = contactsTab(entry("Dan Driver", "+15550101"));
        RingoContactProfileViewerActivity viewer = openProfile(main, "Dan Driver");
        RingoContactProfileEditorActivity editor = openEditor(viewer);
        ((EditText) editor.findViewById(R.id.etDisplayName)).setText("Dan Dawson");
        // The add-details button opens a menu dialog whose email item adds an email row to the
        // editor.
        editor.findViewById(R.id.llAddDetails).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvMenuAddEmail).performClick();
        // The added email row's field is the first edit field under llContacts, since edits()
        // lists them in order.
        edits(editor.findViewById(R.id.llContacts))[0].setText("dan@example.com");
        editor.findViewById(R.id.tvSave).performClick();
        idle();
        // Save must finish the editor with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The editor's intent, still queued because openEditor only peeked at it, is handed back
        // to the viewer as a finished result, which makes the viewer show the new name.
        shadowOf(viewer).receiveResult(shadowOf(viewer).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertEquals("Dan Dawson", text(viewer, R.id.tvUserName));
        SignedInApplication.waitOnMain("the list shows the new name", () -> names(main).contains("Dan Dawson"));
        // The email typed in the editor must be stored as the Email detail under Dan's new name.
        assertEquals("dan@example.com", contact("Dan Dawson").getCustomDetail("Email").toString());
    }

    /** A detail row added and left blank is dropped on save. */
    @Test
    @Config(instrumentedPackages = "fresh.sandbox.contactedit.three")
    public void aBlankDetailRowIsNotSaved() throws Exception {
        MainActivity main = contactsTab(entry("Dan Driver", "+15550101"));
        RingoContactProfileEditorActivity editor = openEditor(openProfile(main, "Dan Driver"));
        editor.findViewById(R.id.llAddDetails).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvMenuAddEmail).performClick();
        // Exactly one edit field after adding the row, so the email row is the only one and it is
        // left blank.
        assertEquals(1, edits(editor.findViewById(R.id.llContacts)).length);
        ((EditText) editor.findViewById(R.id.etDisplayName)).setText("Dan Dawson");
        editor.findViewById(R.id.tvSave).performClick();
        // Waiting on the new name shows the save went through before the blank detail is checked.
        SignedInApplication.waitOnMain("the saved contact", () -> contact("Dan Dawson") != null);
        assertNull(contact("Dan Dawson").getCustomDetail("Email"));
    }

    @Test
    @Config(instrumentedPackages = "fresh.sandbox.contactedit.four")
    public void deleteAContactByALongPress() throws Exception {
        MainActivity main = contactsTab(entry("Dan Driver", "+15550101"), entry("Erin Early", "+15550102"));
        SignedInApplication.waitOnMain("the entries", () -> names(main).containsAll(List.of("Dan Driver", "Erin Early")));
        // A long press on a personal contact opens a confirmation dialog; its positive button
        // deletes.
        row(main, "Dan Driver").performLongClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignedInApplication.waitOnMain("Dan gone", () -> !names(main).contains("Dan Driver"));
        // Only Dan goes; bob, carol and Erin keep their order.
        assertEquals(List.of("Bob Baker", "Carol Cooper", "Erin Early"), names(main));
    }

    /**
     * No keeps the contact; a colleague's row offers no removal; the profile's delete removes the
     * contact and closes the profile.
     */
    @Test
    @Config(instrumentedPackages = "fresh.sandbox.contactedit.five")
    public void noKeepsTheContactAColleagueIsNotOfferedAndTheProfileDeletes() throws Exception {
        MainActivity main = contactsTab(entry("Dan Driver", "+15550101"));
        row(main, "Dan Driver").performLongClick();
        idle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.removeContactWarning), message(ask));
        // The negative button closes the dialog and keeps Dan.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // bob is a colleague, not a personal contact: his long press opens no dialog, so the
        // latest dialog is still the one just closed.
        row(main, "Bob Baker").performLongClick();
        idle();
        assertSame(ask, ShadowDialog.getLatestDialog());

        RingoContactProfileViewerActivity viewer = openProfile(main, "Dan Driver");
        // The profile's delete item asks again; confirming must remove Dan and also finish the
        // viewer.
        shadowOf(viewer).clickMenuItem(R.id.action_delete);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignedInApplication.waitOnMain("Dan gone", () -> !names(main).contains("Dan Driver") && viewer.isFinishing());
        assertEquals(List.of("Bob Baker", "Carol Cooper"), names(main));
    }

    private static RingoContactCreateEditorActivity addContact(MainActivity main, String name, String phone, String email) {
        // Taps the fab, checks that it asked for the create editor, builds that editor from the
        // recorded intent, fills name, phone and email and taps Save; the editor is returned so
        // callers can check the warning and whether it finished.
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
    private static MainActivity contactsTab(ContactInfo... entries) throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The entries are uploaded before the wait, which checks only the last entry's name and
        // passes at once when there are none.
        SignedInApplication.alice().uploadContacts(List.of(entries));
        SignedInApplication.waitFor("the entries", () -> entries.length == 0 || contact(entries[entries.length - 1].getName()) != null);
        // The contacts indicator is tapped only after the chats tab is resumed; the list counts as
        // ready once bob and carol show.
        SignedInApplication.waitOnMain("the chats tab", () -> main.getSessionLayout() != null && main.getSessionLayout().isResumed());
        main.findViewById(R.id.tab_contacts_indicator).performClick();
        SignedInApplication.waitOnMain("the contacts", () -> names(main).containsAll(List.of("Bob Baker", "Carol Cooper")));
        return main;
    }

    /** The names on the contacts list's rows, each scrolled into view. */
    private static List<String> names(MainActivity main) {
        List<String> names = new ArrayList<>();
        // Empty until the contacts layout and its RecyclerView exist, so wait predicates can call
        // this before the tab is up.
        if (main.getContactsLayout() == null || main.getContactsLayout().getRecyclerView() == null) return names;
        RecyclerView list = main.getContactsLayout().getRecyclerView();
        // Goes through every adapter position, not only the rows on screen, binding each through
        // row(list, i).
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            TextView name = row == null ? null : row.findViewById(R.id.tvUserName);
            TextView single = row == null ? null : row.findViewById(R.id.tvUserNameSingle);
            // The two-line name is read first, the single-line one only when the first is missing
            // or hidden; a row with neither shown adds nothing.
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
            TextView single = row == null ? null : row.findViewById(R.id.tvUserNameSingle);
            if (shown != null && shown.isShown() && name.equals(shown.getText().toString())) return row;
            if (single != null && single.isShown() && name.equals(single.getText().toString())) return row;
        }
        // Fails naming the contact when no bound row shows that name.
        throw new AssertionError(name + " not in the list");
    }

    private static View row(RecyclerView list, int position) {
        // Scrolling alone does not bind the row at once; measuring and laying out the list at its
        // current size makes the holder for that position available now, and null is returned when
        // none is bound.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /** A personal contact of that name with a mobile number. */
    private static ContactInfo entry(String name, String mobile) {
        ContactInfo entry = new ContactInfo();
        // Only a name and a Mobile detail are set.
        entry.setName(name);
        entry.addUserDetail("Mobile", mobile);
        return entry;
    }

    /** alice's contact of that name, as her connector holds it. */
    private static ContactInfo contact(String name) {
        // Returns the first held contact with exactly that name, or null; an interrupt while
        // reaching alice's connector is rethrown unchecked so this can run inside wait predicates.
        try {
            for (Iterator<ContactInfo> it = SignedInApplication.alice().getContactInfos(); it.hasNext(); ) {
                ContactInfo c = it.next();
                if (name.equals(c.getName())) return c;
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return null;
    }

    /** A tap on the contact's row opens its profile. */
    private static RingoContactProfileViewerActivity openProfile(MainActivity main, String name) {
        // The row tap must ask for the profile viewer, which is then built from that intent, and
        // the main looper is idled so it can fill in.
        row(main, name).performClick();
        Intent toViewer = shadowOf(main).getNextStartedActivity();
        assertEquals(RingoContactProfileViewerActivity.class.getName(), toViewer.getComponent().getClassName());
        RingoContactProfileViewerActivity viewer = Robolectric.buildActivity(RingoContactProfileViewerActivity.class, toViewer).setup().get();
        idle();
        return viewer;
    }

    private static RingoContactProfileEditorActivity openEditor(RingoContactProfileViewerActivity viewer) {
        shadowOf(viewer).clickMenuItem(R.id.action_edit);
        // Peeking leaves the editor's intent queued, so a test can later return it to the viewer
        // as the finished editor.
        Intent toEditor = shadowOf(viewer).peekNextStartedActivity();
        RingoContactProfileEditorActivity editor = Robolectric.buildActivity(RingoContactProfileEditorActivity.class, toEditor).setup().get();
        idle();
        return editor;
    }

    private static String message(android.app.Dialog dialog) {
        // Reads the standard message view of an AlertDialog.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The edit fields under a view, in order. */
    private static EditText[] edits(View v) {
        // A lone edit field gives itself; a group joins its children's results in child order, so
        // a group holding field A and then a group with field B gives [A, B]; any other view gives
        // an empty array.
        if (v instanceof EditText) return new EditText[] {(EditText) v};
        EditText[] found = new EditText[0];
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText[] more = edits(((ViewGroup) v).getChildAt(i));
                EditText[] all = Arrays.copyOf(found, found.length + more.length);
                System.arraycopy(more, 0, all, found.length, more.length);
                found = all;
            }
        return found;
    }

    private static void idle() {
        // Runs only the main-looper tasks already due; no looper time passes.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
