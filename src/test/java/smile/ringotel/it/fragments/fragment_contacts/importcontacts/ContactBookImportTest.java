/*
 * Imports phone-book contacts through the app's import screen and checks which of them reach the
 * local server as alice's contacts. phoneBookAndMainScreen grants the contacts permissions,
 * registers PhoneBook as the contacts provider, seeds three contacts and opens the menu tab.
 * openImport starts the import screen from the menu tab and waits until its list holds the three
 * entries. row lays the list out so that a given position has a view to click. Uploads are counted
 * with phoneContacts, which keeps only contacts whose kind property is "phone". The second test
 * also starts the watch service by hand and adds a fourth contact to drive its change
 * notification.
 */
package smile.ringotel.it.fragments.fragment_contacts.importcontacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.services.contactobserver.ContactWatchService;
import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer.RingoContactProfileViewerActivity;

/**
 * Phone-book contacts imported to the server from the menu tab: the device's contacts listed,
 * some or all chosen, Done uploads them; the watch service sends the book again when it changes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
public class ContactBookImportTest {

    /**
     * Runs once after the class. The null check covers a run in which the server field was never
     * set.
     */
    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void importChosenContacts() throws Exception {
        // alice signs in first, so the uploads are made under her account.
        ClientConnector alice = SignedInApplication.alice();
        MainActivity main = phoneBookAndMainScreen();
        ContactBookImportActivity screen = openImport(main);
        // fabC puts the screen into choosing mode. Without it, as the second test shows, tapping a
        // row opens that contact's preview instead.
        screen.findViewById(R.id.fabC).performClick();
        idle();
        // Positions 0 and 2 must be Anna and Cora for the assertion below. The screen therefore
        // lists the book by name, not in the insertion order Cora, Anna, Ben.
        row(screen, 0).performClick();
        row(screen, 2).performClick();
        idle();
        // The count label is built as "(" + count + " " + the selected string + ")", giving "(2
        // …)" for two rows.
        assertEquals("(2 " + screen.getString(R.string.selected) + ")", ((TextView) screen.findViewById(R.id.tvSelectedCount)).getText().toString());
        screen.findViewById(R.id.tvDone).performClick();
        // Done closes the screen while the upload goes on. Waiting on the main looper lets the
        // finishing work run.
        SignedInApplication.waitOnMain("the import screen closed", screen::isFinishing);
        SignedInApplication.waitFor("two contacts uploaded", () -> phoneContacts(alice).size() == 2);
        assertEquals(List.of("Anna Adams", "Cora Cole"), phoneContacts(alice));
        // A finished import is expected to set alice's exportContacts property to true.
        assertEquals(Boolean.TRUE, alice.getProperty("exportContacts"));
    }

    /**
     * A tapped row opens its preview, whose button uploads that one; Done with none chosen uploads
     * nothing and still closes; select-all uploads the whole book; a contact added later reaches
     * the server through the watch service.
     */
    @Test
    @Config(instrumentedPackages = "fresh.sandbox.importcontacts")
    public void oneNoneAllAndAChangedBook() throws Exception {
        ClientConnector alice = SignedInApplication.alice();
        MainActivity main = phoneBookAndMainScreen();
        ContactBookImportActivity screen = openImport(main);
        // Not in choosing mode, so the tap on row 1 (Ben Brown) starts the preview instead of
        // selecting the row.
        row(screen, 1).performClick();
        Intent toPreview = shadowOf(screen).getNextStartedActivity();
        assertTrue(toPreview.getBooleanExtra("isImportViewMode", false));
        RingoContactProfileViewerActivity preview = Robolectric.buildActivity(RingoContactProfileViewerActivity.class, toPreview).setup().get();
        idle();
        // The preview's fab uploads only the contact it shows.
        preview.findViewById(R.id.fab).performClick();
        SignedInApplication.waitFor("one contact uploaded", () -> phoneContacts(alice).equals(List.of("Ben Brown")));

        screen.findViewById(R.id.fabC).performClick();
        idle();
        // Done with no row chosen must still close the screen. The count then stays at the one
        // contact uploaded before.
        screen.findViewById(R.id.tvDone).performClick();
        SignedInApplication.waitOnMain("the import screen closed", screen::isFinishing);
        assertEquals(1, phoneContacts(alice).size());

        // The finished screen is not reused. A new one is started from the same main activity's
        // menu.
        screen = openImport(main);
        screen.findViewById(R.id.fabC).performClick();
        idle();
        screen.findViewById(R.id.llAll).performClick();
        screen.findViewById(R.id.tvDone).performClick();
        // Three is the whole seeded book. Ben Brown is counted once even though he is uploaded a
        // second time here.
        SignedInApplication.waitFor("all uploaded", () -> phoneContacts(alice).size() == 3);

        // initContactObserver is expected to start ContactWatchService. Robolectric only records
        // the start and does not run the service.
        ClientSingleton.getClassSingleton().initContactObserver();
        Intent started;
        // Drains the started-services queue and skips other services' intents. started is null if
        // the watch service was never started.
        do started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (started != null && !ContactWatchService.class.getName().equals(started.getComponent().getClassName()));
        assertTrue(started != null);
        // Builds the service from its intent and runs onStartCommand with flags 0 and start id 1,
        // as the system would.
        Robolectric.buildService(ContactWatchService.class, started).create().startCommand(0, 1);
        // The insert makes PhoneBook notify a change on the contacts URI, which the running watch
        // service is expected to react to by sending the book again.
        add("d4", "Dan Dean", "+1 555 0104");
        SignedInApplication.waitOnMain("the new contact uploaded", () -> phoneContacts(alice).contains("Dan Dean"));
        assertEquals(4, phoneContacts(alice).size());
    }

    /** Three contacts in the device's book, READ/WRITE_CONTACTS granted, the main screen up. */
    public static MainActivity phoneBookAndMainScreen() {
        // Both permissions are granted before the main screen starts, so the app can read and
        // write the book without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // Registers the provider under the contacts authority, so every ContactsContract query the
        // app makes is answered by PhoneBook.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        // Contacts are inserted out of name order, so tests can see whether the screen sorts them.
        add("c3", "Cora Cole", "+1 555 0103");
        add("a1", "Anna Adams", "+1 555 0101");
        add("b2", "Ben Brown", "+1 555 0102");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.findViewById(R.id.tab_menu_indicator).performClick();
        idle();
        return main;
    }

    private static ContactBookImportActivity openImport(MainActivity main) throws InterruptedException {
        main.findViewById(R.id.llMenuImportContacts).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ContactBookImportActivity.class.getName(), intent.getComponent().getClassName());
        ContactBookImportActivity screen = Robolectric.buildActivity(ContactBookImportActivity.class, intent).setup().get();
        RecyclerView list = screen.findViewById(R.id.contactsrecyclerC);
        // The book is read asynchronously. Waiting for an adapter with exactly three items ensures
        // that rows exist before any are clicked.
        SignedInApplication.waitOnMain("the book listed", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        return screen;
    }

    private static android.view.View row(ContactBookImportActivity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.contactsrecyclerC);
        // Measures with zero (unspecified) specs, then lays the list out at 480×1600 so that the
        // three rows get view holders. findViewHolderForAdapterPosition gives null for a row that
        // was not laid out.
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Inserts one data row carrying the lookup key, display name and phone number. Through
     * PhoneBook.insert this also sends a change notification.
     */
    public static void add(String key, String name, String number) {
        ContentValues values = new ContentValues();
        values.put(Phone.LOOKUP_KEY, key);
        values.put(Phone.DISPLAY_NAME, name);
        values.put(Phone.NUMBER, number);
        RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }

    /** Names of alice's contacts that came from a phone book, sorted. */
    public static List<String> phoneContacts(ClientConnector alice) {
        // Sorted in natural String order, so the expected lists are written alphabetically
        // whatever order the server keeps.
        return alice.getContacts().stream().filter(c -> "phone".equals(c.getProperty("kind"))).map(ContactInfo::getName).sorted().collect(Collectors.toList());
    }

    private static void idle() {
        // Advances the looper clock by 100 ms as well, so short delayed tasks run too, unlike a
        // plain idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The device's contacts provider as far as the app reads it: phone rows, and inserts and edits that notify. */
    public static class PhoneBook extends ContentProvider {
        /**
         * A copy-on-write list, so query iterates a snapshot while an insert made from another
         * thread adds a row.
         */
        private final List<ContentValues> rows = new CopyOnWriteArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Ignores the URI, selection, arguments and sort order, and returns every row. Each
            // column is read by name from the row's values, so a column a row lacks comes out as
            // null.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (ContentValues values : rows) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) row[i] = values.get(projection[i]);
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
            // The returned id is the row count after the insert, so the first insert gets id 1.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Nothing is ever removed; the rows only grow.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // the rows of the lookup key in args[0], as an edit of one contact
            int n = 0;
            // Merges the new values into every row whose lookup key equals args[0]. For example,
            // args {"b2"} with a new number changes Ben Brown's row and returns 1.
            for (ContentValues row : rows) if (row.getAsString(Phone.LOOKUP_KEY).equals(args[0])) { row.putAll(values); n++; }
            // Notifies even when no row matched, so observers are woken on every update call.
            getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
            return n;
        }
    }
}
