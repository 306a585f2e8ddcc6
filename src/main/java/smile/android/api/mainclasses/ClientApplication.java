/*
 * Sets up process-wide state when the Android process starts and offers static helpers for
 * logging, analytics and resource lookup. onCreate registers the application with ClientSingleton
 * and turns the feature flags on. It then points user.home and the ResourceStore log file at the
 * app's private files directory, starts Foreground, tries to start the contact watch service and
 * records the screen size. The image cache is built lazily by getImageCache and cleared on low
 * memory or termination. Static helpers such as initScreenSizes and sendTrackerCustomEvent read
 * the context held by ClientSingleton, so they depend on onCreate having stored it.
 */
package smile.android.api.mainclasses;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.StrictMode;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;

import smile.android.api.R;
import smile.android.api.client.Foreground;
import smile.android.api.services.contactobserver.ContactWatchService;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.util.ResourceStore;

@SuppressWarnings("ConstantConditions")
public class ClientApplication extends Application {

    /**
     * These flags are static and shared by all callers. onCreate sets every one of them to true,
     * so code that reads them before onCreate runs sees only the declared defaults.
     */
    public static boolean SHARE_TO_EXTERNAL_STORE = false;
    public static boolean IS_RINGOTEL_NOTIFICATION = true;
    public static boolean IS_RINGOTEL_RINGTONE = true;
    public static boolean IS_RESTARTER_RECEIVER = true;
    public static boolean IS_RINGOTEL_CALL_ACTIVITY = true;

    private static FirebaseAnalytics mFirebaseAnalytics;

    private Context context;
    /**
     * Becomes non-null once the service has been started, which stops initContactObserver from
     * starting it a second time in the same process.
     */
    private static Intent contactWatchService;
    private static StringBuffer stringBuffer = new StringBuffer();

    public static int SCREEN_WIDTH;
    public static int SCREEN_HEIGHT;

    /**
     * Reads the size in pixels from the context that ClientSingleton holds, so this must run after
     * setClientApplicationContext; onCreate calls it near the end for that reason.
     */
    public static void initScreenSizes() {
        SCREEN_WIDTH = ClientSingleton.getClassSingleton().getApplicationContext().getResources().getDisplayMetrics().widthPixels;
        SCREEN_HEIGHT = ClientSingleton.getClassSingleton().getApplicationContext().getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    public void onCreate() {

        // No detect or penalty options are set on this builder before the policy is applied.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();

        StrictMode.setVmPolicy(builder.build());

        this.context = this;

        addToLogBuffer(getClass().getSimpleName(), this.hashCode() + " ClientApplication onCreated thread : " + Thread.currentThread().getName());

        // This must come before initContactObserver and initScreenSizes, because both read the
        // application context through ClientSingleton.
        ClientSingleton.getClassSingleton().setClientApplicationContext(this);

        IS_RINGOTEL_CALL_ACTIVITY = true;
        IS_RINGOTEL_RINGTONE = true;
        IS_RESTARTER_RECEIVER = true;
        IS_RINGOTEL_NOTIFICATION = true;
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        SHARE_TO_EXTERNAL_STORE = true;

        ContextWrapper contextWrapper = new ContextWrapper(context);

        // Any code that reads the user.home system property now gets the app's private files
        // directory.
        System.setProperty("user.home", contextWrapper.getFilesDir().toString());

        ResourceStore.LOG_FILE = new File(contextWrapper.getFilesDir().getPath(), "log.txt");

        ClientSingleton.IS_DARK_THEME = true;

        Foreground.init(this);

        // A failure while starting the contact observer is logged so the remaining startup steps
        // still run.
        try {
            initContactObserver();
        } catch (Exception e) {
            addToLogBuffer(getClass().getSimpleName(), "initContactObserver failed: " + errorToString(e));
        }

        initScreenSizes();

        super.onCreate();

    }

    /**
     * Returns true when at least one activity matches the intent under MATCH_DEFAULT_ONLY.
     */
    private boolean isActivityAvailable(Intent intent) {

        PackageManager mgr = getPackageManager();

        List<ResolveInfo> list =
                mgr.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);

        return list.size() > 0;
    }

