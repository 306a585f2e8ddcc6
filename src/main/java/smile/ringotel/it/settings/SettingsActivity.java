/*
 * Hosts the app's settings screens, showing one of five fragments at a time in content_body,
 * picked at start from the "mode" intent extra and then by list callbacks. setFragment and
 * onEditEmailSettings both record currentFragment, which the home icon, Back and Done then read.
 * Home and Back step from email edit to the mailbox list and from PBX to general settings, and
 * close the activity elsewhere; Done saves the shown fragment first. Permission results are copied
 * into client connector properties, and while resumed a receiver keeps the connection-lost banner
 * in step with the client's state.
 */
package smile.ringotel.it.settings;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import java.util.HashMap;
import java.util.Map;

import smile.android.api.activity.PermissionExtRequestCallback;
import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.IntentConstants;
import smile.android.api.contactbook.ContactBookPhones;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.notification.NotificationHelper;
import smile.android.api.util.files.FileLocation;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.settings.connections.ConnectionsFragment;
import smile.ringotel.it.settings.emails.EmailEditFragment;
import smile.ringotel.it.settings.emails.EmailListFragment;
import smile.ringotel.it.settings.headers.HeadesFragment;
import smile.ringotel.it.settings.pbx.PbxSettingsFragment;
import smile.ringotel.it.settings.settings.SettingsFragment;

