/*
 * Lets the user edit a contact's profile, or their own, covering the display name, hashtag tags,
 * avatar image and a list of typed detail rows. onCreate takes the ContactInfo from the
 * application's parcel holder. setInfo then groups its detail values by type in the contacts and
 * jobs tables, and setDatCombobox turns them into editable rows through addContactLine, which
 * records every row in views under its tag. The current avatar loads after the app bar's first
 * layout supplies a target size, and camera or file-chooser results replace it through background
 * tasks that set pictureImagePath. On save, update rebuilds the details from views, parses the
 * tags, and sends the contact through SendRequest, or through setUserInfo when the contact is the
 * signed-in user.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.activity.PermissionRequestCallback;
import smile.android.api.client.IntentConstants;
import smile.android.api.client.SendRequest;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.files.FileLocation;
import smile.android.api.util.files.FileUtils;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.images.ScalingUtilities;
import smile.android.api.util.recylcerview.MyLinearLayoutManager;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.ChangePasswordActivity;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.ProfileConstants;

/**
 * Serves as the click listener for the fixed buttons (photo fab, back arrow, save, change
 * password, add details) and as the permission callback. Of that callback, only openCamera and
 * openGallery do anything here; the other callback methods are empty.
 */
public class RingoContactProfileEditorActivity extends PermissionRequestActivity implements View.OnClickListener, PermissionRequestCallback {

    /**
     * The contact being edited. onCreate sets it, and on save update writes every edit into this
     * same object before it is sent and handed back through the parcel holder.
     */
    private ContactInfo contactInfo;
    private AppBarLayout appBarLayout;
    private MyImageView imageViewAvatar;
    /**
     * Taken from the application singleton when the activity is constructed. Every SVG icon and
     * the default avatar bitmap come from it.
     */
    private ImageCache imageCache = MobileApplication.getInstance().getImageCache();

    /**
     * menuAlertDialog holds whichever of the avatar menu or the add-details menu was built last.
     * tagsPopup stays null until CollectTags finishes and initPopup creates it.
     */
    private AlertDialog menuAlertDialog, tagsPopup;

    /**
     * FILE_SELECT_CODE and PHOTO_SELECT_CODE are matched in onActivityResult. DIALOG_DATE is the
     * id onCreateDialog checks for the birthday picker.
     */
    private final int FILE_SELECT_CODE = 40, PHOTO_SELECT_CODE = 41, DIALOG_DATE = 41;

    private SimpleDateFormat S1FMT = new SimpleDateFormat("dd.MM.yyyy");

    /**
     * showKeyBoard is recomputed on every layout pass of llBackground by the listener in
     * initComponents, and softKeyDwon reads it to decide whether there is a keyboard to hide.
     */
    private boolean namePoolDown = false, showKeyBoard;
    private TextView tvConnectionLost;
    private StateBroadcastReceiver stateBroadcastReceiver;
    private LinearLayout llContacts, llOtherContacts;
    private EditText etTags;

    private Handler mHandler = new Handler();
    /**
     * Set to true when the matching avatar-menu item is tapped, and reset to false in
     * onActivityResult when the request code for that action comes back.
     */
    private boolean takePhotoPressed = false, takeFilePressed = false;

    /**
     * Both stay -1 until the app bar's first global layout. The avatar tasks pass them as the
     * target size, which is why SetCurrentAvatar is started from that listener rather than from
     * onCreate.
     */
    private int appWidth = -1, appHeight = -1;
    /**
     * The avatar file to upload on save. openFrontCamera, SetUriAvatar, SetPhotoAvatar and
     * SetCurrentAvatar set it, and removeUserIcon clears it. update uploads it when it is non-null
     * and passes that same non-null test as the avatar flag to the send call.
     */
    private File pictureImagePath = null;

    /**
     * Finishes at once when no contact was handed over, so initComponents never runs with a null
     * contactInfo.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.profile_edit_contactinfo_activity);

        contactInfo = (ContactInfo) MobileApplication.getInstance().getObjectParsel();

        if (contactInfo != null) {
            initComponents();
        } else {
            finish();
        }
    }

    /**
     * Wires every static view, decides whether the contact is the signed-in user, starts loading
     * the tag list, and fills the fields through setInfo. The avatar is not loaded here; the
     * app-bar layout listener registered first does that once sizes are known.
     */
    private void initComponents() {

        appBarLayout = findViewById(R.id.app_bar);
        imageViewAvatar = findViewById(R.id.ivProfileAvatar);
        appBarLayout.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);

        MobileApplication.toLog("Viewer", " contactInfo.toString() " + contactInfo.toString() + " name=" + contactInfo.getName() +
                " userid=" + ClientSingleton.getClassSingleton().getUserID(contactInfo) +
                " state=" + contactInfo.getState() + " status=" + MobileApplication.getContactStatus(contactInfo)+
                "\ngetCustomDetails="+contactInfo.getCustomDetails()+
                " getUserDetailList="+contactInfo.getUserDetails()+
                " contactInfo.hasAvatar()="+ contactInfo.hasAvatar()
        );

        ClientConnector clientConnector = ClientSingleton.getClassSingleton().getClientConnector();

        // The contact counts as the user's own profile when its user id equals the connector's. In
        // that case the title changes and the change-password row is shown and made clickable.
        if (ClientSingleton.getClassSingleton().getUserID(contactInfo).equals(clientConnector.getUserId())) {

            ((TextView)findViewById(R.id.tvTitle)).setText(getString(R.string.my_profile));

            findViewById(R.id.llChangePassword).setVisibility(View.VISIBLE);
            findViewById(R.id.llChangePassword).setOnClickListener(this);
        }
        // When the caller passes isUserProfile=true (the default is false), the photo fab is
        // hidden and the display name cannot be edited, so neither the avatar nor the name can be
        // changed from this screen.
        boolean isProfileUser = getIntent().getBooleanExtra("isUserProfile", false);

        MyImageView ivBack = findViewById(R.id.ivProfileHome);
        ivBack.setImageBitmap(imageCache.getSvgBitmap(!ClientSingleton.IS_DARK_THEME ? R.raw.nav_back : R.raw.nav_back_night));
        ivBack.setOnClickListener(this);

        setPermissionRequestCallback(this);

