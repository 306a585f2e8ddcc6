/*
 * Drives phone and email sign-in in one activity by swapping two fragments inside
 * R.id.content_body: an input page and a code page. onRegistrationPressed checks the entered
 * value. An email goes straight to a sign-up request. A phone number first passes a runtime
 * permission check, then opens the code page and sends the number. The code arrives by typing
 * (onReg1NextPressed), from a stored setting read in onResume, or from a broadcast. onPhoneSignUp
 * then confirms it with retries, and pressedOK signs in, returns the result and finishes. Network
 * calls run on plain threads and post UI work through mHandler or runOnUiThread. Those threads
 * share the registration, registrationMode, register1Fragment and lastSignUpRejected fields with
 * the UI thread.
 */
package smile.ringotel.it.registration.itphone;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import smile.android.api.client.ClientSettings;
import smile.android.api.client.Constants;
import smile.android.api.listeners.ClientListener;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.Connectivity;
import smile.android.api.util.files.FileUtils;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.registration.itphone.fragments.LoginPhoneFragment;
import smile.ringotel.it.registration.itphone.fragments.Register1Fragment;

/**
 * Authorization process universal (one-size-fits-all) activity
 */
public class LoginPhoneSceneActivity extends AppCompatActivity implements LoginPhoneFragment.OnFragmentInteractionListener, Register1Fragment.OnRegistration1Listener {
    /**
     * Page indices for setFragment. currentFragment always holds one of these two values;
     * onBackPressed compares against the literal 1, which is REGISTRATION_FRAGMENT.
     */
    private final int LOGIN_FRAGMENT = 0;
    private final int REGISTRATION_FRAGMENT = 1;
    private int currentFragment;

    /**
     * The fragment container. onCreate also watches its layout to detect the soft keyboard.
     */
    private FrameLayout mainScreen;
    /**
     * The login page is created once and reused on every return to it. The code page below is
     * rebuilt by each setFragment call so it gets fresh arguments.
     */
    private LoginPhoneFragment loginPhoneFragment;
    private Register1Fragment register1Fragment;
    /**
     * Written by the global layout listener on every layout pass. sftKeyDwon reads it and only
     * tries to hide the keyboard while this is true.
     */
    private boolean showKeyBoard;

    /**
     * Registered by initReceiver in onResume only when no stored activation code was waiting.
     * onPause and onDestroy unregister it and swallow the exception thrown when it is not
     * registered.
     */
    private CodeBroadcastReceiver codeBroadcastReceiver;

    /**
     * Created during construction on the main thread, so runnables posted from worker threads run
     * on the UI thread.
     */
    private Handler mHandler = new Handler();

    /**
     * The phone number or email the user entered, set in onRegistrationPressed and restored from
     * saved state. onPhoneSignUp takes the email path when it contains '@', and pressedOK returns
     * it as the "number" extra.
     */
    private String registration = "";

    /**
     * Holds the number while a permission request is pending. onRequestPermissionsResult continues
     * registration only when this is non-null.
     */
    private String phoneRequested = null;

    /**
     * registrationMode is -1 while the login page is shown, then one of these two values after a
     * submit; only REGISTRATION_MODE makes the result extra true.
     */
    private int REGISTRATION_MODE = 0;
    private int LOGIN_MODE = 1;
    private int registrationMode = -1;

    /**
     * Maximum number of phone code confirmation attempts, counted only for attempts that throw.
     */
    private final int TRY_COUNT = 3;

    /**
     * Latches to true the first time the keyboard is seen and never resets. onRegistrationPressed
     * discards input submitted before that.
     */
    private boolean wasVisible = false;

    private String TAG = getClass().getSimpleName();

    /**
     * Sentinel written into the attempt counter on success. Being larger than TRY_COUNT, it ends
     * the retry loop and separates success (100) from running out of attempts (3).
     */
    private final int DONE = 100;

    /**
     * Set by tryToLastSignUp when the server answers with a non-zero result code.
     */
    private volatile boolean lastSignUpRejected = false;

