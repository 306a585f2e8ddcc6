/*
 * Logs every media button broadcast and then hands it to the AndroidX MediaButtonReceiver for its
 * normal handling.
 */
package smile.android.api.callmedia.bluetooth.receivers;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.media.session.MediaButtonReceiver;

public class RemoteMediaButtonReceiver extends MediaButtonReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        Log.e(this.getClass().getSimpleName(), "RemoteMediaButtonReceiver");

        super.onReceive(ctx, intent);
    }
}
