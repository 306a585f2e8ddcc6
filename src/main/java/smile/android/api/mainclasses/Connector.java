/*
 * Keeps the app's one connection to the CTI server and the background service bound to it.
 * Construction runs createConnector on a new thread, which does five things in order: it builds
 * the ClientConnector (terminal id, device info, default properties), gets a registration mode
 * from connection(), broadcasts REGISTERED_APP or NOT_REGISTERED_APP with that mode, gives the
 * connector its storage directories, and starts and binds SipService. The volatile
 * isConnectingToServer flag stays true from construction until that broadcast, and doRegistered
 * and sendInit start no second connection while it is set. Location tracking, live video sending,
 * foreground notifications through the bound service, and reconnecting on network change also run
 * through here.
 */
package smile.android.api.mainclasses;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import smile.android.api.R;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.Constants;
import smile.android.api.client.IntentConstants;
import smile.android.api.contactbook.ContactBookPhones;
import smile.android.api.location.ContactLocation;
import smile.android.api.m1.M1Utils;
import smile.android.api.receivers.NetworkControlReceiver;
import smile.android.api.services.servicemanager.AndroidServiceManager;
import smile.android.api.util.Connectivity;
import smile.android.api.util.files.FileLocation;
import smile.android.api.util.threadpool.eventexecutor.EventThreadPoolManager;
import smile.android.api.video.AVCaptureSystem;
import smile.android.api.video.livetv.VideoChannelTransmitter;
import smile.cti.client.ClientConnector;
import smile.util.Utils;

public class Connector {
    /**
     * Stays null until the background thread reaches createClientConnector, so public methods that
     * may run earlier check it for null first.
     */
    private ClientConnector clientConnector;
    /**
     * Set by setDirs and cleared by refreshDirectories, so the next checkDirectories or
     * setCreatedDirs call hands the directories to the connector again.
     */
    private boolean isDirectoriesCreated;
    private ContactLocation contactLocation;
    private VideoChannelTransmitter videoChannelTransmitter;

    /**
     * Last registration mode, from connection() or setRegistered. connection() stores 1 for a new
     * install, 5 when it fails, or otherwise the result of init(false). broadcastIsRegistered
     * sends nothing while this is -1.
     */
    private int iRegistered;
    private ServiceConnection sipServiceConnection;

    /**
     * Volatile because the connecting thread writes it and callers on other threads read it.
     */
    private volatile boolean isConnectingToServer;
    /**
     * Set in onServiceConnected and cleared by doExit. While it is null, the foreground calls do
     * nothing and isForeground returns false.
     */
    private SipService binderSipService;
    private Intent sipServiceIntent;

    /**
     * createClientConnector adds the app's version name to this tag.
     */
    private String TAG;

