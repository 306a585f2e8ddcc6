/*
 * Drives alice's chat with bob through its location feature in two Robolectric tests that share
 * one flow. bob's text creates the chat at alice, openChat shows it, and the chat's menu then
 * either starts the map screen or asks for the location permission. In the first test the
 * permission is granted beforehand and the shadow location manager reports a fixed GPS place. The
 * message the send button produces is then checked at bob and as a row in alice's chat that opens
 * a geo: intent when tapped. The second test answers the permission request by hand, first denied
 * and then granted, and presses send with no place known.
 */
package smile.ringotel.it.sessions.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.SupportMapFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import smile.android.api.location.googlemap.GoogleMapActivity;
import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.chatfragment.ChatMessagesPaneFragmentR;
import smile.ringotel.it.sessions.chat.chatfragment.holders.LocationViewHolder;
import smile.ringotel.it.sessions.chat.chatfragment.holders.ViewHolder;

/**
 * alice sends her place into her chat with bob: the chat's menu opens the map, the map takes the
 * device's location, and its send button sends it as a "geo:" message.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
public class ChatLocationTest {

    /**
     * Runs once after every test of the class; the server is stopped only if SignedInApplication
     * started one.
     */
    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void thePlaceOnTheMapReachesBobAndOpensAsGeoFromTheChat() throws Exception {
        // setup() takes MainActivity through create, start, resume and visible; openChat later
        // starts the chat screen from it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ClientConnector alice = SignedInApplication.alice();
        ClientConnector bob = SignedInApplication.signIn("bob");
        SessionInfo bobsChat = bob.getSession(bob.getContact("alice"));
        // alice has no chat with bob until a message from him reaches her, which the next wait
        // checks.
        bob.sendMessage("where are you?", bobsChat);
        SignedInApplication.waitFor("bob's chat at alice", () -> ChatSteps.chatWith(alice, "bob") != null);
        RingotelChatActivity chat = ChatSteps.openChat(main, ChatSteps.chatWith(alice, "bob").getSessionId());
        // Granting the permission up front lets the menu tap start the map straight away; the
        // second test shows the request path when the permission is missing.
        shadowOf(chat.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        // openMap only creates the map screen, so the GPS provider can be switched on before start
        // and resume run.
        ActivityController<GoogleMapActivity> opened = openMap(chat);
        GoogleMapActivity map = opened.get();
        assertTrue(map.getSupportFragmentManager().findFragmentById(R.id.flMap) instanceof SupportMapFragment);
        // the device's GPS is on and finds its place
        LocationManager locationManager = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The remaining lifecycle steps run now, after the provider is enabled.
        opened.start().postCreate(null).resume().visible();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.858370);
        here.setLongitude(2.294481);
        here.setTime(System.currentTimeMillis());
        // The shadow delivers this fix to listeners registered on the manager; idling the main
        // looper then runs whatever that posted.
        shadowOf(locationManager).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        // The label has six decimals: 48.858370 keeps the trailing zero that Double.toString of
        // the same latitude would drop ("48.85837").
        assertEquals("48.858370,2.294481", ((TextView) map.findViewById(R.id.tvMapLocation)).getText().toString());
        map.findViewById(R.id.btnSendLocation).performClick();
        // Sending finishes the map screen.
        assertTrue(map.isFinishing());

        // contains rather than equals, so text the app puts around the geo: part still passes.
        SignedInApplication.waitFor("the location at bob", () -> contents(bob.getSessionInfo(bobsChat.getSessionId())).contains("geo:48.858370,2.294481"));
        // alice's chat shows it as her location row beside bob's text, and a tap opens it as geo:
        LocationViewHolder[] row = new LocationViewHolder[1];
        SignedInApplication.waitOnMain("the location row", () -> (row[0] = locationRow(chat)) != null);
        assertTrue(row[0].isRightSide);
        assertTrue(ChatSteps.texts(chat).contains("where are you?"));
        while (shadowOf(chat).getNextStartedActivity() != null) ;
        // The started-intent queue was drained just above, so the intent read next is the one this
        // tap starts.
        row[0].mView.findViewById(R.id.tvMessage).performClick();
        Intent geo = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, geo.getAction());
        // startsWith leaves room for anything the app appends after the coordinates; the data
        // string doubles as the failure message.
        assertTrue(geo.getDataString(), geo.getDataString().startsWith("geo:48.858370,2.294481"));
    }

    /**
     * The distinct instrumentedPackages value gives this test a Robolectric sandbox of its own, so
     * static state from the first test does not carry over.
     */
    @Test
    @Config(instrumentedPackages = "fresh.sandbox.location.denied")
    public void noMapWithoutThePermissionAndNothingSentWithoutAPlace() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ClientConnector alice = SignedInApplication.alice();
        ClientConnector bob = SignedInApplication.signIn("bob");
        SessionInfo bobsChat = bob.getSession(bob.getContact("alice"));
        bob.sendMessage("where are you?", bobsChat);
        SignedInApplication.waitFor("bob's chat at alice", () -> ChatSteps.chatWith(alice, "bob") != null);
        RingotelChatActivity chat = ChatSteps.openChat(main, ChatSteps.chatWith(alice, "bob").getSessionId());

        // denied at the prompt: no map
        while (shadowOf(chat).getNextStartedActivity() != null) ;
        // Without the permission, the tap asks for it instead of starting the map.
        tapLocation(chat);
        ShadowActivity.PermissionsRequest asked = shadowOf(chat).getLastRequestedPermission();
        // Only fine location is requested.
        assertEquals(List.of(Manifest.permission.ACCESS_FINE_LOCATION), List.of(asked.requestedPermissions));
        shadowOf(chat).getNextStartedActivity(); // the system's permission prompt
        // Calling the result handler directly acts as the user's denial at the prompt.
        chat.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull("no map when denied", shadowOf(chat).getNextStartedActivity());

        // granted at the prompt, the map opens; with no place known, send sends nothing
        shadowOf(chat.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The same request code is answered again, now granted, after the app's permission is also
        // granted so any later check agrees.
        chat.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent started = shadowOf(chat).getNextStartedActivity();
        assertEquals(GoogleMapActivity.class.getName(), started.getComponent().getClassName());
        // No location is ever simulated here, so the map has no place when send is pressed.
        GoogleMapActivity map = Robolectric.buildActivity(GoogleMapActivity.class, started).setup().get();
        map.findViewById(R.id.btnSendLocation).performClick();
        assertEquals(map.getString(R.string.map_no_location), ShadowToast.getTextOfLatestToast());
        // With no place, the screen stays open and only the toast answers.
        assertFalse(map.isFinishing());
        // bob's next text is the chat's second message: no location went before it
        bob.sendMessage("still there?", bobsChat);
        SignedInApplication.waitFor("bob's second text at alice", () -> contents(chat.getSessionInfo()).contains("still there?"));
        // The exact list shows nothing was sent between bob's two texts, where a sent location
        // would otherwise sit.
        assertEquals(List.of("where are you?", "still there?"), contents(chat.getSessionInfo()));
    }

    // ---- the user's steps

    private static void tapLocation(RingotelChatActivity chat) {
        // The menu button opens the chat's menu; its location item is clicked after it.
        chat.findViewById(R.id.ibChatMenu).performClick();
        chat.findViewById(R.id.ibLocationAttachment).performClick();
    }

    /** The location item of the chat's menu; the map screen it starts for this chat, created. */
    private static ActivityController<GoogleMapActivity> openMap(RingotelChatActivity chat) {
        tapLocation(chat);
        Intent started = shadowOf(chat).getNextStartedActivity();
        assertEquals(GoogleMapActivity.class.getName(), started.getComponent().getClassName());
        // The map is started for this chat: the intent carries the chat's session id under the key
        // sessionId.
        assertEquals(chat.getSessionInfo().getSessionId(), started.getStringExtra("sessionId"));
        // Only create() runs here; callers drive the rest of the lifecycle.
        return Robolectric.buildActivity(GoogleMapActivity.class, started).create();
    }

    private static LocationViewHolder locationRow(RingotelChatActivity chat) {
        // The messages pane is found by its fragment tag; while the pane or its list is missing,
        // the method returns null, which keeps the caller's wait going.
        ChatMessagesPaneFragmentR pane = (ChatMessagesPaneFragmentR) chat.getSupportFragmentManager().findFragmentByTag("chatMessages");
        RecyclerView list = pane == null ? null : pane.getRecyclerView();
        // Only attached children are scanned, so a location row that is not laid out in the list
        // is not found.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            // Hidden holders are skipped; the first visible LocationViewHolder is returned.
            if (holder instanceof LocationViewHolder && ((ViewHolder) holder).mView.getVisibility() == View.VISIBLE) return (LocationViewHolder) holder;
        }
        return null;
    }

    private static List<String> contents(SessionInfo session) {
        List<String> contents = new ArrayList<>();
        // The loop walks a copy of the session's messages, not the live list.
        for (MessageInfo m : new ArrayList<MessageInfo>(session.getMessages())) contents.add(m.getContent());
        return contents;
    }
}
