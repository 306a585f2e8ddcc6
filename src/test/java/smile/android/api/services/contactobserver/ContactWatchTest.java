package smile.android.api.services.contactobserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smile.ringotel.it.fragments.fragment_contacts.importcontacts.ContactBookImportTest.add;
import static smile.ringotel.it.fragments.fragment_contacts.importcontacts.ContactBookImportTest.phoneContacts;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.SignedInApplication;
import smile.android.api.util.threadpool.eventexecutor.EventThreadPoolManager;
import smile.cti.client.ClientConnector;
import smile.ringotel.it.fragments.fragment_contacts.importcontacts.ContactBookImportTest;

/**
 * J69: the watch service that the app starts when it may read the contacts sends the phone book
 * to the server again when the device's book changes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
public class ContactWatchTest {

    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    /** A contact added to the device's book reaches alice's list on the server; an edit of it replaces it there. */
    @Test
    @Config(instrumentedPackages = "fresh.sandbox.contactwatch.job")
    public void aChangedPhoneBookIsSentAgain() throws Exception {
        ClientConnector alice = SignedInApplication.alice();
        ContactBookImportTest.phoneBookAndMainScreen();
        // what ClientApplication.onCreate does at the app's start once READ_CONTACTS is granted
        ClientSingleton.getClassSingleton().initContactObserver();
        watchServiceStarted();

        add("d4", "Dan Dean", "+1 555 0104");
        SignedInApplication.waitOnMain("the book uploaded", () -> phoneContacts(alice).size() == 4);
        assertEquals(List.of("Anna Adams", "Ben Brown", "Cora Cole", "Dan Dean"), phoneContacts(alice));

        ContentValues renamed = new ContentValues();
        renamed.put(Phone.DISPLAY_NAME, "Dan Dean-Evans");
        RuntimeEnvironment.getApplication().getContentResolver().update(ContactsContract.Data.CONTENT_URI, renamed, Phone.LOOKUP_KEY + "=?", new String[]{"d4"});
        SignedInApplication.waitOnMain("the edit uploaded", () -> phoneContacts(alice).contains("Dan Dean-Evans"));
        assertEquals(List.of("Anna Adams", "Ben Brown", "Cora Cole", "Dan Dean-Evans"), phoneContacts(alice));
    }

    /**
     * Without READ_CONTACTS the app starts no watch service, and a running one (the permission
     * withdrawn since) reads and sends nothing when the book changes.
     */
    @Test
    @Config(instrumentedPackages = "fresh.sandbox.contactwatch.denied")
    public void withoutTheContactsPermissionNothingIsSent() throws Exception {
        ClientConnector alice = SignedInApplication.alice();
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(ContactBookImportTest.PhoneBook.class, ContactsContract.AUTHORITY);
        add("a1", "Anna Adams", "+1 555 0101");
        SignedInApplication.mainScreen();
        ClientSingleton.getClassSingleton().initContactObserver();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            assertTrue(!ContactWatchService.class.getName().equals(i.getComponent().getClassName()));

        Robolectric.buildService(ContactWatchService.class).create().startCommand(0, 1);
        add("b2", "Ben Brown", "+1 555 0102");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        eventPoolSettled();
        // a request answered after anything the watcher could have sent
        alice.getProviders();
        assertEquals(List.of(), phoneContacts(alice));
    }

    /** The service the app asked for, created and started as the host does. */
    private static void watchServiceStarted() {
        Intent started;
        do started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (started != null && !ContactWatchService.class.getName().equals(started.getComponent().getClassName()));
        assertTrue("the watch service started", started != null);
        Robolectric.buildService(ContactWatchService.class, started).create().startCommand(0, 1);
    }

    /** Both threads of the event pool run tasks queued after the watcher's, so the watcher's is done. */
    private static void eventPoolSettled() throws InterruptedException {
        CountDownLatch both = new CountDownLatch(2);
        CountDownLatch release = new CountDownLatch(1);
        for (int i = 0; i < 2; i++)
            EventThreadPoolManager.getInstance().execute(() -> {
                both.countDown();
                try { release.await(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
            });
        assertTrue(both.await(10, TimeUnit.SECONDS));
        release.countDown();
    }
}
