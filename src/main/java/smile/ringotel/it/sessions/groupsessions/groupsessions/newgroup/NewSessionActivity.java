/*
 * Hosts the shared form for creating a group or public chat: name field, avatar, favourite icon
 * and a member list shown through GroupSessionInfoAdapter. The isPublicChannel extra picks the
 * title, the name hint and whether the description block is shown. Members and admins are edited
 * in AddContactToSession, started under CHAT_EDIT_PARTIES. onActivityResult rebuilds parties or
 * admins from the returned user ids and reloads the adapter. Save calls createGroup, which is
 * empty here; subclasses implement it using the protected parties, admins, isFavorite and
 * ivProfileAvatar.
 */
package smile.ringotel.it.sessions.groupsessions.groupsessions.newgroup;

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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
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
import smile.ringotel.it.sessions.groupsessions.AddContactToSession;
import smile.ringotel.it.sessions.groupsessions.groupsessions.GroupSessionInfoAdapter;

public class NewSessionActivity extends BaseActivity implements View.OnClickListener, PermissionRequestCallback {

    /**
     * One request code serves both member and admin editing; the boolean admins extra in the
     * result tells them apart.
     */
    public static final int CHAT_EDIT_PARTIES = 45003;
    protected ProfileImageView ivProfileAvatar;

    private int appWidth = -1, appHeight = -1;
    private RecyclerView recyclerView;
    private GroupSessionInfoAdapter sessionsRecyclerViewAdapter;
    private MyImageView ivFavorite;
    /**
     * Selected members as ContactInfo objects; subclasses hand this list to the connector when
     * creating the session.
     */
    protected List<ContactInfo> parties=new ArrayList<>();
    /**
     * Admin entries are user id strings from getUserID, not ContactInfo objects.
     */
    protected List<String> admins=new ArrayList<>();
    
    private LinearLayout llFabs;
    private AppBarLayout appBarLayout;

    protected boolean isFavorite;
    protected boolean isPublicChannel;
    
