/*
 * Shows a contact's avatar. The contact is looked up through the client connector by the
 * "contactId" extra, and its avatar file is decoded into an ImageView scaled to fit. The activity
 * closes itself when the connector, the contact or the file is missing.
 */
package smile.android.api.util.images.imageview;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.File;

import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ContactInfo;

/**
 * Shows a contact's avatar full screen. Extras: "contactId" (the user id) and "name" (the title).
 */
public class AvatarViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("name"));
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        setContentView(image);

        // Without a connector the lookup is skipped, and the null contact leads to finish below.
        ContactInfo contact = ClientSingleton.getClassSingleton().getClientConnector() == null ? null
                : ClientSingleton.getClassSingleton().getClientConnector().getContact(getIntent().getStringExtra("contactId"));
        File file = contact == null ? null : ClientSingleton.getClassSingleton().getClientConnector().getAvatar(contact);
        if (file != null && file.isFile()) {
            // The file is decoded at its full size, without sampling.
            image.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
        } else {
            // nothing to show
            finish();
        }
    }
}
