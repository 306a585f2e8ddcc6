/*
 * Drives alice's main screen in Robolectric to open colleague profiles, checks what each profile
 * action does, and uses connectors for other users on the same server stub to see the effect. Each
 * test builds the main screen with mainScreen, opens a profile with profile, clicks a view and
 * reads the result the profile set. Robolectric does not carry that result back by itself, so the
 * test hands it to the main screen with receiveResult, using the intent kept in lastProfile. Work
 * posted to the main looper is run by idle, so clicks whose handling may be posted are followed by
 * it. row and emailRow force a layout pass so that their RecyclerViews have child views to search.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.email.EmailReplyActivity;
import smile.ringotel.it.sessions.chat.RingotelChatActivity;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.newprofile.UserProfileViewerActivityNew;

/**
 * bob's profile opened from alice's contacts: its call, video and chat actions hand the contact back
 * to the main screen, which places the call or opens the chat; e-mail, favourite and the menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
public class ColleagueProfileTest {

    /**
     * Runs once after all tests of the class; the server is a static of SignedInApplication that
     * may never have been created, hence the null check.
     */
    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void callFromBobsProfileRingsBob() throws Exception {
        ClientConnector bob = SignedInApplication.signIn("bob");
        // RECORD_AUDIO is granted up front through the shadow application, since no step in this
        // test answers a permission prompt.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity main = mainScreen();
        UserProfileViewerActivityNew profile = profile(main, "Bob Baker");

        profile.findViewById(R.id.llAudioCall).performClick();

        // The profile places no call itself: it sets a result code naming the action and puts the
        // contact's id under "contactId".
        assertEquals(MainActivity.ACTION_MAKE_AUDIO_CALL, shadowOf(profile).getResultCode());
        assertEquals("bob", shadowOf(profile).getResultIntent().getStringExtra("contactId"));
        // Replays the profile's result into the main screen; lastProfile must be the very intent
        // the main screen started for result, because Robolectric finds the request code by that
        // intent.
        shadowOf(main).receiveResult(lastProfile, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
        // Polls until bob's connector reports a line, which shows that the main screen acted on
        // the result and placed the call.
        SignedInApplication.waitFor("bob's phone ringing", () -> !bob.getLines().isEmpty());
        bob.onExit();
    }

    /** Chat (24) opens bob's chat from the main screen; video (21) places a video call to him. */
    @Test
    @Config(instrumentedPackages = "fresh.sandbox.chat")
    public void chatAndVideoFromBobsProfile() throws Exception {
        ClientConnector bob = SignedInApplication.signIn("bob");
        // Camera is granted as well as audio because this test also places a video call.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        MainActivity main = mainScreen();

        UserProfileViewerActivityNew profile = profile(main, "Bob Baker");
        profile.findViewById(R.id.llChat).performClick();
        assertEquals(MainActivity.ACTION_MAKE_CHAT, shadowOf(profile).getResultCode());
        shadowOf(main).receiveResult(lastProfile, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
        // Lets any work that the chat result posted finish before the started intent is read.
        idle();
        Intent toChat = shadowOf(main).getNextStartedActivity();
        assertEquals(RingotelChatActivity.class.getName(), toChat.getComponent().getClassName());
        // The chat is found by the intent's sessionId extra through alice's connector, and its
        // first party must be bob.
        SessionInfo chat = SignedInApplication.alice().getSessionInfo(toChat.getStringExtra("sessionId"));
        assertEquals("bob", ((ContactInfo) chat.getParties().get(0)).getUserID());

        // A new profile is opened because the first one already holds the chat result; this also
        // refreshes lastProfile for the next receiveResult.
        profile = profile(main, "Bob Baker");
        profile.findViewById(R.id.llVideoCall).performClick();
        assertEquals(MainActivity.ACTION_MAKE_VIDEO_CALL, shadowOf(profile).getResultCode());
        shadowOf(main).receiveResult(lastProfile, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
        // The wait needs a line at bob with video enabled, so an audio-only call would not end it.
        SignedInApplication.waitFor("bob's phone ringing with video", () -> !bob.getLines().isEmpty() && bob.getLines().get(0).isVideoEnabled());
        bob.onExit();
    }

    /** carol is offline: her profile offers no video call, and a tap on it hands nothing back. */
    @Test
    @Config(instrumentedPackages = "fresh.sandbox.offline")
    public void anOfflineColleagueCannotBeVideoCalled() throws Exception {
        UserProfileViewerActivityNew profile = profile(mainScreen(), "Carol Cooper");
        // The video row has no click listener, so the click below does nothing and the result
        // stays at the Activity default RESULT_CANCELED; the audio row still has a listener.
        assertFalse(profile.findViewById(R.id.llVideoCall).hasOnClickListeners());
        profile.findViewById(R.id.llVideoCall).performClick();
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(profile).getResultCode());
        assertTrue(profile.findViewById(R.id.llAudioCall).hasOnClickListeners());
    }

    /**
     * bob's e-mail row: without a channel that has a "hotname" the system mail app gets a mailto:
     * intent; with one, the in-app reply screen opens for his address.
     */
    @Test
    @Config(instrumentedPackages = "fresh.sandbox.email")
    public void emailGoesInAppOnlyThroughAHotnameChannel() throws Exception {
        // bob writes his address into his own user details and saves them; alice's copy of bob is
        // then polled until the detail arrives, before any profile is opened.
        ClientConnector bob = SignedInApplication.signIn("bob");
        ContactInfo me = bob.getUserInfo(false);
        me.setUserDetail("Email", "bob+work@example.com");
        bob.setUserInfo(me, false);
        ClientConnector alice = SignedInApplication.alice();
        SignedInApplication.waitFor("bob's address at alice", () -> alice.getContact("bob").getUserDetail("Email") != null);
        MainActivity main = mainScreen();

        UserProfileViewerActivityNew profile = profile(main, "Bob Baker");
        emailRow(profile).performClick();
        Intent mail = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // Uri.decode undoes percent-encoding in the mailto data, so the check does not depend on
        // how '+' or '@' were escaped.
        assertEquals("mailto:bob+work@example.com", android.net.Uri.decode(mail.getData().toString()));

        // The channel is a plain map holding only "address" and "hotname".
        Map<String, Object> channel = new HashMap<>();
        channel.put("address", "alice@example.com");
        channel.put("hotname", "mail.example.com");
        alice.setEmailChannel(channel);
        SignedInApplication.waitFor("alice's channel", () -> !alice.getEmailChannels().isEmpty());
        // The same profile instance is clicked again, so the choice between the mail app and the
        // reply screen is made at click time from alice's current channels, not when the profile
        // opened.
        emailRow(profile).performClick();
        Intent reply = shadowOf(profile).getNextStartedActivity();
        assertEquals(EmailReplyActivity.class.getName(), reply.getComponent().getClassName());
        assertEquals("bob+work@example.com", reply.getStringExtra("emailAddress"));
        bob.onExit();
    }

    /**
     * The star makes bob a favourite at the stub and shows blue; the result (19) refreshes his row.
     * The menu hides share and edit for a colleague.
     */
    @Test
    @Config(instrumentedPackages = "fresh.sandbox.favourite")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void starMakesBobAFavouriteAndTheMenuHidesShareAndEdit() throws Exception {
        // Native graphics mode draws real pixels, so Bitmap.sameAs compares the star icons as
        // drawn rather than blank bitmaps.
        MainActivity main = mainScreen();
        UserProfileViewerActivityNew profile = profile(main, "Bob Baker");
        Menu menu = ((Toolbar) profile.findViewById(R.id.toolbar)).getMenu();
        // For a colleague the toolbar hides share, edit and delete, and the star starts with the
        // off icon.
        assertFalse(menu.findItem(R.id.action_share).isVisible());
        assertFalse(menu.findItem(R.id.action_edit).isVisible());
        assertFalse(menu.findItem(R.id.action_delete).isVisible());
        assertTrue(star(menu).sameAs(svg(R.raw.profile_star_off)));

        // The click replaces the menu's star icon, so star(menu) is read afresh after it rather
        // than kept from before.
        profile.findViewById(R.id.ivProfileFavorite).performClick();

        assertTrue(star(menu).sameAs(svg(R.raw.profile_star_blue)));
        assertFalse(star(menu).sameAs(svg(R.raw.profile_star_off)));
        assertEquals(MainActivity.ACTION_UPDATE_HOLDER, shadowOf(profile).getResultCode());
        // A second, separate sign-in as alice reads bob's favourite flag back from the server,
        // which shows the change was stored there and not only in the running app's connector.
        ClientConnector again = SignedInApplication.signIn("alice");
        SignedInApplication.waitFor("the stub keeps bob as alice's favourite", () -> again.getContact("bob") != null && again.getContact("bob").isFavorite());
        again.onExit();
    }

    /**
     * Intent of the most recent profile started through openProfile; tests read it so
     * receiveResult names the request being answered.
     */
    private static Intent lastProfile;

    /** The profile that a tap on the contact's row opens. */
    private static UserProfileViewerActivityNew profile(MainActivity main, String name) {
        lastProfile = openProfile(main, name);
        // The profile is built from the main screen's own intent, so its extras are exactly those
        // the main screen set.
        UserProfileViewerActivityNew profile = Robolectric.buildActivity(UserProfileViewerActivityNew.class, lastProfile).setup().get();
        idle();
        return profile;
    }

    /**
     * Returns bob's e-mail action view in the profile's detail list, matched by the address in its
     * tag, and fails the test with an AssertionError when no laid-out row carries that tag.
     */
    private static View emailRow(UserProfileViewerActivityNew profile) {
        RecyclerView details = profile.findViewById(R.id.detailList);
        // A RecyclerView creates its child rows only in a layout pass, so it is measured and laid
        // out by hand at 480 by 1600 pixels before its children are searched.
        details.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        details.layout(0, 0, 480, 1600);
        for (int i = 0; i < details.getChildCount(); i++) {
            View action = details.getChildAt(i).findViewById(R.id.ivAction);
            if (action != null && "bob+work@example.com".equals(action.getTag())) return action;
        }
        throw new AssertionError("no e-mail row");
    }

    /**
     * The cast throws ClassCastException if the favourite icon is not a BitmapDrawable; its bitmap
     * is what sameAs compares.
     */
    private static Bitmap star(Menu menu) {
        return ((BitmapDrawable) menu.findItem(R.id.action_favorite).getIcon()).getBitmap();
    }

    /**
     * Reference bitmap for a raw SVG resource, drawn through the application's image cache.
     */
    private static Bitmap svg(int raw) {
        return MobileApplication.getInstance().getImageCache().getSvgBitmap(raw, false);
    }

    /** alice's main screen on its contacts tab. */
    private static MainActivity mainScreen() throws InterruptedException {
        // setup() takes the activity through create, start and resume; the session layout must be
        // resumed before the contacts tab is tapped, and bob's row is awaited afterwards, so every
        // caller, carol's test included, needs bob listed.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SignedInApplication.alice();
        SignedInApplication.waitOnMain("the chats tab", () -> main.getSessionLayout() != null && main.getSessionLayout().isResumed());
        main.findViewById(R.id.tab_contacts_indicator).performClick();
        SignedInApplication.waitOnMain("the contacts", () -> row(main, "Bob Baker") != null);
        return main;
    }

    /** Taps the contact's row; the profile that the main screen starts for it. */
    private static Intent openProfile(MainActivity main, String name) {
        // idle lets the main screen start the profile before the started request is read.
        row(main, name).performClick();
        idle();
        // The next activity started for result must be the profile viewer under
        // PROFILE_SCROLLING_ACTIVITY, the request code whose result receiveResult later delivers.
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(UserProfileViewerActivityNew.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(MainActivity.PROFILE_SCROLLING_ACTIVITY, started.requestCode);
        return started.intent;
    }

    /**
     * Returns the contacts-list row whose shown name label equals name, or null when the contacts
     * layout does not exist yet or no row matches; the null lets waitOnMain keep polling until the
     * list fills, and ContactCallTest calls this too.
     */
    static View row(MainActivity main, String name) {
        if (main.getContactsLayout() == null) return null;
        RecyclerView list = main.getContactsLayout().getRecyclerView();
        // laid out on a screen tall enough for all its rows
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        for (int i = 0; i < list.getChildCount(); i++) {
            for (int id : new int[] {R.id.tvUserName, R.id.tvUserNameSingle}) {
                TextView label = list.getChildAt(i).findViewById(id);
                // A row may use either label, and isShown skips a label that is present but
                // hidden.
                if (label != null && label.isShown() && name.equals(label.getText().toString())) return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Runs the main-looper tasks already due, without advancing the clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
