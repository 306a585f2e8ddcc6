/*
 * Answers questions about the device's current network by reading the active NetworkInfo from
 * ConnectivityManager. Each public check fetches that info again, so a result reflects the moment
 * of the call. When the manager is missing or no network is active, every check returns false.
 */
package smile.android.api.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * What kind of network the device is on, from ConnectivityManager.
 */
public class Connectivity {

    private static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the service is absent or no network is active, and every caller treats null as
        // having no network.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        // Available means a connection is possible, not that one exists; isConnected is the
        // stricter check.
        return info != null && info.isAvailable();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isConnectedMobile(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static boolean isConnectedWifi(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * A mobile connection of the third generation or later (UMTS, HSPA, EVDO, LTE, NR).
     */
    public static boolean isConnected3G_4G(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        if (info == null || !info.isConnected() || info.getType() != ConnectivityManager.TYPE_MOBILE)
            return false;
        // Subtypes are sorted by exclusion: the second-generation types and UNKNOWN return false,
        // and any other subtype counts as 3G or better. For example, NETWORK_TYPE_LTE falls to
        // default and returns true.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return false;
            default:
                return true;
        }
    }
}
