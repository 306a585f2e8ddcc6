/*
 * Static helpers that send most work to the ClientSingleton: resource lookup, contact and session
 * queries, audio calls through AudioCaller, logging, image loading and a few UI checks. Analytics
 * work runs off the main thread. startGoogleAnalytics creates the shared GoogleAnalytics and
 * Tracker once, after a delay, and setChildActivity reports screens only once both exist.
 * callViewProfile passes a contact to a profile viewer through the singleton. reloadApp restarts
 * the launch activity through an alarm, and setEmailAddressesMap fills the shared map of profiles
 * to signatures on the thread pool.
 */
package smile.ringotel.it;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringEscapeUtils;

import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.audio.AudioCaller;
import smile.android.api.audio.call.connectionservice.PhoneCallReceiver;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.receivers.SensorRestarterBroadcastReceiver;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer.RingoContactProfileViewerActivity;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.newprofile.UserProfileViewerActivityNew;

public class MobileApplication {
	
	/**
	 * Created by startGoogleAnalytics and null until its timer fires; setChildActivity checks both
	 * fields before it reports anything.
	 */
	private static GoogleAnalytics sAnalytics;
	private static Tracker sTracker;
	
	/**
	 * Log tag under which the analytics setup result is written.
	 */
	public static String TAG_LOG = "smile.client.SEND_LOG";
	
    /**
     * Maps an email profile id to its signature, or to an empty string when no signature is known.
     * Hashtable's methods are synchronized, and setEmailAddressesMap writes this map from a pool
     * thread.
     */
    public static Map<String, String> emailAddressesMap = new Hashtable<>();
    public static Map<String, String> rightingMessageMap = new Hashtable<>();
    private Hashtable<String, Drawable> types = new Hashtable<>();

    /**
     * Every other helper here reaches the client through this singleton, which also supplies the
     * resources and package manager.
     */
    public static ClientSingleton getInstance() {
        return ClientSingleton.getClassSingleton();
    }

    public static String getApplicationString(int id){
        return getInstance().getResources().getString(id);
    }

    public static Resources getApplicationResources(){
        return getInstance().getResources();
    }