    private boolean isServiceAvailable(Intent intent) {
        // Uses the context field, which is only set in onCreate.
        PackageManager packageManager = context.getPackageManager();
        if (packageManager.queryIntentServices(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Starts ContactWatchService at most once per process, and only while READ_CONTACTS is
     * granted. Without the permission nothing is recorded, so a later call can try again.
     */
    public void initContactObserver() throws Exception {

        if (contactWatchService == null) {
            if (ActivityCompat.checkSelfPermission(context,
                    Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(ClientSingleton.getClassSingleton().getApplicationContext(), ContactWatchService.class);
                context.startService(intent);
                contactWatchService = intent;
            }
        }

    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        try {
            // The catch also covers the case where getImageCache was never called and imageCache
            // is still null.
            imageCache.clearCacheOnLowMemory();
        } catch (Exception e) {
            e.printStackTrace();
        }

        ClientSingleton.toLog(getClass().getSimpleName(), this.hashCode() + " WARNING onTerminate");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        try {
            imageCache.clearCacheOnLowMemory();
        } catch (Exception e) {
            e.printStackTrace();
        }

        ClientSingleton.toLog(getClass().getSimpleName(), this.hashCode() + " WARNING onLowMemory");
    }

    private ImageCache imageCache;

    /**
     * On the first call this builds the cache with default images from res/raw; every later call
     * returns that same instance.
     */
    public ImageCache getImageCache() {

        if (imageCache == null) {
            imageCache = new ImageCache(this);//add default images for caching
            imageCache.setDefaultImages(R.raw.ava_group, R.raw.ava_user, R.raw.ic_gallery, R.raw.ic_launcher, R.raw.phoneava_grey);
        }
        return imageCache;

    }

    public static void sendTrackerCustomEvent(String name, String value) {

        // Runs on the thread pool, and the FirebaseAnalytics instance is fetched once and kept in
        // the static field. For example, name "call" with value "video" logs the event
        // "call_video" with a parameter "video" set to "1".
        ThreadPoolManager.getInstance().execute(() -> {
            if (mFirebaseAnalytics == null)
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(ClientSingleton.getClassSingleton().getApplicationContext());

            Bundle params = new Bundle();

            params.putString(value, "1");

            mFirebaseAnalytics.logEvent(name + "_" + value, params);
        });
    }

    // Resolves a resource id by looking up the inner class of the app's R class via reflection
    public static int getResourceIdByName(String className, String fieldName){

        try{
            Class needle = null;
            String packageName = ClientSingleton.getClassSingleton().getApplicationContext().getPackageName();
            Class classR = Class.forName(packageName + ".R");
            Class[] classes = classR.getClasses();
            for(int i = 0; i < classes.length; i++){
                // Nested R class names have the form package.R$type, so the part after $ is
                // compared with className. For example, "drawable" with fieldName "ic_launcher"
                // yields R.drawable.ic_launcher.
                String[] rClassname = classes[i].getName().split("\\$");
                if(rClassname[1].equals(className)){
                    needle = classes[i];
                    break;
                }
            }
            if(needle != null){
                // The resource fields are static, so the object passed to getInt is ignored.
                int id = needle.getField(fieldName).getInt(needle);
                return id;
            }
            // 0 means no inner class matched; a missing R class, a missing field or any other
            // reflection failure also returns 0.
            return 0;
        }catch(Exception ex){
            return 0;
        }

    }

    /**
     * The same stack trace text goes both to sendLogFile, with the flag set to true, and to the
     * log.
     */
    public static void errorToLog(Exception e){
        String errorStack = errorToString(e);
        ClientSingleton.sendLogFile(true, errorStack);
        ClientSingleton.toLog("ClientApplication errorToLog",errorStack);
    }

    /**
     * Captures the full printStackTrace output, including any cause chain, as one string.
     */
    public static String errorToString(Exception e){
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        String stacktrace = result.toString();
        return stacktrace;
    }

    /**
     * The message is passed straight to ClientSingleton.toLog.
     */
    public static void addToLogBuffer(String name, String message) {

        ClientSingleton.toLog(name, message);

    }

    /**
     * Logs the buffer's contents once, then empties it and sets it to null, so every later call
     * does nothing.
     */
    public static void sendLogBuffer() {
        if (stringBuffer != null) {
            ClientSingleton.toLog("", "" + stringBuffer.toString());
            stringBuffer.setLength(0);
            stringBuffer = null;
            ClientSingleton.toLog("ClietnApplication", "sendLogBuffer stringBuffer = " + stringBuffer);
        }
    }


}
