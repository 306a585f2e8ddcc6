package smile.android.api.mainclasses;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import androidx.core.content.FileProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import smile.android.api.BuildConfig;
import smile.android.api.R;
import smile.android.api.audio.AudioDevice;
import smile.android.api.audio.DeviceLine;
import smile.android.api.audio.call.connectionservice.MyConnection;
import smile.android.api.callmedia.mediasession.MediaSessionHelper;
import smile.android.api.client.Constants;
import smile.android.api.client.Foreground;
import smile.android.api.listeners.ClientListener;
import smile.android.api.receivers.NetworkControlReceiver;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.loaders.AvatarsLoaderQueue;
import smile.android.api.util.loaders.ContentLoaderQueue;
import smile.android.api.util.viewers.movie.FrameListener;
import smile.android.api.util.viewers.movie.MovieFileExecutor;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.SessionInfo;
import smile.util.ResourceStore;

/**
 * The library's hub. It is a Context whose base is the Application, attached once by
 * setClientApplicationContext; it owns the Connector (and so the ClientConnector) and the
 * listener that turns the connector's events into broadcasts.
 */
public class ClientSingleton extends ContextWrapper {

    public static final String TAG = "ClientSingleton";

    public static boolean IS_DARK_THEME = false;
    public static String SHARED_PREFERENSES_LABLE = "";

    /** Network types kept in currentNetworkState: 0 mobile, 1 wifi, or none. */
    public static final int STATE_DISCONNECT = -1;
    public static int currentNetworkState = STATE_DISCONNECT;
    public static boolean registratioLostonExit = false;
    public static boolean isMainBroadcastRegistered = false;

    /** The call came by a push message, before the connector had it. */
    public static boolean IS_PUSH_CALL = false;
    public static boolean IS_VIDEO_CHANNEL_SHOW = false;
    public static boolean IS_VIDEO_CHANNEL_VIEW = false;
    /** The start of a location message's text; the rest is "latitude,longitude". */
    public static final String LOCATION_PREFIX = "geo:";
    /** The echo canceller's level for the recorder (SignalProcessor.setEchoCancellation). */
    public static int echoRecordCancelation = 2;

    private static volatile ClientSingleton instance;

    private Application application;
    private volatile Connector connector;
    private DeviceLine deviceLine;
    private MediaSessionHelper mediaSessionHelper;
    private ClientListener clientListener;
    private Activity activity;
    private List<ContactInfo> parsel;
    private final Map<IntentFilter, BroadcastReceiver> appReceivers = new HashMap<>();
    private NetworkControlReceiver networkControlReceiver;
    private boolean haveFirstLineCall;
    private boolean shortDistance;
    private SensorEventListener proximityListener;
    private PowerManager.WakeLock cpuWakeLock;
    private WifiManager.WifiLock wifiLock;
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
     * Attaches the Application as the base context (only once) and creates the Connector, which
     * starts connecting at once.
     */
    public void setClientApplicationContext(Application app) {
        synchronized (this) {
            if (getBaseContext() == null)
                attachBaseContext(app);
            application = app;
            APPLICATION_NAME = app.getString(R.string.app_name);
        }
        if (connector == null && app instanceof ClientApplication) {
            // The connector keeps its settings under user.home, the app's files folder, and
            // reads them as soon as its thread starts.
            System.setProperty("user.home", app.getFilesDir().toString());
            connector = new Connector();
            if (pendingRegistered != -1)
                connector.setRegistered(pendingRegistered);
        }
    }

    /**
     * The main activity, while it is there.
     */
    public void setContext(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public boolean isActivityLoaded() {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Starts the app's screen when it is not there (bringUp), and returns the context to show
     * things with: the activity, else the application.
     */
    public Context getContextWithUpp(boolean bringUp) {
        if (!isActivityLoaded() && bringUp) {
            Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (launch != null) {
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(launch);
            }
        }
        return isActivityLoaded() ? activity : getApplicationContext();
    }

    public Context getContextWithUpp() {
        return getContextWithUpp(true);
    }

    /**
     * No activity of the app is in front.
     */
    public boolean isAppInBackground() {
        return Foreground.currentResumedActivity == null;
    }

    /**
     * The app is not in front or the screen is off.
     */
    public boolean isDeviceInBackground() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        return isAppInBackground() || pm == null || !pm.isInteractive();
    }

    public boolean isDeviceLockedAndSecure() {
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        return km != null && km.isKeyguardLocked() && km.isKeyguardSecure();
    }

    public ImageCache getImageCache() {
        return ((ClientApplication) application).getImageCache();
    }

    public void initContactObserver() throws Exception {
        ((ClientApplication) application).initContactObserver();
    }

    /**
     * Registers, once, the receivers that live as long as the app: the network watcher, which
     * lets the Connector reconnect when the network changes, and the background loaders of
     * avatars and chat content, which ImageCache's load requests reach.
     */
    public synchronized void initReceiversComponents() {
        if (networkControlReceiver != null || getBaseContext() == null)
            return;
        networkControlReceiver = new NetworkControlReceiver();
        getApplicationContext().registerReceiver(networkControlReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), Context.RECEIVER_EXPORTED);
        IntentFilter avatars = new IntentFilter(Constants.ADD_AVATAR_TO_LOAD);
        avatars.addAction(Constants.ADD_AVATAR_NEXT);
        registerAppReceiver(new AvatarsLoaderQueue(), avatars, Context.RECEIVER_NOT_EXPORTED);
        IntentFilter content = new IntentFilter(Constants.ADD_FILE_TO_LOAD);
        content.addAction(Constants.ADD_FILE_NEXT);
        registerAppReceiver(new ContentLoaderQueue(), content, Context.RECEIVER_NOT_EXPORTED);
    }

