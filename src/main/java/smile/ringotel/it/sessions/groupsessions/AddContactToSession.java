/*
 * Lets the user pick contacts to add to a chat session, or, in administrator mode, pick which
 * parties become administrators, and returns the chosen user IDs as the activity result. onCreate
 * reads the session, admins and parties from the intent extras. A background task then filters the
 * candidate contacts and, back on the main thread, installs a GetSelectedContactsFragment with the
 * existing members and the candidates. The fragment field stays null until that task finishes, so
 * the click, check-all, avatar and search handlers check for null first. An avatar receiver
 * registered in onResume and removed in onPause refreshes rows when images change.
 */
package smile.ringotel.it.sessions.groupsessions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.client.Constants;
import smile.android.api.client.IntentConstants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.MyParsel;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.addcontactstogroup.GetSelectedContactsFragment;

public class AddContactToSession extends AppCompatActivity implements GetSelectedContactsFragment.OnAddToChatListFragmentInteractionListener, View.OnClickListener {
    /**
     * Read from the "mode" extra; picks the title, the source of candidates, and whether loaded
     * parties go to members or to parties.
     */
    private boolean addAdministrators = false;
    private Handler mHandler = new Handler();
    /**
     * Candidate pool in administrator mode, built from the "parties" extra or from the session's
     * parties.
     */
    private List<ContactInfo> parties = new ArrayList<>();
    /**
     * Contacts handed to the fragment as existing members: loaded parties when adding people, and
     * candidates who are already admins in administrator mode.
     */
    private List<ContactInfo> members = new ArrayList<>();
    /**
     * User IDs of current administrators; may be replaced wholesale by the session's own list.
     */
    private List<String> admins = new ArrayList<>();
    private GetSelectedContactsFragment addToChatFragment;
    private AvatarBroadcastReceiver avatarBroadcastReceiver;
    /**
     * Filtered candidates, written on the background thread and read only in onPostExecute after
     * it completes.
     */
    private List<ContactInfo> contacts = new ArrayList<>();
    private SessionInfo sessionInfo;
    /**
     * Toggle state of the check-all button; only that button changes it.
     */
    private boolean isChecked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_contact_to_session_activity);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Bundle extras = getIntent().getExtras();
        Log.e(getClass().getSimpleName(), "extras=" + extras + " getIntent().getExtras()=" + getIntent().getExtras());
        // With a session ID, a missing admins or parties extra falls back to the session's own
        // lists; without one, only the extras are used and missing lists stay empty.
        if (getIntent().hasExtra("sessionId")) {
            String sessionId = extras.getString("sessionId");
            addAdministrators = extras.getBoolean("mode", false);

            sessionInfo = ClientSingleton.getClassSingleton().getClientConnector().getSessionInfo(sessionId);

            MyParsel adminArrayList = (MyParsel) extras.getSerializable("admins");
            if (adminArrayList != null) {
                List admins = adminArrayList.getList();
                this.admins.addAll(admins);
            } else {
                this.admins = sessionInfo.getAdmins();
            }

            MyParsel partiesArrayList = (MyParsel) extras.getSerializable("parties");
            if (partiesArrayList != null) {
                List<Object> partiesArray = partiesArrayList.getList();
                List<ContactInfo> tmpMembers = new ArrayList<>();
                // Each entry is cast to a user ID string; an ID whose lookup throws is logged and
                // skipped, so the result can be shorter than the extra.
                for (int i = 0; i < partiesArray.size(); i++) {
                    String userId = (String) partiesArray.get(i);
                    ContactInfo contact;
                    try {
                        contact = ClientSingleton.getClassSingleton().getClientConnector().getContact(userId);
                        tmpMembers.add(contact);
                    } catch (Exception e) {
                        MobileApplication.errorToLog(e);
                    }
                }

                // The same loaded contacts count as existing members when adding people, but
                // become the candidate pool when choosing administrators.
                if (!addAdministrators) {
                    members.addAll(tmpMembers);
                } else {
                    parties.addAll(tmpMembers);
                }
            } else {
                if (!addAdministrators) {
                    members.addAll(sessionInfo.getParties());
                } else {
                    parties.addAll(sessionInfo.getParties());
                }
            }
        } else if (extras != null) {
            addAdministrators = extras.getBoolean("mode", false);

            MyParsel adminArrayList = (MyParsel) extras.getSerializable("admins");
            if (adminArrayList != null) {
                List admins = adminArrayList.getList();
                this.admins.addAll(admins);
            }

            MyParsel partiesArrayList = (MyParsel) extras.getSerializable("parties");
            if (partiesArrayList != null) {
                List<Object> partiesArray = partiesArrayList.getList();
                List<ContactInfo> tmpMembers = new ArrayList<>();
                for (int i = 0; i < partiesArray.size(); i++) {
                    String userId = (String) partiesArray.get(i);
                    ContactInfo contact;
                    try {
                        contact = ClientSingleton.getClassSingleton().getClientConnector().getContact(userId);
                        tmpMembers.add(contact);
                    } catch (Exception e) {
                        MobileApplication.errorToLog(e);
                    }
                }

                if (!addAdministrators) {
                    members.addAll(tmpMembers);
                } else {
                    parties.addAll(tmpMembers);
                }
            }
        }

        // Candidate loading runs off the main thread; the fragment is created only in
        // onPostExecute.
        MyAsyncTask asyncTask = new MyAsyncTask();
        asyncTask.execute();

        initSvnImages();

        if (addAdministrators) {
            ((TextView) findViewById(R.id.tvTitle)).setText(getString(R.string.group_label7_));
        } else {
            ((TextView) findViewById(R.id.tvTitle)).setText(R.string.search_label1);
        }

        EditText etSearch = findViewById(R.id.etSearch);
        etSearch.addTextChangedListener(new SearchTextWatcher());
        // A failure to tint the cursor is only printed and does not stop the screen from opening.
        try{
            MobileApplication.getInstance().setCursorColor(etSearch, getResources().getColor(R.color.cursorColor));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void initSvnImages(){
        ImageCache imageCache = MobileApplication.getInstance().getImageCache();
        MyImageView imageView = findViewById(R.id.ivHome);
        imageView.setOnClickListener(this);
        imageView.setImageBitmap(imageCache.getSvgBitmap((ClientSingleton.IS_DARK_THEME)?R.raw.nav_back_night:R.raw.nav_back));

        imageView = findViewById(R.id.ivAction);
        imageView.setImageBitmap(imageCache.getSvgBitmap((ClientSingleton.IS_DARK_THEME)?R.raw.nav_done_night:R.raw.nav_done));
        imageView.setOnClickListener(this);

        imageView = findViewById(R.id.ivCheckAll);
        imageView.setImageBitmap(imageCache.getSvgBitmap(R.raw.chat_checkbox_dark));
        imageView.setOnClickListener(this);

        imageView = findViewById(R.id.ivSearchButton);
        imageView.setImageBitmap(imageCache.getSvgBitmap(R.raw.search_img));

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ivHome:
                // Back returns RESULT_CANCELED with no data.
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.ivAction:
                // Taps before the background load finishes find no fragment and are ignored.
                if (addToChatFragment == null) {
                    break;
                }
                List<ContactInfo> selectedContacts = addToChatFragment.getAddToChatAdapter().getCheckedContacts();

                MyParsel myParsel = new MyParsel();

                // Repeated user IDs are skipped, so each appears once; checked contacts A, B, A
                // give the list [A, B].
                for(ContactInfo contactInfo : selectedContacts){
                    if (myParsel.getList().contains(ClientSingleton.getClassSingleton().getUserID(contactInfo))){
                        continue;
                    }
                    myParsel.addObject(ClientSingleton.getClassSingleton().getUserID(contactInfo));
                    MobileApplication.toLog(toString(), "AddContact list contactInfo=" + contactInfo);
                }

                Intent intent = new Intent();
                intent.putExtra("parties", myParsel);
                // The boolean tells the caller which mode produced the parties list.
                intent.putExtra("admins", addAdministrators);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.ivCheckAll:
                if (addToChatFragment == null) {
                    break;
                }
                // Alternates between checking and unchecking every row. Individual row taps do not
                // change the flag, so the first press after manual ticks still checks all.
                if (!isChecked) {
                    addToChatFragment.getAddToChatAdapter().setCheckedAll();
                    isChecked = true;
                } else {
                    addToChatFragment.getAddToChatAdapter().unCheck();
                    isChecked = false;
                }
                break;
        }
    }

    @Override
    public void onAddToChatListFragmentInteraction(ContactInfo item) {
    }

    @Override
    public void onAddToChatListFragmentInteraction(int position, boolean isChecked) {
        // Looks up the row by child index of the RecyclerView, walks all of its descendants to the
        // cbSelectItem image, and sets the check bitmap when checked or no bitmap when unchecked.
        View headerView = addToChatFragment.getRecyclerView().getChildAt(position);

        ArrayList<View> children = MobileApplication.getInstance().getAllChildren(headerView);
        if (children != null) {
            for (View view : children) {
                if (view instanceof MyImageView) {
                    MyImageView imageView = ((MyImageView) view);
                    if (imageView.getId() == R.id.cbSelectItem) {
                        try {
                            Bitmap bitmap = null;
                            if (isChecked) {
                                bitmap = MobileApplication.getInstance().getImageCache().getSvgBitmap(R.raw.ic_addcontact_check);
                            }
                            imageView.setImageBitmap(bitmap);
                        } catch (Exception e) {
                            MobileApplication.errorToLog(e);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        // A new receiver is created and registered on each resume and unregistered in onPause, so
        // registrations stay paired one to one.
        initReceivers();
        super.onResume();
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

    /**
     * Refreshes the fragment row whose ID matches the contactId or sessionId extra; when both
     * extras are present, both rows are updated.
     */
    class AvatarBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e(toString(), "action="+action);

            if(Constants.IMAGE_LOAD.equals(action) || IntentConstants.CONTACT_IMAGE_CHANGED.equals(action)) {

                if (addToChatFragment == null) {
                    return;
                }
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

    class MyAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                List<ContactInfo> contactsTemp;
                if(!addAdministrators) {
                    contactsTemp = ClientSingleton.getClassSingleton().getClientConnector().getContacts();
                } else {
                    contactsTemp = parties;
                }
                for (ContactInfo mContact : contactsTemp) {
                    // Skipped in order: unnamed contacts, contacts whose status and state are both
                    // -1, contacts with status 0 to 3, admin contacts, and non-users.
                    if (mContact.getName() == null || mContact.getName().length() == 0) {
                        continue;
                    }

                    if (MobileApplication.getContactStatus(mContact) == -1 && mContact.getState() == -1) {
                        continue;
                    }

                    if (MobileApplication.getContactStatus(mContact) == 0 || MobileApplication.getContactStatus(mContact) == 3 || MobileApplication.getContactStatus(mContact) == 1 || MobileApplication.getContactStatus(mContact) == 2) {
                        continue;
                    }

                    if (mContact.isAdmin()) {
                        continue;
                    }

                    if (!mContact.isUser()) {
                        continue;
                    }

                    // Outside administrator mode, in a session with status 1, current admins are
                    // not offered again.
                    if(!addAdministrators && sessionInfo != null && sessionInfo.getStatus() == 1 && admins != null && admins.contains(ClientSingleton.getClassSingleton().getUserID(mContact))) {
                        continue;
                    }

                    // In administrator mode, a party who is already an admin is added to members
                    // and still stays in contacts as a candidate.
                    if(addAdministrators && admins.contains(ClientSingleton.getClassSingleton().getUserID(mContact))) {
                        members.add(mContact);
                    }

                    contacts.add(mContact);
                }
            } catch (Exception e) {
                MobileApplication.errorToLog(e);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread. commitAllowingStateLoss lets the transaction run even after
            // the activity state has been saved, at the cost of that change possibly not being
            // restored.
            FragmentTransaction fmt = getSupportFragmentManager().beginTransaction();

            addToChatFragment = GetSelectedContactsFragment.newInstance();
            addToChatFragment.setMembers(members);
            // Members must be set along with the candidates before the fragment is attached, so it
            // starts with both lists.
            addToChatFragment.setSessionParties(contacts);

            fmt.replace(R.id.container_body, addToChatFragment, "addToChatFragment");

            fmt.commitAllowingStateLoss();

            // The progress bar stays until the fragment is installed.
            findViewById(R.id.progressBar).setVisibility(View.GONE);

            Log.e(getClass().getSimpleName(), "3="+System.currentTimeMillis());
        }
    }

    class SearchTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The query is lowercased before it is passed on, and each edit refilters the fragment
            // with the whole text. Edits made before the fragment exists are not applied until the
            // next change.
            String str = s.toString().toLowerCase();
            Log.e(getClass().getSimpleName(), "str="+str);
            if (s == null) str = "";
            if (addToChatFragment != null) {
                addToChatFragment.setContacts(str);
            }

        }
    }
}
