/*
 * Shared screen for composing a new chat. It holds the participant list as ContactInfo objects,
 * the admin list as user-id strings, the avatar picked through the system image chooser and an
 * isFavorite flag, and it leaves createGroup for subclasses to run when Save is tapped.
 * Participants and admins are edited through round-trips to PRAddContactActivity under
 * CHAT_EDIT_PARTIES, started either from the favorite icon while there are no participants or from
 * onListFragmentInteraction. onActivityResult replaces one of the two lists with the returned ids
 * and refreshes GroupSessionInfoAdapter. An isPublicChannel extra chooses the title, the name hint
 * and whether the description row shows.
 */
package smile.ringotel.it.fragments.fragment_sessions.ringophone.groupsessions.newgroup;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.activity.PermissionRequestCallback;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.MyParsel;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.profiles.ProfileImageView;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.BaseActivity;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.addcontact.PRAddContactActivity;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.groupsessions.GroupSessionInfoAdapter;

public class PRNewSessionActivity extends BaseActivity implements View.OnClickListener, PermissionRequestCallback {

    /**
     * Request code for both picker launches; onActivityResult tells participant edits from admin
     * edits by the result's "admins" extra, not by this code.
     */
    public static final int CHAT_EDIT_PARTIES = 45003;

    private AppBarLayout appBarLayout;
    private RecyclerView recyclerView;
    private LinearLayout llFabs;
    protected ProfileImageView ivProfileAvatar;
    private MyImageView ivFavorite;

    private GroupSessionInfoAdapter sessionsRecyclerViewAdapter;
    /**
     * Starts false and is flipped only by taps on ivFavorite once participants exist.
     */
    protected boolean isFavorite;
    /**
     * Read once in onCreate from the launching intent; it stays false when the extra is absent.
     */
    protected boolean isPublicChannel;
    private int appWidth = -1;
    private int appHeight = -1;

    private final int ADD_CONTACT_ACTIVITY = 45001;
    private final int FILE_SELECT_CODE = 45002;

    /**
     * Subclasses read both lists in createGroup, and getItems and getAdmins return these same list
     * objects.
     */
    protected List<ContactInfo> parties = new ArrayList<>();
    protected List<String> admins = new ArrayList<>();

