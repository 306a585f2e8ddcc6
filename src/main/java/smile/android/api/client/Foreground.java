/*
 * Tracks which of the app's activities are in the foreground by registering itself as the
 * application's activity lifecycle callback through init, which registers only while no instance
 * exists yet. Started and resumed events both go to one helper that sets currentResumedActivity
 * and adds the activity to a list, while paused and stopped events clear or shrink that state;
 * when a stop leaves nothing resumed, the singleton's movie file executors are stopped. All state
 * is static, and two more static registries hold files and image ids being loaded, rejecting
 * duplicates.
 */
package smile.android.api.client;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.permissions.BatteryOptimization;
import smile.cti.client.FileInfo;

public class Foreground implements Application.ActivityLifecycleCallbacks {

    private static Foreground instance;
    public static Activity currentResumedActivity;
    private static List<Activity> allForegroundActivity = new ArrayList<>();
    private static ArrayList<String> imagesUploadingList = new ArrayList<>();
    /**
     * Keyed by FileInfo.hashCode(), so two infos with the same hash count as one entry; a null
     * info fails on that hashCode call.
     */
    public static Hashtable<Integer, FileInfo> filesLoadingList = new Hashtable<>();
    private static boolean isCanLostRegistration = true;
    public static boolean isFileUploading = false;
    
    public static void init(Application application){
        if (instance == null) {
        	application.registerActivityLifecycleCallbacks(instance = new Foreground());
        }
    }

    private static Foreground get() {
    	return instance;
    }

    private Foreground() {}
	
    @Override
    public void onActivityResumed(Activity activity) {
		ClientSingleton.toLog("Foreground", activity.hashCode() + " ClientApplication onActivityResumed activity=" + activity.getClass().getSimpleName());
    	setCurrentResumedActivity(activity);
    }
    
    private void setCurrentResumedActivity(Activity activity) {
    	// The notification is redrawn only when no activity was resumed before this one, a line is
    	// active, the OS is below Android 10 (Q) and the device is not MIUI.
    	if(currentResumedActivity == null && ClientSingleton.getClassSingleton().getActiveLine().isPresent()
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !BatteryOptimization.isMiui(ClientSingleton.getClassSingleton().getApplicationContext()))
        ClientSingleton.getClassSingleton().repaintNotification();
        
        currentResumedActivity = activity;
        
        // Started and resumed events both land here, so this check keeps one list entry per
        // activity instance.
        if (!allForegroundActivity.contains(activity)) {
            try {
            	// When this is the first activity in the list and a line is active, the user state
            	// is read through the connector; the result is discarded, and any exception is
            	// swallowed so the activity is still added.
            	if(allForegroundActivity.isEmpty() && ClientSingleton.getClassSingleton().getActiveLine().isPresent()) {
            		ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false).getState();
            	}
            } catch(Exception ignored) {}
            allForegroundActivity.add(activity);
            ClientSingleton.toLog("Foreground", activity.hashCode() + " ClientApplication onActivityStarted activity=" + activity.getClass().getSimpleName());
        }
	}
    
    @Override
    public void onActivityStarted(Activity activity) {
		ClientSingleton.toLog("Foreground", activity.hashCode() + " ClientApplication onActivityStarted activity=" + activity.getClass().getSimpleName());
    	setCurrentResumedActivity(activity);
    }

	@Override
	public void onActivityPaused(Activity activity) {
		// Matches by simple class name rather than by instance, so pausing any activity of the
		// same class as the current one clears it.
		if(currentResumedActivity != null && currentResumedActivity.getClass().getSimpleName().equals(activity.getClass().getSimpleName())) 
		currentResumedActivity = null;
		ClientSingleton.toLog("Foreground", activity.hashCode() + " ClientApplication onActivityPaused activity=" + activity.getClass().getSimpleName() + " currentResumedActivity=" + currentResumedActivity);
	}

	@Override
	public void onActivityStopped(Activity activity) {
		allForegroundActivity.remove(activity);
		if(currentResumedActivity == activity) currentResumedActivity = null;
		// Runs on every stop that leaves currentResumedActivity null, including a stop of an
		// activity that was never current, so the stop call can repeat.
		if(currentResumedActivity == null) ClientSingleton.getClassSingleton().stopMovieFileExecutors();
		ClientSingleton.toLog("Foreground", activity.hashCode() + " ClientApplication onActivityStopped activity=" + activity.getClass().getSimpleName() + " currentResumedActivity=" + currentResumedActivity);
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
	

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		ClientSingleton.toLog("Foreground", activity.hashCode() + " ClientApplication onActivitySaveInstanceState activity=" + activity );
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		ClientSingleton.toLog("Foreground", activity.hashCode() + " ClientApplication onActivityDestroyed activity=" + activity );
	}
	
	public static void toLog(String string) {
		ClientSingleton.toLog("Foreground", string);
	}
	
	/**
	 * Returns true only when the hash was not yet present; a false result means an entry with an
	 * equal hash is already registered.
	 */
	public static boolean addToFilesLoadingList(FileInfo info) {
		if(!filesLoadingList.containsKey(info.hashCode())) {
			filesLoadingList.put(info.hashCode(), info);
			return true;	
		} else return false;
	}
	
	public static void removeFromFilesLoadingList(FileInfo info) {
		filesLoadingList.remove(info.hashCode());
	}
	
	/**
	 * Returns false for an id already in the list, so a second add of the same id changes nothing;
	 * the lookup is a linear scan of the ArrayList.
	 */
	public static boolean addToImagesUploadingList(String id) {
		if(!imagesUploadingList.contains(id)) {
			imagesUploadingList.add(id);
			toLog("id=" + id + " addToImagesUploadingList imagesUploadingList=" + imagesUploadingList);
			return true;
		} else return false;
	}
	
	public static void removeFromImageUploadingList(String id) {
		imagesUploadingList.remove(id);
	}

}
