/*
 * Lets the user pick targets in one of two modes, chosen by the addPeople extra. In forward mode,
 * a SendToSessionFragment list is shown, and the MessageInfo objects held on the application
 * object are sent to each checked contact or session. In add-people mode, a GetSelContactsFragment
 * is shown, and its static checkedItems list is compared with the session's parties. The toolbar
 * OK item runs the matching action and then finishes with RESULT_OK after a 200 ms delay; home and
 * back finish with RESULT_CANCELED. The search view filters the forward list in place, or reloads
 * the add-people adapter with the query. onCreate must run first, because it sets sessionInfo,
 * selectedHolders and the wait dialog that the later handlers read.
 */
package smile.ringotel.it.sessions.sendtosession;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import smile.android.api.client.SendRequest;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.files.FileUtils;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.getselected.GetSelContactsFragment;

public class SendToSessionActivity extends AppCompatActivity implements SendToSessionFragment.OnAddToChatListFragmentInteractionListener {

    /**
     * Set only when addPeople is false; search and the OK handler test addPeople before they reach
     * code that reads it.
     */
    private SendToSessionFragment addToChatFragment;
    /**
     * Looked up from the sessionId extra. In forward mode it is the source session: its toString
     * prefixes each forwarded text, and it is skipped as a target. In add-people mode it is the
     * session whose parties are compared and updated.
     */
    private SessionInfo sessionInfo;
    /**
     * The empty list is replaced in onCreate by the object the application holds, cast unchecked;
     * each element is treated as a MessageInfo only when sendMessageToContact iterates.
     */
    private List<MessageInfo> selectedHolders = new ArrayList<>();

    /**
     * Created in onCreate and shown by updateSessionMembers; closeWaitDialog sets it back to null.
     */
    private ProgressDialog waitDialog;
    /** Started with the extra addPeople: the contacts checked in the list join the chat. */
    private boolean addPeople;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_contact_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(R.string.choice_contact);

        String sessionId = getIntent().getStringExtra("sessionId");
        Log.e(getClass().getSimpleName(), "GetSelContactsActivity sessionId=" + sessionId);

        // The messages to forward come from the application object rather than from the intent
        // extras.
        selectedHolders = (List<MessageInfo>) MobileApplication.getInstance().getObjectParsel();

        sessionInfo = ClientSingleton.getClassSingleton().getClientConnector().getSessionInfo(sessionId);

        addPeople = getIntent().getBooleanExtra("addPeople", false);
        // checkedItems is static, so it is cleared here so that ticks from an earlier picker
        // instance do not carry into this one.
        if (addPeople) GetSelContactsFragment.checkedItems.clear();
        else addToChatFragment = SendToSessionFragment.newInstance(false, sessionId);
        FragmentManager fm = getSupportFragmentManager();
        // The tag "getSelContactsFragment" is the one search() looks up, so the two must stay the
        // same.
        FragmentTransaction ft = addPeople ? fm.beginTransaction().replace(R.id.container_body, GetSelContactsFragment.newInstance(false, sessionId), "getSelContactsFragment")
                : fm.beginTransaction().replace(R.id.container_body, addToChatFragment, "addToChatFragment");
        // The commit goes through even after the state has been saved, but the transaction may
        // then be lost if the activity is restored.
        ft.commitAllowingStateLoss();


