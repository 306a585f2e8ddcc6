/*
 * Lets the user pick a contact to chat with, or go on to build a group or channel. onCreate sets
 * the title, the create bar's label and the search box, then places a GetSelectedContactsFragment
 * over the connector's contacts. The fragment reports taps through onCreateSessionItem, which
 * forwards to onAddContact; that broadcasts OPEN_SESSION with an id and closes the screen. Typing
 * in the search box runs SearchTextWatcher, which hides or shows the create bar and asks the
 * fragment to filter again.
 */
package smile.ringotel.it.fragments.fragment_sessions.ringophone.createsession;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.BaseActivity;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.addcontact.GetSelectedContactsFragment;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.createsession.sessionholder.OnSessionsListener;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.groupsessions.newgroup.PRNewGroupSessionActivity;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.groupsessions.newgroup.PRNewPublicSessionActivity;
import smile.ringotel.it.sessions.groupsessions.groupsessions.OnAddContactListener;

/**
 * Screen for starting a chat: tapping a contact opens the chat with it, and the create bar above
 * the list opens the new group screen, or the new channel screen with the boolean
 * "isPublicChannel" extra. The search box filters the list.
 */
public class PRCreateSessionActivity extends BaseActivity implements OnSessionsListener, OnAddContactListener, View.OnClickListener {

    /**
     * Set in onCreate; the search watcher checks both it and its adapter for null before filtering
     * through it.
     */
    private GetSelectedContactsFragment addToChatFragment;
    private EditText etSearch;
    /**
     * Read once from the intent, false when the extra is missing. It picks the create bar's label
     * and the screen that bar opens, and it is passed on to that screen.
     */
    private boolean isPublicChannel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rp_add_contact_to_session_activity);
        // Stops the keyboard from opening when the window gains focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        isPublicChannel = getIntent().getBooleanExtra("isPublicChannel", false);

        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.chat_create);
        ((TextView) findViewById(R.id.tvCreateSession)).setText(isPublicChannel ? R.string.new_public_chat : R.string.new_group_chat);
        findViewById(R.id.llCreateSession).setOnClickListener(this);
        // Save and the separate search button are not used here, because a tap on a row acts at
        // once.
        findViewById(R.id.tvSave).setVisibility(View.GONE);
        findViewById(R.id.ivSearchButton).setVisibility(View.GONE);

        ImageCache imageCache = MobileApplication.getInstance().getImageCache();
        MyImageView ivHome = (MyImageView) findViewById(R.id.ivHome);
        ivHome.setImageBitmap(imageCache.getSvgBitmap(R.raw.ic_nav_back));
        ivHome.setOnClickListener(this);

        etSearch = (EditText) findViewById(R.id.etSearch);
        etSearch.addTextChangedListener(new SearchTextWatcher());

        // The fragment filters the connector's contacts itself; with none it lists the staff.
        ClientConnector clientConnector = ClientSingleton.getClassSingleton().getClientConnector();
        // A missing connector gives an empty list, so the fragment is never handed null.
        List<ContactInfo> contacts = clientConnector == null ? new ArrayList<>() : clientConnector.getContacts();
        addToChatFragment = GetSelectedContactsFragment.newInstance(new ArrayList<>(), contacts, false);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.add_contact_container, addToChatFragment, "addToChatFragment");
        // commitAllowingStateLoss lets the commit go through even after the activity's state has
        // been saved; the transaction may then be lost if the activity is restored.
        ft.commitAllowingStateLoss();
    }

    /**
     * True while the search box holds text; the list then leaves the create bar as it is.
     */
    public boolean isHasSearchString() {
        return etSearch != null && etSearch.getText().length() > 0;
    }

    public void setCreateSessionVisibility(int visibility) {
        findViewById(R.id.llCreateSession).setVisibility(visibility);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ivHome) {
            // Only this exit sets a result; opening a chat or the group screen sets none.
            setResult(RESULT_CANCELED);
            finish();
        } else if (id == R.id.llCreateSession) {
            // The new screen is started and this one is finished, so going back from the group or
            // channel screen does not return here.
            Intent intent = new Intent(this, isPublicChannel ? PRNewPublicSessionActivity.class : PRNewGroupSessionActivity.class);
            intent.putExtra("isPublicChannel", isPublicChannel);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onCreateSessionItem(ContactInfo contactInfo) {
        // Contact taps take the same path as onAddContact, so both listener interfaces open a chat
        // the same way.
        onAddContact(contactInfo);
    }

    /**
     * Opens the chat with the tapped contact, or the tapped session, through OPEN_SESSION and
     * closes this screen.
     */
    @Override
    public void onAddContact(Object object) {
        Intent intent = new Intent(Constants.OPEN_SESSION);
        if (object instanceof SessionInfo) {
            intent.putExtra("sessionId", ((SessionInfo) object).getSessionId());
        } else if (object instanceof ContactInfo) {
            // For a contact, the id sent comes from getUserID on the client singleton.
            intent.putExtra("contactId", ClientSingleton.getClassSingleton().getUserID((ContactInfo) object));
        } else {
            // An object that is neither a session nor a contact sends no broadcast, and the screen
            // stays open.
            return;
        }
        sendBroadcast(intent);
        // finish waits 50 ms on this thread's looper after the broadcast has been sent.
        new Handler().postDelayed(this::finish, 50);
    }

    /**
     * The other OnAddContactListener calls are not used on this screen, so they do nothing.
     */
    @Override
    public void onAddContact(int position, boolean checked) {
    }

    @Override
    public void onAddMember(boolean admin) {
    }

    class SearchTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * Lower-cased, as the list matches it against lower-cased contact fields. The create bar
         * shows only without a search.
         */
        @Override
        public void afterTextChanged(Editable s) {
            // Typing "Ann" sends "ann" to setContacts and hides the bar; clearing the box sends ""
            // and shows the bar again.
            String searchText = s.toString().toLowerCase();
            setCreateSessionVisibility(searchText.isEmpty() ? View.VISIBLE : View.GONE);
            // Text that changes before the adapter exists is not applied until the next change.
            if (addToChatFragment != null && addToChatFragment.getAddToChatAdapter() != null)
                addToChatFragment.setContacts(searchText);
        }
    }
}
