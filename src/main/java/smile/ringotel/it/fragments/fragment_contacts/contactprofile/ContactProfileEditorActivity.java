/*
 * Lets the signed-in user edit their own profile (display name, about text and avatar) and send
 * the result to the server. onCreate gets the user's ContactInfo from the client connector and
 * closes the screen if the connector or the info is missing. initComponents fills the views from
 * that info, and a one-shot layout listener on the app bar records its size and starts
 * SetCurrentAvatar. A new avatar comes from the camera (openFrontCamera, then SetPhotoAvatar) or
 * from a picker (showFileChooser, then SetUriAvatar), routed through onActivityResult; both store
 * the chosen file in pictureImagePath, which update() passes to setAvatar before sending the
 * contact info and returning ACTION_UPDATE_LIST. A receiver registered in onResume shows or hides
 * the connection-lost banner.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactprofile;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.activity.PermissionRequestCallback;
import smile.android.api.audio.AudioCaller;
import smile.android.api.client.IntentConstants;
import smile.android.api.client.SendRequest;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.files.FileLocation;
import smile.android.api.util.files.FileUtils;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.images.ScalingUtilities;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.util.TypeConstantsIT;

/**
 * Serves as the click listener for its own buttons and as the permission callback: openCamera,
 * openGallery and the two call methods forward to real actions, while the other callback methods
 * do nothing.
 */
