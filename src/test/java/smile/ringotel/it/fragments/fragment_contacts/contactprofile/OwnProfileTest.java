package smile.ringotel.it.fragments.fragment_contacts.contactprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer.RingoContactProfileEditorActivity;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer.RingoContactProfileViewerActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
public class OwnProfileTest {

    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void editOwnProfile() throws Exception {
        ClientConnector alice = SignedInApplication.alice();
        ClientConnector bob = SignedInApplication.signIn("bob");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.findViewById(R.id.tab_menu_indicator).performClick();
        idle();
        main.findViewById(R.id.llMenuProfile).performClick();
        Intent toViewer = shadowOf(main).getNextStartedActivity();
        assertEquals(RingoContactProfileViewerActivity.class.getName(), toViewer.getComponent().getClassName());
        RingoContactProfileViewerActivity viewer = Robolectric.buildActivity(RingoContactProfileViewerActivity.class, toViewer).setup().get();
        idle();
        assertEquals(viewer.getString(R.string.my_profile), ((TextView) viewer.findViewById(R.id.tvTitle)).getText().toString());

        shadowOf(viewer).clickMenuItem(R.id.action_edit);
        Intent toEditor = shadowOf(viewer).getNextStartedActivity();
        RingoContactProfileEditorActivity editor = Robolectric.buildActivity(RingoContactProfileEditorActivity.class, toEditor).setup().get();
        idle();
        ((EditText) editor.findViewById(R.id.etDisplayName)).setText("Alice Smith");
        ((EditText) editor.findViewById(R.id.etTags)).setText("#sales #vip");
        editor.findViewById(R.id.llAddDetails).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvMenuAddMobile).performClick();
        idle();
        LinearLayout row = (LinearLayout) ((LinearLayout) editor.findViewById(R.id.llContacts)).getChildAt(0);
        EditText value = findEdit(row);
        value.setText("+15550001");
        editor.findViewById(R.id.tvSave).performClick();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        shadowOf(viewer).receiveResult(toEditor, Activity.RESULT_OK, null);
        idle();
        assertEquals("Alice Smith", ((TextView) viewer.findViewById(R.id.tvUserName)).getText().toString());
        SignedInApplication.waitFor("bob sees the new name", () -> "Alice Smith".equals(bob.getContact("alice").getName()));
        assertEquals("+15550001", bob.getContact("alice").getUserDetail("Mobile").toString());
        bob.onExit();
    }

    private static EditText findEdit(android.view.View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = findEdit(g.getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
