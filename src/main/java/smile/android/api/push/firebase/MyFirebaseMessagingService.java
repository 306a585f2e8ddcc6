/*
 * Handles Firebase Cloud Messaging callbacks: a new token goes straight to
 * FirebaseRegistrationJobIntentService.sendRegistrationToServer. Each incoming message only asks
 * ClientSingleton to sendInit, then holds the callback thread for three seconds; the payload is
 * logged, not parsed.
 */
package smile.android.api.push.firebase;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;

import smile.android.api.mainclasses.ClientSingleton;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    private static ArrayList<Long> alreadyNotifiedTimestamps = new ArrayList<>();
    public static boolean IS_CAN_NOTIFICATION = true;

    public MyFirebaseMessagingService() {
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        ClientSingleton.toLog(TAG, "onNewToken token: " + s);
        FirebaseRegistrationJobIntentService.sendRegistrationToServer(s);
    }

    @Override
    public void onMessageReceived(RemoteMessage rmtMessage) {
        ClientSingleton.toLog(TAG, "Message has data payload thread: " + Thread.currentThread().getName());

        ClientSingleton.toLog(TAG, "rmtMessage.getSentTime() : " + rmtMessage.getSentTime() + " rmtMessage.getData().containsKey(\"caller\") : " +rmtMessage.getData().containsKey("caller"));

        ClientSingleton.getClassSingleton().sendInit();
        try {
            // onMessageReceived runs on a background thread, so this blocking sleep keeps the
            // callback open for 3000 ms after sendInit.
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Sets the interrupt flag on the current thread, which the next log line then reports as
        // true.
        Thread.currentThread().interrupt();
        ClientSingleton.toLog(TAG, "Thread isInterrupted: " + Thread.currentThread().isInterrupted());
    }
}
