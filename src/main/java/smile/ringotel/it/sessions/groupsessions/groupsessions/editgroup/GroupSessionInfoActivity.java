/*
 * Shows and edits one group or public session: its name, description, avatar, favourite star,
 * do-not-disturb switch and member and admin list. onCreate finds the SessionInfo by the intent's
 * session ID, falling back to the parcel object held by ClientSingleton. It then fills the views
 * and snapshots the name, admins and parties. The contact picker and the image chooser report back
 * through onActivityResult, which rewrites the session's parties or admins in place and reloads
 * the GroupSessionInfoAdapter; the adapter can read them back through getItems, getAdmins and
 * getSessionStatus. Save runs updateSession on the thread pool and sends only what changed, while
 * Back restores the snapshots.
 */
package smile.ringotel.it.sessions.groupsessions.groupsessions.editgroup;

import android.app.Activity;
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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
import smile.ringotel.it.sessions.groupsessions.AddContactToSession;
import smile.ringotel.it.sessions.groupsessions.groupsessions.GroupSessionInfoAdapter;
import smile.ringotel.it.sessions.groupsessions.groupsessions.OnAddContactListener;

/**
 * Implements OnAddContactListener so that add actions reach onAddMember; the two onAddContact
 * callbacks do nothing here.
 */
public class GroupSessionInfoActivity extends BaseActivity implements View.OnClickListener,
        OnAddContactListener {

    private SessionInfo sessionInfo;
    /**
     * Replaced by the picker's member list. A non-empty list tells Back that there are unsaved
     * member edits.
     */
    private List<String> newMembers = new ArrayList<>();
    /**
     * Replaced by the picker's admin list. A non-empty list makes updateSession send an update
     * even when the name is unchanged.
     */
    private List<String> newAdmins = new ArrayList<>();
    /**
     * Snapshots taken in onCreate that Back restores and that the member check in updateSession
     * compares against.
     */
    private List<ContactInfo> oldMembers = new ArrayList<>();
    private List<String> oldAdmins = new ArrayList<>();

    /**
     * Request codes that let onActivityResult tell the picker's result from the image chooser's.
     */
    private final int ADD_CONTACT_ACTIVITY = 46001;
    private final int FILE_SELECT_CODE = 46002;
    private RecyclerView recyclerView;
    private GroupSessionInfoAdapter sessionsRecyclerViewAdapter;
    private EventBroadcastReceiver eventBroadcastReceiver;
    /**
     * Created while the activity is constructed, so it posts to the main looper; updateSession
     * uses it to finish the activity from a pool thread.
     */
    private Handler mHandler = new Handler();
    private FloatingActionButton fabAvatar;
    private ProfileImageView ivProfileAvatar;
    /**
     * Mirrors the session's "isFavorite" property. A tap flips it and the icon before the value is
     * sent.
     */
    private boolean isFavorite;
    private boolean isPublicChannel;
    /**
     * The name when the screen opened. updateSession compares against it to decide whether to
     * rename and whether a plain update is still needed.
     */
    private String oldName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.group_session_activity);

        // A session missing from ClientSingleton's live sessions is taken from its shared parcel
        // object instead.
        final String sessionId = getIntent().getStringExtra("sessionId");
        if ((sessionInfo = ClientSingleton.getClassSingleton().getExistSession(sessionId)) == null) {
            sessionInfo = (SessionInfo) ClientSingleton.getClassSingleton().getObjectParsel();
        }

        isPublicChannel = sessionInfo.isPublic();

        ImageCache imageCache = MobileApplication.getInstance().getImageCache();

        findViewById(R.id.tvSave).setOnClickListener(this);

        MyImageView ivHome = (MyImageView) findViewById(R.id.ivHome);
        ivHome.setImageBitmap(imageCache.getSvgBitmap(R.raw.nav_back));
        ivHome.setOnClickListener(this);

        ivProfileAvatar = findViewById(R.id.ivAvatar);
        ivProfileAvatar.setSessionInfo(sessionInfo);

        // The avatar can be tapped to choose a new image only when the session status is 3 or 1.
        if (sessionInfo.getStatus() == 3
                || sessionInfo.getStatus() == 1) {
            ivProfileAvatar.setOnClickListener(this);
        }

        // Keeps the keyboard closed on entry even though the name field is editable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        findViewById(R.id.group_members_info).setVisibility(View.VISIBLE);

        recyclerView = findViewById(R.id.group_member_info);
        // Auto-measure is off and the list scrolls vertically, with over-scroll always shown.
        MyLinearLayoutManager linearLayoutManager = new MyLinearLayoutManager(recyclerView);
        linearLayoutManager.setAutoMeasureEnabled(false);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        linearLayoutManager.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        recyclerView.setLayoutManager(linearLayoutManager);

        sessionsRecyclerViewAdapter = new GroupSessionInfoAdapter(this);
        recyclerView.setAdapter(sessionsRecyclerViewAdapter);

        findViewById(R.id.tvState).setVisibility(View.VISIBLE);

        oldName = sessionInfo.getName();
        ((EditText) findViewById(R.id.etGroupName)).setText(sessionInfo.getName());
        // The creation line is label8, then label9 only for status 3, then the formatted creation
        // date. A failure is logged so the screen still opens without it.
        try {
            String description = getString(R.string.group_label8) + " "
                    + ((sessionInfo.getStatus() == 3) ?
                    getString(R.string.group_label9) : "")
                    + " " + getDateWMonthString(sessionInfo.getCreated());
            ((TextView) findViewById(R.id.tvState)).setText(description);
        } catch (Exception e) {
            MobileApplication.errorToLog(e);
        }

        // setStatusBarColor exists only from API 21, so older devices keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(ContextCompat.getColor(this, MainActivity.statusBarColor));
            } catch (Exception e) {
                MobileApplication.errorToLog(e);
            }
        }
        // Snapshots for Back and for updateSession's member check. oldMembers gets its own list
        // through addAll, so later setParties calls don't change it.
        oldAdmins = sessionInfo.getAdmins();
        oldMembers.addAll(sessionInfo.getParties());

        MyImageView ivFavorite = (MyImageView) findViewById(R.id.ivFavorite);
        ivFavorite.setOnClickListener(this);
        // A missing property counts as not favourite; a present one is cast to boolean.
        isFavorite = sessionInfo.getProperty("isFavorite") != null
                && (boolean) sessionInfo.getProperty("isFavorite");
        ivFavorite.setImageBitmap(imageCache.getSvgBitmap(isFavorite ? R.raw.star_send
                : R.raw.mess_menu_star));

        ((TextView) findViewById(R.id.tvTitle)).setText((!isPublicChannel ? R.string.group_settings
                : R.string.public_title));

        // The description row and its text are used only for public channels.
        findViewById(R.id.llDescription).setVisibility(isPublicChannel ? View.VISIBLE : View.GONE);
        Log.e(getClass().getSimpleName(), "sessionInfo=" + sessionInfo + " status="
                + sessionInfo.getStatus() + " isPublicChannel=" +  isPublicChannel
                + " sessionInfo.getProperty(Constants.IS_FAVORITE)="
                + sessionInfo.getProperty("isFavorite"));
        if (isPublicChannel) {
            ((EditText) findViewById(R.id.etDescription)).setText(sessionInfo.getDescription());
        }

        findViewById(R.id.llSwLabel2).setVisibility(View.GONE);
        findViewById(R.id.llSwLabel1).setVisibility(sessionInfo.isPublic() ? View.VISIBLE : View.GONE);

        // True only when "nodisturb" exists, is false and the status is not 5. The switch
        // therefore shows "notifications on", and its listener stores the inverse. For example,
        // property false shows the switch checked, and unchecking it sends nodisturb=true.
        boolean bNoDisturb = (sessionInfo.getProperty("nodisturb") != null
                && !(boolean) sessionInfo.getProperty("nodisturb")
                && sessionInfo.getStatus() != 5);

        SwitchCompat aSwitcher = (SwitchCompat) findViewById(R.id.swLabel1);

        if (aSwitcher.getVisibility() == View.VISIBLE) {
            aSwitcher.setChecked(bNoDisturb);
            // The property is written on a pool thread. A failure is only printed, so the switch
            // keeps its new position.
            aSwitcher.setOnCheckedChangeListener((buttonView, isChecked) ->
                    ThreadPoolManager.getInstance().execute(() -> {
                        try {
                            ClientSingleton.getClassSingleton().getClientConnector()
                                    .setSessionProperty(sessionInfo, "nodisturb", !isChecked);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }));
        }

        aSwitcher = (SwitchCompat) findViewById(R.id.swLabel2);
        if (aSwitcher.getVisibility() == View.VISIBLE) {
            // Unlike the first switch, this one is checked when "nodisturb" exists and is true,
            // and its listener passes isChecked through unchanged.
            bNoDisturb = !(sessionInfo.getProperty("nodisturb") == null
                    || !(Boolean) sessionInfo.getProperty("nodisturb"));

            aSwitcher.setChecked(bNoDisturb);
            aSwitcher.setOnCheckedChangeListener((buttonView, isChecked) ->
                    MobileApplication.getInstance().noDisturb(sessionInfo, isChecked));
        }
    }

    /**
     * Lets onActivityResult accept an empty member selection for public channels only.
     */
    public boolean isPublicChannel() {
        return isPublicChannel;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new receiver is registered on each resume and unregistered in onPause, so events are
        // only handled while the screen is in front.
        eventBroadcastReceiver = new EventBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter(IntentConstants.SESSIONS_EVENT);
        intentFilter.addAction(Constants.IMAGE_LOAD);
        intentFilter.addAction(IntentConstants.CONTACT_IMAGE_CHANGED);

        registerReceiver(eventBroadcastReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        MobileApplication.setChildActivity(null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivAvatar:
                showFileChooser(v);
                break;

            case R.id.ivFavorite:

                MyImageView ivFavorite = (MyImageView) findViewById(R.id.ivFavorite);
                // The flag and icon change at once, before the server call. A failed call is only
                // printed, so the star can differ from the stored property.
                isFavorite = !isFavorite;
                ivFavorite.setImageBitmap(MobileApplication.getInstance().getImageCache()
                        .getSvgBitmap(isFavorite ? R.raw.star_send : R.raw.mess_menu_star));
                ThreadPoolManager.getInstance().execute(() -> {
                    try {
                        ClientSingleton.getClassSingleton().getClientConnector()
                                .setSessionProperty(sessionInfo, "isFavorite", isFavorite);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                break;

            case R.id.tvSave:

                try {
                    // Returns right away, because updateSession does its work on the thread pool.
                    updateSession();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case R.id.ivHome:

                // Back always reports cancel. If the picker changed members or admins, or the
                // party list became empty, the snapshots are put back so the shared SessionInfo
                // keeps no unsaved edits. For example, picking two members and then pressing Back
                // resets the parties to oldMembers.
                setResult(Activity.RESULT_CANCELED);
                if(!newAdmins.isEmpty() || !newMembers.isEmpty() || sessionInfo.getParties().isEmpty()) {
                    sessionInfo.setAdmins(oldAdmins);
                    sessionInfo.setParties(oldMembers);
                }
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        MobileApplication.toLog(toString(),"AddContactActivity requestCode="
                +requestCode+" resultCode="+resultCode+" data="+data);
        switch (requestCode) {

            case ADD_CONTACT_ACTIVITY : {
                if (resultCode == Activity.RESULT_OK) {

                    // A missing result returns here, before super.onActivityResult is reached.
                    if (data == null) {
                        return;
                    }
                    // The "admins" extra says whether the picker returned the admin list or the
                    // member list.
                    boolean admins = data.getBooleanExtra("admins", false);
                    MyParsel parties = (MyParsel) data.getSerializableExtra("parties");

                    List<String> list = parties.getList();

                    // An empty selection is dropped silently for non-public sessions. For public
                    // channels it goes on and clears the lists below.
                    if (list.isEmpty() && !isPublicChannel()) {
                        return;
                    }

                    MobileApplication.toLog(toString(),"loadItems admins="+admins+" list="+list);

                    // The new party list is built in three steps. First come the chosen members,
                    // then old admins that are not among them, then current parties that fail
                    // isMemberOfList. For example, choosing [A, B] with admin C gives A, B and C,
                    // plus any such parties.
                    if (!admins) {
                        if (list.size() > 0) {
                            newMembers.clear();
                            newMembers.addAll(list);
                            // This local oldAdmins is read from the live session and hides the
                            // field snapshot of the same name.
                            List<String> oldAdmins = sessionInfo.getAdmins();
                            List<ContactInfo> checked = new ArrayList<>();

                            for (int i = 0; i < newMembers.size(); i++) {
                                String indentityMember = newMembers.get(i);
                                try {
                                    // A contact that cannot be looked up is logged and left out of
                                    // the new list.
                                    checked.add(ClientSingleton.getClassSingleton().getClientConnector()
                                            .getContact(indentityMember));
                                } catch (Exception e) {
                                    MobileApplication.errorToLog(e);
                                }
                            }

                            MobileApplication.toLog(toString(),"loadItems newMembers checked="+checked);

                            for (int i = 0; i < oldAdmins.size(); i++) {
                                String indentity = oldAdmins.get(i);
                                try {
                                    ContactInfo contactInfo = ClientSingleton.getClassSingleton()
                                            .getClientConnector().getContact(indentity);
                                    // Matching is by the user ID that ClientSingleton derives from
                                    // the contact, because newMembers holds IDs and not
                                    // ContactInfo objects.
                                    if (!newMembers.contains(ClientSingleton.getClassSingleton()
                                            .getUserID(contactInfo))) {
                                        checked.add(contactInfo);
                                    }
                                } catch (Exception e) {
                                    MobileApplication.errorToLog(e);
                                }
                            }

                            MobileApplication.toLog(toString(),"loadItems newMembers checked="+checked);

                            for (ContactInfo contactInfo : sessionInfo.getParties()) {
                                if (!ClientSingleton.getClassSingleton().isMemberOfList(contactInfo)) {
                                    checked.add(contactInfo);
                                }
                            }

                            MobileApplication.toLog(toString(),"loadItems checked="+checked);

                            sessionInfo.setParties(checked);
                        } else if (isPublicChannel()) {
                            newMembers.clear();
                            newAdmins.clear();
                            sessionInfo.setParties(new ArrayList<>());
                            sessionInfo.setAdmins(newAdmins);
                        } else {
                            showAlert();
                        }
                    } else {
                        // The connector's own user ID is appended before storing. For example,
                        // choosing [A] stores admins [A, own ID].
                        list.add(ClientSingleton.getClassSingleton().getClientConnector().getUserId());
                        newAdmins = list;
                        sessionInfo.setAdmins(list);
                    }
                    MobileApplication.toLog(toString(),"loadItems admins="+sessionInfo.getAdmins()+" parties="
                            +sessionInfo.getParties());

                    // The adapter reloads from the session, which the lines above have just
                    // changed.
                    sessionsRecyclerViewAdapter.loadItems();
                }
            } break;

            // Only the chosen image's URI is passed to the avatar view here. The upload happens on
            // save, through getAvatarFile.
            case FILE_SELECT_CODE : {
                if (resultCode == RESULT_OK) {
                    // Get the Uri of the selected file
                    Uri uri = data.getData();
                    try {
                        ivProfileAvatar.setUri(uri);
                    } catch (Exception e) {
                        MobileApplication.errorToLog(e);
                    }
                }
            } break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Asks for any openable image through a system chooser. If no app can handle it, a snackbar is
     * shown instead of throwing.
     */
    private void showFileChooser(View view) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(Intent.createChooser(intent, getString(R.string.chat_image_title)),
                    FILE_SELECT_CODE);
        } catch (ActivityNotFoundException ex) {
            Snackbar.make(view, "\"Please install a File Manager.\"", Snackbar.LENGTH_LONG)
                    .setAction(getString(R.string.error_warning), null).show();
        }
    }

    /**
     * Shows an information dialog whose only button just closes it. onShow gives a dialog button
     * margins and the item title colour.
     */
    private void showAlert() {
        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(getString(R.string.alert_dialog_title1))
                .setMessage(getString(R.string.group_warning))
                .setPositiveButton(getString(R.string.start_help_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                Button positiveText = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                int margin = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                params.setMargins(margin, 0, margin, 0);
                positiveText.setLayoutParams(params);
                positiveText.setTextColor(ContextCompat.getColor(GroupSessionInfoActivity.this, R.color.item_title));
            }
        });

        dialog.show();
    }

    /**
     * These accessors read the live session, so they reflect picker changes that are not yet
     * saved.
     */
    public int getSessionStatus() {
        return sessionInfo.getStatus();
    }

    public List<ContactInfo> getItems() {
        return sessionInfo.getParties();
    }

    public List<String> getAdmins() {
        return sessionInfo.getAdmins();
    }

    /**
     * Loads the members of a public session on a pool thread. An empty result or an exception
     * leaves the adapter's list as it is.
     */
    public void getPublicMembers() {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                List<ContactInfo> list = ClientSingleton.getClassSingleton()
                        .getClientConnector().getPublicMembers(sessionInfo);

                if (!list.isEmpty()) {
                    sessionsRecyclerViewAdapter.updateList(list);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void onAddContact(int position, boolean checked) {
    }

    @Override
    public void onAddMember(boolean admin) {

        try {
            // The picker receives the mode, the session ID, the current admin IDs and the party
            // user IDs, each list wrapped in a MyParsel; its answer comes back as
            // ADD_CONTACT_ACTIVITY.
            Intent intent = new Intent(this, AddContactToSession.class);
            intent.putExtra("mode", admin);
            intent.putExtra("sessionId", sessionInfo.getSessionId());
            MyParsel myParsel = new MyParsel();
            for (String admin1 : sessionInfo.getAdmins()) {
                myParsel.addObject(admin1);
            }
            intent.putExtra("admins", myParsel);
            myParsel = new MyParsel();
            for (ContactInfo party : sessionInfo.getParties()) {
                myParsel.addObject(ClientSingleton.getClassSingleton().getUserID(party));
            }
            intent.putExtra("parties", myParsel);
            startActivityForResult(intent, ADD_CONTACT_ACTIVITY);
        } catch (Exception e) {
            MobileApplication.errorToLog(e);
        }
    }

    /**
     * The member list's action on a row: opens the picker for admins or members, as onAddMember.
     */
    public void onListFragmentInteraction(boolean admin) {
        onAddMember(admin);
    }

    @Override
    public void onAddContact(Object object) {
    }

    /**
     * Runs on a pool thread. It reads the name field, sends at most one members update and at most
     * one further session update, then sets RESULT_OK and finishes.
     */
    private void updateSession() {
        ThreadPoolManager.getInstance().execute(() -> {
            String value = ((EditText) findViewById(R.id.etGroupName)).getText().toString();
            // An empty name shows a warning and returns. Nothing is sent and the screen stays
            // open.
            if (value.length() == 0) {
                ClientSingleton.showAlert(this, getString(R.string.group_warning1),
                        getString(R.string.error_warning));
                return;
            }

            // The name is set on the session before any update, so whichever update is sent next
            // carries it.
            if (!oldName.equals(value)) {
                sessionInfo.setName(value);
            }

            // Members are sent only when the parties differ from the snapshot taken in onCreate.
            if (!new HashSet<>(oldMembers).equals(new HashSet<>(sessionInfo.getParties()))) {
                // The members update passes 0 with the full party set; the later updates pass -1
                // with an empty set.
                SendRequest.updateSession(GroupSessionInfoActivity.this, sessionInfo, 0, new HashSet<>(sessionInfo.getParties()), false);
            }

            // upload the newly chosen avatar
            File imageFile = ivProfileAvatar.getAvatarFile();
            // Records that a session update has already gone out, so the name-only update below is
            // not sent a second time.
            boolean updated = false;

            // A chosen avatar is uploaded first, then the session is updated with the flag set to
            // true and an event 3 broadcast for this session ID is sent; an exception anywhere
            // here is shown in an alert and the screen stays open, with no result set.
            if (imageFile != null && imageFile.exists()) {
                try {
                    ClientSingleton.getClassSingleton().getClientConnector()
                            .setAvatar(sessionInfo, imageFile);

                    SendRequest.updateSession(GroupSessionInfoActivity.this, sessionInfo,
                            -1, new HashSet<>(), true);

                    Intent intent = new Intent(IntentConstants.SESSIONS_EVENT);
                    intent.putExtra("event", 3);
                    intent.putExtra("sessionId", sessionInfo.getSessionId());
                    sendBroadcast(intent);
                    updated = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    ClientSingleton.showAlert(this, e.getMessage(), getString(R.string.error_warning));
                    return;
                }
            } else if (!newAdmins.isEmpty()) {
                SendRequest.updateSession(GroupSessionInfoActivity.this, sessionInfo,
                        -1, new HashSet<>(), false);
                updated = true;
            }

            // Covers a rename with no avatar and no admin change. For example, changing only the
            // name sends exactly this one update.
            if (!updated && !oldName.equals(value)) {
                SendRequest.updateSession(GroupSessionInfoActivity.this, sessionInfo,
                        -1, new HashSet<>(), false);
            }

            // The result is set at once, but finishing is posted 150 ms later through the
            // main-thread handler.
            setResult(Activity.RESULT_OK);
            mHandler.postDelayed(() -> finish(), 150);
        });
    }

    /**
     * Builds the two-digit day, the first three letters of the month name in the default locale,
     * label10 and HH:mm. For example, 5 March at 14:07 gives "05 Mar" + label10 + "14:07". The
     * substring needs a month name of at least three characters.
     */
    public String getDateWMonthString(long timeMillis) {

        String monthString = new SimpleDateFormat("MMMM").format(timeMillis);

        return S3FMT.format(timeMillis) + " " + monthString.substring(0, 3)
                + " " + getString(R.string.group_label10) + " " + S1FMT.format(timeMillis);
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume.
        unregisterReceiver(eventBroadcastReceiver);
    }

    private AlertDialog menuAlertDialog;

    /**
     * Builds a menu dialog titled with the contact. The admin and remove rows close the dialog,
     * the block row only hides it, and Close dismisses it too.
     */
    public void makeMenuDialog(ContactInfo contactInfo) {

        View layout = getLayoutInflater().inflate(R.layout.menu_avatar, findViewById(R.id.llMenuGroup));

        ((TextView)layout.findViewById(R.id.tvMenuTitle)).setText(contactInfo.toString());
        layout.findViewById(R.id.tvMenuAdmin).setOnClickListener(v -> {
            if (menuAlertDialog != null || menuAlertDialog.isShowing()) {
                menuAlertDialog.dismiss();
            }

        });
        layout.findViewById(R.id.tvMenuRemove).setOnClickListener(v -> {
            mHandler.postDelayed(() -> {

            }, 100);
            if (menuAlertDialog != null || menuAlertDialog.isShowing()) {
                menuAlertDialog.dismiss();
            }
        });
        layout.findViewById(R.id.tvMenuBlock).setOnClickListener(v -> {
            if (menuAlertDialog != null || menuAlertDialog.isShowing()) {
                menuAlertDialog.hide();
            }
        });

        // Kept in a field so that the row listeners above can close this dialog.
        menuAlertDialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setView(layout)
                .setNegativeButton(getString(R.string.close), (dialog, which) -> {
                    if (menuAlertDialog != null || menuAlertDialog.isShowing()) {
                        menuAlertDialog.dismiss();
                    }
                })
                .create();

        menuAlertDialog.show();

    }

    /**
     * Only SESSIONS_EVENT triggers a reload; IMAGE_LOAD and CONTACT_IMAGE_CHANGED are received but
     * ignored here.
     */
    class EventBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (IntentConstants.SESSIONS_EVENT.equals(action)) {
                sessionsRecyclerViewAdapter.loadItems();
            }
        }
    }

    Handler handler = new Handler();

    private SimpleDateFormat S1FMT = new SimpleDateFormat("HH:mm"); // 10:20
    private SimpleDateFormat S2FMT = new SimpleDateFormat("dd.MM HH:mm"); // 01.MM HH:mm
    /**
     * S3FMT gives the two-digit day, and S1FMT gives the time used by getDateWMonthString; both
     * format in the default locale.
     */
    private SimpleDateFormat S3FMT = new SimpleDateFormat("dd");

}
