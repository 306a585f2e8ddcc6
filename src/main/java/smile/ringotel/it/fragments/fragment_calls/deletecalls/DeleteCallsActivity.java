/*
 * A screen for choosing call-history sessions to delete. It reuses the import-contacts layout,
 * turns the header into a multi-select bar, and hosts a DeleteCallsFragment that holds the list
 * and reports the selection count back through setSelectedSessionsCount. Header taps arrive in
 * onClick: the back icon closes the screen, the all control flips select-all in the fragment and
 * swaps its checkbox icon, and Done sends one delete request per selected session before closing.
 * A receiver registered in onResume and removed in onPause closes the screen when a
 * call-disconnected push arrives.
 */
package smile.ringotel.it.fragments.fragment_calls.deletecalls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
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

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

import smile.android.api.activity.PermissionExtRequestCallback;
import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.client.Constants;
import smile.android.api.client.SendRequest;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.SessionInfoObject;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.contactlist.OnListFragmentInteractionListener;

public class DeleteCallsActivity extends PermissionRequestActivity implements PermissionExtRequestCallback, OnListFragmentInteractionListener, View.OnClickListener {

    /**
     * Created anew in every onResume and unregistered in onPause, so each registration is paired
     * with one removal.
     */
    private ImageLoadBroadcastReceiver imageLoadBroadcastReceiver;
    /**
     * Session id from the "sessionId" intent extra, null when the extra is absent; the fragment
     * reads it through wasUpdated.
     */
    private String firstSelectedSession = null;
    private DeleteCallsFragment deleteCallsFragment;
    /**
     * Starts false, so the first tap on the all control selects everything.
     */
    private boolean selectAll;

    /**
     * These contact-list callbacks are empty; the interface is implemented because
     * DeleteCallsFragment.onAttach throws unless its host is an OnListFragmentInteractionListener.
     */
    @Override
    public void loadContactBook() {

    }


    @Override
    public void onContactItemInteraction(ContactInfo contactInfo, boolean select) {

    }


    @Override
    public void onListLongClickFragmentInteraction(ContactInfo contactInfo) {

    }

    @Override
    public void makeExternalCall() {

    }

    public void preventClicks(View view) {}

    @Override
    public void onMakeCallInteraction(final String phoneNumber) {

    }

    @Override
    public void onInviteContact() {

    }

    @Override
    public void addExternalContact() {

    }

    /**
     * Configures the shared header for deletion. The back icon is active, the search icon is inert
     * and the select-all checkbox is off. The title is set to the clear-history text and the Done
     * button is labelled as delete, with this activity handling each tap.
     */
    private void setCurrentViewMode(){
        if (findViewById(R.id.llMultiSelectMode).getVisibility() != View.VISIBLE)
            findViewById(R.id.llMultiSelectMode).setVisibility(View.VISIBLE);

        findViewById(R.id.tvAll).setVisibility(View.VISIBLE);

        MyImageView imageView = (MyImageView) findViewById(R.id.ivHomeMultiMode);
        Bitmap obtainedSvgBitmap = ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap( R.raw.nav_back_night );
        imageView.setImageBitmap(obtainedSvgBitmap);
        imageView.setOnClickListener(this);

        imageView = (MyImageView) findViewById(R.id.ivHome);
        obtainedSvgBitmap = ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap( R.raw.search_darken );
        imageView.setImageBitmap(obtainedSvgBitmap);
        // Removing the listener and clickability leaves the search icon without any tap action in
        // this mode.
        imageView.setOnClickListener(null);
        imageView.setClickable(false);

       imageView = (MyImageView) findViewById(R.id.ivSearchButton);
        // ivSearchButton serves as the select-all checkbox here, starting in the off state to
        // match selectAll.
        obtainedSvgBitmap = ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap( R.raw.check_all_off );
        imageView.setImageBitmap(obtainedSvgBitmap);
        findViewById(R.id.llAll).setOnClickListener(this);
        findViewById(R.id.llAll).setClickable(true);

        if (findViewById(R.id.llMultiSelectMode).getVisibility() != View.VISIBLE)
            findViewById(R.id.llMultiSelectMode).setVisibility(View.VISIBLE);

        ((TextView)findViewById(R.id.tvSelectedCount)).setText( getString(R.string.clear_history));
        ((TextView)findViewById(R.id.tvDone)).setText(R.string.email_delete);
        findViewById(R.id.tvDone).setOnClickListener(this);

        findViewById(R.id.llWithBackground).setBackgroundResource( R.drawable.search_button_grdn );


    }

