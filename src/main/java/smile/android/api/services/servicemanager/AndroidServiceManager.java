package smile.android.api.services.servicemanager;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

/**
 * Starts a service as a foreground service (Android 8 and later) and binds to it.
 */
public class AndroidServiceManager {

    public static void runService(Context context, Intent intent, ServiceConnection connection) {
        context.startForegroundService(intent);
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }
}
