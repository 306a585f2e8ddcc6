package smile.android.api.location.googlemap;

import android.app.Activity;
import android.os.Bundle;

/**
 * STAND-IN for the map screen, where the user picks a place to send into the session named by
 * the "sessionId" extra. It needs Google's maps SDK (play-services-maps), which can't be had
 * here, so it shows no map and finishes at once with RESULT_CANCELED: no location is sent.
 */
public class GoogleMapActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
