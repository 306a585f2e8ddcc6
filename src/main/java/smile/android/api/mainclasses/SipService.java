/*
 * Runs as the Android service that Connector starts and binds. It returns itself through an
 * in-process binder so Connector can move it into and out of foreground mode with a notification.
 * onCreate starts one handler thread and its looper. onDestroy shuts down its connector if one is
 * set, stops the looper, and, unless isExit is set, broadcasts a restart request limited to the
 * app's package.
 */
package smile.android.api.mainclasses;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

import smile.cti.client.ClientConnector;
import smile.cti.client.MessageInfo;

public class SipService extends Service {

    public static String MOBILE_ONE_TRUNK = "Mobile One";
    public static String mVersion = "";
    private Looper mServiceLooper;
    private ClientConnector clientConnector;
    private ServiceHandler mServiceHandler;
    /**
     * Replaced by the service's hashCode in onCreate.
     */
    private int startId = 100198;
    private boolean isForeground = false;
    public boolean isDirectoriesCreated = false;
    private boolean isConnectingToServer = false;
    private int iRegistered = -1;
    private String TAG;
    private List<MessageInfo> messages = new ArrayList<>();

    public boolean isExit = false;

    @Override
    public void onCreate() {

        // Stops a repeated onCreate from starting a second handler thread.
        if (mServiceLooper != null)
            return;

        ClientSingleton.toLog(TAG,"SipService onCreate start");

        startId = hashCode();
        // The thread is named after the package with ".SipStackService" added and runs at urgent
        // display priority.
        HandlerThread thread = new HandlerThread(getPackageName() + ".SipStackService", Process.THREAD_PRIORITY_URGENT_DISPLAY);
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    @Override
    public void onDestroy() {

        try {
            onExit();



        } catch (Exception e) {
            e.printStackTrace();
        }

        ClientSingleton.toLog(TAG,"onDestroy");

        if (mServiceLooper != null) {
            // Quitting the looper ends the handler thread. The field is cleared so the looper is
            // not reused.
            mServiceLooper.quit();
            mServiceLooper = null;
        }

        // Unless isExit was set, a broadcast named after the package is sent to request a restart;
        // it names the package, so the manifest's receiver gets it on API 26+ too.
        if (!isExit) {

            ClientSingleton.toLog(TAG,"send SensorRestarterBroadcastReceiver");
            sendBroadcast(new Intent(ClientSingleton.getClassSingleton().getApplicationContext().getPackageName() + ".SensorRestarterBroadcastReceiver").setPackage(getPackageName()));
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startRequest) {
        ClientApplication.addToLogBuffer( TAG, "Service onStartCommand clientConnector=" + clientConnector);

        // START_NOT_STICKY means the system does not recreate the service after killing its
        // process.
        return Service.START_NOT_STICKY;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private final IBinder binder = new SipServiceBinder();

    /**
     * getService returns the service object itself, which only works when the caller binds from
     * the same process.
     */
    public class SipServiceBinder extends Binder {
        public SipService getService() {
            return SipService.this;
        }
    }

    private void onExit() throws Exception{

        if(clientConnector != null)
            clientConnector.onExit(false);
    }


    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
        }
    }

    public SipService() {

        // Produces a tag such as "SipService (main) 12345: ", built from the constructing thread's
        // name and the hash code.
        TAG = Thread.currentThread().getName() + ") " + hashCode() + ": ";
        TAG = "SipService (" + TAG;
    }

    public boolean isForeground() {
        return isForeground;
    }

    public void setForegroundMode(boolean value) {
        isForeground = value;
    }

    public void startForegroundService(int id, Notification notification) {

        // The flag is set after startForeground, and Connector.isForeground reads it.
        startForeground(id, notification);
        setForegroundMode(true);
    }

    public void stopForegroundService() {
        // Passing true also removes the notification.
        stopForeground(true);
        setForegroundMode(false);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        // Only logs; the service keeps running after its task is removed.
        ClientSingleton.toLog(this.toString(), "onTaskRemoved");
    }
}
