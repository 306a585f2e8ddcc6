/*
 * Hosts the app's main screen: a ViewPager2 whose pages sit at the positions MENU_TAB to
 * NUMPAD_TAB, a bottom tab bar, toolbar search, a floating action button, a login overlay, and a
 * call screen that replaces the pages while a line is active. Client events arrive through a
 * broadcast receiver registered in onCreate. Many UI changes are sent as Messages to a main-looper
 * Handler (arg1 = action code, arg2 = tab, obj = LineInfo), so they run in order on the UI thread.
 * The selected tab lives in currentFragment and is mirrored into the connector's "currentFragment"
 * property, which onResume and resumeFrames read back. Results of started screens return through
 * onActivityResult, keyed by the request-code constants.
 */
package smile.ringotel.it;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.provider.FontRequest;
import androidx.emoji.text.EmojiCompat;
import androidx.emoji.text.FontRequestEmojiCompatConfig;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Optional;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import smile.android.api.activity.PermissionCameraCallback;
import smile.android.api.activity.PermissionExtRequestCallback;
import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.activity.PermissionRequestCallback;
import smile.android.api.audio.AudioCaller;
import smile.android.api.audio.call.layouts.CallLayoutNew;
import smile.android.api.audio.interfaces.AudioCallInterface;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.Constants;
import smile.android.api.client.Foreground;
import smile.android.api.client.IntentConstants;
import smile.android.api.client.SendRequest;
import smile.android.api.contactbook.ContactBookPhones;
import smile.android.api.listeners.NewMessagesControl;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.email.EmailReplyActivity;
import smile.ringotel.it.fragments.fragment_calls.NumpadFragment;
import smile.ringotel.it.fragments.fragment_contacts.contactlist.ContactsFragment;
import smile.ringotel.it.fragments.fragment_contacts.contactlist.OnListFragmentInteractionListener;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer.RingoContactProfileViewerActivity;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.newprofile.UserProfileViewerActivityNew;
import smile.ringotel.it.fragments.fragment_contacts.importcontacts.ContactBookImportActivity;
import smile.ringotel.it.fragments.fragment_menu.MenuFragment;
import smile.ringotel.it.fragments.fragment_sessions.SessionsFragment;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.groupsessions.editgroup.PRGroupSessionInfoActivity;
import smile.ringotel.it.registration.itphone.LoginPhoneSceneActivity;
import smile.ringotel.it.registration.ringophone.LoginFragment;
import smile.ringotel.it.sessions.chat.RingotelChatActivity;
import smile.util.Utils;

/**
 * Acts as the listener for the sessions, contacts and login fragments, for the permission
 * callbacks of PermissionRequestActivity and for call events of AudioCallInterface, so fragments
 * and the client layer reach this screen only through these interface methods.
 */
