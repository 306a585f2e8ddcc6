/*
 * Obtains the current Firebase instance ID token as background work and registers it with the
 * client connector under the key "gcm". When that call throws, for example with no connector yet,
 * the token is kept in ClientSettings under PROPERTY_REG_ID instead.
 */
package smile.android.api.push.firebase;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.google.firebase.iid.FirebaseInstanceId;

import smile.android.api.client.ClientSettings;
import smile.android.api.mainclasses.ClientSingleton;

public class FirebaseRegistrationJobIntentService extends JobIntentService {

    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String TAG = "FRBJobIntentService";

    /**
     * JobIntentService ties queued work to this id; every enqueue of this service class must use
     * the same value.
     */
    static final int JOB_ID = 1045;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, FirebaseRegistrationJobIntentService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Only a success listener is attached, so a failed token request ends with nothing sent or
        // stored.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(instanceIdResult -> {
            String refreshedToken = instanceIdResult.getToken();
            ClientSingleton.toLog(TAG, "Refreshed token: " + refreshedToken);
            sendRegistrationToServer(refreshedToken);
        });
    }

    public static void sendRegistrationToServer(String token) {
        try {
            String key = "gcm" + "";
            ClientSingleton.getClassSingleton().getClientConnector().setDeviceToken(key, token, 0);
            ClientSingleton.toLog(TAG, "CLOUD " + "sendRegistrationIdToBackend" + " key: " + key + " token=" + token);
        } catch (Exception e) {
            // keep the token until it can be sent
            ClientSettings.setParameter(PROPERTY_REG_ID, token);
            ClientSingleton.toLog(TAG, "CLOUD " + "storeRegistrationId" + " ClientSettings.getString(PROPERTY_REG_ID, \"\"): " + ClientSettings.getString(PROPERTY_REG_ID, ""));
        }
    }
}
