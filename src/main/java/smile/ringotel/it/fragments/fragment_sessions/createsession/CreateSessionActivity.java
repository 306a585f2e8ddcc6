/*
 * Screen for starting a chat, with a back button, a search field and a contact list fragment. Each
 * search edit is lower-cased and passed to the fragment's setContacts. When SMS trunks exist, a
 * non-empty search also shows a row that opens a chat with the typed text itself. Picking a
 * contact broadcasts OPEN_SESSION, picking a group opens its info screen, and closeActivity hides
 * the keyboard and finishes shortly after. While resumed, an avatar receiver forwards image-change
 * broadcasts to the fragment so rows can redraw.
 */
package smile.ringotel.it.fragments.fragment_sessions.createsession;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import smile.android.api.client.Constants;
import smile.android.api.client.IntentConstants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_sessions.createsession.sessionholder.OnSessionsListener;
import smile.ringotel.it.sessions.groupsessions.groupsessions.editgroup.GroupSessionInfoActivity;

public class CreateSessionActivity extends AppCompatActivity implements View.OnClickListener, OnSessionsListener {

    /**
     * Created in onCreate; the search watcher and the avatar receiver both call into it.
     */
    private CreateSessionFragment addToChatFragment = null;
    private EditText etSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.create_session_activity);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // The action icon in the title bar is not used on this screen.
        findViewById(R.id.ivAction).setVisibility(View.GONE);
        etSearch = findViewById(R.id.etSearch);

        // A failure to tint the cursor is printed and ignored, and setup continues.
        try {
            MobileApplication.getInstance().setCursorColor(etSearch, getResources().getColor(R.color.cursorColor));
        } catch (Exception e) {
            e.printStackTrace();
        }

        etSearch.addTextChangedListener(new SearchTextWatcher());

        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.chat_create);

        initSvnImages();
        try {
            addToChatFragment = CreateSessionFragment.newInstance();
            // commitAllowingStateLoss avoids the IllegalStateException a plain commit throws after
            // state is saved, at the cost of possibly losing this transaction.
            fragmentTransaction.replace(R.id.container_body, addToChatFragment, "addToChatFragment");
            fragmentTransaction.commitAllowingStateLoss();

            // setStatusBarColor exists only from Lollipop, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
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

        MyImageView myImageView = findViewById(R.id.ivHome);
        myImageView.setOnClickListener(this);
        // The back icon differs between dark and light theme.
        myImageView.setImageBitmap(imageCache.getSvgBitmap(!ClientSingleton.IS_DARK_THEME ? R.raw.nav_back : R.raw.nav_back_night));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ivHome) {
            closeActivity();
        }
    }

    @Override
    public void onCreateSessionItem(ContactInfo contactInfo) {
        try {
            Intent sessionIntent = new Intent(Constants.OPEN_SESSION);
            sessionIntent.putExtra("contactId", ClientSingleton.getClassSingleton().getUserID(contactInfo));
            sendBroadcast(sessionIntent);
            closeActivity();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateSessionItem(SessionInfo group) {
        // The group object is passed through the client singleton, while the intent carries only
        // its session ID.
        ClientSingleton.getClassSingleton().setObjectParsel(group);
        Intent intent = new Intent(this, GroupSessionInfoActivity.class);
        intent.putExtra("sessionId", group.getSessionId());
        startActivity(intent);
        closeActivity();
    }

    /**
     * Registration here pairs with unregisterReceiver in onPause, so image updates arrive only
     * while the screen is in front. Each resume creates a new receiver.
     */
    @Override
    public void onResume() {
        super.onResume();
        initReceivers();

        // Moving focus from the search field to the list keeps the field from holding focus when
        // the screen resumes.
        etSearch.clearFocus();
        findViewById(R.id.container_body).requestFocus();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(avatarBroadcastReceiver);
    }

    private void initReceivers() {
        IntentFilter intentFilter = new IntentFilter(Constants.IMAGE_LOAD);
        intentFilter.addAction(IntentConstants.CONTACT_IMAGE_CHANGED);
        avatarBroadcastReceiver = new AvatarBroadcastReceiver();
        registerReceiver(avatarBroadcastReceiver, intentFilter);
    }

    private CreateSessionActivity.AvatarBroadcastReceiver avatarBroadcastReceiver;

    class AvatarBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e(this.toString(), "action=" + action);

            // An intent carrying both IDs updates the fragment twice, once per ID.
            if(Constants.IMAGE_LOAD.equals(action) || IntentConstants.CONTACT_IMAGE_CHANGED.equals(action)) {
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

    /**
     * Hides the keyboard for the focused view first, then finishes 50 ms later on the main looper.
     * The result is RESULT_CANCELED even when a chat was opened.
     */
    private void closeActivity() {

        View focusView = getCurrentFocus();
        if (focusView != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        }

        Handler handler = new Handler();
        handler.postDelayed(() -> {
            setResult(RESULT_CANCELED);
            finish();
        }, 50);
    }

    class SearchTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Lower-cased because the adapter matches against lower-cased contact fields.
            String str = editable.toString().toLowerCase();
            Log.e(getClass().getSimpleName(), "str="+str);
            if(editable == null) {
                str = "";
            }
            // The typed-entry row is toggled only when SMS trunks exist; without them it keeps its
            // layout visibility.
            if(MobileApplication.hasSMSTrunks()) {
                setLineVisible(!str.isEmpty());
            }
            addToChatFragment.setContacts(str);
        }
    }

    /**
     * Shows or hides the row for the typed text. The icons and click handler are set only when the
     * row turns visible from another state. The shown name is refreshed on every visible call.
     */
    public void setLineVisible(boolean isVisible) {
        if(isVisible) {
            if(findViewById(R.id.enteredContact).getVisibility() != View.VISIBLE) {
                findViewById(R.id.enteredContact).setVisibility(View.VISIBLE);
                findViewById(R.id.section_title).setVisibility(View.INVISIBLE);
                findViewById(R.id.ivContactState).setVisibility(View.INVISIBLE);

                Bitmap iconBitmap;
                iconBitmap = MobileApplication.getImageCache().svgToBitmap(R.raw.dark_chevron_right, false);
                ((MyImageView) findViewById(R.id.cbSelectItem)).setImageBitmap(iconBitmap);

                iconBitmap = MobileApplication.getImageCache().svgToBitmap(R.raw.ic_ava_user_phone, false);
                ((MyImageView) findViewById(R.id.ivAvatar)).setImageBitmap(iconBitmap);
                // The typed text is looked up first as a number, then as a name, and lookup
                // exceptions count as not found. With no match, CreateSessionForSMS starts with
                // the raw text as contactId; with a match, the normal contact chat path is used.
                findViewById(R.id.card_view).setOnClickListener(v -> {
                    ContactInfo contactInfo = null;
                    String enteredSearch = etSearch.getText().toString();

                    try {
                        contactInfo = ClientSingleton.getClassSingleton().getContactByNumber(enteredSearch);
                    }catch (Exception e) {
                    }
                    if(contactInfo == null) {
                        try {
                            contactInfo = ClientSingleton.getClassSingleton().getContactByName(enteredSearch);
                        }catch (Exception e) {
                        }
                    }
                    if(contactInfo == null) {
                        Intent smsIntent = new Intent(this, CreateSessionForSMS.class);
                        smsIntent.putExtra("contactId", etSearch.getText().toString());
                        startActivity(smsIntent);
                        closeActivity();
                    } else {
                        onCreateSessionItem(contactInfo);
                    }
                });
            }
            String contactName = etSearch.getText().toString();
            ((TextView) findViewById(R.id.tvUserName)).setText(contactName);
        } else {
            if(findViewById(R.id.enteredContact).getVisibility() != View.GONE) {
                findViewById(R.id.enteredContact).setVisibility(View.GONE);
            }
        }
    }
}
