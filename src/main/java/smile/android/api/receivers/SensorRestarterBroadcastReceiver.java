/*
 * Relaunches the app on any broadcast it receives. It builds the package's launch intent as a
 * fresh task and adds a "reboot" extra after BOOT_COMPLETED. It then schedules that intent with
 * AlarmManager ten seconds ahead and ends the process with System.exit(0), so the alarm must be
 * set before the exit. Two helpers scan ActivityManager's running services or tasks for a match.
 */
package smile.android.api.receivers;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.List;

import smile.android.api.mainclasses.ClientSingleton;

public class SensorRestarterBroadcastReceiver extends BroadcastReceiver {
    private SimpleDateFormat S2FMT = new SimpleDateFormat("dd.MM HH:mm");

    @Override
    public void onReceive(Context context, Intent intent) {
        ClientSingleton.toLog(SensorRestarterBroadcastReceiver.class.getSimpleName(), "start SensorRestarterBroadcastReceiver");

        final String packageName = ClientSingleton.getClassSingleton().getPackageName();

        // getLaunchIntentForPackage returns null when the package has no launcher activity, and
        // the addFlags call below would then throw.
        final Intent launchIntent = ClientSingleton.getClassSingleton().getPackageManager().getLaunchIntentForPackage(packageName);

        // CLEAR_TASK together with NEW_TASK clears any existing task of the app before the
        // activity starts in a new one.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction()) ) {
            launchIntent.putExtra("reboot", true);
        }

        // With FLAG_UPDATE_CURRENT, a later call with the same request code and an equal intent
        // reuses this PendingIntent and replaces its extras, so the reboot extra matches the
        // latest broadcast.
        final PendingIntent mPendingIntent = PendingIntent.getActivity(ClientSingleton.getClassSingleton().getApplicationContext(), 1234568668, launchIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        final AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 10000, mPendingIntent); // 10 seconds later in current time

        ClientSingleton.toLog(SensorRestarterBroadcastReceiver.class.getSimpleName(), "Service Stops! Oooooooooooooppppssssss!!!!" +
                "\nintent.getAction()=" + intent.getAction() +
                "\nmPendingIntent=" + mPendingIntent +
                " must start after seconds " +
                "\nmgr: "+ mgr);

        // The process ends right after scheduling; the RTC_WAKEUP alarm wakes the device when due
        // and launches the activity in a new process.
        System.exit(0);
    }

    private boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by fully qualified class name, logging the pid and returning true at the first
        // match.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            ClientSingleton.toLog(SensorRestarterBroadcastReceiver.class.getSimpleName(), "Service service.service.getClassName() =" + service.service.getClassName());
            if (serviceClass.getName().equals(service.service.getClassName())) {
                ClientSingleton.toLog(toString(),"service.pid" + service.pid);
                return true;
            }
        }
        return false;
    }

    public boolean isRunning(Context ctx) {
        ActivityManager mActivityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = mActivityManager.getRunningTasks(Integer.MAX_VALUE);

        // True when any task's base activity belongs to this app's package, compared
        // case-insensitively.
        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (ctx.getPackageName().equalsIgnoreCase(task.baseActivity.getPackageName()))
                return true;
        }

        return false;
    }

}