        // setStatusBarColor exists only from Lollipop, and it needs
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(MainActivity.statusBarColor));
        }
        // Must run before any OK press, since showWaitDialog dereferences waitDialog.
        initWaitDialog();
    }

    /**
     * The contact variant of the callback does nothing in this activity.
     */
    @Override
    public void onAddToChatListFragmentInteraction(ContactInfo contact) {
    }

    /**
     * Shows or clears a row's check mark. It walks every descendant view of the row and sets the
     * MyImageView with id cbSelectItem to the cached check SVG, or to null when unchecked.
     */
    @Override
    public void onAddToChatListFragmentInteraction(int position, boolean checked) {

        // position indexes the RecyclerView's currently attached child views, not adapter
        // positions, so the caller must pass the child index.
        View view = addToChatFragment.getRecyclerView().getChildAt(position);

        ArrayList<View> childrenList = MobileApplication.getInstance().getAllChildren(view);

        if (childrenList != null) {
            for (View v : childrenList) {
                if (v instanceof MyImageView) {
                    MyImageView mv = (MyImageView) v;
                    if (mv.getId() == R.id.cbSelectItem) {
                        // If the SVG fails to render, the stack trace is printed and the row's
                        // mark stays as it was.
                        try {
                            mv.setImageBitmap(
                                    checked ? MobileApplication.getInstance().getImageCache().getSvgBitmap(R.raw.ic_addcontact_check) :
                                            null);
                            view.requestLayout();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.action_ok:
                // The chosen action runs synchronously. The Handler is bound to the main looper,
                // so setResult and finish run on the UI thread 200 ms after the requests have been
                // issued.
                if (addPeople) updateSessionMembers();
                else sendMessageToContact();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setResult(RESULT_OK);
                        finish();
                    }
                }, 200);
                break;
        }

        // Home and OK are still passed on to super, and its return value is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

    }

    @Override
    public void onBackPressed() {

        setResult(RESULT_CANCELED);
        finish();
        super.onBackPressed();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.add_to_chat_menu, menu);

        MenuItem menuItem = menu.findItem(R.id.action_ok);

        ImageCache ic = MobileApplication.getImageCache();

        // The OK icon is the light or the night SVG, depending on IS_DARK_THEME; the search icon
        // below follows the same rule.
        Bitmap bm = ic.getSvgBitmap(!ClientSingleton.IS_DARK_THEME ? R.raw.nav_done : R.raw.nav_done_night, false);
        BitmapDrawable bmDrawable;

        bmDrawable = new BitmapDrawable(getResources(), bm);

        menuItem.setIcon(bmDrawable);
        menuItem.setVisible(true);

        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Links the SearchView to the searchable configuration declared for this activity.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        MenuItem item = menu.findItem(R.id.action_search);

        bm = ic.getSvgBitmap(!ClientSingleton.IS_DARK_THEME ? R.raw.toolpad_search : R.raw.toolpad_search_night, false);

        bmDrawable = new BitmapDrawable(getResources(), bm);

        item.setIcon(bmDrawable);

        // Returning true from both methods lets the search action view expand and collapse;
        // returning false would block that.
        MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {

                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {

                return true;
            }
        });


        // onQueryTextSubmit returns false, so the SearchView performs its default submit action;
        // filtering happens on each change in onQueryTextChange.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {

                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {

                // Any exception from search is printed, and the change is still reported as
                // handled.
                try {
                    search(query);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return true;
            }
        });

        return true;
    }

    /**
     * Case-insensitive substring filter over the adapter values, matched against toString or the
     * number. Null or empty input shows all rows. Example: "ann" matching "Anna" at index 3 gives
     * visible rows [3]. In add-people mode the contact picker reloads with the lower-cased text.
     */
    private void search(String searchString) {

        // findFragmentByTag returns the picker added in onCreate only once that transaction has
        // run. The sessionId passed on comes from the intent, not from sessionInfo.
        if (addPeople) {
            ((GetSelContactsFragment) getSupportFragmentManager().findFragmentByTag("getSelContactsFragment")).getAddToChatAdapter()
                    .updateData(getIntent().getStringExtra("sessionId"), searchString == null ? "" : searchString.toLowerCase());
            return;
        }

        if (searchString == null || searchString.length() == 0) {
            addToChatFragment.getAddToChatAdapter().updateVisibleRows(null);
            return;
        }

        searchString = searchString.toLowerCase();

        List<Integer> list = new ArrayList<>();

        // Every value is cast to ContactInfo. The indices collected are adapter value indices,
        // which updateVisibleRows receives.
        List<?> objects = addToChatFragment.getAddToChatAdapter().getValues();

        int count = objects.size();

        for (int i = 0; i < count; i++) {

            ContactInfo contact = (ContactInfo) objects.get(i);

            // A contact whose number is null is matched on toString alone. Example: "555" matches
            // a contact whose number is "+15551234" even when the name does not contain it.
            if (contact.toString().toLowerCase().indexOf(searchString) > -1 || (contact.getNumber() != null && contact.getNumber().toLowerCase().indexOf(searchString) > -1))
                list.add(i);

        }

        addToChatFragment.getAddToChatAdapter().updateVisibleRows(list);
    }

    /**
     * Compares the picker's checked contacts with the session's parties, using ContactInfo.equals
     * through contains. Checked contacts that are not yet parties go to list and are sent with
     * code 1; parties that are not checked go to invite and are sent with code 2. Example: parties
     * {A,B} and checked {B,C} give list [C] and invite [A].
     */
    private void updateSessionMembers() {

        List<?> contacts = GetSelContactsFragment.checkedItems;

        // An empty selection returns before the comparison, so no updateSession request is made in
        // that case.
        if (contacts.isEmpty())
            return;

        List<ContactInfo> list = new ArrayList<>();
        List<ContactInfo> invite = new ArrayList<>();

        if (contacts.isEmpty())
            return;

        int cnt = contacts.size();

        for (int i = 0; i < cnt; i++) {
            ContactInfo contactInf = (ContactInfo) contacts.get(i);

            if (!sessionInfo.getParties().contains(contactInf))
                list.add(contactInf);
        }

        for (ContactInfo partyInfo : sessionInfo.getParties()) {

            if (!contacts.contains(partyInfo)) {
                invite.add(partyInfo);
            }
        }

        // The wait dialog appears only when at least one request will be sent.
        if (!list.isEmpty() || !invite.isEmpty()) {

            try {
                showWaitDialog(getString(R.string.wait_updateingsession));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (!list.isEmpty())
            SendRequest.updateSession(this, sessionInfo, 1, new HashSet<ContactInfo>(list), sessionInfo.hasAvatar());

        if (!invite.isEmpty())
            SendRequest.updateSession(this, sessionInfo, 2, new HashSet<ContactInfo>(invite), sessionInfo.hasAvatar());


        // The dialog closes as soon as both updateSession calls have returned, and waitDialog
        // becomes null.
        if (!list.isEmpty() || !invite.isEmpty())
            closeWaitDialog();

    }

    /**
     * Sends every selected message to every checked target, so m messages and t targets give up to
     * m×t sends, grouped by message in selection order. A checked ContactInfo is mapped to its
     * existing session by user id; any other checked object is cast to SessionInfo.
     */
    private void sendMessageToContact() {

        List<?> contacts = addToChatFragment.getAddToChatAdapter().getCheckedContacts();

        SessionInfo session = null;

        ContactInfo contactInf = null;

        for (MessageInfo messageInfo : selectedHolders) {

            for (Object obj : contacts) {

                if (obj instanceof ContactInfo) {
                    contactInf = (ContactInfo) obj;
                    try {
                        // If the lookup returns null or throws, session stays null and the check
                        // below skips this contact.
                        session = ClientSingleton.getClassSingleton().getExistSessionInfoByUserId(contactInf.getUserID());
                    } catch (Exception e) {
                        e.printStackTrace();
                        session = null;
                    }
                } else
                    session = (SessionInfo) obj;


                Log.e(getClass().getSimpleName(), "session=" + session + " (messageInfo instanceof FileInfo)=" + (messageInfo instanceof FileInfo));

                // skip the session the messages are being forwarded from
                if (session != null && (session.getSessionId() == null || !session.getSessionId().equals(sessionInfo.getSessionId()))) {

                    // File messages are forwarded as the file itself; every other message is
                    // forwarded as text.
                    if (messageInfo instanceof FileInfo) {
                        FileInfo fileInfo = (FileInfo) messageInfo;
                        File file = null;

                        try {

                            // If getFile throws, file stays null and the download path below is
                            // taken.
                            file = MobileApplication.getInstance().getClientConnector().getFile(fileInfo);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Log.e(getClass().getSimpleName(), "fileInfo=" + fileInfo + " file=" + file);

                        // A file already present locally is sent at once through its URI.
                        if (file != null && file.exists())
                            FileUtils.sendFile(ClientSingleton.getClassSingleton().getUriFromFile(file), session);
                        else {
                            // download the file first, then send it once the transfer ends
                            final SessionInfo sessionInfo = session;
                            // The listener captures the target in a final local that shadows the
                            // field, because session is reassigned on later loop iterations.
                            fileInfo.addTransfrerListener(new FileTransferListener() {
                                @Override
                                public void transferStarted(FileInfo fileInfo) {

                                }

                                @Override
                                public void transferProgress(FileInfo fileInfo) {

                                }

                                @Override
                                public void transferEnded(FileInfo fileInfo) {

                                    try {
                                        File file = MobileApplication.getInstance().getClientConnector().getFile(fileInfo);

                                        FileUtils.sendFile(ClientSingleton.getClassSingleton().getUriFromFile(file), sessionInfo);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // The listener removes itself after the first transferEnded,
                                    // even when the send threw, so each listener sends the file at
                                    // most once.
                                    fileInfo.removeTransfrerListener(this);
                                }
                            });
                            // The listener is registered before loadFile starts, so the transfer's
                            // end is reported to it.
                            ClientSingleton.getClassSingleton().getClientConnector().loadFile(fileInfo);
                        }
                    } else {
                        String message = messageInfo.getContent();

                        // SMS content that contains "text" is parsed as JSON and replaced by its
                        // text field. Example: {"text":"hi"} becomes hi. A parse error keeps the
                        // raw content.
                        if (messageInfo.getType() == MessageInfo.MESSAGE_TYPE_SMS) {
                            message = messageInfo.getContent();

                            if (message != null && !message.isEmpty()) {
                                if (message.contains("\"text\""))
                                    try {
                                        JSONObject jobj = new JSONObject(message);
                                        message = jobj.getString("text");
                                    } catch (JSONException e) {
                                    }
                            }
                        }
                        // The text is sent as [source]:"message". Example: a source session
                        // printing as Team and the message hi give [Team]:"hi".
                        SendRequest.sendMessage(SendToSessionActivity.this, "[" + sessionInfo.toString() + "]:\"" + message + "\"", session);
                    }
                }
            }
        }
    }

    /**
     * Only the title and spinner style are set here; showWaitDialog supplies the message each
     * time.
     */
    private void initWaitDialog() {

        waitDialog = new ProgressDialog(this, R.style.AppCompatAlertDialogStyle);
        waitDialog.setTitle(ClientSingleton.APPLICATION_NAME);
        waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

    }


    /**
     * The null check turns a repeated call into a no-op once the dialog has been dismissed and
     * cleared.
     */
    private void closeWaitDialog() {

        if (waitDialog != null) {

            waitDialog.dismiss();
            waitDialog = null;
        }

    }

    /**
     * Requires waitDialog to be non-null, that is, initWaitDialog has run and closeWaitDialog has
     * not run since.
     */
    private void showWaitDialog(String message) {

        waitDialog.setMessage(message);
        waitDialog.show();

    }

}
