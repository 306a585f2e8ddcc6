/*
 * Reports the device's power-related states (doze, power-save mode, battery-optimization
 * exemption) and whether notifications are enabled, and builds intents that open the matching
 * system settings screens. Every method is static and gets its context or system services from
 * ClientSingleton.getClassSingleton(), so that singleton must be ready before any call. The state
 * queries branch on the SDK level before touching PowerManager or NotificationManager.
 * prepareIntentForWhiteListingOfBatteryOptimization builds on
 * getIfAppIsWhiteListedFromBatteryOptimizations, and goToNotificationSettings triggers channel
 * creation before returning its intent.
 */
package smile.android.api.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationManagerCompat;

import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class NotificationHelper {

    /**
     * Tag passed to ClientApplication.addToLogBuffer by areNotificationsEnabled.
     */
    private static String TAG="NotificationHelper";

    /**
     * The first three values come from PowerManager queries, ERROR_GETTING_STATE covers a missing
     * PowerManager service, and the last two are chosen purely by SDK level.
     */
    public enum DozeState {
        NORMAL_INTERACTIVE,
        DOZE_TURNED_ON_IDLE,
        NORMAL_NON_INTERACTIVE,
        ERROR_GETTING_STATE,
        IRRELEVANT_OLD_ANDROID_API,
        UNKNOWN_TOO_OLD_ANDROID_API_FOR_CHECKING
    }

    /**
     * Checks run in order: SDK level, then service lookup, then idle mode, then interactivity. On
     * SDK 22 this returns UNKNOWN_TOO_OLD_ANDROID_API_FOR_CHECKING without querying PowerManager,
     * because isDeviceIdleMode only exists from M.
     */
    public static DozeState getDozeState() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return DozeState.IRRELEVANT_OLD_ANDROID_API;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return DozeState.UNKNOWN_TOO_OLD_ANDROID_API_FOR_CHECKING;
        PowerManager pm = (PowerManager) ClientSingleton.getClassSingleton().getSystemService(Context.POWER_SERVICE);
        if (pm == null) return DozeState.ERROR_GETTING_STATE;
        // Idle mode is tested first, so a device in doze reports DOZE_TURNED_ON_IDLE whatever its
        // interactive state.
        return (pm.isDeviceIdleMode()) ? DozeState.DOZE_TURNED_ON_IDLE :
                (pm.isInteractive()) ? DozeState.NORMAL_INTERACTIVE :
                        DozeState.NORMAL_NON_INTERACTIVE;
    }

    public enum PowerSaveState {
        ON,
        OFF,
        ERROR_GETTING_STATE,
        IRRELEVANT_OLD_ANDROID_API
    }
    /**
     * Needs only the LOLLIPOP check, because isPowerSaveMode is available from that level, unlike
     * the doze query.
     */
    public static PowerSaveState getPowerSaveState() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return PowerSaveState.IRRELEVANT_OLD_ANDROID_API;
        PowerManager pm = (PowerManager) ClientSingleton.getClassSingleton().getSystemService(Context.POWER_SERVICE);
        if (pm == null) return PowerSaveState.ERROR_GETTING_STATE;
        return (pm.isPowerSaveMode()) ? PowerSaveState.ON : PowerSaveState.OFF;
    }

    /**
     * Unlike getIfAppIsWhiteListedFromBatteryOptimizations, this does no SDK check and folds a
     * missing PowerManager into false, so false can mean either not exempt or unknown.
     */
    public static boolean isIgnoringBatteryOptimizations(){
        PowerManager pm = (PowerManager) ClientSingleton.getClassSingleton().getSystemService(Context.POWER_SERVICE);
        if (pm == null) return false;
        return ( pm.isIgnoringBatteryOptimizations(ClientSingleton.getClassSingleton().getPackageName()) );
    }

    public enum WhiteListedInBatteryOptimizations {
        WHITE_LISTED,
        NOT_WHITE_LISTED,
        ERROR_GETTING_STATE,
        UNKNOWN_TOO_OLD_ANDROID_API_FOR_CHECKING,
        IRRELEVANT_OLD_ANDROID_API
    }

    /**
     * Same SDK gating as getDozeState. Only on M and above does it ask PowerManager whether this
     * package is exempt.
     */
    public static WhiteListedInBatteryOptimizations getIfAppIsWhiteListedFromBatteryOptimizations() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return WhiteListedInBatteryOptimizations.IRRELEVANT_OLD_ANDROID_API;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return WhiteListedInBatteryOptimizations.UNKNOWN_TOO_OLD_ANDROID_API_FOR_CHECKING; //before marshmallow no OS-imposed limitation of apps on wake-state

        PowerManager pm = (PowerManager) ClientSingleton.getClassSingleton().getSystemService(Context.POWER_SERVICE);
        if (pm == null) return WhiteListedInBatteryOptimizations.ERROR_GETTING_STATE;

        return (pm.isIgnoringBatteryOptimizations(ClientSingleton.getClassSingleton().getPackageName())) ?
                WhiteListedInBatteryOptimizations.WHITE_LISTED :
                WhiteListedInBatteryOptimizations.NOT_WHITE_LISTED;
    }

    @Nullable
    @SuppressWarnings("squid:MethodCyclomaticComplexity")
    public static Intent prepareIntentForWhiteListingOfBatteryOptimization(boolean soloUserInteractionNecessary) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return null;
        Intent intent = null;

        WhiteListedInBatteryOptimizations optState = getIfAppIsWhiteListedFromBatteryOptimizations();
        switch (optState) {
            case WHITE_LISTED: {
                if (soloUserInteractionNecessary) {
                    intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS); //the claimed solo interaction necessary ...
                }
                break;
            }
            case NOT_WHITE_LISTED: {
                //opens the system dialog asking the user to exempt this app
                intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                        .setData(Uri.parse("package:" + ClientSingleton.getClassSingleton().getPackageName()));
                break;
            }
            default: {
                //do nothing -- either the optimization is not used on this android version or it could not be detected
                break;
            }
        }

        return intent;
    }

    /**
     * Despite its name, this listens for ACTION_DEVICE_IDLE_MODE_CHANGED, not power-save changes.
     * It returns false without registering below M. On success the receiver stays registered on
     * the given context, so the caller must keep it to unregister it later.
     */
    public static boolean registerPowerSaveReceiver(Context context, BroadcastReceiver receiver) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;
        IntentFilter filter = new IntentFilter();
        filter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
        context.registerReceiver(receiver, filter);
        return true;
    }

    /**
     * Create the ActivityIntent if someone wants to go to the notification settings of the system
     * @param channelID id of the notification channel whose settings should be shown
     * @return the intent opening the notification settings
     */
    public static Intent goToNotificationSettings(String channelID) {
        // Application context supplies the package name and uid put into the intent extras.
        Context context = ClientSingleton.getClassSingleton().getApplicationContext();
        Intent intent = new Intent();

        //guarantee that a notificationChannel with this ID exists, too:
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationManager manager=(NotificationManager) ClientSingleton.getClassSingleton().getSystemService(Context.NOTIFICATION_SERVICE);
            // When no channel is found, channel initialization in NotificationsUtils runs before
            // the intent is built, so the settings screen has a channel to show.
            NotificationChannel c=manager.getNotificationChannel(channelID); //if there is still no notificationChannel, now is the time to call the initialization ...
            if(c==null) NotificationsUtils.createNotificationChannel();
        }

        // P and O build the same channel-settings intent. Only the P branch adds
        // FLAG_ACTIVITY_NEW_TASK, which lets the intent be started from a non-activity context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelID);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelID);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", context.getPackageName());
        } else {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", context.getPackageName());
            intent.putExtra("app_uid", context.getApplicationInfo().uid);
        }
        return intent;
    }

    /**
     * On O and above this returns false if notifications are off for the whole app or if any
     * channel has importance IMPORTANCE_NONE. For example, three channels with one blocked gives
     * false. Each channel is logged as it is checked. Below O only the app-level switch from
     * NotificationManagerCompat is consulted.
     */
    public static boolean areNotificationsEnabled(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) ClientSingleton.getClassSingleton().getSystemService(Context.NOTIFICATION_SERVICE);
            ClientApplication.addToLogBuffer(TAG, "areNotificationsEnabled "+notificationManager.areNotificationsEnabled());
            if (!notificationManager.areNotificationsEnabled()) return false;

            //a single blocked channel counts as notifications being disabled
            for (NotificationChannel channel : notificationManager.getNotificationChannels()){
                ClientApplication.addToLogBuffer(TAG, "notification channel: "+channel+" channel.getImportance()="+channel.getImportance());
                if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE){
                    return false;
                }
            }
            return true;
        }
        else {
            return NotificationManagerCompat.from(ClientSingleton.getClassSingleton().getApplicationContext()).areNotificationsEnabled();
        }
    }
}