    public Connector() {

        TAG = getClass().getSimpleName();

        ClientSingleton.toLog(TAG," Create Connector start thread : " + Thread.currentThread().getName() );

        // Set before the thread starts, so a doRegistered or sendInit call that comes before
        // createConnector runs does not begin a second connection.
        isConnectingToServer = true;
        new Thread(() -> {
            try {
                createConnector();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }).start();
    }

    /**
     * Starts a connection only when none is in progress and there is either no connector or one
     * with no user id. A missing connector is built on a new thread; an existing one runs
     * init(true) on the event pool. Separately, if no service binder has arrived yet, the old
     * binding is dropped and the service is started and bound again.
     */
    public void doRegistered () {

        ClientSingleton.toLog(TAG," doRegistered thread : " + Thread.currentThread().getName() + " getClientConnector() " + getClientConnector());

        if (!isConnectionInProgress() && (getClientConnector() == null || getClientConnector().getUserId() == null || getClientConnector().getUserId().isEmpty()) ) {

            if (getClientConnector() == null) {
                new Thread(() -> {
                    try {
                        createConnector();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }).start();
            }
            else {
                EventThreadPoolManager.getInstance().execute(() -> {
                    try {
                        getClientConnector().init(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
        }

        if (binderSipService == null) {
            // The intent and connection must be cleared, because createService only builds them,
            // and starts the service, when they are null.
            unbindSipService();
            sipServiceIntent = null;
            sipServiceConnection = null;
            createService();
        }
    }

    /**
     * Works like doRegistered but calls init(false) and does not touch the service. When no
     * connection is in progress, it re-initialises the existing connector, or builds one on the
     * event pool if there is none.
     */
    public void sendInit () {

        ClientSingleton.toLog( TAG, "-" + System.currentTimeMillis() + ": Application sendInit getClientConnector()="+ getClientConnector() + " isConnectionInProgress() :" + isConnectionInProgress() + " Thread : " + Thread.currentThread().getName() );

        if (!isConnectionInProgress()) {
            if (getClientConnector() != null) {
                EventThreadPoolManager.getInstance().execute(() -> {
                    try {
                        getClientConnector().init(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
            else {
                EventThreadPoolManager.getInstance().execute(() -> {
                    try {
                        createConnector();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
        }
    }

    /**
     * Builds the server address from stored settings. The host defaults to "server.example" and
     * the port to "443", and the proxy port falls back to the port. For example, "server.example"
     * and "443" give "server.example:443", and an empty port gives the host alone. Returns false,
     * without calling the connector, when the user or password is empty. Otherwise the connector
     * must already exist.
     */
    public boolean signIn(String user, String pass, boolean convert) throws Exception {

        ClientApplication.addToLogBuffer( TAG, "start signIn");


        String host = ClientSettings.getDecryptParameter("keyAddress", "server.example");
        String port = ClientSettings.getDecryptParameter("keyPort", "443");
        String proxyPort = ClientSettings.getDecryptParameter("keyProxy", port);



        String serverAddress = host + ((port.length() == 0)?"":(":"+port));

        if (user.length() > 0 && pass.length() > 0) {
            getClientConnector().setServerAddress(serverAddress);
            // An empty proxy port is passed as null. The password is passed as a char array.
            getClientConnector().signIn(user, pass.toCharArray(), ((proxyPort.length() == 0)?null:proxyPort), convert);
            ClientApplication.addToLogBuffer( TAG, "started signIn");
            return true;
        }

        return false;
    }

    /**
     * Shuts things down in this order: the connector, the video transmitter, location tracking,
     * then the service binding and the service itself. Any failure in the video or location step
     * is swallowed, so the unbind and stop steps still run.
     */
    public void doExit() {
        if(getClientConnector() != null)
          getClientConnector().onExit();

        try {

            if(videoChannelTransmitter != null)
                videoChannelTransmitter.onExit();


            ClientSingleton.toLog(TAG,"videoChannelTransmitter done");

            stopLocationService();
        }
        catch (Exception err) {
        }


        unbindSipService();
        // Cleared so isForeground reports false and the next doRegistered call binds the service
        // again.
        binderSipService = null;

        try {

            if(sipServiceIntent != null)
                ClientSingleton.toLog(TAG,"stopService done : " + getContext().stopService(sipServiceIntent));
        }
        catch (Exception err) {
            ClientApplication.errorToLog(err);
        }

    }

    /**
     * Creates the tracker only once; later calls keep the first instance even if they pass another
     * activity. If construction fails the field stays null, so a later call can try again.
     */
    public void createLocationService(Activity activity) {

        if (contactLocation == null)
            try {
                contactLocation = new ContactLocation(activity);
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * The field is cleared so that createLocationService can build a fresh tracker later.
     */
    public void stopLocationService() {

        if(contactLocation != null) {
            contactLocation.stopLocationService();
            contactLocation = null;
        }

        ClientSingleton.toLog(TAG,"onExit ContactLocation done");

    }

    public void startLocationService() {

        if(contactLocation != null) {
            contactLocation.startLocationService();
        }
    }

    public ContactLocation getContactLocation() {
        return contactLocation;
    }


    public ClientConnector getClientConnector() {
        return clientConnector;
    }

    /**
     * Does its work only while no connector exists; otherwise it just logs. Before
     * ClientConnector.getInstance is called, it sets two JVM system properties and the
     * shared-preferences label. After that it sets up the connector's listeners, terminal id,
     * device info and default properties.
     */
    private void createClientConnector() throws Exception {
        ClientSingleton.toLog(TAG,"createClientConnector start " + Thread.currentThread().getName() );

        String packageName = getPackageName();

        if (clientConnector == null) {

            PackageManager manager = getPackageManager();

            if (manager != null) {
                String versionName = "";

                try {
                   PackageInfo info = manager.getPackageInfo (
                            getPackageName(), 0);

                   versionName = String.valueOf(info.versionName);

                } catch (PackageManager.NameNotFoundException e) {
                    versionName = "";
                }
                // Adds the version name to the log tag. If the package lookup fails, an empty
                // string is added; a null versionName becomes "null" through String.valueOf.
                TAG = TAG + versionName;
            }

            ClientApplication.addToLogBuffer( TAG, "PackageName " + getPackageName() );

            // The label is the package name followed by the app_name string resource.
            ClientSingleton.SHARED_PREFERENSES_LABLE = getPackageName() + getContext().getString(R.string.app_name);

            /* a package name ending in ".ivie" is connected under its base package name */
            if (getPackageName().endsWith(".ivie")) {
                // For example, "com.acme.app.ivie" becomes "com.acme.app", so the property below
                // reads "com.acme.app.MobileApplication".
                packageName = getPackageName().substring(0, getPackageName().lastIndexOf("."));
            }

            System.setProperty("PackageName", packageName + ".MobileApplication");
            System.setProperty("noverifycert", String.valueOf(false));

            clientConnector = ClientConnector.getInstance(packageName);

            ClientSingleton.getClassSingleton().initLineInfoListeners(clientConnector);

            // A client event listener is installed only if the singleton does not already hold
            // one.
            if (ClientSingleton.getClassSingleton().getClientListener() == null)
                clientConnector.setClientEventListener(ClientSingleton.getClassSingleton().initClientListener());

            // The Android ID is saved as the terminal id. When it is null, the saved value is read
            // back instead. Exceptions here are ignored, and the connector gets whatever androidId
            // holds.
            String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            try {
                if(androidId != null) {
                    ClientSettings.setParameter(Constants.TERMINAL_ID, androidId);

                } else {
                    androidId = ClientSettings.getString(Constants.TERMINAL_ID);
                }
            }
            catch(Exception err) {}

            Log.e(TAG,"androidId=" + androidId + "\nClientSettings.getString(Constants.TERMINAL_ID)=" + ClientSettings.getString(Constants.TERMINAL_ID));

            clientConnector.setTerminalId(androidId);

            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            // For example, manufacturer "Acme" and model "X1" give "Acme X1", while a model that
            // is already "Acme X1" is left as it is. The final string is "Android <release> Acme
            // X1".
            if (!model.startsWith(manufacturer)) {
                model = manufacturer + " " + model;
            }

            String info = "Android " + Build.VERSION.RELEASE + " " + model;
            clientConnector.setDeviceInfo(info);
            clientConnector.setSystemSoundsDir(System.getProperty("user.home") + "/sounds/");

            ClientApplication.addToLogBuffer(TAG, "Service createClientConnector clientConnector created : " + clientConnector);

            try {
                // Each default applies only when the property is unset, so a stored choice is
                // kept. If reading a property throws, both are forced to true.
                if (clientConnector.getProperty("autoloadmedia") == null) {
                    // default behaviour
                    clientConnector.setProperty("autoloadmedia", true);
                }
                if (clientConnector.getProperty("localcopy") == null) {
                    // default behaviour
                    clientConnector.setProperty("localcopy", true);
                }
            } catch (Exception err) {
                clientConnector.setProperty("autoloadmedia", true);
                clientConnector.setProperty("localcopy", true);
            }

            ClientApplication.addToLogBuffer(TAG, "Service clientConnector.getProperty(ServiceManager.AUTOLOAD_MEDIA) : " + clientConnector.getProperty("autoloadmedia"));

            ClientSingleton.getClassSingleton().getPackageManager();
        }

        ClientApplication.addToLogBuffer(TAG,"Created on Address: server.example:443");
    }

    /**
     * Runs the connection sequence on whatever thread calls it. Exceptions from creating or
     * connecting are caught, and mode stays 0, so a not-registered broadcast is still sent and the
     * in-progress flag is still cleared.
     */
    private void createConnector() throws Exception {

        isConnectingToServer = true;

        int mode = 0;

        try {
            createClientConnector();
            mode = connection ();
        } catch (Exception e) {
            e.printStackTrace();
        }

        ClientSingleton.toLog(TAG," createConnector connected with result="+mode + " sendRegistrationBroadcast="+ClientSingleton.getClassSingleton().isSendRegistrationBroadcast());

        // modes 1, 0 and 5 mean the application is not registered
        String action;
        // Modes 0, 1 and 5 send NOT_REGISTERED_APP; any other mode, such as 2, sends
        // REGISTERED_APP.
        action = ((mode == 1) || (mode == 0) || (mode == 5))? IntentConstants.NOT_REGISTERED_APP : IntentConstants.REGISTERED_APP;
        Intent intent = new Intent(action);
        intent.putExtra("mode", mode);
        getContext().sendBroadcast(intent);

        isConnectingToServer = false;

        checkDirectories();

        ClientApplication.addToLogBuffer(TAG,"createConnector isConnectingToServer="+ isConnectingToServer);

        ClientSingleton.getClassSingleton().initReceiversComponents();
        // The service is started or bound only after the connection attempt and its broadcast.
        createService();
    }

    public int getRegistered () {
        return iRegistered;
    }

    public void setRegistered (final int mode){
        iRegistered = mode;
    }

    /**
     * Returns false while no service is bound; otherwise returns the service's own foreground
     * flag.
     */
    public boolean isForeground () {
        return !(binderSipService==null)&&binderSipService.isForeground();
    }

    public boolean isConnectionInProgress () {
        return isConnectingToServer;
    }

    /**
     * Re-sends the last mode, but not while it is -1 or while a connection is in progress. Here
     * any mode of 1 or lower, such as 0 or 1, sends NOT_REGISTERED_APP, and any higher mode, such
     * as 2 or 5, sends REGISTERED_APP. It then gives the directories to the connector again.
     */
    public void broadcastIsRegistered() {

        ClientSingleton.toLog(TAG,"broadcastIsRegistered : iRegistered = " + iRegistered + " isConnectingToServer=" + isConnectingToServer  + "------");

        if ((iRegistered != -1) && !isConnectingToServer) {
            ClientApplication.addToLogBuffer(TAG,"iRegistered="+iRegistered);

            Intent intent = new Intent(((iRegistered <= 1) ? IntentConstants.NOT_REGISTERED_APP : IntentConstants.REGISTERED_APP));

            intent.putExtra("mode", iRegistered);

            getContext().sendBroadcast(intent);

            setDirs();



        }
    }


    /**
     * The newInstall setting is true when absent. While it is true the mode is 1 and the server is
     * not contacted. Otherwise the mode is the result of init(false), or 1 if init throws. Any
     * other failure gives mode 5.
     */
    private int connection() throws Exception {

        try {

            ClientApplication.addToLogBuffer( TAG, "Service registration start"+ Thread.currentThread().getName() );




        if (ClientSettings.getBoolean("newInstall", true)) {

                iRegistered = 1;
            } else {
            try {
                    iRegistered = clientConnector.init(false);
                }
                catch (Exception err) {
                    iRegistered = 1;
                    err.printStackTrace();
                }
            }

        }catch (Exception e) {
            e.printStackTrace();
            iRegistered = 5;
        }

        ClientSingleton.toLog(TAG,"connection : iRegistered = " + iRegistered + " isMainBroadcastRegistered=" + ClientSingleton.isMainBroadcastRegistered  + "------");

        return iRegistered;
    }

    /**
     * If the directories are missing, it creates them. If creation fails, it returns without
     * telling the connector. If creation succeeds, it tells the connector only when that has not
     * been done yet. Directories that already exist are always handed to the connector again.
     */
    public void checkDirectories() {
        if( !FileLocation.checkDirectories()) {
            if (!FileLocation.createDirs())
                return;
            else if (!isDirectoriesCreated)
                setDirs();
        }
        else
            setDirs();

    }

    /**
     * Hands the directories over only once a connector exists and they have not yet been set.
     */
    public void setCreatedDirs() {

        if (clientConnector != null && !isDirectoriesCreated) {
            setDirs();
        }
    }


    /**
     * Marks the directories as set and gives the connector eight storage paths from FileLocation.
     * The connector must not be null.
     */
    private void setDirs() {
        isDirectoriesCreated = true;

        clientConnector.setDocumentsDir(FileLocation.getDocumentsStoreDirectory());
        clientConnector.setCacheDir(FileLocation.getCacheDirectory());
        clientConnector.setTempDir(FileLocation.getTempDirectory());
        clientConnector.setImagesDir(FileLocation.getImagesStoreDirectory());
        clientConnector.setAudioDir(FileLocation.getAudioStoreDirectory());
        clientConnector.setVideoDir(FileLocation.getVideoStoreDirectory());
        clientConnector.setAvatarsDir(FileLocation.getProfileImagesStoreDirectory());
        clientConnector.setFilesDir(FileLocation.getFilesStorageDirectory());

        ClientApplication.addToLogBuffer( TAG, "setDirectories directories was setted");
    }

    public void refreshDirectories () {
        isDirectoriesCreated = false;
    }

    /**
     * Creates the transmitter on first use and keeps it for later start and stop calls.
     */
    public void startVideoChannelTransmit() {

        if (videoChannelTransmitter == null)
            videoChannelTransmitter = new VideoChannelTransmitter();

        videoChannelTransmitter.startTransmit();
    }

    /**
     * Also tells the connector that capturing has stopped. With no transmitter, nothing happens.
     */
    public void stopVideoChannelTransmit() {

        if (videoChannelTransmitter != null) {
            videoChannelTransmitter.stopTransmit();
            clientConnector.setCapturing(false);
        }

    }

    private void initChannelTransmit() {
        if (videoChannelTransmitter == null) {
            videoChannelTransmitter = new VideoChannelTransmitter();
            return;
        }
    }

    /**
     * Type 1 turns live TV foreground mode off and shuts down and discards the transmitter. Any
     * other type makes sure a transmitter exists and turns the mode on. In both cases the type is
     * stored as the "terminalType" property, and any failure there is only logged.
     */
    public void setChannelTransmit(int type) {

        if (type == 1) {
            M1Utils.switchLiveTvForegroundMode(false);

            try {


                if (videoChannelTransmitter != null) {

                    videoChannelTransmitter.onExit();
                    videoChannelTransmitter = null;
                }
            } catch (Exception err) {

            }
        } else {
            initChannelTransmit();
            M1Utils.switchLiveTvForegroundMode(true);
        }

        try {
            getClientConnector().setProperty("terminalType", type);
        } catch (Exception err) {
            ClientApplication.errorToLog(err);
        }

        return;
    }

    public void setChannelTransmit() {
    }



    /**
     * The connection callback is created once and reused. The intent is built, and the service
     * started, only while the intent is null, so repeated calls do not start it again. On API 26
     * and later, starting and binding go through AndroidServiceManager.runService; on older
     * versions the service is started and then bound with BIND_AUTO_CREATE.
     */
    private void createService() {

        if (sipServiceConnection == null) {


            sipServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className,
                                               IBinder iBinder) {
                    ClientApplication.addToLogBuffer(TAG, "onServiceConnected className = " + className);

                    // The cast works because SipService.onBind returns its own SipServiceBinder,
                    // which holds the service object in the same process.
                    SipService.SipServiceBinder sipServiceBinder = (SipService.SipServiceBinder) iBinder;
                    binderSipService = sipServiceBinder.getService();


                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    // Only logs; binderSipService keeps its reference after a disconnect.
                    ClientSingleton.toLog(TAG, "onServiceDisconnected className = " + className);
                }
            };
        }

        ClientSingleton.toLog(TAG, "createService clientApplicationContext " + getContext());
        ClientSingleton.toLog(TAG, "createService sipService " + sipServiceIntent + " Build.VERSION.SDK_INT="+Build.VERSION.SDK_INT );


        if (sipServiceIntent == null) {
            sipServiceIntent = new Intent(getContext(), SipService.class);
            sipServiceIntent.setAction("smile.android.api.mainclasses."+SipService.class.getSimpleName());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AndroidServiceManager.runService(getContext(), sipServiceIntent, sipServiceConnection);
            }
            else {
                getContext().startService(sipServiceIntent);
                getContext().bindService(sipServiceIntent, sipServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Does nothing if no connection object exists. Android throws when unbinding a connection that
     * is not bound, so errors are logged rather than passed on.
     */
    private void unbindSipService() {
        if (sipServiceConnection == null)
            return;
        try {
            getContext().unbindService(sipServiceConnection);
        } catch (Exception err) {
            ClientApplication.errorToLog(err);
        }
    }

    /**
     * Does nothing until the service has been bound.
     */
    public void startForegroundService(int notificationId, Notification notification) {
        if (binderSipService != null) {
            binderSipService.startForegroundService(notificationId, notification);
        }
    }

    public void stopForegroundService() {
        if (binderSipService != null) {
            binderSipService.stopForegroundService();
        }
    }

    /**
     * On API 23 and later, returns true only when both the read and write contacts permissions are
     * granted. Below API 23 it always returns true.
     */
    private boolean checkLoadContactBookPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int readContactStatus = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS);
            int writeContactStatus = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_CONTACTS);
            List<String> listPermissionsNeeded = new ArrayList<>();
            if (writeContactStatus != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.WRITE_CONTACTS);
            }
            if (readContactStatus != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.READ_CONTACTS);
            }
            return listPermissionsNeeded.isEmpty();
        } else {
            return true;
        }
    }

    /**
     * Classifies the network on the event pool: mobile is 0, Wi-Fi is 1, and anything else,
     * including a connection that is neither, is STATE_DISCONNECT. It reconnects only when the
     * state differs from the last one and registratioLostonExit is not set. Every path clears
     * NetworkControlReceiver.isNetworkChanging.
     */
    public void networkChanged() throws Exception {
        ClientSingleton.toLog("PhoneApplication", hashCode() + " networkChanged 1");
        EventThreadPoolManager.getInstance().execute(() -> {
            int networkState = ClientSingleton.STATE_DISCONNECT;
            if (Connectivity.isConnected(getContext())) {
                if (Connectivity.isConnectedMobile(getContext())) {
                    networkState = 0;
                } else if (Connectivity.isConnectedWifi(getContext())) {
                    networkState = 1;
                }
            }

            ClientSingleton.toLog(TAG, hashCode() + " networkChanged state=" + networkState + " curState=" + ClientSingleton.currentNetworkState);
            if (getClientConnector() == null) {
                NetworkControlReceiver.isNetworkChanging = false;
                return;
            }
            if (ClientSingleton.currentNetworkState != networkState && !ClientSingleton.registratioLostonExit) {
                // When a device line exists, the camera is closed before reconnecting.
                if (ClientSingleton.getClassSingleton().getDeviceLine() != null)
                    AVCaptureSystem.getCaptureStream().closeCamera();

                if(getClientConnector() != null) {
                    ClientSingleton.toLog(TAG, "networkChanged reconnect");
                    getClientConnector().reconnect();
                }
            }

            // The new state is saved even when no reconnect happens, so the next change is
            // compared against it.
            ClientSingleton.currentNetworkState = networkState;

            NetworkControlReceiver.isNetworkChanging = false;
        });
    }

    /**
     * A timer task that posts the contact-book upload and the observer setup to the main thread.
     * It then cancels itself and purges the shared timer, so it runs at most once.
     */
    public class LoadContactBook extends TimerTask {
        @Override
        public void run() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {

                    try {
                        ContactBookPhones.uploadContactPhonesBook(getContext(), true);
                        ClientSingleton.getClassSingleton().initContactObserver();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    LoadContactBook.this.cancel();
                    Utils.getTimer().purge();
                }
            });
        }
    }


    /**
     * Like the helpers below, this forwards to the ClientSingleton instance.
     */
    private ContentResolver getContentResolver() {
        return ClientSingleton.getClassSingleton().getContentResolver();
    }

    private PackageManager getPackageManager() {
        return ClientSingleton.getClassSingleton().getPackageManager();
    }

    private String getPackageName() {
        return ClientSingleton.getClassSingleton().getPackageName();
    }


    private Context getContext() {
        return ClientSingleton.getClassSingleton().getApplicationContext();
    }


    /**
     * Logs every JVM system property. It is limited to API 24 and later, where Iterable.forEach is
     * available.
     */
    private void getProperties() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            System.getProperties().stringPropertyNames().forEach(propertyName -> {
                Log.e("MobileApplication", "propertyName = " + propertyName + " : "  + System.getProperty(propertyName));
            });
        }
    }

    /**
     * Gives a built-in default for each known setting name, matched exactly and with case. For
     * example, "showstatus" gives true and "outgoingmessnotify" gives false. Any unknown name
     * gives false, and a null name throws.
     */
    public boolean getDefaultProperty(String propName) {
        if (propName.equals("showstatus"))
            return true;
        if (propName.equals("senddeliveryreport"))
            return true;
        if (propName.equals("showavatar"))
            return true;
        if (propName.equals("autoloadmedia"))
            return true;
        if (propName.equals("savemadiaincloud"))
            return true;
        if (propName.equals("videocall"))
            return true;
        if (propName.equals("enterkey"))
            return true;
        if (propName.equals("preview"))
            return true;
        if (propName.equals("connecttom1"))
            return true;
        if (propName.equals("popupwindows"))
            return true;
        if (propName.equals("inclusionwindows"))
            return true;
        if (propName.equals("unlockscreen"))
            return true;
        if (propName.equals("outgoingmessnotify"))
            return false;
        if (propName.equals("systemnotify"))
            return true;
        if (propName.equals("showm1toolbar"))
            return false;

        if (propName.equals("keyReadContacts")) {
            return false;
        }

        if (propName.equals("keyCallContacts")) {
            return false;
        }

        if (propName.equals("wifipolicy"))
            return true;

        return false;
    }
}
