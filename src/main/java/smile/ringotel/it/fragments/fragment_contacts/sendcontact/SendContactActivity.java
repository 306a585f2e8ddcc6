/*
 * Lets the user pick contacts and sends one stored contact card to each picked contact's session.
 * onCreate takes the contact to send from the ClientSingleton parcel slot, hosts
 * GetSelContactsFragment in container_body and wires a search bar whose text filters that
 * fragment's adapter. The OK action walks the fragment's static checkedItems list, sends the card
 * to every contact that has a session, clears the list, and finishes with RESULT_OK 200 ms later.
 * Home and back finish with RESULT_CANCELED. currentMenu is assigned in onCreateOptionsMenu, and
 * setSearchVisibility dereferences it, so the search toggle relies on the menu already existing.
 */
package smile.ringotel.it.fragments.fragment_contacts.sendcontact;

import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

import smile.android.api.client.SendRequest;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.getselected.GetSelContactsFragment;

import static smile.android.api.mainclasses.ClientSingleton.IS_DARK_THEME;

public class SendContactActivity extends AppCompatActivity {
    private Menu currentMenu;
    private GetSelContactsFragment getSelContactsFragment;
    /**
     * The card being sent; it is the same object passed to every SendRequest.sendContact call.
     */
    private ContactInfo contactInfo;
    /**
     * True while the search line is shown; the search action and setSearchVisibility both read it.
     */
    private boolean isSearchLayoutVisibility = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_contact_activity);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = SendContactActivity.this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(MainActivity.statusBarColor));
        }

        getSupportActionBar().setTitle(R.string.choice_contact);

        // The caller must have placed a ContactInfo in the singleton's parcel slot before starting
        // this activity; any other type fails this cast.
        contactInfo = (ContactInfo) ClientSingleton.getClassSingleton().getObjectParsel();

        getSelContactsFragment = GetSelContactsFragment.newInstance(false, null);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.container_body, getSelContactsFragment, "getSelContactsFragment");
        // commitAllowingStateLoss lets the transaction proceed even after the activity state has
        // been saved.
        ft.commitAllowingStateLoss();

        MobileApplication.setSvgToView((MyImageView) findViewById(R.id.ibExitSearch), R.raw.chat_close);
        // Closing search this way also clears the query and hides the keyboard through
        // setSearchVisibility.
        findViewById(R.id.llExitSearch).setOnClickListener(view ->setSearchVisibility(View.GONE));
        (findViewById(R.id.tvSearch)).setEnabled(false);

        EditText etSearch = findViewById(R.id.etSearch);
        etSearch.setHint(getString(R.string.search_contacts));
        // Each edit re-filters the fragment's list through SearchContactsWatcher.
        etSearch.addTextChangedListener(new SearchContactsWatcher());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                setResult(RESULT_CANCELED);
                finish();
            } break;

            case R.id.action_search: {
                // Acts as a toggle: the line is shown when hidden and hidden when shown.
                setSearchVisibility(isSearchLayoutVisibility ? View.GONE : View.VISIBLE);
            } break;

            case R.id.action_ok: {
                sendContactInfo();
                // The sends run first; the OK result and finish follow 200 ms later on this
                // thread's handler.
                new Handler().postDelayed(() -> {
                    setResult(RESULT_OK);
                    finish();
                }, 200);
            } break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setSearchVisibility(final int visibility) {
        // Any value other than VISIBLE, such as GONE, counts as hidden.
        isSearchLayoutVisibility = visibility == View.VISIBLE;

        findViewById(R.id.search_line).setVisibility(visibility);

        // Hiding clears the query, which through the watcher resets the filter to an empty string,
        // then schedules the keyboard to close. Showing focuses the field and forces the keyboard
        // open.
        if (!isSearchLayoutVisibility) {
            ((EditText) findViewById(R.id.etSearch)).setText("");
            closeSoftKey();
        } else {
            ((EditText) findViewById(R.id.etSearch)).requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
        // The search action appears only while the search line is hidden, so the toolbar never
        // shows both.
        currentMenu.findItem(R.id.action_search).setVisible(!isSearchLayoutVisibility);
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
        this.currentMenu = menu;
        // Each action icon is an SVG rendered to a bitmap, with the day or night variant chosen by
        // IS_DARK_THEME.
        ImageCache imageCache = ClientSingleton.getClassSingleton().getImageCache();

        MenuItem menuItem = menu.findItem(R.id.action_ok);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(),
                imageCache.getSvgBitmap(!IS_DARK_THEME ? R.raw.nav_done : R.raw.nav_done_night, false));
        menuItem.setIcon(bitmapDrawable);
        menuItem.setVisible(true);

        menuItem = menu.findItem(R.id.action_search);
        bitmapDrawable = new BitmapDrawable(getResources(),
                imageCache.getSvgBitmap(!IS_DARK_THEME ? R.raw.toolpad_search : R.raw.toolpad_search_night, false));
        menuItem.setIcon(bitmapDrawable);

        return true;
    }

    private void sendContactInfo() {
        // A static list shared with the fragment, holding the contacts the user checked.
        List<ContactInfo> checkedItems = GetSelContactsFragment.checkedItems;

        if (!checkedItems.isEmpty()) {
            SessionInfo sessionInfo;
            for (ContactInfo userInfo : checkedItems) {
                sessionInfo = ClientSingleton.getClassSingleton().getSessionInfo(userInfo);
                // Contacts without a session are skipped silently, so the card goes only to
                // reachable sessions.
                if (sessionInfo == null) {
                    continue;
                }
                SendRequest.sendContact(this, contactInfo, sessionInfo, 0);
            }
        }
        // The list is cleared even when empty or when every send was skipped, so the next
        // selection starts fresh.
        GetSelContactsFragment.checkedItems.clear();
    }

    Handler mKeyHandler = new Handler();
    /**
     * Hides the keyboard; exceptions are printed rather than rethrown, and any further pending
     * posts of this runnable are removed.
     */
    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                sftKeyDwon();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mKeyHandler.removeCallbacks(mRunnable);
        }
    };

    public void closeSoftKey() {
        // The hide runs 200 ms after this call.
        mKeyHandler.postDelayed(mRunnable, 200);
    }

    public void sftKeyDwon() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(findViewById(R.id.etChatMessage).getWindowToken(), 0);
    }

    class SearchContactsWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The lower-cased text becomes the filter, so matching ignores the typed case.
            String filter = editable.toString().toLowerCase();
            if (editable == null) {
                filter = "";
            }

            // The first argument is null; only the filter string changes on each edit.
            getSelContactsFragment.getAddToChatAdapter().updateData(null, filter);
        }
    }
}
