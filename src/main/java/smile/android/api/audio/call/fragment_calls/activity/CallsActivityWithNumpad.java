/*
 * Activity that hosts CallsNumpadFragment under a titled toolbar and hands the chosen call target
 * back to its caller instead of placing the call itself. A number, or a session's first party,
 * goes into a result Intent under "callNumber" or "contactId", with the result code picked by the
 * isTransfer flag, and the activity then finishes. A pick from the system contacts finishes with
 * RESULT_OK and the picker's data. While resumed it listens for the call-disconnected broadcast
 * and closes when that arrives.
 */
package smile.android.api.audio.call.fragment_calls.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import smile.android.api.R;
import smile.android.api.activity.PermissionExtRequestCallback;
import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.audio.call.fragment_calls.OnCallHistoryClick;
import smile.android.api.audio.call.layouts.CallLayoutNew;
import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class CallsActivityWithNumpad extends PermissionRequestActivity implements PermissionExtRequestCallback, OnCallHistoryClick {

    /**
     * Request code for the contact picker, checked in onActivityResult to tell its result apart.
     */
    public final static int PICK_CONTACT_REQUEST = 1001;


    private DisconnectBroadcastReceiver disconnectBroadcastReceiver;
    /**
     * Selects the result code for every returned target: ACTION_TRANSFER_CALL when true,
     * ACTION_MAKE_CALL otherwise.
     */
    private boolean isTransfer = false;

    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);
        setContentView(R.layout.calls_numpad_activity);

        ImageCache imageCache = ClientSingleton.getClassSingleton().getImageCache();
        final MyImageView ivBack = findViewById(R.id.ivProfileHome);
        ivBack.setImageBitmap(imageCache.getSvgBitmap(ClientSingleton.IS_DARK_THEME ? R.raw.nav_back : R.raw.nav_back_night));
        ivBack.setOnClickListener(view -> finish());

        isTransfer = !getIntent().getBooleanExtra(Constants.IS_TRANSFER_MODE, false);

        final MyImageView ivDone = findViewById(R.id.ivProfileDone);
        ivDone.setVisibility(View.GONE);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.replace(R.id.content_body, CallsNumpadFragment.newInstance());
        // commitAllowingStateLoss lets the replace go through even after state has been saved, at
        // the cost that it may not survive a restore.
        fragmentTransaction.commitAllowingStateLoss();



        ((TextView) findViewById(R.id.tvTitle)).setText(getString(R.string.make_call));


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // This window flag exists only from API 21, hence the version check.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        // Registers this activity as its PermissionExtRequestCallback; addExternalContact and
        // loadContactBook do nothing here, while makeExternalCall opens the contact picker.
        setPermissionExtRequestCallback(this);
    }


    @Override
    public void addExternalContact() {

    }

    @Override
    public void loadContactBook() {

    }

    @Override
    public void onResume() {
        // Registering in onResume and unregistering in onPause limits the listener to the
        // foreground, and each resume builds a new receiver that the next pause removes.
        IntentFilter iff = new IntentFilter(Constants.PUSH_CALL_DISCONNECTED);
        disconnectBroadcastReceiver = new DisconnectBroadcastReceiver();
        registerReceiver(disconnectBroadcastReceiver, iff);
        super.onResume();
    }

    @Override
    public void onPause() {
        unregisterReceiver(disconnectBroadcastReceiver);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only a successful pick forwards the picker's data and closes; a cancelled pick leaves
        // this activity open.
        if (requestCode == PICK_CONTACT_REQUEST && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void makeExternalCall() {
        // Opens the system contact picker; its result comes back through onActivityResult with
        // PICK_CONTACT_REQUEST.
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
                ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(contactPickerIntent, PICK_CONTACT_REQUEST);
    }

    @Override
    public void onAudioCallClick(SessionInfo session) {
        // A session with no parties returns nothing and leaves the activity open.
        if (session.getParties().isEmpty()) {
            return;
        }
        ContactInfo  user  = session.getParties().get(0);
        // With status -3 and a last message whose status is MESSAGE_CALL_OUTGOING, the number on
        // that message is returned through the string overload; every other case returns the first
        // party.
        if (session.getStatus() == -3) {
            if (session.getLastMessage() != null && session.getLastMessage().getStatus() == MessageInfo.MESSAGE_CALL_OUTGOING){
                onAudioCallClick(session.getLastMessage().getCallPartyNumber());
            } else{
                Intent intent = new Intent();
                // The "contactId" extra carries the ContactInfo object itself, not an identifier.
                intent.putExtra("contactId", user);
                setResult(isTransfer ? CallLayoutNew.ACTION_TRANSFER_CALL : CallLayoutNew.ACTION_MAKE_CALL, intent);
                finish();
            }
        } else {
            Intent intent = new Intent();
            intent.putExtra("contactId", user);
            setResult(isTransfer ? CallLayoutNew.ACTION_TRANSFER_CALL : CallLayoutNew.ACTION_MAKE_CALL, intent);
            finish();
        }
    }

    @Override
    public void onAudioCallClick(String phoneNumber) {
        Intent intent = new Intent();
        intent.putExtra("callNumber", phoneNumber);
        setResult(isTransfer ? CallLayoutNew.ACTION_TRANSFER_CALL : CallLayoutNew.ACTION_MAKE_CALL, intent);
        finish();
    }

    /**
     * Closes the activity on any call-disconnected broadcast, whichever call ended; the action
     * check repeats what the registration filter already matches.
     */
    class DisconnectBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Constants.PUSH_CALL_DISCONNECTED.equals(action)) {
                finish();
            }
        }
    }
}
