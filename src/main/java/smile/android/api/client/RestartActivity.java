package smile.android.api.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Target of the foreground notification: brings the app's launcher activity back to the front
 * (a running task is resumed, not restarted) and finishes.
 */
public class RestartActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(intent);
        }
        finish();
    }
}