public class MainActivity extends PermissionRequestActivity implements SessionsFragment.OnListFragmentInteractionListener,
        OnListFragmentInteractionListener, View.OnClickListener, PermissionExtRequestCallback, PermissionRequestCallback,
        PermissionCameraCallback, AudioCallInterface, LoginFragment.OnFragmentInteractionListener {

    private static String TAG = "MainActivity";

    /**
     * Request codes handed to startActivityForResult; onActivityResult switches on them. They must
     * stay distinct from each other and from the private LOGIN_DIALOG and FIRST_SCREEN codes, or
     * one screen's result would be handled as another's.
     */
    public static final int VIDEOCALL_ACTIVITY = 10002;
    public static final int CALLSHISTORY_ACTIVITY = 10003;
    public static final int PROFILE_SCROLLING_ACTIVITY = 10004;
    public static final int CHAT_ACTIVITY = 10005;
    public static final int PICK_ADD_CONTACT_REQUEST = 10009;
    public static final int PICK_CONTACT_REQUEST = 10010;
    public static final int PICK_CREATE_CONTACT_REQUEST = 10011;

    /**
     * Result codes of the login screen; only REGISTRATION_OK is tested, under the LOGIN_DIALOG
     * request code in onActivityResult.
     */
    public static final int REGISTRATION_OK = 123;
    public static final int WAIT_REGISTRATION_OK = 146;
    private final int LOGIN_DIALOG = 10001;
    public static final int SETTING_ACTIVITY_REQUEST = 10014;

    /**
     * Colour resource for the status bar while the pages are shown; the call screen switches the
     * bar to call_background_start, and refreshSessionLayout switches it back to this colour.
     */
    public static int statusBarColor = R.color.colorAccent;
    private RelativeLayout mainProgressBar;
    private final int FIRST_SCREEN = 10012;
    private EditText etSearch;
    private ViewPager2 viewPager2;
    private ViewPager2Adapter viewPager2Adapter;
    private RelativeLayout bottonLayout;
    /**
     * True while the soft keyboard takes more than 15% of the root view height; kept up to date by
     * the global layout listener in initComponents and read by the search field's focus listener.
     */
    private boolean showKeyBoard = false;
    private boolean isOnExit = false;
    private TextView tvNewMessages;
    private TextView tvExNewMessages;
    /**
     * Set once the main broadcast receiver is registered in initBroadcastReceiver; public so other
     * classes can read it.
     */
    public boolean isLoginBroadcastReceived = false;
    /**
     * Re-entrancy guard for initComponents; it is true only while the pages are being built and is
     * reset afterwards and in doOnExit, so later rebuilds are blocked by viewPager2 being
     * non-null, not by this flag.
     */
    private boolean initiated = false;
    /**
     * Toolbar title used on the numpad tab; starts as the calls title and becomes the externals
     * title in initTitle when the client works with channels.
     */
    private String externalTitle;
    /**
     * Menu resource that onCreateOptionsMenu inflates; selectToolbarTab changes it per tab and
     * then calls invalidateOptionsMenu so the toolbar menu is rebuilt from the new value.
     */
    private int currentMenu = R.menu.menu_main;
    /**
     * Whether the search line under the toolbar is open; onBackPressed, onSearchPressed and
     * hideViews branch on it, and setSearchVisibility keeps it in step with the line.
     */
    private boolean isSearchLayoutVisibility = false;
    private TextView tvParkingCount;
    private LoginFragment loginBlankFragment;
    /**
     * Last visibility applied to the main FAB; setMainFabVisibility returns early when asked for
     * the same value, so the action panels are toggled only on a real change.
     */
    private int mainFabVisibility = View.VISIBLE;
    /**
     * Set when the call screen appears while the device is locked and secure or no activity is
     * resumed; once the last line disconnects the task is moved to the back and the flag cleared.
     */
    private boolean isOldStateInBackground = false;
    private boolean isGotVideoCall = false;
    /**
     * Height in pixels of the theme's action bar, resolved in onCreate; static so other classes
     * can read it without a reference to this activity.
     */
    public static int actionBarHeight;
    public static boolean needRefresh;
    /**
     * Page position of the selected tab, or LOGIN_TAB while the login overlay is shown; change it
     * through setCurrentFragment so the connector property stays in step.
     */
    private int currentFragment = SESSIONS_TAB;
    /**
     * Last user state handled by setConnectionLost; it starts at -1, so the first call schedules a
     * check for any state other than -1.
     */
    private int currentUserState = -1;

    /**
     * Tab positions, used both as ViewPager2 page indexes and as values of currentFragment.
     * LOGIN_TAB marks the login overlay, not a page, and setCurrentFragment never stores it in the
     * connector property.
     */
    public static final int MENU_TAB = 0;
    public static final int CONTACTS_TAB = 1;
    public static final int SESSIONS_TAB = 2;
    public static final int NUMPAD_TAB = 3;
    public static final int LOGIN_TAB = 4;
    /**
     * Action codes carried in Message.arg1 to mSwitchTabHandler. They are separate from the public
     * ACTION_* result codes; their values overlap with the tab numbers only because tabs travel in
     * arg2.
     */
    private final int ACTION_SWITCH_TABS = 0;
    private final int ACTION_SWITCH_TO_CURRENT = 1;
    private final int ACTION_HAS_CALL = 2;
    private final int ACTION_REFRESH_AFTER_DISCONNECT = 3;
    private final int ACTION_ON_EXIT = 4;
    private final int ACTION_UPDATE_TABS = 5;
    private final int ACTION_HIDE_DIALER = 6;

    // Toolbar
    private Toolbar mToolbar;
    /**
     * Connection-lost banner; it is looked up in selectToolbarTab only once the toolbar exists,
     * and until then setConnectionLost returns without doing anything.
     */
    private TextView tvConnectionLost;
    private MainActivityBroadcastReceiver mainActivityBroadcastReceiver;

    /**
     * Menu passed to the last onCreateOptionsMenu; hideSearchLayout and onContactItemInteraction
     * use it to swap the search icon back.
     */
    private Menu curMenu;

    // Bottom icons
    private MyImageView ivSessionsTab;
    private MyImageView ivContactsTab;
    private MyImageView ivMenuTab;
    private OrientationEventListener orientationEventListener;
    /**
     * Chat session remembered when a call is placed from a chat whose session status is 0 or 1;
     * after the last line disconnects, that chat is reopened and the field cleared.
     */
    private SessionInfo callSessionInfo;

    /**
     * Worker for broadcast actions not handled inline by the receiver, for contact-added refreshes
     * from updateFrames and for new-message holder updates.
     */
    private ActionsThread actionsThread;

    private FloatingActionButton fabMain;
    public static final int GROUP_SCROLLING_ACTIVITY = 10015;
    public static final int DELETE_CALL_ACTIVITY = 10016;
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 5959;
    /**
     * Result codes that profile and chat screens return; onActivityResult matches them under
     * PROFILE_SCROLLING_ACTIVITY, CALLSHISTORY_ACTIVITY and CHAT_ACTIVITY.
     */
    public static final int ACTION_UPDATE_HOLDER = 19;
    public static final int ACTION_UPDATE_LIST = 20;
    public static final int ACTION_MAKE_VIDEO_CALL = 21;
    public static final int ACTION_MAKE_AUDIO_CALL = 22;
    public static final int ACTION_MAKE_AUDIO_CALL_WITH_N = 23;
    public static final int ACTION_MAKE_CHAT = 24;
    public static final int ACTION_MAKE_EXT_AUDIO_CALL = 25;
    public static final int ACTION_MAKE_CALLBACK = 26;
    public static final int REQUEST_WRITE_EXTERNAL_STORAGE = 1100;
    public static final int PERMISSIONS_REQUEST_CALL_PRIVILEGED = 1101;

    /**
     * FAB icons rendered once from SVG resources when the class loads, then shared by every
     * instance; setMainFabVisibility picks one per tab.
     */
    private static Bitmap ic_keypad;
    private static Bitmap add_user_white;
    private static Bitmap ic_chat_white;
    /**
     * Call screen, created on the first ACTION_HAS_CALL and kept for the life of the activity;
     * null means no call has been shown yet, and several paths check for that.
     */
    private CallLayoutNew callLayout;
    private View callViewLayout;
    private View mainScreen;

    static {
        ic_keypad = ImageCache.getSvgImage(R.raw.ic_keypad);
        add_user_white = ImageCache.getSvgImage(R.raw.add_user_white);
        ic_chat_white = ImageCache.getSvgImage(R.raw.ic_chat_white);
    }

    /**
     * Reused by the global layout listener for the visible window frame, so no Rect is allocated
     * on each layout pass.
     */
    private Rect r = new Rect();

    public MainActivity() {
    }

    /**
     * Sets the layout before any findViewById, then registers the receiver and listeners, builds
     * the pages and styles the window. Broadcasts are delivered on the main thread, so none is
     * handled before onCreate returns, even though the receiver is registered before actionsThread
     * exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.e(getClass().getSimpleName(), hashCode() + " ClientApplication BuildConfig.IS_RINGOPHONE=true ClientSingleton.IS_DARK_THEME " + ClientSingleton.IS_DARK_THEME);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        MobileApplication.toLog(TAG, "---" + System.currentTimeMillis() + ": onCreate viewpager2=" + viewPager2);

        // Registering this early lets login and init broadcasts reach the activity as soon as it
        // starts; doOnExit unregisters it in onDestroy.
        initBroadcastReceiver();

        setPermissionExtRequestCallback(this);
        setPermissionRequestCallback(this);
        setPermissionCameraCallback(this);

        MobileApplication.setMainActivity(this);
        ClientSingleton.getClassSingleton().addAudioCallInterface(this);

        initSearchField();
        // actionBarHeight keeps its earlier value, 0 on first use, when the theme does not define
        // actionBarSize.
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());

        // Must exist before initComponents and before any later call to updateFrames or
        // checkNewMessages, which post work to it.
        actionsThread = new ActionsThread(this);
        initComponents();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(getResources().getColor(statusBarColor));
            } catch (Exception e) {
                MobileApplication.errorToLog(e);
            }
        }
        // Keeps the keyboard hidden at start; the search field opens it on demand through
        // showSoftKey.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        externalTitle = getString(R.string.tab_calls);

        // Created here but not enabled; it is enabled only while a video call is shown and
        // disabled on VIDEOCALL_OFF, after the last disconnect and in onDestroy.
        orientationEventListener = new myOrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Stops orientation callbacks before teardown, then doOnExit unregisters the receiver and
     * removes this activity from the call listeners.
     */
    @Override
    public void onDestroy() {
        if (orientationEventListener.canDetectOrientation()) {
            orientationEventListener.disable();
        }
        doOnExit();
        super.onDestroy();
    }

    /**
     * Asks before exiting; No only dismisses the dialog, while Yes goes through the handler with
     * ACTION_ON_EXIT, which moves the task back and shuts the client down.
     */
    public void onExitDialog() {
        new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(ClientSingleton.APPLICATION_NAME)
                .setMessage(getString(R.string.onExitMessage))
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Message message = mSwitchTabHandler.obtainMessage();
                        message.arg1 = ACTION_ON_EXIT;
                        mSwitchTabHandler.sendMessage(message);
                    }
                })
                .create().show();
    }

    /**
     * Undoes the registrations of onCreate. The receiver is unregistered in the branch where
     * isOnExit is false; otherwise only the system-bar flag is cleared. Exceptions, such as
     * unregistering a receiver twice, are printed and do not stop onDestroy.
     */
    public void doOnExit() {
        MobileApplication.toLog(TAG, "onDestroy isOnExit=" + isOnExit);
        ClientSingleton.getClassSingleton().removeAudioCallInterface(this);
        try {
            if (!isOnExit) {
                if (mainActivityBroadcastReceiver != null)
                    unregisterReceiver(mainActivityBroadcastReceiver);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        Window window = getWindow();
                        window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    } catch (Exception e) {
                        MobileApplication.errorToLog(e);
                    }
                }
            }

            initiated = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses between the login overlay and the pages each time the screen returns: a new install
     * or a selected login tab shows the login frame, a registered client refreshes the pages, and
     * otherwise registration starts. The bottom bar is restored, search text cleared and the
     * stored tab selected before super.onResume.
     */
    @Override
    public void onResume() {
        // "newInstall" defaults to true, so a device without the setting is treated as a fresh
        // install and gets the login frame.
        boolean newInstall = ClientSettings.getBoolean("newInstall", true);
        MobileApplication.toLog(TAG, "hashCode " + hashCode() + ": onResume ClientSingleton.isRegistered=" + ClientSingleton.getClassSingleton().isRegisterred() + " newInstall=" + newInstall + " currentFragment = " + currentFragment + " getVolumeControlStream()=" + getVolumeControlStream() + " densityDpi=" + ImageCache.densityInDpi);
        if (newInstall || currentFragment == LOGIN_TAB)
            initLoginFrame();

        // Only a registered client refreshes the pages; the other branch starts registration, and
        // the REGISTERED_APP or INIT_OK broadcast later calls resumeFrames through the receiver.
        if (ClientSingleton.getClassSingleton().isRegisterred()) {
            resumeFrames();
            checkMobileCallPermission(9000);
        } else {
            ClientSingleton.getClassSingleton().doRegistered();
        }

        // bottomLayoutVisibility applies the change after 300 ms, so the bar reappears shortly
        // after resume.
        if (bottonLayout != null && bottonLayout.getVisibility() != View.VISIBLE)
            bottomLayoutVisibility(View.VISIBLE);

        clearETSearch();
        switchToCurrentFragment();

        super.onResume();
    }

    /**
     * Selects the tab saved in the connector, falling back to the field. Example: currentFragment
     * = 2 with property 1 opens page 1; with no connector or no property, page 2 opens.
     */
    private void switchToCurrentFragment() {
        ClientConnector connector = ClientSingleton.getClassSingleton().getClientConnector();
        MobileApplication.toLog(TAG, "hashCode " + hashCode() + ": onResume currentFragment = " + currentFragment);
        int posFragment = currentFragment;

        if (connector != null) {
            MobileApplication.toLog(TAG, "hashCode " + hashCode() + ": onResume getProperty= " + connector.getProperty("currentFragment"));
            if (connector.getProperty("currentFragment") != null) {
                // The property is written only by setCurrentFragment with an int, so it unboxes
                // from Integer here.
                posFragment = (int) connector.getProperty("currentFragment");
            }
        }

        switchFragment(posFragment);
    }

    /**
     * Builds the pages on demand. initComponents can return without a pager while a call is
     * active, so the second null check is needed; the jump is done without smooth scrolling.
     */
    private void switchFragment(int pos) {
        if (viewPager2 == null) {
            initComponents();
        }
        if (viewPager2 != null) {
            viewPager2.setCurrentItem(pos, false);
        }
    }

    /**
     * Saves the tab, the background flag and whether the call layout has a video screen, so
     * onRestoreInstanceState can bring them back after the activity is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("currentFragment", currentFragment);
        savedInstanceState.putBoolean("isOldStateInBackground", isOldStateInBackground);
        savedInstanceState.putBoolean("isGotVideoCall", callLayout != null ? callLayout.isVideoScreenAvailable() : false);
    }

    /**
     * Runs after onStart and before onResume; setCurrentFragment also writes the connector
     * property, so switchToCurrentFragment in onResume opens the restored tab.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        setCurrentFragment(savedInstanceState.getInt("currentFragment"));
        isGotVideoCall = savedInstanceState.getBoolean("isGotVideoCall");
        isOldStateInBackground = savedInstanceState.getBoolean("isOldStateInBackground");
        MobileApplication.toLog(TAG, "onRestoreInstanceState isGotVideoCall=" + isGotVideoCall);
    }

    /**
     * The activity keeps its first intent, and resumeFrames reads getIntent(), so sessionId and
     * contactId from the new intent are copied into it; resumeFrames then opens that chat and
     * removes the extra.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        MobileApplication.toLog(TAG, "---------------------------------------" + System.currentTimeMillis() + ": onNewIntent ClientSingleton.isRegistered=" + ClientSingleton.getClassSingleton().isRegisterred() + "\nAppCompatDelegate.getDefaultNightMode()=" + AppCompatDelegate.getDefaultNightMode());

        if (intent != null) {
            if (intent.hasExtra("sessionId"))
                getIntent().putExtra("sessionId", intent.getStringExtra("sessionId"));
            if (intent.hasExtra("contactId"))
                getIntent().putExtra("contactId", intent.getStringExtra("contactId"));
        }
        super.onNewIntent(intent);
    }

    /**
     * Wires the toolbar search box: the IME search key filters the current tab, typing is handled
     * by SearchTextWatcher, and focus handling keeps the box focused while the search line is
     * open.
     */
    private void initSearchField() {
        etSearch = (EditText) this.findViewById(R.id.etSearch);
        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            // The search key with empty text is consumed without filtering; any other text sends
            // ACTION_UPDATE_TABS, which runs the current tab's search with the box contents.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (etSearch.getText().toString().isEmpty()) return true;
                Message message = mSwitchTabHandler.obtainMessage();
                message.arg1 = ACTION_UPDATE_TABS;
                mSwitchTabHandler.sendMessage(message);
                return true;
            }
            return false;
        });
        etSearch.addTextChangedListener(new SearchTextWatcher());
        // While the search line is visible, lost focus is taken back after 500 ms if the line is
        // still shown; gaining focus opens the keyboard unless the layout listener already found
        // it open.
        etSearch.setOnFocusChangeListener((v, hasFocus) -> {
            ClientSingleton.toLog(TAG, "etSearch hasFocus " + hasFocus + " showKeyBoard=" + showKeyBoard);
            if (findViewById(R.id.search_line).getVisibility() == View.VISIBLE && !hasFocus) {
                // keep the focus in the search field while the search line is shown
                v.postDelayed(() -> {
                    ClientSingleton.toLog(TAG, "etSearch findViewById(R.id.search_line).getVisibility() " + findViewById(R.id.search_line).getVisibility());
                    if (findViewById(R.id.search_line).getVisibility() == View.VISIBLE) {
                        ClientSingleton.toLog(TAG, "etSearch requestFocus");
                        etSearch.requestFocus();
                    }
                }, 500);
            } else if (hasFocus && !showKeyBoard) showSoftKey();
        });
    }

    /**
     * Builds the toolbar, FAB, pager, tab bar and search line once. With an active call line it
     * shows the call screen instead and returns with viewPager2 still null, so a later call can
     * build the pages; exceptions from the line lookup are ignored and the build goes on.
     */
    private void initComponents() {
        Log.e(TAG, "initComponents initiated=" + initiated + " viewPager2=" + viewPager2);
        // Both conditions must hold: a pager that already exists is never rebuilt, and initiated
        // stops re-entry during the build.
        if (!initiated && viewPager2 == null) {
            try {
                Optional<LineInfo> lineInfo = ClientSingleton.getClassSingleton().getActiveLine();
                if (lineInfo.isPresent()) {
                    hasCall(lineInfo.get());
                    return;
                }
            } catch (Exception e) {
            }
            initiated = true;
            mToolbar = findViewById(R.id.main_toolbar);
            setSupportActionBar(mToolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);

            if (mainProgressBar == null)
                mainProgressBar = findViewById(R.id.mainProgressBar);
            mainScreen = findViewById(R.id.mainScreen);
            initMainFab();

            // The pager is created in code and placed in ll_view_pager after clearing it, with
            // weight 1 so it fills the space left between the toolbar and the bottom bar.
            LinearLayout llViewPager2 = findViewById(R.id.ll_view_pager);
            llViewPager2.removeAllViews();
            viewPager2 = new ViewPager2(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewPager2.LayoutParams.MATCH_PARENT, ViewPager2.LayoutParams.WRAP_CONTENT, 1f);
            viewPager2.setLayoutParams(layoutParams);
            llViewPager2.addView(viewPager2);

            viewPager2Adapter = new ViewPager2Adapter(this);
            viewPager2Adapter.notifyDataSetChanged();

            viewPager2.setAdapter(viewPager2Adapter);
            // Page changes, from swiping or from switchFragment, go through the handler as
            // ACTION_SWITCH_TABS, which updates currentFragment, icons, toolbar and adapter on the
            // main looper.
            viewPager2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int position) {
                    Log.e(TAG, "OnPageChangeCallback position=" + position + " currentFragment=" + currentFragment);
                    super.onPageSelected(position);
                    Message message = mSwitchTabHandler.obtainMessage();
                    message.arg1 = ACTION_SWITCH_TABS;
                    message.arg2 = position;
                    mSwitchTabHandler.sendMessage(message);
                }
            });

            // consume clicks so they don't reach the views below
            findViewById(R.id.rlBottomActions).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            findViewById(R.id.rlTopActions).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            MobileApplication.toLog(TAG, "------- start init --------- currentFragment=" + currentFragment);

            bottonLayout = findViewById(R.id.bottomLayout);

            // Detects the soft keyboard from the visible frame. Example: root height 2000 px with
            // r.bottom 1500 gives 500 > 300, so showKeyBoard is true; r.bottom 1900 gives 100, so
            // it is false.
            mainScreen.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                // r will be populated with the coordinates of the view area that is still visible
                mainScreen.getWindowVisibleDisplayFrame(r);
                final int height = mainScreen.getRootView().getHeight();
                showKeyBoard = ((height - r.bottom) > (height * 0.15));
            });

            findViewById(R.id.tvSearch).setOnClickListener(MainActivity.this);
            findViewById(R.id.search_line).setVisibility(View.GONE);
            initTabs();
            selectBottomTab();
            selectToolbarTab();
            isSearchLayoutVisibility = false;
            // Reset so initiated marks only the build in progress; further calls are blocked by
            // viewPager2 being non-null.
            initiated = false;
        }
    }

    /**
     * Applies the visibility after 300 ms to both the outer and inner bottom layouts, clearing
     * their backgrounds first, so they show or hide together.
     */
    private void bottomLayoutVisibility(int visibility) {
        bottonLayout.postDelayed(() -> {
            findViewById(R.id.bottomLLLayout).setBackground(null);
            bottonLayout.setBackground(null);
            findViewById(R.id.bottomLLLayout).setVisibility(visibility);
            bottonLayout.setVisibility(visibility);
            bottonLayout.requestLayout();
        }, 300);
    }


    /**
     * One FAB serves every tab: on contacts it starts adding a contact, on sessions it toggles the
     * action panels, on numpad it opens the dialer, and on the menu tab it does nothing.
     */
    private void initMainFab() {
        fabMain = findViewById(R.id.fabMain);
        fabMain.setImageBitmap(ic_keypad);
        fabMain.setImageDrawable(null);
        fabMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentFragment != MENU_TAB) {
                    if (currentFragment == CONTACTS_TAB) {
                        // Open dialog for new contact add
                        ContactsFragment layout = getContactsLayout();
                        if (layout != null) {
                            layout.fabOnClickAction();
                        }
                    } else if (currentFragment == SESSIONS_TAB) {
                        // Toggle the session action buttons
                        setRlButtonActionsVisibility();
                    } else if (currentFragment == NUMPAD_TAB) {
                        // Open dialpad
                        NumpadFragment layout = getNumpadViewLayout();
                        if (layout != null)
                            layout.showDialer();
                    }
                }
            }
        });
    }

    private void setRlButtonActionsVisibility() {
        SessionsFragment layout = getSessionLayout();
        if (layout != null)
            layout.setRlButtonActionsVisibility();
    }

    /**
     * Binds the four tab indicators. Each click posts switchFragment to the pager's queue, so the
     * page changes after the current touch event ends; views are looked up inside their indicator.
     */
    private void initTabs() {
        MobileApplication.toLog(TAG, "--------------------------------- start initTab ---------");
        View tab_contact_indicator = findViewById(R.id.tab_contacts_indicator);
        ivContactsTab = (MyImageView) tab_contact_indicator.findViewById(R.id.ivContactsTab);
        tvParkingCount = tab_contact_indicator.findViewById(R.id.tvParkingCount);
        tab_contact_indicator.setOnClickListener(v -> {
            if (viewPager2 != null) viewPager2.post(() -> switchFragment(CONTACTS_TAB));
        });

        View tab_calls_indicator = findViewById(R.id.tab_numpad_indicator);
        tvExNewMessages = tab_calls_indicator.findViewById(R.id.tvExNewMessages);
        tab_calls_indicator.setOnClickListener(v -> {
            if (viewPager2 != null)
                viewPager2.post(() -> switchFragment(NUMPAD_TAB));
        });

        View tab_session_indicator = findViewById(R.id.tab_session_indicator);
        tvNewMessages = tab_session_indicator.findViewById(R.id.tvNewMessages);
        ivSessionsTab = (MyImageView) tab_session_indicator.findViewById(R.id.ivSessionsTab);
        tab_session_indicator.setOnClickListener(v -> {
            if (viewPager2 != null) viewPager2.post(() -> switchFragment(SESSIONS_TAB));
        });

        View tab_menu_indicator = findViewById(R.id.tab_menu_indicator);
        ivMenuTab = (MyImageView) tab_menu_indicator.findViewById(R.id.ivMenuTab);
        tab_menu_indicator.setOnClickListener(v -> {
            if (viewPager2 != null) viewPager2.post(() -> switchFragment(MENU_TAB));
        });

        MobileApplication.setSvgToView(ivMenuTab, R.raw.tab_menu_grey);
    }

    /**
     * Stores the tab and, for real pages below LOGIN_TAB, also the connector property, so a
     * restore never reopens the login overlay as a page. Example: 3 is stored in both; 4 only in
     * the field. A missing connector is ignored by the catch.
     */
    private void setCurrentFragment(int currentFragment) {
        this.currentFragment = currentFragment;
        if (currentFragment < LOGIN_TAB) {
            try {
                ClientSingleton.getClassSingleton().getClientConnector().setProperty("currentFragment", currentFragment);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Builds the tab views lazily if they are not there yet. Re-selecting the current tab still
     * redraws the toolbar and tab icons, since the tab may have been set before the pager switched.
     */
    private void setupTabIcons(int poscurrentFragment) {
        if (ivContactsTab == null)
            initTabs();

        if (currentFragment != poscurrentFragment)
            setCurrentFragment(poscurrentFragment);
        selectToolbarTab();
        selectBottomTab();
        mainFabVisibility();
        MobileApplication.toLog(TAG, "stop initTabIcons currentFragment=" + currentFragment);
    }

    /**
     * The numpad FAB shows only while the dial keyboard is hidden or the page is not ready; the
     * menu tab has no FAB, and every other tab shows it.
     */
    private void mainFabVisibility() {
        if (currentFragment == NUMPAD_TAB) {
            NumpadFragment layout = getNumpadViewLayout();
            if (layout == null || layout.getKeyboard() == null || layout.getKeyboard().getVisibility() != View.VISIBLE) {
                setMainFabVisibility(View.VISIBLE);
            } else {
                setMainFabVisibility(View.GONE);
            }
        } else if (currentFragment == MENU_TAB) {
            setMainFabVisibility(View.GONE);
        } else {
            setMainFabVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the top and bottom session action panels and tells the sessions page; nothing is done
     * when the bottom panel is already gone.
     */
    public void hideButtonActions() {
        if (findViewById(R.id.rlBottomActions).getVisibility() != View.GONE) {
            findViewById(R.id.rlBottomActions).setVisibility(View.GONE);
            findViewById(R.id.rlTopActions).setVisibility(View.GONE);
            SessionsFragment layout = getSessionLayout();
            if (layout != null)
                layout.hideRlButtonActions();
        }
    }

    /**
     * On the sessions tab the FAB and the action panels replace each other: showing the FAB hides
     * both panels, and hiding it shows them unless search is open. Other tabs only toggle the FAB.
     */
    public void setMainFabVisibility(int visibility) {
        if (fabMain == null) return;
        // The icon is refreshed even when visibility does not change, since a tab switch changes
        // the icon: contacts get the add-user icon, sessions the chat icon and every other tab the
        // keypad.
        fabMain.setImageBitmap(currentFragment == CONTACTS_TAB ? add_user_white : currentFragment == SESSIONS_TAB ? ic_chat_white : ic_keypad);

        // Repeated requests for the same visibility stop here, after the icon update.
        if (mainFabVisibility == visibility) return;

        mainFabVisibility = visibility;
        if (visibility == View.VISIBLE) {
            if (currentFragment == SESSIONS_TAB && findViewById(R.id.rlBottomActions).getVisibility() != View.GONE) {
                findViewById(R.id.rlBottomActions).setVisibility(View.GONE);
            }

            if (currentFragment == SESSIONS_TAB && findViewById(R.id.rlTopActions).getVisibility() != View.GONE) {
                findViewById(R.id.rlTopActions).setVisibility(View.GONE);
            }
            fabMain.setVisibility(View.VISIBLE);
        } else {
            // With search open the panels stay hidden, so the FAB disappears without opening them.
            if (!isSearchLayoutVisibility) {
                if (currentFragment == SESSIONS_TAB && findViewById(R.id.rlBottomActions).getVisibility() != View.VISIBLE) {
                    findViewById(R.id.rlBottomActions).setVisibility(View.VISIBLE);
                }

                if (currentFragment == SESSIONS_TAB && findViewById(R.id.rlTopActions).getVisibility() != View.VISIBLE) {
                    findViewById(R.id.rlTopActions).setVisibility(View.VISIBLE);
                }
            }
            fabMain.setVisibility(View.GONE);
        }
    }

    /**
     * Restyles the bottom bar for currentFragment on the UI thread: the selected tab gets the
     * light or dark "on" icon and full text colour, the others the grey icon and 50% text colour.
     * Exceptions are printed so a missing view does not break the tab switch.
     */
    private void selectBottomTab() {
        runOnUiThread(() -> {
                    try {
                        if (bottonLayout != null && bottonLayout.getVisibility() == View.GONE) {
                            bottomLayoutVisibility(View.VISIBLE);
                        }

                        MobileApplication.setSvgToView(ivContactsTab, currentFragment == CONTACTS_TAB ? !ClientSingleton.IS_DARK_THEME ? R.raw.tab_contacts_white : R.raw.tab_contacts_white_night : R.raw.tab_contacts_grey);
                        MobileApplication.setSvgToView(ivSessionsTab, currentFragment == SESSIONS_TAB ? !ClientSingleton.IS_DARK_THEME ? R.raw.tab_chat_on : R.raw.tab_chat_on_night : R.raw.tab_chat_off);
                        setNumpadTabAndTitle();
                        setMenuTabIcon();

                        // ContextCompat.getColor is used from API 23; older versions use the
                        // Resources.getColor overload without a theme.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            ((TextView) findViewById(R.id.tvMenuTab)).setTextColor(currentFragment == MENU_TAB ? ContextCompat.getColor(this, R.color.tabTextColor) : ContextCompat.getColor(this, R.color.tabTextColor50White));
                            ((TextView) findViewById(R.id.tvContactsTab)).setTextColor((currentFragment == CONTACTS_TAB ? ContextCompat.getColor(this, R.color.tabTextColor) : ContextCompat.getColor(this, R.color.tabTextColor50White)));
                            ((TextView) findViewById(R.id.tvSessionsTab)).setTextColor(currentFragment == SESSIONS_TAB ? ContextCompat.getColor(this, R.color.tabTextColor) : ContextCompat.getColor(this, R.color.tabTextColor50White));
                            ((TextView) findViewById(R.id.tvNumpadTab)).setTextColor(currentFragment == NUMPAD_TAB ? ContextCompat.getColor(this, R.color.tabTextColor) : ContextCompat.getColor(this, R.color.tabTextColor50White));
                        } else {
                            ((TextView) findViewById(R.id.tvMenuTab)).setTextColor(currentFragment == MENU_TAB ? getResources().getColor(R.color.tabTextColor) : getResources().getColor(R.color.tabTextColor50White));
                            ((TextView) findViewById(R.id.tvContactsTab)).setTextColor((currentFragment == CONTACTS_TAB ? getResources().getColor(R.color.tabTextColor) : getResources().getColor(R.color.tabTextColor50White)));
                            ((TextView) findViewById(R.id.tvSessionsTab)).setTextColor(currentFragment == SESSIONS_TAB ? getResources().getColor(R.color.tabTextColor) : getResources().getColor(R.color.tabTextColor50White));
                            ((TextView) findViewById(R.id.tvNumpadTab)).setTextColor(currentFragment == NUMPAD_TAB ? getResources().getColor(R.color.tabTextColor) : getResources().getColor(R.color.tabTextColor50White));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
        );
    }

    /**
     * Shows the user's presence on the menu tab, using the comments' mapping: 0 offline, 5
     * forwarding, 2 away, 3 busy, any other state online. Each state uses its second resource
     * while the menu tab is selected; with no connector the offline icon is shown.
     */
    private void setMenuTabIcon() {
        ClientConnector connector = ClientSingleton.getClassSingleton().getClientConnector();

        if (connector != null) {
            switch (connector.getUserState()) {
                case 0: // offline

                    MobileApplication.setSvgToView(ivMenuTab, currentFragment != MENU_TAB ? R.raw.bt_status_offline : R.raw.bt_status_offline_p);
                    break;

                case 5: // forwarding

                    MobileApplication.setSvgToView(ivMenuTab, currentFragment != MENU_TAB ? R.raw.bt_status_online_dc : R.raw.bt_status_online_dc_p);
                    break;

                case 2: // away

                    MobileApplication.setSvgToView(ivMenuTab, currentFragment != MENU_TAB ? R.raw.bt_status_away : R.raw.bt_status_away_p);
                    break;

                case 3: // busy

                    MobileApplication.setSvgToView(ivMenuTab, currentFragment != MENU_TAB ? R.raw.bt_status_busy : R.raw.bt_status_busy_p);
                    break;

                default:

                    MobileApplication.setSvgToView(ivMenuTab, currentFragment != MENU_TAB ? R.raw.bt_status_online : R.raw.bt_status_online_p);
                    break;
            }
        } else {
            MobileApplication.setSvgToView(ivMenuTab, currentFragment != MENU_TAB ? R.raw.bt_status_offline : R.raw.bt_status_offline_p);
        }
    }

    /**
     * Sets the toolbar for the current tab on the UI thread: menu resource, title and search hint,
     * then invalidateOptionsMenu so onCreateOptionsMenu inflates the new menu. On numpad, clients
     * with channels get the externals menu and history hint. The search line is then closed.
     */
    public void selectToolbarTab() {
        runOnUiThread(() -> {
            if (currentFragment == MENU_TAB) {                                                                      // Menu tab
                currentMenu = R.menu.empty_menu;
                ((TextView) findViewById(R.id.tvUserName)).setText(R.string.action_manu);
                invalidateOptionsMenu();
            } else {
                if (currentFragment == NUMPAD_TAB) {              // Numpad tab
                    if (ClientSingleton.getClassSingleton().isWithChannels()) {
                        currentMenu = R.menu.menu_main_numpad_ext;
                        ((TextView) findViewById(R.id.tvUserName)).setText(externalTitle);
                        ((TextView) findViewById(R.id.etSearch)).setHint(getString(R.string.toolbar_title_history));
                    } else {
                        currentMenu = R.menu.menu_main_numpad;
                        ((TextView) findViewById(R.id.tvUserName)).setText(externalTitle);
                        ((TextView) findViewById(R.id.etSearch)).setHint(getString(R.string.search_calls));
                    }
                    MobileApplication.toLog(TAG, "ClientSingleton.getClassSingleton().isWithChannels()=" + ClientSingleton.getClassSingleton().isWithChannels() + " title=" + externalTitle);
                    invalidateOptionsMenu();
                } else {
                    ((TextView) findViewById(R.id.tvUserName)).setText(currentFragment == CONTACTS_TAB ? getString(R.string.toolbar_title_contacts) : getString(R.string.toolbar_title_history));
                    currentMenu = R.menu.menu_main;
                    invalidateOptionsMenu();
                    ((TextView) findViewById(R.id.etSearch)).setHint(currentFragment == CONTACTS_TAB ? getString(R.string.search_contacts) : getString(R.string.search_sessions));
                }
            }

            if (mToolbar != null) {
                tvConnectionLost = findViewById(R.id.tvConnectionLost);
            }

            // Clearing non-empty text fires SearchTextWatcher with an empty string, which resets
            // the previous tab's filter.
            if (etSearch != null && !etSearch.getText().toString().isEmpty()) {
                clearETSearch();
            }
            findViewById(R.id.search_line).setVisibility(View.GONE);
            isSearchLayoutVisibility = false;
        });
    }

    /**
     * Numpad tab label and icon: with channels it becomes the externals tab with its own icons;
     * otherwise the phone icon, with a light or dark variant when selected. Ends by refreshing the
     * FAB, which depends on the numpad state.
     */
    private void setNumpadTabAndTitle() {
        int iconRes = R.raw.tab_phone_off;
        if (ClientSingleton.getClassSingleton().isWithChannels()) {
            iconRes = currentFragment == NUMPAD_TAB ? R.raw.tab_external : R.raw.tab_external_grey;
            ((TextView) findViewById(R.id.tvNumpadTab)).setText(getString(R.string.tab_externals));
        } else {
            if (currentFragment == NUMPAD_TAB)
                iconRes = !ClientSingleton.IS_DARK_THEME ? R.raw.tab_phone_on : R.raw.tab_phone_on_night;
            else iconRes = R.raw.tab_phone_off;
        }
        MobileApplication.setSvgToView(findViewById(R.id.ivNumpadTab), iconRes);
        mainFabVisibility();
    }

    /**
     * Back closes, in order: the search line; then on numpad it clears a typed number and still
     * runs the default back; with the login overlay it asks before exiting; otherwise it hides the
     * call view and runs the default back.
     */
    @Override
    public void onBackPressed() {
        MobileApplication.toLog(TAG, "onBackPressed isSearchLayoutVisibility=" + isSearchLayoutVisibility);
        if (isSearchLayoutVisibility) {
            hideSearchLayout();
        } else if (currentFragment == NUMPAD_TAB) {
            NumpadFragment layout = getNumpadViewLayout();
            if (layout != null && layout.getKeyboard().getEditText().getText().toString().length() > 0) {
                layout.getKeyboard().getEditText().setText("");
            }
            super.onBackPressed();
        } else if (loginBlankFragment != null) {
            onExitDialog();
        } else {
            MobileApplication.toLog(TAG, "onBackPressed");
            ClientSingleton.getClassSingleton().hideCallView();
            super.onBackPressed();
        }
    }

    /**
     * The back key is routed through onBackPressed and consumed, so the search and login checks
     * there also apply to key presses.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    /**
     * Volume-down release while lines are working and the active line is in state 2 only stops the
     * call layout's ring and is consumed; other keys and other states go to the default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // volume down silences the ringtone of an incoming call
                if (action == KeyEvent.ACTION_UP) {
                    // An AtomicBoolean carries the result out of the lambda, since a lambda cannot
                    // assign a local variable.
                    AtomicBoolean isHandling = new AtomicBoolean();
                    ClientSingleton.getClassSingleton().getActiveLine().ifPresent((lineInfo -> {
                        if (ClientSingleton.getClassSingleton() != null && ClientSingleton.getClassSingleton().getWorkingLines() != 0) {
                            if (callLayout != null) {
                                if (lineInfo.getState() == 2) {
                                    callLayout.stopPlayRing();
                                    isHandling.set(true);
                                }
                            }
                        }
                    }));

                    if (isHandling.get()) return true;
                }
                break;

            default:
                return super.dispatchKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * setText("") fires SearchTextWatcher, which re-runs the tab's search with an empty string
     * when the old text was non-empty; the keyboard is then closed.
     */
    private void clearETSearch() {
        if (etSearch != null) {
            etSearch.setText("");
            closeSoftKey();
        }
    }

    /**
     * Refreshes the parts that depend on the logged-in user: name, menu state, connection banner
     * and, with channels, the externals title and email map. Nothing is done without a connector;
     * without user info only the channel and numpad updates run.
     */
    private void initTitle() {
        ClientConnector clientConnector = ClientSingleton.getClassSingleton().getClientConnector();
        if (clientConnector == null) return;
        ContactInfo info = clientConnector.getUserInfo(false);
        if (info != null) {
            String str = info.toString();
            if (findViewById(R.id.tvContactName) != null)
                ((TextView) findViewById(R.id.tvContactName)).setText(str);

            try {
                setStates();
            } catch (Exception e) {
            }

            setConnectionLost();
        }

        // With channels the numpad becomes the externals tab, so the title is changed and
        // selectToolbarTab re-applies the toolbar.
        if (ClientSingleton.getClassSingleton().isWithChannels()) {
            externalTitle = getString(R.string.tab_externals);
            selectToolbarTab();
            MobileApplication.setEmailAddressesMap();
        }
        setNumpadTabAndTitle();
    }

    /**
     * Only the sessions and numpad pages are told about the new avatar; a null user id is ignored.
     */
    public void updateAvatar(String userID) {
        if (userID == null) return;

        if (currentFragment == SESSIONS_TAB) {
            SessionsFragment layout = getSessionLayout();
            if (layout != null) layout.updateHolder(userID, Constants.UPDATE_AVATAR);
        } else if (currentFragment == NUMPAD_TAB) {

            NumpadFragment layout = getNumpadViewLayout();
            if (layout != null) layout.updateHolder(userID);

        }
    }

    /**
     * Refreshes the page of the current tab only: sessions reload with an empty filter, numpad
     * reloads history, the menu page updates, and contacts queue a CONTACT_ADDED action on
     * actionsThread.
     */
    public void updateFrames(boolean all) {
        Log.e(TAG, "updateFrames currentFragment=" + currentFragment);
        if (currentFragment == SESSIONS_TAB) {
            SessionsFragment layout = getSessionLayout();
            Log.e(TAG, "updateFrames sessionLayout=" + layout);
            if (layout != null) layout.getSessionsAdapter().updateSessionInfoList("");
        } else if (currentFragment == NUMPAD_TAB) {

            NumpadFragment layout = getNumpadViewLayout();

            Log.e(TAG, "updateFrames numpadViewLayout=" + layout);
            if (layout != null) layout.updateCallIsHistory();

        } else if (currentFragment == MENU_TAB) {

            MenuFragment mdl = getMenuDraiwerLayout();
            if (mdl != null) mdl.updateFragment();

        } else if (currentFragment == CONTACTS_TAB) {

            ContactsFragment layout = getContactsLayout();
            Log.e(TAG, "updateFrames contactsLayout=" + layout);
            if (layout != null && layout.getContactsAdapter() != null)
                actionsThread.addAction(IntentConstants.CONTACT_ADDED, new Intent());

        }
    }

    /**
     * Dispatches results by request code; the nested switches then dispatch on result codes
     * defined in this class. Some branches return early when the intent or session is missing,
     * without reaching super.onActivityResult.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        ClientConnector connector = ClientSingleton.getClassSingleton().getClientConnector();
        switch (requestCode) {
            // After a successful login the numpad tab is selected, pages initiated and tabs
            // restyled; 9 s later, on the Timer's background thread, permissions are checked and
            // analytics started, and the single-use timer is shut down.
            case LOGIN_DIALOG:
                if (resultCode == REGISTRATION_OK) {
                    boolean registrationMode = intent.getBooleanExtra("registrationMode", true);
                    try {
                        if (connector.getUserInfo(false).getName().isEmpty()) {
                            registrationMode = true;
                        }
                        Log.e(TAG, "registrationMode=" + registrationMode);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    setCurrentFragment(NUMPAD_TAB);
                    initiate("");
                    selectBottomTab();

                    // The task cancels itself and its timer after one run, so the Timer thread
                    // ends.
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            checkFirstPermissions();
                            MobileApplication.startGoogleAnalytics(MainActivity.this);
                            this.cancel();
                            timer.cancel();
                            timer.purge();
                        }
                    }, 9000);
                }
                break;
            // getPhoneContactInfo yields either a ContactInfo or a String used in the warning;
            // null becomes an empty string so the warning path shows. The call is placed only when
            // the numpad page is ready.
            case PICK_CONTACT_REQUEST:
                if (resultCode == RESULT_OK) {
                    Object contactInfo = ContactBookPhones.getPhoneContactInfo(this, intent.getData());
                    if (contactInfo == null) contactInfo = "";
                    if (contactInfo instanceof String) {
                        ClientSingleton.showAlert(this, getString(R.string.contactbook_warning1) + " " + contactInfo.toString() + " " + getString(R.string.contactbook_warning2), "Warning");
                    } else {
                        if (getNumpadViewLayout() != null) {
                            AudioCaller.makeAudioCall(this, (ContactInfo) contactInfo);
                        }
                    }
                }
                break;
            case CALLSHISTORY_ACTIVITY:
                if (intent == null) return;
                if (resultCode == ACTION_MAKE_CHAT) {
                    openChatByAction(intent.getStringExtra("contactId"));
                }
                break;
            // Profile screens return what to do next, keyed by the result code and the returned
            // "contactId". Calls first pass a permission check with that id; holder and list
            // updates refresh the lists afterwards.
            case PROFILE_SCROLLING_ACTIVITY: {
                if (intent == null) return;
                String userId = intent.getStringExtra("contactId");
                // only holder/list updates refresh the menu or the contact list afterwards
                boolean updateHolders = false;
                switch (resultCode) {
                    case ACTION_MAKE_EXT_AUDIO_CALL:
                        if (checkAudioRecordPermission(userId)) {
                            MobileApplication.makeAudioCall(this, null, userId, true);
                        }
                        break;
                    case ACTION_MAKE_AUDIO_CALL:
                        if (checkOutAudioRecordPermission(userId)) {
                            try {
                                ContactInfo contactInfo = ClientSingleton.getClassSingleton().getContactByUserId(userId);
                                AudioCaller.makeAudioCall(this, contactInfo);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;

                    case ACTION_MAKE_AUDIO_CALL_WITH_N:
                        if (checkOutAudioRecordPermission(userId)) {
                            MobileApplication.makeAudioCall(this, null, userId, true);
                        }
                        break;
                    case ACTION_MAKE_CHAT:
                        String contactId = intent.getStringExtra("contactId");
                        openChatByAction(contactId);
                        break;
                    case ACTION_UPDATE_HOLDER:
                        ContactsFragment contactsFragment = getContactsLayout();
                        if (contactsFragment != null) {
                            try {
                                contactsFragment.updateHolder(userId, Constants.UPDATE_BIND);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        updateHolders = true;
                        break;
                    // A contact not found in the book is called by its user id string instead of
                    // by ContactInfo.
                    case ACTION_MAKE_VIDEO_CALL:
                        if (checkVideoPermission(userId)) {
                            try {

                                ContactInfo contactInfo = ClientSingleton.getClassSingleton().getContactByUserId(userId);
                                if (contactInfo == null) AudioCaller.makeVideoCall(userId);
                                else AudioCaller.makeVideoCall(this, contactInfo);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;

                    case ACTION_UPDATE_LIST:
                        updateHolders = true;
                        break;
                }

                // The user's own profile refreshes the menu page when present; any other id
                // rebinds that contact's holder and refreshes the current page.
                if (updateHolders) {
                    ContactsFragment contactsLayout = getContactsLayout();
                    MenuFragment menuFragment = getMenuDraiwerLayout();
                    if (userId != null && userId.equals(connector.getUserId()) && menuFragment != null) {
                        menuFragment.updateFragment();
                    } else if (contactsLayout != null) {

                        try {
                            contactsLayout.updateHolder(userId, Constants.UPDATE_BIND);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        updateFrames(false);
                    }
                    intent.getBooleanExtra("registrationMode", false);
                }
                break;
            }
            // The chat screen returns either a plain refresh or a call request for "sessionId"; a
            // missing intent or unknown session ends the method.
            case CHAT_ACTIVITY:

                switch (resultCode) {
                    case RESULT_OK:
                        updateFrames(true);
                        break;
                    case ACTION_MAKE_AUDIO_CALL: {
                        if (intent == null) return;
                        String sessionId = intent.getStringExtra("sessionId");
                        if (sessionId != null) {
                            SessionInfo sessionInfo = ClientSingleton.getClassSingleton().getExistSession(sessionId);
                            if (sessionInfo == null) return;
                            // Sessions with a negative status are called as a custom call to their
                            // first party; others use the session's own call rules in
                            // makeAudioCallFromChat.
                            if (sessionInfo.getStatus() < 0) {

                                ContactInfo contactInfo = sessionInfo.getParties().get(0);
                                AudioCaller.makeCustomCall(this, contactInfo);

                                Log.e(getClass().getSimpleName(), "contactInfo=" + contactInfo + " contactInfo.getPrimaryPhoneNumber()=" + contactInfo.getPrimaryPhoneNumber());
                            } else {
                                makeAudioCallFromChat(sessionInfo);
                            }
                            // Status 0 or 1 sessions are remembered so the chat reopens when the
                            // last call line disconnects.
                            if (sessionInfo.getStatus() == 1 || sessionInfo.getStatus() == 0)
                                callSessionInfo = sessionInfo;
                        }
                        break;
                    }

                    case ACTION_MAKE_VIDEO_CALL: {
                        if (intent == null) return;
                        String sessionId = intent.getStringExtra("sessionId");

                        if (sessionId != null) {
                            SessionInfo sessionInfo = ClientSingleton.getClassSingleton().getExistSession(sessionId);
                            if (sessionInfo == null) return;
                            makeVideoCallFromChat(sessionInfo);
                            if (sessionInfo.getStatus() == 1 || sessionInfo.getStatus() == 0)
                                callSessionInfo = sessionInfo;
                        }
                        break;
                    }

                    // A callback is placed only for sessions with status 0 or higher.
                    case ACTION_MAKE_CALLBACK: {
                        if (intent == null) return;
                        String sessionId = intent.getStringExtra("sessionId");
                        if (sessionId != null) {
                            SessionInfo sessionInfo = ClientSingleton.getClassSingleton().getExistSession(sessionId);
                            if (sessionInfo == null) return;
                            if (sessionInfo.getStatus() >= 0) {
                                AudioCaller.makeAudioCall(this, sessionInfo);
                            }
                        }
                        break;
                    }
                }
                break;
            // Only a picked contact that resolves to a ContactInfo is sent, as a one-item list; a
            // String result is ignored.
            case PICK_ADD_CONTACT_REQUEST:
                if (resultCode == RESULT_OK) {
                    Object contactInfo = ContactBookPhones.getPhoneContactInfo(this, intent.getData());
                    if (contactInfo == null) contactInfo = "";
                    if (contactInfo instanceof ContactInfo) {
                        List<ContactInfo> contactsInfo = new ArrayList<>();
                        contactsInfo.add((ContactInfo) contactInfo);
                        SendRequest.sendContacts(this, contactsInfo);
                    }
                }
                break;
            // Any result of the first screen leads to the login screen, which reports back under
            // LOGIN_DIALOG.
            case FIRST_SCREEN: {
                boolean newInstall = ClientSettings.getBoolean("newInstall", true);
                Intent loginIntent = new Intent(this, LoginPhoneSceneActivity.class);
                loginIntent.putExtra("newInstall", newInstall);
                startActivityForResult(loginIntent, LOGIN_DIALOG);
                break;
            }
            // RESULT_OK from settings reloads the whole app so changed settings take effect.
            case SETTING_ACTIVITY_REQUEST:
                if (resultCode == RESULT_OK)
                    MobileApplication.reloadApp();
                break;

            case GROUP_SCROLLING_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    SessionsFragment sessionsFragment = getSessionLayout();
                    if (sessionsFragment != null) {
                        sessionsFragment.getSessionsAdapter().updateSessionInfoList("");
                    }
                }
                break;

            case DELETE_CALL_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    NumpadFragment layout = getNumpadViewLayout();
                    if (layout != null)
                        layout.updateCallIsHistory();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void getMobileCallLog() {
    }

    /**
     * Builds the online activation address. Without user info it is the bare address; otherwise
     * userid is added, then each primary phone, normalized and URL-encoded, and the first email.
     * Example: id 42 with one primary phone gives "?userid=42&phone=<encoded number>".
     */
    public String providerURL() {
        ClientConnector clientConnector = ClientSingleton.getClassSingleton().getClientConnector();
        ContactInfo info = clientConnector.getUserInfo(false);
        if (info == null) {
            return "https://activation.example/online_activation";
        } else {
            String url = "https://activation.example/online_activation?userid=" + ClientSingleton.getClassSingleton().getUserID(info);
            List<ContactInfo.Detail> phoneInfoList;
            if (!(phoneInfoList = info.getPhoneDetails()).isEmpty()) {
                Iterator i = phoneInfoList.iterator();
                while (i.hasNext()) {
                    ContactInfo.Detail item = (ContactInfo.Detail) i.next();
                    // Every primary detail adds its own phone parameter, so two primaries give
                    // two.
                    if (item.isPrimary()) {
                        url += "&phone=" + Uri.encode(Utils.normalizePhoneNumber(item.toString()));
                    }
                }
            }

            List<ContactInfo.Detail> emailDetails = info.getEmailDetails();
            // Only the first email detail is used; a null or empty list adds nothing.
            if (emailDetails != null && !emailDetails.isEmpty()) {
                url += "&email=" + Uri.encode(emailDetails.get(0).toString());
            }

            MobileApplication.toLog(getClass().getSimpleName(), "providerURL url=" + url);
            return url;
        }
    }

    /**
     * Shows the login overlay over the pages: hides the progress bar, refreshes the banner and
     * marks LOGIN_TAB. The fragment is added only while loginBlankFragment is null; resumeFrames
     * removes it again after login.
     */
    private void initLoginFrame() throws IllegalStateException {
        ClientSingleton.toLog(TAG, "initLoginFrame loginBlankFragment=" + loginBlankFragment);
        setProgressBarVisibility(View.GONE);
        setConnectionLost();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The empty click listener stops taps from reaching the pages under the overlay.
        if (loginBlankFragment == null) {
            findViewById(R.id.llLoginLayout).setOnClickListener(v -> {
            });

            findViewById(R.id.llLoginLayout).setVisibility(View.VISIBLE);
            ((FrameLayout) findViewById(R.id.llLoginLayout)).removeAllViews();
            loginBlankFragment = LoginFragment.newInstance();
            ft.replace(R.id.llLoginLayout, loginBlankFragment);
            // State loss is allowed because this also runs from the broadcast receiver, which can
            // fire after onSaveInstanceState.
            ft.commitAllowingStateLoss();
        }

        // After 100 ms the page container is made visible again if it was hidden.
        new Handler().postDelayed(() -> {
            if (findViewById(R.id.ll_view_pager).getVisibility() != View.VISIBLE) {
                findViewById(R.id.ll_view_pager).setVisibility(View.VISIBLE);
            }
        }, 100);
        // LOGIN_TAB is kept only in the field, so onResume shows the login frame again while it is
        // set.
        setCurrentFragment(LOGIN_TAB);
    }

    /**
     * Avatar taps on status 0 sessions open the first party's profile, closing search first; any
     * other status opens the chat as a normal tap does.
     */
    @Override
    public void onAvatarPressed(SessionInfo item) {
        if (item.getStatus() == 0) {
            if (isSearchLayoutVisibility) {
                findViewById(R.id.search_line).setVisibility(View.GONE);
                isSearchLayoutVisibility = false;
                setSearchVisibility(View.GONE);
            }
            MobileApplication.callViewProfile(this, item.getParties().get(0));
        } else {
            onListFragmentInteraction(item);
        }
    }

    @Override
    public void onListFragmentInteraction(SessionInfo item) {
        MobileApplication.toLog(TAG, "CHAT : onListFragmentInteraction(SessionInfo item)");
        Intent intent = new Intent(this, RingotelChatActivity.class);
        intent.putExtra("sessionId", item.getSessionId());
        startActivityForResult(intent, CHAT_ACTIVITY);
    }

    @Override
    public void onListLongPressed(SessionInfo item) {
        onListLongPressed(item, R.string.remove_chat_dialog);
    }

    /**
     * Sessions with status -1 cannot be removed and get no dialog; on Yes the connector deletes
     * the session, and failures are printed.
     */
    public void onListLongPressed(SessionInfo item, int stringMessage) {
        if (item.getStatus() == -1) return;

        new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(ClientSingleton.APPLICATION_NAME)
                .setMessage(getString(stringMessage))
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            ClientSingleton.getClassSingleton().getClientConnector().deleteSession(item);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .create().show();
    }

    /**
     * Closes search and restores its icon, then picks by contact status: 2 opens the profile, 1
     * opens the chat, parking slots in state 8 offer retrieval, other slots do nothing, and
     * everything else opens the profile.
     */
    @Override
    public void onContactItemInteraction(ContactInfo item, boolean fromSendMessage) {
        if (isSearchLayoutVisibility) {
            findViewById(R.id.search_line).setVisibility(View.GONE);
            setSearchVisibility(View.GONE);
            if (curMenu != null) {
                MenuItem searchItem = curMenu.findItem(R.id.action_search);
                Bitmap image = MobileApplication.getInstance().getImageCache().getSvgBitmap(!ClientSingleton.IS_DARK_THEME ? R.raw.toolpad_search : R.raw.toolpad_search_night, false);
                searchItem.setIcon(new BitmapDrawable(getResources(), image));
            }
        }
        if (MobileApplication.getContactStatus(item) == 2) {
            MobileApplication.callViewProfile(this, item);
        } else if (MobileApplication.getContactStatus(item) == 1)
            openChatByUserId(item.getUserID());
        else if (item.isSlot()) {
            // retrieve a parked call
            if (item.getState() == 8)
                onRetrieveParkingDialog(item);
        } else
            MobileApplication.callViewProfile(this, item);
    }

    private void onRetrieveParkingDialog(ContactInfo item) {
        new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(ClientSingleton.APPLICATION_NAME)
                .setMessage(getString(R.string.retrive_parking_call))
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MobileApplication.makeAudioCall(MainActivity.this, item);
                    }
                })
                .create().show();
    }

    /**
     * Removal is offered for statuses up to 5 except 3. Example: 4 can be removed; 3 and 6 cannot,
     * and then no dialog appears.
     */
    @Override
    public void onListLongClickFragmentInteraction(ContactInfo item) {
        boolean canBeRemoved = MobileApplication.getContactStatus(item) != 3 && MobileApplication.getContactStatus(item) <= 5;
        if (canBeRemoved) {
            new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                    .setTitle(ClientSingleton.APPLICATION_NAME)
                    .setMessage(getString(R.string.removeContactWarning))
                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SendRequest.deleteContact(MainActivity.this, item);
                        }
                    })
                    .create().show();
        }
    }

    @Override
    public void onInviteContact() {
        MobileApplication.getInstance().shareString(MobileApplication.getApplicationString(R.string.add_invite));
    }

    @Override
    public void onMakeCallInteraction(String number) {
        if (checkAudioRecordPermission(number))
            MobileApplication.makeAudioCall(this, number);
    }

    /**
     * Only the search button on the contacts tab is handled: it opens search and runs the contact
     * search with the current text.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tvSearch) {
            ClientSingleton.toLog(TAG, "currentFragment=" + currentFragment);
            if (currentFragment == CONTACTS_TAB) {
                setSearchVisibility(View.VISIBLE);
                ContactsFragment layout = getContactsLayout();
                if (layout != null) layout.searchContacts(etSearch.getText().toString());
            }
        }
    }

    /**
     * Inflates the menu chosen by selectToolbarTab and keeps it in curMenu. The main and numpad
     * menus get a themed search icon that toggles search, and the numpad menu hides "remove
     * calls"; the externals menu adds an email action.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(currentMenu, menu);
        curMenu = menu;

        if (currentMenu == R.menu.menu_main || currentMenu == R.menu.menu_main_numpad) {

            MenuItem searchItem = menu.findItem(R.id.action_search);
            Bitmap image = MobileApplication.getInstance().getImageCache().getSvgBitmap(!ClientSingleton.IS_DARK_THEME ? R.raw.toolpad_search : R.raw.toolpad_search_night, false);
            searchItem.setIcon(new BitmapDrawable(getResources(), image));
            searchItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    onSearchPressed(menu);
                    // Returning false lets the normal menu dispatch continue after the search
                    // toggle.
                    return false;
                }
            });

            if (currentMenu == R.menu.menu_main_numpad) {
                MenuItem removeMenu = menu.findItem(R.id.action_remove_calls);
                removeMenu.setVisible(false);
            }
        } else if (currentMenu == R.menu.menu_main_numpad_ext) {
            MenuItem emailItem = menu.findItem(R.id.action_email);
            Bitmap image = MobileApplication.getInstance().getImageCache().getSvgBitmap(R.raw.profile_email, false);
            emailItem.setIcon(new BitmapDrawable(getResources(), image));
            emailItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    Intent email = new Intent(MainActivity.this, EmailReplyActivity.class);
                    startActivity(email);
                    return false;
                }
            });

            MenuItem searchItem = menu.findItem(R.id.action_search);
            Bitmap image1 = MobileApplication.getInstance().getImageCache().getSvgBitmap(ClientSingleton.IS_DARK_THEME ? R.raw.toolpad_search_night : R.raw.toolpad_search, false);
            searchItem.setIcon(new BitmapDrawable(getResources(), image1));
            searchItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    onSearchPressed(menu);
                    return false;
                }
            });
        }

        // True shows the inflated menu.
        return true;
    }

    /**
     * Toggles search. Opening on numpad first hides the dialer through the handler, then shows the
     * line, hides the FAB and turns the search icon into a close icon.
     */
    private void onSearchPressed(Menu menu) {
        if (isSearchLayoutVisibility) {
            hideSearchLayout();
        } else {
            if (currentFragment == NUMPAD_TAB) {
                Message message = mSwitchTabHandler.obtainMessage();
                message.arg1 = ACTION_HIDE_DIALER;
                mSwitchTabHandler.sendMessage(message);
            }
            findViewById(R.id.search_line).setVisibility(View.VISIBLE);
            isSearchLayoutVisibility = true;
            setSearchVisibility(View.VISIBLE);
            MenuItem searchItem = menu.findItem(R.id.action_search);
            Bitmap image = MobileApplication.getInstance().getImageCache().getSvgBitmap(!ClientSingleton.IS_DARK_THEME ? R.raw.chat_close : R.raw.chat_close_night, false);
            searchItem.setIcon(new BitmapDrawable(getResources(), image));
        }
    }

    /**
     * Closes search, restores the search icon and clears the text, then on the UI thread reloads
     * the current tab's full list; a line already gone returns at once.
     */
    public void hideSearchLayout() {
        if (findViewById(R.id.search_line).getVisibility() == View.GONE) return;
        findViewById(R.id.search_line).setVisibility(View.GONE);
        isSearchLayoutVisibility = false;
        MenuItem searchItem = curMenu.findItem(R.id.action_search);
        Bitmap image = MobileApplication.getInstance().getImageCache().getSvgBitmap(!ClientSingleton.IS_DARK_THEME ? R.raw.toolpad_search : R.raw.toolpad_search_night, false);
        searchItem.setIcon(new BitmapDrawable(getResources(), image));
        setSearchVisibility(View.GONE);
        runOnUiThread(() -> {
            if (currentFragment == CONTACTS_TAB) {
                ContactsFragment layout = getContactsLayout();
                if (layout != null) layout.updateContactList();
            } else if (currentFragment == SESSIONS_TAB) {
                SessionsFragment layout = getSessionLayout();
                if (layout != null) layout.getSessionsAdapter().updateSessionInfoList("notify");
            } else if (currentFragment == NUMPAD_TAB) {
                NumpadFragment layout = getNumpadViewLayout();
                if (layout != null)
                    layout.getCallHistoryRecyclerViewAdapter().setCallsItems("notify");
            }
        });
    }

    public boolean isSearchLayoutVisibility() {
        return isSearchLayoutVisibility;
    }

    /**
     * Syncs the flag with the requested visibility. On sessions, contacts and numpad the FAB is
     * hidden while search is open; the menu tab is left alone. Opening focuses the box, which
     * opens the keyboard; closing restores the bottom bar and clears the text.
     */
    private void setSearchVisibility(int visibility) {
        isSearchLayoutVisibility = visibility == View.VISIBLE;
        MobileApplication.toLog(TAG, "search currentFragment=" + currentFragment + " mode=" + visibility + " visible=" + isSearchLayoutVisibility);
        if (currentFragment == SESSIONS_TAB) {
            setMainFabVisibility(!isSearchLayoutVisibility ? View.VISIBLE : View.GONE);
        } else if (currentFragment == CONTACTS_TAB) {
            setMainFabVisibility(!isSearchLayoutVisibility ? View.VISIBLE : View.GONE);
        } else if (currentFragment == NUMPAD_TAB) {
            setMainFabVisibility(!isSearchLayoutVisibility ? View.VISIBLE : View.GONE);
        }

        // Focus triggers the listener from initSearchField, which shows the keyboard when it is
        // not already up.
        if (isSearchLayoutVisibility)
            etSearch.requestFocus();
        else {
            findViewById(R.id.bottomLLLayout).setVisibility(View.VISIBLE);
            bottonLayout.setVisibility(View.VISIBLE);
            bottonLayout.invalidate();
            clearETSearch();
        }
    }

    public void closeSoftKey() {
        ClientSingleton.getClassSingleton().moveKeyPadDown(mainScreen);
    }

    /**
     * Hides the bottom bar first, then asks for the keyboard 300 ms later for the search box.
     */
    public void showSoftKey() {

        findViewById(R.id.bottomLLLayout).setVisibility(View.GONE);
        bottonLayout.setVisibility(View.GONE);
        bottonLayout.invalidate();

        etSearch.postDelayed(() -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(findViewById(R.id.etSearch), InputMethodManager.SHOW_IMPLICIT);
        }, 300);
    }

    public void preventClicks(View view) {
    }

    /**
     * Common start after init or login: checks new messages, selects the stored tab and hides the
     * numpad progress bar. Only INIT_OK or REGISTERED_APP refresh the menu, app receivers and
     * title; any other value, such as "" from the login paths, only updates the banner. Exceptions
     * are swallowed.
     */
    private void initiate(String value) {
        NewMessagesControl.checkNewMessages(200);
        switchToCurrentFragment();
        try {
            NumpadFragment layout = getNumpadViewLayout();
            if (layout != null) layout.setProgressBarVisibility(View.GONE);

            // The constant is the receiver of equals, so a null value takes the other branch
            // without an exception.
            if (IntentConstants.INIT_OK.equals(value) || IntentConstants.REGISTERED_APP.equals(value)) {

                MenuFragment mdl = getMenuDraiwerLayout();
                if (mdl != null) mdl.updateFragment();

                MobileApplication.getInstance().initReceiversComponents();
                initTitle();
            } else if (ClientSingleton.getClassSingleton().getClientConnector() != null) {

                setConnectionLost();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Permission granted while the login overlay is open starts its QR reader; without the overlay
     * nothing happens.
     */
    @Override
    public void permissionGranted() {
        Log.e(getClass().getSimpleName(), hashCode() + " : permissionGranted loginBlankFragment=" + loginBlankFragment);
        if (loginBlankFragment != null)
            loginBlankFragment.initQRReader();
    }

    public void userStateChanged() {
        try {
            initTitle();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setStates() throws Exception {
        MenuFragment mdl;
        if ((mdl = getMenuDraiwerLayout()) != null) {
            mdl.setState();
        }
    }

    public void initAvatar() {
        MenuFragment mdl;
        if ((mdl = getMenuDraiwerLayout()) != null) {
            mdl.updateFragment();
        }
    }

    /**
     * Registers this instance again as the main activity and asks the client to send init, which
     * leads to the INIT_OK or INIT_ERROR broadcasts handled by the receiver.
     */
    @Override
    public void onStart() {
        super.onStart();
        MobileApplication.setMainActivity(this);
        ClientSingleton.getClassSingleton().sendInit();
        ClientSingleton.toLog(TAG, "onStart init");
        try {
            setMenuTabIcon();
        } catch (Exception e) {
        }
    }

    @Override
    public void onStop() {
        Log.e(TAG, "onStop()");
        super.onStop();
    }

    /**
     * Queued on actionsThread with NEW_COUNT so the session's holder shows its new count.
     */
    public void checkNewMessages(SessionInfo sessionInfo) {
        actionsThread.updateSessionsHolder(sessionInfo, Constants.NEW_COUNT);
    }

    /**
     * The sessions badge shows the sum of single and group counts, for example 3 and 2 give "5",
     * and hides at 0; the externals badge uses its own count. Each refreshes its page when the
     * badge exists.
     */
    public void checkForNewMessages(Intent intent) {
        int count = intent.getIntExtra(NewMessagesControl.SESSION_NEW_MESSAGES, 0);
        int groupCount = intent.getIntExtra(NewMessagesControl.GROUP_NEW_MESSAGES, 0);
        int exNewMesages = intent.getIntExtra(NewMessagesControl.EXTERNAL_NEW_MESSAGES, 0);
        ClientSingleton.toLog(TAG, "checkForNewMessages count=" + count + " groupcount=" + groupCount + " external=" + exNewMesages);

        if (tvNewMessages != null) {
            if (count > 0 || groupCount > 0) {
                tvNewMessages.setText(String.valueOf(count + groupCount));
                tvNewMessages.setVisibility(View.VISIBLE);
            } else {
                tvNewMessages.setVisibility(View.GONE);
            }

            SessionsFragment layoutSessions = getSessionLayout();
            Log.e(TAG, "checkForNewMessages " + layoutSessions);
            if (layoutSessions != null)
                layoutSessions.updateCountHolder();
        }

        if (tvExNewMessages != null) {
            if (exNewMesages > 0) {
                tvExNewMessages.setText(String.valueOf(exNewMesages));
                tvExNewMessages.setVisibility(View.VISIBLE);
            } else {
                tvExNewMessages.setVisibility(View.GONE);
            }

            NumpadFragment layout = getNumpadViewLayout();
            if (layout != null)
                layout.updateCallIsHistory();
        }
    }

    /**
     * Shows the letter "P" rather than the number for any positive count, and hides it at 0 or
     * below.
     */
    public void setParkingCount(int count) {
        if (tvParkingCount != null) {
            if (count > 0) {
                tvParkingCount.setText("P");
                if (tvParkingCount.getVisibility() != View.VISIBLE)
                    tvParkingCount.setVisibility(View.VISIBLE);
            } else if (tvParkingCount.getVisibility() != View.GONE)
                tvParkingCount.setVisibility(View.GONE);
        }
    }

    /**
     * Subscribes to the client's actions and registers the receiver as not exported, so other apps
     * cannot send these actions to it. Client flags and the emoji font are set up in a try so a
     * failure there does not stop onCreate.
     */
    private void initBroadcastReceiver() {
        IntentFilter filter = new IntentFilter(IntentConstants.CLIENT_STATE_CHANGED);
        filter.addAction(IntentConstants.CONTACT_STATUS_CHANGED);
        filter.addAction(IntentConstants.CONTACT_STATE_CHANGED);
        filter.addAction(IntentConstants.CONTACT_ADDED);
        filter.addAction(IntentConstants.CONTACT_REMOVED);
        filter.addAction(IntentConstants.MESSAGES_LOADED);
        filter.addAction(IntentConstants.MESSAGE_RECEIVED);
        filter.addAction(IntentConstants.REMOVED_MESSAGE);
        filter.addAction(IntentConstants.UPDATED_MESSAGE);
        filter.addAction(IntentConstants.SESSION_REMOVED);
        filter.addAction(IntentConstants.SESSION_CREATED);
        filter.addAction(IntentConstants.SESSION_UPDATED);
        filter.addAction(IntentConstants.SESSIONS_EVENT);
        filter.addAction(IntentConstants.CONTACT_IMAGE_CHANGED);
        filter.addAction(IntentConstants.REGISTERED_APP);
        filter.addAction(IntentConstants.NOT_REGISTERED_APP);
        filter.addAction(IntentConstants.INIT_OK);
        filter.addAction(IntentConstants.INIT_ERROR);
        filter.addAction(IntentConstants.CALL_MESSAGE_RECEIVED);
        filter.addAction(Constants.VIDEOCALL_OFF);
        filter.addAction(Constants.START_LOGIN);
        filter.addAction(Constants.PUSHSTARTED_INIT_OK);
        filter.addAction(Constants.SESSION_CLEARE);
        filter.addAction(Constants.CALL_REPORT);
        filter.addAction(Constants.RELOAD_CONTACTS);
        filter.addAction(Constants.OPEN_SESSION);
        filter.addAction(Constants.CHECK_NEW_MESSAGES);
        filter.addAction(Constants.IMAGE_LOAD);
        filter.addAction(Constants.DATA_LOADED);
        filter.addAction(Constants.SWITCH_TO_SESSIONS);
        filter.addAction(Constants.ON_BACK_PRESSED);
        mainActivityBroadcastReceiver = new MainActivityBroadcastReceiver();
        ContextCompat.registerReceiver(this, mainActivityBroadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        isLoginBroadcastReceived = true;
        ClientSingleton.isMainBroadcastRegistered = true;
        try {
            ClientSingleton.getClassSingleton().setSendRegistrationBroadcast(true);
            initEmojiFont();
        } catch (Exception e) {
        }
        ClientSingleton.toLog(TAG, "initBroadcastReceiver");
    }

    /**
     * Starts EmojiCompat with an emoji font fetched through a downloadable font provider, checked
     * against the certificate array; setReplaceAll renders every emoji with that font. init is
     * global to the process and both callbacks only log.
     */
    private void initEmojiFont() {
        FontRequest fontRequest = new FontRequest(
                "com.google.android.gms.fonts",
                "com.google.android.gms",
                "Noto Color Emoji Compat",
                R.array.com_google_android_gms_fonts_certs);
        EmojiCompat.Config config = new FontRequestEmojiCompatConfig(this, fontRequest)
                .setReplaceAll(true)
                .registerInitCallback(new EmojiCompat.InitCallback() {
                    @Override
                    public void onInitialized() {
                        Log.e(getClass().getSimpleName(), "EmojiCompat initialized");
                    }

                    @Override
                    public void onFailed(Throwable throwable) {
                        Log.e(getClass().getSimpleName(), "EmojiCompat initialization failed", throwable);
                    }
                });
        EmojiCompat.init(config);
    }

    /**
     * Runs on the main thread and routes each action: login, init and state changes are handled
     * inline, chat actions open chats, and all others go to actionsThread.
     */
    class MainActivityBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            ClientConnector connector = ClientSingleton.getClassSingleton().getClientConnector();

            // Failed registration or init shows the login overlay unless it is already shown.
            if (IntentConstants.NOT_REGISTERED_APP.equals(action)
                    || IntentConstants.INIT_ERROR.equals(action)) {
                MobileApplication.toLog(TAG, "action=" + action + " loginBlankFragment=" + loginBlankFragment);
                if (loginBlankFragment == null) {
                    initLoginFrame();
                }
            } else if (IntentConstants.INIT_OK.equals(action) || IntentConstants.REGISTERED_APP.equals(action)) {
                MobileApplication.toLog(TAG, "action=" + action + " loginBlankFragment=" + String.valueOf(loginBlankFragment));

                // Success hides the overlay through resumeFrames; analytics start only when no
                // overlay remains, and initiate refreshes the pages for this action.
                resumeFrames();

                if (loginBlankFragment == null) {
                    MobileApplication.startGoogleAnalytics(MainActivity.this);
                }
                initiate(action);
            } else if (IntentConstants.CLIENT_STATE_CHANGED.equals(action)) {
                try {
                    initTitle();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A change for another user refreshes the current page; a change for the user, or
                // without an id, only updates the presence icon.
                String userId = intent.getStringExtra("contactId");
                if (userId != null && !userId.equals(connector.getUserId())) {
                    updateFrames(true);
                } else {
                    try {
                        setMenuTabIcon();
                    } catch (Exception e) {
                    }
                }

            } else if (Constants.CHECK_NEW_MESSAGES.equals(action)) {
                checkForNewMessages(intent);
            } else if (Constants.OPEN_SESSION.equals(action)) {
                String contactId = intent.getStringExtra("contactId");
                if (contactId != null) {
                    openChatByUserId(contactId);
                } else {
                    String sessionId = intent.getStringExtra("sessionId");
                    if (sessionId == null || sessionId.isEmpty()) return;
                    // A resumed chat screen showing another session is finished so the requested
                    // session opens instead.
                    if (Foreground.currentResumedActivity != null && Foreground.currentResumedActivity instanceof RingotelChatActivity && !((RingotelChatActivity) Foreground.currentResumedActivity).getSessionInfo().getSessionId().equals(sessionId)) {
                        Foreground.currentResumedActivity.finish();
                    }
                    SessionInfo sessInfo = connector.getSessionInfo(sessionId);
                    // Private sessions open directly, and public ones too unless their status is
                    // 5; those, and unknown sessions, open an empty chat screen.
                    if (sessInfo != null && (!sessInfo.isPublic() || (sessInfo.isPublic() && sessInfo.getStatus() != 5))) {
                        openChatWithSessionInfo(sessInfo);
                    } else {
                        Intent chatActivity = new Intent(MainActivity.this, RingotelChatActivity.class);
                        startActivityForResult(chatActivity, CHAT_ACTIVITY);
                    }
                }
            } else if (Constants.SWITCH_TO_SESSIONS.equals(action)) {
                String contactId = intent.getStringExtra("contactId");
                openChatByUserId(contactId);
            } else if (Constants.VIDEOCALL_OFF.equals(action)) {
                if (orientationEventListener != null)
                    orientationEventListener.disable();
            } else if (Constants.ON_BACK_PRESSED.equals(action)) {
                hideSearchLayout();
            } else {
                // A contact reload first closes search so the reloaded list is not shown filtered.
                if (Constants.RELOAD_CONTACTS.equals(action)) {
                    if (isSearchLayoutVisibility) {
                        findViewById(R.id.search_line).setVisibility(View.GONE);
                        isSearchLayoutVisibility = false;
                        setSearchVisibility(View.GONE);
                    }
                }
                // Every action not matched above, including RELOAD_CONTACTS, is handled by
                // actionsThread.
                actionsThread.addAction(action, intent);
            }
        }
    }

    /**
     * Runs on the UI thread. A new install only shows login. Otherwise it restores the tab,
     * removes the overlay, and handles call and chat extras left in the intent; if none returns
     * early, the pages are refreshed and made visible.
     */
    public void resumeFrames() {
        try {
            runOnUiThread(() -> {
                boolean newInstall = ClientSettings.getBoolean("newInstall", true);
                MobileApplication.toLog(TAG, "resumeFrames newInstall=" + newInstall + " loginBlankFragment=" + loginBlankFragment);
                if (newInstall) {
                    initLoginFrame();
                    return;
                }

                ClientConnector connector = ClientSingleton.getClassSingleton().getClientConnector();
                // The stored tab is switched through the handler so it runs after this block, once
                // the overlay is gone.
                if (connector != null && connector.getProperty("currentFragment") != null) {
                    int posFragment = (int) connector.getProperty("currentFragment");
                    Message message = mSwitchTabHandler.obtainMessage();
                    message.arg1 = ACTION_SWITCH_TABS;
                    message.arg2 = posFragment;
                    mSwitchTabHandler.sendMessage(message);
                }

                // The overlay stays while its QR layout is shown; otherwise the fragment is
                // removed, its QR resources released and the field cleared so later code sees no
                // login.
                if (loginBlankFragment != null && !loginBlankFragment.isQRLayout()) {
                    findViewById(R.id.llLoginLayout).setVisibility(View.GONE);
                    ((FrameLayout) findViewById(R.id.llLoginLayout)).removeAllViews();
                    getSupportFragmentManager().beginTransaction().remove(loginBlankFragment).commitAllowingStateLoss();
                    loginBlankFragment.releaseQR();
                    loginBlankFragment = null;
                }

                Intent intent = getIntent();

                Optional<LineInfo> lineInfo = ClientSingleton.getClassSingleton().getActiveLine();
                boolean disconnected = false;
                boolean answered = false;
                // With an active line, the intent's dropped or answered flags act on that line
                // once, and the page refresh below is skipped.
                if (lineInfo.isPresent()) {
                    disconnected = intent.hasExtra(Constants.CALL_DROPPED) && intent.getBooleanExtra(Constants.CALL_DROPPED, false);
                    answered = intent.hasExtra(Constants.CALL_ANSWERED) && intent.getBooleanExtra(Constants.CALL_ANSWERED, false);

                    getIntent().getIntExtra(Constants.LINE_INFO_HASH, 0);
                    LineInfo lInfo = lineInfo.get();
                    // A dropped call is disconnected on both call and line, and the extra removed
                    // so the next resume does not drop again.
                    if (disconnected) {
                        ClientSingleton.getClassSingleton().disconnectCall(lInfo);
                        ClientSingleton.getClassSingleton().disconnectLine(lInfo);
                        getIntent().removeExtra(Constants.CALL_DROPPED);
                    } else if (answered) {
                        // The extra is removed so a later resume does not answer the next call.
                        getIntent().removeExtra(Constants.CALL_ANSWERED);
                        connector.answerCall(lInfo, false);
                        hasCall(lInfo);

                        // When another activity is on top, this one is reordered to the front so
                        // the call screen is seen.
                        if (Foreground.currentResumedActivity != null && !Foreground.currentResumedActivity.getClass().getSimpleName().equals(getClass().getSimpleName())) {
                            Intent mainActivityIntent = new Intent(this, MainActivity.class);
                            mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            startActivity(mainActivityIntent);
                        }
                    }
                    // The call screen owns the display, so the page refresh below is skipped.
                    return;
                } else if (getIntent().hasExtra("sessionId") || getIntent().hasExtra("contactId")) {
                    if (getIntent().hasExtra("sessionId")) {
                        String sessionId = getIntent().getStringExtra("sessionId");
                        getIntent().removeExtra("sessionId");

                        try {
                            // Skipped when a chat screen is already resumed, so the chat is not
                            // opened twice.
                            if (Foreground.currentResumedActivity == null || !(Foreground.currentResumedActivity instanceof RingotelChatActivity)) {
                                openChatBySessionId(sessionId);
                            }
                        } catch (Exception e) {
                        }
                    } else if (getIntent() != null && getIntent().hasExtra("contactId")) {
                        String contactId = getIntent().getStringExtra("contactId");
                        openChatByUserId(contactId);
                        getIntent().removeExtra("contactId");
                        // Opening the chat leaves this screen, so the refresh is skipped.
                        return;
                    }
                }
                // Swaps from the call layout back to the pages before the toolbar and current page
                // are refreshed.
                refreshSessionLayout();

                if (currentFragment != MENU_TAB)
                    selectToolbarTab();
                updateFrames(true);
                if (findViewById(R.id.ll_view_pager).getVisibility() != View.VISIBLE) {
                    findViewById(R.id.ll_view_pager).setVisibility(View.VISIBLE);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the pages if needed, hides the call view and restores the normal status bar colour.
     * The visibility swap is posted so it runs after pending layout work.
     */
    public void refreshSessionLayout() {
        initComponents();
        ClientSingleton.getClassSingleton().hideCallView();
        // The call layout is hidden and the pages shown in two posts on their own views.
        findViewById(R.id.llCallLayout).post(() -> findViewById(R.id.llCallLayout).setVisibility(View.GONE));
        findViewById(R.id.llMainActivityLayout).post(() -> findViewById(R.id.llMainActivityLayout).setVisibility(View.VISIBLE));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(getResources().getColor(statusBarColor));
            } catch (Exception e) {
                MobileApplication.errorToLog(e);
            }
        }
    }

    /**
     * Goes through the handler so the disconnect is handled on the main looper in order with other
     * call messages.
     */
    @Override
    public void disconnectCall(LineInfo lineInfo) {
        Message message = mSwitchTabHandler.obtainMessage();
        message.obj = lineInfo;
        message.arg1 = ACTION_REFRESH_AFTER_DISCONNECT;
        mSwitchTabHandler.sendMessage(message);
    }

    @Override
    public void callOnHold(LineInfo lineInfo) {
        hasCall(lineInfo);
    }

    @Override
    public void connectCall(LineInfo lineInfo) {
        hasCall(lineInfo);
    }

    /**
     * Shows the call view and, with the app in the background, brings this activity to the front
     * without creating a new instance.
     */
    @Override
    public void showCallWindow() {
        ClientSingleton.getClassSingleton().showCallView();
        if (ClientSingleton.getClassSingleton().isAppInBackground()) {
            Intent mainActivityIntent = new Intent(this, getClass());
            mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(mainActivityIntent);
        }
    }

    @Override
    public void hideCallWindow() {
        refreshSessionLayout();
    }

    /**
     * Enables the orientation listener only while video is shown, so the call layout can react to
     * rotation; nothing happens before a call layout exists.
     */
    @Override
    public void showVideoCallWindow(LineInfo lineInfo) {
        Log.e(TAG, "showVideoCallWindow lineInfo=" + lineInfo + " callLayout=" + callLayout);
        if (callLayout != null) {
            if (orientationEventListener.canDetectOrientation()) {
                orientationEventListener.enable();
            }

            callLayout.makeVideoCall(lineInfo);
        }
    }

    @Override
    public void createSession(LineInfo lineInfo) {
        SessionInfo sessionInfo = MobileApplication.getSessionInfo(lineInfo);
        if (sessionInfo != null) {
            openChatWithSessionInfo(sessionInfo);
        }
    }

    /**
     * One contact opens a profile screen passed through the app's parcel holder, chosen by list
     * membership; several contacts open the group session info; no contacts does nothing.
     */
    @Override
    public void openProfile(LineInfo lineInfo) {
        Log.e(getClass().getSimpleName(), "openProfile lineInfo=" + lineInfo + " lineInfo.getContacts()=" + lineInfo.getContacts() + " sessionInfo=" + lineInfo.getSessionInfo().getSessionId());
        if (lineInfo.getContacts() != null && !lineInfo.getContacts().isEmpty()) {
            if (lineInfo.getContacts().size() == 1) {
                Optional<ContactInfo> contactInfo = ClientSingleton.getClassSingleton().getContactInfo(lineInfo);
                contactInfo.ifPresent(contactInf -> {
                    MobileApplication.getInstance().setObjectParsel(contactInf);

                    if (ClientSingleton.getClassSingleton().isMemberOfList(contactInf))
                        startActivityForResult(new Intent(MainActivity.this, UserProfileViewerActivityNew.class), PROFILE_SCROLLING_ACTIVITY);
                    else
                        startActivityForResult(new Intent(MainActivity.this, RingoContactProfileViewerActivity.class), PROFILE_SCROLLING_ACTIVITY);
                });
            } else {
                Intent intent = new Intent(this, PRGroupSessionInfoActivity.class);
                intent.putExtra("sessionId", lineInfo.getSessionInfo().getSessionId());
                startActivity(intent);
            }
        }
    }

    /**
     * Every call-state callback ends here; the handler shows the call layout on the main looper.
     */
    @Override
    public void hasCall(LineInfo lineInfo) {
        Message message = mSwitchTabHandler.obtainMessage();
        message.obj = lineInfo;
        message.arg1 = ACTION_HAS_CALL;
        message.arg2 = SESSIONS_TAB;
        mSwitchTabHandler.sendMessage(message);
    }

    /**
     * Returns null when the pager does not exist or the page is not ready, i.e. its adapter is
     * null, so callers need only a null check. The same rule holds for the numpad and contacts
     * getters below.
     */
    public SessionsFragment getSessionLayout() {
        if (viewPager2 == null) return null;
        SessionsFragment sessionLayout = (SessionsFragment) viewPager2Adapter.getCurrentItem(SESSIONS_TAB);
        if (sessionLayout != null && sessionLayout.getSessionsAdapter() == null) return null;
        return sessionLayout;
    }

    public NumpadFragment getNumpadViewLayout() {
        if (viewPager2 == null) return null;
        NumpadFragment numpadViewLayout = (NumpadFragment) viewPager2Adapter.getCurrentItem(NUMPAD_TAB);
        if (numpadViewLayout != null && numpadViewLayout.getCallHistoryRecyclerViewAdapter() == null)
            return null;
        return numpadViewLayout;
    }

    public ContactsFragment getContactsLayout() {
        if (viewPager2 == null) return null;
        ContactsFragment contactsLayout = (ContactsFragment) viewPager2Adapter.getCurrentItem(CONTACTS_TAB);
        if (contactsLayout != null && contactsLayout.getContactsAdapter() == null) return null;
        return contactsLayout;
    }

    /**
     * Unlike the other getters, the menu page is returned without a readiness check.
     */
    public MenuFragment getMenuDraiwerLayout() {
        if (viewPager2 == null) return null;
        return (MenuFragment) viewPager2Adapter.getCurrentItem(MENU_TAB);
    }


    /**
     * Field initializers run before the constructor body, so the handler exists before onCreate
     * and before any callback that sends to it.
     */
    private Handler mSwitchTabHandler = new Handler(Looper.getMainLooper(), new SwitchTabHandlerCallback());

    /**
     * The scanned display value goes to the login fragment as registration data; a null barcode or
     * value, or no overlay, is ignored.
     */
    @Override
    public void onQRCodeObject(Barcode barcode) {

        if (barcode == null) {
            return;
        }
        String scanResult = barcode.displayValue;
        ClientSingleton.toLog(TAG, "onActivityResult scanResult=" + scanResult);
        if (scanResult != null) {
            if (loginBlankFragment != null)
                loginBlankFragment.setRegistrationData(scanResult);
        }
    }

    /**
     * Login from the overlay: a new install or an empty user name refreshes the pages through
     * resumeFrames, which removes the overlay. Failures reading the user skip that step. Then it
     * initiates and checks permissions after 500 ms on a Timer thread.
     */
    @Override
    public void onLoginOk(boolean isNewInstall) {

        try {
            boolean registrationMode = isNewInstall;
            if (ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false).getName().isEmpty()) {
                registrationMode = true;
            }
            if (registrationMode) {
                resumeFrames();
            }
        } catch (Exception e) {
        }
        initiate("");
        // Single-use timer; its task cancels itself and the timer after the one run.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                checkFirstPermissions();
                this.cancel();
                timer.cancel();
                timer.purge();
            }
        }, 500);

        MobileApplication.startGoogleAnalytics(MainActivity.this);
    }

    @Override
    public void onExit() {
        ClientSingleton.getClassSingleton().doOnExit();
    }

    /**
     * Sensor callbacks arrive often, so it acts only when the configuration's orientation differs
     * from the stored one: screen sizes are recomputed and the call layout told.
     */
    private class myOrientationEventListener extends OrientationEventListener {
        private int currentOrientation;

        public myOrientationEventListener(Context context, int rate) {
            super(context, rate);
            currentOrientation = getResources().getConfiguration().orientation;
        }

        @Override
        public void onOrientationChanged(int orientation) {
            if (currentOrientation != getResources().getConfiguration().orientation) {
                currentOrientation = getResources().getConfiguration().orientation;
                ClientApplication.initScreenSizes();
                if (callLayout != null)
                    callLayout.screenOrientationChanged();
            }
        }
    }

    /**
     * Hiding always goes through; showing is skipped while the login overlay is present or the
     * menu tab is selected. Example: VISIBLE on the sessions tab without overlay shows; VISIBLE on
     * the menu tab is ignored; GONE applies anywhere.
     */
    public void setProgressBarVisibility(int visible) {
        if (!(loginBlankFragment != null || currentFragment == MENU_TAB) || visible != View.VISIBLE) {
            if (mainProgressBar == null)
                mainProgressBar = findViewById(R.id.mainProgressBar);
            mainProgressBar.post(() -> mainProgressBar.setVisibility(visible));
        }
    }

    /**
     * Updates the connection-lost banner 10 s after a state change, so brief drops do not flash
     * it. It does nothing without the banner, a connector or a resumed activity, or when the state
     * has not changed.
     */
    public void setConnectionLost() {
        ClientConnector clientConnector = ClientSingleton.getClassSingleton().getClientConnector();
        if (tvConnectionLost == null || clientConnector == null || Foreground.currentResumedActivity == null)
            return;
        if (currentUserState == clientConnector.getUserState()) return;
        currentUserState = clientConnector.getUserState();

        Timer timer = new Timer();
        // The state is read again when the timer fires. Example: 0 then back to 1 within 10 s
        // schedules two checks, and both see 1 and hide the banner. Hidden while the login overlay
        // is shown.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // state 0 means the connection is lost
                if (loginBlankFragment == null)
                    tvConnectionLost.post(() -> tvConnectionLost.setVisibility(clientConnector.getUserState() == 0 ? View.VISIBLE : View.GONE));

                this.cancel();
                timer.cancel();
                timer.purge();
            }
        }, 10000);
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    /**
     * Opens the user's existing session, or one the connector gives for the contact, and returns
     * true if a chat was started. A null or empty id switches to the sessions tab and returns
     * false; a failure while creating the session also returns false.
     */
    private boolean openChatByUserId(String userId) {
        if (userId != null && !userId.isEmpty()) {
            SessionInfo sessionInfo = null;
            try {
                sessionInfo = ClientSingleton.getClassSingleton().getExistSessionInfoByUserId(userId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (openChatWithSessionInfo(sessionInfo)) return true;

            try {
                ContactInfo contactInfo = ClientSingleton.getClassSingleton().getContactByUserId(userId);
                sessionInfo = ClientSingleton.getClassSingleton().getClientConnector().getSession(contactInfo);
                MobileApplication.toLog(TAG, "openChatByAction SessionInfo=" + sessionInfo + " sessionInfo.getSessionId()=" + sessionInfo.getSessionId());
                openChatWithSessionInfo(sessionInfo);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        // The tab change goes through the handler as ACTION_SWITCH_TO_CURRENT, which restyles the
        // tabs for SESSIONS_TAB.
        Message message = mSwitchTabHandler.obtainMessage();
        message.arg1 = ACTION_SWITCH_TO_CURRENT;
        message.arg2 = SESSIONS_TAB;
        mSwitchTabHandler.sendMessage(message);
        return false;
    }

    private void openChatBySessionId(String sessionId) {
        openChatWithSessionInfo(ClientSingleton.getClassSingleton().getExistSession(sessionId));
    }

    /**
     * Opens the chat screen for CHAT_ACTIVITY, hiding the call view first. A session without an id
     * is passed through the client's parcel holder instead of as an extra; null returns false.
     */
    public boolean openChatWithSessionInfo(SessionInfo sessionInfo) {
        if (sessionInfo == null) return false;
        MobileApplication.toLog(TAG, System.currentTimeMillis() + ": createSession SessionInfo1=" + sessionInfo + " sessionInfo.getSessionId()=" + sessionInfo.getSessionId()
                + "\nsessionInfo.isPublic()=" + sessionInfo.isPublic() + " sessionInfo.isNotificationEnabled()=" + sessionInfo.isNotificationEnabled());
        ClientSingleton.getClassSingleton().hideCallView();
        Intent intent = new Intent(this, RingotelChatActivity.class);
        if (sessionInfo.getSessionId() == null) {
            // a new session without id is handed over as a parcel object
            ClientSingleton.getClassSingleton().setObjectParsel(sessionInfo);
            MobileApplication.toLog(TAG, System.currentTimeMillis() + ": createSession =" + ClientSingleton.getClassSingleton().getObjectParsel());
        } else {
            intent.putExtra("sessionId", sessionInfo.getSessionId());
        }
        startActivityForResult(intent, CHAT_ACTIVITY);
        return true;
    }

    /**
     * If openChatByUserId reports no chat, it asks the connector for the contact's session once
     * more and opens that; exceptions are printed.
     */
    private void openChatByAction(String userId) {
        try {
            MobileApplication.toLog(TAG, "openChatByAction userId=" + userId);
            boolean isOpen = openChatByUserId(userId);
            MobileApplication.toLog(TAG, "openChatByAction isOpen=" + isOpen);
            if (!isOpen) {
                ContactInfo contactInfo = ClientSingleton.getClassSingleton().getContactByUserId(userId);
                SessionInfo sessionInfo = ClientSingleton.getClassSingleton().getClientConnector().getSession(contactInfo);
                MobileApplication.toLog(TAG, "openChatByAction SessionInfo=" + sessionInfo + " sessionInfo.getSessionId()=" + sessionInfo.getSessionId());
                openChatWithSessionInfo(sessionInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs every UI action on the main looper in the order sent; arg1 selects the action, arg2 a
     * tab and obj a LineInfo. It returns true so the handler does no more.
     */
    class SwitchTabHandlerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.arg1) {
                case ACTION_SWITCH_TABS:
                    int tabPosition = msg.arg2;
                    // Computed before setupTabIcons changes currentFragment, so it is true both
                    // when entering and when leaving the numpad tab.
                    boolean sendDelivery = tabPosition == NUMPAD_TAB || currentFragment == NUMPAD_TAB;
                    Log.e(TAG, "registerOnPageChangeCallback isSendDelivery=" + sendDelivery);
                    setupTabIcons(tabPosition);
                    hideButtonActions();

                    // The adapter is told which page is now active after icons and panels are
                    // updated.
                    if (viewPager2Adapter != null)
                        viewPager2Adapter.updateFragment(tabPosition);

                    if (sendDelivery) {
                        NumpadFragment layout = getNumpadViewLayout();
                        if (layout != null) layout.sendDeliveryReport();
                    }
                    break;
                case ACTION_SWITCH_TO_CURRENT:
                    int posFragment = msg.arg2;
                    setupTabIcons(posFragment);
                    break;

                // Swaps the pages for the call layout, created once, colours the status bar for
                // calls and shows the line. A call while the device is locked or nothing is
                // resumed marks the background state.
                case ACTION_HAS_CALL:
                    LineInfo lineInfo = (LineInfo) msg.obj;
                    MobileApplication.toLog(TAG, "hasCall lineInfo=" + lineInfo + " findViewById(R.id.llCallLayout).getVisibility()=" + findViewById(R.id.llCallLayout).getVisibility() + " findViewById(R.id.llCallLayout)=" + findViewById(R.id.llCallLayout).getVisibility()
                            + " getChildCount=" + ((LinearLayout) findViewById(R.id.llCallLayout)).getChildCount());
                    // The background flag is set only on the first swap, while the pages are still
                    // visible.
                    if (findViewById(R.id.llMainActivityLayout).getVisibility() != View.GONE) {
                        findViewById(R.id.llMainActivityLayout).setVisibility(View.GONE);
                        findViewById(R.id.llCallLayout).setVisibility(View.VISIBLE);
                        if (ClientSingleton.getClassSingleton().isDeviceLockedAndSecure() || Foreground.currentResumedActivity == null) {
                            isOldStateInBackground = true;
                        }
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        MainActivity.this.runOnUiThread(() -> {
                            try {
                                Window window = getWindow();
                                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                                window.setStatusBarColor(getResources().getColor(R.color.call_background_start));
                            } catch (Exception e) {
                                MobileApplication.errorToLog(e);
                            }
                        });
                    }
                    // The call layout is added to llCallLayout once and reused for later calls.
                    if (callLayout == null) {
                        callLayout = new CallLayoutNew(MainActivity.this);
                        ((LinearLayout) findViewById(R.id.llCallLayout)).addView(callLayout.create(MainActivity.this));
                    }

                    if (findViewById(R.id.llCallLayout).getVisibility() != View.VISIBLE) {
                        findViewById(R.id.llCallLayout).setVisibility(View.VISIBLE);
                    }
                    ClientSingleton.getClassSingleton().showCallView();
                    try {
                        // ringing lines always show the audio call screen
                        if (lineInfo.getState() != 2 && lineInfo.getState() != 1 && ClientSingleton.getClassSingleton().isVideoCall(lineInfo))
                            callLayout.makeVideoCall(lineInfo);
                        else
                            callLayout.showActiveLine(lineInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (findViewById(R.id.ll_view_pager).getVisibility() != View.VISIBLE) {
                        findViewById(R.id.ll_view_pager).setVisibility(View.VISIBLE);
                    }
                    break;

                // Ignored before any call layout exists. After the layout handles the drop, and
                // once no line remains, it reopens the remembered chat, disables orientation
                // tracking and returns to the pages, moving the task back if the call began in the
                // background.
                case ACTION_REFRESH_AFTER_DISCONNECT:
                    if (callLayout != null) {
                        isGotVideoCall = false;
                        try {
                            lineInfo = (LineInfo) msg.obj;
                            callLayout.gotDisconnected(lineInfo);

                            // Other lines may still be active, as in a second or held call; then
                            // the call screen stays.
                            if (!ClientSingleton.getClassSingleton().getActiveLine().isPresent()) {
                                if (callSessionInfo != null && !(Foreground.currentResumedActivity instanceof RingotelChatActivity)) {
                                    openChatWithSessionInfo(callSessionInfo);
                                    callSessionInfo = null;
                                }

                                if (orientationEventListener.canDetectOrientation()) {
                                    orientationEventListener.disable();
                                }

                                // Call history on numpad is refreshed only when no video screen is
                                // available; both paths return to the pages.
                                if (!callLayout.isVideoScreenAvailable()) {
                                    refreshSessionLayout();
                                    NumpadFragment numpadViewLayout = getNumpadViewLayout();
                                    if (numpadViewLayout != null) numpadViewLayout.updateCallIsHistory();

                                    if (isOldStateInBackground) {
                                        isOldStateInBackground = false;
                                        moveTaskToBack(false);
                                    }
                                } else {
                                    refreshSessionLayout();
                                    if (isOldStateInBackground) {
                                        isOldStateInBackground = false;
                                        moveTaskToBack(false);
                                    }
                                }

                            }
                        } catch (Exception e) {
                            // Any failure while handling the drop still returns to the pages.
                            refreshSessionLayout();
                        }
                    }
                    break;

                // Moves the whole task to the back, then shuts the client down.
                case ACTION_ON_EXIT:
                    moveTaskToBack(true);
                    ClientSingleton.getClassSingleton().doOnExit();
                    break;

                // Filters the current tab with the search box text; the menu tab has no search.
                case ACTION_UPDATE_TABS:
                    if (currentFragment == CONTACTS_TAB) {
                        ContactsFragment layout = getContactsLayout();
                        if (layout != null) layout.searchContacts(etSearch.getText().toString());
                    } else if (currentFragment == SESSIONS_TAB) {
                        SessionsFragment layout = getSessionLayout();
                        if (layout != null)
                            layout.getSessionsAdapter().updateSessionInfoList(etSearch.getText().toString());
                    } else if (currentFragment == NUMPAD_TAB) {
                        NumpadFragment layout = getNumpadViewLayout();
                        if (layout != null)
                            layout.getCallHistoryRecyclerViewAdapter().collectInList(etSearch.getText().toString());
                    }
                    break;

                // The dialer is hidden before the search line opens on the numpad tab.
                case ACTION_HIDE_DIALER:
                    NumpadFragment layout = getNumpadViewLayout();
                    if (layout != null)
                        layout.hideDialer();
                    break;
            }
            return true;
        }
    }

    @Override
    public void openCamera() {
    }

    @Override
    public void openMessageRecorder() {
    }

    @Override
    public void openFileChooser() {
    }

    @Override
    public void openGallery() {
    }

    @Override
    public void sendSms(String number) {
    }

    @Override
    public void sendLocation() {
    }

    /**
     * Opens the system contact picker; the pick is sent to the server in onActivityResult under
     * PICK_ADD_CONTACT_REQUEST.
     */
    @Override
    public void addExternalContact() {
        startActivityForResult(new Intent("android.intent.action.PICK", ContactsContract.Contacts.CONTENT_URI), PICK_ADD_CONTACT_REQUEST);
    }

    @Override
    public void makeExternalCall() {
        startActivityForResult(new Intent("android.intent.action.PICK", ContactsContract.Contacts.CONTENT_URI), PICK_CONTACT_REQUEST);
    }

    @Override
    public void loadContactBook() {
        Intent intent = new Intent(this, ContactBookImportActivity.class);
        this.startActivity(intent);
    }

    /**
     * ACTION_CALL places a phone call directly and needs the CALL_PHONE permission; without it
     * startActivity throws SecurityException.
     */
    @Override
    public void makeCall(String number) {
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + number));
        this.startActivity(callIntent);
    }

    /**
     * Dispatches by argument type: a Boolean triggers the numpad's call button, a ContactInfo or
     * String calls that contact or number, and any other type is ignored.
     */
    @Override
    public void makeAudioCall(Object param) {
        new Exception("makeAudioCall o=" + param).printStackTrace();
        if (param instanceof Boolean) {
            NumpadFragment layout = getNumpadViewLayout();
            if (layout != null) layout.makeClickCall();
        } else if (param instanceof ContactInfo)
            MobileApplication.makeAudioCall(this, (ContactInfo) param);
        else if (param instanceof String)
            MobileApplication.makeAudioCall(this, (String) param);
    }

    /**
     * From API 26 the CALL_PHONE permission is checked first; when missing the request is started
     * and the call dropped. Status 0 or 1 sessions call their first party; others let the
     * connector call the session.
     */
    private void makeAudioCallFromChat(SessionInfo sessionInfo) {
        ClientConnector clientConnector = ClientSingleton.getClassSingleton().getClientConnector();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean isError = !(ActivityCompat.checkSelfPermission(ClientSingleton.getClassSingleton().getApplicationContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED);
            if (isError) {
                checkCallPhonePermission(sessionInfo);
                return;
            }
        }

        if (sessionInfo.getStatus() == 0 || sessionInfo.getStatus() == 1) {
            ContactInfo contactInfo = sessionInfo.getParties().get(0);
            if (checkOutAudioRecordPermission(contactInfo))
                MobileApplication.makeAudioCall(this, contactInfo);
        } else {
            // The flag is true only for conference state 2. Example: 1 gives false, 2 gives true,
            // and 0 takes the else branch with false.
            if (sessionInfo.getConferenceState() != 0)
                clientConnector.makeCall(sessionInfo, sessionInfo.getConferenceState() != 2 ? false : true);
            else
                clientConnector.makeCall(sessionInfo, false);
        }
    }

    /**
     * A ContactInfo is video-called directly; any other argument is called by its toString value.
     */
    @Override
    public void makeVideoCall(Object param) {
        if (param instanceof ContactInfo)
            AudioCaller.makeVideoCall(this, (ContactInfo) param);
        else
            AudioCaller.makeVideoCall(param.toString());
    }

    /**
     * Negative-status sessions with one party are video-called on that party's first "SIP" number,
     * or not at all without one. Status 0 or 1 video-calls the first party; other sessions let the
     * connector call the session.
     */
    private void makeVideoCallFromChat(SessionInfo sessionInfo) {
        ClientConnector clientConnector = ClientSingleton.getClassSingleton().getClientConnector();
        if (sessionInfo.getStatus() < 0 && sessionInfo.getParties().size() == 1) {
            // call the SIP number of the single party
            List<ContactInfo.Detail> detailList = sessionInfo.getParties().get(0).getPhoneDetails();
            Iterator<ContactInfo.Detail> iterator = detailList.iterator();
            String phoneNumber = "";
            while (iterator.hasNext()) {
                ContactInfo.Detail detail = iterator.next();
                if (detail.getLabel().equals("SIP")) {
                    phoneNumber = detail.getValue().toString();
                    break;
                }
            }
            if (!phoneNumber.isEmpty()) {
                clientConnector.makeVideoCall(phoneNumber);
            }
        } else if (sessionInfo.getStatus() == 0 || sessionInfo.getStatus() == 1) {
            AudioCaller.makeVideoCall(this, sessionInfo.getParties().get(0));
        } else {
            // Conference state 0 calls with the flag true, 2 with true, and any other state with
            // false.
            if (sessionInfo.getConferenceState() != 0)
                clientConnector.makeCall(sessionInfo, sessionInfo.getConferenceState() == 2 ? true : false);
            else
                clientConnector.makeCall(sessionInfo, true);
        }
    }

    /**
     * Runs the current tab's search as the text changes, lower-cased, and only when the text
     * really changes.
     */
    class SearchTextWatcher implements TextWatcher {
        private String oldStr = "";

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Keeps the text before the edit for the comparison in afterTextChanged.
            oldStr = s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String curStr = s.toString().toLowerCase();
            Log.e(TAG, "oldStr=" + oldStr + " str=" + curStr);
            // Skips edits that leave both texts empty or equal. Example: "" to "a" and "ab" to "a"
            // search; clearing an already empty box does not. The old text is not lower-cased, so
            // "A" to "a" still searches.
            if ((!oldStr.isEmpty() || !curStr.isEmpty()) && !oldStr.equals(curStr)) {
                String finalStr = s != null ? curStr : "";

                if (currentFragment == SESSIONS_TAB) {
                    SessionsFragment layout = getSessionLayout();
                    if (layout != null) layout.getSessionsAdapter().updateSessionInfoList(finalStr);
                } else if (currentFragment == CONTACTS_TAB) {
                    ContactsFragment layout = getContactsLayout();
                    if (layout != null) layout.search(finalStr);
                } else if (currentFragment == NUMPAD_TAB) {
                    NumpadFragment layout = getNumpadViewLayout();
                    if (layout != null) layout.searchCall(finalStr);
                }
            }
        }
    }

    public void showViews(FloatingActionButton fab) {
    }

    /**
     * Slides the FAB down out of view by its height plus bottom margin; skipped while search is
     * open. The FAB must have CoordinatorLayout params. Example: 56 px height and 16 px margin
     * move it 72 px.
     */
    public void hideViews(FloatingActionButton fab) {

        if (isSearchLayoutVisibility) return;

        if (fab != null) {
            CoordinatorLayout.LayoutParams lp =
                    (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
            int fabBottomMargin = lp.bottomMargin;
            // AccelerateInterpolator(2) makes the slide start slowly and speed up.
            fab.animate().translationY(fab.getHeight() + fabBottomMargin)
                    .setInterpolator(new AccelerateInterpolator(2)).start();
        }
    }

}
