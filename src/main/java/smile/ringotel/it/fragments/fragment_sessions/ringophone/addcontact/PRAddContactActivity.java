/*
 * Lets the user pick contacts for a session and returns their user IDs as a result. With the
 * "mode" extra set to true, it instead picks administrators from the session's parties. onCreate
 * resolves the extras into members, parties and admins, then starts MyAsyncTask. That task filters
 * the candidates off the main thread and creates GetSelectedContactsFragment with members and the
 * filtered list. Search text goes to that fragment. onAddContact swaps the checkbox icon on a row,
 * and tvSave collects the checked contacts, always adding the current user's own ID.
 */
package smile.ringotel.it.fragments.fragment_sessions.ringophone.addcontact;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.MyParsel;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.BaseActivity;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.groupsessions.groupsessions.OnAddContactListener;

public class PRAddContactActivity extends BaseActivity implements OnAddContactListener, View.OnClickListener {

    /**
     * Stays null until MyAsyncTask finishes, which is why the search watcher and tvSave check it
     * first.
     */
    private GetSelectedContactsFragment addToChatFragment;
    private Handler mHandler = new Handler();
    private List<ContactInfo> parties = new ArrayList<>();
    private List<ContactInfo> members = new ArrayList<>();
    /**
     * Holds user IDs; the task compares each contact's getUserID against it.
     */
    private List<String> admins = new ArrayList<>();
    /**
     * Decides whether resolved contacts go to members or parties, and which source MyAsyncTask
     * filters.
     */
    private boolean addAdministrators = false;
    private SessionInfo sessionInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rp_add_contact_to_session_activity);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Bundle args = getIntent().getExtras();
        addAdministrators = args.getBoolean("mode", false);

        // With a sessionId, the existing SessionInfo fills in any missing extra: admins from
        // getAdmins and parties from getParties.
        if(getIntent().hasExtra("sessionId")) {
            String sessionId = args.getString("sessionId");
            sessionInfo = ClientSingleton.getClassSingleton().getExistSession(sessionId);

            MyParsel pm = (MyParsel) args.getSerializable("admins");
            if (pm != null) {
                List possibleMembers = pm.getList();
                admins.addAll(possibleMembers);
            } else{
                admins = sessionInfo.getAdmins();
            }

            pm = (MyParsel) args.getSerializable("parties");
            if (pm != null) {
                List possibleParties = pm.getList();
                List<ContactInfo> list = new ArrayList<>();
                // Each entry is a string resolved to a ContactInfo through the client connector.
                // An entry that throws is logged and skipped, so the list can end up shorter than
                // the extra.
                for (int i = 0; i < possibleParties.size(); i++) {
                    String contactData = (String) possibleParties.get(i);
                    try {
                        ContactInfo contactInfo = ClientSingleton.getClassSingleton().getClientConnector().getContact(contactData);
                        list.add(contactInfo);
                    } catch (Exception ex) {
                        MobileApplication.errorToLog(ex);
                    }
                }
                // In normal mode the resolved contacts are the current members handed to the
                // fragment. In admin mode they become parties, the pool MyAsyncTask filters.
                if( !addAdministrators ) {
                    members.addAll(list);

                } else{
                    parties.addAll(list);
                }
            } else {
                if( !addAdministrators ) {
                    members.addAll(sessionInfo.getParties());
                } else{
                    parties.addAll(sessionInfo.getParties());
                }
            }

        } else if(args != null) {

            MyParsel pm = (MyParsel) args.getSerializable("admins");
            if (pm != null) {
                List possibleMembers = pm.getList();
                admins.addAll(possibleMembers);
            }
            pm = (MyParsel) args.getSerializable("parties");
            Log.e(getClass().getSimpleName(), "addAdministrators=" + addAdministrators + " parsel=" + (pm != null ? pm.getList() : null));
            if (pm != null) {
                List possibleParties = pm.getList();
                List<ContactInfo> list = new ArrayList<>();
                for (int i = 0; i < possibleParties.size(); i++) {
                    String contactData = (String) possibleParties.get(i);
                    try {
                        ContactInfo contactInfo = ClientSingleton.getClassSingleton().getClientConnector().getContact(contactData);
                        list.add(contactInfo);
                    } catch (Exception ex) {
                        MobileApplication.errorToLog(ex);
                    }
                }
                if( !addAdministrators ) {
                    members.addAll(list);

                } else{
                    parties.addAll(list);
                }
            }
            Log.e(getClass().getSimpleName(), "addAdministrators addAdministrators=" +addAdministrators+ " members=" + members + " parties=" + parties);
        }


        // The list fragment only appears once this task posts its result, after the rest of
        // onCreate has run.
        new MyAsyncTask().execute();


        initSvnImages();

        EditText etSearch = (EditText) findViewById(R.id.etSearch);
        etSearch.addTextChangedListener(new SearchTextWatcher());

        try {
            MobileApplication.getInstance().setCursorColor(etSearch, getResources().getColor(R.color.cursorColor));
        } catch (Exception ex){
            ex.printStackTrace();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try{
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(ContextCompat.getColor(this, MainActivity.statusBarColor));
            } catch (Exception ex) {
                MobileApplication.errorToLog(ex);
            }
        }

        // This screen hides the search button and the create-session bar; the search field stays.
        findViewById(R.id.ivSearchButton).setVisibility(View.GONE);
        findViewById(R.id.llCreateSession).setVisibility(View.GONE);
    }

    private void initSvnImages(){
        findViewById(R.id.tvSave).setOnClickListener(this);

        ImageCache imageCache = MobileApplication.getInstance().getImageCache();

        MyImageView myImageView = (MyImageView) findViewById(R.id.ivHome);
        myImageView.setImageBitmap(imageCache.getSvgBitmap(R.raw.ic_nav_back));
        myImageView.setOnClickListener(this);
        myImageView = (MyImageView) findViewById(R.id.ivSearchButton);
        myImageView.setImageBitmap(imageCache.getSvgBitmap(R.raw.ic_search));
    }

    class SearchTextWatcher implements TextWatcher{

        /**
         * Snapshot of the field text taken just before each edit, compared in afterTextChanged.
         */
        String before = "";

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            before = s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String searchText = s.toString().toLowerCase();
            // The unchanged snapshot is compared with the lowercased new text. For example, going
            // from "" to "a" differs and is forwarded, while an edit that leaves lowercase text
            // the same returns early.
            if(before.equals(searchText)){
                return;
            }

            if(s == null){
                searchText = "";
            }

            // Text typed before the task has built the fragment is not forwarded.
            if (addToChatFragment != null)
                addToChatFragment.setContacts(searchText);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){

            case R.id.tvSave:

                if (addToChatFragment == null)
                    break;
                // Checked contacts are turned into user IDs with getUserID before being returned.
                List<ContactInfo> checkedContacts = addToChatFragment.getAddToChatAdapter().getCheckedContacts();
                MyParsel pm = new MyParsel();
                for(ContactInfo ci : checkedContacts){
                    pm.addObject(ClientSingleton.getClassSingleton().getUserID(ci));
                }

                // The current user's own ID is appended only if it is absent, so the result always
                // contains it exactly once more than needed at most zero times: selecting yourself
                // does not duplicate it.
                if(!pm.getList().contains(ClientSingleton.getClassSingleton().getClientConnector().getUserId()))
                    pm.getList().add(ClientSingleton.getClassSingleton().getClientConnector().getUserId());

                Intent intent = new Intent();
                intent.putExtra("parties", pm);
                // Under "admins" the caller gets the mode flag, not a list, so it can tell which
                // mode produced "parties".
                intent.putExtra("admins", addAdministrators);
                setResult(RESULT_OK, intent);
                finish();
                break;

            case R.id.ivHome:

                // The back icon closes the screen with RESULT_CANCELED and no data.
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
    }

    @Override
    public void onAddContact(int position, boolean isChecked) {
        // getChildAt indexes the views currently attached to the RecyclerView. The row found this
        // way is walked through all its descendants to reach the cbSelectItem image.
        View childAt = addToChatFragment.getRecyclerView().getChildAt(position);
        ClientSingleton mobileApplication = MobileApplication.getInstance();
        ArrayList<View> allChildren = mobileApplication.getAllChildren(childAt);
        if(allChildren != null) {
            for (View ch : allChildren) {
                if (ch instanceof MyImageView) {
                    MyImageView myImageView = (MyImageView) ch;
                    if (myImageView.getId() == R.id.cbSelectItem) {
                        // When unchecked, icImg stays null and that null is what getSvgBitmap
                        // receives. Any exception from loading or setting the image is logged.
                        Integer icImg= null;
                        try {
                            if (isChecked) {
                                icImg = R.raw.ic_addcontact_check;
                            }
                            Bitmap bitmap = mobileApplication.getImageCache().getSvgBitmap(icImg);
                            myImageView.setImageBitmap(bitmap);
                        } catch (Exception e) {
                            MobileApplication.errorToLog(e);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onAddMember(boolean isOpened) {

    }

    @Override
    public void onAddContact(Object o) {

    }

    private class MyAsyncTask extends AsyncTask<Void, Void, List<ContactInfo>> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected List<ContactInfo> doInBackground(Void... voids) {

            List<ContactInfo> list = new ArrayList<>();
                try {
                    // Admin mode filters the session's parties; normal mode filters every contact
                    // from the client connector. An exception ends the loop, and whatever was
                    // collected so far is still returned.
                    for (ContactInfo ci : addAdministrators ? parties : ClientSingleton.getClassSingleton().getClientConnector().getContacts()){
                        // Contacts with a null or empty name are dropped first.
                        if(ci.getName() == null || ci.getName().length() == 0)
                            continue;

                        // Status -1 is dropped only together with state -1. Statuses 0, 1, 2 and 3
                        // are always dropped, and any other status passes on to the next checks.
                        if(MobileApplication.getContactStatus(ci) == -1 && (ci.getState() == -1))
                            continue;

                        if (MobileApplication.getContactStatus(ci) == 0)
                            continue;

                        if( MobileApplication.getContactStatus(ci) == 3)
                            continue;

                        if (MobileApplication.getContactStatus(ci) == 1)
                            continue;
                        if (MobileApplication.getContactStatus(ci) == 2)
                            continue;

                        // Admin contacts and non-user contacts never appear as candidates.
                        if(ci.isAdmin())
                            continue;

                        if(!ci.isUser())
                            continue;

                        // In normal mode, for an existing session whose status is 1, contacts
                        // already listed as admins are left out.
                        if(!addAdministrators && sessionInfo  != null && sessionInfo.getStatus() == 1)
                            if(admins != null && admins.contains(ClientSingleton.getClassSingleton().getUserID(ci)))
                                continue;

                        // In admin mode, a contact who is already an admin goes into members and
                        // is still listed as a candidate.
                        if(addAdministrators && admins.contains(ClientSingleton.getClassSingleton().getUserID(ci)))
                            members.add(ci);

                        list.add(ci);
                    }

                } catch (Exception e) {
                    MobileApplication.errorToLog(e);
                }
            return list;
        }

        @Override
        protected void onPostExecute(List<ContactInfo> list) {
            // If admin mode found no current admins, the current user's own info becomes the only
            // member.
            if(addAdministrators && members.isEmpty())
                members.add(ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false));
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            // onlyPublic is always false from this screen.
            addToChatFragment = GetSelectedContactsFragment.newInstance(members, list, false);

            ft.replace (R.id.add_contact_container, addToChatFragment, "addToChatFragment");
            // commitAllowingStateLoss lets the replace go through even if the activity saved its
            // state before the background task finished, where commit would throw.
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();

    }


}
