package smile.ringotel.it.fingerprint;

import android.app.Activity;
import android.os.Bundle;

/**
 * STAND-IN for the fingerprint prompt that BaseActivity starts on Android 6 to 8 to unlock the
 * app. It needs a device's fingerprint sensor, which can't be had here, so it shows no prompt and
 * finishes at once with RESULT_CANCELED: the unlock is not granted.
 */
public class FingerprintActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
