/*
 * Runs the screen for picking a contact to chat with: it hosts GetContactsFragment, feeds it the
 * lowercased search text, and opens the chosen contact's existing session. Typing in the search
 * field goes through SearchTextWatcher to the fragment's setContacts, which refilters the adapter
 * in the background. The fragment's list reports a picked contact back through
 * onCreateSessionItem, which broadcasts OPEN_SESSION and then closes the activity. While the
 * activity is resumed, a receiver listens for avatar load and change broadcasts and asks the
 * fragment to redraw the matching rows.
 */
package smile.ringotel.it.sessions.createsession;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.createsession.sessionholder.OnSessionsListener;

public class CreateSessionActivity extends AppCompatActivity implements View.OnClickListener, OnSessionsListener {


    /**
     * Set in onCreate; the search watcher and avatar receiver both call into it, so they depend on
     * onCreate having run first.
     */
    private GetContactsFragment addToChatFragment = null;
    /**
     * A new instance is created on every resume and unregistered on every pause, so exactly one
     * registration exists while the screen is in the foreground.
     */
    private AvatarBroadcastReceiver avatarBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_contact_to_session_activity);
        // The transaction is opened here but only filled and committed further down, after the
        // header views are set up.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        findViewById(R.id.ivAction).setVisibility(View.GONE);

        final EditText editText = (EditText) findViewById(R.id.etSearch);
        try {
            MobileApplication.getInstance().setCursorColor(editText, getResources().getColor(R.color.cursorColor));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each edit of the search field goes on to start a new background filter in the adapter.
        editText.addTextChangedListener(new SearchTextWatcher());
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.chat_create);
        findViewById(R.id.ivCheckAll).setVisibility(View.GONE);
        // Sets up the back and search icons from SVG resources and wires the back icon to onClick.
        initSvnImages();
        try {

            addToChatFragment = GetContactsFragment.newInstance();
            fragmentTransaction.replace(R.id.container_body, addToChatFragment, "addToChatFragment");
            // Allowing state loss lets the commit go through even if the activity state has
            // already been saved, at the cost of the transaction not being restored.
            fragmentTransaction.commitAllowingStateLoss();
            // setStatusBarColor exists only from Lollipop on, so older devices keep the default
            // status bar.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(getResources().getColor(MainActivity.statusBarColor));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initSvnImages() {
        ImageCache imageCache = MobileApplication.getInstance().getImageCache();
        MyImageView back = (MyImageView) findViewById(R.id.ivHome);
        back.setOnClickListener(this);
        // Picks the night variant of each icon when the client is in dark theme.
        back.setImageBitmap(imageCache.getSvgBitmap(!ClientSingleton.IS_DARK_THEME ? R.raw.nav_back : R.raw.nav_back_night));
        MyImageView search = (MyImageView) findViewById(R.id.ivSearchButton);
        search.setImageBitmap(imageCache.getSvgBitmap(!ClientSingleton.IS_DARK_THEME ? R.raw.toolpad_search : R.raw.toolpad_search_night));
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivHome:
                // RESULT_CANCELED tells the caller that no session was opened.
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
    }

    @Override
    public void onCreateSessionItem(final ContactInfo contactInfo) {
        try {
            ClientSingleton client = ClientSingleton.getClassSingleton();
            SessionInfo sessionInfo = null;
            // Any exception raised during the lookup, logging or broadcast is printed, and then
            // the activity stays open without broadcasting.
            sessionInfo = client.getExistSessionInfoByUserId(contactInfo.getUserID());
            Log.e(getClass().getSimpleName(), "contactInfo=" + contactInfo + " sessionInfo=" + sessionInfo + " id=" + sessionInfo.getSessionId());
            Intent intent = new Intent(smile.android.api.client.Constants.OPEN_SESSION);
            intent.putExtra("sessionId", sessionInfo.getSessionId());
            // The session id travels to whichever receiver handles OPEN_SESSION, so this activity
            // does not open the session itself.
            sendBroadcast(intent);
            // Finishing is delayed by 20 ms on the main looper, so the broadcast is sent before
            // the activity closes.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 20L);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so avatar updates reach the list only while it is
        // visible.
        initReceivers();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(avatarBroadcastReceiver);
    }

    private void initReceivers() {

        IntentFilter intentFilter = new IntentFilter(smile.android.api.client.Constants.IMAGE_LOAD);
        intentFilter.addAction(smile.android.api.client.IntentConstants.CONTACT_IMAGE_CHANGED);
        avatarBroadcastReceiver = new AvatarBroadcastReceiver();
        registerReceiver(avatarBroadcastReceiver, intentFilter);
    }

    /**
     * Turns image broadcasts into row refreshes by passing the contact id or session id in the
     * intent to the fragment's updateHolder.
     */
    class AvatarBroadcastReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(final Context context, final Intent intent) {

            String action = intent.getAction();

            Log.e(this.toString(), "action=" + action);
            if (smile.android.api.client.Constants.IMAGE_LOAD.equals(action) || smile.android.api.client.IntentConstants.CONTACT_IMAGE_CHANGED.equals(action)) {
                // An intent can carry both extras; each one triggers its own refresh pass.
                if (intent.hasExtra("contactId")) {
                    String contactId = intent.getStringExtra("contactId");
                    addToChatFragment.updateHolder(contactId);
                }
                if (intent.hasExtra("sessionId")) {
                    String sessionId = intent.getStringExtra("sessionId");
                    addToChatFragment.updateHolder(sessionId);
                }
            }
        }

    }

    class SearchTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable editable) {
            // The adapter lowercases contact fields before matching, so the query is lowercased
            // here to make the search case-insensitive.
            final String str = (editable.toString().toLowerCase());
            String s;
            Log.e(getClass().getSimpleName(), "str=" + str);
            if (editable == null) {
                s = "";
            } else {
                s = str;
            }
            // An empty string makes the adapter list all eligible contacts with no filter.
            addToChatFragment.setContacts(s);

        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }
    }

}
