package smile.android.api.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import smile.android.api.mainclasses.ClientSingleton;

/**
 * On a change of connectivity, lets the Connector reconnect when the network type changed; the
 * Connector clears isNetworkChanging when it is done.
 */
public class NetworkControlReceiver extends BroadcastReceiver {

    public static volatile boolean isNetworkChanging = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (isNetworkChanging)
            return;
        isNetworkChanging = true;
        try {
            ClientSingleton.getClassSingleton().networkChanged();
        } catch (Exception e) {
            isNetworkChanging = false;
            ClientSingleton.toLog("NetworkControlReceiver", "networkChanged : " + e);
        }
    }
}
