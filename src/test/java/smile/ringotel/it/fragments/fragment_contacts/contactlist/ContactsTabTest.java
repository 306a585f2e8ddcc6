/*
 * Tests alice's contacts tab on the main screen from mainScreen(), with other test users signed in
 * through the shared server to bring about presence, invitations and renames. Each test sets up
 * the server side first and waits until alice's connector shows the change, then opens the tab and
 * compares what the rows show. names(), row() and headings() read only the RecyclerView's children
 * on screen, so they see what is laid out rather than the whole adapter. Presence is checked by
 * comparing a row's bitmap with the one the image cache gives for the same picture and size.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smile.android.api.util.diffutils.SignedInApplication.mainScreen;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import smile.android.api.callmedia.mediasession.MediaSessionService;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.SignedInApplication;
import smile.android.api.util.images.ImageCache;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer.RingoContactProfileViewerActivity;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.newprofile.UserProfileViewerActivityNew;
import smile.ringotel.it.sessions.chat.RingotelChatActivity;

/**
 * alice's contacts tab: the grouped list with presence, favourite star and request labels, its
 * search, the invitation shared to other apps, and what a tap on a row opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
public class ContactsTabTest {

    /**
     * Runs once after every test of the class; the null check skips the stop when no server object
     * exists.
     */
    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void browseTheListWithPresenceStarAndLabelsSearchItAndInviteByShare() throws Exception {
        MainActivity activity = mainScreen();
        ClientConnector alice = SignedInApplication.alice();
        // Signing bob in gives him a presence for alice's list to show.
        ClientConnector bob = SignedInApplication.signIn("bob");
        favourite(alice, "bob");
        invite(alice, "carol");
        // dave invites alice, so his row appears as a request to her, unlike carol, whom alice
        // invited.
        invite(SignedInApplication.signIn("dave"), "alice");
        // Every change is first confirmed on alice's connector, so the list below is read only
        // after the data has arrived.
        SignedInApplication.waitFor("the changes at alice", () -> alice.getContact("bob").isFavorite()
                && alice.getContact("carol").getStatus() == 2 && alice.getContact("dave") != null && alice.getContact("bob").getState() == 1);

        contactsTab(activity);
        SignedInApplication.waitOnMain("the grouped list", () -> names(activity).equals(List.of("Bob Baker", "Carol Cooper", "Dave Dawson")));
        // The favourite heading comes before the phones heading.
        assertEquals(List.of(activity.getString(R.string.contact_title_favorite), activity.getString(R.string.contact_title_phones)), headings(activity));
        View bobRow = row(activity, "Bob Baker");
        // Each row carries the initial of its name as a section title.
        assertEquals("B", ((TextView) bobRow.findViewById(R.id.section_title)).getText().toString());
        assertEquals(View.VISIBLE, bobRow.findViewById(R.id.ivFavorite).getVisibility());
        // The == holds only if the row shows the very Bitmap object that the image cache returns
        // for the same picture and size.
        SignedInApplication.waitOnMain("bob online", () -> icon(row(activity, "Bob Baker")) == stateIcon(R.raw.it_status_online_night));
        // carol, invited by alice, reads as waiting for authorisation; dave, who invited alice,
        // reads as asking for it.
        assertEquals(activity.getString(R.string.requestWaitingForAuth), label(row(activity, "Carol Cooper")));
        assertEquals(activity.getString(R.string.requestAuth), label(row(activity, "Dave Dawson")));
        // A non-favourite's star is invisible rather than gone.
        assertEquals(View.INVISIBLE, row(activity, "Carol Cooper").findViewById(R.id.ivFavorite).getVisibility());

        // bob signing out must turn his icon to the offline picture.
        bob.onExit();
        SignedInApplication.waitOnMain("bob offline", () -> icon(row(activity, "Bob Baker")) == stateIcon(R.raw.it_status_offline_night));

        search(activity, "dav");
        SignedInApplication.waitOnMain("dave alone", () -> names(activity).equals(List.of("Dave Dawson")));

        // The invite must go through a system chooser wrapping an ACTION_SEND that carries the
        // app's invitation text.
        activity.onInviteContact();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(activity.getString(R.string.add_invite), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    @Config(instrumentedPackages = "fresh.sandbox.contacts.search")
    public void searchIgnoresCaseSpacesAndBracketsAndMatchesTheNumber() throws Exception {
        MainActivity activity = mainScreen();
        contactsTab(activity);
        SignedInApplication.waitOnMain("the contacts", () -> names(activity).size() == 2);

        search(activity, "CAROL");
        SignedInApplication.waitOnMain("carol by her name in capitals", () -> names(activity).equals(List.of("Carol Cooper")));
        ((EditText) activity.findViewById(R.id.etSearch)).setText("(10 2)");
        SignedInApplication.waitOnMain("bob by his extension", () -> names(activity).equals(List.of("Bob Baker")));
    }

    @Test
    @Config(instrumentedPackages = "fresh.sandbox.contacts.changes")
    public void theListFollowsARenameInPlaceAndDropsABlockedContact() throws Exception {
        MainActivity activity = mainScreen();
        ClientConnector alice = SignedInApplication.alice();
        ClientConnector bob = SignedInApplication.signIn("bob");
        // bob is online at alice before the tab opens, so the rename below is the only change the
        // list has to follow.
        SignedInApplication.waitFor("bob online", () -> alice.getContact("bob").getState() == 1);
        contactsTab(activity);
        SignedInApplication.waitOnMain("the contacts", () -> names(activity).equals(List.of("Bob Baker", "Carol Cooper")));

        // the same number of rows: the change reaches the row through the list's diff
        ContactInfo renamed = new ContactInfo();
        renamed.setName("Bobby Baker");
        // bob renames himself; the change must reach alice's list without a new row.
        bob.setUserInfo(renamed, false);
        SignedInApplication.waitOnMain("bob's new name", () -> names(activity).equals(List.of("Bobby Baker", "Carol Cooper")));

        // Blocking carol removes her row.
        alice.blockContact(alice.getContact("carol"));
        SignedInApplication.waitOnMain("carol gone", () -> names(activity).equals(List.of("Bobby Baker")));
    }

    @Test
    @Config(instrumentedPackages = "fresh.sandbox.contacts.tap")
    public void tappingAContactOpensItsProfileOrChatOrRetrievesTheParkedCall() throws Exception {
        MainActivity activity = mainScreen();
        ClientConnector alice = SignedInApplication.alice();
        invite(alice, "carol");
        invite(SignedInApplication.signIn("dave"), "alice");
        // Parks a call on slot 701 at the test server; its row, Park 701, heads the list.
        SignedInApplication.server.park("example", "701", true);
        contactsTab(activity);
        SignedInApplication.waitOnMain("the list", () -> names(activity).equals(List.of("Park 701", "Bob Baker", "Carol Cooper", "Dave Dawson")));

        row(activity, "Bob Baker").performClick();
        // bob's row opens the user profile viewer; carol's, with her invitation pending, opens the
        // contact profile viewer.
        assertEquals(UserProfileViewerActivityNew.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        row(activity, "Carol Cooper").performClick();
        assertEquals(RingoContactProfileViewerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        row(activity, "Dave Dawson").performClick();
        // dave's row opens a chat instead, once a session with him is made, so the start is
        // awaited by peeking without taking the intent.
        SignedInApplication.waitOnMain("the chat with dave", () -> {
            Intent started = shadowOf(activity).peekNextStartedActivity();
            return started != null && RingotelChatActivity.class.getName().equals(started.getComponent().getClassName());
        });
        String sessionId = shadowOf(activity).getNextStartedActivity().getStringExtra("sessionId");
        // The started chat's session must have dave as its first party.
        assertEquals("dave", alice.getSessionInfo(sessionId).getParties().get(0).getUserID());

        row(activity, "Park 701").performClick();
        // The slot's row asks whether to retrieve the parked call.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.retrive_parking_call), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // the call binds the media-session service, whose binder the host would give
        SignedInApplication.mediaSessionBinder(new MediaSessionService());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // only a call to the slot's number empties it; the call screen now covers the list, so its
        // rows are read from the adapter
        SignedInApplication.waitOnMain("the parked call taken", () -> alice.getContact("slot701").getState() == 0
                && activity.getContactsLayout().getContactsAdapter().getValues().stream().noneMatch(row -> row.toString().equals("Park 701")));
    }

    @Test
    @Config(instrumentedPackages = "fresh.sandbox.contacts.decline")
    public void aTapDuringASearchClosesItAndDecliningTheParkedCallLeavesItParked() throws Exception {
        MainActivity activity = mainScreen();
        ClientConnector alice = SignedInApplication.alice();
        SignedInApplication.server.park("example", "702", true);
        contactsTab(activity);
        SignedInApplication.waitOnMain("the list", () -> names(activity).equals(List.of("Park 702", "Bob Baker", "Carol Cooper")));

        search(activity, "park");
        SignedInApplication.waitOnMain("the slot alone", () -> names(activity).equals(List.of("Park 702")));
        row(activity, "Park 702").performClick();
        // The tap closes the search line before the retrieve question comes up.
        assertEquals(View.GONE, activity.findViewById(R.id.search_line).getVisibility());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // After the decline the slot keeps state 8, every line of alice's stays at 0 and no
        // activity is started.
        assertEquals(8, alice.getContact("slot702").getState());
        assertTrue(alice.getLines().stream().allMatch(line -> line.getState() == 0));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // ---- the user's steps and what the screen shows

    private static void contactsTab(MainActivity activity) throws InterruptedException {
        // taps the tab again while its page is not up, as a user whose first tap went unseen would
        SignedInApplication.waitOnMain("the contacts tab", () -> {
            // Done once the contacts page is resumed; each poll before that taps the indicator
            // again.
            if (activity.getContactsLayout() != null && activity.getContactsLayout().isResumed()) return true;
            activity.findViewById(R.id.tab_contacts_indicator).performClick();
            return false;
        });
    }

    private static void favourite(ClientConnector cc, String id) throws Exception {
        // Reads the contact from the connector, sets its favourite flag and sends it back with
        // setContactInfo.
        ContactInfo contact = cc.getContact(id);
        contact.setFavorite(true);
        cc.setContactInfo(contact, false);
    }

    private static void invite(ClientConnector from, String to) throws Exception {
        // The invitation names only the user id and carries the message "hello".
        ContactInfo contact = new ContactInfo();
        contact.setUserId(to);
        from.inviteContact(contact, "hello");
    }

    /** Taps the toolbar's search and types the text, after the list's own first load. */
    private static void search(MainActivity activity, String text) throws InterruptedException {
        idle();
        Toolbar toolbar = activity.findViewById(R.id.main_toolbar);
        // The toolbar's search item is triggered through its menu as a tap would be, which brings
        // up etSearch.
        toolbar.getMenu().performIdentifierAction(R.id.action_search, 0);
        ((EditText) activity.findViewById(R.id.etSearch)).setText(text);
    }

    private static void idle() throws InterruptedException {
        // Four rounds of 100 ms of looper time and 100 ms of real sleep, so work posted from other
        // threads runs in a later round.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    private static RecyclerView list(MainActivity activity) {
        return activity.getContactsLayout().getRecyclerView();
    }

    /** The contact names on the rows on screen, top to bottom. */
    private static List<String> names(MainActivity activity) {
        List<String> names = new ArrayList<>();
        if (activity.getContactsLayout() == null || list(activity) == null) return names;
        // Only attached children count, top to bottom; rows scrolled off screen are left out.
        for (int i = 0; i < list(activity).getChildCount(); i++) {
            String name = name(list(activity).getChildAt(i));
            if (name != null) names.add(name);
        }
        return names;
    }

    /** The headings' labels on screen. */
    private static List<String> headings(MainActivity activity) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list(activity).getChildCount(); i++) {
            // Rows without a shown tvLabel add nothing.
            TextView label = list(activity).getChildAt(i).findViewById(R.id.tvLabel);
            if (label != null && label.isShown()) labels.add(label.getText().toString());
        }
        return labels;
    }

    private static String name(View row) {
        TextView single = row.findViewById(R.id.tvUserNameSingle);
        TextView twoLine = row.findViewById(R.id.tvUserName);
        // The single-line name is preferred; a row whose name views are hidden or empty gives null
        // and is skipped by names().
        if (single != null && single.isShown() && single.length() > 0) return single.getText().toString();
        if (twoLine != null && twoLine.isShown() && twoLine.length() > 0) return twoLine.getText().toString();
        return null;
    }

    private static View row(MainActivity activity, String name) {
        for (int i = 0; i < list(activity).getChildCount(); i++) {
            if (name.equals(name(list(activity).getChildAt(i)))) return list(activity).getChildAt(i);
        }
        // The error lists the names on screen to show what was there instead.
        throw new AssertionError("no row " + name + " in " + names(activity));
    }

    /** The label under the name of a two-line row. */
    private static String label(View row) {
        // The label exists only on the two-line layout, which must be shown.
        assertEquals(View.VISIBLE, row.findViewById(R.id.llUserNameDouble).getVisibility());
        return ((TextView) row.findViewById(R.id.tvUserGroup)).getText().toString();
    }

    private static Bitmap icon(View row) {
        ImageView state = row.findViewById(R.id.ivContactState);
        // Null when the state view holds no bitmap drawable, so such a row never matches
        // stateIcon.
        return state.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) state.getDrawable()).getBitmap() : null;
    }

    /** The presence picture as the row asks the image cache for it (40, or 36 below 480 dpi). */
    private static Bitmap stateIcon(int raw) {
        // The size follows screen density: below 480 dpi it is 36, from 480 up it is 40, so a 420
        // dpi screen asks for 36.
        return ClientSingleton.getClassSingleton().getImageCache().svgBitmapSmallLogo(raw, ImageCache.densityInDpi < 480 ? 36 : 40);
    }
}