    /**
     * Request code that onRequestPermissionsResult matches before acting on the result.
     */
    public static final int PERMISSIONS_REQUEST_CALL_STATE = 1151;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The blank layout only supplies content_body; setFragment fills it.
        setContentView(R.layout.fragment_start_blank);
        // Status bar colouring needs API 21 (Lollipop) or later, so older devices keep the
        // default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(this.getResources().getColor(MainActivity.statusBarColor));
        }
        // Safe to call before mainScreen is assigned because setFragment does not use it;
        // showKeyBoard is still false here, so no keyboard hiding is attempted.
        setFragment(LOGIN_FRAGMENT);
        mainScreen = findViewById(R.id.content_body);

        // Infers keyboard visibility from how much of the root view the visible window frame
        // leaves uncovered at the bottom.
        mainScreen.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                Rect r = new Rect();
                mainScreen.getWindowVisibleDisplayFrame(r);

                int screenHeight = mainScreen.getRootView().getHeight();
                // Example: a root height of 2000 with a visible frame bottom of 1200 gives 800,
                // which is above the 300 threshold, so the keyboard counts as shown. A bottom of
                // 1900 gives 100 and counts as hidden, which leaves room for a navigation bar.
                int keypadHeight = screenHeight - r.bottom;

                showKeyBoard = keypadHeight > screenHeight * 0.15;

                // One-way latch: once set, later hidden states do not clear wasVisible.
                if(!wasVisible) {
                    if(showKeyBoard) {
                        wasVisible = true;
                    }
                }

                // Hides the current page's logo image while the keyboard is up and shows it again
                // once the keyboard closes.
                switch (currentFragment) {
                    case LOGIN_FRAGMENT:

                        if(loginPhoneFragment != null) {
                            loginPhoneFragment.logImageVisibility(showKeyBoard ? View.GONE : View.VISIBLE);
                        }

                        break;
                    case REGISTRATION_FRAGMENT:

                        if(register1Fragment != null) {
                            register1Fragment.logImageVisibility(showKeyBoard ? View.GONE : View.VISIBLE);
                        }
                        break;
                }
            }
        });
    }

    /**
     * Logs the key code of every dispatched key event
     * @param ev event
     * @return -
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {
        // Only logs; returning the super result leaves normal key handling unchanged.
        Log.i("key pressed", String.valueOf(ev.getKeyCode()));
        return super.dispatchKeyEvent(ev);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A code stored under ACTIVATION_CODE takes precedence over waiting for a broadcast, so
        // the receiver is registered only when no such code exists.
        String code = ClientSettings.getString(ClientSingleton.ACTIVATION_CODE, "");

        if (code.isEmpty()) {
            initReceiver();
        } else {
            // Removed before use, so a stored code is consumed at most once.
            ClientSettings.removeParameter(ClientSingleton.ACTIVATION_CODE);

            // If a code page already exists, the code is filled in and submitted immediately.
            // Otherwise a fresh code page is opened with the code prefilled (mode 0, empty
            // number), and nothing is submitted yet.
            if (register1Fragment != null) {
                register1Fragment.setCode(code);
                onReg1NextPressed(register1Fragment.getCode());
            } else {
                setFragment(REGISTRATION_FRAGMENT, "", 0, code);
            }
        }
    }
    /**
     * Returns true when nothing is missing or the device is below API 23. Otherwise it requests
     * the missing permissions and returns false, and the flow continues in
     * onRequestPermissionsResult.
     */
    public boolean checkPhoneCallPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // CALL_PHONE and READ_PHONE_STATE are always checked on API 23 and above;
            // READ_CALL_LOG is added on API 28 and above.
            int callPhonePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
            int stateReadPhonePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);

            List<String> listPermissionsNeeded = new ArrayList<>();

            if (callPhonePermission != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.CALL_PHONE);
            }

            if (stateReadPhonePermission != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
            }

            // Check if android version is 28 or higher
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                int readLogPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG);
                if (readLogPermission != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(Manifest.permission.READ_CALL_LOG);
                }
            }

            ClientSingleton.toLog("checkPhoneCallPermission", "PhoneCallReceiver.... listPermissionsNeeded=" + listPermissionsNeeded);

            if (!listPermissionsNeeded.isEmpty()) {
                // A single request covers all missing permissions, so one result callback reports
                // every permission asked for.
                ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), PERMISSIONS_REQUEST_CALL_STATE);
                return false;
            }
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Both keys default to PERMISSION_GRANTED. A permission missing from this
        // result therefore counts as granted, and READ_CALL_LOG never affects the type.
        Map<String, Integer> perms = new HashMap<>();
        // Initial
        perms.put(Manifest.permission.CALL_PHONE, PackageManager.PERMISSION_GRANTED);
        perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);

        // permissions and grantResults are parallel arrays. An empty result, as when the request
        // is interrupted, leaves both defaults in place and yields type 0.
        for(int i = 0; i < permissions.length; i++)
            perms.put(permissions[i], grantResults[i]);

        Log.e("Permissions : ", "perms=" + perms);

        if (requestCode == PERMISSIONS_REQUEST_CALL_STATE) {
            int type;

            // type is passed to the code page as its mode: 1 when either phone permission was
            // denied, 0 when both are granted.
            if ((perms.get(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) ||
                    (perms.get(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED))
            {

                type = 1;

            } else {

                type = 0;
            }

            if(phoneRequested != null) {
                // The page is opened before the request is sent because onPhoneRegistration shows
                // and hides that page's progress bar.
                setFragment(REGISTRATION_FRAGMENT, phoneRequested, type, null);
                onPhoneRegistration(phoneRequested);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // The receiver may not be registered, for example when onResume found a stored code;
            // the exception from unregistering it is ignored.
            unregisterReceiver(codeBroadcastReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the page index and the code page's number, mode and code are saved; the login page
        // keeps nothing here.
        outState.putInt("currentFragment", currentFragment);

        Log.e(TAG, "onSaveInstanceState currentFragment=" + currentFragment);

        switch (currentFragment) {
            case REGISTRATION_FRAGMENT:

                if(register1Fragment != null) {
                    outState.putString("number", register1Fragment.getNumber());
                    outState.putInt("mode", register1Fragment.getMode());

                    Log.e(TAG, "onSaveInstanceState register1Fragment.getNumber()=" + register1Fragment.getNumber() + " register1Fragment.getMode()=" + register1Fragment.getMode());

                    // A null code is left out, so restore sees no "code" key.
                    if (register1Fragment.getCode() != null) {
                        outState.putString("code", register1Fragment.getCode());
                    }
                }

                break;
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);

        // Deliberately a local; setFragment writes the field.
        int currentFragment = inState.getInt("currentFragment");

        String code = null;
        if (inState.containsKey("code")) {
            code = inState.getString("code");

            // A blank saved code is turned into null so the rebuilt code page gets no code.
            if (code != null && code.trim().isEmpty()) {
                code = null;
            }
        }

        String number = "";
        if (inState.containsKey("number")) {
            number = inState.getString("number");

            // Restoring registration as well matters because onPhoneSignUp chooses its email or
            // phone path from this field, not from the fragment.
            registration = number;
        }

        int mode = 0;
        if (inState.containsKey("mode")) {
            mode = inState.getInt("mode");
        }

        Log.e(TAG, "onRestoreInstanceState number=" + number + " mode=" + mode);

        // For the login page the number, mode and code are ignored by setFragment.
        setFragment(currentFragment, number, mode, code);
    }

    private void setFragment(int position) {
        // Defaults: empty number, mode 0, no code.
        setFragment(position, "", 0, null);
    }

    private void setFragment(int position, String number, int mode, String code) {
        // Set before the switch, so the layout listener and onBackPressed see the new page even
        // before the transaction runs.
        currentFragment = position;

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        try {
            // sftKeyDwon throws when no view has focus, because getCurrentFocus() returns null;
            // catching it here keeps the page switch going.
            sftKeyDwon();
        } catch (Exception e) {
            e.printStackTrace();
        }

        switch (currentFragment) {
            case LOGIN_FRAGMENT:

                // Returning to login clears the mode chosen by the last submit.
                registrationMode = -1;

                if (loginPhoneFragment == null) {
                    loginPhoneFragment = LoginPhoneFragment.newInstance();
                }
                transaction.replace(R.id.content_body, loginPhoneFragment);
                break;
            case REGISTRATION_FRAGMENT:
                // Always a new instance, so the mode, number and code arguments match this call. A
                // previously shown code page is dropped.
                register1Fragment = Register1Fragment.newInstance(mode, number, code);
                transaction.replace(R.id.content_body, register1Fragment);
                break;
        }
        // Allows committing after state was saved, since this is also called from a permission
        // callback, a restore and a posted runnable.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(codeBroadcastReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        // On the code page, Back returns to the login page; on the login page it asks whether to
        // exit.
        if (currentFragment == 1) {
            setFragment(LOGIN_FRAGMENT);

        } else {
            onExitDialog(this);
        }
    }

    public void onExitDialog(Context context) {
        // "No" only dismisses. "Yes" sends the task to the background and then calls doOnExit on
        // the application.
        new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(ClientSingleton.APPLICATION_NAME)
                .setMessage(getString(R.string.onExitMessage))
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LoginPhoneSceneActivity.this.moveTaskToBack(true);
                        MobileApplication.getInstance().doOnExit();
                    }
                }).create()
                .show();
    }

    private void onEmailRegistration(final String email) {
        // The sign-up call blocks, so it runs off the UI thread. Any exception, including one from
        // tryEmailSignUp, ends in a generic failure alert.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                Map<String, String> map = new HashMap<>();
                map.put("email", email);

                try {
                    tryEmailSignUp(map, email);
                } catch (Exception e) {
                    e.printStackTrace();
                    register1Fragment.progressBarVisibility(View.GONE);
                    ClientSingleton.showAlert(LoginPhoneSceneActivity.this, LoginPhoneSceneActivity.this.getString(R.string.alert_dialog_message4), getString(R.string.alert_dialog_title2));
                }
            }
        });
        thread.start();
    }

    /**
     * Runs on the worker thread from onEmailRegistration. The outcome is read from the "code"
     * entry of the sign-up result, where 0 means accepted.
     */
    private void tryEmailSignUp(Map<String, String> map, String email) throws Exception {
        register1Fragment.progressBarVisibility(View.VISIBLE);

        MobileApplication.toLog(TAG, "onSendLoginPassword tryEmailSignUp map=" + map + " isNetworkAvailable()=" + Connectivity.isNetworkAvailable(this));

        Map<String, Object> reg;

        reg = ClientSingleton.getClassSingleton().getClientConnector().signUp(map);

        MobileApplication.toLog(TAG, "onSendLoginPassword map=" + map);

        final int resultCode;

        // A missing "code" becomes -1 and is treated as a failure.
        if (reg.get("code") != null) {
            resultCode = (Integer) reg.get("code");
        } else {
            resultCode = -1;
        }

        if (resultCode != 0) {

            String message = null;

            if (reg.get("message") != null) {
                message = (String) reg.get("message");
            } else {
                // Without a server message, the alert text is built from the numeric result code.
                message = "Код ошибки:" + resultCode;
            }

            // Reuses the server wording for the email case by swapping "phone number" for "email".
            if (message != null && email.length() != 0) {
                message = message.replace("phone number", "email");
            }

            if (message != null) {

                final String finalMessage = message;

                // The alert is posted to the UI thread with a 40 ms delay; removeCallbacks
                // afterwards only clears any remaining copy of this runnable.
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        register1Fragment.progressBarVisibility(View.GONE);
                        try {
                            ClientSingleton.showAlert(LoginPhoneSceneActivity.this, finalMessage, getString(R.string.alert_dialog_title2));
                        } catch (Exception e) {
                            MobileApplication.errorToLog(e);
                        }
                        mHandler.removeCallbacks(this);
                    }
                }, 40);
            }
        } else {

            // On success only the spinner is hidden; the code page opened with mode 2 stays up and
            // waits for the user to enter the code.
            mHandler.post(new Runnable() {
                public void run() {
                    register1Fragment.progressBarVisibility(View.GONE);
                    mHandler.removeCallbacks(this);
                }
            });
        }
    }

    /**
     * Sends the number as the first sign-up step. On success nothing else happens here, and the
     * flow waits for a code typed in or received by broadcast (SmsReceiver passes on the next SMS).
     */
    private void onPhoneRegistration(final String number) {
        // Set on the shared client singleton before the number is sent.
        ClientSingleton.IS_SMS_CODE_REQUESTED = true;
        mHandler.postDelayed(new Runnable() {
            public void run() {
                register1Fragment.progressBarVisibility(View.VISIBLE);
            }
        }, 50);
        // The first sign-up step carries only the "phone" key. Its server result is handled in
        // tryToFirstSignUp, while thrown exceptions become a generic alert.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                Map<String, String> map = new HashMap<>();
                map.put("phone", number);

                try {
                    tryToFirstSignUp(map);

                } catch (Exception e) {
                    e.printStackTrace();

                    ClientSingleton.showAlert(LoginPhoneSceneActivity.this, LoginPhoneSceneActivity.this.getString(R.string.alert_dialog_message4), getString(R.string.alert_dialog_title2));
                }

                // Reached after both success and failure, so the spinner is always turned off when
                // the request ends.
                register1Fragment.progressBarVisibility(View.GONE);
            }
        });
        thread.start();
    }

    /**
     * Same result handling as tryEmailSignUp, but without rewording the message; success produces
     * no UI change.
     */
    private void tryToFirstSignUp(Map<String, String> map) throws Exception {

        MobileApplication.toLog(TAG, "tryToFirstSignUp send map="
                + map + " isNetworkAvailable()=" + Connectivity.isNetworkAvailable(this));

        Map<String, Object> reg = ClientSingleton.getClassSingleton().getClientConnector().signUp(map);

        MobileApplication.toLog(TAG, "tryToFirstSignUp map="
                + map + "");

        final int res;

        // A missing "code" becomes -1, so an empty response is reported as an error.
        if (reg.get("code") != null) {
            res = (Integer) reg.get("code");
        } else {
            res = -1;
        }

        if (res != 0) {
            String message = "";

            if (reg.get("message") != null) {
                message = (String) reg.get("message");
            } else {
                message = "Код ошибки:" + res;
            }

            final String finalMessage = message;

            mHandler.postDelayed(new Runnable() {
                public void run() {
                    register1Fragment.progressBarVisibility(View.GONE);
                    try {
                        ClientSingleton.showAlert(LoginPhoneSceneActivity.this, finalMessage, getString(R.string.alert_dialog_title2));
                    } catch (Exception e) {
                        MobileApplication.errorToLog(e);
                    }
                    mHandler.removeCallbacks(this);
                }
            }, 40);
        }
    }

    private void onPhoneSignUp(final String code) {

        try {
            throw new Exception("onPhoneSignUp");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Posted to the UI thread and ignored when no code page exists yet.
        setProgressBarVisibility(View.VISIBLE);

        Thread thread = new Thread(() -> {
            Map<String, String> map = new HashMap<>();

            MobileApplication.toLog(TAG, "registration = " + registration);

            // An '@' in the stored value selects the email path: one attempt with the full code
            // and no network waiting.
            if (registration.contains("@")) {
                map.put("email", registration);
                map.put("code", code);

                int tryCount = 0;

                try {
                    tryToLastSignUp(map, 0);

                    // Reached only if tryToLastSignUp did not throw. A server rejection does not
                    // throw, so it is excluded through lastSignUpRejected instead.
                    tryCount = DONE;

                } catch (Exception e1) {
                    e1.printStackTrace();
                    ClientSingleton.showAlert(LoginPhoneSceneActivity.this, getString(R.string.alert_dialog_message4), getString(R.string.alert_dialog_title2));
                    setProgressBarVisibility(View.GONE);
                }

                if (tryCount == DONE && !lastSignUpRejected) {
                    // Cleared only after an accepted code, just before signing in.
                    ClientSettings.setParameter("newInstall", false);

                    pressedOK();
                }
            } else {

                final boolean isConnectedMobile = Connectivity.isConnectedMobile(LoginPhoneSceneActivity.this);

                MobileApplication.toLog(TAG, "tryToLastSignUpConnectivity.isConnectedMobile(LoginPhoneSceneActivity.this) = " + isConnectedMobile);

                // Give the mobile connection some time before signing up
                if (isConnectedMobile) {
                    try {
                        // Only on mobile data does the thread pause for 5 seconds before the
                        // network checks.
                        Thread.sleep(5000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }

                int j = -1;

                MobileApplication.toLog(TAG, "tryToLastSignUpConnectivity.isConnectedMobile(LoginPhoneSceneActivity.this) = " + Connectivity.isConnectedMobile(LoginPhoneSceneActivity.this));
                MobileApplication.toLog(TAG, "tryToLastSignUp Connectivity.isNetworkAvailable(LoginPhoneSceneActivity.this) = "
                        + Connectivity.isNetworkAvailable(LoginPhoneSceneActivity.this) + " tryCount=" + j);

                // Polls availability up to 11 times (j runs from -1 to 9), 500 ms apart, about 5.5
                // seconds at most. The request is sent afterwards even if the network never comes
                // up.
                while (!Connectivity.isNetworkAvailable(this) && j < 10) {
                    MobileApplication.toLog(TAG, "Connectivity.isNetworkAvailable(LoginPhoneSceneActivity.this) tryCount=" + j);

                    j++;

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                map.put("phone", registration);
                // Only the last four characters are sent: "123456" becomes "3456", while "12" or
                // "1234" pass unchanged.
                String codeKey = code.length() > 4 ? code.substring(code.length() - 4) : code;

                map.put("code", codeKey);

                int i = 0;
                // Only exceptions are retried, with a 1.5 second pause, for up to TRY_COUNT
                // attempts. Any returned response ends the loop with i set to DONE, even a
                // rejection.
                while (i < TRY_COUNT) {
                    try {
                        tryToLastSignUp(map, i);

                        i = DONE;

                    } catch (Exception e1) {
                        MobileApplication.errorToLog(e1);

                        try {
                            Thread.sleep(1500);
                        } catch (InterruptedException e) {
                            MobileApplication.errorToLog(e);
                        }

                        i++;
                        continue;
                    }
                    break;
                }

                MobileApplication.toLog(TAG, "tryToLastSignUp DONE=" + DONE + " i=" + i);

                // Three outcomes: an accepted response leads to sign-in; a rejected response was
                // already shown by tryToLastSignUp; three thrown attempts (i == TRY_COUNT) produce
                // the generic failure alert.
                if (i == DONE && !lastSignUpRejected) {
                    ClientSettings.setParameter("newInstall", false);

                    pressedOK();

                } else if(i == TRY_COUNT) {
                    ClientSingleton.showAlert(LoginPhoneSceneActivity.this, getString(R.string.alert_dialog_message4), getString(R.string.alert_dialog_title2));
                }

                // Hides the spinner in every phone outcome; after a successful sign-in pressedOK
                // has already finished the activity or reset the page.
                setProgressBarVisibility(View.GONE);
            }
        });
        thread.start();
    }

    private void tryToLastSignUp(Map<String, String> map, int i) throws Exception {
        try {
            throw new Exception("tryToLastSignUp");
        } catch (Exception e) {
            e.printStackTrace();
        }

        MobileApplication.toLog(TAG, "tryToLastSignUp send keys=" + map.keySet() + " isNetworkAvailable()=" +
                Connectivity.isNetworkAvailable(this) + " trySign=" + i);

        // Blocking call on the caller's worker thread. Exceptions propagate to onPhoneSignUp,
        // which handles the retry and alert.
        Map<String, Object> reg = ClientSingleton.getClassSingleton().getClientConnector().signUp(map);

        MobileApplication.toLog(TAG, "tryToLastSignUp result=" + reg + "");

        int res = -1;

        // Reset before reading each response, so the flag always reflects the latest attempt. A
        // missing "code" keeps res at -1 and counts as a rejection.
        lastSignUpRejected = false;

        if (reg.get("code") != null) {
            res = (Integer) reg.get("code");
        }

        if (res != 0) {
            lastSignUpRejected = true;
            String message = (String) reg.get("message");
            if (message == null) {
                message = "Код ошибки:" + res;
            }

            final String finalMessage = message;

            // The spinner is hidden right away through runOnUiThread; the alert follows 40 ms
            // later on mHandler.
            setProgressBarVisibility(View.GONE);

            mHandler.postDelayed(new Runnable() {
                public void run() {
                    try {
                        ClientSingleton.showAlert(LoginPhoneSceneActivity.this, finalMessage, getString(R.string.alert_dialog_title2));

                        if (register1Fragment != null) {
                            // Clears the typed code so the user can enter a new one after a
                            // rejection.
                            register1Fragment.clearCode();
                        }

                    } catch (Exception e) {
                        MobileApplication.errorToLog(e);
                    }
                    mHandler.removeCallbacks(this);
                }
            }, 40);
        }
    }

    private void messageDialog() {
        // A warning dialog with one button that only dismisses it.
        String message_ = getString(R.string.rec_text_warning);

        AlertDialog custom_message = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(getString(R.string.alert_dialog_title1))
                .setMessage(message_)
                .setNegativeButton(getString(R.string.start_help_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();

        // Touching outside does not close it, so the button is the only way out.
        custom_message.setCanceledOnTouchOutside(false);

        // Dialog buttons exist only once the dialog is shown, so margins and text colour are
        // applied in onShow rather than at build time.
        custom_message.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                Button negativeButton = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_NEGATIVE);

                LinearLayout.LayoutParams positiveButtonLL = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                int margin = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                positiveButtonLL.setMargins(margin, 0, margin, 0);

                negativeButton.setLayoutParams(positiveButtonLL);
                negativeButton.setTextColor(ContextCompat.getColor(LoginPhoneSceneActivity.this, R.color.item_title));
            }
        });

        custom_message.show();
    }

    private void registrationDialog(String number) {

        // When permissions are missing the number is parked and the request is sent from
        // onRequestPermissionsResult. Otherwise the code page opens in mode 0 and the number is
        // sent now.
        if (!checkPhoneCallPermission()) {
            this.phoneRequested = number;
        } else {
            setFragment(REGISTRATION_FRAGMENT, number, 0, null);

            onPhoneRegistration(number);
        }
    }

    /**
     * Called on onPhoneSignUp's worker thread, so its sleep and blocking sign-in keep the UI
     * responsive. UI changes go through mHandler, runOnUiThread or setProgressBarVisibility.
     */
    private void pressedOK() {

        mHandler.post(new Runnable() {
            public void run() {
                try {
                    sftKeyDwon();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        setProgressBarVisibility(View.VISIBLE);

        // Stays false if signIn throws, which sends control to the failure branch below after the
        // error alert.
        boolean reg = false;
        try {
            // Waits 1.5 seconds after the accepted code before signing in.
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            MobileApplication.errorToLog(e);
        }

        try {
            MobileApplication.toLog("PHONE", "pressedOK signIn()");
            reg = ClientSingleton.getClassSingleton().getClientConnector().signIn();
            MobileApplication.toLog("PHONE", "pressedOK reg=" + reg);

            // Below API 23 an external-storage setting is turned on through FileUtils.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){

                FileUtils.setSaveFileOnExternalStore(true, "null.documents");
            }

            // Set whenever signIn returns without throwing, whether it returned true or false.
            ClientListener.currentState = 1;

        } catch (Exception e) {
            // An exception message of "InvalidCode" gets a dedicated alert; any other message is
            // shown as-is.
            if ("InvalidCode".equals(e.getMessage())) {
                ClientSingleton.showAlert(this, getString(R.string.alert_dialog_message2), getString(R.string.alert_dialog_title2));
            } else {
                ClientSingleton.showAlert(this, e.getMessage(), getString(R.string.alert_dialog_title2));
            }
            e.printStackTrace();
        }

        if (reg) {
            try {
                // A stored push token is sent only when one exists. Its "registration_id" entry is
                // then removed from default shared preferences, so it is sent only once; commit
                // writes synchronously on this worker thread.
                String registration_id = ClientSettings.getString("registration_id", "");

                Log.e("ClientListener", "CLOUD sendRegistrationIdToBackend" +
                        " token=" + registration_id);

                if(!registration_id.isEmpty()) {
                    ClientSingleton.getClassSingleton().getClientConnector().setDeviceToken("gcm", registration_id, 0);

                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ClientSingleton.getClassSingleton().getApplicationContext()).edit();
                    editor.remove("registration_id");
                    editor.commit();

                    Log.e("ClientListener", "CLOUD sendRegistrationIdToBackend");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                setProgressBarVisibility(View.GONE);

                // The 200 ms delay lets the hidden spinner show before finish(). The result
                // carries the number and whether the flow started as a registration.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        Intent intent = new Intent();
                        intent.putExtra("number", registration);

                        intent.putExtra("registrationMode", registrationMode == REGISTRATION_MODE);
                        setResult(MainActivity.REGISTRATION_OK, intent);

                        finish();
                    }
                }, 200);

            } catch (Exception e) {
                ClientSingleton.showAlert(this, e.getMessage(), getString(R.string.alert_dialog_title2));
                e.printStackTrace();
            }
        } else {
            // On failure: clear the code, warn if the network is down, then return to the login
            // page.
            setProgressBarVisibility(View.GONE);

            this.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (register1Fragment != null) {
                            register1Fragment.clearCode();
                        }

                        if (!Connectivity.isNetworkAvailable(LoginPhoneSceneActivity.this)) {
                            ClientSingleton.showAlert(LoginPhoneSceneActivity.this, getString(R.string.alert_dialog_message1), getString(R.string.alert_dialog_title2));
                        }

                        setFragment(LOGIN_FRAGMENT);

                    } catch (Exception e) {
                        ClientSingleton.showAlert(LoginPhoneSceneActivity.this, e.getMessage(), getString(R.string.alert_dialog_title2));
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void onRegistrationPressed(String number, boolean isRegistration) {
        // Until the keyboard has appeared at least once, the submitted text is discarded; the
        // empty number then fails the length check below.
        if(!wasVisible) {
            loginPhoneFragment.clearInput();
            number = "";
        }

        MobileApplication.toLog(getClass().getSimpleName(), "onRegistrationPressed number=" + number);

        // A value without '@' needs at least 6 characters: "12345" is rejected with an alert,
        // "123456" passes. Any value containing '@' skips the check.
        if (!number.contains("@") && number.length() < 6) {
            ClientSingleton.showAlert(this, number + ". " + getString(R.string.reg5_warning1_), getString(R.string.error_warning));
            return;
        }

        // Recorded before branching because pressedOK later reports it in the result.
        registrationMode = isRegistration ? REGISTRATION_MODE : LOGIN_MODE;
        registration = number;

        if (number.contains("@")) {
            // Email opens the code page in mode 2 and starts the email request immediately, with
            // no permission check.
            setFragment(REGISTRATION_FRAGMENT, number, 2, null);
            onEmailRegistration(number);
        } else {
            registrationDialog(number);
        }
    }

    /**
     * Can be called from worker threads because the change is posted to the UI thread. It does
     * nothing while no code page exists.
     */
    private void setProgressBarVisibility(int visible) {


        if(register1Fragment != null) {
            runOnUiThread(() -> register1Fragment.progressBarVisibility(visible));
        }
    }

    @Override
    public void onReg1NextPressed(String code) {

        // Fragment callback for a submitted code; onResume also calls it to auto-submit a stored
        // code.
        onPhoneSignUp(code);
    }

    private void initReceiver() {
        IntentFilter intentFilter = new IntentFilter(Constants.SEND_REGISTRATION_CODE);

        codeBroadcastReceiver = new CodeBroadcastReceiver();
        // Registered as not exported, so only broadcasts from within the app reach it.
        ContextCompat.registerReceiver(this, codeBroadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        MobileApplication.setPhoneCallReceiverEnable(this);
    }

    class CodeBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (Constants.SEND_REGISTRATION_CODE.equals(action)){

                // The extra named "number" carries the code, which is filled in and submitted as
                // if typed once the code page is shown.
                String number = intent.getStringExtra("number");

                // Ignored when no code page exists, so a broadcast received on the login page
                // submits nothing.
                if (number != null && register1Fragment != null) {
                    register1Fragment.setCode(number);

                    // Sends the code unchanged; the phone path in onPhoneSignUp keeps only its
                    // last four characters.
                    onPhoneSignUp(number);
                }
            }
        }
    }

    /**
     * Click handler that intentionally does nothing
     *
     * @param v view
     */
    public void preventClicks(View v) {
        return;
    }

    /**
     * Does nothing unless the layout listener reported the keyboard as shown. getCurrentFocus()
     * may be null and then this throws; every caller catches that.
     */
    private void sftKeyDwon() {
        if (showKeyBoard) {
            InputMethodManager input = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            input.hideSoftInputFromWindow(getCurrentFocus().getRootView().getWindowToken(), 0);
        }
    }
}
