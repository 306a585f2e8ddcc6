/*
 * Shows the device phone book as a list of contacts to import and lets the user pick contacts one
 * at a time or in a batch. The screen hosts a ContactBookImportFragment and switches the header
 * between single-selection and multi-selection modes through setCurrentViewMode. In single mode,
 * tapping a contact opens the profile viewer in import view mode. In multi mode, select-all
 * toggles every row and Done uploads the selected contacts before closing the screen. A receiver
 * that is registered in onResume and removed in onPause closes the screen when a
 * Constants.PUSH_CALL_DISCONNECTED broadcast arrives.
 */
package smile.ringotel.it.fragments.fragment_contacts.importcontacts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.activity.PermissionExtRequestCallback;
import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.ContactInfoObject;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.contactlist.OnListFragmentInteractionListener;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer.RingoContactProfileViewerActivity;

public class ContactBookImportActivity extends PermissionRequestActivity implements PermissionExtRequestCallback, OnListFragmentInteractionListener, View.OnClickListener{
    /**
     * Mode codes kept in currentViewMode; the fragment also passes them to the adapter's
     * setSelectionMode.
     */
    public static final int SINGLE_SELECTION = 0;
    public static final int MULTI_SELECTION = 1;
    private int currentViewMode = SINGLE_SELECTION;
    /**
     * Flipped by each tap on llAll and reset to false on return to single mode, so a new
     * multi-selection session starts with the check_all_off icon.
     */
    private boolean selectAll;
    private ContactBookImportFragment contactBookImportFragment;
    private ImageLoadBroadcastReceiver imageLoadBroadcastReceiver;


    public int getCurrentViewMode() {
        return currentViewMode;
    }

    /**
     * Rewires the same header views for each mode. In single mode ivHome is the back button and
     * llAll ignores taps. In multi mode ivHome shows an inert search icon, ivHomeMultiMode leads
     * back to single mode, ivSearchButton becomes the select-all indicator, and tvDone is wired
     * up.
     */
    public void setCurrentViewMode(int currentViewMode) {
        this.currentViewMode = currentViewMode;
        if(currentViewMode==SINGLE_SELECTION){
            MyImageView myImageView = (MyImageView)findViewById(R.id.ivHome);
            myImageView.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.nav_back_night));
            myImageView.setOnClickListener(this);
            myImageView.setClickable(true);