    private final int ADD_CONTACT_ACTIVITY = 45001;
	private final int FILE_SELECT_CODE=45002;
    private Handler mHandler = new Handler();
    private boolean dismissPause = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_session_activity);
        Intent intent = getIntent();
        // Without the extra the field keeps its initial false, so the form defaults to a group
        // chat.
        if (intent.hasExtra("isPublicChannel")){
            isPublicChannel =intent.getBooleanExtra("isPublicChannel",false);
        }
        ImageCache imageCache = MobileApplication.getInstance().getImageCache();
        findViewById(R.id.tvSave).setOnClickListener(this);
        MyImageView ivHome=findViewById(R.id.ivHome);
        ivHome.setImageBitmap(imageCache.getSvgBitmap(R.raw.nav_back_night));
        ivHome.setOnClickListener(this);
        // The keyboard stays hidden when the activity opens, until the user taps a field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        findViewById(R.id.llSwLabel2).setVisibility(View.GONE);
        recyclerView=findViewById(R.id.group_member_info);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        sessionsRecyclerViewAdapter = new GroupSessionInfoAdapter(this);
        recyclerView.setAdapter(sessionsRecyclerViewAdapter);
        // Registers this activity for the permission callbacks below, of which only openGallery
        // does anything: it opens the image chooser.
        setPermissionRequestCallback(this);
        ivProfileAvatar=findViewById(R.id.ivAvatar);
        ivProfileAvatar.setSessionInfo(null);
        ivProfileAvatar.setOnClickListener(this);
        ivFavorite=findViewById(R.id.ivFavorite);
        ivFavorite.setOnClickListener(this);
        ivFavorite.setImageBitmap(imageCache.getSvgBitmap(R.raw.add_user_dark_night));

        // let the window draw the status bar background in the app color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(ContextCompat.getColor(this, MainActivity.statusBarColor));
            } catch (Exception e) {
                MobileApplication.errorToLog(e);
            }
        }
        findViewById(R.id.llDescription).setVisibility(isPublicChannel?View.VISIBLE:View.GONE);
        ((TextView)findViewById(R.id.tvTitle)).setText(getString(isPublicChannel ? R.string.new_public_chat : R.string.new_group_chat));
        ((TextInputEditText)findViewById(R.id.etGroupName)).setHint(getString(!isPublicChannel ? R.string.group_label0 : R.string.public_label0));
    }

    @Override
    public void openGallery() {
        showFileChooser();
    }

    @Override
    public void openCamera() {

    }

    @Override
    public void openFileChooser() {

    }

    @Override
    public void openMessageRecorder() {

    }

    @Override
    public void sendLocation() {

    }

    @Override
    public void makeAudioCall(Object object) {

    }

    @Override
    public void makeVideoCall(Object object) {

    }

    @Override
    public void makeCall(String mobileNumber) {

    }

    @Override
    public void sendSms(String number) {

    }

    @Override
    public void getMobileCallLog() {

    }

    public boolean isPublicChannel() {
        return isPublicChannel;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // With no parties yet, the star works as an add-members button. It opens the picker
            // with only the current user's id in the list and returns without toggling favourite.
            case R.id.ivFavorite:{
				if (parties.isEmpty()){
					try {
						List<Object> parties = new ArrayList<>();
			            parties.add(ClientSingleton.getClassSingleton().getClientConnector().getUserId());
			            MyParsel myParsel=new MyParsel();
			            myParsel.setList(parties);
			            Intent intent=new Intent(this, AddContactToSession.class);
			            intent.putExtra("parties", myParsel);
			            startActivityForResult(intent, CHAT_EDIT_PARTIES);
					} catch (Exception e) {
                        MobileApplication.errorToLog(e);
					}
					return;
				}
                // Once members exist, the same icon toggles favourite, switching between the
                // star_send and mess_menu_star images.
                isFavorite=!isFavorite;
                ivFavorite.setImageBitmap(MobileApplication.getInstance().getImageCache().getSvgBitmap(isFavorite?R.raw.star_send:R.raw.mess_menu_star));
                break;
            } case R.id.ivAvatar:{
				// The chooser opens here only when the storage permission check returns true.
				if (checkExternalStoragePermission(true,"null.documents")){
					showFileChooser();
				}
                break;
            } case R.id.tvSave:{
				// Dispatches to the subclass's createGroup, which does nothing in this base class.
				createGroup();
				break;
            } case R.id.ivHome:{
				setResult(Activity.RESULT_CANCELED);
				finish();
				break;
            }
        }
    }

    /**
     * Both getters return the live lists, so a caller that modifies them changes what createGroup
     * later sends.
     */
    public List<ContactInfo> getItems(){
        return parties;
    }
    public List<String> getAdmins(){
        return admins;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // The picked image URI is stored in the avatar view; subclasses later read it back as
            // a file through getAvatarFile.
            case FILE_SELECT_CODE: {
                if (resultCode == RESULT_OK){
                    Uri uri = data.getData();
                    ivProfileAvatar.setUri(uri);
                }
                break;
            }
            case CHAT_EDIT_PARTIES:{
                if (resultCode == RESULT_OK) {
                    // A null result intent returns before super.onActivityResult, which is skipped
                    // only in this case.
                    if (data==null)return;
                    if (resultCode == RESULT_OK) {
                        // The admins flag decides which list the returned ids replace: admins when
                        // true, parties when false.
                        boolean addAdministrators=data.getBooleanExtra("admins",false);
                        MyParsel myParsel=(MyParsel) data.getSerializableExtra("parties");
                        List<?> list=myParsel.getList();
                        MobileApplication.toLog(this.toString(),"onActivityResult addAdministrators="+addAdministrators+" list="+list);
                        // An empty returned list leaves both lists untouched and shows the group
                        // warning dialog instead.
                        if (list.size()>0) {
                            if (addAdministrators) admins.clear();
                            else parties.clear();
                            for (int i=0;i<list.size();i++){
                                // Each entry is cast to a String user id. A lookup that throws is
                                // logged and its id skipped, so the rebuilt list can be shorter
                                // than the returned one.
                                String getopaccount=(String) list.get(i);
                                try {
                                    ContactInfo contactInfo = ClientSingleton.getClassSingleton().getClientConnector().getContact(getopaccount);
                                    // Admins are stored as the contact's user id from getUserID,
                                    // and parties as the ContactInfo itself.
                                    if (addAdministrators) admins.add(ClientSingleton.getClassSingleton().getUserID(contactInfo));
                                    else parties.add(contactInfo);
                                } catch (Exception e) {
                                    MobileApplication.errorToLog(e);
                                }
                            }
                            // After an admin edit, parties still holds the current members. If it
                            // is empty, the member section is hidden and the switch exits before
                            // the icon and adapter are updated.
                            if (parties.isEmpty()){
                                if (findViewById(R.id.group_members_info).getVisibility()==View.VISIBLE){
                                    findViewById(R.id.group_members_info).setVisibility(View.GONE);
                                }
                                break;
                            } else {
                                if (findViewById(R.id.group_members_info).getVisibility()==View.GONE){
                                    findViewById(R.id.group_members_info).setVisibility(View.VISIBLE);
                                }
                            }
                            // Once members exist, the icon changes from the add-user image to a
                            // favourite star, matching its new toggle role.
                            ivFavorite.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(isFavorite?R.raw.star_send:R.raw.mess_menu_star));
                            // The adapter reloads from this activity, reading the updated parties
                            // and admins through the getters.
                            sessionsRecyclerViewAdapter.loadItems();
                        } else {
                            showAlert();
                        }
                    }
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks for any image type from an openable content source, with the result arriving under
     * FILE_SELECT_CODE. If no app can handle the request, nothing happens.
     */
    private void showFileChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(Intent.createChooser(intent, getString(R.string.chat_image_title)), FILE_SELECT_CODE);
        } catch (ActivityNotFoundException ex) {
        }
    }

    /**
     * Used by the group subclass for an empty party list and after an empty picker result. The
     * show listener gives the dialog's negative button side margins and the item_title text
     * colour.
     */
    public void showAlert(){
        AlertDialog dialog = new AlertDialog.Builder(NewSessionActivity.this,R.style.AppCompatAlertDialogStyle)
                .setTitle(getString(R.string.alert_dialog_title1))
                .setMessage(getString(R.string.group_warning))
                .setPositiveButton(getString(R.string.start_help_button), null).create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener(){
            @Override
            public void onShow(DialogInterface dialog) {

                Button button1T = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int margin = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                layoutParams.setMargins(margin,0,margin,0);
                button1T.setLayoutParams(layoutParams);
                
                button1T.setTextColor(ContextCompat.getColor(NewSessionActivity.this, R.color.item_title));
            }
        });
        dialog.show();
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Opens the contact picker with the current admin ids and party user ids. The mode extra tells
     * it whether admins or members are being edited, and the answer returns to onActivityResult
     * under CHAT_EDIT_PARTIES.
     */
    public void onListFragmentInteraction(boolean addAdministrators){
        try {
           Log.e(getClass().getSimpleName(),"addAdministrators mode="+addAdministrators);
            Intent intent = new Intent(this, AddContactToSession.class);
            intent.putExtra("mode", addAdministrators);
            MyParsel typedArray=new MyParsel();
            for (String administrator:admins){
                typedArray.addObject(administrator);
            }
            intent.putExtra("admins", typedArray);
            MyParsel groupJids=new MyParsel();
            for (ContactInfo contactInfo:parties){
                groupJids.addObject(ClientSingleton.getClassSingleton().getUserID(contactInfo));
            }
            intent.putExtra("parties", groupJids);
            Log.e(getClass().getSimpleName(),""+typedArray.getList());
            startActivityForResult(intent, CHAT_EDIT_PARTIES);
        } catch (Exception e) {
            MobileApplication.errorToLog(e);
        }
    }

    /**
     * Hook run by the Save button; subclasses override it to validate the form and create the
     * session.
     */
    protected void createGroup(){}
    
}
