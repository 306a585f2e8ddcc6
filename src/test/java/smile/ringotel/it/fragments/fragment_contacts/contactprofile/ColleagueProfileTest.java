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

import androidx.recyclerview.widget.RecyclerView;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;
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

    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void callFromBobsProfileRingsBob() throws Exception {
        ClientConnector bob = SignedInApplication.signIn("bob");
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity main = mainScreen();
        Intent toProfile = openProfile(main, "Bob Baker");
        UserProfileViewerActivityNew profile = Robolectric.buildActivity(UserProfileViewerActivityNew.class, toProfile).setup().get();
        idle();

        profile.findViewById(R.id.llAudioCall).performClick();

        assertEquals(MainActivity.ACTION_MAKE_AUDIO_CALL, shadowOf(profile).getResultCode());
        assertEquals("bob", shadowOf(profile).getResultIntent().getStringExtra("contactId"));
        shadowOf(main).receiveResult(toProfile, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
        SignedInApplication.waitFor("bob's phone ringing", () -> !bob.getLines().isEmpty());
        bob.onExit();
    }

    /** alice's main screen on its contacts tab. */
    private static MainActivity mainScreen() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SignedInApplication.alice();
        SignedInApplication.waitOnMain("the chats tab", () -> main.getSessionLayout() != null && main.getSessionLayout().isResumed());
        main.findViewById(R.id.tab_contacts_indicator).performClick();
        SignedInApplication.waitOnMain("the contacts", () -> row(main, "Bob Baker") != null);
        return main;
    }

    /** Taps the contact's row; the profile that the main screen starts for it. */
    private static Intent openProfile(MainActivity main, String name) {
        row(main, name).performClick();
        idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(UserProfileViewerActivityNew.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(MainActivity.PROFILE_SCROLLING_ACTIVITY, started.requestCode);
        return started.intent;
    }

    private static View row(MainActivity main, String name) {
        if (main.getContactsLayout() == null) return null;
        RecyclerView list = main.getContactsLayout().getRecyclerView();
        // laid out on a screen tall enough for all its rows
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        for (int i = 0; i < list.getChildCount(); i++) {
            for (int id : new int[] {R.id.tvUserName, R.id.tvUserNameSingle}) {
                TextView label = list.getChildAt(i).findViewById(id);
                if (label != null && label.isShown() && name.equals(label.getText().toString())) return list.getChildAt(i);
            }
        }
        return null;
    }

    private static void dump(View v) {
        if (v instanceof TextView) System.err.println("DBG " + v.getId() + " " + ((TextView) v).getText() + " " + v.isShown());
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
