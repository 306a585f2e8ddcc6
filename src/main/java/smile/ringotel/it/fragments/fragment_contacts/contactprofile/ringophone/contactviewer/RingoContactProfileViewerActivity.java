/*
 * Shows one contact's profile (name, tags, extension, two detail lists, an avatar sized to the app
 * bar and, for other people's contacts, an activity history) using a ContactInfo taken from the
 * application's shared parcel slot. onCreate installs the toolbar, reads the contact, works out
 * whether it is the signed-in user's own profile, then runs init, initFab and setInfo in that
 * order; a one-shot layout listener later measures the app bar and starts the avatar load. Toolbar
 * items and the floating button open the editor, toggle favourite, share, delete, change a
 * status-0 contact to status 4, or upload an imported contact. Call and video-call choices go back
 * to the caller through setResult, and edits return through onActivityResult, which re-reads the
 * shared slot and redraws.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.emoji.widget.EmojiTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Optional;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringEscapeUtils;

import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.activity.PermissionRequestCallback;
import smile.android.api.client.SendRequest;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.Activity;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.email.EmailReplyActivity;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.CallInterface;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.Detail;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.newprofile.ProfileDetailAdapter;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.newprofile.DetailValue;
import smile.ringotel.it.fragments.fragment_contacts.sendcontact.SendContactActivity;
import smile.ringotel.it.util.RoundedBackgroundColorSpan;
import smile.ringotel.it.util.TypeConstantsRT;

/**
 * Serves as the floating button's click listener, the CallInterface handler and its own permission
 * callback; of the CallInterface methods only the audio call, video call and email ones have
 * bodies here.
 */
public class RingoContactProfileViewerActivity extends PermissionRequestActivity implements View.OnClickListener, CallInterface, PermissionRequestCallback {
   /**
    * Request code for the editor screen; onActivityResult only reacts when this code comes back
    * together with result -1.
    */
   private final int UPDATE_CONTACT_INFO = 10110;

    public static final int PERMISSIONS_REQUEST_CALL_STATE = 1151;

    private ContactInfo contactInfo;
    private FloatingActionButton fab;
    private Menu currentMenu;
    private  ImageCache imageCache;
    /**
     * Both stay -1 until the app bar's first global layout, and SetCurrentAvatar passes whatever
     * values they hold to getProfileAvatar.
     */
    private int appWidth=-1;
    private int appHeight=-1;
    /**
     * True only when the contact's user ID is non-null and equals the signed-in user's ID; it
     * hides the history, favourite, share and delete entries and sets the "my profile" title.
     */
    private boolean isMyProfile;

