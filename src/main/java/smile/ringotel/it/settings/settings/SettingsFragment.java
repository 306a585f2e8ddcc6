/*
 * Builds the settings screen hosted by SettingsActivity. onCreateView inflates the layout and
 * hides rows that don't apply. It then sets each switch from stored values in ClientSettings,
 * ClientSingleton properties or FileUtils, and wires listeners that write each change back at
 * once. The host activity, captured in onAttach, is used for page navigation through setFragment,
 * permission requests, contact loading and launching the system calling-account screen. Dialogs
 * built in code send a log with a user note or clear local data and delete the user before
 * exiting. save() re-applies the media setting and reports whether the theme choice differs from
 * the one in use.
 */
package smile.ringotel.it.settings.settings;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import smile.android.api.audio.call.notification.CallNotification;
import smile.android.api.audio.utils.VoiceUtils;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.Constants;
import smile.android.api.client.SendRequest;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.notification.NotificationHelper;
import smile.android.api.notification.NotificationsUtils;
import smile.android.api.util.files.FileUtils;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.settings.SettingsActivity;

public class SettingsFragment extends Fragment
{
    /**
     * Host activity, cast and stored in onAttach; every listener and dialog reaches the activity
     * through it, so it must be set before onCreateView runs, which the fragment lifecycle
     * ensures.
     */
    private SettingsActivity context;

    /**
     * Root of the inflated layout; save(), checkedPhoneAccount() and makeUnderline() look up views
     * through it, so they need onCreateView to have run first.
     */
    private View mView;
    private boolean isCheckTTS = false;
    private AlertDialog alertDialog;

    public SettingsFragment(){}
    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("UseRequireInsteadOfGet")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is not attached to container here (false); the fragment manager attaches the
        // returned view itself.
        mView = inflater.inflate(R.layout.settings_settings, container, false);

        // The clear-data and synchronize rows are hidden together with their separator views, so
        // no divider is left behind for a hidden row.
        if (mView.findViewById(R.id.btClearData).getVisibility() != View.GONE)
        {
            mView.findViewById(R.id.btClearData).setVisibility(View.GONE);
            mView.findViewById(R.id.vClearData).setVisibility(View.GONE);
        }
        if (mView.findViewById(R.id.llSynchronize).getVisibility() != View.GONE)
        {
            mView.findViewById(R.id.llSynchronize).setVisibility(View.GONE);
            mView.findViewById(R.id.vSynchronize).setVisibility(View.GONE);
        }

