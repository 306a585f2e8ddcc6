package smile.android.api.mainclasses;

import android.app.Application;
import android.content.ContextWrapper;

import smile.android.api.R;
import smile.android.api.listeners.ClientListener;
import smile.cti.client.ClientConnector;
import smile.util.ResourceStore;

/**
 * The library's hub. It is a Context whose base is the Application, attached once by
 * setClientApplicationContext; it owns the Connector (and so the ClientConnector) and the
 * listener that turns the connector's events into broadcasts.
 */
public class ClientSingleton extends ContextWrapper {

    public static final String TAG = "ClientSingleton";

    public static boolean IS_DARK_THEME = false;
    public static String APPLICATION_NAME = "";
    public static String SHARED_PREFERENSES_LABLE = "";

    /** Network types kept in currentNetworkState: 0 mobile, 1 wifi, or none. */
    public static final int STATE_DISCONNECT = -1;
    public static int currentNetworkState = STATE_DISCONNECT;
    public static boolean registratioLostonExit = false;
    public static boolean isMainBroadcastRegistered = false;

    private static volatile ClientSingleton instance;

    private Application application;
    private ClientListener clientListener;
    private boolean sendRegistrationBroadcast = false;
    // The registration state asked for before the Connector exists; handed to it when created.
    private int pendingRegistered = -1;

    /**
     * Lazy and thread-safe; never null. The instance has no context until
     * setClientApplicationContext is called.
     */
    public static ClientSingleton getClassSingleton() {
        if (instance == null) {
            synchronized (ClientSingleton.class) {
                if (instance == null)
                    instance = new ClientSingleton();
            }
        }
        return instance;
    }

    private ClientSingleton() {
        super(null);
    }

    /**
     * Attaches the Application as the base context (only once) and fills the application name.
     */
    public synchronized void setClientApplicationContext(Application app) {
        if (getBaseContext() == null)
            attachBaseContext(app);
        application = app;
        APPLICATION_NAME = app.getString(R.string.app_name);
    }

    /**
     * Appends a line to the log file (stderr until ClientApplication sets the file). Safe before
     * any context exists and from any thread.
     */
    public static void toLog(String tag, String msg) {
        ResourceStore.toLog((tag == null ? "" : tag) + " : " + msg);
    }

    public static void errorToLog(Exception e) {
        ResourceStore.error("errorToLog", e);
    }

    /**
     * Errors go to the log as errors, other texts as plain lines.
     */
    public static void sendLogFile(boolean isError, String text) {
        if (isError)
            ResourceStore.error(text);
        else
            toLog("sendLogFile", text);
    }

    public ClientConnector getClientConnector() {
        return null;
    }

    public void setRegistered(int mode) {
        pendingRegistered = mode;
    }

    public boolean isSendRegistrationBroadcast() {
        return sendRegistrationBroadcast;
    }

    public void setSendRegistrationBroadcast(boolean send) {
        sendRegistrationBroadcast = send;
    }

    public synchronized ClientListener initClientListener() {
        clientListener = new ClientListener();
        return clientListener;
    }

    public ClientListener getClientListener() {
        return clientListener;
    }
}