    /**
     * Runs on a new thread so the analytics call does not block the caller. It does nothing until
     * startGoogleAnalytics has created both the analytics object and the tracker, so screens
     * opened before then are not reported.
     */
    public static void setChildActivity(Activity activity){
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (sAnalytics != null && sTracker != null) {
					if (activity != null) {
						sAnalytics.reportActivityStart(activity);
						sTracker.setScreenName(activity.getClass().getSimpleName());
						sTracker.send(new HitBuilders.ScreenViewBuilder().build());
					} else {
						sAnalytics.reportActivityStop(activity);
					}
				}
			}
		}).start();
    }

    public static void setMainActivity(PermissionRequestActivity activity){
        getInstance().setContext(activity);        
    }

    /**
     * The contact is stored on the singleton before the viewer starts so that the viewer can read
     * it. PROFILE_SCROLLING_ACTIVITY is the request code the host sees in onActivityResult.
     */
    public static void callViewProfile(Activity host, ContactInfo info){

    	getInstance().setObjectParsel(info);
    	Intent intent;
		
		// Contacts that are members of the list open the member profile viewer; any other contact
		// opens the contact viewer.
		if(ClientSingleton.getClassSingleton().isMemberOfList(info)){
			intent = new Intent(host, UserProfileViewerActivityNew.class);
		}else{
			intent = new Intent(host, RingoContactProfileViewerActivity.class);
		}
		
		host.startActivityForResult(intent, MainActivity.PROFILE_SCROLLING_ACTIVITY);
    }
    private List<ContactInfo> parsel = new ArrayList<ContactInfo>();

	/**
	 * Does nothing unless the newInstall setting is true. Otherwise a one-shot Timer waits 9000 ms
	 * and then builds each analytics object only if it is still null, so repeated calls never
	 * replace an existing tracker.
	 */
	public static void startGoogleAnalytics(final Activity activity) {

	    if(! ClientSettings.getBoolean("newInstall"))
	        return;
		Timer timer = new Timer();
        timer.schedule(new TimerTask(){
            @Override
            public void run() {
				try{
					if (sAnalytics == null) {
						sAnalytics = GoogleAnalytics.getInstance(ClientSingleton.getClassSingleton().getApplicationContext());
						// With dry run off, hits are actually sent.
						sAnalytics.setDryRun(false);
					}
					if (sTracker == null && sAnalytics != null) {
						sTracker = sAnalytics.newTracker(R.xml.app_tracker);
						// The reporter wraps whatever handler was the default, so an uncaught
						// exception goes to the tracker and is then passed on to the previous
						// handler. Installing it only while sTracker is null keeps it from
						// wrapping itself twice.
						final ExceptionReporter exceptionReporter = new ExceptionReporter(
								sTracker, // Currently used Tracker.
								Thread.getDefaultUncaughtExceptionHandler(), // Current default uncaught exception handler.
								activity); // Context from which to obtain PackageManager information..
						exceptionReporter.setExceptionParser(new AnalyticsExceptionParser());
						Thread.setDefaultUncaughtExceptionHandler(exceptionReporter);
					}
					getInstance().toLog(TAG_LOG, "initiate Tracker sAnalytics=" + sAnalytics + "\nTracker="+sTracker);
				}catch (Exception e){
					e.printStackTrace();
				}
				if (sAnalytics != null && sTracker != null) {
					if (activity != null) {
						sAnalytics.reportActivityStart(activity);
						sTracker.setScreenName(activity.getClass().getSimpleName());
						sTracker.send(new HitBuilders.ScreenViewBuilder().build());
					} else {
						sAnalytics.reportActivityStop(activity);
					}
				}

				// Cancelling the timer ends its background thread, which would otherwise stay
				// alive after this single run.
				this.cancel();
				timer.cancel();
				timer.purge();

            }
        }, 9000);
	}

    /**
     * Status 1, and any value not listed, keeps the default online string. For example, 3 maps to
     * R.string.busy, and the localized text is returned in lower case using the default locale.
     */
    public static String getResourceStateString(int status){
        int id = R.string.online;
        switch(status){
            case 0:
                id = R.string.notregistered;
                break;
            case 2:
                id = R.string.away;
                break;
            case 3:
                id = R.string.busy;
                break;
            case 4:
                id = R.string.on_desk_phone;
                break;
            case 5:
                id = R.string.transfer;
                break;
            case 6:
                id = R.string.outgoing;
                break;
            case 7:
                id = R.string.incoming;
                break;
            case 8:
                id = R.string.connected;
                break;
        }
        String result = ClientSingleton.getClassSingleton().getApplicationContext().getString(id);
        return result.toLowerCase();
    }

    public static List<ContactInfo> getStaffContacts(){
        return getStaffContacts("");
    }
    
    /**
     * Contacts are deduplicated by user id. The first contact with a given id whose name starts
     * with the mask claims that id even when it is not a member, so later contacts with the same
     * id are skipped. Only members of the list are returned, sorted by ContactInfo's natural
     * order. An empty mask matches every name, and the prefix test is case-sensitive.
     */
    public static List<ContactInfo> getStaffContacts(String mask){
        List<ContactInfo> result = new ArrayList<ContactInfo>();
        Iterator<ContactInfo> iterator = ClientSingleton.getClassSingleton().getClientConnector().getContactInfos();
        List<String> seenUserIds = new ArrayList<String>();
        while(iterator.hasNext()){
            ContactInfo contactInfo = iterator.next();
            if(! seenUserIds.contains(ClientSingleton.getClassSingleton().getUserID(contactInfo)) && contactInfo != null && contactInfo.toString() != null && ! contactInfo.toString().isEmpty()) {
                if(mask.length() == 0 || contactInfo.getName().startsWith(mask)){
                    seenUserIds.add(ClientSingleton.getClassSingleton().getUserID(contactInfo));
                    if(ClientSingleton.getClassSingleton().isMemberOfList(contactInfo)){
                        result.add(contactInfo);
                    }
                }
            }
        }
        Collections.sort(result);
        return result;
    }

    /**
     * A line with exactly one contact resolves to that contact's one-to-one session, which can be
     * null; a line with zero or several contacts uses its own session.
     */
    public static SessionInfo getSessionInfo(LineInfo lineInfo){
        if(lineInfo.getContacts().size() == 1){
            return getSessionInfo(lineInfo.getContacts().iterator().next());
        }
        return lineInfo.getSessionInfo();
    }

    /**
     * Scans every session and keeps the last one whose only party is this contact, returning null
     * when there is none. The AtomicReference is a holder that the lambda can assign to.
     */
    public static SessionInfo getSessionInfo(ContactInfo contactInfo){
        Iterator<SessionInfo> iterator = ClientSingleton.getClassSingleton().getClientConnector().getSessionInfos();
        final AtomicReference<SessionInfo> result = new AtomicReference<SessionInfo>();
        iterator.forEachRemaining(s -> {
            if(s.getParties().size() == 1 && s.getParties().contains(contactInfo)){
                result.set(s);
            }
        });
        return result.get();
    }

    /**
     * Runs on a new thread. The receiver is switched on only when it is explicitly disabled; the
     * default state is left as it is, and DONT_KILL_APP keeps the process running while the
     * setting changes.
     */
    public static void setPhoneCallReceiverEnable(final Context context){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    ComponentName componentCallReceiver  = new ComponentName(context, PhoneCallReceiver.class);
                    int status = context.getPackageManager().getComponentEnabledSetting(componentCallReceiver);
                    MobileApplication.getInstance().toLog(MobileApplication.class.getSimpleName(), "componentCallReceiver=" + componentCallReceiver + " status=" + status);
                    if (status == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                        context.getPackageManager().setComponentEnabledSetting(componentCallReceiver,
                                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                                PackageManager.DONT_KILL_APP);
                    }
                    // Reads the setting again so the log shows the state after any change.
                    MobileApplication.getInstance().toLog(MobileApplication.class.getSimpleName(), "PhoneCallReceiver state: " + ((getInstance().getPackageManager().getComponentEnabledSetting(componentCallReceiver)== PackageManager.COMPONENT_ENABLED_STATE_DISABLED)?"disabled":"enabled"));
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }


    public static void toLog(String classname, String message){
        ClientSingleton.toLog(classname, message);
    }

    public static void errorToLog(Exception error){
        ClientSingleton.errorToLog(error);
    }

    public static ImageCache getImageCache(){
        return getInstance().getImageCache();
    }

    public static void makeAudioCall(Activity activity, SessionInfo sessionInfo, String phoneNumber, boolean isCc){
        AudioCaller.makeAudioCall(activity, sessionInfo, phoneNumber, isCc);
    }

    public static void makeAudioCall(Activity activity, ContactInfo contactInfo) {
        AudioCaller.makeAudioCall(activity, contactInfo);
    }

    public static void makeAudioCall(Activity activity, String phoneNumber) {
        AudioCaller.makeAudioCall(activity, phoneNumber);
    }

    /**
     * The dark theme flag is refreshed from settings first. An alarm then relaunches the launch
     * activity one second later, and the current activity is finished so the new task replaces it.
     */
    public static void reloadApp() {
        ClientSingleton.IS_DARK_THEME = ClientSettings.getBoolean(Constants.IS_DARK_THEME, false);

        String pkgName = ClientSingleton.getClassSingleton().getPackageName();
        Context ctx = ClientSingleton.getClassSingleton().getApplicationContext();
        Intent launchIntent = ctx.getPackageManager().getLaunchIntentForPackage(pkgName);
        // CLEAR_TASK together with NEW_TASK starts the launch activity in a fresh task instead of
        // on top of the old back stack.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The request code is fixed and FLAG_UPDATE_CURRENT is set, so repeated reloads reuse one
        // PendingIntent, and setting an alarm with the same PendingIntent replaces the earlier
        // alarm.
        PendingIntent mPendingIntent = PendingIntent.getActivity(ctx, 1234568668,
                launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager mgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

        // RTC_WAKEUP fires at the wall-clock time even while the device is asleep.
        mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, mPendingIntent);

        ClientSingleton.toLog(SensorRestarterBroadcastReceiver.class.getSimpleName(), "Service Stops! Oooooooooooooppppssssss!!!!" + "\n" +
                "mPendingIntent=" + mPendingIntent+ " must start after seconds" + " \n" +
                "mgr: "+ mgr);

        Activity activity = ClientSingleton.getClassSingleton().getActivity();
        activity.finish();
    }
    /**
     * Runs on the thread pool and returns at once, so the map may still be empty right after the
     * call. An error while fetching channels is swallowed and leaves the map unchanged.
     */
    public static void setEmailAddressesMap(){

        ThreadPoolManager.getInstance().execute(() -> {

            List<Map<String, String>> emailProvidersChannel = new ArrayList<>();
            try {
                emailProvidersChannel.addAll(ClientSingleton.getClassSingleton().getClientConnector().getEmailChannels());
            }catch(Exception e){

            }
            List<String> profileIdsList= new ArrayList<>();

            if(! emailProvidersChannel.isEmpty()){
                for(int index=0; index < emailProvidersChannel.size(); index++){
                    String profileId = emailProvidersChannel.get(index).get("profileid");
                    // Each profile starts with an empty signature, so profiles without one still
                    // appear as keys.
                    emailAddressesMap.put(profileId, "");
                }

                // Walks every key in the map, including profiles added by earlier runs, and
                // overwrites an entry only with a non-empty signature. Replacing the value of an
                // existing key is not a structural change, so this iterator stays valid.
                Iterator<String> iterator = emailAddressesMap.keySet().iterator();
                while (iterator.hasNext()) {
                    String profileId = iterator.next();
                    String profileSignature = ClientSingleton.getClassSingleton().getClientConnector().getEmailSignature(profileId);
                    if(profileSignature != null && ! profileSignature.isEmpty()){
                        emailAddressesMap.put(profileId, profileSignature);
                    }
                }
            }
        });
    }

    /**
     * Expects a supplementary code point written in hex, 0x10000 or above. Example: 1F600 is
     * 128512; subtracting 0x10000 gives 62976, which is 61 * 1024 + 512, so the high unit is
     * 0xD800 + 61 = 0xD83D and the low unit is 0xDC00 + 512 = 0xDE00. Each unit is written as a
     * Java escape and turned into a char by unescapeJava. A non-hex string makes parseInt throw
     * NumberFormatException.
     */
    public static String getSurrogatePair(String hex){

//		convert codepoint into two UTF-16 code units:
        int x = Integer.parseInt(hex, 16);
        int char1_int = 0xD800 + ((x - 0x10000) / 1024);  //D83D
        int char2_int = 0xDC00 + ((x - 0x10000) % 1024);  // DC4D

//		surrogate pair #1:
        String surrogate1_Unicode = "\\u" + Integer.toHexString(char1_int).toUpperCase();
        CharSequence surrogate1_Characters = StringEscapeUtils.unescapeJava(surrogate1_Unicode);

//		surrogate pair #2:
        String surrogate2_Unicode = "\\u" + Integer.toHexString(char2_int).toUpperCase();
        CharSequence surrogate2_Characters = StringEscapeUtils.unescapeJava(surrogate2_Unicode);

//		concatenate the high D83D + low DC4D
        return "" + surrogate1_Characters+surrogate2_Characters;
    }

    /**
     * -1 means that no size was requested, and it is passed through unchanged.
     */
    public static void setSvgToView(MyImageView view, int logoRes){
        setSvgToView(view, logoRes, -1);
    }

    public static void setSvgToView(MyImageView view, int logoRes, int finalDimension){
        int imgSize = finalDimension;
        // Below XXHIGH density, a positive size is cut to 90% and truncated: 100 becomes 90 and 25
        // becomes 22.
        if(finalDimension > 0 && ImageCache.densityInDpi < DisplayMetrics.DENSITY_XXHIGH){
            imgSize = (int)((double)finalDimension*0.9d);
        }
        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(view, logoRes, imgSize);
    }

    public static int getContactStatus(ContactInfo contactInfo){
        return ClientSingleton.getClassSingleton().getContactStatus(contactInfo);
    }

    /**
     * Only the night bits of uiMode are compared, and an undefined night mode counts as not dark.
     */
    public static boolean isDarkPhoneUIMode(){
        Resources resources = ClientSingleton.getClassSingleton().getResources();

        switch (resources.getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_YES:
                return true;
            case Configuration.UI_MODE_NIGHT_NO:
                return false;
        }
        return false;
    }

    public static boolean hasSMSTrunks(){
        // True when the connector reports at least one SIP trunk for SMS.
        return ! ClientSingleton.getClassSingleton().getClientConnector().getSIPTrunksForSMS().isEmpty();
    }

    public static boolean fileIsSound(FileInfo fileInfo){
        // A file counts as sound when it is flagged as sound, or else when its name ends in
        // lower-case .wav.
        return fileInfo.isSound()? true : fileInfo.getFilename().endsWith(".wav");
    }

    /**
     * Returns true for exactly two package names and false for every other build.
     */
    public static boolean isHidePane(){
        return "smile.ringotel.buzznetworks".equals(ClientSingleton.getClassSingleton().getPackageName()) ||
                "smile.ringotel.avsadvancedvoip".equals(ClientSingleton.getClassSingleton().getPackageName());
    }
}
