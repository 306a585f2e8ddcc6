/*
 * Shows a single received email and lets the user act on it. onCreate reads an EmailInfo and a
 * SessionInfo from the launching Intent, fills the header views, sets up the HTML WebView, and
 * wires the reply, reply-all and forward icons. Work that goes through the client connector, such
 * as deleting the message or finding the session to reply in, runs on plain background threads,
 * and those threads send every view change back through mHandler. Emails with code 32 are handled
 * separately: their menu items are hidden, and replying accepts a chat request instead of
 * searching the existing sessions. Deleting finishes the activity with result 1, and Up navigation
 * finishes it with RESULT_CANCELED.
 */
package smile.ringotel.it.email;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.files.FileUtils;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.ContactInfo;
import smile.cti.client.EmailInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer.RingoContactProfileViewerActivity;

/**
 * Besides its own buttons, this activity is the click listener for both the menu items and the
 * header views, so both onMenuItemClick and onClick must branch on the view or item id.
 */
public class EmailFormActivity extends EmailBaseActivity implements MenuItem.OnMenuItemClickListener, View.OnClickListener{
    /**
     * This holds the connector's current object for the session id from the Intent, or null when
     * the Intent has no "sessionInfo" extra. Delete does nothing but hide the spinner while this
     * is null.
     */
    private SessionInfo sessionInfo;
    private LinearLayout llAtachment;
    /**
     * The activity is constructed on the main thread, so this handler posts to the main looper and
     * is the only path background threads here use to touch views.
     */
    private Handler mHandler = new Handler();
    /**
     * This is set only when an EmailInfo extra is present, so onClick's tvDetail branch relies on
     * that extra.
     */
    private TextView tvDetails;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.currentTimeMillis();
        setContentView(R.layout.activity_email_form);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        Intent intent = getIntent();
        etEmailMessage = findViewById(R.id.etEmailMessage);
        llAtachment = (LinearLayout)findViewById(R.id.llAttachments);
        pbcontaner = (LinearLayout)findViewById(R.id.pbcontaner);
        // The "view" extra is checked only for whether it is present, never for its value. The
        // same check decides both the view mode and whether the header block is shown.
        setViewMode(intent.hasExtra("view"));
        findViewById(R.id.llCMHeader).setVisibility(intent.hasExtra("view") ? View.VISIBLE : View.GONE);
        intent.getBooleanExtra("isQueue", false);
        // The header fields, the details toggle and the WebView are set up only when an EmailInfo
        // extra is present, so wvHtml and tvDetails stay unset without it.
        if(intent.hasExtra("emailInfo")) {
            emailInfo = (EmailInfo) intent.getSerializableExtra("emailInfo");
            Log.e(getClass().getSimpleName(), "emailInfo " + emailInfo.getSenderId());
            tvDetails = (TextView)findViewById(R.id.tvDetail);
            tvDetails.setPaintFlags(tvDetails.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            // The details start out expanded, so the link first reads "hide". onClick uses this
            // label text as the toggle state.
            tvDetails.setText(getString(R.string.email_hide_details));
            tvDetails.setOnClickListener(this);
            try {
                ((TextView) findViewById(R.id.tvMessageTime)).setText(ClientSingleton.getDateString(ClientSingleton.getClassSingleton().getClientConnector().getLocalTime(emailInfo.getTime())));
            }catch(Exception e){
                e.printStackTrace();
            }
            // The Cc row is hidden in the layout unless there is a non-empty Cc value to show.
            if(emailInfo.getCc()!=null && emailInfo.getCc().length()!=0){
                findViewById(R.id.llCc).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tvCc)).setText(emailInfo.getCc());
            }
            ((TextView) findViewById(R.id.tvEmailTo)).setText(emailInfo.getTo());
            ((TextView) findViewById(R.id.tvEmailFrom)).setText(emailInfo.getFrom());
            // A subject that is null, empty or the literal text "null" is shown as blank. This
            // keeps a serialized null from appearing as a word.
            if(emailInfo.getSubject()!=null && emailInfo.getSubject().length()>0 && !"null".equals(emailInfo.getSubject())){
                ((TextView) findViewById(R.id.tvEmailSubject)).setText(emailInfo.getSubject());
            }else{
                ((TextView) findViewById(R.id.tvEmailSubject)).setText("");
            }

