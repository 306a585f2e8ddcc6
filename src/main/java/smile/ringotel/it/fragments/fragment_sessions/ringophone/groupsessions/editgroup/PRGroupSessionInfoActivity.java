/*
 * Shows and edits one group session or public channel. It loads the SessionInfo by id, or falls
 * back to the object parceled in ClientSingleton, fills in the name, creation date, description,
 * favorite star and notification switches, and lists members through GroupSessionInfoAdapter.
 * Member and admin picks go to PRAddContactActivity through onAddMember and come back in
 * onActivityResult, which rewrites the session's parties or admins in place. newMembers and
 * newAdmins record that a pick happened, while oldMembers and oldAdmins hold the starting values
 * that Back restores. Save runs updateSession on the thread pool, which sends the member, avatar,
 * admin or name requests and closes with RESULT_OK. A receiver is registered in onResume and
 * removed in onPause, and it reloads the list on session events.
 */
package smile.ringotel.it.fragments.fragment_sessions.ringophone.groupsessions.editgroup;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import smile.android.api.client.Constants;
import smile.android.api.client.IntentConstants;
import smile.android.api.client.SendRequest;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.MyParsel;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.recylcerview.MyLinearLayoutManager;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.android.api.util.threadpool.profiles.ProfileImageView;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.BaseActivity;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.addcontact.PRAddContactActivity;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.groupsessions.GroupSessionInfoAdapter;
import smile.ringotel.it.sessions.groupsessions.groupsessions.OnAddContactListener;


/**
 * Of the OnAddContactListener callbacks, only onAddMember has a body; the two onAddContact
 * overloads do nothing.
 */
