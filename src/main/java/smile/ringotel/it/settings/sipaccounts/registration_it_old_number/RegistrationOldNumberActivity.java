/*
 * Hosts the flow for registering an existing phone number with a SIP provider, where the provider
 * is passed in through the launching intent. The user first types a number into an entry fragment;
 * after phone permissions are checked, the activity swaps in a code fragment and sends the
 * provider id and number to the client connector on a background task. A verification code can
 * arrive in three ways: a broadcast, a value stored in ClientSettings and read on resume, or the
 * user's own entry. That code is submitted through the same task. The server's reply decides
 * whether to show an error, show a message that closes the screen, or close at once.
 */
package smile.ringotel.it.settings.sipaccounts.registration_it_old_number;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import smile.android.api.client.ClientSettings;
import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.settings.sipaccounts.fragments.classes.ProviderHeader;
import smile.ringotel.it.settings.sipaccounts.registration_it_old_number.fragments.EnterOldNumberFragment;
import smile.ringotel.it.registration.itphone.fragments.Register1Fragment;

public class RegistrationOldNumberActivity extends AppCompatActivity
        implements EnterOldNumberFragment.OnFragmentInteractionListener,
        Register1Fragment.OnRegistration1Listener {

    /**
     * Values stored in currentFragment; setFragment switches on them and onBackPressed compares
     * against them.
     */
    private final int ENTER_NUMBER_FRAGMENT = 0;
    private final int REGISTRATION_NUMBER_FRAGMENT = 1;

    /**
     * Created once and reused, so returning to number entry shows the same fragment instance.
     */
    private EnterOldNumberFragment loginPhoneFragment;
    /**
     * Replaced by a new instance every time the code screen is shown, so the receiver and the
     * result task always reach the fragment currently on screen.
     */
    private Register1Fragment register1Fragment;
    private int currentFragment;
    private ProviderHeader providerHeader;

    /**
     * Created while the activity is constructed on the main thread, so the Runnables posted to it
     * run on the UI thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Holds the number across the asynchronous permission request; both the first connect call and
     * the code submission send this field.
     */
    private String phoneRequested = null;
    /**
     * Request code that onRequestPermissionsResult matches before it acts.
     */
    public static final int PERMISSIONS_REQUEST_CALL_STATE = 1151;
    private String TAG = getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.create_number_start_blank);

        Toolbar mToolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolBar);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Set the status bar color
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(MainActivity.statusBarColor));
        }

        // The intent must carry a serializable "providerHeader" extra, because it is dereferenced
        // right away and later supplies the provider id for every connect call.
        providerHeader = (ProviderHeader) getIntent().getSerializableExtra("providerHeader");

        TextView etProviderText = findViewById(R.id.tvUserName);
        etProviderText.setText(providerHeader.toString());

        // Every launch starts on number entry; the code screen is only reached through a submitted
        // number or a stored activation code.
        setFragment(ENTER_NUMBER_FRAGMENT);

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {

        // Logs every key code, then passes the event to normal handling unchanged.
        Log.i("key pressed",String.valueOf(e.getKeyCode()));

        return super.dispatchKeyEvent(e);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        ClientSingleton.toLog(TAG, "onOptionsItemSelected id=" + id + " currentFragment=" + currentFragment);

        // Returns true for every item, so only the Up button has any effect and it closes the
        // activity.
        if (id == android.R.id.home){
            finish();
        }
        return true;
    }

    private CodeBroadcastReceiver codeBroadcastReceiver;

    @Override
    public void onResume() {
        super.onResume();

        // A non-empty value means a code was saved while this screen was not listening for
        // broadcasts.
        String code = ClientSettings.getString(ClientSingleton.ACTIVATION_CODE,"");

        if (code.isEmpty()) {
            initReceiver();
        } else {
            // Removed before use so the same code is not submitted again on the next resume.
            ClientSettings.removeParameter(ClientSingleton.ACTIVATION_CODE);

            if (register1Fragment != null) {
                register1Fragment.setCode(code);
                // With a code screen already showing, the stored code is filled in and submitted
                // straight away with phoneRequested.
                onReg1NextPressed(register1Fragment.getCode());
            } else {
                // With no code screen yet, one is created prefilled with the code and an empty
                // number; it is not submitted automatically.
                setFragment(REGISTRATION_NUMBER_FRAGMENT, "", 0, code);
            }
        }
    }

    /**
     * Returns true when nothing needs requesting. Below API 23 this is always the case, because
     * permissions are granted at install time. Otherwise it gathers the denied permissions from
     * CALL_PHONE and READ_PHONE_STATE, plus READ_CALL_LOG from API 28, asks for them in one
     * dialog, and returns false.
     */
    public boolean checkPhoneCallPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int ad_intercom = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
            int read_phone_state = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);

            List<String> listPermissionsNeeded = new ArrayList<>();
            if (ad_intercom != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.CALL_PHONE);
            }
            if (read_phone_state != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                int read_call_log = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG);
                if(read_call_log != PackageManager.PERMISSION_GRANTED){
                    listPermissionsNeeded.add(Manifest.permission.READ_CALL_LOG);
                }
            }

            ClientSingleton.toLog("checkPhoneCallPermission", "PhoneCallReceiver.... listPermissionsNeeded=" + listPermissionsNeeded);

            if (!listPermissionsNeeded.isEmpty()) {
                ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), PERMISSIONS_REQUEST_CALL_STATE);
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Both phone permissions start as granted so that one left out of the request, because it
        // was already held, does not count as denied.
        Map<String, Integer> perms = new HashMap<>();
        // Initial
        perms.put(Manifest.permission.CALL_PHONE, PackageManager.PERMISSION_GRANTED);
        perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
        // Fill with results
        for (int i = 0; i < permissions.length; i++) {
            perms.put(permissions[i], grantResults[i]);
        }
        Log.e("Permissions : ", "perms=" + perms);

        if (requestCode == PERMISSIONS_REQUEST_CALL_STATE) {

            // True when either phone permission was denied; READ_CALL_LOG does not affect it. For
            // example, if only READ_PHONE_STATE was requested and refused, the map holds
            // CALL_PHONE granted and READ_PHONE_STATE denied, so the code fragment receives 1.
            boolean phoneCallReceiverEnable = (perms.get(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED || perms.get(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED);

            // Registration goes ahead whether or not access was granted, as long as a number is
            // waiting.
            if (phoneRequested != null) {
                setFragment(REGISTRATION_NUMBER_FRAGMENT, phoneRequested, phoneCallReceiverEnable?1:0, null);
                onPhoneRegistration(phoneRequested);
            }
		}
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // unregisterReceiver throws if the receiver is not registered, for example when
            // onResume consumed a stored code instead of registering one; that exception is
            // ignored.
            unregisterReceiver(codeBroadcastReceiver);
        } catch (Exception ignored) {
        }
    }

    private void setFragment(int whichFragment) {
        setFragment(whichFragment, "", 0, null);
    }
    /**
     * number, phoneReceiver and code are used only for the code screen; number entry ignores them.
     */
    private void setFragment(int whichFragment, final String number, int phoneReceiver, String code) {

        currentFragment = whichFragment;

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        try {
            // Throws when no view has focus, because getCurrentFocus returns null; hiding the
            // keyboard is then skipped.
            sftKeyDwon();
        } catch (Exception ignored){}

        switch (currentFragment) {
            case ENTER_NUMBER_FRAGMENT: {

                if (loginPhoneFragment == null)
                    loginPhoneFragment = EnterOldNumberFragment.newInstance(providerHeader);
                fragmentTransaction.replace(R.id.content_body, loginPhoneFragment);

                break;
            }
            case REGISTRATION_NUMBER_FRAGMENT: {

                register1Fragment = Register1Fragment.newInstance(phoneReceiver, number, code);
                fragmentTransaction.replace(R.id.content_body, register1Fragment);

                break;
            }
        }
        // Allows the commit even after state has been saved, since this runs from callbacks such
        // as onRequestPermissionsResult and onResume.
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(codeBroadcastReceiver);
        } catch (Exception ignored) {}
    }

    @Override
    public void onBackPressed() {

        // From the code screen, Back returns to number entry instead of leaving the activity.
        if (currentFragment == REGISTRATION_NUMBER_FRAGMENT) {
            setFragment(ENTER_NUMBER_FRAGMENT);
            return;
        }

        super.onBackPressed();
    }

    public void preventClicks(View view) {}

    private void onPhoneRegistration(String phoneNumber) {
        // Global flag set before the request is sent, so other parts of the client can see that an
        // SMS code is expected.
        ClientSingleton.IS_SMS_CODE_REQUESTED = true;

        // Posted with a short delay so the fragment transaction committed just before has a chance
        // to attach the fragment before its progress bar is touched.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                register1Fragment.progressBarVisibility(View.VISIBLE);
            }
        }, 50);

        final String finalPhoneNumber = phoneNumber;
        // Only launches an AsyncTask; the network work itself runs in that task's doInBackground.
        new Thread (new Runnable() {
            @Override
            public void run() {
                try {
                    tryToFirstSignUp(finalPhoneNumber);
                } catch (Exception e) {
                    MobileApplication.errorToLog(e);
                    ClientSingleton.showAlert(RegistrationOldNumberActivity.this, getString(R.string.alert_dialog_message4), getString(R.string.alert_dialog_title2));
                }
            }
        }).start();
    }

    private void tryToFirstSignUp(String phoneNumber) throws Exception {
        // Sends provider id and phoneRequested with both remaining slots null, so no code is sent
        // yet; the phoneNumber parameter is not read.
        new asNumberConnect().execute(new String[][]{{providerHeader.id, phoneRequested, null, null}});
    }

    private void registrationDialog(String phoneNumber){
        // When permissions are missing, the request dialog is shown and the flow resumes in
        // onRequestPermissionsResult using phoneRequested.
        boolean hasPhoneCallReceiverPermission = checkPhoneCallPermission();
        if (!hasPhoneCallReceiverPermission){
            phoneRequested = phoneNumber;
        } else {
            setFragment(REGISTRATION_NUMBER_FRAGMENT, phoneNumber, 0, null);
            onPhoneRegistration(phoneNumber);
        }
    }
    @Override
    public void onRequestPressed(String phoneNumber) {
        MobileApplication.toLog(getClass().getSimpleName(), "onRegistrationPressed number=" + phoneNumber);
        // Numbers shorter than six characters are rejected with an alert that repeats the typed
        // value, and nothing is stored.
        if (phoneNumber.length() < 6) {
            ClientSingleton.showAlert(RegistrationOldNumberActivity.this, phoneNumber + ". " + getString(R.string.reg5_warning1_), getString(R.string.error_warning));
        } else {
            phoneRequested = phoneNumber;
            registrationDialog(phoneNumber);
        }
    }

    @Override
    public void onReg1NextPressed(String code) {
        // Same connect call as the first request, with the code in the fourth slot.
        new asNumberConnect().execute(new String[][]{{providerHeader.id, phoneRequested, null, code}});
    }

    private void initReceiver() {
        IntentFilter filter = new IntentFilter(Constants.SEND_REGISTRATION_CODE);

        codeBroadcastReceiver = new CodeBroadcastReceiver();
        // Registered as not exported, so only broadcasts sent from within this app's package reach
        // it.
        ContextCompat.registerReceiver(this, codeBroadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Called each time the receiver is registered, which is on every resume without a stored
        // code.
        MobileApplication.setPhoneCallReceiverEnable(this);
    }
    class CodeBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (Constants.SEND_REGISTRATION_CODE.equals(action)) {
                String code = intent.getStringExtra("number");

                // Codes that arrive before any code screen exists are dropped; they only fill in
                // the field and are not submitted.
                if (code != null && register1Fragment != null) {
                    register1Fragment.setCode(code);
                }
            }
        }
    }
    private void sftKeyDwon() throws Exception {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getRootView().getWindowToken(), 0);
    }

    private void showAlert(final String text) {

        // Posted to the main looper because this may run from a background context.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {

                AlertDialog alertDialog = new AlertDialog.Builder(RegistrationOldNumberActivity.this, R.style.AppCompatAlertDialogStyle)
                        .setTitle(getString(R.string.warning_warning))
                        .setMessage(text)
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).create();

                // Touching outside only dismisses the alert; only the positive button closes the
                // activity.
                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {

                        AlertDialog dialog = (AlertDialog) dialogInterface;

                        Button button2 = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

                        LinearLayout.LayoutParams buttonLL = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                        int pix = getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);

                        buttonLL.setMargins(pix, 0, pix, 0);
                        button2.setLayoutParams(buttonLL);
                        button2.setTextColor(ContextCompat.getColor(RegistrationOldNumberActivity.this, R.color.item_title));
                    }
                });
                try {
                    alertDialog.show();
                } catch (Exception ignored) {
                }

            }
        });
    }

    /**
     * Takes a single array of provider id, number, third value and code, and returns the
     * connector's reply map.
     */
    class asNumberConnect extends AsyncTask<String[], Void, Map> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Map doInBackground(String[]... s) {

            // On failure an alert says so and the empty map is returned, so onPostExecute finds
            // no "code" and only hides the progress bar.
            Map connect = new HashMap();

            try {

                // Only the first array passed to execute is read.
                connect = ClientSingleton.getClassSingleton().getClientConnector().connectPhoneNumber(s[0][0],s[0][1], s[0][2], s[0][3]);

                MobileApplication.toLog(TAG, "asNumberConnect connect=" + connect);

            } catch (Exception e) {
                e.printStackTrace();
                ClientSingleton.showAlert(RegistrationOldNumberActivity.this, getString(R.string.alert_dialog_message4), getString(R.string.alert_dialog_title2));
            }
            return connect;
        }

        @Override
        protected void onPostExecute(Map connect) {

            // A reply without "code" shows nothing further. A non-zero code shows the server text
            // as an error. For example, {"code":"0"} with no text closes the activity at once,
            // while a zero code with text shows that text in an alert whose button closes it.
            if (connect.get("code") != null) {
                int code = Integer.parseInt((String) connect.get("code"));

                if (code != 0) {
                    String error = (String) connect.get("text");
                    ClientSingleton.showAlert(RegistrationOldNumberActivity.this, error, getString(R.string.error_warning));
                } else {
                    String text = (String) connect.get("text");
                    if (text != null){
                        try {
                            sftKeyDwon();
                        } catch (Exception ignored){}

                        showAlert(text);
                    } else {
                        finish();
                    }

                }
            }
            // Runs for every outcome, so the spinner is hidden even after a failure.
            register1Fragment.progressBarVisibility(View.GONE);
        }
    }
}
