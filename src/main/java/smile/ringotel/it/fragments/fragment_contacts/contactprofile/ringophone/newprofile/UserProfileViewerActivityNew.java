/*
 * Shows one contact's profile screen: name, presence state, extension, tags, detail lists and an
 * avatar, with buttons for chat, audio and video calls and a favorite toggle. onCreate takes the
 * contact from the application's shared parcel object, builds the views through init, setState and
 * setTags, and finishes at once if no contact is there. The call and chat buttons and the favorite
 * toggle report back through makeAction, which stores the action code and "contactId" as the
 * activity result and then finishes, leaving the caller to carry them out; makeCall does the same
 * without delay. A broadcast receiver registered in onResume reruns setState when this contact's
 * state changes, and a one-shot layout listener sizes the avatar and loads it on a background
 * task.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.newprofile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Optional;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.activity.PermissionRequestCallback;
import smile.android.api.audio.AudioCaller;
import smile.android.api.client.IntentConstants;
import smile.android.api.client.SendRequest;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.images.imageview.AvatarViewActivity;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.email.EmailReplyActivity;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.CallInterface;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer.RingoContactProfileEditorActivity;
import smile.ringotel.it.fragments.fragment_contacts.sendcontact.SendContactActivity;
import smile.ringotel.it.util.RoundedBackgroundColorSpan;
import smile.ringotel.it.util.TypeConstantsRT;

public class UserProfileViewerActivityNew extends PermissionRequestActivity implements View.OnClickListener, CallInterface, PermissionRequestCallback {

    // result codes handed back to the calling activity
    private static final int ACTION_FAVORITE = 19;
    private static final int ACTION_VIDEO_CALL = 21;
    private static final int ACTION_CALL = 22;
    private static final int ACTION_CHAT = 24;
    /**
     * Set only by makeCall, which finishes immediately; the other codes go through makeAction and
     * its delayed finish.
     */
    private static final int ACTION_CONTACT_CALL = 25;

    private ContactInfo contactInfo;
    private MyImageView imageViewAvatar;
    private ImageCache imageCache;
    private StateBroadcastReceiver stateBroadcastReceiver;
    private Handler mHandler = new Handler();
    /**
     * Avatar view size in pixels, -1 until the first global layout fills them in; SetCurrentAvatar
     * scales the avatar file to these values.
     */
    private int appWidth = -1, appHeight = -1;

    /**
     * Request code for the editor launched from the edit menu item; onActivityResult matches on it
     * to reload the contact.
     */
    private final int UPDATE_CONTACT_INFO = 1002;

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_user_viewer_activity);

        // The contact arrives through the application object rather than intent extras; null means
        // nothing was set and the screen closes below.
        contactInfo = (ContactInfo) MobileApplication.getInstance().getObjectParsel();

        if (contactInfo != null) {

            ClientSingleton.toLog(getClass().getSimpleName(),
                    "contactInfo " + contactInfo + " ClientSingleton.getClassSingleton().getUserID(contactInfo) = " + ClientSingleton.getClassSingleton().getUserID(contactInfo)
                            + "\ncontactInfo.isUser() = " + contactInfo.isUser()
                            + "\ncontactInfo.getState() = " + contactInfo.getState()
                            + "\nisMemberOfList=" + ClientSingleton.getClassSingleton().isMemberOfList(contactInfo));

            ClientSingleton.toLog(getClass().getSimpleName(), "getCustomDetails " + contactInfo.getCustomDetails() + " contactInfo.getUserDetails() = " + contactInfo.getUserDetails());

            // Status bar coloring requires API 21; older versions keep the theme default.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(getResources().getColor(MainActivity.statusBarColor));
            }

            imageCache = MobileApplication.getInstance().getImageCache();
            imageViewAvatar = (MyImageView) findViewById(R.id.ivProfileAvatar);
            // Width and height are zero before layout, so the avatar load waits for this listener
            // instead of starting here.
            imageViewAvatar.getViewTreeObserver().addOnGlobalLayoutListener(ogl);

            init();

            setTags();

            setPermissionRequestCallback(this);

        } else {
            ClientSingleton.toLog(getClass().getSimpleName(),
                    "contactInfo " + contactInfo);
            // Finishing here keeps init, setTags and the layout listener from touching a null
            // contact.
            finish();
        }

    }

    @Override
    public void onContactCall(String contactId) {
        // Routes through makeCall, so the call is placed by the activity that receives the
        // ACTION_CONTACT_CALL result, not here.
        makeCall(contactId);
    }

    @Override
    public void onContactVideoCall(String contactId) {
        // Unlike audio, video calls start directly through AudioCaller while this screen stays
        // open.
        AudioCaller.makeVideoCall(contactId);
    }

    @Override
    public void onSendSms(String phoneNumber) {

    }

    @Override
    public void openCamera() {

    }

    @Override
    public void openGallery() {

    }

    @Override
    public void openMessageRecorder() {

    }

    @Override
    public void openFileChooser() {

    }

    @Override
    public void sendSms(String details) {

    }

    @Override
    public void sendLocation() {

    }

    @Override
    public void getMobileCallLog() {

    }

    @Override
    public void onSendEmail(String emailAddress) {

        // Each channel is read as a Map; a non-empty list only counts as supported once some map
        // contains the "hotname" key.
        List emailChannels = ClientSingleton.getClassSingleton().getClientConnector().getEmailChannels();

        Log.e(getClass().getSimpleName(), "emailChannels=" + emailChannels);

        boolean hasSupportChannels = false;

        if (emailChannels != null && !emailChannels.isEmpty()) {

            for (int i = 0; i < emailChannels.size(); i ++) {

                Map mapChannel = (Map) emailChannels.get(i);

                if (mapChannel.containsKey("hotname")) {
                    hasSupportChannels = true;
                    break;
                }
            }
        }

        // Example: a null or empty channel list, or maps without "hotname", sends the address
        // URI-encoded in a mailto ACTION_SENDTO intent to any mail app; otherwise the in-app
        // EmailReplyActivity gets the raw address as the "emailAddress" extra.
        if (!hasSupportChannels) {
            final Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:" + Uri.encode(emailAddress)));
            startActivity(intent);
        } else {

            final Intent answerIntent = new Intent(this, EmailReplyActivity.class);
            answerIntent.putExtra("emailAddress", emailAddress);

            startActivity(answerIntent);
        }

    }

    /**
     * Binds toolbar, state, chat button, extension and both detail lists from the current
     * contactInfo; onActivityResult calls it again after an edit so the views show the reloaded
     * contact.
     */
    private void init() {

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        inflateMenu();
        setState();

        MyImageView imageViewChat = (MyImageView) findViewById(R.id.ivChat);
        // Chat icon and click handler both follow canReceiveMessages; when it is false the row
        // shows the off icon and gets no listener.
        Bitmap chatBitmap = imageCache.getSvgBitmap(contactInfo.canReceiveMessages() ? R.raw.profile_caht : R.raw.profile_chat_off);
        imageViewChat.setImageBitmap(chatBitmap);

        if (contactInfo.canReceiveMessages()) {
            findViewById(R.id.llChat).setOnClickListener(this);
        }

        // Prefers the "extension" property and falls back to "ext"; for example extension null and
        // ext "204" shows 204, and both null hides the whole extension row.
        final Optional<String> phoneExtension = Optional
                .ofNullable(Optional.ofNullable((String) contactInfo.getProperty("extension")).orElse((String)contactInfo.getProperty("ext")));

        if (phoneExtension.isPresent()) {
            ((TextView) findViewById(R.id.tvExtension)).setText(phoneExtension.get());
        } else {
            findViewById(R.id.llExtension).setVisibility(View.GONE);
        }

        findViewById(R.id.ivProfileFavorite).setOnClickListener(this);

        final List<DetailValue> detailValueList = TypeConstantsRT.getDetails(contactInfo.getUserDetails(), contactInfo);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.detailList);

        // An empty standard detail list hides only its RecyclerView, while an empty custom list
        // below hides the enclosing llDetailList container.
        if (detailValueList.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
        } else {
            ProfileDetailAdapter mAdapter = new ProfileDetailAdapter(this, detailValueList, contactInfo);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(mAdapter);
        }

        final List <DetailValue> customDetailValueList = TypeConstantsRT.getDetails(contactInfo.getCustomDetails(), contactInfo);
        RecyclerView customRecyclerView = (RecyclerView) findViewById(R.id.customDetailList);

        if (customDetailValueList.isEmpty()) {
            findViewById(R.id.llDetailList).setVisibility(View.GONE);
        } else {
            ProfileDetailAdapter mAdapter = new ProfileDetailAdapter(this, customDetailValueList, contactInfo);
            customRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            customRecyclerView.setAdapter(mAdapter);
        }

    }

    /**
     * Refreshes presence color, status text, name, state icon and call buttons; it runs from init
     * and again from StateBroadcastReceiver whenever this contact's state changes.
     */
    private void setState() {

        final int color = MobileApplication.getImageCache().getResourcePBXStateColor(contactInfo);
        ((TextView) findViewById(R.id.tvUserState)).setTextColor(color);

        String status = MobileApplication.getResourceStateString(contactInfo.getState());
        ((TextView) findViewById(R.id.tvUserState)).setText(status);

        ((TextView) findViewById(R.id.tvUserName)).setText(contactInfo.toString());

        Bitmap stateBitmap = MobileApplication.getImageCache().getResourceStateBitmap(contactInfo);

        // A null state bitmap leaves whatever icon the view already shows.
        if (stateBitmap != null) {
            ((MyImageView) findViewById(R.id.ivUserState)).setImageBitmap(stateBitmap);
        }

        // State 0 counts as offline, which disables video calls but not audio calls.
        boolean isUserOffline = contactInfo.getState() == 0;

        Bitmap imgBitmap = imageCache.getSvgBitmap(contactInfo.canReceiveCalls() ? R.raw.profile_custom_call : R.raw.profile_call_off);
        ((MyImageView) findViewById(R.id.ivAudioCall)).setImageBitmap(imgBitmap);

        if (contactInfo.canReceiveCalls()) {
            findViewById(R.id.llAudioCall).setOnClickListener(this);
        }

        imgBitmap = imageCache.getSvgBitmap(contactInfo.canReceiveVideoCalls() && !isUserOffline ? R.raw.profile_video_call : R.raw.profile_video_off);
        ((MyImageView) findViewById(R.id.ivVideoCall)).setImageBitmap(imgBitmap);

        if (contactInfo.canReceiveVideoCalls() && !isUserOffline) {
            findViewById(R.id.llVideoCall).setOnClickListener(this);
        } else {
            // setState runs again on state broadcasts, so the listener is cleared explicitly;
            // otherwise one attached while the contact was online would survive going offline.
            findViewById(R.id.llVideoCall).setOnClickListener(null);
        }

    }

    private void inflateMenu() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        Drawable icon = toolbar.getOverflowIcon();
        // Tints the overflow icon to the toolbar title color; SRC_ATOP keeps the icon's shape and
        // replaces its colors.
        icon.setColorFilter(ContextCompat.getColor(this, R.color.toolbarTitleColor), PorterDuff.Mode.SRC_ATOP);

    }

    /**
     * Held so setFavoriteItemBitmap can reach the favorite item; it is null until
     * onCreateOptionsMenu runs.
     */
    private Menu currentMenu;

    @Override
    public boolean onOptionsItemSelected(MenuItem itemMenu) {

        // Every branch still falls through to the superclass call at the end, whose return value
        // is passed back.
        switch (itemMenu.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.action_edit:
                // The editor reads the contact from the shared parcel object; on RESULT_OK
                // onActivityResult reads it back from the application object and rebuilds the
                // views.
                ClientSingleton.getClassSingleton().setObjectParsel(contactInfo);
                final Intent intent = new Intent(this, RingoContactProfileEditorActivity.class);
                intent.putExtra("isUserProfile", true);
                startActivityForResult(intent, UPDATE_CONTACT_INFO);
                break;

            case R.id.action_favorite:
                // Toggles favorite locally, updates the star, returns ACTION_FAVORITE to the
                // caller and sends the contact's current status through SendRequest; makeAction
                // only posts the finish, so the request is issued before the screen closes.
                if (!contactInfo.isFavorite()) {
                    contactInfo.setFavorite(true);
                } else {
                    contactInfo.setFavorite(false);
                }

                setFavoriteItemBitmap();
                makeAction(ACTION_FAVORITE);
                SendRequest.updateContactStatus(contactInfo, contactInfo.getStatus());
                break;

            case R.id.action_share:
                ClientSingleton.getClassSingleton().setObjectParsel(contactInfo);
                startActivity(new Intent(this, SendContactActivity.class));
                break;

        }
        return super.onOptionsItemSelected(itemMenu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == UPDATE_CONTACT_INFO) {
            // Cancelled or failed edits leave the shown contact unchanged; the superclass is still
            // called for every request code.
            if (resultCode == android.app.Activity.RESULT_OK) {
                contactInfo = (ContactInfo) MobileApplication.getInstance().getObjectParsel();
                init();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        currentMenu = menu;
        getMenuInflater().inflate(R.menu.profile_menu, menu);

        // Delete is always hidden; share appears only for contacts that isMemberOfList rejects,
        // and edit only for contacts that are neither a user nor a phone.
        menu.findItem(R.id.action_delete).setVisible(false);
        menu.findItem(R.id.action_share).setVisible(!ClientSingleton.getClassSingleton().isMemberOfList(contactInfo));
        menu.findItem(R.id.action_edit).setVisible(!contactInfo.isUser() && !contactInfo.isPhone());

        setFavoriteItemBitmap();

        return true;
    }

    /**
     * Needs currentMenu from onCreateOptionsMenu; the star is blue when isFavorite is true and the
     * off star otherwise.
     */
    private void setFavoriteItemBitmap() {

        MenuItem item = currentMenu.findItem(R.id.action_favorite);

        Bitmap bitmap = imageCache.getSvgBitmap(contactInfo.isFavorite() ? R.raw.profile_star_blue : R.raw.profile_star_off, false);
        Drawable d = new BitmapDrawable(getResources(), bitmap);

        item.setIcon(d);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // This listener is attached only by SetCurrentAvatar when a real avatar was loaded, so
            // the placeholder image does not open the viewer.
            case R.id.ivProfileAvatar:

                final Intent intent = new Intent(this, AvatarViewActivity.class);
                intent.putExtra("name", contactInfo.toString());
                intent.putExtra("contactId", ClientSingleton.getClassSingleton().getUserID(contactInfo));
                startActivity(intent);

                break;
            // Same toggle as the favorite menu item: flips the flag, refreshes the star, reports
            // ACTION_FAVORITE and pushes the status update.
            case R.id.ivProfileFavorite:

                if (!contactInfo.isFavorite()) {
                    contactInfo.setFavorite(true);
                } else {
                    contactInfo.setFavorite(false);
                }

                setFavoriteItemBitmap();
                makeAction(ACTION_FAVORITE);
                SendRequest.updateContactStatus(contactInfo, contactInfo.getStatus());
                break;
            case R.id.ivProfileHome:
                finish();
                break;
            case R.id.llAudioCall:
                makeAction(ACTION_CALL);
                break;
            case R.id.llChat:
                makeAction(ACTION_CHAT);
                break;
            case R.id.llVideoCall:
                makeAction(ACTION_VIDEO_CALL);
                break;
        }
    }

    /**
     * Reports the action as the result code with the contact's user ID in "contactId"; the caller,
     * not this screen, performs the call, chat or video action.
     */
    private void makeAction(int action) {
        Intent intent = new Intent();
        intent.putExtra("contactId", ClientSingleton.getClassSingleton().getUserID(contactInfo));
        setResult(action, intent);
        // finish runs on the handler 50 ms later instead of inside the click handler, so the
        // handler and any code after makeAction return first.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 50);
    }

    /**
     * Renders each tag as " #tag " followed by a separator space and wraps each padded tag, not
     * the separators, in a RoundedBackgroundColorSpan.
     */
    private void setTags() {

        List<String> tagList = contactInfo.getTags();

        Log.e(getClass().getSimpleName(), "tags=" + tagList);

        if (tagList != null && !tagList.isEmpty()) {

            StringBuffer tagBuffer = new StringBuffer();

            List <Pair> spannableStringList = new ArrayList<>();

            for (String tag : tagList) {

                String s = " #" + tag + " ";

                // Example: tags "a" and "bc" give spans 0 to 4 for " #a " and 5 to 10 for " #bc ",
                // because each tag also adds one separator space, making the text 11 characters
                // long.
                spannableStringList.add(new Pair(tagBuffer.length(), tagBuffer.length() + s.length()));

                tagBuffer.append(s);
                tagBuffer.append(" ");
            }

            if (tagBuffer.length() > 0) {

                SpannableString s = new SpannableString(tagBuffer);

                // метки у тега
                for (Pair pairOfIndex : spannableStringList) {

                    s.setSpan(new RoundedBackgroundColorSpan(), (int) pairOfIndex.first, (int) pairOfIndex.second, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                ((TextView) findViewById(R.id.tvTags)).setText(s);

                if (findViewById(R.id.tvTags).getVisibility() != View.VISIBLE) {
                    findViewById(R.id.tvTags).setVisibility(View.VISIBLE);
                }

            } else {
                findViewById(R.id.llTags).setVisibility(View.GONE);
            }

        } else {
            // A null or empty tag list hides the whole tag row.
            findViewById(R.id.llTags).setVisibility(View.GONE);
        }

    }

    @Override
    public void makeCall(String phone) {
        Intent intent = new Intent();
        intent.putExtra("contactId", phone);
        setResult(ACTION_CONTACT_CALL, intent);
        finish();
    }

    @Override
    public void makeAudioCall(Object call) {

        // Dispatches on the runtime type; any other object, including null, starts no call.
        if (call instanceof String) {
            MobileApplication.makeAudioCall(this, (String) call);
        } else if (call instanceof ContactInfo) {
            MobileApplication.makeAudioCall(this, (ContactInfo) call);
        }

    }

    @Override
    public void makeVideoCall(Object call) {
        // The argument is not read; the call always targets the contact shown on this screen.
        AudioCaller.makeVideoCall(this, contactInfo);
    }

    @Override
    public void onDestroy() {

        // The receiver exists only if onResume ran, hence the null check before unregistering.
        if (stateBroadcastReceiver != null) {
            unregisterReceiver(stateBroadcastReceiver);
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {

        initReceiver();

        super.onResume();
    }

    private void initReceiver() {

        // onResume runs on every return to the screen, so the null check keeps a single
        // registration; it stays registered until onDestroy, also while paused.
        if (stateBroadcastReceiver == null) {

            IntentFilter intentFilter = new IntentFilter(IntentConstants.CLIENT_STATE_CHANGED);
            stateBroadcastReceiver = new StateBroadcastReceiver();

            registerReceiver(stateBroadcastReceiver, intentFilter);
        }

    }

    class StateBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            ClientSingleton.toLog(getClass().getSimpleName(), "StateBroadcastReceiver action=" + action);

            if (IntentConstants.CLIENT_STATE_CHANGED.equals(action)) {

                String userId = intent.getStringExtra("contactId");

                ClientSingleton.toLog(getClass().getSimpleName(), "StateBroadcastReceiver userId=" + userId);

                if (userId != null) {
                    // Broadcasts without a "contactId" or for other contacts are ignored; a match
                    // refreshes only the state views and call buttons, not details or tags.
                    if (contactInfo.getUserID().equals(userId)) {
                        setState();
                    }
                }
            }

        }
    }

    /**
     * Runs once the avatar view has a size, stores that size for scaling and starts the avatar
     * task, then removes itself so the load happens once.
     */
    private ViewTreeObserver.OnGlobalLayoutListener ogl = new ViewTreeObserver.OnGlobalLayoutListener() {

        public void onGlobalLayout() {

            appWidth = imageViewAvatar.getWidth();
            appHeight = imageViewAvatar.getHeight();

            new SetCurrentAvatar().execute();

            // removeOnGlobalLayoutListener exists from API 16; older versions use the deprecated
            // removeGlobalOnLayoutListener.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                imageViewAvatar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } else {
                imageViewAvatar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }

        }
    };

    class SetCurrentAvatar extends AsyncTask <Void, Void, Bitmap> {

        /**
         * True only when a real avatar decoded; onPostExecute uses it to decide whether the avatar
         * becomes clickable.
         */
        private boolean hasBitmap;

        protected void onPreExecute() {

        }

        @Override
        protected Bitmap doInBackground(Void... nulls) {

            Log.e(getClass().getSimpleName(), "SetCurrentAvatar contactInfo.hasAvatar()=" + contactInfo.hasAvatar());

            Bitmap tmp = null;

            // Any exception while fetching or decoding the avatar is printed and treated like a
            // missing avatar, so the placeholder below is used.
            if (contactInfo.hasAvatar()) {

                try {
                    File pictureImagePath = ClientSingleton.getClassSingleton().getClientConnector().getAvatar(contactInfo);
                    Log.e(getClass().getSimpleName(), "SetCurrentAvatar pictureImagePath=" + pictureImagePath);
                    tmp = MobileApplication.getInstance().getImageCache().getProfileAvatar(pictureImagePath, appWidth, appHeight);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            if (tmp == null) {
                tmp = MobileApplication.getInstance().getImageCache().getSvgBitmap(R.raw.profile_ava);
            } else {
                hasBitmap = true;
            }

            return tmp;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {

            // Clearing first drops the old bitmap, so a null result leaves the view empty rather
            // than showing the previous image.
            imageViewAvatar.setImageBitmap(null);

            if (bitmap != null) {
                imageViewAvatar.setImageBitmap(bitmap);
            }

            if (hasBitmap) {
                imageViewAvatar.setOnClickListener(UserProfileViewerActivityNew.this);
            }

            imageViewAvatar.invalidate();
        }
    }

}
