/*
 * Drives the calls tab's dialer on a Robolectric main screen signed in as alice, while a second
 * connector signed in as bob receives the calls through the shared test server. Each test opens
 * the keypad with dialer(), types keys with type() and taps the call button. It then reads either
 * the trunk chooser, through chooser(), remember() and item(), or bob's ringing line, through
 * ringingAt(). A trunk picked with the remember row ticked is kept in ClientSettings under
 * keySaveTrunk102, and the next call to that number skips the chooser. ShadowDialog keeps the
 * latest dialog across steps, so it is reset before checking that no chooser came up.
 */
package smile.ringotel.it.fragments.fragment_calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import smile.android.api.callmedia.mediasession.MediaSessionService;
import smile.android.api.client.ClientSettings;
import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;
import smile.cti.client.LineInfo;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.importcontacts.ContactBookImportTest;

/**
 * The calls tab's dialer: digits typed on its pad and the call button ring the number's owner,
 * through the trunk chooser when alice has SIP accounts, or the trunk she asked it to remember.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
public class DialerCallTest {

    /**
     * Runs once after every test of the class; the null check skips the stop when no server object
     * exists.
     */
    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void dialledNumberRingsBobThroughTheChosenAndThenTheRememberedTrunk() throws Exception {
        // bob signs in first so the number typed below has a signed-in owner to ring.
        ClientConnector bob = SignedInApplication.signIn("bob");
        MainActivity main = dialer();
        ClientConnector alice = SignedInApplication.alice();
        // Two SIP accounts make the call button offer a trunk chooser; the wait holds the tap back
        // until alice's connector lists both.
        trunk(alice, "line-a", "5001");
        trunk(alice, "line-b", "5002");
        SignedInApplication.waitFor("two trunks", () -> alice.getSIPTrunks().size() == 2);

        // Keys tv1, tv110 and tv2 in that order put "102" in the dial field, the number whose
        // trunk choice is stored under keySaveTrunk102.
        type(main, R.id.tv1, R.id.tv110, R.id.tv2);
        main.findViewById(R.id.ibCall).performClick();
        AlertDialog chooser = chooser();
        // The remember row is ticked before the pick so that choosing line-b also stores it.
        remember(chooser).performClick();
        item(chooser, "line-b").performClick();
        LineInfo ringing = ringingAt(bob);
        // The first contact of bob's inbound line is the caller, which must be alice.
        assertEquals("alice", ringing.getContacts().iterator().next().getUserID());
        SignedInApplication.waitOnMain("alice's call screen", () -> main.findViewById(R.id.llCallLayout).getVisibility() == View.VISIBLE);
        assertEquals("line-b", ClientSettings.getString("keySaveTrunk102"));
        assertEquals("", dialField(main).getText().toString());
        bob.dropCall(ringing);
        // Both sides must show no busy line before the second call, or it could meet a call still
        // in progress.
        SignedInApplication.waitFor("the call over", () -> SignedInApplication.busyLine(bob) == null && SignedInApplication.busyLine(alice) == null);

        // the same number again: the remembered trunk, no chooser
        ShadowDialog.reset();
        // The dialer is reopened through the fab before the same keys are typed, as dialer()
        // opened it the first time.
        main.findViewById(R.id.fabMain).performClick();
        type(main, R.id.tv1, R.id.tv110, R.id.tv2);
        main.findViewById(R.id.ibCall).performClick();
        ringingAt(bob);
        // Null only because the shadow's dialog record was reset above; without the reset the
        // first chooser would still be returned here.
        assertNull(ShadowDialog.getLatestDialog());
        bob.onExit();
    }

    /** The dialer's phone-book button: the contact picked in the device's book is called at its number. */
    @Test
    @Config(instrumentedPackages = "fresh.sandbox.dialer.book")
    public void aContactPickedFromThePhoneBookIsCalled() throws Exception {
        // The distinct instrumentedPackages value gives this test its own Robolectric sandbox, so
        // app state from the other tests does not carry over.
        ClientConnector bob = SignedInApplication.signIn("bob");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // Registers the phone-book provider under the contacts authority, so the inserts below and
        // the app's lookups after the pick go to it.
        Robolectric.setupContentProvider(ContactBookImportTest.PhoneBook.class, ContactsContract.AUTHORITY);
        // one contact of the device's book, with two numbers
        for (String number : new String[] {"102", "+1 555 0199"}) {
            // Each insert is one data row; both share contact id 7, so the book holds one contact,
            // Bob at work, with the numbers 102 and +1 555 0199.
            ContentValues values = new ContentValues();
            values.put(ContactsContract.Contacts._ID, "7");
            values.put(ContactsContract.Contacts.DISPLAY_NAME, "Bob at work");
            values.put(Phone.CONTACT_ID, "7");
            values.put(Phone.NUMBER, number);
            app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
        }
        MainActivity main = dialer();

        main.findViewById(R.id.ibAddContact).performClick();
        // The phone-book button must start a pick for a result, with ACTION_PICK and the
        // activity's PICK_CONTACT_REQUEST code.
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MainActivity.PICK_CONTACT_REQUEST, pick.requestCode);
        // Hands back the URI of contact 7 as the picked result; the app reads that contact's
        // numbers and dials, and the ring at bob shows the call went out.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));

        LineInfo ringing = ringingAt(bob);
        assertEquals("alice", ringing.getContacts().iterator().next().getUserID());
        bob.onExit();
    }

    /**
     * Mistakes the dialer checks for: the call button with nothing typed dials nothing; without the
     * microphone it asks for it and dials nothing; the trunk chooser closed without a pick calls no
     * one and remembers nothing.
     */
    @Test
    @Config(instrumentedPackages = "fresh.sandbox.dialer.mistakes")
    public void emptyNumberNoMicrophoneOrACancelledChooserDialNothing() throws Exception {
        ClientConnector bob = SignedInApplication.signIn("bob");
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = dialer();
        ClientConnector alice = SignedInApplication.alice();

        // With an empty dial field the tap must start nothing; idle() gives any started call time
        // to appear before the null check.
        main.findViewById(R.id.ibCall).performClick();
        idle();
        assertNull(SignedInApplication.busyLine(alice));

        // dialer() granted the microphone; denying it now makes the call button ask for it instead
        // of dialling.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        type(main, R.id.tv1, R.id.tv110, R.id.tv2);
        main.findViewById(R.id.ibCall).performClick();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        idle();
        assertNull(SignedInApplication.busyLine(alice));
        // The typed number stays in the field after the refused call, so the later tap dials it
        // without retyping.
        assertEquals("102", dialField(main).getText().toString());

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        trunk(alice, "line-a", "5001");
        trunk(alice, "line-b", "5002");
        SignedInApplication.waitFor("two trunks", () -> alice.getSIPTrunks().size() == 2);
        // With the microphone back and two trunks, the same "102" now brings up the chooser.
        main.findViewById(R.id.ibCall).performClick();
        AlertDialog chooser = chooser();
        remember(chooser).performClick();
        // Cancelling after ticking remember checks that the tick alone stores nothing:
        // keySaveTrunk102 must stay unset.
        chooser.cancel();
        idle();
        assertNull(SignedInApplication.busyLine(alice));
        assertNull(SignedInApplication.busyLine(bob));
        assertNull(ClientSettings.getString("keySaveTrunk102"));
        bob.onExit();
    }

    // ---- the user's steps

    /** The main screen on its calls tab with the dialer opened by the tab's button. */
    public static MainActivity dialer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Microphone and phone permissions are granted up front; a test that wants a refusal
        // revokes one afterwards.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE);
        // the call binds the media-session service, which the host would create and give the binder of
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MediaSessionService.class).setAction(Intent.ACTION_MEDIA_BUTTON),
                new ComponentName(app, MediaSessionService.class), Robolectric.buildService(MediaSessionService.class).create().get().onBind(null));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SignedInApplication.alice();
        // The calls tab indicator is tapped only once the chats tab's layout is resumed.
        SignedInApplication.waitOnMain("the chats tab", () -> main.getSessionLayout() != null && main.getSessionLayout().isResumed());
        main.findViewById(R.id.tab_numpad_indicator).performClick();
        SignedInApplication.waitOnMain("the calls tab", () -> main.getNumpadViewLayout() != null && main.getNumpadViewLayout().getKeyboard() != null);
        // The fab opens the keypad; the following wait returns only once it is visible.
        main.findViewById(R.id.fabMain).performClick();
        SignedInApplication.waitOnMain("the dialer", () -> main.getNumpadViewLayout().getKeyboard().getVisibility() == View.VISIBLE);
        return main;
    }

    /**
     * Clicks each key view in the given order, so the order of the ids is the order of the digits.
     */
    public static void type(MainActivity main, int... keys) {
        for (int key : keys) main.getNumpadViewLayout().getKeyboard().findViewById(key).performClick();
    }

    static TextView dialField(MainActivity main) {
        return main.getNumpadViewLayout().getKeyboard().getEditText();
    }

    /** Gives alice an SIP account, as the SIP-accounts screen does. */
    static void trunk(ClientConnector alice, String name, String user) throws Exception {
        Map<String, Object> account = new HashMap<>();
        account.put("name", name);
        account.put("user", user);
        account.put("auth", user);
        account.put("pass", "secret" + user);
        account.put("domain", "127.0.0.1");
        account.put("port", SignedInApplication.server.getSipPort());
        alice.setSIPAccount(account);
    }

    /**
     * Polls on the main thread until the latest dialog is a showing AlertDialog, then returns it.
     */
    public static AlertDialog chooser() throws InterruptedException {
        SignedInApplication.waitOnMain("the trunk chooser", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The chooser's row that shows the given label (its tag). */
    public static View item(AlertDialog menu, String label) {
        // Matches by tag and requires a click listener, so a view with the same tag that is not
        // clickable is passed over.
        View found = find(menu.getWindow().getDecorView(), v -> label.equals(v.getTag()) && v.hasOnClickListeners());
        if (found == null) throw new AssertionError("no item " + label);
        return found;
    }

    /** The chooser's "remember" row. */
    static View remember(AlertDialog menu) {
        // The label is matched by its text from the app's resources and its parent row is
        // returned; a missing label ends in a NullPointerException.
        String text = menu.getContext().getString(R.string.trunk_checkbox);
        View label = find(menu.getWindow().getDecorView(), v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
        return (View) label.getParent();
    }

    /**
     * Depth-first, parent before children, first match wins: for a root holding view A and then a
     * group with view B, a predicate true for both returns A.
     */
    private static View find(View v, java.util.function.Predicate<View> p) {
        if (p.test(v)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), p);
            if (f != null) return f;
        }
        return null;
    }

    public static LineInfo ringingAt(ClientConnector bob) throws InterruptedException {
        // Polls until bob holds a busy line in state 2, then requires that line to be inbound
        // before returning it.
        SignedInApplication.waitOnMain("ringing at bob", () -> SignedInApplication.busyLine(bob) != null && SignedInApplication.busyLine(bob).getState() == 2);
        LineInfo ringing = SignedInApplication.busyLine(bob);
        assertTrue(ringing.isInbound());
        return ringing;
    }

    public static void idle() throws InterruptedException {
        // Ten rounds of 50 ms of looper time and 20 ms of real sleep: 500 ms of queued main-thread
        // work runs, while the sleeps let other threads post work for the next round.
        for (int i = 0; i < 10; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }
}
