package smile.ringotel.it.fragments.fragment_sessions.ringophone.groupsessions.newgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.addcontact.PRAddContactActivity;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.createsession.PRCreateSessionActivity;
import smile.ringotel.it.sessions.chat.RingotelChatActivity;

/**
 * alice creates a public channel from the chats tab's action panel: the create screen's bar opens
 * the new channel screen, where she gives name, description, picture and members; the channel
 * opens and bob, a member, has it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
public class NewPublicChannelTest {

    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void aChannelWithBobOpensAndBobHasIt() throws Exception {
        ClientConnector bob = SignedInApplication.signIn("bob");
        MainActivity main = mainScreen();
        PRNewPublicSessionActivity screen = newChannelScreen(main);

        ((EditText) screen.findViewById(R.id.etGroupName)).setText("Town News");
        ((EditText) screen.findViewById(R.id.etDescription)).setText("What happens in town");
        pickMembers(screen, "Bob Baker", "Carol Cooper");
        pickPicture(screen);
        screen.findViewById(R.id.tvSave).performClick();

        SignedInApplication.waitOnMain("the channel opened", () -> started(main) != null);
        SessionInfo channel = SignedInApplication.alice().getSessionInfo(started(main).getStringExtra("sessionId"));
        assertTrue(channel.isPublic());
        assertEquals("Town News", channel.getName());
        SignedInApplication.waitFor("the channel at bob's with its picture", () -> {
            SessionInfo s = bob.getSessionInfo(channel.getSessionId());
            return s != null && s.hasAvatar();
        });
        SessionInfo atBob = bob.getSessionInfo(channel.getSessionId());
        assertTrue(atBob.isPublic());
        assertEquals("Town News", atBob.getName());
        assertEquals("What happens in town", atBob.getDescription());
        SignedInApplication.waitOnMain("the screen closed", screen::isFinishing);
        bob.onExit();
    }

    /** Save without a name is refused: nothing is created and the screen stays. */
    @Test
    @Config(instrumentedPackages = "fresh.sandbox.noname")
    public void noNameIsRefused() throws Exception {
        MainActivity main = mainScreen();
        PRNewPublicSessionActivity screen = newChannelScreen(main);
        int before = SignedInApplication.alice().getSessions().size();
        ((EditText) screen.findViewById(R.id.etDescription)).setText("No name given");

        screen.findViewById(R.id.tvSave).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.group_warning1), shadowOf(dialog).getMessage().toString());
        assertFalse(screen.isFinishing());
        assertEquals(before, SignedInApplication.alice().getSessions().size());
    }

    private static MainActivity mainScreen() throws Exception {
        SignedInApplication.alice();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SignedInApplication.waitOnMain("the chats tab", () -> main.getSessionLayout() != null && main.getSessionLayout().isResumed());
        return main;
    }

    /** The action panel's channel button opens the create screen, whose bar opens the channel screen. */
    private static PRNewPublicSessionActivity newChannelScreen(MainActivity main) {
        main.findViewById(R.id.fabMain).performClick();
        main.findViewById(R.id.ivCreatePublicSession).performClick();
        Intent toCreate = shadowOf(main).getNextStartedActivity();
        assertEquals(PRCreateSessionActivity.class.getName(), toCreate.getComponent().getClassName());
        PRCreateSessionActivity create = Robolectric.buildActivity(PRCreateSessionActivity.class, toCreate).setup().get();
        assertEquals(create.getString(R.string.new_public_chat), ((TextView) create.findViewById(R.id.tvCreateSession)).getText().toString());
        create.findViewById(R.id.llCreateSession).performClick();
        Intent toChannel = shadowOf(create).getNextStartedActivity();
        assertEquals(PRNewPublicSessionActivity.class.getName(), toChannel.getComponent().getClassName());
        PRNewPublicSessionActivity screen = Robolectric.buildActivity(PRNewPublicSessionActivity.class, toChannel).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llDescription).getVisibility());
        return screen;
    }

    /** The add-contact button of a screen without members opens the picker; the names are ticked there. */
    private static void pickMembers(PRNewPublicSessionActivity screen, String... names) throws Exception {
        screen.findViewById(R.id.ivFavorite).performClick();
        ShadowActivity.IntentForResult toPicker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(PRAddContactActivity.class.getName(), toPicker.intent.getComponent().getClassName());
        PRAddContactActivity picker = Robolectric.buildActivity(PRAddContactActivity.class, toPicker.intent).setup().get();
        SignedInApplication.waitOnMain("the contacts to pick", () -> row(picker.findViewById(R.id.recyclerview), "Bob Baker") != null);
        for (String name : names) {
            row(picker.findViewById(R.id.recyclerview), name).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        picker.findViewById(R.id.tvSave).performClick();
        shadowOf(screen).receiveResult(toPicker.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(names.length + 1, screen.getItems().size());
    }

    /** The avatar opens the image chooser; the picked image comes back as the host hands it. */
    private static void pickPicture(PRNewPublicSessionActivity screen) throws Exception {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.findViewById(R.id.ivAvatar).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "town.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        assertNotNull(screen.ivProfileAvatar.getAvatarFile());
    }

    private static final List<Intent> seen = new ArrayList<>();

    /** The chat screen that the main screen started, if it has. */
    private static Intent started(MainActivity main) {
        for (Intent intent; (intent = shadowOf(main).getNextStartedActivity()) != null; ) seen.add(intent);
        for (Intent intent : seen)
            if (intent.getComponent() != null && RingotelChatActivity.class.getName().equals(intent.getComponent().getClassName())) return intent;
        return null;
    }

    /** The row of a list that shows the name, the list laid out on a screen tall enough for all. */
    private static View row(RecyclerView list, String name) {
        if (list == null) return null;
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.tvUserName);
            if (label != null && label.isShown() && name.equals(label.getText().toString())) return list.getChildAt(i);
        }
        return null;
    }
}
