/*
 * Receives content that other apps share into this app and sends it to chats the user picks. When
 * no client connection exists yet, it schedules a relaunch of the app that carries the share
 * intent's action, type and extras, then closes. Otherwise it shows a contact and session picker
 * fragment, whose selections collect in the static GetSelContactsFragment.checkedItems list.
 * Tapping the OK item chooses the text, single-file or multi-file handler from the intent's
 * action, type and EXTRA_STREAM. Each handler resolves every selected item to a SessionInfo and
 * sends through SendRequest or FileUtils, then the selection is cleared and the activity finishes.
 */
package smile.ringotel.it.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.activity.PermissionRequestCallback;
import smile.android.api.client.SendRequest;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.files.FileUtils;
import smile.android.api.util.images.ImageCache;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.getselected.GetSelContactsFragment;
import smile.ringotel.it.sessions.sendtosession.SendToSessionFragment;

public class ShareActivity extends PermissionRequestActivity implements MenuItem.OnMenuItemClickListener, SendToSessionFragment.OnAddToChatListFragmentInteractionListener, PermissionRequestCallback {


    private ProgressDialog waitDialog;
    private RelativeLayout rlPBContainer = null;

    private ListView lvCalls;


    /**
     * Picker created in onCreate, and only when the client connector exists; it is placed in
     * container_body.
     */
    private GetSelContactsFragment getSelContactsFragment;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.callshistory);

        Toolbar toolbar = findViewById(R.id.toolbarShare);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        ((TextView) findViewById(R.id.tvUserName)).setText(getString(R.string.share_with));


        // Logs the incoming action, type and every extra key/value pair, to trace what the sharing
        // app sent.
        MobileApplication.toLog(ShareActivity.class.getSimpleName(), "getIntent().getAction() " + getIntent().getAction());
        MobileApplication.toLog(ShareActivity.class.getSimpleName(), "getIntent().getType() " + getIntent().getType());
        if (getIntent().getExtras() != null) {
            MobileApplication.toLog(ShareActivity.class.getSimpleName(), "getIntent().getExtras() " + getIntent().getExtras());
            for (String key : getIntent().getExtras().keySet()) {
                MobileApplication.toLog(ShareActivity.class.getSimpleName(), "Key: " + key + " Value: " + getIntent().getExtras().get(key));
            }

        }


        // Registers this activity for permission results from the base class before onResume runs
        // its storage permission check.
        setPermissionRequestCallback(this);

        try {
            // A null connector means no client session is running, so the share cannot be
            // delivered here; startActivity schedules a relaunch with the share data and this
            // screen closes 200 ms later.
            if (ClientSingleton.getClassSingleton().getClientConnector() == null) {
                startActivity();
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        finish();
                    }
                }, 200);

            } else {


                try {

                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    getSelContactsFragment = GetSelContactsFragment.newInstance(true, null);
                    fragmentTransaction.replace(R.id.container_body, getSelContactsFragment);
                    // commitAllowingStateLoss lets the transaction go through even if the activity
                    // state has already been saved, instead of throwing.
                    fragmentTransaction.commitAllowingStateLoss();

                    // Black window background and, on API 21 and later, the status bar colour
                    // taken from MainActivity.statusBarColor.
                    ShareActivity.this.getWindow().getDecorView().setBackgroundColor(Color.BLACK);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Window window = ShareActivity.this.getWindow();
                        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                        window.setStatusBarColor(ShareActivity.this.getResources().getColor(MainActivity.statusBarColor));
                    }
                } catch (Exception e) {

                    // Any failure while building the picker closes the screen after the same 200
                    // ms delay rather than leaving an empty activity.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            finish();
                        }
                    }, 200);

                }

            }
        } catch (Exception e) {
            // Errors from the connector check or from startActivity close the screen at once.
            e.printStackTrace();
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();



        // Runs on every resume, so returning from the system permission dialog checks storage
        // access again; the base class decides what the flag and the tag mean.
        checkExternalStoragePermission(true, "null.documents");
    }

    // Relaunches the app shortly with the shared content when there is no client connection yet
    private void startActivity() {
        // The launch intent gets CLEAR_TOP, CLEAR_TASK and NEW_TASK so the app starts in a fresh
        // task rather than on top of this share screen.
        final String packageName = ClientSingleton.getClassSingleton().getApplicationContext().getPackageName();
        Intent i = ClientSingleton.getClassSingleton().getApplicationContext().getPackageManager().getLaunchIntentForPackage(packageName);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


        Intent intent = this.getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // The share's action and type are copied under these key names, and all original extras
        // such as EXTRA_STREAM or EXTRA_TEXT are copied as they are, so the relaunched app
        // receives the shared content.
        i.putExtra("actionStare", action);
        i.putExtra("typeShare", type);

        i.putExtras(getIntent().getExtras());


        // With FLAG_UPDATE_CURRENT and a fixed request code, a second share before the alarm fires
        // replaces the extras of the same pending intent instead of creating another.
        PendingIntent mPendingIntent = PendingIntent.getActivity(getApplicationContext(), 1234568668, i, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager mgr = (AlarmManager) ClientSingleton.getClassSingleton().getApplicationContext().getSystemService(Context.ALARM_SERVICE);

        // The alarm fires 500 ms from now on the wall clock, after this activity has finished at
        // 200 ms; RTC_WAKEUP wakes the device if it is asleep.
        mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 500, mPendingIntent);

    }


    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Consumes every item by returning true; only the Up/home item has an effect, closing the
     * screen without sending anything.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return true;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ImageCache cache = MobileApplication.getInstance().getImageCache();

        getMenuInflater().inflate(R.menu.ok_menu, menu);

        MenuItem miOk = menu.findItem(R.id.action_ok);

        // The tick icon comes from an SVG resource chosen by the dark-theme flag, and clicks on
        // the OK item go to onMenuItemClick in this activity.
        Bitmap done = cache.getSvgBitmap(!ClientSingleton.IS_DARK_THEME ? R.raw.nav_done : R.raw.nav_done_night, false);


        miOk.setIcon(new BitmapDrawable(getResources(), done));
        miOk.setVisible(true);
        miOk.setOnMenuItemClickListener(this);


        return true;
    }

    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.action_ok) {

            // The picker fragment fills this static list; a SessionInfo is used directly, any
            // other item is cast to ContactInfo, and items that are neither are skipped when that
            // cast fails inside the catch.
            List<Object> selected = GetSelContactsFragment.checkedItems;

            MobileApplication.toLog(getClass().getSimpleName(), "sendMessage selected=" + selected);

            if (!selected.isEmpty()) {


                Intent intent = getIntent();
                String action = intent.getAction();
                String type = intent.getType();

                MobileApplication.toLog(getClass().getSimpleName(), "sendMessage action=" + action + " type=" + type + " getIntent().hasExtra(Intent.EXTRA_STREAM)=" + getIntent().hasExtra(Intent.EXTRA_STREAM) + " getIntent().hasExtra(MessageInfo)=" + getIntent().hasExtra("MessageInfo"));

                if (Intent.ACTION_SEND.equals(action) && type != null) {
                    if ("text/plain".equals(type)|| "*/*".equals(type)) {
                        if (!getIntent().hasExtra(Intent.EXTRA_STREAM)) {
                            handleSendText(intent, selected);
                        } else {
                            handleSendFile(intent, selected);
                        }
                    } else {
                        handleSendFile(intent, selected);
                    }
                } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
                    if (!getIntent().hasExtra(Intent.EXTRA_STREAM)) {
                        handleSendText(intent, selected);
                    } else {
                        handleSendMultipleFiles(intent, selected);
                    }

                }
            }

            // Cleared in every case, even when nothing was selected, because the static list would
            // otherwise carry this selection into the next share; the screen then closes after 200
            // ms.
            GetSelContactsFragment.checkedItems.clear();
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    finish();
                }
            }, 200);

        }

        // Returning false lets the framework go on to onOptionsItemSelected, which has no effect
        // for this item.
        return false;
    }


    /**
     * EXTRA_TEXT may be a single String or a list; list entries are joined in order with nothing
     * between them, so ab and cd give abcd. Any other type leaves the message empty, and an empty
     * message goes to nobody.
     */
    private void handleSendText(Intent intent, List<Object> users) {
        String message = "";
        Object obj = intent.getExtras().get(Intent.EXTRA_TEXT);
        if (obj instanceof String) {
            message = obj.toString();
        } else if (obj instanceof ArrayList) {
            ArrayList<String> lines = (ArrayList) obj;
            for (int i = 0; i < lines.size(); i++) {
                message += lines.get(i);
            }
        }


        if (message != null && !message.isEmpty()) {
            for (Object user : users) {
                sendMessage(message, user);
            }


        }

    }



    /**
     * Sends the single EXTRA_STREAM URI to each selected item; a missing stream sends nothing.
     */
    void handleSendFile(Intent intent, List<Object> users) {
        Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (imageUri != null) {
            for (Object user : users) {
                sendFile(imageUri, user);
            }

        }
    }


    /**
     * Every URI goes to every recipient, grouped by recipient: two recipients and three files make
     * six sendFile calls, with all of the first recipient's before the second's.
     */
    void handleSendMultipleFiles(Intent intent, List<Object> users) {
        ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (imageUris != null) {
            for (Object user : users) {
                for (Uri imageUri : imageUris) {
                    sendFile(imageUri, user);
                }
            }

        }
    }


    /**
     * Resolves the target: a SessionInfo is used as it is; otherwise the item is treated as a
     * ContactInfo and its session is looked up by user ID. A failed cast or lookup is swallowed
     * and leaves null, and that recipient is skipped without notice.
     */
    private void sendFile(Uri fileUri, Object chatElement) {
        SessionInfo sessionInfo = null;
        if (chatElement instanceof SessionInfo) {
            sessionInfo = (SessionInfo) chatElement;
        } else {
            try {
                sessionInfo = ClientSingleton.getClassSingleton().getExistSessionInfoByUserId(((ContactInfo) chatElement).getUserID());
            } catch (Exception e) {
            }
        }

        if (sessionInfo != null) {

            FileUtils.sendFile(fileUri, sessionInfo);


        }
    }
    /**
     * Resolves the target the same way as sendFile, then sends the text through SendRequest with
     * this activity as context.
     */
    private void sendMessage(String message, Object chatElement) {
        SessionInfo sessionInfo = null;
        if (chatElement instanceof SessionInfo) {
            sessionInfo = (SessionInfo) chatElement;
        } else {
            try {
                sessionInfo = ClientSingleton.getClassSingleton().getExistSessionInfoByUserId(((ContactInfo) chatElement).getUserID());
            } catch (Exception e) {
            }
        }

        if (sessionInfo != null) {

            SendRequest.sendMessage(ShareActivity.this, message, sessionInfo, -1, null);

        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * The interface callbacks from here to the end have empty bodies, so those actions have no
     * effect on this screen.
     */
    @Override
    public void openFileChooser() {

    }

    @Override
    public void sendLocation() {

    }


    @Override
    public void openCamera() {

    }

    @Override
    public void openMessageRecorder() {

    }

    @Override
    public void openGallery() {

    }

    @Override
    public void sendSms(String number) {

    }

    @Override
    public void getMobileCallLog() {


    }

    @Override
    public void makeCall(String name) {

    }

    @Override
    public void makeVideoCall(Object callElement) {

    }

    @Override
    public void makeAudioCall(Object callElement) {

    }

    @Override
    public void onAddToChatListFragmentInteraction(int itemNumber, boolean logicalValue) {

    }

    @Override
    public void onAddToChatListFragmentInteraction(ContactInfo contactInfo) {

    }
}
