/*
 * Lets the user type a text message for a recipient id passed in the "contactId" extra, send it as
 * an SMS, and then move to the chat screen. onCreate shows the recipient in a label and focuses
 * the input. The send button passes the label text and the message to AudioCaller.sendShellSMS. It
 * stores the returned SessionInfo in ClientSingleton's shared object slot and then starts
 * RingotelChatActivity. While the screen is resumed, a receiver for OPEN_SESSION_AFTER_SMS also
 * opens the chat. Each exit path goes through closeActivity, which hides the keyboard and finishes
 * with RESULT_CANCELED after 50 ms.
 */
package smile.ringotel.it.fragments.fragment_sessions.createsession;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import smile.android.api.audio.AudioCaller;
import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_sessions.createsession.sessionholder.OnSessionsListener;
import smile.ringotel.it.sessions.chat.RingotelChatActivity;
import smile.ringotel.it.sessions.groupsessions.groupsessions.editgroup.GroupSessionInfoActivity;

public class CreateSessionForSMS extends  AppCompatActivity  implements View.OnClickListener, OnSessionsListener {


    /**
     * Created and registered in onResume and unregistered in onPause, so it holds the receiver
     * registered by the latest resume.
     */
    private SendBroadcastReceiver sendBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.chat_sms_dialog);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // The label filled here is later read back in onClick as the SMS destination; with no
        // extra, the label keeps its layout text.
        String userId = getIntent().getStringExtra("contactId");
        if (userId != null)
            ((TextView)findViewById(R.id.tvUserName)).setText(userId);
        EditText mTypeFormView = findViewById(R.id.etChatMessage);

        try
        {
            // A failure to tint the cursor is only logged, so the screen still opens.
            MobileApplication.getInstance().setCursorColor(mTypeFormView, getResources().getColor(R.color.cursorColor));

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        initSvnImages();

        // setStatusBarColor exists only from API 21, and the window must draw system bar
        // backgrounds for the colour to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(MainActivity.statusBarColor));

        }
        mTypeFormView.setFocusableInTouchMode(true);
        mTypeFormView.requestFocus();

    }


    @Override
    public void onBackPressed() {
        Log.e(getClass().getSimpleName(), "onBackPressed");
        // closeActivity only schedules finish 50 ms later, so the default back handling here runs
        // first.
        closeActivity();
        super.onBackPressed();
    }



    /**
     * Makes this activity the send button's click handler and draws the button from an SVG raw
     * resource through the shared image cache.
     */
    private void initSvnImages() {
        ImageCache imageCache = MobileApplication.getInstance().getImageCache();
        MyImageView send_sms = findViewById(R.id.ivSendSmsButton);
        send_sms.setOnClickListener(this);
        send_sms.setImageBitmap(imageCache.getSvgBitmap(R.raw.chat_send_sms));
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
           closeActivity();
        }
        // Returning true for every item marks all menu selections as handled, including ones other
        // than home.
        return true;
    }



    @Override
    public void onClick(View view) {
        EditText mTypeFormView;
        Intent loginIntent;

        switch (view.getId())
        {
            case R.id.ivSendSmsButton:

                mTypeFormView = findViewById(R.id.etChatMessage);
                // An empty field sends nothing, but whitespace-only text is not empty and is sent.
                if (!mTypeFormView.getText().toString().isEmpty()) {

                        // The destination comes from the label's current text, not straight from
                        // the intent extra.
                        SessionInfo sessionInfo = AudioCaller.sendShellSMS(((TextView)findViewById(R.id.tvUserName)).getText().toString(), mTypeFormView.getText().toString());


                    // The chat intent carries no extras, so the session must be placed in the
                    // singleton before startActivity.
                    ClientSingleton.getClassSingleton().setObjectParsel(sessionInfo);
                    loginIntent = new Intent(this, RingotelChatActivity.class);
                    startActivity(loginIntent);
                   closeActivity();

                }
                break;


        }

    }

    /**
     * The filter admits only OPEN_SESSION_AFTER_SMS; on that broadcast the chat opens on whatever
     * session the singleton already holds.
     */
    private void initReceivers() {
        IntentFilter intentFilter = new IntentFilter(Constants.OPEN_SESSION_AFTER_SMS);
        sendBroadcastReceiver = new  SendBroadcastReceiver();
        this.registerReceiver( sendBroadcastReceiver , intentFilter);
    }

    @Override
    public void onCreateSessionItem(ContactInfo contactInfo) {
        try
        {
            // Instead of opening a chat itself, this hands the contact's user id, under
            // "contactId", to whatever receives OPEN_SESSION.
            Intent broadcast = new Intent(Constants.OPEN_SESSION);
            broadcast.putExtra("contactId", ClientSingleton.getClassSingleton().getUserID(contactInfo));
            this.sendBroadcast(broadcast);

            closeActivity();
        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    @Override
    public void onCreateSessionItem(SessionInfo sessionInfo) {
        // The group info screen gets the session both from the singleton slot and by id in the
        // "sessionId" extra.
        ClientSingleton.getClassSingleton().setObjectParsel(sessionInfo);
        Intent loginIntent = new Intent(this, GroupSessionInfoActivity.class);
        loginIntent.putExtra("sessionId", sessionInfo.getSessionId());

        startActivity(loginIntent);
        closeActivity();
    }


    class SendBroadcastReceiver extends BroadcastReceiver {


        @Override
        public void onReceive( Context context, Intent intent) {
            String action = intent.getAction();

            // Guards on the action even though the registered filter already limits it to this
            // one.
            if (Constants.OPEN_SESSION_AFTER_SMS.equals(action))
            {
                ClientSingleton.toLog(getClass().getSimpleName() ,  "SendBroadcastReceiver=" + ClientSingleton.getClassSingleton().getObjectParsel());

                Intent loginIntent = new Intent(CreateSessionForSMS.this, RingotelChatActivity.class);
                startActivity(loginIntent);
                closeActivity();
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Registration lasts only from resume to pause, so a broadcast sent while this screen is
        // paused is not handled here.
        initReceivers();

    }

    @Override
    public void onPause() {
        super.onPause();
        if (sendBroadcastReceiver!=null)
            this.unregisterReceiver(sendBroadcastReceiver);

    }


    /**
     * Hides the soft keyboard if a view has focus, then finishes. The result is always
     * RESULT_CANCELED, even after an SMS was sent.
     */
    private void closeActivity(){
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // The finish is posted with a 50 ms delay on the looper of the calling thread rather than
        // run at once.
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            setResult(RESULT_CANCELED);
            finish();
        }, 50);
    }

}
