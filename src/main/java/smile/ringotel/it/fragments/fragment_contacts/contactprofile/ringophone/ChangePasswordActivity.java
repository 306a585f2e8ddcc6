/*
 * Lets the signed-in user change their password, and shows whether the client is connected while
 * the screen is open. onCreate wires the back and done icons to onClick, chains the keyboard GO
 * action from the old field to the new field to the confirmation field, and sets the
 * connection-lost banner from the connector's current user state. A receiver registered in
 * onResume and unregistered in onPause keeps that banner current and reacts to device idle-mode
 * changes. Pressing done runs changePassword, which validates the three fields, sends the change
 * through the shared client connector and reports the outcome in a dialog.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.client.IntentConstants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.notification.NotificationHelper;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;

public class ChangePasswordActivity extends PermissionRequestActivity implements View.OnClickListener {
    private MyImageView ivDone;
    private EditText etOldPassword;
    private EditText etNewPassword;
    private EditText etConfPassword;
    private TextView tvConnectionLost;
    /**
     * Created anew on each onResume and unregistered in onPause; it is null only before the first
     * resume.
     */
    private StateBroadcastReceiver stateBroadcastReceiver;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_password);
        Bitmap bitmap;
        //get image cache
        ImageCache imageCache = MobileApplication.getImageCache();
        MyImageView ivHome = findViewById(R.id.ivProfileHome);
        bitmap = imageCache.getSvgBitmap(ClientSingleton.IS_DARK_THEME ? R.raw.nav_back_night : R.raw.nav_back);
        ivHome.setImageBitmap(bitmap);
        ivHome.setOnClickListener(this);
        ivDone = findViewById(R.id.ivProfileDone);
        bitmap = imageCache.getSvgBitmap(ClientSingleton.IS_DARK_THEME ? R.raw.nav_done_night : R.raw.nav_done);
        ivDone.setImageBitmap(bitmap);
        ivDone.setOnClickListener(this);
        etOldPassword = findViewById(R.id.etOldPassword);
        etNewPassword = findViewById(R.id.etNewPassword);
        etConfPassword = findViewById(R.id.etConfPassword);
        tvConnectionLost = findViewById(R.id.tvConnectionLost);
        ClientSingleton.getClassSingleton().setCursorColor(etOldPassword, ContextCompat.getColor(this, R.color.white));
        ClientSingleton.getClassSingleton().setCursorColor(etNewPassword, ContextCompat.getColor(this, R.color.white));
        ClientSingleton.getClassSingleton().setCursorColor(etConfPassword, ContextCompat.getColor(this, R.color.white));
        ClientConnector clientConnector = ClientSingleton.getClassSingleton().getClientConnector();
        // Without a connector the banner is shown; otherwise it is hidden only when user info
        // exists and its state is non-zero, so a state of 0 counts as disconnected.
        if (clientConnector == null) {
            tvConnectionLost.setVisibility(View.VISIBLE);
        } else {
            ContactInfo contactInfo = clientConnector.getUserInfo(false);
            tvConnectionLost.setVisibility(contactInfo != null && contactInfo.getState() != 0 ? View.GONE : View.VISIBLE);
        }
        // GO on the old-password keyboard moves focus to the new-password field instead of
        // submitting, and returning true consumes the action; the new-password listener below does
        // the same toward the confirmation field.
        etOldPassword.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO) {
                etNewPassword.requestFocus();
                return true;
            }
            return false;
        });
        etNewPassword.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO) {
                etConfPassword.requestFocus();
                return true;
            }
            return false;
        });
        // Recolours the confirmation text while it is typed; see SearchTextWatcher.
        etConfPassword.addTextChangedListener(new ChangePasswordActivity.SearchTextWatcher());
        //status bar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(MainActivity.statusBarColor));
        }
        // Keeps the soft keyboard open, with focus starting in the old-password field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        etOldPassword.requestFocus();
    }

    @Override
    public void onResume() {
        // A fresh receiver is registered on every resume, so onPause must unregister it to keep
        // registrations from piling up across pause and resume cycles.
        initReceiver();
        super.onResume();
    }

    @Override
    public void onPause() {
        if (stateBroadcastReceiver != null) {
            unregisterReceiver(stateBroadcastReceiver);
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    //OnClickListener impl
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivProfileHome:
                finish();
                break;
            case R.id.ivProfileDone:
                changePassword();
                break;
        }
    }

    /**
     * Takes no action unless validation passes. When the connector's changePassword returns
     * without throwing, a dialog is shown whose positive button closes the screen. Any exception
     * from getting or using the connector, including a null connector, lands in the catch, which
     * shows a failure alert and leaves the screen open.
     */
    private void changePassword() {
        String password = etNewPassword.getText().toString();
        String oldpassword = etOldPassword.getText().toString();
        Log.e(getClass().getSimpleName(), "changePassword");
        // Returns with no message when the new password equals the old one or either is blank
        // after trimming, or when the confirmation does not match the new password.
        if (password.equals(oldpassword) || password.trim().isEmpty() || oldpassword.trim().isEmpty()
                || !password.equals(etConfPassword.getText().toString())) {
            return;
        }
        try {
            ClientConnector clientConnector = ClientSingleton.getClassSingleton().getClientConnector();
            clientConnector.changePassword(oldpassword, password);
            new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle).
                    setTitle(ClientSingleton.APPLICATION_NAME).
                    setMessage(getString(R.string.change_password)).
                    setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ChangePasswordActivity.this.finish();
                        }
                    }).
                    create().show();
        } catch (Exception e) {
            ClientSingleton.showAlert(ChangePasswordActivity.this, getString(R.string.change_no_password), getString(R.string.error_warning));
            e.printStackTrace();
        }
    }


    private void initReceiver() {
        // One receiver handles both client state changes and device idle-mode changes.
        IntentFilter intentFilter = new IntentFilter(IntentConstants.CLIENT_STATE_CHANGED);
        intentFilter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
        stateBroadcastReceiver = new StateBroadcastReceiver();
        registerReceiver(stateBroadcastReceiver, intentFilter);
    }

    /**
     * Runs on the main thread, so it can touch views directly. A state change with no connector or
     * no user info leaves the banner as it is; otherwise state 0 shows the banner and any other
     * state hides it. An idle-mode change opens the screen that NotificationHelper builds for
     * whitelisting the app from battery optimization.
     */
    class StateBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e(getClass().getSimpleName(), "onReceive action=" + action);
            if (IntentConstants.CLIENT_STATE_CHANGED.equals(action)) {
                ClientConnector clientConnector = ClientSingleton.getClassSingleton().getClientConnector();
                ContactInfo contactInfo = clientConnector == null ? null : clientConnector.getUserInfo(false);
                if (contactInfo == null) {
                    return;
                }
                tvConnectionLost.setVisibility(contactInfo.getState() != 0 ? View.GONE : View.VISIBLE);
            } else if (PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED.equals(action)) {
                Intent intent2 = NotificationHelper.prepareIntentForWhiteListingOfBatteryOptimization(true);
                startActivity(intent2);
            }
        }
    }

    /**
     * Gives live feedback on the confirmation field. The text turns red as soon as it stops being
     * a prefix of the new password, and it returns to the normal title colour when it is a prefix
     * or empty. For example, with the new password abc, typing ab stays normal and abx turns red.
     * Each colour is compared first, so setTextColor runs only on a change. It does not block
     * submission, because changePassword checks equality itself.
     */
    private class SearchTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
            String confPassword = s.toString();
            String password = etNewPassword.getText().toString();
            // An empty confirmation that already has the title colour falls through to the prefix
            // check, where startsWith on an empty string is true and nothing changes.
            if (confPassword.isEmpty() && etConfPassword.getCurrentTextColor() != ContextCompat.getColor(ChangePasswordActivity.this, R.color.item_title)) {
                etConfPassword.setTextColor(ContextCompat.getColor(ChangePasswordActivity.this, R.color.item_title));
                return;
            } else if (!password.startsWith(confPassword)) {
                if (etConfPassword.getCurrentTextColor() != ContextCompat.getColor(ChangePasswordActivity.this, R.color.item_red_field)) {
                    etConfPassword.setTextColor(ContextCompat.getColor(ChangePasswordActivity.this, R.color.item_red_field));
                }
            } else if (etConfPassword.getCurrentTextColor() != ContextCompat.getColor(ChangePasswordActivity.this, R.color.item_title)) {
                etConfPassword.setTextColor(ContextCompat.getColor(ChangePasswordActivity.this, R.color.item_title));
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {


        }
    }

}