public class ContactProfileEditorActivity extends PermissionRequestActivity implements View.OnClickListener, PermissionRequestCallback {
    /**
     * Created lazily by initReceiver and unregistered in onDestroy; null means it was never
     * registered.
     */
    private StateBroadcastReceiver stateBroadcastReceiver;
    /**
     * initComponents fills each pair of tables. The first table of a pair maps a TypeConstantsIT
     * constant to its localized resource label, and the second maps the label back. names/ns cover
     * contact types, jobs/js cover job types and addresses/as cover address types.
     */
    private Hashtable<String, String> contact_names = new Hashtable<String, String>();
    private Hashtable<String, String> contact_ns = new Hashtable<String, String>();
    private Hashtable<String, String> contact_jobs = new Hashtable<String, String>();
    private Hashtable<String, String> contact_js = new Hashtable<String, String>();
    private Hashtable<String, String> contact_addresses = new Hashtable<String, String>();
    private Hashtable<String, String> contact_as = new Hashtable<String, String>();
    private Hashtable<Integer, View> phoneViews = new Hashtable<Integer, View>();
    private Hashtable<Integer, View> addressViews = new Hashtable<Integer, View>();
    private Hashtable<Integer, View> jobViews = new Hashtable<Integer, View>();
    public Hashtable<String, List> contacts = new Hashtable<String, List>();
    public Hashtable<String, List> jobs = new Hashtable<String, List>();
    public Hashtable<String, List> addresses = new Hashtable<String, List>();
    private String[] scontact_types;
    private String[] scontact_jobs;
    private String[] scontact_addresses;
    private int currentPhone = 1;
    private int currentAddress = 1;
    private int currentJob = 1;
    private LinearLayout llPhones;
    private LinearLayout llJobs;
    private LinearLayout llAddresses;
    private ContactInfo contactInfo;
    /**
     * Shared cache used both for the SVG icons and for the scaled avatar bitmaps.
     */
    private ImageCache imageCache = MobileApplication.getInstance().getImageCache();
    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them to choose
     * the avatar task.
     */
    private final int FILE_SELECT_CODE = 0x28;
    private final int PHOTO_SELECT_CODE = 0x29;
    /**
     * Dialog id that onCreateDialog answers with a date picker. Dialog ids and activity request
     * codes are looked up separately, so sharing the value 0x29 with PHOTO_SELECT_CODE does not
     * mix them.
     */
    private final int DIALOG_DATE = 0x29;
    private AppBarLayout appBarLayout;
    /**
     * Updated by the root layout listener in initComponents; softKeyDwon only asks the input
     * method to hide when this is true.
     */
    private boolean showKeyBoard;
    /**
     * Day.month.year pattern, the same shape that onCreateDialog parses and its date callback
     * writes.
     */
    private SimpleDateFormat S1FMT = new SimpleDateFormat("dd.MM.yyyy");
    private boolean namePoolDown = false;
    private boolean isRegistrationMode;
    private TextView tvConnectionLost;
    /**
     * Size of the placeholder avatar, read from dimens; every branch that shows the default icon
     * instead of a photo resets the image view to this size.
     */
    private int profile_def_width;
    private int profile_def_height;
    /**
     * Created while the activity is instantiated on the main thread, so every runnable posted to
     * it runs on the UI thread.
     */
    private Handler mHandler = new Handler();
    private MyImageView imageViewAvatar;
    private boolean isMyProfile = false;
    private AlertDialog menuAlertDialog;
    private boolean takePhotoPressed = false;
    private boolean takeFilePressed = false;
    /**
     * Stay -1 until the app bar's first layout. After that they are both the target size for
     * scaled avatar bitmaps and the size given to the image view when a photo is shown.
     */
    private int appWidth = -1;
    private int appHeight = -1;
    /**
     * The current avatar file. SetCurrentAvatar sets it from the server, the camera or picker
     * tasks replace it, and removeUserIcon sets it to null; update() sends whatever it holds when
     * saving.
     */
    private File pictureImagePath = null;
    /**
     * Fires on the first layout pass, when the app bar has a real size. The avatar task needs
     * those dimensions, so it is started here, and the listener then removes itself so the avatar
     * is loaded only once.
     */
    private ViewTreeObserver.OnGlobalLayoutListener ogl = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            appWidth = appBarLayout.getWidth();
            appHeight = appBarLayout.getHeight();
            new SetCurrentAvatar().execute();
            // removeOnGlobalLayoutListener exists from API 16; older releases only have the
            // deprecated removeGlobalOnLayoutListener.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                appBarLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } else {
                appBarLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // isMyProfile is forced to true below, so every isMyProfile branch in this class takes the
        // user-detail path, not the custom-detail path. The screen finishes before any views are
        // set up when there is no connector or no user info, which lets initComponents assume
        // contactInfo is non-null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_editor_activity);
        Intent intent = getIntent();
        if (intent != null) {
            isRegistrationMode = intent.getBooleanExtra("registrationMode", false);
        }
        isMyProfile = true;
        ClientConnector clientConnector = ClientSingleton.getClassSingleton().getClientConnector();
        Log.e(getClass().getSimpleName(), "isRegistrationMode=" + isRegistrationMode + " clientConnector=" + clientConnector);
        if (clientConnector == null) {
            finish();
            return;
        } else {
            contactInfo = clientConnector.getUserInfo(false);
            if (contactInfo == null) {
                finish();
                return;
            } else {
                initComponents();
            }
        }
    }

    private void initComponents() {
        appBarLayout = (AppBarLayout) findViewById(R.id.app_bar);
        profile_def_width = getResources().getDimensionPixelSize(R.dimen.profile_def_width);
        profile_def_height = getResources().getDimensionPixelSize(R.dimen.profile_def_height);
        imageViewAvatar = (MyImageView) findViewById(R.id.ivAvatar);
        // Avatar loading is deferred to this listener (see ogl) because the bar has no size yet at
        // this point.
        appBarLayout.getViewTreeObserver().addOnGlobalLayoutListener(ogl);
        MobileApplication.toLog("Viewer", "isMyProfile = " + isMyProfile + " contactInfo.toString() " + contactInfo.toString() + " name=" + contactInfo.getName() + " userid=" + ClientSingleton.getClassSingleton().getUserID(contactInfo) + " state=" + contactInfo.getState() + " status=" + MobileApplication.getContactStatus(contactInfo) + " contactInfo.hasAvatar()=" + contactInfo.hasAvatar() + " isRegistrationMode=" + isRegistrationMode);
        MyImageView ibHome = (MyImageView) findViewById(R.id.ivProfileHome);
        ibHome.setImageBitmap(imageCache.getSvgBitmap(!ClientSingleton.IS_DARK_THEME ? R.raw.nav_back : R.raw.nav_back_night));
        ibHome.setOnClickListener(this);
        MyImageView ibDone = (MyImageView) findViewById(R.id.ivProfileDone);
        ibDone.setImageBitmap(imageCache.getSvgBitmap(!ClientSingleton.IS_DARK_THEME ? R.raw.nav_done : R.raw.nav_done_night));
        ibDone.setOnClickListener(this);
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.my_profile));
        setPermissionRequestCallback(this);
        ((TextView) findViewById(R.id.tvProfileName)).setText(ClientSingleton.getClassSingleton().getUserID(contactInfo));
        // Long press copies the user id to the clipboard and shows a confirmation. Returning false
        // leaves the long-click event unconsumed.
        findViewById(R.id.tvProfileName).setOnLongClickListener(new View.OnLongClickListener() {

            public boolean onLongClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copied ContactInfoId Shell", ClientSingleton.getClassSingleton().getUserID(contactInfo));
                clipboard.setPrimaryClip(clip);
                ClientSingleton.showAlert(ContactProfileEditorActivity.this, getString(R.string.user_id_copied), "Warning");
                return false;
            }
        });
        // A contact state of -1 shows the number and a FAB with the delete icon; any other state
        // shows a photo FAB for the own profile. Because isMyProfile is true, onClick opens the
        // avatar menu for either FAB.
        if (contactInfo.getState() == -1) {
            if (isMyProfile) {
                ((TextView) findViewById(R.id.tvProfileNumber)).setText(contactInfo.getNumber());
            } else {
                ((TextView) findViewById(R.id.tvProfileNumber)).setText(getString(R.string.title_profile1));
            }
            FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
            fab.setOnClickListener(this);
            fab.setImageBitmap(MobileApplication.getInstance().getImageCache().getSvgBitmap(R.raw.delete, false));
            fab.show();
        } else {
            if (isMyProfile) {
                FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
                fab.setOnClickListener(this);
                fab.setImageBitmap(MobileApplication.getInstance().getImageCache().getSvgBitmap(R.raw.fab_photo, false));
                fab.show();
            }
        }
        scontact_types = getResources().getStringArray(R.array.contact_types);
        // Constants and resource labels are paired by index, so each resource array must list
        // entries in the same order as its TypeConstantsIT array. The first loop runs to the
        // constant array's length and the other two to the resource array's length, so the array
        // that drives a loop must not be longer than its partner, or the index runs past the
        // shorter one.
        for (int ii = 0; ii < TypeConstantsIT.CONTACT_TYPES.length; ii++) {
            contact_names.put(TypeConstantsIT.CONTACT_TYPES[ii], scontact_types[ii]);
            contact_ns.put(scontact_types[ii], TypeConstantsIT.CONTACT_TYPES[ii]);
        }
        scontact_jobs = getResources().getStringArray(R.array.contact_jobs);
        for (int ii = 0; ii < scontact_jobs.length; ii++) {
            contact_jobs.put(TypeConstantsIT.CONTACT_JOBS[ii], scontact_jobs[ii]);
            contact_js.put(scontact_jobs[ii], TypeConstantsIT.CONTACT_JOBS[ii]);
        }
        scontact_addresses = getResources().getStringArray(R.array.contact_addresses);
        for (int ii = 0; ii < scontact_addresses.length; ii++) {
            contact_addresses.put(TypeConstantsIT.CONTACT_ADDRESSES[ii], scontact_addresses[ii]);
            contact_as.put(scontact_addresses[ii], TypeConstantsIT.CONTACT_ADDRESSES[ii]);
        }
        // Treats the keyboard as shown when the hidden part below the visible frame is over 15% of
        // the root height. For example, a root of 2000 px with a visible bottom of 1200 leaves 800
        // > 300, so it counts as shown; a bottom of 1900 leaves 100, so it does not.
        findViewById(R.id.llBackground).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                findViewById(R.id.llBackground).getWindowVisibleDisplayFrame(r);
                int screenHeight = findViewById(R.id.llBackground).getRootView().getHeight();
                int keypadHeight = screenHeight - r.bottom;
                if (keypadHeight > screenHeight * 0.15) {
                    showKeyBoard = true;
                } else {
                    showKeyBoard = false;
                }
            }
        });
        // Each "email" or "phone" detail (label compared in lower case) overwrites the number
        // line, so the last match wins. Map values show their "value" entry, String values are
        // shown as they are, and any other value type is skipped.
        List details = contactInfo.getUserDetails();
        MobileApplication.toLog(getClass().getSimpleName(), "details=" + details);
        for (ContactInfo.Detail detail : (List<ContactInfo.Detail>) details) {
            String label = detail.getLabel();
            Object key = detail.getValue();
            MobileApplication.toLog(getClass().getSimpleName(), "label=" + label + " key=" + key);
            if ("email".equals(label.toLowerCase()) || "phone".equals(label.toLowerCase())) {
                if (detail.getValue() instanceof Map) {
                    Map values = (Map) detail.getValue();
                    Object value = values.get("value");
                    MobileApplication.toLog(getClass().getSimpleName(), "values=" + values + " value=" + value);
                    TextView tvProfileNumber = (TextView) findViewById(R.id.tvProfileNumber);
                    tvProfileNumber.setText(value.toString());
                } else {
                    if (detail.getValue() instanceof String) {
                        TextView tvProfileNumber = (TextView) findViewById(R.id.tvProfileNumber);
                        tvProfileNumber.setText(key.toString());
                    }
                }
            }
        }
        // Runs only if no email or phone user detail filled the number. It then shows a primary
        // phone detail with a non-null value; if several qualify, the last one wins.
        TextView tvProfileNumber = (TextView) findViewById(R.id.tvProfileNumber);
        if (tvProfileNumber.getText().toString().isEmpty()) {
            List<ContactInfo.Detail> phoneDetails = contactInfo.getPhoneDetails();
            for (int i = 0; i < phoneDetails.size(); i++) {
                ContactInfo.Detail detail = phoneDetails.get(i);
                MobileApplication.toLog(getClass().getSimpleName(), "detail.getLabel().toString()=" + detail.getLabel() + " detail.getValue().toString()=" + detail.getValue() + " detail.isChecked()= " + detail.isChecked());
                if (detail.isPrimary() && detail.getValue() != null) {
                    String phone_number = "";
                    if (detail.getValue() instanceof Map) {
                        Map values = (Map) detail.getValue();
                        Object value = values.get("value");
                        phone_number = (String) value;
                        TextView tvProfileNumber1 = (TextView) findViewById(R.id.tvProfileNumber);
                        tvProfileNumber1.setText(phone_number);
                    } else {
                        tvProfileNumber = (TextView) findViewById(R.id.tvProfileNumber);
                        tvProfileNumber.setText(detail.getValue().toString());
                    }
                }
            }
        }
        // Keeps the soft keyboard closed when the screen opens, even if an edit field takes focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        tvConnectionLost = (TextView) findViewById(R.id.tvConnectionLost);
        ClientConnector clientConnector = ClientSingleton.getClassSingleton().getClientConnector();
        ContactInfo userInfo = clientConnector.getUserInfo(false);
        // Connection state 0 counts as disconnected, and only then is the banner visible;
        // StateBroadcastReceiver repeats the same check on every state change.
        tvConnectionLost.setVisibility(userInfo.getState() != 0 ? View.GONE : View.VISIBLE);
        setInfo();
        // Colors the status bar on Lollipop and later, where the window can draw the system bar
        // background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(this.getResources().getColor(MainActivity.statusBarColor));
        }
    }

    /**
     * Runs its work through runOnUiThread, so it touches the views on the UI thread from any
     * caller. It puts contactInfo.toString() into the display-name field and fills About,
     * disabling that field when the detail is not editable. The Birthday detail is looked up and
     * logged only; etBirthday is not filled here.
     */
    public void setInfo() {
        runOnUiThread(new Runnable() {
            public void run() {
                ((EditText) findViewById(R.id.etDisplayname)).setText(contactInfo.toString());
                ContactInfo.Detail fn = null;
                if (!isMyProfile) {
                    fn = contactInfo.getCustomDetail("Birthday");
                } else {
                    fn = contactInfo.getUserDetail("Birthday");
                }
                ClientSingleton.toLog(getClass().getSimpleName(), "BIRTHDAY fn=" + fn);
                ContactInfo.Detail about = null;
                if (isMyProfile) {
                    about = contactInfo.getUserDetail("About");
                } else {
                    about = contactInfo.getCustomDetail("About");
                }
                if (about != null) {
                    if (about.getValue() != null) {
                        View etAbout = findViewById(R.id.etAbout);
                        etAbout.setEnabled(about.isEditable());
                        ((EditText) findViewById(R.id.etAbout)).setText(about.getValue().toString());
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Both branches clear the matching pressed flag. A camera result carries no data because
        // the photo was written to pictureImagePath through EXTRA_OUTPUT, so SetPhotoAvatar reads
        // that file. A picker result carries the chosen URI. Canceled results leave the avatar as
        // it was.
        switch (requestCode) {
            case PHOTO_SELECT_CODE:
                takePhotoPressed = false;
                if (resultCode == RESULT_OK) {
                    new SetPhotoAvatar().execute();
                }
                break;
            case FILE_SELECT_CODE:
                takeFilePressed = false;
                if (resultCode == RESULT_OK) {
                    Uri uri = data.getData();
                    new SetUriAvatar().execute(uri);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        // Guarded because the receiver only exists once onResume has run.
        if (stateBroadcastReceiver != null) {
            unregisterReceiver(stateBroadcastReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // initReceiver's null check means repeated resumes register only one receiver.
        initReceiver();
        super.onResume();
    }

    private void initReceiver() {
        if (stateBroadcastReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(IntentConstants.CLIENT_STATE_CHANGED);
            stateBroadcastReceiver = new StateBroadcastReceiver();
            registerReceiver(stateBroadcastReceiver, intentFilter);
        }
    }

    /**
     * Reads fresh user info from the connector on each broadcast instead of using the activity's
     * contactInfo field.
     */
    class StateBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (IntentConstants.CLIENT_STATE_CHANGED.equals(action)) {
                ClientConnector clientConnector = ClientSingleton.getClassSingleton().getClientConnector();
                ContactInfo contactInfo = clientConnector.getUserInfo(false);
                tvConnectionLost.setVisibility(contactInfo.getState() != 0 ? View.GONE : View.VISIBLE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Hides the keyboard before the default back handling closes the screen.
        softKeyDwon();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // The connection state is read again on every click, not taken from the banner.
        ClientConnector clientConnector = ClientSingleton.getClassSingleton().getClientConnector();
        ContactInfo userInfo = clientConnector.getUserInfo(false);
        // While the connection is lost only the home button is handled
        if (userInfo.getState() == 0) {
            if (v.getId() != R.id.ivProfileHome) {
                return;
            }
            // After finish() the switch below still runs, so for the home button the result extras
            // are also set.
            finish();
        }
        switch (v.getId()) {
            case R.id.ivProfileDone:
                // Saves the edits; update() closes the screen itself after a short delay.
                update();
                break;
            case R.id.ivProfileHome:
                softKeyDwon();
                Intent intent = new Intent();
                intent.putExtra("contactId", ClientSingleton.getClassSingleton().getUserID(contactInfo));
                intent.putExtra("registrationMode", isRegistrationMode);
                // ACTION_UPDATE_LIST carries the user id and the registration flag. update() returns
                // the same result after saving.
                setResult(MainActivity.ACTION_UPDATE_LIST, intent);
                finish();
                break;
            // With isMyProfile true this always opens the avatar menu; the other branch would
            // delete the contact and close.
            case R.id.fab:
                if (isMyProfile) {
                    makeAvatarDialog();
                } else {
                    SendRequest.deleteContact(this, contactInfo);
                    finish();
                }
                break;
            case R.id.ibAudioCall:
                // An empty or null number makes the button do nothing.
                if (contactInfo.getNumber() == null || contactInfo.getNumber().length() == 0) {
                    break;
                }
                boolean yesCall = true;
                // Numbers containing "@" are called once audio-record permission passes. Any other
                // number opens an ACTION_SEND text intent addressed to it.
                if (contactInfo.getNumber().contains("@")) {
                    if (!checkAudioRecordPermission(contactInfo)) {
                        yesCall = false;
                    }
                    if (yesCall) {
                        MobileApplication.makeAudioCall(this, contactInfo);
                    }
                } else {
                    Intent email = new Intent(Intent.ACTION_SEND);
                    email.setType("text/plain");
                    email.putExtra(Intent.EXTRA_EMAIL, new String[]{contactInfo.getNumber()});
                    email.putExtra(Intent.EXTRA_TEXT, "Log file attached.");
                    startActivity(email);
                }
                // The 300 ms delay lets the started call or intent come up before this screen
                // closes; the close is scheduled even when permission was refused.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 300L);
                break;
            case R.id.ibVideoCall:
                // The screen closes after the delay whether or not the video call started.
                if (checkVideoPermission(contactInfo)) {
                    AudioCaller.makeVideoCall(this, contactInfo);
                }
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 300L);
                break;
        }
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        // Parses etBirthday as day, month and year separated by dots, turning the month into the
        // picker's zero-based form. For example, "07.11.1985" gives day 7, month 10 and year 1985.
        // Missing parts stay 0, and a token that is not a number makes new Integer throw
        // NumberFormatException.
        switch (id) {
            case DIALOG_DATE:
                String date = ((TextView) findViewById(R.id.etBirthday)).getText().toString();
                StringTokenizer stt = new StringTokenizer(date, ".");
                int day = 0;
                if (stt.hasMoreElements()) {
                    String sday = stt.nextToken();
                    day = new Integer(sday);
                }
                int month = 0;
                if (stt.hasMoreElements()) {
                    String sday = (String) stt.nextElement();
                    month = new Integer(sday) - 1;
                }
                int year = 0;
                if (stt.hasMoreElements()) {
                    String sday = (String) stt.nextElement();
                    year = new Integer(sday);
                }
                DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // Converts the picker's zero-based month back and pads to two digits: 5
                        // March 2001 arrives as monthOfYear 2 and is written as "05.03.2001".
                        String rm = String.valueOf(monthOfYear + 1);
                        if (rm.length() == 1) {
                            rm = "0" + rm;
                        }
                        String rd = String.valueOf(dayOfMonth);
                        if (rd.length() == 1) {
                            rd = "0" + rd;
                        }
                        ((TextView) findViewById(R.id.etBirthday)).setText(rd + "." + rm + "." + year);
                    }
                };
                return new DatePickerDialog(ContactProfileEditorActivity.this, myCallBack, year, month, day);
        }
        return super.onCreateDialog(id);
    }

    private void showFileChooser() {
        // Asks for any openable image. The answer returns to onActivityResult with
        // FILE_SELECT_CODE; if no app can handle the chooser, a toast is shown instead.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(
                    Intent.createChooser(intent, getString(R.string.chooseafile)),
                    FILE_SELECT_CODE);
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(this, "Please install a File Manager.", Toast.LENGTH_SHORT).show();
        }
    }

    private void update() {
        Log.e(getClass().getSimpleName(), "update");
        // The name is split at its first space: "Ann Marie Lee" gives first name "Ann" and last
        // name "Marie Lee", while a single word leaves the last name as an empty string. An empty
        // name, or empty About text below, leaves the stored details untouched, so neither can be
        // cleared from this screen.
        String name = ((EditText) findViewById(R.id.etDisplayname)).getText().toString().trim();
        if (!name.isEmpty()) {
            String firstName = "";
            String lastName = "";
            if (name.trim().indexOf(" ") != -1) {
                firstName = name.substring(0, name.trim().indexOf(" "));
                lastName = name.substring(name.trim().indexOf(" ") + 1);
            } else {
                firstName = name;
            }
            if (isMyProfile) {
                contactInfo.setUserDetail("FirstName", firstName);
                contactInfo.setUserDetail("LastName", lastName);
            } else {
                contactInfo.setCustomDetail("FirstName", firstName);
                contactInfo.setCustomDetail("LastName", lastName);
            }
            contactInfo.setName(name);
        }
        String about = ((EditText) findViewById(R.id.etAbout)).getText().toString().trim();
        if (!about.isEmpty()) {
            if (isMyProfile) {
                contactInfo.setUserDetail("About", about);
            } else {
                contactInfo.setCustomDetail("About", about);
            }
        }
        ClientSingleton.toLog(getClass().getSimpleName(), "update name =" + name);
        try {
            ClientSingleton.toLog(getClass().getSimpleName(), "updatea avatarFile =" + pictureImagePath);
            // Sends the current pictureImagePath, which is null after removeUserIcon. An exception
            // is only logged, and the rest of the save continues.
            MobileApplication.getInstance().getClientConnector().setAvatar(contactInfo, pictureImagePath);
        } catch (Exception e) {
            ClientSingleton.errorToLog(e);
        }
        // Only logs the user details that are about to be sent.
        List details = contactInfo.getUserDetails();
        MobileApplication.toLog(getClass().getSimpleName(), "details=" + details);
        for (ContactInfo.Detail detail : (List<ContactInfo.Detail>) details) {
            String label = detail.getLabel();
            Object key = detail.getValue();
            MobileApplication.toLog(getClass().getSimpleName(), "saved label=" + label + " key=" + key);
        }
        // Sends the updated contact, passing contactInfo's own hasAvatar flag with it.
        SendRequest.setContactInfo(this, contactInfo, contactInfo.hasAvatar());
        // Returns ACTION_UPDATE_LIST with the same extras as the home button, 200 ms after the
        // request is sent.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.putExtra("contactId", ClientSingleton.getClassSingleton().getUserID(contactInfo));
                intent.putExtra("registrationMode", isRegistrationMode);
                setResult(MainActivity.ACTION_UPDATE_LIST, intent);
                finish();
            }
        }, 200L);
    }

    private void softKeyDwon() {
        // Asks the input method to hide only when the layout listener saw the keyboard open.
        if (showKeyBoard) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(findViewById(R.id.llBackground).getWindowToken(), 0);
        }
    }


    private void makeAvatarDialog() {
        LayoutInflater inflater = getLayoutInflater();
        // Inflates the three-item avatar menu (take photo, choose image, remove image) shown in a
        // dialog with a Close button.
        View menuAvatar = inflater.inflate(R.layout.menu_avatar, (ViewGroup) findViewById(R.id.llMenuAvatar));

        menuAvatar.findViewById(R.id.tvMenuTakePhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag marks a pending camera request; onActivityResult clears it. The
                // permission check runs 100 ms later on the handler, and when it passes right away
                // the camera opens directly. The openCamera callback below leads to the same
                // method.
                takePhotoPressed = true;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (checkPhotoPermission("null.documents")) {
                            openFrontCamera();
                        }
                    }
                }, 100L);
                if (menuAlertDialog != null || menuAlertDialog.isShowing()) {
                    menuAlertDialog.dismiss();
                }
            }
        });

        menuAvatar.findViewById(R.id.tvMenuChooseImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same pattern as the photo item: the flag is cleared in onActivityResult, and
                // after 100 ms a storage permission check either opens the chooser at once or
                // leaves it to openGallery.
                takeFilePressed = true;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (checkExternalStoragePermission(true, "null.documents")) {
                            showFileChooser();
                        }
                    }
                }, 100L);
                if (menuAlertDialog != null || menuAlertDialog.isShowing()) {
                    menuAlertDialog.dismiss();
                }
            }
        });

        menuAvatar.findViewById(R.id.tvMenuRemoveImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets the avatar to the placeholder and clears the file, so the next save sends
                // no avatar file.
                removeUserIcon();
                if (menuAlertDialog != null || menuAlertDialog.isShowing()) {
                    menuAlertDialog.hide();
                }
            }
        });

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle).setView(menuAvatar).setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (menuAlertDialog != null || menuAlertDialog.isShowing()) {
                    menuAlertDialog.dismiss();
                }
            }
        });
        // Kept in a field so the item listeners can close the dialog after their action is
        // scheduled.
        menuAlertDialog = alertDialogBuilder.create();
        menuAlertDialog.show();
    }

    public void openFrontCamera() {
        // createTempFile adds a random part after the "IMG_" + timestamp prefix, so repeated
        // captures do not collide.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "IMG_" + timeStamp;
        // On Android Q and later the file goes in the app-specific Pictures directory; earlier
        // versions use the external storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                pictureImagePath = File.createTempFile(imageFileName, ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES));
                Log.e(getClass().getSimpleName(), "showPhotoCapture openBackCamera 0= " + pictureImagePath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                pictureImagePath = File.createTempFile(imageFileName, ".jpg", Environment.getExternalStorageDirectory());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // If the chosen location failed, the app cache directory is tried; if that fails too, the
        // camera is not opened.
        if (pictureImagePath == null) {
            try {
                File cacheFileDir = FileLocation.getCacheDirectory();
                pictureImagePath = File.createTempFile(imageFileName, ".jpg", cacheFileDir);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (pictureImagePath == null) {
            return;
        }
        Log.e(getClass().getSimpleName(), "openBackCamera pictureImagePath " + pictureImagePath);
        Log.e(getClass().getSimpleName(), "openBackCamera pictureImagePath.exists() " + pictureImagePath.exists());
        // The file becomes a Uri through the singleton's helper and is passed as EXTRA_OUTPUT, so
        // the camera writes the full-size photo into pictureImagePath.
        Uri motopath = ClientSingleton.getClassSingleton().getUriFromFile(pictureImagePath);
        Intent intentimg = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // These extras ask for the front camera; the camera app decides whether to honor them.
        intentimg.putExtra("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_FRONT);
        intentimg.putExtra("android.intent.extras.LENS_FACING_FRONT", 0);
        intentimg.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
        intentimg.putExtra(MediaStore.EXTRA_OUTPUT, motopath);
        startActivityForResult(intentimg, PHOTO_SELECT_CODE);
    }

    @Override
    public void makeAudioCall(Object object) {
        // Permission callback; starts the audio call with this screen's contact.
        MobileApplication.makeAudioCall(this, contactInfo);
    }

    @Override
    public void makeVideoCall(Object object) {
        AudioCaller.makeVideoCall(this, contactInfo);
    }

    @Override
    public void openCamera() {
        // Permission callback; same action as the menu's take-photo item.
        openFrontCamera();
    }

    @Override
    public void openGallery() {
        // Permission callback; same action as the menu's choose-image item.
        showFileChooser();
    }

    @Override
    public void sendSms(String text) {

    }

    @Override
    public void sendLocation() {

    }

    @Override
    public void getMobileCallLog() {

    }

    @Override
    public void makeCall(String text) {

    }

    @Override
    public void openMessageRecorder() {

    }

    @Override
    public void openFileChooser() {

    }

    /**
     * Remove user icon.
     */
    private void removeUserIcon() {
        // The view reset runs on the UI thread through mHandler, and pictureImagePath is set to
        // null both on the worker thread and in the posted runnable.
        Thread t = new Thread(new Runnable() {
            public void run() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        imageViewAvatar.getLayoutParams().width = profile_def_width;
                        imageViewAvatar.getLayoutParams().height = profile_def_height;
                        Bitmap avatarUser = MobileApplication.getInstance().getImageCache().getSvgBitmap(R.raw.profile_ava);
                        imageViewAvatar.setImageBitmap(avatarUser);
                        pictureImagePath = null;

                    }
                });
                pictureImagePath = null;
            }
        });
        t.start();
    }

    /**
     * Loads the server avatar once the app bar has a size. On success the bitmap fills the bar and
     * pictureImagePath points at the server file, so saving without a change sends that same file
     * again.
     */
    class SetCurrentAvatar extends AsyncTask<Void, Void, Bitmap> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // A contact without an avatar, or any failure while fetching or scaling, returns null,
            // and onPostExecute then shows the placeholder.
            if (contactInfo.hasAvatar()) {
                try {
                    ClientConnector clientConnector = MobileApplication.getInstance().getClientConnector();
                    pictureImagePath = clientConnector.getAvatar(contactInfo);
                    Bitmap bmp = MobileApplication.getInstance().getImageCache().getProfileAvatar(pictureImagePath, appWidth, appHeight);
                    return bmp;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;

        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A real bitmap is shown at the app bar's size; null falls back to the SVG placeholder
            // at the default dimensions.
            if (result != null) {
                imageViewAvatar.getLayoutParams().width = appWidth;
                imageViewAvatar.getLayoutParams().height = appHeight;
                imageViewAvatar.setImageBitmap(result);
            } else {
                imageViewAvatar.getLayoutParams().width = profile_def_width;
                imageViewAvatar.getLayoutParams().height = profile_def_height;
                Bitmap bmp = MobileApplication.getInstance().getImageCache().getSvgBitmap(R.raw.profile_ava);
                imageViewAvatar.setImageBitmap(bmp);
            }
        }
    }

    /**
     * The type Set uri avatar.
     */
    class SetUriAvatar extends AsyncTask<Uri, Void, Bitmap> {
        @Override
        protected void onPreExecute() {
            // Shows the loading indicator, which onPostExecute hides again.
            findViewById(R.id.avatar_loader).setVisibility(View.VISIBLE);
        }

        @Override
        protected Bitmap doInBackground(Uri... args) {
            Bitmap tempBitmap = null;
            Uri uri = args[0];
            // For these two content authorities the code does not look up a file path. The
            // thumbnail is read straight from the URI, and the content is copied to a file through
            // an input stream.
            if (uri.toString().startsWith("content://com.google.android.apps.photos.content")
                    || uri.toString().startsWith("content://com.google.android.apps.docs.storage")
            ) {
                tempBitmap = ScalingUtilities.extractThumbnail(uri, appWidth, appHeight);
                try {
                    InputStream inputStream = getContentResolver().openInputStream(uri);
                    pictureImagePath = FileUtils.getFileFromInputStream(inputStream);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                String filePath = null;
                // For content URIs the file path is read from the DATA column, and any failure
                // leaves it null. The cursor is closed in its own try block, so a null cursor is
                // simply skipped.
                if ("content".equalsIgnoreCase(uri.getScheme())) {
                    String[] projection = {MediaStore.Images.Media.DATA};
                    Cursor cursor = null;
                    try {
                        cursor = getContentResolver().query(uri, projection, null, null, null);
                        if (cursor != null) {
                            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                            if (cursor.moveToFirst()) {
                                filePath = cursor.getString(column_index);
                            }
                        }
                    } catch (Exception e) {
                    }
                    try {
                        cursor.close();
                    } catch (Exception e) {
                    }
                } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                    filePath = uri.getPath();
                }
                // Helper fallback for URIs that gave no path through the scheme checks.
                if (filePath == null) {
                    try {
                        filePath = FileUtils.getPath(ContactProfileEditorActivity.this, uri);
                    } catch (Exception e) {
                    }
                }
                // When no path was found, tempBitmap stays null and pictureImagePath keeps its
                // earlier value, so the placeholder is shown.
                if (filePath != null) {
                    tempBitmap = ScalingUtilities.extractThumbnail(filePath, appWidth, appHeight);
                    pictureImagePath = new File(filePath);
                }

            }
            try {
                if (pictureImagePath != null) {
                    // rotatePhoto returns the file to use from then on, and it replaces the picked
                    // one.
                    pictureImagePath = FileUtils.rotatePhoto(pictureImagePath);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return tempBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Same display rule as SetCurrentAvatar, after hiding the loading indicator.
            findViewById(R.id.avatar_loader).setVisibility(View.GONE);
            if (result != null) {
                imageViewAvatar.getLayoutParams().width = appWidth;
                imageViewAvatar.getLayoutParams().height = appHeight;
                imageViewAvatar.setImageBitmap(result);
            } else {
                imageViewAvatar.getLayoutParams().width = profile_def_width;
                imageViewAvatar.getLayoutParams().height = profile_def_height;
                Bitmap bmp = MobileApplication.getInstance().getImageCache().getSvgBitmap(R.raw.profile_ava);
                imageViewAvatar.setImageBitmap(bmp);
            }

        }
    }


    /**
     * The type Set photo avatar.
     */
    class SetPhotoAvatar extends AsyncTask<Void, Void, Bitmap> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Bitmap doInBackground(Void... args) {
            Bitmap tempBitmap = null;
            // Reads the photo the camera wrote. If the file is missing or loading fails, the
            // bitmap stays null and the placeholder is shown, while pictureImagePath is left as it
            // was.
            if (pictureImagePath != null) {
                if (pictureImagePath.exists()) {
                    try {
                        // The photo is rotated before scaling so the preview uses the same file
                        // that update() will send.
                        pictureImagePath = FileUtils.rotatePhoto(pictureImagePath);
                        tempBitmap = MobileApplication.getInstance().getImageCache().getProfileAvatar(pictureImagePath, appWidth, appHeight);
                    } catch (Exception e) {
                        try {
                            e.printStackTrace();
                        } catch (Exception console) {
                            ClientApplication.errorToLog(console);
                        }
                    }
                }
            }
            return tempBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Same display rule as the other avatar tasks: the app bar size for a photo, the
            // default size for the placeholder.
            if (result != null) {
                imageViewAvatar.getLayoutParams().width = appWidth;
                imageViewAvatar.getLayoutParams().height = appHeight;
                imageViewAvatar.setImageBitmap(result);
            } else {
                imageViewAvatar.getLayoutParams().width = profile_def_width;
                imageViewAvatar.getLayoutParams().height = profile_def_height;
                Bitmap bmp = MobileApplication.getInstance().getImageCache().getSvgBitmap(R.raw.profile_ava);
                imageViewAvatar.setImageBitmap(bmp);
            }
        }
    }
}