    public void networkChanged() throws Exception {
        if (connector != null)
            connector.networkChanged();
        else
            NetworkControlReceiver.isNetworkChanging = false;
    }

    public synchronized void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        registerAppReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    }

    public synchronized void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter, int flags) {
        unregisterMyReceiver(filter);
        getApplicationContext().registerReceiver(receiver, filter, flags);
        appReceivers.put(filter, receiver);
    }

    public synchronized void unregisterMyReceiver(IntentFilter filter) {
        BroadcastReceiver receiver = appReceivers.remove(filter);
        if (receiver != null)
            try {
                getApplicationContext().unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                // was not registered
            }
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
     * Errors go to the log as errors; other texts (the user's note) go to the log, which is then
     * sent to the server with the note.
     */
    public static void sendLogFile(boolean isError, String text) {
        if (isError)
            ResourceStore.error(text);
        else {
            toLog("sendLogFile", text);
            ClientConnector cc = getClassSingleton().getClientConnector();
            if (cc != null)
                smile.android.api.util.threadpool.ThreadPoolManager.getInstance().execute(() -> {
                    try { cc.sendLog(text, ResourceStore.LOG_FILE); } catch (Exception e) { errorToLog(e); }
                });
        }
    }

    public static boolean isMobileDataEnabled() {
        ConnectivityManager cm = (ConnectivityManager) getClassSingleton().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return info != null && info.isConnected();
    }

    public ClientConnector getClientConnector() {
        return connector == null ? null : connector.getClientConnector();
    }

    public void setRegistered(int mode) {
        if (connector != null)
            connector.setRegistered(mode);
        else
            pendingRegistered = mode;
    }

    public void setCreatedDirs() {
        if (connector != null)
            connector.setCreatedDirs();
    }

    public void refreshDirrectiries() {
        if (connector != null)
            connector.refreshDirectories();
    }

    public void startVideoChannelTransmit() {
        if (connector != null)
            connector.startVideoChannelTransmit();
    }

    public void stopVideoChannelTransmit() {
        if (connector != null)
            connector.stopVideoChannelTransmit();
    }

    /**
     * The connector's setting, or the Connector's default when it has none.
     */
    public boolean getBooleanProperty(String key) {
        ClientConnector cc = getClientConnector();
        Object value = cc == null ? null : cc.getProperty(key);
        if (value instanceof Boolean)
            return (Boolean) value;
        return connector != null && connector.getDefaultProperty(key);
    }

    /**
     * A content URI for a file of the app's, through the app's FileProvider.
     */
    public Uri getUriFromFile(File file) {
        try {
            return FileProvider.getUriForFile(getApplicationContext(), BuildConfig.DOCUMENTS_AUTHORITY, file);
        } catch (IllegalArgumentException e) {
            return Uri.fromFile(file);
        }
    }

    // contacts and sessions

    public String getUserID(smile.android.api.util.diffutils.ContactInfoObject contactInfoObject) {
        return contactInfoObject == null ? null : contactInfoObject.getUserID();
    }

    public String getUserID(ContactInfo contactInfo) {
        return contactInfo == null ? null : contactInfo.getUserID();
    }

    public ContactInfo getContactByUserId(String userId) {
        ClientConnector cc = getClientConnector();
        return cc == null ? null : cc.getContact(userId);
    }

    /**
     * The contact whose number (extension or phone), with the non-digits dropped, ends like the
     * given one; null when none does.
     */
    public ContactInfo getContactByString(String number) {
        ClientConnector cc = getClientConnector();
        String wanted = digits(number);
        if (cc == null || wanted.isEmpty())
            return null;
        for (Iterator<ContactInfo> it = cc.getContactInfos(); it.hasNext(); ) {
            ContactInfo contact = it.next();
            String own = digits(contact.getNumber());
            if (!own.isEmpty() && (own.endsWith(wanted) || wanted.endsWith(own)) && Math.min(own.length(), wanted.length()) >= Math.min(7, wanted.length()))
                return contact;
        }
        return null;
    }

    private static String digits(String number) {
        return number == null ? "" : number.replaceAll("[^0-9]", "");
    }

    /**
     * The contact behind a call line: its first party.
     */
    @SuppressWarnings("unchecked")
    public <T> Optional<T> getContactInfo(LineInfo lineInfo) {
        if (lineInfo == null || lineInfo.getContacts() == null || lineInfo.getContacts().isEmpty())
            return Optional.empty();
        return Optional.of((T) lineInfo.getContacts().iterator().next());
    }

    /**
     * The private session with this user, or null.
     */
    public SessionInfo getExistSessionInfoByUserId(String userId) {
        ClientConnector cc = getClientConnector();
        if (cc == null || userId == null)
            return null;
        for (Iterator<SessionInfo> it = cc.getSessionInfos(); it.hasNext(); ) {
            SessionInfo session = it.next();
            if (!session.isGroup() && !session.isExternal() && session.getParty(userId) != null)
                return session;
        }
        return null;
    }

    public void setParsel(List<ContactInfo> list) {
        parsel = list == null ? null : new ArrayList<>(list);
    }

    public List<ContactInfo> getParsel() {
        return parsel;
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

    // session list and contact rows

    /**
     * The relationship status of ContactInfo.getStatus, except that a favorite colleague or
     * contact (4 or 5) reports 16; -1 for none.
     */
    public int getContactStatus(ContactInfo contactInfo) {
        if (contactInfo == null)
            return -1;
        int status = contactInfo.getStatus();
        if ((status == 4 || status == 5) && contactInfo.isFavorite())
            return 16;
        return status;
    }

    /**
     * A user of the service in this user's list: a colleague or an accepted contact (favorite or
     * not), neither blocked nor still asked for.
     */
    public boolean isMemberOfList(ContactInfo contactInfo) {
        int status = getContactStatus(contactInfo);
        return (status == 4 || status == 5 || status == 16) && !contactInfo.isSlot() && !contactInfo.isPhone();
    }

    /**
     * An SMS or call-history session with a number rather than with users.
     */
    public boolean ifExternalSession(SessionInfo sessionInfo) {
        return sessionInfo != null && sessionInfo.isExternal();
    }

    /**
     * A group that the connector no longer holds: the user left it or was removed from it.
     */
    public boolean ifGroupSessionRemoved(SessionInfo sessionInfo) {
        ClientConnector cc = getClientConnector();
        return sessionInfo != null && sessionInfo.isGroup() && cc != null
                && cc.getSessionInfo(sessionInfo.getSessionId()) == null;
    }

    /**
     * This user asked the other party of a private session to be a contact (status 2).
     */
    public boolean ifContactWaitAuth(SessionInfo sessionInfo) {
        return privatePartyStatus(sessionInfo) == 2;
    }

    /**
     * The other party of a private session asks this user to be a contact (status 1).
     */
    public boolean ifContactRequested(SessionInfo sessionInfo) {
        return privatePartyStatus(sessionInfo) == 1;
    }

    /**
     * The other party of a private session is blocked (status 3).
     */
    public boolean ifContactBlocked(SessionInfo sessionInfo) {
        return privatePartyStatus(sessionInfo) == 3;
    }

    private static int privatePartyStatus(SessionInfo sessionInfo) {
        if (sessionInfo == null || sessionInfo.isGroup() || sessionInfo.isChannel() || sessionInfo.isExternal()
                || sessionInfo.getParties().size() != 1)
            return -1;
        return sessionInfo.getParties().get(0).getStatus();
    }

    /**
     * A message time for the session list: the time of day for today, else the day and month,
     * with the year when it is not this year's.
     */
    public String getDateWithMonthString(long ms) {
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(ms);
        Calendar now = Calendar.getInstance();
        String pattern;
        if (then.get(Calendar.YEAR) != now.get(Calendar.YEAR))
            pattern = "d MMM yyyy";
        else if (then.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR))
            pattern = "d MMM";
        else
            pattern = "HH:mm";
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(ms));
    }

    /**
     * A length as m:ss, or h:mm:ss from an hour on; 75000 gives "1:15".
     */
    public static String getDuration(long ms) {
        long seconds = Math.max(ms, 0) / 1000;
        long hours = seconds / 3600, minutes = seconds / 60 % 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    /** The day of an activity row, as 17.12.2026. */
    public static final SimpleDateFormat ACTIVITY_DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
    /** The time of day of an activity row, as 09:30. */
    public static final SimpleDateFormat ACTIVITY_TIME_FORMAT = new SimpleDateFormat("HH:mm", Locale.getDefault());

    /**
     * Turns a session's notifications off (true) or on: the "nodisturb" property, kept at once
     * and sent to the server on a pool thread.
     */
    public void noDisturb(SessionInfo sessionInfo, boolean noDisturb) {
        ClientConnector cc = getClientConnector();
        if (sessionInfo == null || cc == null)
            return;
        sessionInfo.setProperty("nodisturb", noDisturb);
        smile.android.api.util.threadpool.ThreadPoolManager.getInstance().execute(() -> {
            try {
                cc.setSessionProperty(sessionInfo, "nodisturb", noDisturb);
            } catch (Exception e) {
                toLog(TAG, "noDisturb " + e);
            }
        });
    }

    /**
     * The contact whose number is the given one, compared as typed and then by its digits; null
     * when none is.
     */
    public ContactInfo getContactByNumber(String number) {
        ClientConnector cc = getClientConnector();
        if (cc == null || number == null || number.trim().isEmpty())
            return null;
        String wanted = number.trim();
        for (Iterator<ContactInfo> it = cc.getContactInfos(); it.hasNext(); ) {
            ContactInfo contact = it.next();
            String own = contact.getNumber();
            if (own != null && (own.trim().equals(wanted) || !digits(own).isEmpty() && digits(own).equals(digits(wanted))))
                return contact;
        }
        return null;
    }

    /**
     * The contact whose name, or the text it shows, is the given one, case aside; null when none
     * is.
     */
    public ContactInfo getContactByName(String name) {
        ClientConnector cc = getClientConnector();
        if (cc == null || name == null || name.trim().isEmpty())
            return null;
        String wanted = name.trim();
        for (Iterator<ContactInfo> it = cc.getContactInfos(); it.hasNext(); ) {
            ContactInfo contact = it.next();
            if (wanted.equalsIgnoreCase(contact.getName()) || wanted.equalsIgnoreCase(contact.toString()))
                return contact;
        }
        return null;
    }

    /**
     * The session whose only party is this contact (the last such one); null when there is none.
     */
    public SessionInfo getSessionInfo(ContactInfo contactInfo) {
        ClientConnector cc = getClientConnector();
        if (cc == null || contactInfo == null)
            return null;
        SessionInfo result = null;
        for (Iterator<SessionInfo> it = cc.getSessionInfos(); it.hasNext(); ) {
            SessionInfo session = it.next();
            if (session.getParties().size() == 1 && session.getParties().contains(contactInfo))
                result = session;
        }
        return result;
    }

    // The GIF players, by file and listener.
    private final Map<String, MovieFileExecutor> movieFileExecutors = new ConcurrentHashMap<>();

    private String movieKey(File file, FrameListener listener) {
        return file.getAbsolutePath() + "@" + System.identityHashCode(listener);
    }

    /**
     * Whether a GIF player plays this file into this listener.
     */
    public boolean isMovieFileExecutorStarted(File file, FrameListener listener) {
        MovieFileExecutor executor = movieFileExecutors.get(movieKey(file, listener));
        return executor != null && executor.isRunning();
    }

    /**
     * Starts playing the GIF into the listener, unless it plays already.
     */
    public void startMovieFileExecutor(File file, FrameListener listener) {
        String key = movieKey(file, listener);
        synchronized (movieFileExecutors) {
            MovieFileExecutor executor = movieFileExecutors.get(key);
            if (executor != null && executor.isRunning())
                return;
            executor = new MovieFileExecutor(file, listener);
            movieFileExecutors.put(key, executor);
            executor.start();
        }
    }

    public void stopMovieFileExecutor(File file, FrameListener listener) {
        MovieFileExecutor executor = movieFileExecutors.remove(movieKey(file, listener));
        if (executor != null)
            executor.stop();
    }

    // chat screens

    /**
     * A message's hour and minute, as 14:05.
     */
    public static String getDateHString(long ms) {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(ms));
    }

    /**
     * A date with its time, as 3 Feb 2026 14:05.
     */
    public static String getDateString(long ms) {
        return new SimpleDateFormat("d MMM yyyy HH:mm", Locale.getDefault()).format(new Date(ms));
    }

    /**
     * The time a message has left to live, or a call lasted, as getDuration writes it; a time
     * past gives 0:00.
     */
    public static String getLifeTimeString(long ms) {
        return getDuration(ms);
    }

    /**
     * A number with two decimals, as 1.50.
     */
    public static String roundTwoDecimals(double d) {
        return String.format(Locale.US, "%.2f", d);
    }

    /**
     * The contact who sent a message, or null when the connector does not know it.
     */
    public ContactInfo getOriginator(String userId) {
        ClientConnector cc = getClientConnector();
        return cc == null ? null : cc.getContact(userId);
    }

    /**
     * A player position or length in milliseconds, as m:ss; 75000 gives "1:15".
     */
    public static String getTimeString(int ms) {
        return getDuration(ms);
    }

    /**
     * A day separator for the chat: the weekday, day, month and year, as Tuesday, 3 February 2026.
     */
    public String getDateYMonthString(long ms) {
        return new SimpleDateFormat("EEEE, d MMMM yyyy", Locale.getDefault()).format(new Date(ms));
    }

    /**
     * Accepts a queued request (an email or a call-back request) from its sender and returns the
     * private session with that sender. Throws when not connected or the sender is unknown.
     */
    public SessionInfo acceptChatRequest(smile.cti.client.MessageInfo messageInfo) throws Exception {
        ClientConnector cc = getClientConnector();
        if (cc == null)
            throw new IllegalStateException("not connected");
        cc.sendContactAccept(messageInfo.getSenderId(), "");
        ContactInfo sender = cc.getContact(messageInfo.getSenderId());
        if (sender == null)
            throw new IllegalStateException("unknown sender " + messageInfo.getSenderId());
        return cc.getSession(sender);
    }

    /**
     * The height a row takes at the width of its list (or of the screen when it has none).
     */
    public int getItemHeight(android.view.View view) {
        int width = view.getParent() instanceof android.view.View ? ((android.view.View) view.getParent()).getWidth() : 0;
        if (width <= 0)
            width = getResources().getDisplayMetrics().widthPixels;
        view.measure(android.view.View.MeasureSpec.makeMeasureSpec(width, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredHeight();
    }

    /**
     * The clipboard text of a call message: who called whom, how long, and when, as
     * "Call 101 -> 102, 1:15, 3 Feb 2026 14:05 [session]". Throws when the content is not a call's
     * JSON.
     */
    public String getCallString(smile.cti.client.MessageInfo messageInfo, SessionInfo sessionInfo) throws org.json.smile.JSONException {
        org.json.smile.JSONObject call = new org.json.smile.JSONObject(messageInfo.getContent());
        String caller = call.has("caller") ? call.getString("caller") : "";
        String called = call.has("called") ? call.getString("called") : "";
        long duration = 0;
        if (call.has("duration")) {
            try {
                duration = Long.parseLong(call.getString("duration").trim());
            } catch (NumberFormatException e) {
                duration = 0;
            }
        }
        ClientConnector cc = getClientConnector();
        long time = cc == null ? messageInfo.getTime() : cc.getLocalTime(messageInfo.getTime());
        StringBuilder text = new StringBuilder("Call ").append(caller).append(" -> ").append(called)
                .append(", ").append(duration > 0 ? getDuration(duration * 1000L) : "missed")
                .append(", ").append(getDateString(time));
        if (sessionInfo != null)
            text.append(" [").append(sessionInfo.toString()).append("]");
        return text.toString();
    }

    /**
     * Offers the file, with the text, to the apps that can receive a shared file.
     */
    public void shareIntentSpecificApps(Context context, File file, String text) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, text);
        if (file != null && file.exists()) {
            share.setType("*/*");
            share.putExtra(Intent.EXTRA_STREAM, getUriFromFile(file));
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            share.setType("text/plain");
        }
        Intent chooser = Intent.createChooser(share, null);
        if (!(context instanceof Activity))
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /**
     * The users in this user's list (colleagues and accepted contacts), each once, sorted; empty
     * when not connected.
     */
    public List<ContactInfo> getStaffContacts() {
        List<ContactInfo> result = new ArrayList<>();
        ClientConnector cc = getClientConnector();
        if (cc == null)
            return result;
        List<String> seen = new ArrayList<>();
        for (Iterator<ContactInfo> it = cc.getContactInfos(); it.hasNext(); ) {
            ContactInfo contactInfo = it.next();
            if (contactInfo == null || contactInfo.toString() == null || contactInfo.toString().isEmpty()
                    || seen.contains(getUserID(contactInfo)))
                continue;
            seen.add(getUserID(contactInfo));
            if (isMemberOfList(contactInfo))
                result.add(contactInfo);
        }
        java.util.Collections.sort(result);
        return result;
    }

    // call lines

    private synchronized DeviceLine deviceLine() {
        if (deviceLine == null)
            deviceLine = new DeviceLine();
        return deviceLine;
    }

    private synchronized MediaSessionHelper mediaSessionHelper() {
        if (mediaSessionHelper == null)
            mediaSessionHelper = new MediaSessionHelper();
        return mediaSessionHelper;
    }

    public DeviceLine getDeviceLine() {
        return deviceLine;
    }

    /**
     * Puts the DeviceLine on every line of the connector, so that it follows all calls.
     */
    public void initLineInfoListeners(ClientConnector clientConnector) {
        DeviceLine line = deviceLine();
        for (LineInfo lineInfo : clientConnector.getLines()) {
            lineInfo.removeLineEventListener(line);
            lineInfo.addLineEventListener(line);
        }
        // The calls' audio goes through the Android audio device, which registers itself here.
        if (getAudioDevice() == null)
            new AudioDevice();
        clientConnector.setAudioSystem(getAudioDevice());
    }

    public Optional<LineInfo> getActiveLine() {
        return getClientConnector() == null ? Optional.empty() : deviceLine().getActiveLine();
    }

    public Optional<LineInfo> getConnectedOrDialingLine() {
        return getClientConnector() == null ? Optional.empty() : deviceLine().getConnectedOrDialingLine();
    }

    public Optional<LineInfo> getLineInfo(int hash) {
        return getClientConnector() == null ? Optional.empty() : deviceLine().getLineInfo(hash);
    }

    public Optional<LineInfo> getAnotherLine(LineInfo lineInfo) {
        return getClientConnector() == null ? Optional.empty() : deviceLine().getAnotherLine(lineInfo);
    }

    public int getWorkingLines() {
        return getClientConnector() == null ? 0 : deviceLine().getWorkingLines();
    }

    public boolean isVideoCall(LineInfo lineInfo) {
        return deviceLine().isVideoCall(lineInfo);
    }

    public void disconnectLine(LineInfo lineInfo) {
        deviceLine().disconnectLine(lineInfo);
    }

    public boolean isHaveFirstLineCall() {
        return haveFirstLineCall;
    }

    public void setHaveFirstLineCall(boolean value) {
        haveFirstLineCall = value;
    }

    public boolean isShortDistance() {
        return shortDistance;
    }

    public void setShortDistance(boolean value) {
        shortDistance = value;
    }

    public boolean isActiveLine(LineInfo lineInfo) {
        return lineInfo != null && deviceLine().isActiveLine(lineInfo);
    }

    /**
     * Asks the connector for its state again (a push may tell of a call that waits); the
     * Connector does nothing while it is still connecting.
     */
    public void sendInit() {
        if (connector != null)
            connector.sendInit();
    }

    /**
     * The user's own SIP accounts (the trunks that the server pushes with the profile), each a
     * map with "name" and "phone" or "user"; empty before sign-in.
     */
    @SuppressWarnings("unchecked")
    public List<Map> getItSipAccounts() {
        ClientConnector cc = getClientConnector();
        Object trunks = cc == null || cc.getUserInfo(false) == null ? null : cc.getUserInfo(false).getProperty("trunks");
        return trunks instanceof List ? new ArrayList<Map>((List<Map>) trunks) : new ArrayList<>();
    }

    /**
     * A video pane is shown for the active line (for a live-TV channel when channel is true):
     * the screen is kept on until the last pane is removed.
     */
    private final java.util.Set<Integer> videoCallLayouts = new java.util.HashSet<>();

    public synchronized void addVideoCallLayout(boolean channel) {
        if (channel)
            IS_VIDEO_CHANNEL_VIEW = true;
        getActiveLine().ifPresent(line -> videoCallLayouts.add(line.hashCode()));
        keepScreenOn(true);
    }

    public synchronized void removeVideoCallLayout(int lineHash) {
        videoCallLayouts.remove(lineHash);
        if (videoCallLayouts.isEmpty())
            keepScreenOn(false);
    }

    private void keepScreenOn(boolean on) {
        if (activity == null)
            return;
        activity.runOnUiThread(() -> {
            if (on)
                activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else
                activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        });
    }

    // the main screen and login

    /**
     * Signed in: the Connector's registration state is neither unknown (-1), a new install or
     * failed init (0, 1) nor a failed connection (5).
     */
    public boolean isRegisterred() {
        Connector c = connector;
        if (c == null)
            return false;
        int mode = c.getRegistered();
        return mode > 1 && mode != 5;
    }

    /**
     * Makes the Connector connect again when it has no signed-in user.
     */
    public void doRegistered() {
        Connector c = connector;
        if (c != null)
            c.doRegistered();
    }

    /**
     * Signs in with the login entered on the login screen; false when there is no Connector yet.
     */
    public boolean signIn(String user, String pass, boolean convert) throws Exception {
        Connector c = connector;
        return c != null && c.signIn(user, pass, convert);
    }

    /**
     * Takes the call view off the screen, when it is shown over other apps.
     */
    public void hideCallView() {
        mediaSessionHelper().hideCallView();
    }

    /**
     * Shows the call view over other apps, when one is set.
     */
    public void showCallView() {
        mediaSessionHelper().showCallView();
    }

    /**
     * The screen is told of call events (CallConstants.GOT_*) until it is removed.
     */
    public void addAudioCallInterface(smile.android.api.audio.interfaces.AudioCallInterface audioCallInterface) {
        mediaSessionHelper().addAudioCallInterface(audioCallInterface);
    }

    /**
     * The screen is told of call events no more.
     */
    public void removeAudioCallInterface(smile.android.api.audio.interfaces.AudioCallInterface audioCallInterface) {
        mediaSessionHelper().removeAudioCallInterface(audioCallInterface);
    }

    /**
     * A short beep, as when a code has been read.
     */
    public void singleTone() {
        mediaSessionHelper().singleTone();
    }

    /**
     * Offers the text to the apps that take shared text.
     */
    public void shareString(String text) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(send, null);
        Context context = isActivityLoaded() ? activity : getApplicationContext();
        if (!(context instanceof Activity))
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /**
     * Hides the soft keyboard of the window that the view is in.
     */
    public void moveKeyPadDown(android.view.View view) {
        if (view == null)
            return;
        android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // call media, kept by the MediaSessionHelper

    /**
     * The Android audio device registers itself here; the connector's calls then use it.
     */
    public void setAudioDevice(AudioDevice audioDevice) {
        mediaSessionHelper().setAudioDevice(audioDevice);
        ClientConnector cc = getClientConnector();
        if (cc != null)
            cc.setAudioSystem(audioDevice);
    }

    public AudioDevice getAudioDevice() {
        return mediaSessionHelper().getAudioDevice();
    }

    public boolean canCreateCapture() {
        return mediaSessionHelper().canCreateCapture();
    }

    public void disconnectCall(LineInfo lineInfo) {
        mediaSessionHelper().disconnectCall(lineInfo);
    }

    public void setOnHold(LineInfo lineInfo) {
        mediaSessionHelper().setOnHold(lineInfo);
    }

    public void setOnAnswer(LineInfo lineInfo, boolean withVideo) {
        mediaSessionHelper().setOnAnswer(lineInfo, withVideo);
    }

    public void setActiveLineWhenHold(LineInfo lineInfo) {
        mediaSessionHelper().setActiveLineWhenHold(lineInfo);
    }

    public void setCurrentDisplayName(LineInfo lineInfo) {
        mediaSessionHelper().setCurrentDisplayName(lineInfo);
    }

    public void initMediaConnect(LineInfo lineInfo) {
        mediaSessionHelper().initMediaConnect(lineInfo);
    }

    public void initMediaContentOnPutLine(LineInfo lineInfo) {
        mediaSessionHelper().initMediaContentOnPutLine(lineInfo);
    }

    public void gotIncomingCall(LineInfo lineInfo) {
        mediaSessionHelper().gotIncomingCall(lineInfo);
    }

    public void createMediaSession(LineInfo lineInfo) {
        mediaSessionHelper().createMediaSession(lineInfo);
    }

    public void releaseMediaSession() {
        mediaSessionHelper().releaseMediaSession();
    }

    public int getConnectionState(LineInfo lineInfo) {
        return mediaSessionHelper().getConnectionState(lineInfo);
    }

    public Optional getConnectionServiceById(int id) {
        return mediaSessionHelper().getConnectionServiceById(id);
    }

    public void addConnectionService(int id, MyConnection connection) {
        mediaSessionHelper().addConnectionService(id, connection);
    }

    public void removeConnectionService(int id) {
        mediaSessionHelper().removeConnectionService(id);
    }

    public boolean hasConnectionServices() {
        return mediaSessionHelper().hasConnectionServices();
    }

    public void setSpeakerphoneOn(boolean on) {
        mediaSessionHelper().setSpeakerphoneOn(on);
    }

    public boolean isSpeakerphoneOn() {
        return mediaSessionHelper().isSpeakerphoneOn();
    }

    public void setMicrophoneMute(boolean mute) {
        mediaSessionHelper().setMicrophoneMute(mute);
    }

    public boolean isMicrophoneMute() {
        return mediaSessionHelper().isMicrophoneMute();
    }

    public void setLineRecordingMode() {
        mediaSessionHelper().setLineRecordingMode();
    }

    public void notifyAudioCallInterface(String command, LineInfo lineInfo) {
        mediaSessionHelper().notifyAudioCallInterface(command, lineInfo);
    }

    public boolean isBluetoothDeviceConnected() {
        return mediaSessionHelper().isBluetoothDeviceConnected();
    }

    public void setBluetoothConnectedAudio() {
        mediaSessionHelper().setBluetoothConnectedAudio();
    }

    public void connectSCO() {
        mediaSessionHelper().connectSCO();
    }

    public void releaseSCO() {
        mediaSessionHelper().releaseSCO();
    }

    public void reconnectSCO() {
        mediaSessionHelper().reconnectSCO();
    }

    public boolean isHeadsetConnected() {
        return mediaSessionHelper().isHeadsetConnected();
    }

    public void startRingtone() {
        mediaSessionHelper().startRingtone();
    }

    public void stopRingtone() {
        mediaSessionHelper().stopRingtone();
    }

    public void singleVibro() {
        mediaSessionHelper().singleVibro();
    }

    public void setNotificationState(String command, int lineHash) {
        mediaSessionHelper().setNotificationState(command, lineHash);
    }

    public void notificationOnConnectLine(int lineHash) {
        mediaSessionHelper().notificationOnConnectLine(lineHash);
    }

    public void notificationOnHold(int lineHash) {
        mediaSessionHelper().notificationOnHold(lineHash);
    }

    public void repaintNotification() {
        mediaSessionHelper().repaintNotification();
    }

    /**
     * An outgoing call has been placed: the call screen is asked to show.
     */
    public void onOutgoingCall() {
        getConnectedOrDialingLine().ifPresent(line -> notifyAudioCallInterface(smile.android.api.client.CallConstants.GOT_OUTGOING_CALL, line));
    }

    /**
     * The telecom phone account that ConnectionServiceController registers is there and enabled.
     */
    public boolean checkAccountConnection() {
        TelecomManager tm = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
        if (tm == null)
            return false;
        try {
            String id = getPackageName() + ".Ringotel.ConnectionServiceId";
            for (PhoneAccountHandle handle : tm.getCallCapablePhoneAccounts())
                if (id.equals(handle.getId())) {
                    PhoneAccount account = tm.getPhoneAccount(handle);
                    return account != null && account.isEnabled();
                }
        } catch (SecurityException e) {
            toLog(TAG, "checkAccountConnection " + e);
        }
        return false;
    }

    public void setHeadsetConnected(MediaSessionHelper.HAND_SET_STATES state) {
        mediaSessionHelper().setHeadsetConnected(state);
    }

    public boolean isAudioRouteOnBluetooth() {
        return mediaSessionHelper().isAudioRouteOnBluetooth();
    }

    /**
     * turnOn leaves the Bluetooth headset (for the loudspeaker), else the audio goes back to it.
     */
    public void switchFromBluetooth(boolean turnOn) {
        mediaSessionHelper().switchFromBluetooth(turnOn);
    }

    public void addAudioListener(smile.android.api.audio.interfaces.AudioLineListener listener) {
        mediaSessionHelper().addAudioListener(listener);
    }

    public void removeAudioListener(smile.android.api.audio.interfaces.AudioLineListener listener) {
        mediaSessionHelper().removeAudioListener(listener);
    }

    // the device while a call goes on

    /**
     * While a call is near the ear (proximity sensor near), shortDistance is true.
     */
    public synchronized void sensorListenerRegistration(boolean register) {
        SensorManager sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (sm == null)
            return;
        if (register && proximityListener == null) {
            Sensor proximity = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            if (proximity == null)
                return;
            proximityListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    setShortDistance(event.values[0] < Math.min(5f, event.sensor.getMaximumRange()));
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }
            };
            sm.registerListener(proximityListener, proximity, SensorManager.SENSOR_DELAY_NORMAL);
        } else if (!register && proximityListener != null) {
            sm.unregisterListener(proximityListener);
            proximityListener = null;
            shortDistance = false;
        }
    }

    /**
     * Keeps the CPU (and, with wifi, the wifi radio) awake during a call.
     */
    @SuppressWarnings("deprecation")
    public synchronized void lockCPUAwake(boolean withWifi) {
        if (cpuWakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            cpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getPackageName() + ":call");
            cpuWakeLock.setReferenceCounted(false);
        }
        cpuWakeLock.acquire(60 * 60 * 1000L);
        if (withWifi && wifiLock == null) {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, getPackageName() + ":call");
                wifiLock.setReferenceCounted(false);
                wifiLock.acquire();
            }
        }
    }

    public synchronized void unlockCPU() {
        if (cpuWakeLock != null && cpuWakeLock.isHeld())
            cpuWakeLock.release();
    }

    public synchronized void makeWifiOff() {
        if (wifiLock != null) {
            if (wifiLock.isHeld())
                wifiLock.release();
            wifiLock = null;
        }
    }

    public synchronized void releaseWakelocks() {
        unlockCPU();
        makeWifiOff();
        cpuWakeLock = null;
    }

    /**
     * Stops the GIF players of the app's screens.
     */
    public void stopMovieFileExecutors() {
        synchronized (movieFileExecutors) {
            for (MovieFileExecutor executor : movieFileExecutors.values())
                executor.stop();
            movieFileExecutors.clear();
        }
    }

    /**
     * The call screen takes taps: the screen is on and not held to the ear.
     */
    public boolean isScreenIsOn() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isInteractive() && !shortDistance;
    }

    /** The app's name, the title of its dialogs; set when the application is attached. */
    public static String APPLICATION_NAME = "";

    /** The ClientSettings key of a sign-up code that came before its screen was shown. */
    public static final String ACTIVATION_CODE = "activationCode";

    /** A sign-up code is awaited by SMS; SmsReceiver passes on the next numeric one. */
    public static boolean IS_SMS_CODE_REQUESTED = false;

    private Object objectParsel;

    /**
     * Hands an object (a contact, a session, a push payload) to the next screen or receiver.
     */
    public void setObjectParsel(Object object) {
        objectParsel = object;
    }

    public Object getObjectParsel() {
        return objectParsel;
    }

    /**
     * The session with this id, else the SMS or call-history session of this number; null when
     * there is none.
     */
    public SessionInfo getSessionInfo(String idOrNumber) {
        ClientConnector cc = getClientConnector();
        if (cc == null || idOrNumber == null)
            return null;
        SessionInfo byId = cc.getSessionInfo(idOrNumber);
        if (byId != null)
            return byId;
        String wanted = digits(idOrNumber);
        for (Iterator<SessionInfo> it = cc.getSessionInfos(); it.hasNext(); ) {
            SessionInfo session = it.next();
            if (session.isExternal() && !wanted.isEmpty())
                for (ContactInfo party : session.getParties())
                    if (wanted.equals(digits(party.getNumber())))
                        return session;
        }
        return null;
    }

    /**
     * A message with an OK button; the title is the app's name when none is given. Shown on the
     * main thread of an activity that is still there.
     */
    public static void showAlert(Context context, String message, String title) {
        if (context == null)
            return;
        Runnable show = () -> {
            if (context instanceof Activity && (((Activity) context).isFinishing() || ((Activity) context).isDestroyed()))
                return;
            new android.app.AlertDialog.Builder(context)
                    .setTitle(title == null || title.isEmpty() ? context.getApplicationInfo().loadLabel(context.getPackageManager()) : title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                    .show();
        };
        if (context instanceof Activity)
            ((Activity) context).runOnUiThread(show);
        else
            new android.os.Handler(android.os.Looper.getMainLooper()).post(show);
    }

    // shared by the app's screens

    /** showAlert with the buttons asked for: a Cancel button, an OK button, or both. */
    public static void showAlert(Context context, String message, String title, boolean cancelButton, boolean okButton) {
        if (context == null)
            return;
        Runnable show = () -> {
            if (context instanceof Activity && (((Activity) context).isFinishing() || ((Activity) context).isDestroyed()))
                return;
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context)
                    .setTitle(title == null || title.isEmpty() ? APPLICATION_NAME : title)
                    .setMessage(message);
            if (cancelButton)
                builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());
            if (okButton)
                builder.setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());
            builder.show();
        };
        if (context instanceof Activity)
            ((Activity) context).runOnUiThread(show);
        else
            new android.os.Handler(android.os.Looper.getMainLooper()).post(show);
    }

    /** Colours the text cursor of an edit field (a solid bar two pixels wide). */
    public void setCursorColor(android.widget.EditText editText, int color) {
        if (editText == null || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q)
            return;
        android.graphics.drawable.GradientDrawable cursor = new android.graphics.drawable.GradientDrawable();
        cursor.setColor(color);
        cursor.setSize(2, (int) editText.getTextSize());
        editText.setTextCursorDrawable(cursor);
    }

    /** Whether the account has channels outside the server's own chat: e-mail boxes. */
    public boolean isWithChannels() {
        ClientConnector cc = getClientConnector();
        return cc != null && !cc.getEmailChannels().isEmpty();
    }

    // settings and registration

    /**
     * The session with this id as the connector keeps it, or null.
     */
    public SessionInfo getExistSession(String sessionId) {
        ClientConnector cc = getClientConnector();
        return cc == null || sessionId == null ? null : cc.getSessionInfo(sessionId);
    }

    /**
     * Every view under root, depth first, root not included.
     */
    public ArrayList<android.view.View> getAllChildren(android.view.View root) {
        ArrayList<android.view.View> children = new ArrayList<>();
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.view.View child = group.getChildAt(i);
                children.add(child);
                children.addAll(getAllChildren(child));
            }
        }
        return children;
    }

    /**
     * Signs out and stops the connector's services; nothing happens before the connector exists.
     */
    public void doOnExit() {
        Connector c = connector;
        if (c != null)
            c.doExit();
    }

    // settings screens

    /**
     * Makes the telecom connection service controller of the call media, once.
     */
    public void createConnectionServiceController() {
        mediaSessionHelper().createConnectionServiceController();
    }

    /**
     * Whether some activity on the device answers this intent.
     */
    public boolean isIntentCallable(Intent intent) {
        return intent != null && !getPackageManager().queryIntentActivities(intent, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }
}