        FloatingActionButton fab = findViewById(R.id.fab);
        if(isProfileUser) {
            fab.setVisibility(View.GONE);
            findViewById(R.id.etDisplayName).setEnabled(false);
        }else {
            fab.setOnClickListener(this);
            fab.setImageBitmap(MobileApplication.getInstance().getImageCache().getSvgBitmap(R.raw.fab_photo, false));
            fab.show();
        }

        // Runs on every layout change. For example, with a 2000 px root view and a visible frame
        // ending at 1400 px, heightDiff is 600, which exceeds 300 (15%), so showKeyBoard becomes
        // true.
        findViewById(R.id.llBackground).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                findViewById(R.id.llBackground).getWindowVisibleDisplayFrame(r);
                int heightDiff = findViewById(R.id.llBackground).getRootView().getHeight() - r.bottom;
                // the keyboard counts as shown when it covers more than 15% of the root view
                showKeyBoard = heightDiff > findViewById(R.id.llBackground).getRootView().getHeight() * 0.15;
            }
        });

        // The soft keyboard starts hidden. It appears only when a field is tapped or when
        // addContactLine is asked to show it for a new row.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


        tvConnectionLost = findViewById(R.id.tvConnectionLost);
        // This local shadows the contactInfo field and holds the signed-in user's own info. A
        // state of 0 shows the connection-lost banner, which is the same test
        // StateBroadcastReceiver repeats on each state change.
        ContactInfo contactInfo = clientConnector.getUserInfo(false);
        tvConnectionLost.setVisibility(contactInfo.getState() == 0 ? View.VISIBLE : View.GONE);

        llContacts = findViewById(R.id.llContacts);
        llOtherContacts = findViewById(R.id.llOtherContacts);

        etTags = findViewById(R.id.etTags);

        findViewById(R.id.llAddDetails).setOnClickListener(this);
        findViewById(R.id.tvSave).setOnClickListener(this);

        MobileApplication.getInstance().setCursorColor(etTags, getResources().getColor(R.color.cursorColor));

        findViewById(R.id.ivProfileHome).setOnClickListener(this);

        Bitmap ivArrowDown = MobileApplication.getInstance().getImageCache().getSvgBitmap(!ClientSingleton.IS_DARK_THEME?R.raw.combobox_arrow:R.raw.combobox_arrow_night, false);
        ((MyImageView)findViewById(R.id.ivArrowDown)).setImageBitmap(ivArrowDown);

        // The connector's tag list is checked here only to decide whether the drop-down arrow is
        // shown at all. The popup's contents come separately from CollectTags.
        if(clientConnector.getTags() == null || clientConnector.getTags().isEmpty()){
            findViewById(R.id.ivArrowDown).setVisibility(View.GONE);
        }else {
            findViewById(R.id.ivArrowDown).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // tagsPopup is null until CollectTags has finished, so a tap before then does
                    // nothing. A tap while the popup is already showing is ignored as well.
                    if (tagsPopup != null && !tagsPopup.isShowing()) {
                        tagsPopup.show();

                        // The window size is set after show(). The current attributes are copied
                        // first so that only width and height change, giving a square popup
                        // maxImageSize wide.
                        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                        layoutParams.copyFrom(tagsPopup.getWindow().getAttributes());
                        layoutParams.width = ImageCache.maxImageSize;
                        layoutParams.height = ImageCache.maxImageSize;
                        tagsPopup.getWindow().setAttributes(layoutParams);
                    }
                }
            });
        }


        Bitmap ivPlus = MobileApplication.getInstance().getImageCache().getSvgBitmap(R.raw.ic_plus_white, false);
        ((MyImageView)findViewById(R.id.ivPlus)).setImageBitmap(ivPlus);

        // Fetches the tag list off the UI thread and builds tagsPopup once it arrives.
        new CollectTags().execute();

        // Copies the name, tags and detail rows from contactInfo into the views. This needs
        // llContacts, llOtherContacts and etTags to be looked up first, which is done above.
        setInfo();

        // Colours the status bar on Lollipop and later; on older versions the system bar is left
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(MainActivity.statusBarColor));
        }
    }


    /**
     * Handles results from the image chooser and the camera. A cancelled result only resets the
     * pressed flag and starts no task.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            case FILE_SELECT_CODE:

                takeFilePressed = false;

                if (resultCode == RESULT_OK) {
                    // Get the Uri of the selected file
                    Uri uri = data.getData();
                    // data.getData() is the Uri the chooser returned. SetUriAvatar resolves it to
                    // a file and a thumbnail off the UI thread.
                    new SetUriAvatar().execute(uri);
                }

                break;

            case PHOTO_SELECT_CODE:

                takePhotoPressed = false;

                if (resultCode == RESULT_OK) {
                    // The camera was told to write into pictureImagePath, which openFrontCamera
                    // set before launching it, so SetPhotoAvatar reads that file rather than the
                    // returned intent.
                    new SetPhotoAvatar().execute();
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy(){
        // The receiver is registered only in onResume, so it may not exist when the activity is
        // destroyed before resuming.
        if(stateBroadcastReceiver!=null){
            unregisterReceiver(stateBroadcastReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // The receiver is registered in onResume and unregistered only in onDestroy, so the banner
        // keeps updating while the activity is paused as well.
        initReceiver();
        super.onResume();
    }

    private void initReceiver() {
        // onResume runs every time the screen returns to the foreground. The null check keeps the
        // receiver from being registered more than once.
        if (stateBroadcastReceiver == null) {
            IntentFilter intFilt = new IntentFilter(IntentConstants.CLIENT_STATE_CHANGED);
            stateBroadcastReceiver = new StateBroadcastReceiver();
            this.registerReceiver(stateBroadcastReceiver, intFilt);
        }
    }

    /**
     * One-shot listener. The first layout pass supplies the app-bar size used to scale the avatar,
     * then the listener removes itself so SetCurrentAvatar starts once.
     * removeOnGlobalLayoutListener exists from Jelly Bean, and older versions use the deprecated
     * removeGlobalOnLayoutListener.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @SuppressLint("NewApi")
        @Override
        public void onGlobalLayout() {

            appWidth = appBarLayout.getWidth();
            appHeight = appBarLayout.getHeight();

            new SetCurrentAvatar().execute();

            // At this point the layout is complete and the
            // dimensions of the app bar are known.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                appBarLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } else {
                appBarLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Hides the keyboard before the window goes away.
        softKeyDwon();
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Dispatches clicks for every view that was given this activity as its listener in
        // initComponents.
        switch (view.getId()) {
            case R.id.fab:
                makeAvatarDialog();
                break;
            case R.id.ivProfileHome:
                softKeyDwon();
                finish();
                break;
            case R.id.llChangePassword:
                startActivity(new Intent(this, ChangePasswordActivity.class));
                break;
            case R.id.tvSave:
                // update writes the edits into contactInfo and starts the send. The same object is
                // then placed in ClientSingleton's parcel holder for the caller, the result is set
                // to RESULT_OK, and the activity finishes 50 ms later through a fresh Handler.
                update();
                ClientSingleton.getClassSingleton().setObjectParsel(contactInfo);
                setResult(RESULT_OK);
                new Handler().postDelayed(() ->{
                    finish();
                }, 50);
                break;
            case R.id.llAddDetails:
                makeDataDialog();
                break;
        }
    }

    /**
     * Opens a date picker on the date already in etBirthday, expected as dd.MM.yyyy. For example,
     * "07.03.1990" gives d=7, mo=2 (months are zero-based in DatePickerDialog) and y=1990. Missing
     * parts stay 0, and a non-numeric part makes new Integer throw NumberFormatException.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_DATE) {
            String dateString = ((TextView)findViewById(R.id.etBirthday)).getText().toString();

            StringTokenizer st = new StringTokenizer(dateString, ".");

            int y = 0, mo = 0, d = 0;

            if (st.hasMoreElements()) {
                d = new Integer(st.nextToken()).intValue();
            }

            if (st.hasMoreElements()) {
                mo = new Integer((String) st.nextElement()).intValue() - 1;
            }

            if (st.hasMoreElements()) {
                y = new Integer((String) st.nextElement()).intValue();
            }

            DatePickerDialog.OnDateSetListener dl = new DatePickerDialog.OnDateSetListener() {
                // Writes the picked date back in the same dd.MM.yyyy form, zero-padding day and
                // month. For example, y=1990, m=2, d=7 becomes "07.03.1990" because m is
                // zero-based and gets 1 added.
                public void onDateSet(DatePicker view, int y, int m, int d) {

                    String tMm = String.valueOf(m + 1);

                    if (tMm.length() == 1)
                        tMm = "0" + tMm;

                    String tDd = String.valueOf(d);

                    if (tDd.length() == 1)
                        tDd = "0" + tDd;

                    ((TextView)findViewById(R.id.etBirthday)).setText(tDd + "." + tMm + "." + y);
                }
            };

            return new DatePickerDialog(this, dl, y, mo, d);
        }

        return super.onCreateDialog(id);
    }

    /**
     * Asks for any openable image through a system chooser. When no app can handle the request, a
     * toast is shown instead and no result arrives.
     */
    private void showFileChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            startActivityForResult(Intent.createChooser(intent, getString(R.string.chooseafile)), FILE_SELECT_CODE);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "Please install a File Manager.", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Applies every edit to contactInfo and sends it. Details are rebuilt first, then the avatar
     * file is attached, then tags and name are set. The chosen send path depends on whether the
     * contact is the signed-in user, and the avatar flag passed is pictureImagePath != null.
     */
    public void update() {

        updateDetails();

        final ClientConnector clientConnector = ClientSingleton.getClassSingleton().getClientConnector();


        if (pictureImagePath != null) {
            try {
                // A failure here is only printed. The send below still runs with the avatar flag
                // based on pictureImagePath alone.
                clientConnector.setAvatar(contactInfo, pictureImagePath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // An empty tags field leaves the contact's existing tags untouched. Otherwise the list is
        // replaced: "#work #vip" splits on '#' into "", "work " and "vip", and after trimming and
        // dropping empty items it becomes [work, vip].
        if(!etTags.getText().toString().isEmpty()){
            List<String> tagList = new ArrayList<>();

            String[] tArr = etTags.getText().toString().split("#");

            for(int tI=0; tI<tArr.length; tI++) {
                String tagItem = tArr[tI].trim();
                if(tagItem.length()>0)
                    tagList.add(tagItem);
            }

            contactInfo.setTags(tagList);
        }

        // The name is stored exactly as typed, including an empty string.
        String displayName = ((EditText)findViewById(R.id.etDisplayName)).getText().toString();

        contactInfo.setName(displayName);


        // Another user's contact is sent through SendRequest. Your own profile goes through
        // setUserInfo on the thread pool, where an exception is logged and shown to the user in a
        // toast.
        if (!ClientSingleton.getClassSingleton().getUserID(contactInfo).equals(clientConnector.getUserId())) {
            SendRequest.setContactInfo(this, contactInfo, pictureImagePath!=null);
        }else{
            ThreadPoolManager.getInstance().execute(()->{
                try {
                    clientConnector.setUserInfo(contactInfo, pictureImagePath!=null);
                }catch (Exception e){
                    e.printStackTrace();
                    runOnUiThread(() -> Toast.makeText(getApplicationContext(), "Profile could not be saved.", Toast.LENGTH_SHORT).show());
                }
            });
        }
    }


    /**
     * Rebuilds the contact's details from the rows on screen. It first removes the detail
     * getDetail returns for each type in CONTACT_CONTACT_TYPES, then walks every row registered in
     * views. Because views is a Hashtable, its enumeration order is not the order of rows on
     * screen, so details are added in no fixed order.
     */
    private void updateDetails(){
        for(Pair<String, Integer> item : ProfileConstants.CONTACT_CONTACT_TYPES){
            ContactInfo.Detail d = getDetail(item.first);
            if(d!=null && d.getValue()!=null){
                removeDetail(d);
            }
        }
        MobileApplication.toLog(getClass().getSimpleName(),"update views.size()="+views.size());
        Enumeration<View> enumeration = views.elements();
        while (enumeration.hasMoreElements()){
            View linearLayout = enumeration.nextElement();

            ArrayList<View> viewArrayList = MobileApplication.getInstance().getAllChildren(linearLayout);

            String value = "", type = "";
            // EditText extends TextView, so EditText must be tested first. Otherwise the value
            // field would be read as the type label. The label's tag holds the bare type key that
            // addContactLine gave it.
            for(int i=0; i<viewArrayList.size(); i++){
                View v = viewArrayList.get(i);
                if(v instanceof EditText){
                     value = ((EditText) v).getText().toString();
                }else if(v instanceof TextView){
                    type = (String)v.getTag();
                }
            }

            // A row whose value field is blank, or whose label has no type tag, adds no detail.
            // This is how emptied rows disappear on save.
            if(!value.isEmpty() && type!=null && type.length() != 0){
                addDetail(type, value);
            }
        }
    }


    private void softKeyDwon() {
        // Hides the keyboard only when the layout listener judged it visible.
        if (showKeyBoard) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(findViewById(R.id.llBackground).getWindowToken(), 0);
        }
    }

    /**
     * Builds the avatar menu with take-photo, choose-image and, when the contact already has an
     * avatar, remove. Each choice records which action was pressed, then waits 100 ms before
     * checking permission and launching the camera or the chooser.
     */
    private void makeAvatarDialog() {

        LayoutInflater layoutInflater = getLayoutInflater();
        View vAvatar = layoutInflater.inflate(R.layout.menu_avatar, (ViewGroup) findViewById(R.id.llMenuAvatar));


        vAvatar.findViewById(R.id.tvMenuTakePhoto).setOnClickListener(v -> {
            takePhotoPressed = true;

            mHandler.postDelayed(() ->{
                // checkPhotoPermission belongs to the base activity. openFrontCamera runs here
                // only when it returns true.
                if(checkPhotoPermission("null.documents")){
                    openFrontCamera();
                }
            }, 100);

            if (menuAlertDialog != null || menuAlertDialog.isShowing()) {
                menuAlertDialog.dismiss();
            }
        });

        vAvatar.findViewById(R.id.tvMenuChooseImage).setOnClickListener(v -> {
            takeFilePressed = true;
            mHandler.postDelayed(() ->{
                // The chooser opens here only when checkExternalStoragePermission returns true.
                if(checkExternalStoragePermission(true, "null.documents")){
                    showFileChooser();
                }
            }, 100);
            if (menuAlertDialog != null || menuAlertDialog.isShowing()) {
                menuAlertDialog.dismiss();
            }
        });

        // The remove entry appears only when the contact already has an avatar. In this handler
        // the dialog is hidden rather than dismissed.
        boolean canRemove = contactInfo != null && contactInfo.hasAvatar();

        if (!canRemove) {
            vAvatar.findViewById(R.id.tvMenuRemoveImage).setVisibility(View.GONE);
        } else {

            vAvatar.findViewById(R.id.tvMenuRemoveImage).setOnClickListener(v -> {

                removeUserIcon();

                if (menuAlertDialog != null || menuAlertDialog.isShowing()) {
                    menuAlertDialog.hide();
                }
            });
        }

        // The dialog is created and shown first, then its window is widened to maxImageSize with
        // wrap-content height, as for the other dialogs in this class.
        menuAlertDialog = new AlertDialog.Builder(this, R.style.RoundedAlertDialogStyle)
                .setView(vAvatar).create();
        menuAlertDialog.show();

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(menuAlertDialog.getWindow().getAttributes());
        layoutParams.width = ImageCache.maxImageSize;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        menuAlertDialog.getWindow().setAttributes(layoutParams);

    }

    /**
     * Creates the file the camera should write into, named "IMG_" plus a yyyyMMdd_HHmmss timestamp
     * with a suffix added by createTempFile. It tries the app's external pictures folder on
     * Android 10 and later, the external storage root before that, and the cache directory as a
     * last resort. The file is passed as EXTRA_OUTPUT, and the extras ask for the front-facing
     * camera.
     */
    public void openFrontCamera(){

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "IMG_" + timeStamp;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                pictureImagePath = File.createTempFile(imageFileName, ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES));
                Log.e(getClass().getSimpleName(), "showPhotoCapture openBackCamera 0= " + pictureImagePath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else  {
            try {
                pictureImagePath = File.createTempFile(imageFileName, ".jpg", Environment.getExternalStorageDirectory());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached when the first choice of folder failed. The cache directory from FileLocation is
        // used instead.
        if(pictureImagePath == null){
            try {
                pictureImagePath = File.createTempFile(imageFileName, ".jpg", FileLocation.getCacheDirectory());
            } catch (IOException e) {
                e.printStackTrace();
            }
         }

        // If no file could be created at all, the camera is not started and the avatar stays
        // unchanged.
        if(pictureImagePath == null){
            return;
        }

        Log.e(getClass().getSimpleName(), "openBackCamera pictureImagePath " + pictureImagePath);
        Log.e(getClass().getSimpleName(), "openBackCamera pictureImagePath.exists() " + pictureImagePath.exists());

        // The camera app receives a Uri from ClientSingleton's getUriFromFile rather than the File
        // itself.
        Uri uri = ClientSingleton.getClassSingleton().getUriFromFile(pictureImagePath);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
        intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 0);
        intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);

        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(intent, PHOTO_SELECT_CODE);
    }

    /**
     * Permission-callback entry point. It does the same as the take-photo menu item after its
     * permission check.
     */
    public void openCamera() {
        openFrontCamera();
    }

    @Override
    public void openGallery() {
        // Permission-callback entry point for the gallery, which opens the same image chooser as
        // the menu.
        showFileChooser();
    }

    /**
     * These permission-callback methods do nothing on this screen.
     */
    @Override
    public void openFileChooser() {}

    @Override
    public void sendLocation() {}

    @Override
    public void getMobileCallLog() {}

    @Override
    public void sendSms(String phone) {}

    @Override
    public void makeCall(String phone) {}

    @Override
    public void makeAudioCall(Object message) {}

    @Override
    public void makeVideoCall(Object message) {}

    @Override
    public void openMessageRecorder() {}


    /**
     * Shows the default avatar and clears pictureImagePath so that update attaches no file and
     * sends the avatar flag as false. The field is cleared both on the worker thread and again in
     * the runnable posted to the UI thread.
     */
    private void removeUserIcon() {

        Thread thread = new Thread(() -> {

                mHandler.post(()->{
                    Bitmap avatarBitmap = MobileApplication.getInstance().getImageCache().getSvgBitmap(R.raw.profile_ava);
                    imageViewAvatar.setImageBitmap(avatarBitmap);
                    pictureImagePath = null;
                });

            pictureImagePath = null;
        });

        thread.start();
    }

    /**
     * Builds the add-details menu. Its seven items each carry a tag in the layout that should
     * equal a type key in CONTACT_CONTACT_TYPES. A tap appends an empty, focused row for that type
     * to llContacts and unhides the container. An item whose tag matches no key adds nothing, but
     * still dismisses the menu.
     */
    private void makeDataDialog() {

        LayoutInflater layoutInflater = getLayoutInflater();
        View vAvatar = layoutInflater.inflate(R.layout.menu_add_contact_data, (ViewGroup) findViewById(R.id.llMenuAvatar));

        vAvatar.findViewById(R.id.tvMenuAddPhone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Pair<String, Integer> pair = getPairByTag((String) v.getTag());
                if(pair != null){
                    // The child count is only a starting number. addContactLine raises it until
                    // the row tag is unused in views.
                    llContacts.addView(addContactLine(pair, llContacts.getChildCount(), true));
                    if(llContacts.getVisibility() == View.GONE){
                        llContacts.setVisibility(View.VISIBLE);
                    }
                }
                menuAlertDialog.dismiss();
            }
        });
        vAvatar.findViewById(R.id.tvMenuAddMobile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Pair<String, Integer> pair = getPairByTag((String) v.getTag());
                Log.d(getClass().getSimpleName(),"llAddDetails (String)v.getTag()="+v.getTag()+" pair="+pair);
                if(pair != null){
                    llContacts.addView(addContactLine(pair, llContacts.getChildCount(), true));
                    Log.d(getClass().getSimpleName(),"llAddDetails llContacts="+llContacts.getChildCount()+" llContacts.getVisibility()="+llContacts.getVisibility());
                    if(llContacts.getVisibility() == View.GONE){
                        llContacts.setVisibility(View.VISIBLE);
                    }
                }
                menuAlertDialog.dismiss();
            }
        });
        vAvatar.findViewById(R.id.tvMenuAddSIP).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Pair<String, Integer> pair = getPairByTag((String) v.getTag());
                if(pair != null){
                    llContacts.addView(addContactLine(pair, llContacts.getChildCount(), true));
                    if(llContacts.getVisibility() == View.GONE){
                        llContacts.setVisibility(View.VISIBLE);
                    }
                }
                menuAlertDialog.dismiss();
            }
        });
        vAvatar.findViewById(R.id.tvMenuAddBusiness).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Pair<String, Integer> pair = getPairByTag((String) v.getTag());
                if(pair != null){
                    llContacts.addView(addContactLine(pair, llContacts.getChildCount(), true));
                    if(llContacts.getVisibility() == View.GONE){
                        llContacts.setVisibility(View.VISIBLE);
                    }
                }
                menuAlertDialog.dismiss();
            }
        });
        vAvatar.findViewById(R.id.tvMenuAddEmail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Pair<String, Integer> pair = getPairByTag((String) v.getTag());
                if(pair != null){
                    llContacts.addView(addContactLine(pair, llContacts.getChildCount(), true));
                    if(llContacts.getVisibility() == View.GONE){
                        llContacts.setVisibility(View.VISIBLE);
                    }
                }
                menuAlertDialog.dismiss();
            }
        });

        vAvatar.findViewById(R.id.tvMenuAddCompany).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Pair<String, Integer> pair = getPairByTag((String) v.getTag());
                if(pair != null){
                    llContacts.addView(addContactLine(pair, llContacts.getChildCount(), true));
                    if(llContacts.getVisibility() == View.GONE){
                        llContacts.setVisibility(View.VISIBLE);
                    }
                }
                menuAlertDialog.dismiss();
            }
        });
        vAvatar.findViewById(R.id.tvMenuAddJob).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Pair<String, Integer> pair = getPairByTag((String) v.getTag());
                if(pair != null){
                    llContacts.addView(addContactLine(pair, llContacts.getChildCount(), true));
                    if(llContacts.getVisibility() == View.GONE){
                        llContacts.setVisibility(View.VISIBLE);
                    }
                }
                menuAlertDialog.dismiss();
            }
        });

        // This menu shares the menuAlertDialog field with the avatar menu, which the handlers
        // above dismiss.
        menuAlertDialog = new AlertDialog.Builder(this, R.style.RoundedAlertDialogStyle)
                .setView(vAvatar).create();
        menuAlertDialog.show();

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(menuAlertDialog.getWindow().getAttributes());
        layoutParams.width = ImageCache.maxImageSize;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        menuAlertDialog.getWindow().setAttributes(layoutParams);

    }


    /**
     * contacts and jobs map a type key to the values found for it in setInfo, and setDatCombobox
     * turns them into rows. views maps each row tag ("type.n") to its row layout. updateDetails
     * reads it on save and removeDataView shrinks it.
     */
    private Hashtable<String, List> contacts = new Hashtable<>(), jobs = new Hashtable<>();
    private Hashtable<String, View> views = new Hashtable<>();
    /**
     * Fills the screen from contactInfo on the UI thread. The name comes from
     * contactInfo.toString(). Tags are joined as "#tag " and trimmed, so [work, vip] shows as
     * "#work #vip". Details of CONTACT_TYPES go to contacts and details of CONTACT_JOBS go to jobs
     * before the rows are built.
     */
    public void setInfo(){
        runOnUiThread(()->{
            ((EditText)findViewById(R.id.etDisplayName)).setText(contactInfo.toString());

            List<String> contactTagList = contactInfo.getTags();
            String value = "";
            if(contactTagList!=null && !contactTagList.isEmpty()){
                for(String tag : contactTagList) {
                    value = value + "#"+ tag+" ";
                }
                value = value.trim();
            }
            etTags.setText(value);


            for(String cType : ProfileConstants.CONTACT_TYPES){
                ContactInfo.Detail d = getDetail(cType);
                if(d!=null && d.getValue()!=null){
                    setPhone(cType, d.getValue().toString());
                }
            }

            for(String cType : ProfileConstants.CONTACT_JOBS){
                ContactInfo.Detail d = getDetail(cType);
                if(d!=null && d.getValue()!=null){
                    setJob(cType, d.getValue().toString());
                }
            }

            setDatCombobox(CONTACT_MODE);
            setDatCombobox(JOB_MODE);
        });
    }

    /**
     * Selects which table and container setDatCombobox works on.
     */
    private final int CONTACT_MODE = 0, JOB_MODE = 1;

    /**
     * Creates one non-focused row per stored value, in the chosen container. Both modes walk
     * CONTACT_CONTACT_TYPES, so a type present in the table but absent from that list gets no row.
     * The container is made visible whenever its table has any entries.
     */
    private void setDatCombobox(int mode){

        Hashtable<String, List> hashtable;
        LinearLayout linearLayout;

        if(mode == CONTACT_MODE){
            hashtable = contacts;
            linearLayout = llContacts;
        }else {
            hashtable = jobs;
            linearLayout = llOtherContacts;
        }

        if(!hashtable.isEmpty()) {
            for (Pair<String, Integer> pair : ProfileConstants.CONTACT_CONTACT_TYPES) {
                String type = pair.first;
                if (hashtable.containsKey(type)) {
                    List<String> tList = hashtable.get(type);
                    if (tList != null) {
                        // pair.second is a string resource id, and it is resolved here to the
                        // label text shown on each row of this type.
                        String cType = getString(pair.second);

                        for (String cValue : tList) {
                            View view = addContactLine(pair, linearLayout.getChildCount(), false);
                            linearLayout.addView(view);

                            // This local list shadows the views field. It holds the new row's
                            // descendants from getAllChildren, and EditText is again tested first
                            // so the value and the label each get the right text.
                            ArrayList<View> views = MobileApplication.getInstance().getAllChildren(view);
                            int vSize = views.size();
                            for (int i = 0; i < vSize; i++) {
                                View v = views.get(i);
                                if (v instanceof EditText) {
                                    ((EditText) v).setText(cValue);
                                } else if (v instanceof TextView) {
                                    ((TextView) v).setText(cType);
                                }
                            }
                        }
                    }
                }
            }
        }
        if(hashtable.size()> 0){
            if(linearLayout.getVisibility() == View.GONE){
                linearLayout.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Builds one editable detail row: a remove icon, a label whose tag is the bare type key, and a
     * single-line value field with a divider under it. The row is registered in views before it is
     * returned, and the caller adds it to a container. When show is true, the new field takes
     * focus and the keyboard is requested.
     */
    private View addContactLine(Pair<String, Integer> pair, int linesCount, boolean show) {

        int horizontal_margin = getResources().getDimensionPixelSize(R.dimen.horizontal_margin);
                int horizontal_margin_end = getResources().getDimensionPixelSize(R.dimen.horizontal_margin_end);
                int first_line = getResources().getDimensionPixelSize(R.dimen.con_item_first_line);
                int second_line = getResources().getDimensionPixelSize(R.dimen.con_item_second_line);

        // The row tag is the type key plus the given count, raised past any count already in use
        // for that type. For example, type "x" with a free count of 3 gives "x.3". views is keyed by it.
        while (views.containsKey(pair.first+"."+linesCount)) {
            linesCount++;
        }
        String tag = pair.first+"."+linesCount;

        LinearLayout llLine = new LinearLayout(this);
                llLine.setTag(tag);
                llLine.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                ((LinearLayout.LayoutParams)llLine.getLayoutParams()).setMargins(0, 5, 0, 10);
                llLine.setOrientation(LinearLayout.HORIZONTAL);

        // The remove icon carries the same tag as its row, so removeDataView can find the row and
        // its views entry from the tapped icon.
        MyImageView l = new MyImageView(this);

                l.setImageBitmap(MobileApplication.getInstance().getImageCache().getSvgBitmap(R.raw.ic_remove_detail));
                l.setBackgroundColor(getResources().getColor(R.color.tabColor));
                l.setLayoutParams(new LinearLayout.LayoutParams(horizontal_margin, LinearLayout.LayoutParams.MATCH_PARENT));
                l.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                l.setPadding(10, 0, 0, 0);
                l.setTag(tag);
                l.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        String tag = (String) view.getTag();

                        removeDataView(tag);
                    }
                });

                llLine.addView(l);

        LinearLayout llTextTotal = new LinearLayout(this);
                llTextTotal.setOrientation(LinearLayout.VERTICAL);

                llLine.addView(llTextTotal);

            LinearLayout llType = new LinearLayout(this);
                llType.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, second_line));
                ((LinearLayout.LayoutParams)llType.getLayoutParams()).setMargins(10, 0, 0, 0);
                llType.setOrientation(LinearLayout.HORIZONTAL);

            TextView tvContactSubject = new TextView(this);
                tvContactSubject.setTextColor(ResourcesCompat.getColor(getResources(), R.color.item_subject, null));
                tvContactSubject.setTextSize(14f);
                tvContactSubject.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT, 1f));
                tvContactSubject.setText(getString(pair.second));
                // updateDetails reads this tag to learn the row's type, so it must stay the bare
                // type key without the ".n" suffix.
                tvContactSubject.setTag(pair.first);
                tvContactSubject.setGravity(Gravity.BOTTOM);
                llType.setBackgroundColor(getResources().getColor(R.color.tabColor));

                llType.addView(tvContactSubject);
            llTextTotal.addView(llType);

        LinearLayout llEdit = new LinearLayout(this);
                llEdit.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, second_line+3));
                ((LinearLayout.LayoutParams)llEdit.getLayoutParams()).setMargins(10, 0, 0, 0);
                llEdit.setOrientation(LinearLayout.VERTICAL);

            EditText etContactValue = new EditText(this);

                etContactValue.setHintTextColor(getResources().getColor(R.color.hint));
                etContactValue.setTextColor(ResourcesCompat.getColor(getResources(), R.color.item_title, null));
                etContactValue.setTextSize(16f);
                etContactValue.setSingleLine();
                etContactValue.setGravity(Gravity.TOP);
                etContactValue.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                etContactValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
                etContactValue.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
                etContactValue.setBackgroundColor(getResources().getColor(R.color.tabColor));
                etContactValue.setIncludeFontPadding(false);

                llEdit.addView(etContactValue);

            View div = new View(this);
                div.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
                div.setBackgroundColor(getResources().getColor(R.color.dividerListColor));

            llEdit.addView(div);

            llTextTotal.addView(llEdit);

        // Only rows the user adds from the menu pass true. Rows rebuilt from stored data do not
        // grab focus.
        if(show) {
            etContactValue.requestFocus();
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(etContactValue, 0 );
        }

        // Registration is what makes the row count on save. A row that is in a container but not
        // in views would be ignored by updateDetails.
        views.put(tag, llLine);

        return llLine;
    }

    /**
     * Looks through the descendants of llContacts and then llOtherContacts for a view whose tag
     * equals the given row tag. The first match in each container is removed from that container
     * and its entry is dropped from views.
     */
    private void removeDataView(String pairTag){

        for(int i=0; i<=1; i++) {
            LinearLayout linearLayout = llContacts;

            if(i==1){
                linearLayout = llOtherContacts;
            }

            ArrayList<View> viewsList = MobileApplication.getInstance().getAllChildren(linearLayout);
            int vSize = viewsList.size();

            for (int j = 0; j < vSize; j++) {
                View v = viewsList.get(j);
                if (pairTag.equals(v.getTag())) {
                    linearLayout.removeView(v);
                    views.remove(pairTag);
                    break;
                }
            }
        }
    }

    /**
     * Adds a value under its type in contacts. The first value creates the list, later distinct
     * values are inserted at the front, and repeats are ignored. For example, adding "a" then "b"
     * gives [b, a].
     */
    private void setPhone(String type, String value){
        List<String> list = contacts.get(type);
        if(list!=null){
            if(!list.contains(value)){
                list.add(0, value);
            }
        }else{
            list = new ArrayList<>();
            list.add(value);
            contacts.put(type, list);
        }
    }


    /**
     * Same rules as setPhone, applied to the jobs table.
     */
    private void setJob(String type, String value){
        List<String> list = jobs.get(type);
        if(list!=null){
            if(!list.contains(value)){
                list.add(0, value);
            }
        }else{
            list = new ArrayList<>();
            list.add(value);
            jobs.put(type, list);
        }
    }



    /**
     * Loads the tag list off the UI thread, then fills tags and builds the popup on the UI thread.
     */
    class CollectTags extends AsyncTask<Void, Void, List<String>> {


        @Override
        protected List<String> doInBackground(Void... urls) {
           return ClientSingleton.getClassSingleton().getClientConnector().getTags();
        }

        @Override
        protected void onPostExecute(List<String> bitmap) {

            // A null or empty result leaves tags as an empty list. initPopup still runs, so
            // tagsPopup exists either way.
            if(bitmap != null && !bitmap.isEmpty()) {
                tags.addAll(bitmap);
            }else{
                tags = new ArrayList<>();
            }

            initPopup();
        }
    }

    /**
     * Backs RecyclerViewAdapter, and each entry becomes one row in the tags popup.
     */
    private List<String> tags = new ArrayList<>();

    /**
     * Inflates tags_list with its RecyclerView sized maxImageSize square and wraps it in a dialog.
     * The dialog is only created here; the drop-down arrow shows it.
     */
    private void initPopup()
    {
        LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View layout = inflater.inflate(R.layout.tags_list, null);

        layout.setLayoutParams(new LinearLayout.LayoutParams(ImageCache.maxImageSize, ImageCache.maxImageSize));

        final RecyclerView recyclerView = layout.findViewById(R.id.detailList);

        MyLinearLayoutManager layoutManager = new MyLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.getLayoutParams().width = ImageCache.maxImageSize;
        recyclerView.getLayoutParams().height = ImageCache.maxImageSize;

        recyclerView.setAdapter(new RecyclerViewAdapter());

        tagsPopup = new AlertDialog.Builder(this, R.style.RoundedAlertDialogStyle).setView(layout).create();

    }

    /**
     * Updates the connection-lost banner on each CLIENT_STATE_CHANGED broadcast. The check uses
     * the signed-in user's state, not the edited contact's.
     */
    class StateBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (IntentConstants.CLIENT_STATE_CHANGED.equals(action)) {

                ContactInfo contactInfo = ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false);

                tvConnectionLost.setVisibility(contactInfo.getState()==0?View.VISIBLE:View.GONE);
            }
        }
    }


    /**
     * Shows one row per entry in tags. Tapping a row appends that tag to etTags.
     */
    class RecyclerViewAdapter extends   RecyclerView.Adapter<RecyclerViewAdapter.EVHolder> {

        public RecyclerViewAdapter() {
        }

        @Override
        public void onBindViewHolder(EVHolder holder, int pos) {

            holder.bind(tags.get(pos));
        }

        @Override
        public EVHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mentions_item, parent, false);
            return new EVHolder(v);
        }

        @Override
        public int getItemCount() {
            return tags.size();
        }

        class EVHolder extends RecyclerView.ViewHolder {

            TextView title;

            public EVHolder(View itemView) {
                super(itemView);

                title = itemView.findViewById(R.id.tvMentionsItem);
            }

            /**
             * Shows the tag with a leading '#'. A tap appends it with a trailing space: "#work"
             * plus vip gives "#work #vip ". A field of one character or less is replaced, giving
             * "#vip ". The cursor moves to the end and the popup closes.
             */
            public void bind(String tag) {

                title.setText("#"+tag);

                title.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        String oldText = etTags.getText().toString();
                        etTags.setText((oldText.length()>1?oldText + " ":"")+title.getText().toString()+" ");
                        etTags.setSelection(etTags.getText().length());

                        tagsPopup.dismiss();
                    }
                });
            }

        }

    }

    /**
     * Turns a chosen image Uri into a thumbnail for the avatar view and into pictureImagePath for
     * upload. If nothing can be decoded, the default avatar bitmap is returned.
     */
    class SetUriAvatar extends AsyncTask<Uri, Void, Bitmap> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Bitmap doInBackground(Uri... urls) {

            Uri uri = urls[0];

            String path;

            Bitmap bitmap = null;

            // For these two content Uri prefixes, the thumbnail is read straight from the Uri, and
            // pictureImagePath comes from FileUtils.getFileFromInputStream on the opened stream.
            if (uri.toString().startsWith("content://com.google.android.apps.photos.content") ||
                    uri.toString().startsWith("content://com.google.android.apps.docs.storage")) {
                bitmap = ScalingUtilities.extractThumbnail(uri, appWidth, appHeight);
                try {
                    InputStream inputStream = getContentResolver().openInputStream(uri);
                    pictureImagePath = FileUtils.getFileFromInputStream(inputStream);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                //일반적인 방법으로 처리한다.
                path = null;
                String scheme = uri.getScheme();
                if ("content".equalsIgnoreCase(scheme)) {

                    try {
                        String[] fPathColumn = {MediaStore.Images.Media.DATA};

                        // For other content Uris, a MediaStore query for the DATA column yields a
                        // file path. Any failure here is swallowed and leaves path null.
                        Cursor c = getContentResolver().query(uri, fPathColumn, null, null, null);

                        if (c != null) {
                            try {
                                int columnIndex = c.getColumnIndexOrThrow(fPathColumn[0]);


                                if (c.moveToFirst()) {
                                    path = c.getString(columnIndex);
                                }
                            } finally {
                                try {
                                    c.close();
                                } catch (Exception e) {

                                }
                            }
                        }

                    } catch (Exception e) {

                    }

                } else if ("file".equalsIgnoreCase(scheme)) {
                    // A file Uri already carries its path.
                    path = uri.getPath();
                }

                // When neither the query nor the scheme gave a path, FileUtils.getPath is tried,
                // and its exceptions are ignored too.
                if (path == null) {
                    try {
                        path = FileUtils.getPath(RingoContactProfileEditorActivity.this, uri);
                    } catch (Exception e) {
                    }
                }


                if (path != null) {

                    bitmap = ScalingUtilities.extractThumbnail(path, appWidth, appHeight);

                    pictureImagePath = new File(path);
                }
            }

            // pictureImagePath is replaced by the file rotatePhoto returns. If rotation throws,
            // the unrotated file is kept.
            try {
                if (pictureImagePath != null)
                    pictureImagePath = FileUtils.rotatePhoto(pictureImagePath);
            } catch (Exception e) {
                e.printStackTrace();
            }


            if (bitmap == null)
                bitmap = MobileApplication.getInstance().getImageCache().getSvgBitmap(R.raw.profile_ava);

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                imageViewAvatar.setImageBitmap(bitmap);
            }
        }


    }

    /**
     * Reads the photo the camera wrote into pictureImagePath, rotates it, and decodes it scaled to
     * the app-bar size. OutOfMemoryError is caught alongside Exception so a huge photo falls back
     * to the default avatar instead of ending the task with an error.
     */
    class SetPhotoAvatar extends AsyncTask<Void, Void, Bitmap> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Bitmap doInBackground(Void... urls) {

            Bitmap bitmap = null;

            if (pictureImagePath != null && pictureImagePath.exists()) {
                try {
                    pictureImagePath = FileUtils.rotatePhoto(pictureImagePath);

                    bitmap = MobileApplication.getInstance().getImageCache().getProfileAvatar(pictureImagePath, appWidth, appHeight);
                } catch (OutOfMemoryError | Exception e) {
                    try {
                        e.printStackTrace();
                    } catch (Exception e1) {
                        ClientApplication.errorToLog(e1);
                    }
                }
            }

            if (bitmap == null)
                bitmap = MobileApplication.getInstance().getImageCache().getSvgBitmap(R.raw.profile_ava);

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                imageViewAvatar.setImageBitmap(bitmap);
            }
        }


    }

    /**
     * Loads the contact's existing avatar once the app-bar size is known. The connector's
     * getAvatar supplies the file, which is also stored in pictureImagePath. With no avatar, or on
     * failure, the default bitmap is used.
     */
    class SetCurrentAvatar extends AsyncTask<Void, Void, Bitmap> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Bitmap doInBackground(Void... urls) {

            Bitmap bitmap = null;

            if (contactInfo.hasAvatar()) {
                try {
                    pictureImagePath = ClientSingleton.getClassSingleton().getClientConnector().getAvatar(contactInfo);

                    bitmap = MobileApplication.getInstance().getImageCache().getProfileAvatar(pictureImagePath, appWidth, appHeight);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            if (bitmap == null) {
                bitmap = MobileApplication.getInstance().getImageCache().getSvgBitmap(R.raw.profile_ava);
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                imageViewAvatar.setImageBitmap(bitmap);
            }
        }


    }


    /**
     * The signed-in user's details are stored as user details, and any other contact's as custom
     * details. getDetail and removeDetail below make the same choice, so one editor serves both
     * kinds.
     */
    private void addDetail(String type, String value) {
        if (ClientSingleton.getClassSingleton().getUserID(contactInfo).equals(ClientSingleton.getClassSingleton().getClientConnector().getUserId())) {
            contactInfo.addUserDetail(type , value);
        }else{
            contactInfo.setCustomDetail(type, value);
        }
    }


    /**
     * Returns the detail of this type from the same store addDetail writes to.
     */
    private ContactInfo.Detail getDetail(String type) {
        if (ClientSingleton.getClassSingleton().getUserID(contactInfo).equals(ClientSingleton.getClassSingleton().getClientConnector().getUserId())) {
            return contactInfo.getUserDetail(type);
        }

        return contactInfo.getCustomDetail(type);
    }

    /**
     * Removes the detail from the same store getDetail read it from.
     */
    private void removeDetail(ContactInfo.Detail detail) {
        if (ClientSingleton.getClassSingleton().getUserID(contactInfo).equals(ClientSingleton.getClassSingleton().getClientConnector().getUserId())) {
            contactInfo.removeUserDetail(detail);
        }else{
            contactInfo.removeCustomDetail(detail);
        }
    }


    /**
     * Searches CONTACT_CONTACT_TYPES in order for a pair whose key equals tag, returning null when
     * none matches. A null tag throws NullPointerException at the equals call.
     */
    private Pair<String, Integer> getPairByTag(String tag){
        for(Pair<String, Integer> item : ProfileConstants.CONTACT_CONTACT_TYPES){
            if(tag.equals(item.first)){
                return item;
            }
        }
        return null;
    }


}