            MyImageView my = (MyImageView)findViewById(R.id.ivSearchButton);
            my.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.toolpad_search_night));

            findViewById(R.id.llAll).setOnClickListener(null);
            findViewById(R.id.llAll).setClickable(false);

            if(findViewById(R.id.llMultiSelectMode).getVisibility()!= View.GONE) {
                findViewById(R.id.llMultiSelectMode).setVisibility(View.GONE);
            }
            // Puts the adapter back in single selection and shows the FAB again. When called from
            // onCreate, the fragment view may not exist yet, and the fragment's null check turns
            // this call into a no-op.
            contactBookImportFragment.setSelectionMode();
            selectAll=false;
            findViewById(R.id.tvAll).setVisibility(View.GONE);

            View view = findViewById(R.id.llWithBackground);
            // A resource id of 0 removes the gradient background that multi mode sets.
            view.setBackgroundResource(0);
        }else{
            if(findViewById(R.id.llMultiSelectMode).getVisibility()!= View.VISIBLE) {
                findViewById(R.id.llMultiSelectMode).setVisibility(View.VISIBLE);
            }
            findViewById(R.id.tvAll).setVisibility(View.VISIBLE);

            MyImageView myImageView = (MyImageView)findViewById(R.id.ivHomeMultiMode);
            myImageView.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.nav_back_night));
            myImageView.setOnClickListener(this);

            MyImageView backImageView = (MyImageView) findViewById(R.id.ivHome);
            backImageView.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.search_darken));
            backImageView.setOnClickListener(null);
            backImageView.setClickable(false);

            MyImageView my = (MyImageView)findViewById(R.id.ivSearchButton);
            my.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.check_all_off));

            findViewById(R.id.llAll).setOnClickListener(this);
            findViewById(R.id.llAll).setClickable(true);

            if(findViewById(R.id.llMultiSelectMode).getVisibility()!= View.VISIBLE) {
                findViewById(R.id.llMultiSelectMode).setVisibility(View.VISIBLE);
            }
            TextView textView = (TextView) findViewById(R.id.tvSelectedCount);
            // Shows the bare "selected" label until setSelectedContactsCount replaces it with a
            // count.
            textView.setText(getString(R.string.selected));

            findViewById(R.id.tvDone).setOnClickListener(this);

            View view = findViewById(R.id.llWithBackground);
            view.setBackgroundResource(R.drawable.search_button_grdn);
        }
    }

    /**
     * Builds the label from the count and the string resource; a count of 3 gives "(3 " + selected
     * text + ")". The fragment calls this through its observer callback.
     */
    public void setSelectedContactsCount(int count){
        String str = "("+count+" "+getString(R.string.selected)+")";
        TextView textView = (TextView) findViewById(R.id.tvSelectedCount);
        textView.setText(str);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the fragment transaction and setCurrentViewMode, because both look up
        // views in this layout.
        setContentView(R.layout.importcontactsactivity);
        setPermissionExtRequestCallback(this);
        try{
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // The fragment is assigned inline so that later calls to setSelectionMode, selectAll
            // and getSelectedContacts reach the same instance.
            transaction.replace(R.id.container_body, contactBookImportFragment=ContactBookImportFragment.newInstance());
            transaction.commitAllowingStateLoss();
        }
        catch (RuntimeException ex){ex.printStackTrace();}

        // The screen always opens in single-selection mode.
        setCurrentViewMode(SINGLE_SELECTION);


        final EditText textView = (EditText) findViewById(R.id.etSearch);
        textView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // On IME Done the field is cleared; the fragment's SearchTextWatcher then
                    // restores the full list. The keyboard is hidden and focus dropped. Returning
                    // false leaves default action handling in place.
                    textView.setText("");
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                    textView.clearFocus();
                }
                return false;
            }
        });

        try {
            // Failures are only printed, so the screen still opens if the connector call throws.
            ClientSingleton.getClassSingleton().getClientConnector().setProperty("exportContacts",true);
        }catch (Exception ex){ex.printStackTrace();}
        // Keeps the keyboard hidden when the screen opens, even though the search field is
        // present.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }




    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume(){
        // A new receiver is created and registered on each resume and unregistered in onPause, so
        // call-disconnect broadcasts close the screen only while it is in the foreground.
        IntentFilter filter = new IntentFilter(Constants.PUSH_CALL_DISCONNECTED);
        imageLoadBroadcastReceiver = new ImageLoadBroadcastReceiver();
        registerReceiver(imageLoadBroadcastReceiver, filter);
        super.onResume();
    }
    @Override
    public void onPause(){
        super.onPause();
        unregisterReceiver(imageLoadBroadcastReceiver);
        // Hides any keyboard left open by the search field when the screen leaves the foreground.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(findViewById(R.id.etSearch).getWindowToken(), 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }


    @Override
    public void loadContactBook() {

    }

    @Override
    public void onListLongClickFragmentInteraction(ContactInfo item) {
    }

    @Override
    public void onInviteContact() {

    }

    @Override
    public void addExternalContact() {

    }

    @Override
    public void makeExternalCall() {

    }

    @Override
    public void onMakeCallInteraction(String item) {

    }

    @Override
    public void onContactItemInteraction(ContactInfo item, boolean isCallEnable) {
        // The contact is handed over through the application instance rather than as an Intent
        // extra; the boolean extra marks the viewer as opened from the import screen.
        MobileApplication.getInstance().setObjectParsel(item);
        final Intent intent = new Intent(this, RingoContactProfileViewerActivity.class);

        intent.putExtra("isImportViewMode",true);
        startActivity(intent);
    }


    @Override
    public void onClick(View v) {
        final int id = v.getId();
        switch (id){
            // ivHome has this listener only in single mode, where it acts as back.
            case R.id.ivHome:
                finish();
                break;
            case R.id.ivHomeMultiMode:
                setCurrentViewMode(SINGLE_SELECTION);
                break;
            case R.id.llAll:
                // Each tap flips the state; for example false becomes true, every row is selected
                // and check_all_on is shown, and the next tap reverses it.
                selectAll = !selectAll;
                contactBookImportFragment.selectAll(selectAll);
                ImageView imageView = (ImageView)findViewById(R.id.ivSearchButton);
                imageView.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(selectAll?R.raw.check_all_on:R.raw.check_all_off));
                break;
            case R.id.tvDone:
                // Unwraps the adapter's ContactInfoObject wrappers. The upload is skipped when
                // nothing is selected, but the screen still closes.
                List<ContactInfoObject> contacts = contactBookImportFragment.getSelectedContacts();
                List<ContactInfo> contactInfoList = new ArrayList<>();
                for(ContactInfoObject contactInfoObject: contacts){
                    contactInfoList.add(contactInfoObject.getContactInfo());
                }
                if(!contactInfoList.isEmpty()) {
                    ClientSingleton.getClassSingleton().getClientConnector().uploadContacts(contactInfoList);
                }

                final Handler handler = new Handler();
                // Handler is created on the main thread in onClick, so finish runs there 200 ms
                // later instead of immediately.
                handler.postDelayed(this::finish, 200);

                break;
            default:
                break;
        }
    }

    public void preventClicks(View v){

    }



    /**
     * Closes the screen when it receives an intent whose action is Constants.PUSH_CALL_DISCONNECTED.
     */
    class ImageLoadBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Constants.PUSH_CALL_DISCONNECTED.equals(action)) {
                finish();
            }
        }
    }

}
