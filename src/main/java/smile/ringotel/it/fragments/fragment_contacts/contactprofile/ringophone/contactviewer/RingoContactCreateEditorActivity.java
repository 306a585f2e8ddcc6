/*
 * Collects a display name, a mobile number and an e-mail address, checks them, and queues them to
 * the server as one contact. onCreate binds the three fields, and the back and save buttons, to
 * onClick. save reads the fields and builds a ContactInfo with one detail for each non-empty
 * value. It then hands a one-item list to uploadContacts on a pool thread. A true result means
 * only that the upload was queued, so the screen reports RESULT_OK and closes before the server
 * answers.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.R;

/**
 * Creates a contact of this user's own: a display name with a mobile number and an e-mail
 * address. Saving sends it as an address-book contact, which the server lists as kind "phone".
 */
public class RingoContactCreateEditorActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText etDisplayName, etPhone, etEmail;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_create_contact_activity);
        // Stops the keyboard from opening when the window gains focus; the user opens it by
        // tapping a field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        etDisplayName = findViewById(R.id.etDisplayName);
        etPhone = findViewById(R.id.etPhone);
        etEmail = findViewById(R.id.etEmail);

        ImageCache imageCache = ClientSingleton.getClassSingleton().getImageCache();
        MyImageView ivBack = findViewById(R.id.ivProfileHome);
        // The back arrow follows the theme flag: the night drawing when IS_DARK_THEME is set, the
        // plain one otherwise.
        ivBack.setImageBitmap(imageCache.getSvgBitmap(!ClientSingleton.IS_DARK_THEME ? R.raw.nav_back : R.raw.nav_back_night));
        ivBack.setOnClickListener(this);
        findViewById(R.id.tvSave).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.ivProfileHome) {
            finish();
        } else if (id == R.id.tvSave) {
            if (save()) {
                setResult(RESULT_OK);
                // finish is posted to this thread's looper with a 50 ms delay rather than called
                // at once. A save that returns false leaves the screen open with its input.
                new Handler().postDelayed(this::finish, 50);
            }
        }
    }

    /**
     * Sends the new contact on a pool thread. Without a name, or with neither a number nor an
     * address, it warns and sends nothing; false then, and also without a connection.
     */
    private boolean save() {
        String name = etDisplayName.getText().toString().trim();
        String phone = etPhone.getText().toString().trim();
        String email = etEmail.getText().toString().trim();
        // Values are trimmed first, so a name of only spaces counts as empty. Name "Ann" with
        // phone "555" and no e-mail passes; "Ann" with both other fields blank fails.
        if (name.isEmpty() || (phone.isEmpty() && email.isEmpty())) {
            ClientSingleton.showAlert(this, getString(R.string.contact_create_warning), getString(R.string.error_warning));
            return false;
        }
        final ClientConnector clientConnector = ClientSingleton.getClassSingleton().getClientConnector();
        if (clientConnector == null)
            return false;

        ContactInfo contactInfo = new ContactInfo();
        contactInfo.setName(name);
        // Only non-empty values become details, so a contact with just an e-mail carries no Mobile
        // entry.
        if (!phone.isEmpty())
            contactInfo.addUserDetail("Mobile", phone);
        if (!email.isEmpty())
            contactInfo.addUserDetail("Email", email);

        List<ContactInfo> list = new ArrayList<>();
        list.add(contactInfo);
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                // A failure here is only logged on the pool thread; save has already returned true
                // by then.
                clientConnector.uploadContacts(list);
            } catch (Exception e) {
                ClientSingleton.errorToLog(e);
            }
        });
        return true;
    }
}