    private Handler mHandler = new Handler();
    private boolean dismissPause = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rp_group_session_scrolling_activity);

        Intent intent = getIntent();
        if(intent.hasExtra("isPublicChannel"))
            isPublicChannel = intent.getBooleanExtra("isPublicChannel", false);

        ImageCache imageCache = MobileApplication.getInstance().getImageCache();
        findViewById(R.id.tvSave).setOnClickListener(this);

        MyImageView ivHome = findViewById(R.id.ivHome);
        ivHome.setImageBitmap(imageCache.getSvgBitmap(R.raw.ic_nav_back));
        ivHome.setOnClickListener(this);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The favorite row always starts visible and the second switch row always hidden; the
        // first switch row stays visible only for public channels.
        findViewById(R.id.llFavorite).setVisibility(View.VISIBLE);
        findViewById(R.id.llSwLabel2).setVisibility(View.GONE);
        if(!isPublicChannel)
            findViewById(R.id.llSwLabel1).setVisibility(View.GONE);


        recyclerView = findViewById(R.id.group_member_info);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        sessionsRecyclerViewAdapter = new GroupSessionInfoAdapter(this);
        recyclerView.setAdapter(sessionsRecyclerViewAdapter);
        setPermissionRequestCallback(this);

        ivProfileAvatar = findViewById(R.id.ivAvatar);
        // No session exists yet, so the avatar view starts without one; a picked image is attached
        // later by URI in onActivityResult.
        ivProfileAvatar.setSessionInfo(null);
        ivProfileAvatar.setOnClickListener(this);

        ivFavorite = findViewById(R.id.ivFavorite);
        ivFavorite.setOnClickListener(this);
        // The icon starts as an add-contact image and becomes a star only after participants come
        // back, matching the two behaviors in onClick.
        ivFavorite.setImageBitmap(imageCache.getSvgBitmap(R.raw.ic_add_contact));

        int currentApiVersion = android.os.Build.VERSION.SDK_INT;
        // Status bar coloring needs API 21; a failure is logged and the screen still opens.
        if (currentApiVersion >= Build.VERSION_CODES.LOLLIPOP){
            try {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(ContextCompat.getColor(this, MainActivity.statusBarColor));
            }
            catch (Exception e){
                MobileApplication.errorToLog(e);
            }
        }

        findViewById(R.id.llDescription).setVisibility(isPublicChannel ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.tvTitle)).setText(getString(isPublicChannel ? R.string.new_public_chat : R.string.new_group_chat));
        ((TextInputEditText) findViewById(R.id.etGroupName)).setHint(getString( !isPublicChannel ? R.string.group_label0 : R.string.public_label0));
        ClientSingleton.getClassSingleton().setCursorColor((EditText) findViewById(R.id.etGroupName),
                ContextCompat.getColor(this, R.color.white));
    }

    public boolean isPublicChannel() {
        return isPublicChannel;
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()){

            case R.id.ivHome:
                setResult(Activity.RESULT_CANCELED);
                this.finish();
                break;

            case R.id.tvSave:
                createGroup();
                break;

            case R.id.ivAvatar:
                // The chooser opens only if the storage check returns true; otherwise this click
                // opens nothing.
                if (checkExternalStoragePermission(true,"null.documents")) {
                    showFileChooser();
                }
                break;

            case R.id.ivFavorite:
                // With no participants yet, the icon acts as an add-contact button: it opens the
                // picker seeded with the current user's id and does not toggle the flag.
                if(parties.isEmpty()) {
                    try {
                        List<Object> items = new ArrayList<>();
                        items.add(ClientSingleton.getClassSingleton().getClientConnector().getUserId());

                        MyParsel myParcel = new MyParsel();
                        myParcel.setList(items);

                        Intent intent = new Intent(this, PRAddContactActivity.class);
                        intent.putExtra("parties", myParcel);
                        startActivityForResult(intent, CHAT_EDIT_PARTIES);
                    }
                    catch (Exception e){
                        MobileApplication.errorToLog(e);
                    }
                    break;
                }
                // Once participants exist, each tap flips isFavorite and swaps the star image to
                // match.
                isFavorite = !isFavorite;
                ivFavorite.setImageBitmap(MobileApplication.getInstance().getImageCache().getSvgBitmap(isFavorite ? R.raw.star_send : R.raw.mess_menu_star));
                break;
        }
    }

    /**
     * Called on Save and does nothing here; PRNewGroupSessionActivity and
     * PRNewPublicSessionActivity override it to validate input and create the chat.
     */
    protected void createGroup(){

    }

    //////////////method get participants
    public List<ContactInfo> getItems(){

        return parties;
    }

    public List<String> getAdmins(){

        return admins;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case CHAT_EDIT_PARTIES:
                if (resultCode == RESULT_OK) {

                    if (data == null)
                        return;

                    if (resultCode == RESULT_OK) {

                        // The result's "admins" extra decides which list is replaced; the other
                        // list is kept as it was.
                        boolean addAdministrators = data.getBooleanExtra("admins", false);

                        MyParsel myParcel = (MyParsel) data.getSerializableExtra("parties");
                        List list = myParcel.getList();
                        MobileApplication.toLog(this.toString(), "onActivityResult addAdministrators=" + addAdministrators + " list=" + list);
                        if (list.size() > 0) {

                            // Example: the picker returns ["u1","u2"] with admins=false, so
                            // parties is cleared and gets two contacts, the members section is
                            // shown, the star replaces the add-contact icon and the adapter
                            // reloads.
                            if(addAdministrators)
                                admins.clear();
                            else
                                parties.clear();

                            for(int i = 0; i < list.size(); i++){

                                // Each returned entry is a user id resolved to a contact; a lookup
                                // that throws is logged and the entry dropped, so the list can end
                                // up shorter than what was returned.
                                String itemName = (String) list.get(i);

                                try {

                                    ContactInfo contact = ClientSingleton.getClassSingleton().getClientConnector().getContact(itemName);
                                    if(addAdministrators)
                                        admins.add(ClientSingleton.getClassSingleton().getUserID(contact));
                                    else
                                        parties.add(contact);
                                }
                                catch (Exception e){
                                    MobileApplication.errorToLog(e);
                                }
                            }
                            // With no participants the members section is hidden and the switch
                            // ends here without reloading the adapter; this also happens after an
                            // admin edit while parties is empty.
                            if(parties.isEmpty()) {
                                if (findViewById(R.id.group_members_info).getVisibility() == View.VISIBLE)
                                    findViewById(R.id.group_members_info).setVisibility(View.GONE);
                                break;
                            }
                            if(findViewById(R.id.group_members_info).getVisibility() == View.GONE)
                                findViewById(R.id.group_members_info).setVisibility(View.VISIBLE);

                            ivFavorite.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(isFavorite ? R.raw.star_send : R.raw.mess_menu_star));
                            sessionsRecyclerViewAdapter.loadItems();
                            break;
                        }
                        // Reached only when the picker returned an empty list, in which case
                        // neither list is cleared.
                        showAlert();
                    }
                }
                break;

            case FILE_SELECT_CODE:

                if (resultCode == RESULT_OK) {
                    Uri uri = data.getData();
                    // Only the URI is stored on the avatar view; the subclasses read the file from
                    // it in createGroup.
                    ivProfileAvatar.setUri(uri);
                }
        }

        // Runs for every request code, including after the breaks above, since those leave only
        // the switch.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showFileChooser() {
        // GET_CONTENT with CATEGORY_OPENABLE asks for any openable image, and the result arrives
        // under FILE_SELECT_CODE.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            startActivityForResult(Intent.createChooser(intent, getString(R.string.chat_image_title)), FILE_SELECT_CODE);
        } catch (ActivityNotFoundException ex) {
            // No app can pick an image; nothing to do
        }
    }

    public void showAlert() {

        // Shown when there are no participants, either from Save on the group screen or when the
        // picker returned nothing; its single button only closes the dialog.
        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(getString(R.string.alert_dialog_title1))
                .setMessage(getString(R.string.group_warning))
                .setPositiveButton(getString(R.string.start_help_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Button styling runs in onShow because the dialog creates its buttons only when
                // it is shown.
                Button negativeButton = ((AlertDialog)dialogInterface).getButton(AlertDialog.BUTTON_NEGATIVE);
                LinearLayout.LayoutParams positiveButtonLL = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                int margin = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                positiveButtonLL.setMargins(margin,0,margin,0);
                negativeButton.setLayoutParams(positiveButtonLL);

                negativeButton.setTextColor(ContextCompat.getColor(PRNewSessionActivity.this, R.color.item_title));
            }
        });
        alertDialog.show();
    }

    public RecyclerView getRecyclerView(){

        return recyclerView;
    }

    /**
     * This override and the ones below it, apart from openGallery, do nothing on this screen;
     * openGallery opens the same chooser as the avatar tap.
     */
    @Override
    public void openCamera() {

    }

    @Override
    public void openFileChooser() {

    }

    @Override
    public void openGallery() {

        showFileChooser();
    }

    @Override
    public void openMessageRecorder() {

    }

    @Override
    public void sendLocation() {

    }

    @Override
    public void getMobileCallLog() {

    }

    /**
     * Opens the picker to edit either admins or participants, sending both current lists as
     * user-id lists plus the flag under "mode". The result comes back through onActivityResult
     * under CHAT_EDIT_PARTIES. An exception while building the extras or starting the picker is
     * logged and nothing is opened.
     */
    public void onListFragmentInteraction(boolean addAdministrators) {
        try {
            Log.e(getClass().getSimpleName(), "addAdministrators mode=" + addAdministrators);

            Intent intent = new Intent(this, PRAddContactActivity.class);
            intent.putExtra("mode", addAdministrators);
            MyParsel administratorsList = new MyParsel();
            for (String item : admins)
                administratorsList.addObject(item);
            intent.putExtra("admins", administratorsList);
            MyParsel participantsList = new MyParsel();
            for (ContactInfo item : parties)
                participantsList.addObject(ClientSingleton.getClassSingleton().getUserID(item));
            intent.putExtra("parties", participantsList);

            Log.e(this.getClass().getSimpleName(), "" + administratorsList.getList());

            startActivityForResult(intent, CHAT_EDIT_PARTIES);
        }
        catch (Exception e){
            MobileApplication.errorToLog(e);
        }
    }

    @Override
    public void makeCall(String userId) {

    }

    @Override
    public void makeAudioCall(Object uri) {

    }

    @Override
    public void makeVideoCall(Object uri) {

    }

    @Override
    public void sendSms(String phoneNumber) {

    }
}