public class SettingsActivity extends PermissionRequestActivity implements View.OnClickListener, HeadesFragment.OnListFragmentInteractionListener,
        EmailListFragment.OnListFragmentInteractionListener, EmailEditFragment.OnFragmentInteractionListener, PermissionExtRequestCallback {


    /**
     * Used both as the activity request code handled in onActivityResult and as the permission
     * request code sent by checkPhonePrivilegesPermission.
     */
    public static final int PHONE_ACCOUNT_ENABLE = 1101;

    /**
     * Screen ids passed to setFragment; onListFragmentInteraction adds one to a list index, so the
     * numeric order of these values matters.
     */
    public static final int LOGIN_SETTING = 0;
    private final int SETTINGS_FRAGMENT = 1;
    public static final int PBX_SETTING_FRAGMENT = 2;
    public static final int EMAILS_FRAGMENT = 3;
    private final int EMAIL_EDIT_FRAGMENT = 4;

    private MyImageView ivDone;

    /**
     * Id of the screen now shown, which onClick and onBackPressed read to decide between saving,
     * stepping back and finishing.
     */
    private int currentFragment;
    private SettingsFragment settingsFragment;

    private ConnectionsFragment connectionsFragment;

    private EmailListFragment emailListFragment;

    private EmailEditFragment emailEditFragment;
    private PbxSettingsFragment pbxSettingsFragment;

    /**
     * Rebuilt on each onResume and unregistered in onPause, so it only receives broadcasts while
     * the activity is in the foreground.
     */
    private StateBroadcastReceiver stateBroadcastReceiver;
    private TextView tvConnectionLost;
    /**
     * Contact book dialog; once set it is never cleared here, so loadContactBookDialog builds and
     * shows it at most once per activity instance.
     */
    private AlertDialog ad;
    /**
     * Kept in a field so the positive button's listener can dismiss the dialog after asking for
     * the permission.
     */
    private AlertDialog permissionAlert;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_activity);

        // Without an intent or a "mode" extra the general settings screen (1) opens.
        int mode = SETTINGS_FRAGMENT;
        Intent intent = getIntent();
        if (intent != null) {
            mode = getIntent().getIntExtra("mode", SETTINGS_FRAGMENT);
        }

        ImageCache imageCache = MobileApplication.getImageCache();

        MyImageView ivHome = findViewById(R.id.ivProfileHome);


        Bitmap bmpHome = imageCache.getSvgBitmap(ClientSingleton.IS_DARK_THEME ? R.raw.nav_back_night : R.raw.nav_back);
        ivHome.setImageBitmap(bmpHome);
        ivHome.setOnClickListener(this);

        ivDone = findViewById(R.id.ivProfileDone);

        Bitmap bmpDone = imageCache.getSvgBitmap(ClientSingleton.IS_DARK_THEME ? R.raw.nav_done_night : R.raw.nav_done);
        ivDone.setImageBitmap(bmpDone);
        ivDone.setOnClickListener(this);

        tvConnectionLost = findViewById(R.id.tvConnectionLost);

        // The banner is never shown on the login screen; otherwise it shows when there is no
        // connector yet, and with a connector only when the user state is 0.
        if (mode == LOGIN_SETTING) {
            tvConnectionLost.setVisibility(View.GONE);
        } else {
            if (ClientSingleton.getClassSingleton().getClientConnector() == null) {
                tvConnectionLost.setVisibility(View.VISIBLE);
            } else {
                // user state 0 means offline
                tvConnectionLost.setVisibility(ClientSingleton.getClassSingleton().getClientConnector().getUserState() == 0 ? View.VISIBLE : View.GONE);
            }
        }
        // Runs after ivDone is found, because setFragment sets that view's visibility.
        setFragment(mode);

        // The status bar colour set below only takes effect once the window draws system bar
        // backgrounds, so the flag is set first.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setStatusBarColor(getResources().getColor(MainActivity.statusBarColor));
        }
    }

    @Override
    public void onResume() {
        // Registered before super.onResume so state broadcasts are caught as soon as the screen
        // resumes.
        initReceiver();
        super.onResume();
    }

    @Override
    public void onPause() {
        // Unregistering matches the registration in onResume; a new receiver is made on the next
        // resume.
        if (stateBroadcastReceiver != null)
            unregisterReceiver(stateBroadcastReceiver);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Swaps the fragment for the given id into content_body and sets the title, reusing the
     * fragment instance already cached in its field. An id outside the five cases still updates
     * currentFragment and the Done icon but commits an empty transaction.
     */
    public void setFragment(int fragmentId) {
        currentFragment = fragmentId;
        // Done is shown here only on the login and PBX screens (onEditEmailSettings shows it for a mailbox).
        ivDone.setVisibility((fragmentId == LOGIN_SETTING || fragmentId == PBX_SETTING_FRAGMENT ) ? View.VISIBLE : View.GONE);

        // A single replace per call, so only one settings fragment is ever attached to
        // content_body at a time.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        switch (currentFragment) {
            case LOGIN_SETTING:
                if (connectionsFragment == null)
                    connectionsFragment = ConnectionsFragment.newInstance();
                transaction.replace(R.id.content_body, connectionsFragment);
                ((TextView) findViewById(R.id.tvTitle)).setText(getString(R.string.title_properties_full));
                break;
            case SETTINGS_FRAGMENT:
                if (settingsFragment == null)
                    settingsFragment = SettingsFragment.newInstance();
                transaction.replace(R.id.content_body, settingsFragment);
                ((TextView) findViewById(R.id.tvTitle)).setText(getString(R.string.menu_preferences));
                break;

            case EMAILS_FRAGMENT:
                if (emailListFragment == null)
                    emailListFragment = EmailListFragment.newInstance();
                transaction.replace(R.id.content_body, emailListFragment);
                ((TextView) findViewById(R.id.tvTitle)).setText(getString(R.string.email_title));

                break;
            case EMAIL_EDIT_FRAGMENT:
                if (emailEditFragment == null)
                    emailEditFragment = EmailEditFragment.newInstance();
                transaction.replace(R.id.content_body, emailEditFragment);
                ((TextView) findViewById(R.id.tvTitle)).setText(getString(R.string.email_title));
                break;
            case PBX_SETTING_FRAGMENT:
                if (pbxSettingsFragment == null)
                    pbxSettingsFragment = PbxSettingsFragment.newInstance();
                transaction.replace(R.id.content_body, pbxSettingsFragment);
                ((TextView) findViewById(R.id.tvTitle)).setText(getString(R.string.pbx_properties));
                break;
        }
        // Allowing state loss lets the switch run even after the activity has saved its state,
        // such as from a posted runnable; the change may then be lost if the activity is
        // recreated.
        transaction.commitAllowingStateLoss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Only tells the settings fragment to recheck the phone account if that fragment has
            // already been created by setFragment.
            case PHONE_ACCOUNT_ENABLE:
                if (settingsFragment != null)
                    settingsFragment.checkedPhoneAccount();
                break;
        }
    }

    /**
     * The list passes a zero-based index and one is added to get a screen id: index 0 opens
     * SETTINGS_FRAGMENT (1), index 2 opens EMAILS_FRAGMENT (3).
     */
    @Override
    public void onListFragmentInteraction(int mode) {
        mode++;
        setFragment(mode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Entries start at PERMISSION_GRANTED. They are then overwritten by the results actually
        // returned.
        Map<String, Integer> perms = new HashMap<String, Integer>();
        // Initial
        perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
        // Every entry starts as granted, so a permission that was not part of this request reads
        // as granted.
        perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
        perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
        perms.put(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
        perms.put(Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED);
        perms.put(Manifest.permission.BLUETOOTH, PackageManager.PERMISSION_GRANTED);
        perms.put(Manifest.permission.BLUETOOTH_ADMIN, PackageManager.PERMISSION_GRANTED);

        // Fill with results
        for (int i = 0; i < permissions.length; i++)
            perms.put(permissions[i], grantResults[i]);

        // The merged map holds the default entries plus every permission returned by this request.
        Log.e("Permissions : ", "perms=" + perms);
        switch (requestCode) {
            // A grant clears the "nolocalcopy" property and creates the app directories; a denial
            // sets the property, so files are not copied locally. Connector failures are only
            // printed, and the directories are created even if setProperty throws.
            case REQUEST_WRITE_EXTERNAL_STORAGE:
                // Check for WRITE_EXTERNAL_STORAGE
                if (grantResults.length > 0 && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) != null) {
                    if (perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        try {
                            ClientSingleton.getClassSingleton().getClientConnector().setProperty("nolocalcopy", false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        FileLocation.createDirs();
                    } else {
                        try {
                            ClientSingleton.getClassSingleton().getClientConnector().setProperty("nolocalcopy", true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            // Despite the request code, this branch asks the system for the current READ_CONTACTS
            // state and stores it in the "keyReadContacts" property, ignoring connector errors.
            case PHONE_ACCOUNT_ENABLE:
                // Check for READ_CONTACTS
                if (grantResults.length > 0 && perms.get(Manifest.permission.READ_CONTACTS) != null) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                        try {
                            ClientSingleton.getClassSingleton().getClientConnector().setProperty("keyReadContacts", true);
                        } catch (Exception ignore) {
                        }
                        // Logs only the first entry of the returned permissions and results.
                        Log.v("Permissions : ", "Permission: " + permissions[0]
                                + "was " + grantResults[0]);
                    } else
                        try {
                            ClientSingleton.getClassSingleton().getClientConnector().setProperty("keyReadContacts", false);
                        } catch (Exception ignore) {
                        }
                }
                break;
        }
    }

    /**
     * Returns false when it has just asked for CALL_PRIVILEGED, with the answer arriving in
     * onRequestPermissionsResult under PHONE_ACCOUNT_ENABLE. Below Android M permissions are
     * granted at install, so it returns true there.
     */
    public boolean checkPhonePrivilegesPermission() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PRIVILEGED) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PRIVILEGED}, PHONE_ACCOUNT_ENABLE);
                return false;
            }

        }
        return true;
    }

    /**
     * When checkContactBookPermission reports no access, the contact dialog is shown and false is
     * returned, so the caller must not load contacts yet.
     */
    public boolean checkCBPermission() {
        if (!checkContactBookPermission()) {
            loadContactBookDialog();
            return false;
        }
        return true;
    }

    /**
     * Does nothing when write access is already granted; otherwise shows an explanation whose Yes
     * button asks for the permission with request code 1100. The dialog can be cancelled, in which
     * case no request is made.
     */
    public void checkWriteExternalPermission() {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setTitle("Permission necessary");
            builder.setMessage(getString(R.string.external_storage_permission));
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(SettingsActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            1100);
                    permissionAlert.dismiss();
                }
            });

            permissionAlert = builder.create();
            permissionAlert.show();
        }
    }


    /**
     * Closes the activity with RESULT_OK after 100 ms, on the looper of the calling thread, so the
     * caller can react to the theme change.
     */
    public void switchThreme() {
        new Handler().postDelayed(() -> {
            setResult(Activity.RESULT_OK);
            finish();
        }, 100);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivProfileHome:
                if (ClientSettings.getBoolean("newInstall", true)) {

                }
                // Same stepping as onBackPressed: nested screens go back to their parent, and any
                // other screen closes the activity.
                if (currentFragment == EMAIL_EDIT_FRAGMENT)
                    setFragment(EMAILS_FRAGMENT);
                else if (currentFragment == PBX_SETTING_FRAGMENT)
                    setFragment(SETTINGS_FRAGMENT);
                else finish();
                break;
            case R.id.ivProfileDone:
                // save's result decides whether RESULT_OK is set; the close is delayed by 100 ms.
                // If save throws, the error is printed and the activity stays open.
                if (currentFragment == SETTINGS_FRAGMENT) {
                    try {
                        boolean result = settingsFragment.save();
                        new Handler().postDelayed(() -> {
                            if (result)
                                setResult(Activity.RESULT_OK);
                            finish();
                        }, 100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (currentFragment == PBX_SETTING_FRAGMENT) {
                    pbxSettingsFragment.save();
                    new Handler().postDelayed(() -> {
                        finish();
                    }, 100);
                } else if (currentFragment == LOGIN_SETTING) {
                    connectionsFragment.save();
                    new Handler().postDelayed(() -> {
                        finish();
                    }, 100);
                } else if (currentFragment == EMAIL_EDIT_FRAGMENT && emailEditFragment.save()) {
                    setFragment(EMAILS_FRAGMENT);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (ClientSettings.getBoolean("newInstall", true)) {
        }
        // Only the email editor and PBX screens have a parent here; on every other screen the
        // default Back handling closes the activity.
        if (currentFragment == EMAIL_EDIT_FRAGMENT)
            setFragment(EMAILS_FRAGMENT);
        else if (currentFragment == PBX_SETTING_FRAGMENT)
            setFragment(SETTINGS_FRAGMENT);
        else
            super.onBackPressed();
    }

    @Override
    public void loadContactBook() {
        try {
            ContactBookPhones.uploadContactPhonesBook(SettingsActivity.this, false);
            ClientSingleton.getClassSingleton().initContactObserver();
            ClientSettings.setParameter("keyCallContacts", true);
        } catch (Exception ignore) {
        }
    }

    private void loadContactBookDialog() {
        if (ad != null)
            return;

        ad = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(getString(R.string.app_name))
                .setMessage(R.string.read_contacts_permission)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.read_contacts_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Loads contacts at once only if the permission check passes; the "no"
                        // button only closes the dialog.
                        if (SettingsActivity.this.checkLoadContactBookPermission()) {
                            loadContactBook();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.read_contacts_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create();
        // The dialog's buttons only exist once it is shown, so the negative button is restyled in
        // this listener rather than before show.
        ad.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button negativeButton = ad.getButton(AlertDialog.BUTTON_NEGATIVE);
                LinearLayout.LayoutParams negativeLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The margin size is looked up by resource name and applied to both sides of the
                // negative button.
                int resId = ClientApplication.getResourceIdByName("dimen", "alertdialog_margin");
                int params = ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(resId);
                negativeLayoutParams.setMargins(params, 0, params, 0);
                negativeButton.setLayoutParams(negativeLayoutParams);
                negativeButton.setTextColor(ContextCompat.getColor(SettingsActivity.this, R.color.item_title));
            }
        });
        ad.show();
    }


    /**
     * Opens the mailbox editor directly instead of through setFragment, which would hide Done for
     * this screen.
     */
    @Override
    public void onEditEmailSettings(final Map emailSettings) {
        currentFragment = EMAIL_EDIT_FRAGMENT;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (emailEditFragment == null)
            emailEditFragment = EmailEditFragment.newInstance();
        transaction.replace(R.id.content_body, emailEditFragment);
        ((TextView) findViewById(R.id.tvTitle)).setText(getString(R.string.email_title));
        ivDone.setVisibility(View.VISIBLE);
        // A plain commit runs asynchronously; the 300 ms delay below hands the settings to the
        // fragment after the transaction has had time to run.
        transaction.commit();

        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Applied to the cached fragment instance, the same one just placed in
                // content_body.
                emailEditFragment.setEmailSettings(emailSettings);
            }
        }, 300);
    }

    /**
     * Deletes the mailbox on a worker thread and then returns to the mailbox list. The Handler is
     * made on the calling thread, so the fragment switch runs back on that thread.
     */
    @Override
    public void onEmailDelete(final String address) {
        Log.e(getClass().getSimpleName(), "onEmailDelete address=" + address);
        Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    ClientSingleton.getClassSingleton().getClientConnector().deleteEmailChannel(address);
                    handler.post(new Runnable() {
                        public void run() {
                            setFragment(EMAILS_FRAGMENT);
                        }
                    });
                    // Refreshes the app's mailbox map after the list switch is posted; an
                    // exception from the delete skips both the switch and the refresh.
                    MobileApplication.setEmailAddressesMap();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    @Override
    public void addExternalContact() {

    }

    @Override
    public void makeExternalCall() {

    }


    /**
     * Listens for client state changes and for device idle-mode changes.
     */
    private void initReceiver() {
        IntentFilter filter = new IntentFilter(IntentConstants.CLIENT_STATE_CHANGED);
        filter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);

        stateBroadcastReceiver = new StateBroadcastReceiver();
        registerReceiver(stateBroadcastReceiver, filter);
    }

    class StateBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e(getClass().getSimpleName(), "onReceive action=" + action);
            // A new state 0 shows the banner and any other value hides it; nothing changes when
            // the connector returns no user info.
            if (IntentConstants.CLIENT_STATE_CHANGED.equals(action)) {
                ClientConnector clientConnector = ClientSingleton.getClassSingleton().getClientConnector();
                ContactInfo contactInfo = clientConnector.getUserInfo(false);
                if (contactInfo != null) {
                    // state 0 means offline
                    tvConnectionLost.setVisibility(contactInfo.getState() == 0 ? View.VISIBLE : View.GONE);
                }
            } else {
                // Each idle-mode change starts the battery optimization whitelisting screen built
                // by NotificationHelper, asking that the app be exempt from Doze.
                if (PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED.equals(action)) {
                    boolean disableDoze = true;
                    Intent noDozeIntent = NotificationHelper.prepareIntentForWhiteListingOfBatteryOptimization(disableDoze);
                    startActivity(noDozeIntent);
                }
            }
        }
    }
}