    /**
     * A count of 3 gives the clear-history text, a space, then "(3 ", the localized selected word
     * and a closing parenthesis.
     */
    public void setSelectedSessionsCount(int trackCount) {
        String header = getString(R.string.clear_history) + " ("+trackCount +" "+ getString(R.string.selected)+ ')';
        ((TextView)findViewById(R.id.tvSelectedCount)).setText( header );
    }

    @Override
    public void onCreate( @Nullable Bundle savedInstanceState) {
        super.onCreate( savedInstanceState);

        // The content view must exist before setCurrentViewMode, which looks up header views in
        // it.
        setContentView(R.layout.importcontactsactivity);
        setPermissionExtRequestCallback(this);

        setCurrentViewMode();

        try {
            FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();

            deleteCallsFragment = DeleteCallsFragment.newInstance();
            fragTransaction.replace(R.id.container_body, deleteCallsFragment);
            // commitAllowingStateLoss permits the commit even after state is saved; a
            // RuntimeException from the transaction is printed and onCreate continues.
            fragTransaction.commitAllowingStateLoss();
        } catch (RuntimeException exc) {
            exc.printStackTrace();
        }

        if ( getIntent().hasExtra("sessionId")) {
            firstSelectedSession = getIntent().getStringExtra("sessionId");
        }

        final EditText textView = (EditText) findViewById(R.id.etSearch);
        textView.setOnEditorActionListener( new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction( TextView v, int actionId, KeyEvent event) {
                // On the keyboard's Done action the search text is cleared, which lets the
                // fragment's watcher restore the unfiltered list, then the keyboard is hidden;
                // returning false leaves further handling to the default.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    textView.setText( "" );
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow( textView.getWindowToken(), 0 );
                    textView.clearFocus();
                }

                return false;
            }
        } );

        try {
            // Any exception from the connector is printed and ignored.
            ClientSingleton.getClassSingleton().getClientConnector().setProperty("exportContacts", true );
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Keeps the system keyboard hidden when the screen opens.
        getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );


    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onResume() {

        IntentFilter intentFilter = new IntentFilter( Constants.PUSH_CALL_DISCONNECTED );
        imageLoadBroadcastReceiver = new ImageLoadBroadcastReceiver();
        registerReceiver( imageLoadBroadcastReceiver , intentFilter );

        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here matches the registration in onResume; the keyboard is also hidden
        // from the search field's window.
        unregisterReceiver( imageLoadBroadcastReceiver );
        InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow( (this.findViewById(R.id.etSearch)).getWindowToken(), 0 );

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
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onClick( View view ) {

        switch ( view.getId() ){
            case R.id.ivHomeMultiMode:
                finish();
                break;

            // Each tap flips selectAll, forwards it to the fragment and swaps the checkbox icon to
            // match.
            case R.id.llAll:
                selectAll = !selectAll;
                deleteCallsFragment.selectAll(selectAll);
                ImageView imageView = (ImageView) findViewById(R.id.ivSearchButton);
                Bitmap obtainedSvgBitmap;

                if( selectAll){
                     obtainedSvgBitmap = ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap( R.raw.check_all_on );
                }else {
                    obtainedSvgBitmap = ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap( R.raw.check_all_off );
                }

                imageView.setImageBitmap(obtainedSvgBitmap);
                break;

            case R.id.tvDone:
                // One delete request is sent for each session the fragment reports as selected.
                List<SessionInfoObject> selected = deleteCallsFragment.getSelectedSessions();
                for (SessionInfoObject sessionInfoObject: selected){
                    SendRequest.deleteSession( this, sessionInfoObject.getSessionInfo() );
                }

                // The screen closes 200 ms later on this thread's looper rather than immediately;
                // an empty selection still closes it.
                new Handler().postDelayed( this :: finish , 200);
                break;
        }

    }



    class ImageLoadBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The filter admits only this action, and the check repeats it before closing the
            // screen.
            if ( Constants.PUSH_CALL_DISCONNECTED.equals(intent.getAction() )) {
                finish();
            }
        }
    }


    /**
     * Returns the session id from the launching intent, or null.
     */
    public String wasUpdated() {
        return firstSelectedSession;
    }
}