    private MyImageView imageViewAvatar;
    private AppBarLayout appBarLayout;
    private Hashtable<String, String> contact_names = new Hashtable();
    private Hashtable<String, String> contact_ns = new Hashtable();
    private Hashtable<String, String> contact_jobs = new Hashtable();
    private Hashtable<String, String> contact_js = new Hashtable();
    private Hashtable<String, String> contact_addresses = new Hashtable();
    private Hashtable<String, String> contact_as = new Hashtable();
    private String[] scontact_types;
    private String[] scontact_jobs;
    private String[] scontact_addresses;
    private Hashtable<Integer, View> phoneViews = new Hashtable();
    private Hashtable<Integer, View> addressViews = new Hashtable();
    private Hashtable<Integer, View> jobViews = new Hashtable();
    public Hashtable<String, List> contacts = new Hashtable();
    public Hashtable<String, List> jobs = new Hashtable();
    public Hashtable<String, List> addresses = new Hashtable();
    private SimpleDateFormat S1FMT = new SimpleDateFormat("dd.MM.yyyy");
    private ArrayList<Detail> details = new ArrayList<>();
    /**
     * Taken from the "isImportViewMode" intent extra; in this mode the menu is empty, history is
     * hidden and the floating button uploads the contact instead of editing it.
     */
    private boolean isImportViewMode = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_viewer_contactinfo_activity);
        Intent intent = getIntent();
        isImportViewMode = intent.getBooleanExtra("isImportViewMode", false);
        // The toolbar becomes the support action bar before anything else, so the up button and
        // the menu that onCreateOptionsMenu builds later have a bar to attach to.
        inflateMenu();
        // The contact arrives through the application's shared parcel slot, not through the
        // intent, so the caller must fill that slot before starting this screen; if it is null the
        // activity logs and finishes at once.
        contactInfo = (ContactInfo) MobileApplication.getInstance().getObjectParsel();
        if (contactInfo != null) {
            ClientSingleton.toLog(this.getClass().getSimpleName(), "contactInfo " + contactInfo.toString() + " contactInfo.getUserID= " + ClientSingleton.getClassSingleton().getUserID(contactInfo)+"\n" +
                            "contactInfo.getName= " + contactInfo.getName() + " contactInfo.hashCode()=" +
                            contactInfo.hashCode() + "  state=" +contactInfo.getState() + " status="+ MobileApplication.getContactStatus(contactInfo)+
                            "\nisMemberOfList="+ClientSingleton.getClassSingleton().isMemberOfList(contactInfo) +
                            "\ncontactInfo.getNumber()="+ contactInfo.getNumber()  +
                            "\ncontactInfo.getPhoneNumbers()="+ contactInfo.getPhoneNumbers()  +
                            "\ncontactInfo.getPrimaryPhoneNumber()="+ contactInfo.getPrimaryPhoneNumber() +
                            "\ncontactInfo.isAdmin()="+ contactInfo.isAdmin() +
                            "\ncontactInfo.getGlobalId()="+ contactInfo.getGlobalId()+
                            " contactInfo.getLocalId()="+ contactInfo.getLocalId()+
                            "\n isImportViewMode=" + isImportViewMode
                    );

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = this.getWindow();

                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(getResources().getColor(MainActivity.statusBarColor));
            }

            imageCache = MobileApplication.getInstance().getImageCache();
            imageViewAvatar = findViewById(R.id.ivProfileAvatar);

            appBarLayout = (AppBarLayout) findViewById(R.id.app_bar);
            // The app bar has no size until layout, and the avatar decode needs its width and
            // height, so the listener ogl starts the first avatar load.
            appBarLayout.getViewTreeObserver().addOnGlobalLayoutListener(ogl);

            ContactInfo userInfo = ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false);
            // A contact with no user ID never counts as the own profile, because the null check
            // short-circuits before equals.
            isMyProfile = ClientSingleton.getClassSingleton().getUserID(contactInfo)!=null && ClientSingleton.getClassSingleton().getUserID(contactInfo).equals(userInfo.getUserID());

            // init and initFab read isMyProfile and isImportViewMode, which must already be set;
            // setInfo then fills the views with the contact's data.
            init();
            initFab();
            setInfo();
            setPermissionRequestCallback(this);

        }else{
            ClientSingleton.toLog(this.getClass().getSimpleName(), "contactInfo " + contactInfo);
            finish();
        };
    }

    private void setInfo() {
        // An empty name hides both the name row and the tags row, so tags are only shown for named
        // contacts.
        if("".equals(contactInfo.getName())){
            LinearLayout llUserName = (LinearLayout)findViewById(R.id.llUserName);
            llUserName.setVisibility(View.GONE);

            LinearLayout llTags = (LinearLayout)findViewById(R.id.llTags);
            llTags.setVisibility(View.GONE);
        }else{
            if(findViewById(R.id.llUserName).getVisibility()!=View.VISIBLE) findViewById(R.id.llUserName).setVisibility(View.VISIBLE);
            TextView userName = (TextView)findViewById(R.id.tvUserName);
            // The shown name is the contact's toString(), the same value the edit path writes back
            // with setName for new contacts.
            userName.setText(contactInfo.toString());
            setTags();
        }

        Log.e(this.getClass().getSimpleName(), "extension="+contactInfo.getProperty("extension"));
        Log.e(this.getClass().getSimpleName(), "ext="+contactInfo.getProperty("ext"));

        // "extension" wins over "ext": with extension null and ext "201" the row shows 201, and
        // when both are null the Optional is empty and the row is hidden.
        Optional<String> extension = Optional.ofNullable(Optional.ofNullable((String)contactInfo.getProperty("extension")).orElse((String)contactInfo.getProperty("ext")));
        if(extension.isPresent()){
            TextView tvExtension = (TextView)findViewById(R.id.tvExtension);
            tvExtension.setText(extension.get());
            findViewById(R.id.llExtension).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.llExtension).setVisibility(View.GONE);
        }

        // User details fill listUserDetail and the custom details below fill detailList; each list
        // is hidden when getDetails returns an empty list and gets a fresh adapter otherwise.
        List <DetailValue> detailValues = TypeConstantsRT.getDetails(contactInfo.getUserDetails(), contactInfo);
        Log.e(this.getClass().getSimpleName(), "detailValues1="+detailValues);
        RecyclerView detailList = (RecyclerView)findViewById(R.id.listUserDetail);
        if(detailValues.isEmpty()) detailList.setVisibility(View.GONE);
        else {
            detailList.setVisibility(View.VISIBLE);
            ProfileDetailAdapter pda= new ProfileDetailAdapter(this, detailValues, contactInfo);
            detailList.setLayoutManager(new LinearLayoutManager(this));
            detailList.setAdapter(pda);
        }

        detailValues = TypeConstantsRT.getDetails(contactInfo.getCustomDetails(), contactInfo);
        Log.e(this.getClass().getSimpleName(), "detailValues2="+detailValues);
        detailList = (RecyclerView)findViewById(R.id.detailList);
        if(detailValues.isEmpty()) detailList.setVisibility(View.GONE);
        else {
            detailList.setVisibility(View.VISIBLE);
            ProfileDetailAdapter pda= new ProfileDetailAdapter(this, detailValues, contactInfo);
            detailList.setLayoutManager(new LinearLayoutManager(this));
            detailList.setAdapter(pda);
        }
    }

    /*******************************************************************************
     создаем toolbar menu
     *******************************************************************************/
    private void inflateMenu() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Tints the three-dot overflow icon to the toolbar title colour; SRC_ATOP keeps the icon's
        // shape and replaces its colour.
        toolbar.getOverflowIcon().setColorFilter(ContextCompat.getColor(this, R.color.toolbarTitleColor), PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        currentMenu = menu;
        // New contacts (empty name or status 0) and imported previews get the empty menu, leaving
        // only the up arrow.
        if (isNewContact() || isImportViewMode){
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.empty_menu, menu);
        } else {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.profile_menu, menu);
            MenuItem favoriteItem = currentMenu.findItem(R.id.action_favorite);

            // Favourite is hidden for the own profile and for contacts with status -1.
            if(isMyProfile || contactInfo.getStatus()==-1){
                favoriteItem.setVisible(false);
            }
            // Share is hidden for the own profile and for contacts that isMemberOfList reports as
            // members.
            if(isMyProfile || ClientSingleton.getClassSingleton().isMemberOfList(contactInfo)){
                menu.findItem(R.id.action_share).setVisible(false);
            }
            if(isMyProfile){
                menu.findItem(R.id.action_delete).setVisible(false);
            }else {
                // setFavoriteItemBitmap reads currentMenu, so it can only run after the profile
                // menu has been inflated.
                setFavoriteItemBitmap();
            }
        }
        return true;
    }

    /*******************************************************************************
     Избранное обновление
     *******************************************************************************/
    private void setFavoriteItemBitmap(){
        MenuItem favoriteItem = currentMenu.findItem(R.id.action_favorite);
        // A blue star when the contact is a favourite and an "off" star otherwise, drawn from SVG
        // raw resources into a bitmap icon.
        Bitmap bitmap = imageCache.getSvgBitmap(contactInfo.isFavorite()? R.raw.profile_star_blue : R.raw.profile_star_off, false);
        favoriteItem.setIcon(new BitmapDrawable(getResources(), bitmap));
    }

    /*******************************************************************************
     обрабатываем клик на toolbar
     *******************************************************************************/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_edit:
                // A new contact is first saved under its display name through setContactInfo, and
                // the editor opens 200 ms later; an existing contact goes straight to the editor.
                // Both paths put the contact in the shared parcel slot that the editor reads.
                if(isNewContact()){
                    contactInfo.setName(contactInfo.toString());
                    SendRequest.setContactInfo(this, contactInfo, contactInfo.hasAvatar());
                    new Handler().postDelayed(()->{
                        ClientSingleton.getClassSingleton().setObjectParsel(contactInfo);
                        startActivityForResult(new Intent(this, RingoContactProfileEditorActivity.class), UPDATE_CONTACT_INFO);
                    }, 200);
                }else{
                    ClientSingleton.getClassSingleton().setObjectParsel(contactInfo);
                    startActivityForResult(new Intent(this, RingoContactProfileEditorActivity.class), UPDATE_CONTACT_INFO);
                }
                break;
            case R.id.action_favorite:
                // Flips the favourite flag on the local object before the status update below is
                // sent.
                if(!contactInfo.isFavorite()) {
                    contactInfo.setFavorite(true);
                }else{
                    contactInfo.setFavorite(false);
                }
                inflateMenu();
                // Ends the screen with result code 19 after 50 ms, while updateContactStatus sends
                // the contact with its current status unchanged.
                makeAction(19);
                SendRequest.updateContactStatus(contactInfo, contactInfo.getStatus());

                break;
            case R.id.action_share:
                ClientSingleton.getClassSingleton().setObjectParsel(contactInfo);
                startActivity(new Intent(this, SendContactActivity.class));
                break;
            case R.id.action_delete:
                // "No" only closes the dialog; "Yes" issues the delete request and then finishes
                // the activity 100 ms later.
                new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                        .setTitle(ClientSingleton.APPLICATION_NAME)
                        .setMessage(getString(R.string.removeContactWarning))
                        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SendRequest.deleteContact(RingoContactProfileViewerActivity.this, contactInfo);
                            new Handler(getMainLooper()).postDelayed(()->{
                                finish();
                            }, 100);
                            }
                        })
                        .create().show();

                break;
            default:
                break;
        }
        // Every branch, handled or not, still falls through to the superclass, whose answer is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The result intent carries the contact's user ID under "contactId" with the given code;
     * setResult runs before the delayed finish, so the result is in place when the activity closes
     * 50 ms later.
     */
    private void makeAction(int resultCode) {
        Intent intent = new Intent();
        intent.putExtra("contactId", ClientSingleton.getClassSingleton().getUserID(contactInfo));
        setResult(resultCode, intent);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 50);
    }

    @Override
    public void onContactCall(String number) {
        // The dialled number goes back to the caller under the "contactId" key with result code
        // ACTION_MAKE_EXT_AUDIO_CALL; video calls use ACTION_MAKE_VIDEO_CALL in onContactVideoCall.
        Intent intent = new Intent();
        intent.putExtra("contactId", number);
        setResult(MainActivity.ACTION_MAKE_EXT_AUDIO_CALL, intent);
        finish();
        finish();
    }

    @Override
    public void onContactVideoCall(String number) {
        Log.e(this.getClass().getSimpleName(), "onContactVideoCall  number="+number);
        Intent intent = new Intent();
        intent.putExtra("contactId", number);
        setResult(MainActivity.ACTION_MAKE_VIDEO_CALL, intent);
        finish();
    }


    /**
     * These CallInterface actions have empty bodies in this viewer, so calling them has no effect
     * here.
     */
    @Override
    public void getMobileCallLog() {

    }

    @Override
    public void makeCall(String number) {

    }

    @Override
    public void makeAudioCall(Object phoneNumber) {

    }

    @Override
    public void makeVideoCall(Object phoneNumber) {

    }

    @Override
    public void sendSms(String number) {

    }

    @Override
    public void onSendSms(String number) {

    }

    @Override
    public void onSendEmail(String number) {
        Log.e(this.getClass().getSimpleName(), "onSendEmail ClientSingleton.getClassSingleton().isWithChannels()="+ClientSingleton.getClassSingleton().isWithChannels());
        // With channels enabled the address goes to the in-app reply screen under "emailAddress";
        // otherwise a SENDTO chooser opens with a mailto: URI whose address is escaped by
        // Uri.encode, so "a b@x" becomes "a%20b@x".
        if(ClientSingleton.getClassSingleton().isWithChannels()){
            Intent intent = new Intent(this, EmailReplyActivity.class);
            intent.putExtra("emailAddress", number);
            startActivity(intent);
        }else
            {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:" + Uri.encode(number)));
                startActivity(Intent.createChooser(intent, this.getString(R.string.send_email_via)));
            }
    }

    @Override
    public void openMessageRecorder() {

    }

    @Override
    public void openCamera() {

    }

    @Override
    public void openGallery() {

    }

    @Override
    public void openFileChooser() {

    }

    @Override
    public void sendLocation() {

    }


    private void initFab(){
        inflateMenu();
        fab = (FloatingActionButton) findViewById(R.id.fab);

        // The button shows only for new contacts or in import mode; the icon is the queue icon in
        // import mode, the plus for a new contact, and the edit icon otherwise.
        if(!isNewContact() && !isImportViewMode) fab.setVisibility(View.GONE);
        else{
            Bitmap bitmap = isImportViewMode ? imageCache.getSvgBitmap(R.raw.ic_queue) : (isNewContact()? imageCache.getSvgBitmap(R.raw.ic_plus_white) : imageCache.getSvgBitmap(R.raw.profile_fab_edit));
            fab.setImageBitmap(bitmap);
            fab.setOnClickListener(this);
            fab.show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(this.getClass().getName(), "back button pressed keyCode="+keyCode);
        return super.onKeyDown(keyCode, event);
    }


    private void init() {
        // Keeps the soft keyboard hidden while the profile is shown.
        getWindow().setSoftInputMode(WindowManager.LayoutParams
                .SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        final ClientConnector clientConnector = ClientSingleton.getClassSingleton().getClientConnector();
        // History is hidden for the own profile and in import mode; only the own profile gets the
        // "my profile" title.
        if(isMyProfile || isImportViewMode){
            findViewById(R.id.llHistoryList).setVisibility(View.GONE);
            if(!isImportViewMode){
                TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
                tvTitle.setText(R.string.my_profile);
            }
        }else {
            // Bound to the main looper so the adapters below are set on the UI thread after the
            // background fetch.
            final Handler handler = new Handler(getMainLooper());
            ExecutorService executor = Executors.newSingleThreadExecutor();
            // getActivities runs on a single background thread and the result is read back from
            // contactInfo.getActivities(), not a return value; any exception is swallowed so the
            // list is still built.
            executor.execute(() -> {
                try {
                    clientConnector.getActivities(contactInfo);
                } catch (Exception e) {
                }
                handler.post(() -> {
                    List <Activity> activities = contactInfo.getActivities();
                    // With no activities the list shows a CallHistoryAdapter built from the
                    // contact; otherwise it shows an ActivityItemRecyclerViewAdapter over the
                    // fetched activities.
                    if(activities==null || activities.isEmpty()) {
                        CallHistoryAdapter adapter = new CallHistoryAdapter(contactInfo);
                        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.historyList);
                        recyclerView.setLayoutManager(new LinearLayoutManager(this));
                        recyclerView.setAdapter(adapter);
                    } else{
                        ActivityItemRecyclerViewAdapter adapter = new ActivityItemRecyclerViewAdapter(activities);
                        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.historyList);
                        recyclerView.setLayoutManager(new LinearLayoutManager(this));
                        recyclerView.setAdapter(adapter);
                    }
                });
            });
            // shutdown lets the already queued task run to the end and then lets the thread stop;
            // it accepts no new work.
            executor.shutdown();
        }
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.fab:
                // Import mode uploads a one-item list and finishes after 200 ms; a status-0
                // contact is moved to status 4 and the screen finishes after 50 ms; any other
                // contact goes through the same edit path as the toolbar's edit item.
                if(isImportViewMode){
                    List<ContactInfo> list = new ArrayList<>();
                    list.add(contactInfo);
                    ClientSingleton.getClassSingleton().getClientConnector().uploadContacts(list);
                    new Handler().postDelayed(()-> finish(), 200);
                } else if(contactInfo.getStatus()==0){
                    SendRequest.updateContactStatus(contactInfo, 4);
                    new Handler().postDelayed(()-> finish(), 50);
                }else{
                    if(isNewContact()){
                        contactInfo.setName(contactInfo.toString());
                        SendRequest.setContactInfo(this, contactInfo, contactInfo.hasAvatar());
                        new Handler().postDelayed(()->{
                            ClientSingleton.getClassSingleton().setObjectParsel(contactInfo);
                            startActivityForResult(new Intent(this, RingoContactProfileEditorActivity.class), UPDATE_CONTACT_INFO);
                        }, 200);
                    }else {
                        ClientSingleton.getClassSingleton().setObjectParsel(contactInfo);
                        startActivityForResult(new Intent(this, RingoContactProfileEditorActivity.class), UPDATE_CONTACT_INFO);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Result -1 is RESULT_OK; the contact is re-read from the shared slot because the editor
        // may have replaced it, then the avatar, texts and button icon are refreshed.
        if(requestCode==UPDATE_CONTACT_INFO && resultCode==-1){
            contactInfo = (ContactInfo) MobileApplication.getInstance().getObjectParsel();
            new SetCurrentAvatar().execute();
            setInfo();
            Bitmap bitmap = isNewContact() ? imageCache.getSvgBitmap(R.raw.ic_plus_white) : imageCache.getSvgBitmap(R.raw.profile_fab_edit);
            fab.setImageBitmap(bitmap);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds one row per user-info detail in the device language, each with a fixed-width label
     * and a wrapping value, and adds it to the container on the UI thread.
     */
    private void initLabels(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final int LABEL_WIDTH = getResources().getDimensionPixelSize(R.dimen.profile_line_height);
                final int LINE_HEIGHT = getResources().getDimensionPixelSize(R.dimen.reg1_black_line);

                List<ContactInfo.Detail> details = contactInfo.getUserInfoDetails(getString(R.string.device_lang));
                // A null list hides the container, while an empty list leaves it visible with no
                // rows.
                if(details!=null){
                    Iterator<ContactInfo.Detail> it = details.iterator();
                    while(it.hasNext()){
                        ContactInfo.Detail detail = it.next();
                        String labelValue = detail.getLabel();

                        String detailValue = detail.getValue().toString();
                        ClientSingleton.toLog(this.getClass().getSimpleName(), "devs label="+labelValue+" detail.getValue()="+detailValue);
                        LinearLayout llLabel = new LinearLayout(RingoContactProfileViewerActivity.this);
                        llLabel.setMinimumHeight(LINE_HEIGHT);

                        TableRow.LayoutParams tableRowParam = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                        tableRowParam.setMargins(0, 0, 15, 5);
                        llLabel.setLayoutParams(tableRowParam);

                        llLabel.setOrientation(LinearLayout.HORIZONTAL);

                        EmojiTextView labelView = new EmojiTextView(RingoContactProfileViewerActivity.this);
                        labelView.setLayoutParams(new TableRow.LayoutParams(LABEL_WIDTH, TableRow.LayoutParams.MATCH_PARENT));
                        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        labelView.setGravity(Gravity.CENTER);
                        // "U+XXXX" labels are Unicode code points shown as their character
                        if(labelValue.startsWith("U+")){
                            labelValue = labelValue.replace("U+","");
                            String string = labelValue.length()==4 ? StringEscapeUtils.unescapeJava("\\u" + labelValue) : getSurrogatePair(labelValue);
                            labelView.setText(string);
                        }else{
                            labelView.setText(labelValue);
                        }
                        llLabel.addView(labelView);

                        TableRow.LayoutParams tableRowParamalt = new TableRow.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);

                        TextView detailView = new TextView(RingoContactProfileViewerActivity.this);
                        detailView.setPadding(0, 0, 30, 0);
                        detailView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        detailView.setGravity(Gravity.CENTER_VERTICAL |Gravity.LEFT);
                        detailView.setLayoutParams(tableRowParamalt);
                        detailView.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                        detailView.setSingleLine(false);
                        // Values containing a web address get an underlined link; everything else
                        // is set as plain text.
                        if(isLink(detailValue)){
                            setTextViewHTML(detailView, detailValue);
                        }else{
                            detailView.setText(detailValue);
                        }

                        llLabel.addView(detailView);

                        llLabel.setClickable(true);
                        llLabel.setFocusable(true);
                        // The raw value is kept as the row's tag so that it can be read back from
                        // the view later.
                        llLabel.setTag(detailValue);
                        LinearLayout ll = (LinearLayout)findViewById(R.id.container);
                        ll.addView(llLabel);
                    }
                }else {
                    findViewById(R.id.container).setVisibility(View.GONE);
                }
            }
        });
    }

    // Converts a hex code point above U+FFFF into its UTF-16 surrogate pair
    private String getSurrogatePair(String character){
        int high;
        int low;
        character = character.trim();
        String surrogatePair = "";
        try {
            // For "1F600": 0x1F600 minus 0x10000 is 0xF600; 0xF600 / 0x400 is 0x3D, plus 0xD800
            // gives high 0xD83D; 0xF600 % 0x400 is 0x200, plus 0xDC00 gives low 0xDE00.
            high = (int) Math.floor(((Long.parseLong(character, 16) - 0x010000) / 0x0400)) + 0xD800;
            low = (int) ((Long.parseLong(character, 16) - 0x010000) % 0x0400 + (0xDC00));
            surrogatePair = StringEscapeUtils.unescapeJava("\\u" + Long.toHexString(high).toUpperCase()) + StringEscapeUtils.unescapeJava("\\u" + Long.toHexString(low).toUpperCase());
        }catch(Exception e){
            e.printStackTrace();
        }
        return surrogatePair;
    }

    private boolean isLink(String text){
        return !text.startsWith(ClientSingleton.LOCATION_PREFIX) && (text.indexOf("http://")!=-1 || text.indexOf("https://")!=-1 || text.indexOf("www.")!=-1);
    }

    protected void setTextViewHTML(TextView text, String html) {
        CharSequence sequence = Html.fromHtml("<a href='"+(html.contains("://") ? html : html.replace("www.", "http://"))+"'><u>"+html+"</u></a>");
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        int length = sequence.length();
        // Each URLSpan gets a ClickableSpan over the same range with the same flags, and
        // LinkMovementMethod makes the spans react to taps.
        URLSpan[] urls = strBuilder.getSpans(0, length, URLSpan.class);
        for (URLSpan span : urls) {
            MobileApplication.toLog(this.toString(), "span="+span);
            makeLinkClickable(strBuilder, span);
        }
        text.setText(strBuilder);
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * The added ClickableSpan only logs the click, and the URLSpan it covers is left in place.
     */
    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span){
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                MobileApplication.toLog(this.toString(),"cklick");
            }
        };
        strBuilder.setSpan(clickableSpan, start, end, flags);
    }

    /**
     * Each tag is shown as " #tag " followed by a separator space, and each pair records the start
     * and end of the padded tag only; tags [a, bc] give " #a " at 0 to 4 and " #bc " at 5 to 10.
     */
    private void setTags(){
        List <String> tags = contactInfo.getTags();
        Log.e(this.getClass().getSimpleName(), "tags="+tags);
        if(tags==null || tags.isEmpty()){
            findViewById(R.id.llTags).setVisibility(View.GONE);
        }else{
            StringBuffer stringBuffer = new StringBuffer();
            List<Pair> indexes = new ArrayList<>();
            for(String tag:tags){
                tag = " #"+tag+" ";
                indexes.add(new Pair(stringBuffer.length(), stringBuffer.length()+tag.length()));
                stringBuffer.append(tag);
                stringBuffer.append(" ");
            }
            // For a non-empty list the buffer is never empty, since every tag adds at least five
            // characters.
            if(stringBuffer.length()>0){
                Spannable spannable = new SpannableString(stringBuffer);
                for(Pair index:indexes){
                    // Each rounded background covers one padded tag but not the separator space
                    // after it, so neighbouring tags stay apart.
                    spannable.setSpan(new RoundedBackgroundColorSpan(), (Integer)index.first, (Integer)index.second, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                TextView tvTags = (TextView)findViewById(R.id.tvTags);
                tvTags.setText(spannable, TextView.BufferType.SPANNABLE);
                if(findViewById(R.id.tvTags).getVisibility()!=View.VISIBLE) findViewById(R.id.tvTags).setVisibility(View.VISIBLE);
                findViewById(R.id.llTags).setVisibility(View.VISIBLE);
            }
            else {
                findViewById(R.id.llTags).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Empty name or status 0 counts as new; this decides the menu, the floating button icon and
     * whether editing first saves the contact.
     */
    private boolean isNewContact(){
        Log.e(this.getClass().getSimpleName(), "isNewContact()=" + ("".equals(contactInfo.getName()) || contactInfo.getStatus() == 0));
        return "".equals(contactInfo.getName()) || contactInfo.getStatus()==0;
    }


    /**
     * Loads the avatar off the main thread and shows it; it is started by the layout listener and
     * again after a successful edit.
     */
    class SetCurrentAvatar extends AsyncTask<Void, Void, Bitmap> {

        @Override
        protected void onPreExecute(){

        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            Bitmap bitmap=null;
            // With no avatar, or when loading throws, the bitmap stays null and the default
            // profile_ava SVG is shown instead.
            if(contactInfo.hasAvatar()){
                try {
                    File file = ClientSingleton.getClassSingleton().getClientConnector().getAvatar(contactInfo);
                    bitmap = MobileApplication.getInstance().getImageCache().getProfileAvatar(file, appWidth, appHeight);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The old image is cleared first, so a stale avatar never stays visible while the new
            // one is set.
            imageViewAvatar.setImageBitmap(null);
            if (bitmap!=null) {
                imageViewAvatar.setImageBitmap(bitmap);
            }else{
                Bitmap profile_ava = MobileApplication.getInstance().getImageCache().getSvgBitmap(R.raw.profile_ava);
                imageViewAvatar.setImageBitmap(profile_ava);
            }
            imageViewAvatar.invalidate();
        }
    }

    /**
     * Records the app bar's measured size, starts the avatar load, then removes itself so this
     * runs once; API 16 and later use removeOnGlobalLayoutListener, older versions the deprecated
     * removeGlobalOnLayoutListener.
     */
    private ViewTreeObserver.OnGlobalLayoutListener ogl = new ViewTreeObserver.OnGlobalLayoutListener(){
        @Override
        public void onGlobalLayout() {
            appWidth = appBarLayout.getWidth();
            appHeight = appBarLayout.getHeight();
            new SetCurrentAvatar().execute();
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
                appBarLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } else {
                appBarLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        }
    };
}