public class PRGroupSessionInfoActivity extends BaseActivity implements View.OnClickListener,
        OnAddContactListener {

    private SessionInfo sessionInfo;
    /**
     * Ids from the last member pick. A non-empty list tells Back that members were edited and must
     * be restored.
     */
    private List<String> newMembers = new ArrayList<>();
    /**
     * After an admin pick this field is replaced by the returned list, the same object handed to
     * sessionInfo.setAdmins. When it is non-empty, updateSession sends an update and Back restores
     * oldAdmins.
     */
    private List<String> newAdmins = new ArrayList<>();
    /**
     * Filled with addAll, so this list is a separate snapshot of the parties. Back restores it,
     * and updateSession compares its contents against the current parties.
     */
    private List<ContactInfo> oldMembers = new ArrayList<>();
    /**
     * Assigned straight from sessionInfo.getAdmins() in onCreate, not filled with addAll as
     * oldMembers is.
     */
    private List<String> oldAdmins = new ArrayList<>();

    /**
     * Request codes that onActivityResult uses to tell the contact picker's result from the image
     * chooser's.
     */
    private final int ADD_CONTACT_ACTIVITY = 46001;
    private final int FILE_SELECT_CODE = 46002;

    private EventBroadcastReceiver eventBroadcastReceiver;
    private GroupSessionInfoAdapter sessionsRecyclerViewAdapter;
    private RecyclerView recyclerView;
    private ProfileImageView ivProfileAvatar;
    private AlertDialog menuAlertDialog;
    private Handler mHandler = new Handler();
    private String oldName;
    private FloatingActionButton fabAvatar;

    private boolean isPublicChannel;
    private boolean isFavorite;
    Handler handler = new Handler();

    private SimpleDateFormat S1FMT = new SimpleDateFormat("HH:mm");
    private SimpleDateFormat S2FMT = new SimpleDateFormat("dd.MM HH:mm");
    private SimpleDateFormat S3FMT = new SimpleDateFormat("dd");


    @Override
    public void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        setContentView(R.layout.rp_group_session_scrolling_activity);

        Intent intent = getIntent();
        String sessionId = intent.getStringExtra("sessionId");

        // Looks up a live session by the "sessionId" extra. When none exists, the object last
        // stored with ClientSingleton's parcel is used, cast to SessionInfo.
        sessionInfo = ClientSingleton.getClassSingleton().getExistSession(sessionId);

        if(sessionInfo == null)
            sessionInfo = (SessionInfo) ClientSingleton.getClassSingleton().getObjectParsel();

        isPublicChannel = sessionInfo.isPublic();

        ImageCache imageCache = MobileApplication.getInstance().getImageCache();

        findViewById(R.id.tvSave).setOnClickListener(this);

        MyImageView ivBack = (MyImageView) findViewById(R.id.ivHome);
        ivBack.setImageBitmap(imageCache.getSvgBitmap(R.raw.ic_nav_back));
        ivBack.setOnClickListener(this);

        ivProfileAvatar = (ProfileImageView) findViewById(R.id.ivAvatar);

        ivProfileAvatar.setSessionInfo(sessionInfo);

        // The avatar opens the image chooser only when the session status is 3 or 1.
        if(sessionInfo.getStatus() == 3 ||
                sessionInfo.getStatus() == 1)
            ivProfileAvatar.setOnClickListener(this);


        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        findViewById(R.id.group_members_info).setVisibility(View.VISIBLE);

        recyclerView = (RecyclerView)findViewById(R.id.group_member_info);

        MyLinearLayoutManager LinearLayoutManager = new MyLinearLayoutManager(recyclerView);

        LinearLayoutManager.setAutoMeasureEnabled(false);

        LinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        LinearLayoutManager.setOverScrollMode(View.OVER_SCROLL_ALWAYS);

        recyclerView.setLayoutManager(LinearLayoutManager);

        sessionsRecyclerViewAdapter = new GroupSessionInfoAdapter(this);

        recyclerView.setAdapter(sessionsRecyclerViewAdapter);


        // The name field stays editable only for status 3. For any other status it is disabled
        // after its cursor colour is set to white.
        if (sessionInfo.getStatus() != 3) {

            int white = ContextCompat.getColor(this, R.color.white);
            ClientSingleton.getClassSingleton()
                    .setCursorColor((EditText) findViewById(R.id.etGroupName), white);

            findViewById(R.id.etGroupName).setEnabled(false);

        }


        findViewById(R.id.tvState).setVisibility(View.VISIBLE);

        // Snapshot of the displayed name. updateSession compares it with the field to decide
        // whether to call setName and send a name-only update.
        oldName = sessionInfo.toString();

        ((EditText) findViewById(R.id.etGroupName)).setText(sessionInfo.toString());

        try{

            // Builds label8, then label9 only for status 3, then the creation date. For other
            // statuses the empty middle part leaves two spaces between label8 and the date.
            String info = getString(R.string.group_label8) + " "
                    + ((sessionInfo.getStatus() == 3) ?
                    getString(R.string.group_label9) : "") + " " + getDateWMonthString(sessionInfo.getCreated());
            ((TextView) findViewById(R.id.tvState)).setText(info);

        }catch (Exception e){
            MobileApplication.errorToLog(e);
        }

        // Colours the status bar on Lollipop and later. Any failure is only logged, so the screen
        // still opens.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {

                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(ContextCompat.getColor(this, MainActivity.statusBarColor));

            }catch (Exception e){
                MobileApplication.errorToLog(e);
            }
        }

        // Both snapshots are taken before any pick can change the session, so Back can put the
        // starting admins and parties back.
        oldAdmins = sessionInfo.getAdmins();
        oldMembers.addAll(sessionInfo.getParties());

        MyImageView ivFavorite = (MyImageView) findViewById(R.id.ivFavorite);
        ivFavorite.setOnClickListener(this);

        // A missing "isFavorite" property counts as false. A present one is cast to boolean, so it
        // must hold a Boolean.
        isFavorite = sessionInfo.getProperty("isFavorite") != null &&
                (boolean) sessionInfo.getProperty("isFavorite");

        ivFavorite.setImageBitmap(imageCache.getSvgBitmap(isFavorite ? R.raw.star_send : R.raw.mess_menu_star));

        ((TextView) findViewById(R.id.tvTitle)).setText((!isPublicChannel) ?
                R.string.group_settings : R.string.public_title);

        findViewById(R.id.llDescription).setVisibility( isPublicChannel ? View.VISIBLE : View.GONE);


        Log.e(getClass().getSimpleName(), "sessionInfo=" + sessionInfo +
                " sessionInfo.getSessionId()=" + sessionInfo.getSessionId() +
                " status=" + sessionInfo.getStatus()+
                " isPublicChannel=" + isPublicChannel +
                " sessionInfo.getProperty(Constants.IS_FAVORITE)=" + sessionInfo.getProperty("isFavorite") +
                "\nsessionInfo.isNotificationEnabled()=" + sessionInfo.isNotificationEnabled() +
                "\nsessionInfo.getAdmins()=" + sessionInfo.getAdmins() +
                "\n sessionInfo.getDialogType()=" + sessionInfo.getDialogType());



        // The description is shown only for public channels and can be edited only when the status
        // is 3.
        if(isPublicChannel) {

            ((EditText) findViewById(R.id.etDescription)).setText(sessionInfo.getDescription());

            findViewById(R.id.etDescription).setEnabled(sessionInfo.getStatus() == 3);
            int white = ContextCompat.getColor(this, R.color.white);
            ClientSingleton.getClassSingleton()
                    .setCursorColor((EditText) findViewById(R.id.etDescription), white);

            findViewById(R.id.etDescription).clearFocus();

        }

        findViewById(R.id.llSwLabel2).setVisibility(View.GONE);

        // The first switch row shows only for a public channel whose status is not 3. The second
        // row is always hidden just above.
        findViewById(R.id.llSwLabel1).setVisibility((!sessionInfo.isPublic() ||
                sessionInfo.getStatus() == 3) ? View.GONE : View.VISIBLE);


        // For a public channel the switch mirrors isNotificationEnabled. Otherwise it is on only
        // when "nodisturb" exists, is false, and the status is not 5. For example, a private group
        // with no "nodisturb" property starts unchecked.
        boolean checked = true;
        if(isPublicChannel)
            checked = sessionInfo.isNotificationEnabled();
        else
            checked = sessionInfo.getProperty("nodisturb") != null &&
                    !(boolean) sessionInfo.getProperty("nodisturb") &&
                    sessionInfo.getStatus() != 5;

        SwitchCompat sw = (SwitchCompat) findViewById(R.id.swLabel1);

        // This tests the switch view's own visibility, not the visibility of the row that holds
        // it.
        if(sw.getVisibility() == View.VISIBLE) {

            sw.setChecked(checked);

            // Checked means notifications are on, so the property is sent inverted ("nodisturb" =
            // !checked) from the thread pool. A failure is only printed, and the switch stays in
            // its new position.
            sw.setOnCheckedChangeListener((b, c) -> {

                ThreadPoolManager.getInstance().execute(() -> {

                    try {

                        ClientSingleton.getClassSingleton().getClientConnector().setSessionProperty(sessionInfo, "nodisturb", !c);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            });
        }


        sw = (SwitchCompat) findViewById(R.id.swLabel2);

        if(sw.getVisibility() == View.VISIBLE) {

            sw.setChecked(sessionInfo.getProperty("nodisturb") != null &&
                    (boolean) sessionInfo.getProperty("nodisturb"));

            // This switch passes its checked state straight through as the no-disturb flag,
            // without the inversion used by swLabel1.
            sw.setOnCheckedChangeListener((b, c) -> {
                MobileApplication.getInstance().noDisturb(sessionInfo, c);
            });

        }


    }



    public boolean isPublicChannel(){
        return isPublicChannel;
    }

    @Override
    public void onResume() {

        super.onResume();

        // A fresh receiver is made on each resume, pairing with the unregister in onPause. It
        // listens for three actions but acts only on SESSIONS_EVENT.
        eventBroadcastReceiver = new EventBroadcastReceiver();

        IntentFilter intFilt = new IntentFilter(IntentConstants.SESSIONS_EVENT);

        intFilt.addAction(Constants.IMAGE_LOAD);

        intFilt.addAction(IntentConstants.CONTACT_IMAGE_CHANGED);

        registerReceiver(eventBroadcastReceiver, intFilt);

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the child-activity reference kept by MobileApplication when this screen is
        // destroyed.
        MobileApplication.setChildActivity(null);
    }

    @Override
    public void onBackPressed() {
        // System Back takes the same path as the toolbar back icon, so the restore logic runs for
        // both.
        onClick(findViewById(R.id.ivHome));
    }

    @Override
    public void onClick(View view){
        switch(view.getId()){
            case R.id.ivHome:

                // Puts the snapshots back when admins or members were picked, or when the party
                // list is empty. For example, picking admins and then pressing Back returns both
                // oldAdmins and oldMembers to the session. With no picks and a non-empty party
                // list, the session is left as it is.
                if(!newAdmins.isEmpty() || !newMembers.isEmpty() || sessionInfo.getParties().isEmpty()){
                    sessionInfo.setAdmins(oldAdmins);
                    sessionInfo.setParties(oldMembers);
                }

                closeActivity(RESULT_CANCELED);
                break;

            case R.id.tvSave:

                try {

                    // updateSession only queues work on the pool, so this catch covers scheduling
                    // only. Failures inside the task are not seen here.
                    updateSession();

                } catch (Exception e) {

                    e.printStackTrace();

                }

                break;

            case R.id.ivAvatar:

                showFileChooser(view);

                break;

            case R.id.ivFavorite:

                MyImageView ivFavorite = (MyImageView) findViewById(R.id.ivFavorite);

                // Flips the local flag and icon at once, then stores the property off the UI
                // thread. The task reads the field when it runs.
                isFavorite = !isFavorite;

                ivFavorite.setImageBitmap(MobileApplication.getInstance()
                        .getImageCache().getSvgBitmap(isFavorite ? R.raw.star_send : R.raw.mess_menu_star));

                ThreadPoolManager.getInstance().execute(() -> {
                    try {

                        ClientSingleton.getClassSingleton().getClientConnector().setSessionProperty(sessionInfo, "isFavorite", isFavorite);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                break;
        }
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        MobileApplication.toLog(this.toString(), "AddContactActivity requestCode=" + requestCode +
                " resultCode=" + resultCode + " data=" + data);

        switch (requestCode){

            case FILE_SELECT_CODE:

                if(resultCode == RESULT_OK) {

                    // The picked image URI goes to the avatar view. updateSession later uploads
                    // whatever getAvatarFile returns for it.
                    Uri uri = data.getData();

                    try {

                        ivProfileAvatar.setUri(uri);

                    } catch (Exception e) {
                        MobileApplication.errorToLog(e);
                    }
                }
                break;


            case ADD_CONTACT_ACTIVITY:

                if(resultCode == RESULT_OK) {

                    // A missing result intent returns before the super call at the end of this
                    // method.
                    if (data == null)
                        return;

                    boolean admins = data.getBooleanExtra("admins", false);
                    // In both modes the picked ids arrive in the "parties" parcel. The "admins"
                    // flag decides whether they are read as members or as admins.
                    MyParsel myParcel = (MyParsel) data.getSerializableExtra("parties");
                    List<String> list = myParcel.getList();

                   // An empty member pick on a private group is ignored entirely. On a public
                   // channel it continues to the clearing branch below.
                   if (list.isEmpty() && !isPublicChannel)
                       return;

                    MobileApplication.toLog(this.toString(), "loadItems admins=" + admins + " list=" + list);

                    if (!admins) {
                        // Rebuilds the party list in three passes. First the contacts for the
                        // picked ids, then the session admins not among the picked ids, then the
                        // current parties for which isMemberOfList is false. For example, with
                        // picks [a, b] and admins [a, c], the list gets a, b, then c, then any
                        // such party.
                        if (list.size() > 0) {

                            newMembers.clear();
                            newMembers.addAll(list);

                            List<String> sessionAdmins = sessionInfo.getAdmins();
                            List<ContactInfo> checked = new ArrayList<>();
                            String id;

                            for(int i = 0; i < newMembers.size(); i++) {

                                id = newMembers.get(i);

                                try {

                                    // If looking up a picked id throws, the error is logged and
                                    // that id is left out of the new party list.
                                    checked.add(ClientSingleton.getClassSingleton().getClientConnector().getContact(id));

                                } catch (Exception e) {
                                    MobileApplication.errorToLog(e);
                                }
                            }


                            MobileApplication.toLog(this.toString(), "loadItems newMembers checked=" + checked);

                            for(int i = 0; i < sessionAdmins.size(); i++) {

                                id = sessionAdmins.get(i);

                                try {

                                    ContactInfo contact = ClientSingleton.getClassSingleton().getClientConnector()
                                            .getContact(id);

                                    // Admins are matched against picked ids through getUserID, so
                                    // an admin who was also picked is not added a second time
                                    // here.
                                    if (!newMembers.contains(ClientSingleton.getClassSingleton().getUserID(contact)))
                                        checked.add(contact);

                                } catch (Exception e) {
                                    MobileApplication.errorToLog(e);
                                }
                            }


                            MobileApplication.toLog(this.toString(), "loadItems newMembers checked=" + checked);

                            List<ContactInfo> currentParties = sessionInfo.getParties();

                            ClientSingleton clientSingleton = ClientSingleton.getClassSingleton();

                            for(ContactInfo contactInfo: currentParties){

                                if(clientSingleton.isMemberOfList(contactInfo))
                                    continue;

                                checked.add(contactInfo);

                            }

                            MobileApplication.toLog(this.toString(), "loadItems checked=" + checked);

                            sessionInfo.setParties(checked);

                        }else{

                            if (!isPublicChannel)
                                showAlert();
                            else {
                                // For a public channel, an empty pick clears both the stored ids
                                // and the session's parties and admins.
                                newMembers.clear();
                                newAdmins.clear();
                                sessionInfo.setParties(new ArrayList<>());
                                sessionInfo.setAdmins(newAdmins);
                            }
                        }

                    } else {
                        // The current user's id is appended to the admin pick, and that same list
                        // becomes both newAdmins and the session's admins.
                        list.add(ClientSingleton.getClassSingleton().getClientConnector().getUserId());
                        newAdmins = list;
                        sessionInfo.setAdmins(list);
                    }

                    MobileApplication.toLog(this.toString(), "loadItems admins=" + sessionInfo.getAdmins()
                            + " parties=" + sessionInfo.getParties());

                    // The adapter re-reads the session through getItems and getAdmins, so the
                    // edits above show right away.
                    sessionsRecyclerViewAdapter.loadItems();
                }
                break;

            default:

                break;

        }

        // Reached for every request code unless one of the early returns above fired first.
        super.onActivityResult(requestCode, resultCode, data);
    }



    private void showFileChooser(View view) {

        // Asks for any openable image through a system chooser. The result comes back under
        // FILE_SELECT_CODE.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

        intent.setType("image/*");

        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {

            startActivityForResult(Intent.createChooser(intent, getString(R.string.chat_image_title)), FILE_SELECT_CODE);

        } catch (ActivityNotFoundException ex) {
            // With no app able to pick content, a Snackbar is shown instead of letting the
            // exception escape.
            Snackbar.make(view, "\"Please install a File Manager.\"", Snackbar.LENGTH_LONG)
                    .setAction(getString(R.string.error_warning), null).show();
        }
    }



    private void showAlert() {


        // A warning dialog with one positive button whose handler is empty, so tapping it only
        // closes the dialog.
        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(getString(R.string.alert_dialog_title1))
                .setMessage(getString(R.string.group_warning))
                .setPositiveButton(getString(R.string.start_help_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).
                        create();


        // Button styling is applied in onShow because an AlertDialog's buttons are created only
        // when the dialog is shown.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                Button btn = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );

                int dx = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);

                params.setMargins(dx, 0, dx, 0);

                btn.setLayoutParams(params);

                btn.setTextColor(ContextCompat.getColor(PRGroupSessionInfoActivity.this, R.color.item_title));

            }
        });

        // показываем AlertDialog
        alertDialog.show();
    }



    /**
     * These getters read straight through to sessionInfo, so they reflect any parties or admins
     * set in onActivityResult.
     */
    public int getSessionStatus(){
        return sessionInfo.getStatus();
    }

    public List<ContactInfo> getItems(){
        return sessionInfo.getParties();
    }

    public List<String> getAdmins(){
        return sessionInfo.getAdmins();
    }

    public void getPublicMembers(){

        // Fetches public channel members on the pool. A non-empty result is handed to the adapter
        // from that thread, and an empty one leaves the list unchanged.
        ThreadPoolManager.getInstance().execute(() -> {
            try {

                List<ContactInfo> list = ClientSingleton.getClassSingleton()
                        .getClientConnector().getPublicMembers(sessionInfo);

                Log.e(getClass().getSimpleName(), "getPublicMembers list=" + list);

                if(!list.isEmpty())
                    sessionsRecyclerViewAdapter.updateList(list);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
    }


    @Override
    public void onAddContact(Object messageInfo){

    }


    @Override
    public void onAddContact(int state, boolean isContact){

    }


    @Override
    public void onAddMember(boolean isAdmin){

        try{

            // Sends the picker the mode, the session id, the current admin ids and each party's
            // user id as MyParsel extras. The answer returns under ADD_CONTACT_ACTIVITY.
            Intent intent = new Intent(this, PRAddContactActivity.class);

            intent.putExtra("mode", isAdmin);

            intent.putExtra("sessionId", sessionInfo.getSessionId());

            MyParsel myParcel = new MyParsel();

            for(String parcel: sessionInfo.getAdmins())
                myParcel.addObject(parcel);

            intent.putExtra("admins", myParcel);

            MyParsel parties = new MyParsel();

            for(ContactInfo parcel: sessionInfo.getParties()){

                String userId = ClientSingleton.getClassSingleton().getUserID(parcel);

                parties.addObject(userId);
            }

            intent.putExtra("parties", parties);

            startActivityForResult(intent, ADD_CONTACT_ACTIVITY);

        }catch (Exception e){
            // If building or starting the picker intent throws, the error is logged and no picker
            // opens.
            MobileApplication.errorToLog(e);
        }
    }




    private void updateSession(){

        ThreadPoolManager.getInstance().execute(() -> {

            EditText etGroupName = ((EditText) findViewById(R.id.etGroupName));

            String name = etGroupName.getText().toString();

            // An empty name shows a warning and returns without closing, so the user stays on the
            // screen.
            if(name.length() == 0){
                ClientSingleton.showAlert(this,
                        getString(R.string.group_warning1),
                        getString(R.string.error_warning));
                return;
            }

            if(!oldName.equals(name))
                sessionInfo.setName(name);

            // Member changes are detected by comparing the member sets. Public channels never
            // send one here.
            if (!isPublicChannel && !new HashSet<>(oldMembers).equals(new HashSet<>(sessionInfo.getParties()))) {

                SendRequest.updateSession(this, sessionInfo,
                        0, new HashSet<>(sessionInfo.getParties()), false);

            }

            // Stays true only when the avatar branch runs without error or the admin branch sends
            // its update. Either of those requests already carries the new name.
            boolean avatarChanged = true;

            File avatar = ivProfileAvatar.getAvatarFile();

            // The avatar is uploaded first, then the session update is sent with the last flag
            // true. A SESSIONS_EVENT broadcast with event 3 and the session id lets listeners
            // reload.
            if(avatar != null && avatar.exists()) {

                try {

                    ClientSingleton.getClassSingleton().getClientConnector().setAvatar(sessionInfo, avatar);

                    SendRequest.updateSession(this, sessionInfo, -1, new HashSet<>(), true);

                    Intent i = new Intent(IntentConstants.SESSIONS_EVENT);
                    i.putExtra("event", 3);
                    i.putExtra("sessionId", sessionInfo.getSessionId());

                    sendBroadcast(i);

                }catch (Exception e){
                    e.printStackTrace();
                    avatarChanged = false;
                }

            }else if (!newAdmins.isEmpty()){
               SendRequest.updateSession(this, sessionInfo,
                        -1, new HashSet<>(), false);
            }else
                avatarChanged = false;

            // A name-only update is sent only when no request went out above. For example, a
            // renamed group with picked admins sends one request from the admin branch and none
            // here. A rename whose avatar upload throws is sent here.
            if(!avatarChanged && !oldName.equals(name)) {
                SendRequest.updateSession(this, sessionInfo,
                        -1, new HashSet<>(), false);
            }

            // Closes with RESULT_OK whether or not the requests above succeeded.
            closeActivity(RESULT_OK);
        });
    }



    public String getDateWMonthString(long timelong) {

        Date date = new Date(timelong);

        // The full month name is cut to its first three characters, and shorter names are kept
        // whole. Example output is "05 Mar <group_label10> 14:30", using the default locale.
        SimpleDateFormat FMT = new SimpleDateFormat("MMMM");

        String s = FMT.format(date);

        return S3FMT.format(date) + " " + s.substring(0, Math.min(3, s.length()))
                + " " + getString(R.string.group_label10) + " "
                + S1FMT.format(date);

    }


    public RecyclerView getRecyclerView(){
        return recyclerView;
    }


    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver is active only while the screen
        // is in the foreground.
        unregisterReceiver(eventBroadcastReceiver);
    }

    class EventBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Only SESSIONS_EVENT reloads the list. IMAGE_LOAD and CONTACT_IMAGE_CHANGED arrive
            // but are ignored.
            if (IntentConstants.SESSIONS_EVENT.equals(action)) {
                sessionsRecyclerViewAdapter.loadItems();
            }

        }
    }


    public void makeMenuDialog(ContactInfo contact){

        View dialogLayout = getLayoutInflater().inflate(R.layout.menu_avatar, (ViewGroup) findViewById(R.id.llMenuGroup));

        ((TextView) dialogLayout.findViewById(R.id.tvMenuTitle)).setText(contact.toString());

        // Each menu item only closes the dialog. Block uses hide instead of dismiss.
        dialogLayout.findViewById(R.id.tvMenuAdmin).setOnClickListener(view -> {

            if(menuAlertDialog != null || menuAlertDialog.isShowing())
                menuAlertDialog.dismiss();

        });

        dialogLayout.findViewById(R.id.tvMenuRemove).setOnClickListener(view -> {

            mHandler.postDelayed(() -> {



            }, 100);


            if(menuAlertDialog != null || menuAlertDialog.isShowing())
                menuAlertDialog.dismiss();

        });

        dialogLayout.findViewById(R.id.tvMenuBlock).setOnClickListener(view -> {

            if(menuAlertDialog != null || menuAlertDialog.isShowing())
                menuAlertDialog.hide();

        });

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);

        dialogBuilder.setView(dialogLayout);

        dialogBuilder.setNegativeButton(getString(R.string.close), (dialogInterface, i) -> {

            if(menuAlertDialog != null || menuAlertDialog.isShowing())
                menuAlertDialog.dismiss();

        });

        // Each call replaces the stored dialog, which the item handlers above use to close it.
        menuAlertDialog = dialogBuilder.create();

        menuAlertDialog.show();

    }

    private void closeActivity(int resultCode) {

        // Hides the keyboard for whichever view has focus before the screen closes.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        (new Handler(getMainLooper())).postDelayed(() -> {
            // setResult and finish run 50 ms later on the main looper, so updateSession can call
            // closeActivity from a pool thread.
            setResult(resultCode);
            finish();

        }, 50);
    }

}
