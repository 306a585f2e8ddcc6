/*
 * Checks the general switches on the settings screen. openSettingsFromMenu taps through the menu
 * tab and returns the request the main screen started for a result, and the test builds that into
 * a SettingsActivity. A flipped switch writes at once to where the app reads it (ClientSettings,
 * alice's client properties or ClientSingleton), and a reopened screen shows those values. The
 * external-copy switch goes through a confirm dialog and a storage permission request, whose
 * answer the test delivers by hand. A third test checks the folder check that this switch depends
 * on.
 */
package smile.ringotel.it.settings.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import smile.android.api.audio.utils.VoiceUtils;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.SignedInApplication;
import smile.android.api.util.files.FileLocation;
import smile.cti.client.ClientConnector;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.R;
import smile.ringotel.it.settings.SettingsActivity;

/**
 * Alice opens the settings from the menu tab and flips the general switches: each is stored where
 * the app reads it and shows so when the settings open again; a denied storage permission turns
 * local copies off, an allowed one on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
public class GeneralSettingsTest {

    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void switchesFlippedInTheSettingsAreStoredAndShownOnReopening() throws Exception {
        MainActivity main = SignedInApplication.mainScreen();
        ClientConnector alice = SignedInApplication.alice();
        ShadowActivity.IntentForResult toSettings = openSettingsFromMenu(main);
        // The settings is started for a result, with the main screen's SETTING_ACTIVITY_REQUEST
        // code.
        assertEquals(MainActivity.SETTING_ACTIVITY_REQUEST, toSettings.requestCode);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, toSettings.intent).setup().get();
        SignedInApplication.waitOnMain("the general settings", () -> settings.findViewById(R.id.swVoice) != null);

        SwitchCompat voice = settings.findViewById(R.id.swVoice);
        SwitchCompat loadMedia = settings.findViewById(R.id.swLoadMedia);
        SwitchCompat showAll = settings.findViewById(R.id.swShowAllChats);
        // Defaults for a fresh sign-in: caller announcement off, media autoload on, show-all-chats
        // off.
        assertFalse(voice.isChecked());
        assertTrue(loadMedia.isChecked());
        assertFalse(showAll.isChecked());
        String version = ((TextView) settings.findViewById(R.id.tvVersion)).getText().toString();
        // The version label is the settings_log_l0 string, a space and the installed package's
        // versionName.
        assertEquals(settings.getString(R.string.settings_log_l0) + " "
                + settings.getPackageManager().getPackageInfo(settings.getPackageName(), 0).versionName, version);

        voice.performClick();
        loadMedia.performClick();
        showAll.performClick();
        // Each switch is stored on click, before the screen closes: the announcement in
        // ClientSettings, autoload both as alice's property and in ClientSingleton, show-all in
        // ClientSingleton.
        assertTrue(ClientSettings.getBoolean(VoiceUtils.VOICE_ANNOUNCE_CALLER_NUMBER, false));
        assertEquals(Boolean.FALSE, alice.getProperty("autoloadmedia"));
        assertFalse(ClientSingleton.getClassSingleton().getBooleanProperty("autoloadmedia"));
        assertTrue(ClientSingleton.getClassSingleton().getBooleanProperty(Constants.SHOW_ALL_CHATS));

        // Home finishes the settings without any Done step, so nothing else has to save the
        // switches.
        settings.findViewById(R.id.ivProfileHome).performClick();
        assertTrue(settings.isFinishing());

        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class, openSettingsFromMenu(main).intent).setup().get();
        SignedInApplication.waitOnMain("the settings again", () -> again.findViewById(R.id.swVoice) != null);
        // The reopened screen shows each switch as it was stored.
        assertTrue(((SwitchCompat) again.findViewById(R.id.swVoice)).isChecked());
        assertFalse(((SwitchCompat) again.findViewById(R.id.swLoadMedia)).isChecked());
        assertTrue(((SwitchCompat) again.findViewById(R.id.swShowAllChats)).isChecked());
    }

    @Test
    @Config(instrumentedPackages = "fresh.sandbox")
    public void externalCopiesTurnLocalCopiesOffWhenDeniedAndOnWhenAllowed() throws Exception {
        MainActivity main = SignedInApplication.mainScreen();
        ClientConnector alice = SignedInApplication.alice();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, openSettingsFromMenu(main).intent).setup().get();
        SignedInApplication.waitOnMain("the general settings", () -> settings.findViewById(R.id.swSaveCopyExternal) != null);
        SwitchCompat external = settings.findViewById(R.id.swSaveCopyExternal);
        assertFalse(external.isChecked());

        // Turning the switch on first asks in a dialog; only after confirming is the permission
        // requested.
        external.performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs pending main-looper work, so a request made after the confirm is recorded before it
        // is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
        // Request code 1100 for WRITE_EXTERNAL_STORAGE; the same code and permissions are passed
        // back in both answers below.
        assertEquals(1100, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        // the host's answer: the user denies
        settings.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // Denied: nolocalcopy becomes TRUE, so local copies are off.
        assertEquals(Boolean.TRUE, alice.getProperty("nolocalcopy"));

        // asked again, the user allows: local copies on, their folders made
        settings.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Granted: nolocalcopy is FALSE, the screen stays open and the images folder exists.
        assertEquals(Boolean.FALSE, alice.getProperty("nolocalcopy"));
        assertFalse(settings.isFinishing());
        assertTrue(FileLocation.getImagesStoreDirectory().isDirectory());

        // allowed, then switched off: kept, so the settings open again with it off
        shadowOf(settings.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        external.performClick();
        // SHARE_TO_EXTERNAL_STORE is a static flag; it is polled until false, the sign that
        // switching off took effect.
        SignedInApplication.waitOnMain("the choice kept", () -> !smile.android.api.mainclasses.ClientApplication.SHARE_TO_EXTERNAL_STORE);
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class, openSettingsFromMenu(main).intent).setup().get();
        SignedInApplication.waitOnMain("the settings again", () -> again.findViewById(R.id.swSaveCopyExternal) != null);
        assertFalse(((SwitchCompat) again.findViewById(R.id.swSaveCopyExternal)).isChecked());
    }

    /** The folder check that the storage switch relies on fails while the documents folder is missing. */
    @Test
    public void theFolderCheckFailsWithoutTheDocumentsFolder() throws Exception {
        SignedInApplication.alice();
        FileLocation.createDirs();
        // createDirs makes the folders, so the check passes before one of them is removed.
        assertTrue(FileLocation.checkDirectories());
        // File.delete removes a directory only when it is empty, so this also asserts that the
        // documents folder starts out empty.
        assertTrue(FileLocation.getDocumentsStoreDirectory().delete());
        assertFalse(FileLocation.checkDirectories());
    }

    private static ShadowActivity.IntentForResult openSettingsFromMenu(MainActivity main) throws InterruptedException {
        main.findViewById(R.id.tab_menu_indicator).performClick();
        SignedInApplication.waitOnMain("the menu tab", () -> main.getMenuDraiwerLayout() != null && main.getMenuDraiwerLayout().isResumed());
        main.getMenuDraiwerLayout().getView().findViewById(R.id.llMenuSettings).performClick();
        // Reads the next activity started for a result; the class check fails the test if the menu
        // started anything other than the settings.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), started.intent.getComponent().getClassName());
        return started;
    }
}