            wvHtml=(WebView)findViewById(R.id.wvHtml);
            wvHtml.getSettings().setJavaScriptEnabled(false);
            wvHtml.getSettings().setLoadsImagesAutomatically(true);
            wvHtml.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            wvHtml.getSettings().setAppCacheEnabled(true);
            wvHtml.getSettings().setDomStorageEnabled(false);
            wvHtml.getSettings().setSavePassword(true);
            wvHtml.getSettings().setSaveFormData(true);
            wvHtml.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            wvHtml.setScrollbarFadingEnabled(true);
            wvHtml.setVerticalScrollBarEnabled(true);
            wvHtml.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            // Wide viewport together with overview mode zooms out at first load, so HTML mail laid
            // out for desktop widths fits the screen width.
            wvHtml.getSettings().setUseWideViewPort(true);
            wvHtml.getSettings().setLoadWithOverviewMode(true);
            wvHtml.getSettings().setSupportZoom(true);
            wvHtml.getSettings().setBuiltInZoomControls(true);
            // Pinch zoom stays enabled, but the on-screen zoom buttons are hidden.
            wvHtml.getSettings().setDisplayZoomControls(false);
            Log.e(getClass().getSimpleName(), "POINT3");
        }

        sessionInfo = (SessionInfo)intent.getSerializableExtra("sessionInfo");
        if(sessionInfo!=null){
            // The deserialized copy is replaced by the object the connector returns for the same
            // session id, so removeMessages later receives the connector's own session.
            sessionInfo = ClientSingleton.getClassSingleton().getClientConnector().getSessionInfo(sessionInfo.getSessionId());
        }

        // setStatusBarColor only exists from API 21. A failure here is logged and does not stop
        // the screen from opening.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(ContextCompat.getColor(this, MainActivity.statusBarColor));
            }catch(Exception e){
                MobileApplication.errorToLog(e);
            }
        }
        toolbar.setTitle(getString(R.string.email_title));
        ImageCache icache = MobileApplication.getInstance().getImageCache();
        ((MyImageView)findViewById(R.id.ivReply)).setImageBitmap(icache.getSvgBitmap(ClientSingleton.IS_DARK_THEME ? R.raw.dark_reply : R.raw.email_reply_view));
        findViewById(R.id.ivReply).setOnClickListener(this);
        ((MyImageView)findViewById(R.id.ivReplyAll)).setImageBitmap(icache.getSvgBitmap(ClientSingleton.IS_DARK_THEME ? R.raw.dark_reply_all : R.raw.email_reply_all_view));
        findViewById(R.id.ivReplyAll).setOnClickListener(this);
        ((MyImageView)findViewById(R.id.ivForward)).setImageBitmap(icache.getSvgBitmap(ClientSingleton.IS_DARK_THEME ? R.raw.dark_forward : R.raw.email_forward_view));
        findViewById(R.id.ivForward).setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ImageCache icache = MobileApplication.getInstance().getImageCache();
        getMenuInflater().inflate(R.menu.email_menu, menu);
        MenuItem item = menu.findItem(R.id.action_replay);
        Bitmap bmp = icache.getSvgBitmap(R.raw.numpad_activity);
        item.setIcon(new BitmapDrawable(getResources(), bmp));
        item.setOnMenuItemClickListener(this);
        // Both menu items are hidden when no EmailInfo was passed or when its code is 32, so the
        // delete path never runs for those emails.
        item.setVisible(emailInfo!=null && emailInfo.getCode()!=32);
        item.setOnMenuItemClickListener(this);
        item = menu.findItem(R.id.action_delete);
        bmp = icache.getSvgBitmap(R.raw.delete_night);
        item.setIcon(new BitmapDrawable(getResources(), bmp));
        item.setOnMenuItemClickListener(this);
        item.setVisible(emailInfo!=null && emailInfo.getCode()!=32);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
        }
        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        Log.e(getClass().getSimpleName(), "onMenuItemClick id="+id+" R.id.action_delete="+R.id.action_delete);
        switch (id){
            case R.id.action_replay:
                // The sender's contact is looked up by sender id and handed over through the
                // application object, not through an Intent extra. If the connector has no such
                // contact, the tap does nothing.
                ContactInfo cinfo = ClientSingleton.getClassSingleton().getClientConnector().getContactInfo(emailInfo.getSenderId());
                if(cinfo!=null){
                    MobileApplication.getInstance().setObjectParsel(cinfo);
                    startActivity(new Intent(this, RingoContactProfileViewerActivity.class));
                }
                break;
            case R.id.action_delete:
                try {
                    pbcontaner.setVisibility(View.VISIBLE);
                    // Removal runs off the UI thread. The spinner is shown first and stays up
                    // until the activity finishes or the removal cannot be done.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if(sessionInfo!=null) {
                                final List<MessageInfo> messageList = new ArrayList<MessageInfo>();
                                // removeMessages takes a list, so the single email is wrapped in a
                                // one-element list.
                                messageList.add(emailInfo);
                                try {
                                    // On an error the spinner is hidden and the activity stays
                                    // open without a result.
                                    ClientSingleton.getClassSingleton().getClientConnector().removeMessages(sessionInfo, messageList);
                                }catch(Exception e){
                                    e.printStackTrace();
                                    mHandler.post(() -> pbcontaner.setVisibility(View.GONE));
                                    return;
                                }
                                // After a successful removal, the activity waits 500 ms and then
                                // finishes with result 1 so the caller can tell a delete apart
                                // from a cancel.
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        setResult(1);
                                        finish();
                                    }
                                }, 500);
                            }else{
                                mHandler.post(() -> pbcontaner.setVisibility(View.GONE));
                            }
                        }
                    }).start();
                }catch(Exception e){
                    e.printStackTrace();
                }
                break;
        }
        return false;
    }

    @Override
    protected void setAttachments(){
        mHandler.post(() -> {
            for (File file : attachments) {
                addAttach(file);
            }
        });
    }

    /**
     * Each row holds a download icon and the file name. The icon, the label and the row are all
     * tagged with the file's absolute path, and tapping the icon or the label passes that tag to
     * downLoadAttachment.
     */
    private void addAttach(File file){
        LinearLayout llOne = new LinearLayout(this);
        llOne.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        llOne.setOrientation(LinearLayout.HORIZONTAL);
        llOne.setClickable(true);
        llOne.setFocusable(true);

        MyImageView iv = new MyImageView(this);
        iv.setBackgroundResource(R.drawable.round_button);
        iv.setScaleType(ImageView.ScaleType.CENTER);
        // The width of 60 is in raw pixels, not dp, so the icon cell looks narrower on denser
        // screens.
        iv.setLayoutParams(new TableRow.LayoutParams(60, TableRow.LayoutParams.MATCH_PARENT));
        iv.setImageBitmap(MobileApplication.getInstance().getImageCache().getSvgBitmap(R.raw.arrowdown_grey));
        iv.setTag(file.getAbsolutePath());
        iv.setOnClickListener(view -> {
            downLoadAttachment(view.getTag().toString());
        });
        llOne.addView(iv);

        TableRow.LayoutParams trLpTV = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);

        TextView tv = new TextView(this);
        tv.setBackgroundColor(0x00000000);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setLayoutParams(trLpTV);
        tv.setTag(file.getAbsolutePath());
        tv.setText(file.getName());
        tv.setTextColor(ContextCompat.getColor(this, R.color.item_subject));
        tv.setOnClickListener(view -> {
            downLoadAttachment(view.getTag().toString());
        });
        // This resolves the theme's selectableItemBackground so the file name shows the standard
        // touch feedback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            TypedValue outValue = new TypedValue();
            getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            tv.setBackgroundResource(outValue.resourceId);
        }
        llOne.addView(tv);
        llOne.setTag(file.getAbsolutePath());
        llAtachment.addView(llOne);
    }

    /**
     * The tapped path is matched against every entry in attachments by absolute path. For example,
     * with two entries "/a/x.pdf" and "/a/y.png", tapping y.png skips x.pdf. If the file is on
     * disk it is opened with FileUtils.openFile; otherwise a MyFileLoadAsyncTask is started for
     * it. The loop does not stop at the first match, so each entry with that path is handled.
     */
    private void downLoadAttachment(String path){
        Log.e(getClass().getSimpleName(), "downLoadAttachment path="+path);
        Log.e(getClass().getSimpleName(), "downLoadAttachment attachments="+attachments.size());
        for(File f:attachments){
            Log.e(getClass().getSimpleName(), "downLoadAttachment file="+path);
            if(f.getAbsolutePath().equals(path)){
                Log.e(getClass().getSimpleName(), "downLoadAttachment file.exists()="+f.exists());
                if(f.exists()){
                    try {
                        FileUtils.openFile(this, f);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }else {
                    new MyFileLoadAsyncTask().execute(new File(path));
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.tvDetail:
                // The toggle state lives only in the label text. If that text is "hide details",
                // the block is collapsed and the label flips to "view details", and the other way
                // round.
                if(tvDetails.getText().toString().equals(getString(R.string.email_hide_details))){
                    findViewById(R.id.llDetails).setVisibility(View.GONE);
                    tvDetails.setText(getString(R.string.email_view_details));
                }else{
                    findViewById(R.id.llDetails).setVisibility(View.VISIBLE);
                    tvDetails.setText(getString(R.string.email_hide_details));
                }
                break;
            case R.id.ivReply:
                reply(0);
                break;
            case R.id.ivReplyAll:
                reply(1);
                break;
            case R.id.ivForward:
                reply(2);
                break;
        }
    }

    /**
     * The mode decides which reply type is put on the Intent: 0 means reply, 1 means reply all,
     * and any other value means forward. The session lookup runs on a background thread. If no
     * session is found, or an exception is thrown, nothing happens and this screen stays open. On
     * success, EmailReplyActivity is started with the session and the email, and this activity
     * finishes.
     */
    private void reply(int mode){
        Thread backgroundThread = new Thread(new Runnable() {
            @Override
            public void run() {
                SessionInfo session = null;
                try{
                    Log.e(getClass().getSimpleName(), "emailInfo.getCode()=" + emailInfo.getCode());
                    if(emailInfo.getCode() != 32) {
                        // The first session whose getMessage finds this email's id is used, for
                        // example the inbox session that holds the message.
                        for (SessionInfo s : ClientSingleton.getClassSingleton().getClientConnector().getSessions()) {
                            if (s.getMessage(emailInfo.getId()) != null) {
                                session = s;
                                break;
                            }
                        }
                    }else{
                        // For code 32 no existing session is searched. The chat request is
                        // accepted instead, and the session that comes back is used.
                        session = MobileApplication.getInstance().acceptChatRequest(emailInfo);
                    }
                    Log.e(getClass().getSimpleName(), "session="+session);
                    if(session!=null){
                        final SessionInfo session_ = session;
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Intent email = new Intent(EmailFormActivity.this, EmailReplyActivity.class);
                                email.putExtra("sessionInfo", session_);
                                email.putExtra("emailInfo", emailInfo);
                                if(mode == 0){
                                    email.putExtra(EMAIL_REPLY_MODE, EMAIL_REPLY);
                                }else if(mode == 1){
                                    email.putExtra(EMAIL_REPLY_MODE, EMAIL_REPLY_ALL);
                                }else{
                                    email.putExtra(EMAIL_REPLY_MODE, EMAIL_REPLY_FORWARD);
                                }
                                startActivity(email);
                                finish();
                            }
                        });
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
        backgroundThread.start();
    }

    /**
     * This performs the same lookup as reply, but on the caller's thread. An exception from
     * acceptChatRequest is printed and gives null, while an exception from the session scan
     * reaches the caller.
     */
    private SessionInfo getSessionInfo(){
        //find the session holding this message, or accept the chat request for code 32
        if(emailInfo.getCode() != 32) {
            for (SessionInfo s : ClientSingleton.getClassSingleton().getClientConnector().getSessions()) {
                if (s.getMessage(emailInfo.getId()) != null) {
                    return s;
                }
            }
        }else{
            try {
                return MobileApplication.getInstance().acceptChatRequest(emailInfo);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return null;
    }
}