        // Index 2 is passed to the activity's setFragment to open the PBX settings page; the index
        // meaning lives in SettingsActivity.
        mView.findViewById(R.id.btPBXSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.setFragment(2);
            }
        });

        // The email entry is wired to page 3 only when the singleton reports channels; otherwise
        // the whole email row is hidden and has no listener.
        if (ClientSingleton.getClassSingleton().isWithChannels())
            mView.findViewById(R.id.btEmail).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    context.setFragment(3);
                }
            });
        else
            if (mView.findViewById(R.id.llEmail).getVisibility() != View.GONE)
                mView.findViewById(R.id.llEmail).setVisibility(View.GONE);


        // The static default is handed to FileUtils, and the value it returns decides the switch's
        // starting state.
        boolean useExternal = ClientApplication.SHARE_TO_EXTERNAL_STORE;
        useExternal = FileUtils.isSaveFileOnExternalStore(useExternal);

        ((SwitchCompat) mView.findViewById(R.id.swSaveCopyExternal)).setChecked(useExternal);
        ((SwitchCompat) mView.findViewById(R.id.swSaveCopyExternal)).setOnCheckedChangeListener((compoundButton, b) -> {
            // Switching on without write permission asks for it; otherwise the choice is stored
            // where FileUtils reads it.
            if (b && context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // In this branch nothing is stored; persisting the choice is left to the
                // activity's permission flow.
                context.checkWriteExternalPermission();
            } else {
                FileUtils.setSaveFileOnExternalStore(b, "null.documents");
            }
        });

        // The stored flag shows as on only while READ_CONTACTS is still granted. For example, if
        // the flag is true but the permission was revoked, the switch starts off. This call uses
        // context directly and relies on onAttach having run.
        boolean isContactBook = ClientSettings.getBoolean("keyCallContacts", false);
        isContactBook = isContactBook && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
        ((SwitchCompat) mView.findViewById(R.id.swSynchronizeContacts)).setChecked(isContactBook);
        ((SwitchCompat) mView.findViewById(R.id.swSynchronizeContacts)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b && context != null){
                    // Turning on stores the flag and loads the contact book only when
                    // checkCBPermission() returns true; otherwise nothing is stored and the flag
                    // keeps its old value.
                    if(context.checkCBPermission()) {
                        ClientSettings.setParameter("keyCallContacts", b);
                        context.loadContactBook();
                    }
                }
                else{
                    // Turning off, or a null context, first tells the connector to stop exporting
                    // contacts. A failure there is only printed, and the flag is still saved as
                    // false below.
                    try {
                        ClientSingleton.getClassSingleton().getClientConnector().setProperty("exportContacts", false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ClientSettings.setParameter("keyCallContacts", b);
                }
            }
        });

        // The Bluetooth call-interface row is set up only below Android O; from O on, the row is
        // hidden and none of these listeners exist.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            boolean useCallBluetoothInterface = ClientSettings.getBoolean("keyUseCallBluetoothInterface", false);
            ((SwitchCompat) mView.findViewById(R.id.swBluetoothCallInterface)).setChecked(useCallBluetoothInterface);

            // When the stored flag is on, the account warning's visibility is refreshed from the
            // live connection state, and the label is underlined to show it can be tapped.
            if(useCallBluetoothInterface)
                checkedPhoneAccount();

            if(useCallBluetoothInterface)
                makeUnderline(true);

            ((SwitchCompat) mView.findViewById(R.id.swBluetoothCallInterface)).setOnCheckedChangeListener((compoundButton, b) -> {
                // Turning on may open the system account screen through checkPhoneAccount().
                // Turning off only hides the warning. In both cases the label underline follows
                // the switch, and the flag is stored.
                if(b)
                    checkPhoneAccount();
                else
                    mView.findViewById(R.id.tvPhoneAccountState).setVisibility(View.GONE);

                makeUnderline(b);

                ClientSettings.setParameter("keyUseCallBluetoothInterface", b);
            });

            // Both the label and the warning open the system account screen, but only while the
            // switch is on; taps do nothing otherwise.
            mView.findViewById(R.id.tvBluetoothCallInterface).setOnClickListener(view -> {
                if(((SwitchCompat) mView.findViewById(R.id.swBluetoothCallInterface)).isChecked()) {
                    phoneAccountIntent();
                }
            });

            mView.findViewById(R.id.tvPhoneAccountState).setOnClickListener(view -> {
                if(((SwitchCompat) mView.findViewById(R.id.swBluetoothCallInterface)).isChecked()) {
                    phoneAccountIntent();
                }
            });

            // The warning text is always underlined; whether it shows at all is decided in
            // checkedPhoneAccount().
            TextView text = (TextView) mView.findViewById(R.id.tvPhoneAccountState);
            text.setPaintFlags(text.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
        else{
            mView.findViewById(R.id.llBluetoothCallInterface).setVisibility(View.GONE);
        }


        // The caller-number announcement flag is read and written only through ClientSettings
        // under the VoiceUtils key.
        boolean isVoiceSettings = ClientSettings.getBoolean(VoiceUtils.VOICE_ANNOUNCE_CALLER_NUMBER, false);
        ((SwitchCompat) mView.findViewById(R.id.swVoice)).setChecked(isVoiceSettings);
        ((SwitchCompat) mView.findViewById(R.id.swVoice)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                ClientSettings.setParameter(VoiceUtils.VOICE_ANNOUNCE_CALLER_NUMBER, b);
            }
        });

        // Media auto-load comes from a singleton property, and each toggle writes it straight to
        // the connector. A failing write is only printed, so the switch can differ from the stored
        // property until save() runs.
        boolean isLoadMedia = ClientSingleton.getClassSingleton().getBooleanProperty("autoloadmedia");
        ((SwitchCompat) mView.findViewById(R.id.swLoadMedia)).setChecked(isLoadMedia);

        ((SwitchCompat) mView.findViewById(R.id.swLoadMedia)).setOnCheckedChangeListener((buttonView, isChecked) -> {
            try {
                ClientSingleton.getClassSingleton().getClientConnector().setProperty("autoloadmedia", isChecked);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // Same pattern as media auto-load: the show-all-chats property is read from the singleton
        // and written through the connector on each toggle.
        boolean isShowAllChats = ClientSingleton.getClassSingleton().getBooleanProperty(Constants.SHOW_ALL_CHATS);
        ((SwitchCompat) mView.findViewById(R.id.swShowAllChats)).setChecked(isShowAllChats);

        ((SwitchCompat) mView.findViewById(R.id.swShowAllChats)).setOnCheckedChangeListener((buttonView, isChecked) -> {
            try {
                ClientSingleton.getClassSingleton().getClientConnector().setProperty(Constants.SHOW_ALL_CHATS, isChecked);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // The version label is built from the package's versionName. Any lookup failure is
        // printed, and the label keeps whatever text the layout gives it.
        try {
            PackageInfo info = ClientSingleton.getClassSingleton().getPackageManager().getPackageInfo(ClientSingleton.getClassSingleton().getPackageName(), 0);
            String version = context.getString(R.string.settings_log_l0) + " " + info.versionName;

            ((TextView) mView.findViewById(R.id.tvVersion)).setText(version);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mView.findViewById(R.id.btSendLog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // A log is offered only when a connector exists and the current user's state is
                // not 0.
                if(ClientSingleton.getClassSingleton().getClientConnector() == null)
                    return;

                ContactInfo user = ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false);
                if(user != null && user.getState() != 0)
                    sendLog();
            }
        });

        mView.findViewById(R.id.btClearData).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // A user state of 0 returns without showing the confirmation dialog.
                ContactInfo user = ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false);
                if(user.getState() == 0)
                    return;

                showAlert();
            }
        });


        ((SwitchCompat) mView.findViewById(R.id.swChangeTheme)).setChecked(ClientSingleton.IS_DARK_THEME);
        // The theme switch is loaded with the current theme and then hidden. save() still compares
        // its checked state against IS_DARK_THEME.
        mView.findViewById(R.id.llChangeTheme).setVisibility(View.GONE);

        return mView;
    }

    private void onThemeChanged(CompoundButton buttonView, boolean isChecked){
        ClientSettings.setParameter(Constants.IS_DARK_THEME, isChecked);

        context.switchThreme();
    }

    /**
     * When the calling-account connection is missing, this creates the connection service
     * controller and then opens the system screen so the user can enable the account. When it is
     * present, nothing happens.
     */
    private void checkPhoneAccount(){
        if(!ClientSingleton.getClassSingleton().checkAccountConnection()){
            ClientSingleton.getClassSingleton().createConnectionServiceController();
            phoneAccountIntent();
        }
    }

    // Opens the system screen where calling accounts are enabled
    private void phoneAccountIntent(){
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.android.server.telecom",
                "com.android.server.telecom.settings.EnableAccountPreferenceActivity"));
        // CLEAR_TOP makes an existing instance of that settings activity be reused instead of
        // another being stacked on top of it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Started on the activity rather than the fragment, so the result with request code PHONE_ACCOUNT_ENABLE
        // is delivered to SettingsActivity's onActivityResult, not to this fragment.
        context.startActivityForResult(intent, SettingsActivity.PHONE_ACCOUNT_ENABLE);
    }

    /**
     * Shows the "account not enabled" warning when checkAccountConnection() returns false and
     * hides it when it returns true. The check is made twice, once for the log line and once for
     * the visibility.
     */
    public void checkedPhoneAccount(){

        Log.e(getClass().getCanonicalName(), "checkedPhoneAccount checkAccountConnection="+ClientSingleton.getClassSingleton().checkAccountConnection());

        mView.findViewById(R.id.tvPhoneAccountState).setVisibility(!ClientSingleton.getClassSingleton().checkAccountConnection() ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets or clears only the underline bit and keeps the other paint flags. For example, flags
     * 0x41 OR UNDERLINE_TEXT_FLAG (0x08) give 0x49, and ANDing 0x49 with its complement gives back
     * 0x41.
     */
    private void makeUnderline(boolean b){
        TextView text = (TextView) mView.findViewById(R.id.tvBluetoothCallInterface);

        if(b)
            text.setPaintFlags(text.getPaintFlags() |   Paint.UNDERLINE_TEXT_FLAG);
        else
            text.setPaintFlags(text.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));

    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void makeNotificationChannelsMenu() {
        int sdk = Build.VERSION.SDK_INT;

        LinearLayout menuBar = new LinearLayout(context);
        menuBar.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        menuBar.setOrientation(LinearLayout.VERTICAL);

        for (int i = 0; i < 2; i++) {

            String nc_title = "";
            if(i == 0){
                nc_title = "Messages Notification";
            }
            else{
                nc_title = "Call Notification";
            }

            LinearLayout myTr = new LinearLayout(context);
            TableRow.LayoutParams params_tr = new TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT, 1.0f);

            params_tr.leftMargin = ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.start_button_hheight);
            params_tr.rightMargin = ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.start_button_hheight);
            params_tr.bottomMargin = ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.contat_empty);

            myTr.setMinimumHeight(ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.sip_height));

            TextView txtRow = new TextView(context);
            menuBar.addView(txtRow);

            txtRow.setLayoutParams(params_tr);

            myTr.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            txtRow.setGravity(Gravity.CENTER);
            txtRow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            txtRow.setText(nc_title);
            txtRow.setTag(String.valueOf(i));
            txtRow.setLines(2);
            txtRow.setTextColor(context.getResources().getColor(R.color.menu_foregraund));

            txtRow.setId(i);

            GradientDrawable gd = new GradientDrawable();
            gd.setStroke(1, context.getResources().getColor(R.color.dividerListColor));

            txtRow.setOnClickListener(view -> {

                String channelId = txtRow.getTag().equals("0") ? NotificationsUtils.STR_ONGOING_NOTIFICATION_ID : CallNotification.CALL_NOTIFICATION_LOW_ID;

                Intent intent = NotificationHelper.goToNotificationSettings(channelId);

                if (!ClientSingleton.getClassSingleton().isIntentCallable(intent)) {

                    ClientSingleton.toLog(getClass().getSimpleName(), "not callable intent " + intent);

                    ClientSingleton.showAlert(context, getString(R.string.battery_control_warning), getString(R.string.error_warning));

                } else {
                    context.startActivity(intent);
                    alertDialog.dismiss();
                }
            });
        }

        TableRow.LayoutParams params_bclose = new TableRow.LayoutParams(
                150, TableRow.LayoutParams.MATCH_PARENT, 1.0f);
        params_bclose.rightMargin = ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.start_button_hheight);
        params_bclose.gravity = Gravity.END;

        LinearLayout myTr = new LinearLayout(context);
        TableRow.LayoutParams params_tr = new TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT, 1.0f);

        myTr.setLayoutParams(params_tr);
        myTr.setGravity(Gravity.END);

        Button butClose = new Button(context);
        myTr.addView(butClose);

        menuBar.addView(myTr);

        butClose.setText(R.string.close);
        butClose.setTextColor(context.getResources().getColor(R.color.menu_foregraund));
        butClose.setTextSize(14);

        if(sdk < Build.VERSION_CODES.JELLY_BEAN)
            butClose.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.clickable));
        else
            butClose.setBackground(ContextCompat.getDrawable(context, R.drawable.clickable));

        butClose.setOnClickListener(view -> alertDialog.dismiss());

        alertDialog = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.action_call_to_action)
                .setView(menuBar)
                .create();

        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    private boolean isBluetoothPermissionGranted(){
        boolean ret = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            ret =  (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) ==
                    PackageManager.PERMISSION_GRANTED&&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADMIN) ==
                            PackageManager.PERMISSION_GRANTED);
            return ret;
        }
        else
            return ret;
    }

    /**
     * Builds a dialog with an editable note between two 1-pixel separators. Confirming it sends
     * the log file together with the note.
     */
    private void sendLog()
    {
        int logHeight = MobileApplication.getApplicationResources().getDimensionPixelSize(R.dimen.send_log_height);

        LinearLayout menuLayout = new LinearLayout(getContext());
        menuLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                logHeight));
        menuLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout topSeparator = new LinearLayout(getContext());
        topSeparator.setLayoutParams(new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, 1));
        menuLayout.addView(topSeparator);

        final EditText noteInput = new EditText(getActivity());
        try {
            MobileApplication.getInstance().setCursorColor(noteInput, getResources().getColor(R.color.cursorColor));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // These params replace the ViewGroup params set above, so the layout wraps its content
        // with weight 1, and logHeight no longer limits its height.
        menuLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

        noteInput.setGravity(Gravity.TOP | Gravity.LEFT);
        noteInput.setPadding(30, 10, 30, 10);
        noteInput.setMaxLines(10);

        // The note field is at least one big-button height tall and holds up to 10 lines.
        int minHeight = ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.button_big_size);

        noteInput.setMaxLines(10);
        noteInput.setMinHeight(minHeight);

        // The text colour is taken from the host activity's resources, which keeps it consistent
        // with the activity's theme.
        noteInput.setTextColor(context.getResources().getColor(R.color.textColor));

        menuLayout.addView(noteInput);

        LinearLayout bottomSeparator = new LinearLayout(getContext());
        bottomSeparator.setLayoutParams(new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, 1));
        menuLayout.addView(bottomSeparator);

        AlertDialog alert = new AlertDialog.Builder(getContext(),   R.style.AppCompatAlertDialogStyle)
                .setTitle(getString(R.string.settings_log_l1))
                .setMessage(getString(R.string.settings_log_l2))
                .setView(menuLayout)
                .setPositiveButton(getString(R.string.settings_log_l3),new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        try
                        {
                            // The note is read only when the positive button is pressed. Any
                            // failure in sending goes to the application error log instead of
                            // reaching the dialog.
                            ClientSingleton.sendLogFile(false, noteInput.getText().toString());
                        }
                        catch (Exception e)
                        {
                            MobileApplication.errorToLog(e);
                        }
                    }
                }).setNegativeButton( getString(R.string.settings_log_l4), null).create();

        // The negative button is restyled in the show callback, when the dialog's buttons exist.
        // It gets side margins and the item title colour.
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button button = ((AlertDialog) dialogInterface)
                        .getButton(AlertDialog.BUTTON_NEGATIVE);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

                int marhin = MobileApplication.getApplicationResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                params.setMargins(marhin, 0, marhin, 0);
                button.setLayoutParams(params);
                button.setTextColor(ContextCompat.getColor(context, R.color.item_title));
            }
        });

        alert.show();
    }



    /**
     * Writes the media auto-load setting only when the switch differs from the stored property;
     * the two OR tests amount to "values differ". It returns true only when the theme switch
     * differs from IS_DARK_THEME, after storing the new choice. For example, with the dark theme
     * off and the switch on, it stores true and returns true. Errors from the connector are thrown
     * to the caller.
     */
    public boolean save() throws Exception
    {
        boolean isLoadMedia = ClientSingleton.getClassSingleton().getBooleanProperty("autoloadmedia");
        boolean loadMedia = ((SwitchCompat) mView.findViewById(R.id.swLoadMedia)).isChecked();

        if((isLoadMedia && !loadMedia) || (!isLoadMedia && loadMedia))
            ClientSingleton.getClassSingleton().getClientConnector().setProperty("autoloadmedia", loadMedia);


        boolean b = ((SwitchCompat) mView.findViewById(R.id.swChangeTheme)).isChecked();

        if((ClientSingleton.IS_DARK_THEME && !b) || (!ClientSingleton.IS_DARK_THEME && b)) {
            Log.e(getClass().getSimpleName(), "Constants.IS_DARK_THEME checked="+b);
            ClientSettings.setParameter(Constants.IS_DARK_THEME, b);

            return true;
        }

        return false;
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Any host other than SettingsActivity makes this cast throw ClassCastException, so the
        // fragment can only live in that activity.
        this.context = (SettingsActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Asks for confirmation before clearing local data and deleting the user.
     */
    @SuppressLint("NewApi")
    public void showAlert(){

        // The message is HTML. The first part is a coloured warning, and the second joins four
        // clear_data strings with line breaks.
        String title1 = "<font color=\"red\">" + getString(R.string.clear_data1_)  + "<br/><br/></font>";
        String title2 = "<font color=\"black\">" + getString(R.string.clear_data2_) + "<br/><br/>" + getString(R.string.clear_data3_) + "<br/>" + getString(R.string.clear_data4_) + "<br/>" + getString(R.string.clear_data5_) + "</font>";

        String t = title1 + title2;

        // In the dark theme the same text is rebuilt with lighter colours, replacing the
        // light-theme version built above.
        if(ClientSingleton.IS_DARK_THEME) {
            title1 = "<font color=\"#E65D5D\">" + getString(R.string.clear_data1_) + "<br/><br/></font>";
            title2 = "<font color=\"#A5A8B8\">" + getString(R.string.clear_data2_) + "<br/><br/>" + getString(R.string.clear_data3_) + "<br/>" + getString(R.string.clear_data4_) + "<br/>" + getString(R.string.clear_data5_) + "</font>";

            t = title1 + title2;
        }

        AlertDialog alertDialog = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(getString(R.string.warning_warning))
                .setMessage(Html.fromHtml(t))
                .setNegativeButton(R.string.start_help_button, null)
                .setPositiveButton(R.string.email_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try
                        {
                            // Local store directories are cleared first. A failure is printed and
                            // does not stop the user deletion that follows.
                            FileUtils.clearStoreDirectories();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try
                        {
                            // After the delete request, the app exit runs 2000 ms later on the
                            // main looper. If deleteUser throws, the exit is not scheduled.
                            SendRequest.deleteUser(context);

                            Handler mHandler = new Handler(getContext().getMainLooper());
                            mHandler.postDelayed(new Runnable()
                            {
                                public void run()
                                {
                                    ClientSingleton.getClassSingleton().doOnExit();
                                }
                            }, 2000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).create();

        // Same negative-button styling as the log dialog, but the margin is read from the host
        // activity's resources.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button button = ((AlertDialog) dialogInterface)
                        .getButton(AlertDialog.BUTTON_NEGATIVE);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

                int marhin = context.getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);

                params.setMargins(marhin, 0, marhin, 0);
                button.setLayoutParams(params);

                button.setTextColor(ContextCompat.getColor(context, R.color.item_title));
            }
        });

        try
        {
            alertDialog.show();
        }
        catch (Exception ex)
        {
        }
    }
}
