/*
 * Turns incoming chat messages, emails, files, contacts, missed calls and JSON payloads into
 * one-line text and posts them as MessagingStyle notifications. Notifications go under one of two
 * fixed IDs, one for one-to-one and one for multi-party sessions. Public entry points first reduce
 * a message to text, then pass through makeNotifyMessage, which posts at once after more than a
 * second of quiet. Within a burst it queues entries and a 2-second Timer posts only the newest
 * one. The queue, the timer, the last-post time and the two MessagingStyle histories are static
 * and shared by all calls. clearNotification resets them all, and getBaseNotification separately
 * builds a silent low-priority notification that opens RestartActivity.
 */
package smile.android.api.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.IconCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.smile.JSONException;
import org.json.smile.JSONObject;

import smile.android.api.R;
import smile.android.api.audio.call.notification.CallNotification;
import smile.android.api.client.RestartActivity;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.files.FileUtils;
import smile.android.api.util.images.ImageCache;
import smile.cti.client.ContactInfo;
import smile.cti.client.EmailInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class NotificationsUtils {

    /**
     * Used both as the notification ID and as the PendingIntent request code when the session has
     * at most one party.
     */
    public static final int ONGOING_NOTIFICATION_SINGLE_ID = Integer.MAX_VALUE;
    /**
     * Same dual role as the single ID, for sessions with more than one party.
     */
    public static final int ONGOING_NOTIFICATION_GROUP_ID = -1879048193;
    /**
     * Evaluated when the class loads, so ClientSingleton must already have an application context
     * the first time anything here is touched.
     */
    public static final String STR_ONGOING_NOTIFICATION_ID = ClientSingleton.getClassSingleton().getApplicationContext().getPackageName()+".Example App.notificationsChannel";
    /**
     * Request code of the RestartActivity PendingIntent in getBaseNotification; clearNotification
     * also cancels a notification with this ID.
     */
    public static final int FOREGROUND_NOTIFICATION_ID = -1342177281;
    /**
     * At most one pending debounce timer is kept here; addNotifyData cancels the previous one
     * before scheduling a new one.
     */
    private static Timer notifyTimer;
    /**
     * Debounce queue of entries waiting for the timer; the code guards access by synchronizing on
     * the list itself.
     */
    private static List<NotifyData> messages=new ArrayList();
    /**
     * Stays -1 until the first notification request, then holds the time of the last request that
     * started a new burst.
     */
    private static long lastReceivedNotify = -1;
    private static String TAG = "NotificationsUtils";
    private static NotificationCompat.Builder builder;
    /**
     * Created on first use and reused, so each posted single notification shows every message
     * added since the last clearNotification.
     */
    private static NotificationCompat.MessagingStyle messagingStyleSingle;
    /**
     * Same as the single style but marked as a group conversation, for sessions with more than one
     * party.
     */
    private static NotificationCompat.MessagingStyle messagingStyleGroup;

    /**
     * Called from the posting paths only when the channel is missing, on Android O and later.
     */
    public static void createNotificationChannel(){

        // Recreate the messages notification channel
        Context context = ClientSingleton.getClassSingleton().getApplicationContext();
        CharSequence name = context.getResources().getString(R.string.notify_message);
        int importance = NotificationManager.IMPORTANCE_HIGH;

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Deleting first matters because re-creating an existing channel ID keeps its earlier
        // sound, light and vibration settings.
        notificationManager.deleteNotificationChannel(STR_ONGOING_NOTIFICATION_ID);
        NotificationChannel channel = new NotificationChannel(STR_ONGOING_NOTIFICATION_ID, name, importance);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        channel.enableLights(true);
        channel.setLightColor(Color.RED);
        // A one-entry pattern of zero length, so the channel counts as vibrating while giving no
        // real buzz; singleVibro does the actual vibration.
        channel.setVibrationPattern(new long[]{(long)0});
        channel.enableVibration(true);
        notificationManager.createNotificationChannel(channel);
    }

    public static void clearNotification() {
        try {
            NotificationManager notificationManager = (NotificationManager)ClientSingleton.getClassSingleton().getSystemService(Context.NOTIFICATION_SERVICE);
            // These literals equal the single, group and foreground notification IDs declared
            // above.
            notificationManager.cancel(2147483647);
            notificationManager.cancel(-1879048193);
            notificationManager.cancel(-1342177281);
            // Also drops queued entries, so a pending timer finds an empty queue and posts
            // nothing.
            clearMessages();
            // Emptying the style histories makes the next notification start with only its own
            // message. Any exception in this method is swallowed.
            if (messagingStyleSingle!=null) {
                messagingStyleSingle.getMessages().clear();
            }
            if (messagingStyleGroup!=null) {
                messagingStyleGroup.getMessages().clear();
            }
        } catch (Exception e) {}
    }

    public static void missedCallNotify(String name, SessionInfo session, String detail){
        // The name becomes the intent "sender" extra only when push-started, which is false here;
        // the title is null, so the session name is used as title.
        makeNotifyMessage(name, detail, null, session, null,false, false);
    }

    public static void notifyMessage(MessageInfo message, SessionInfo session) throws Exception{
        notifyMessage(message,session,false);
    }

	public static void notifyMessage(MessageInfo message, SessionInfo session, boolean notifySound) throws Exception{
        if (message == null) {
            return;
        }
        // Falls back to a lookup by message ID; a failed lookup leaves the session null, which
        // later means no avatar and the app name as title.
        if (session==null){
            try {
                session = ClientSingleton.getClassSingleton().getClientConnector().getSessionInfoByMessageId(message.getId());
            } catch (Exception e){}
        }
        String notifyMessage = message.getContent();
		Context context = ClientSingleton.getClassSingleton().getApplicationContext();
        if (message instanceof EmailInfo){
            EmailInfo emailInfo = (EmailInfo) message;
            // Emails show the subject, or the text when the subject is null or empty.
            notifyMessage = (emailInfo.getSubject()!=null && emailInfo.getSubject().length()!=0) ? emailInfo.getSubject() : emailInfo.getText();
            // Keeps only what follows the first colon, e.g. "abc:def" becomes "def"; without a
            // channel the first recipient is used the same way.
            String to = message.getChannel();
            if (to!=null) {
                int i = to.indexOf(':');
                if (i != -1) {
                    to = to.substring(i+1);
                }
            } else {
                try {
                    to = (String) message.getRecepients().get(0);
                    int i = to.indexOf(':');
                    if (i != -1) {
                        to = to.substring(i+1);
                    }
                } catch (Exception e){
                    // Any failure, including no recipients or a null first recipient, ends up as
                    // an empty string.
                    to = "";
                }
            }
            // An empty recipient is passed as an empty title, which later falls back to the app
            // name; this path returns before the lifetime override below.
            if (to.isEmpty()){
                makeNotifyMessage(null, notifyMessage, to, session, null,false, notifySound);
                return;
            }
        } else if (message.getType()==MessageInfo.MESSAGE_TYPE_FILE) {
            // Sound files, or names containing "-rec1" or "-rec-1", get the first string; images
            // get the third; any other file gets the second.
            if (((FileInfo)message).isSound()||notifyMessage.contains("-rec1")||notifyMessage.contains("-rec-1")) {
                notifyMessage = context.getResources().getString(R.string.notify_message1);
            }else if (FileUtils.isImage(message.getContent()) != null){
                notifyMessage = context.getResources().getString(R.string.notify_message3);
            } else {
                notifyMessage = context.getResources().getString(R.string.notify_message2);
            }
        } else if(message.getType()==MessageInfo.MESSAGE_TYPE_CONTACT){
            // Drops everything from the first "<", e.g. "Sales <123>" becomes "Sales".
            if (notifyMessage.contains("<")){
                notifyMessage = notifyMessage.substring(0,notifyMessage.indexOf("<")).trim();
            }
            // Status 9 selects the phone label strings and other statuses the contact-info ones;
            // each picks the plain or the underscored variant by whether the status is one of the
            // two incoming states.
            if (message.getStatus()== 9){
                notifyMessage = ClientSingleton.getClassSingleton().getApplicationContext().getString(message.getStatus()==MessageInfo.MESSAGE_INCOMING_NEW
                        || message.getStatus()==MessageInfo.MESSAGE_INCOMING ? R.string.chat_contact_phone : R.string.chat_contact_phone_) + ": "+notifyMessage;
            } else {
                notifyMessage = ClientSingleton.getClassSingleton().getApplicationContext().getString(message.getStatus()==MessageInfo.MESSAGE_INCOMING_NEW
                        || message.getStatus()==MessageInfo.MESSAGE_INCOMING ? R.string.chat_contact_info : R.string.chat_contact_info_) + ": " + notifyMessage;
            }
        } else if(message.getType() == MessageInfo.MESSAGE_TYPE_LOCATION || notifyMessage.startsWith(ClientSingleton.LOCATION_PREFIX)){
            notifyMessage = context.getResources().getString(R.string.notify_message4);
        } else if(message.getType()==MessageInfo.MESSAGE_TYPE_SMS){
            notifyMessage = "sms"+": "+notifyMessage;
        } else if (notifyMessage.contains("[\"")&&notifyMessage.contains("\"]")) {
            notifyMessage = context.getResources().getString(R.string.notify_message5);
        } else {
            // group messages
            if (session!=null && session.getParties().size()>1) {
                ContactInfo contactInfo = ClientSingleton.getClassSingleton().getContactByUserId(message.getSenderId());
                if (contactInfo != null)
                    notifyMessage = contactInfo.toString() + ": " + notifyMessage;
            }
        }
        // Messages with a lifetime never show their content; the fixed string replaces every text
        // chosen above.
        if (message.getLifetime()>0){
            notifyMessage = context.getResources().getString(R.string.notify_message6);
        }
        makeNotifyMessage(null, notifyMessage, null, session, null,false, notifySound);
	}

	private static void notifyMessage(String sender, String message, String title, boolean isPushStarted) {
        makeNotifyMessage(sender, message, title, null, null,isPushStarted,false);
	}

	private static void makeNotifyMessage(String sender, String message, String title, SessionInfo sessionInfo ,ContactInfo contactInfo,  boolean isPushStarted, boolean notifySound) {
        // Bursts are measured from their first request, as the time is set only when a burst
        // starts. The very first request, at t=0, is queued. A request at 500 ms is queued and
        // restarts the timer. At 1500 ms (more than 1000 after 0) the queue is cleared and the
        // entry posts at once, and the time becomes 1500.
        if (lastReceivedNotify==-1 || (System.currentTimeMillis()-lastReceivedNotify) > 1000) {
            if (lastReceivedNotify==-1) {
                addNotifyData(sender, message, title, sessionInfo, contactInfo, isPushStarted, notifySound);
            } else {
                if (!messages.isEmpty()) {
                    synchronized (messages) {
                        clearMessages();
                    }
                }
                notifyMessage(sender, message, title, sessionInfo, contactInfo, isPushStarted, notifySound);
            }
            lastReceivedNotify = System.currentTimeMillis();
        } else {
            addNotifyData(sender, message, title, sessionInfo, contactInfo, isPushStarted, notifySound);
        }
	}

    /**
     * Runs on the caller's thread; the scheduled task later posts from the Timer's own background
     * thread.
     */
    private static void addNotifyData(String sender, String message, String title, SessionInfo sessionInfo, ContactInfo contactInfo,  boolean isPushStarted, boolean notifySound) {
        synchronized (messages) {
            messages.add(new NotifyData(sender, message, title, sessionInfo, contactInfo, isPushStarted, notifySound));
        }
        // Restarting the timer on every add means the post happens 2 seconds after the last
        // request in a burst, not the first.
        if (notifyTimer!=null) {
            notifyTimer.cancel();
            if (notifyTimer!=null){
                notifyTimer.purge();
            }
            notifyTimer = null;
        }
        final Timer timer = new Timer();
        notifyTimer = timer;
        notifyTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!messages.isEmpty()) {
                    synchronized (messages) {
                        try {
                            // Only the newest queued entry is posted; earlier ones in the burst
                            // are dropped. It is posted before the queue is cleared, so getLogo
                            // still sees the queued count.
                            NotifyData data = messages.get(messages.size() - 1);
                            notifyMessage(data.sender, data.message, data.title, data.sessionInfo, data.contactInfo, data.isPushStarted, data.silent);
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                        clearMessages();
                    }
                }
                timer.cancel();
                timer.purge();
                // Clears the field only if no newer timer replaced this one meanwhile, so a later
                // schedule is not lost.
                if (notifyTimer==timer) {
                    notifyTimer = null;
                }
            }
        },2000);
    }

    /**
     * Holds the arguments of one queued makeNotifyMessage call until the timer posts it.
     */
    static class NotifyData {
        public String sender;
        public String title;
        public String message;
        public SessionInfo sessionInfo;
        public ContactInfo contactInfo;
        public boolean isPushStarted;
        public boolean silent;

        public NotifyData(String sender, String message, String title, SessionInfo sessionInfo, ContactInfo contactInfo, boolean pushStarted, boolean notifySound) {
            this.sender = sender;
            this.title = title;
            this.message = message;
            this.sessionInfo = sessionInfo;
            this.contactInfo = contactInfo;
            isPushStarted = pushStarted;
            // The silent field carries the notifySound argument unchanged and is passed back in
            // that same position when posted.
            silent = notifySound;
        }
    }

    private static void notifyMessage(String sender, String message, String title, SessionInfo session, ContactInfo contact, boolean isPushStarted, boolean notifySound) {

        // A session whose "nodisturb" property is true gets no notification at all; the cast
        // assumes the property is a Boolean.
        boolean nodisturb = session!=null && session.getProperty("nodisturb")!=null && (boolean)session.getProperty("nodisturb");

        if (nodisturb) return;

        String senderName = null;
        String body = message;
        // The title wins over the session name; both may be null, in which case the app name is
        // used below.
        if (title!=null) {
            senderName = title;
        } else if (session!=null){
            senderName = session.toString();
        }

        // Call-back requests arrive as JSON with a "phone" key; the phone becomes the title and
        // the body a fixed call-back string.
        if (message.contains("\"phone\":")){
            try {
                JSONObject  obj = new JSONObject(message);
                if (obj.has("phone")){
                    senderName = obj.get("phone").toString();
                    body = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.callback_mess);
                }
            } catch (JSONException e){
                e.printStackTrace();
            }
        } else if (message.contains("\"subject\":")|| message.contains("\"text\":")|| message.contains("\"number\"")||message.contains("\"post\"")){
            try {
                JSONObject commandData =  new JSONObject(message);
                if (commandData.has("number")) {
                    body = "sms" + ": " + commandData.getString("text");
                } else if (commandData.has("subject")) {
                    body = commandData.get("subject").toString();
                } else if (commandData.has("text")){
                    body = commandData.get("text").toString();
                } else if (commandData.has("post")) {
                    body = commandData.get("post").toString();
                }
                if (commandData.has("name")) {
                    senderName = commandData.get("name").toString();
                }
            } catch (JSONException e){
                // Hand parsing for text+number payloads that are not valid JSON. For
                // {"text":"a"b","number":"555"}, stripping the prefix and the closing "} leaves
                // a"b","number":"555. The 12-character separator is found at index 3, so the body
                // becomes a"b followed by a newline and " 555".
                if (message.contains("\"text\":")&&message.contains("\"number\"")) {
                    String textAndNumber = message.replace("{\"text\":\"", "").replace("\"}","");
                    int index = textAndNumber.indexOf("\",\"number\":\"");
                    if (index != -1) {
                        body = textAndNumber.substring(0,index);
                        String number = textAndNumber.substring(index+12);
                        if (body!=null && !body.isEmpty()) {
                            body+="\n "+number;
                        }
                    }
                }
            }
        }

        // Only when the app name is also empty does the title check below stop posting; an empty
        // body always stops it.
        if (senderName==null ||senderName.isEmpty()) {
            senderName = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.app_name);
        }
        if (senderName.isEmpty()||body.isEmpty()){
            return;
        }

        NotificationManager notificationManager = (NotificationManager)ClientSingleton.getClassSingleton().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ClientSingleton.getClassSingleton().getApplicationContext());

        Bitmap myBitmap = null;
        ImageCache imageCache = ClientSingleton.getClassSingleton().getImageCache();
        // Avatar choice depends on the session status, the group flag and the available contact;
        // each branch falls back to a default image when the cache returns null.
        if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.KITKAT){
            if (session!=null){
                // Status -1 uses the app logo as avatar, and any error or throwable while loading
                // it falls back to the default group image.
                if (session.getStatus() == -1){
                    try {
                        myBitmap =  ((BitmapDrawable) ClientSingleton.getClassSingleton().getApplicationContext().getResources().getDrawable(getLogo())).getBitmap();
                    } catch (Exception e){
                        try {
                            myBitmap =  imageCache.getDefaultGroupImage();
                        } catch (Exception e1){
                            ClientApplication.errorToLog(e1);
                        }
                    } catch (Throwable e) {
                        try {
                            myBitmap =  imageCache.getDefaultGroupImage();
                        } catch (Exception e1){}
                    }
                } else if (session.getStatus() == 2 || session.getStatus() == 3 || session.isGroup()) {
                    myBitmap = imageCache.getSessionAvatarNotify(session);
                    if (myBitmap == null) {
                        myBitmap = imageCache.getDefaultGroupImage();
                    }
                } else {
                    myBitmap = imageCache.getSessionAvatarNotify(session);
                    if (myBitmap == null) {
                        // One-to-one sessions try the session avatar, then the first party's
                        // contact avatar, then the default user image.
                        myBitmap = imageCache.getContactAvatarNotify(session.getParties().get(0));
                        if (myBitmap == null) {
                            myBitmap = imageCache.getDefaultUserImage();
                        }
                    }
                }
            } else if (contact!=null) {
                myBitmap = imageCache.getContactAvatarNotify(contact);
                if (myBitmap == null) {
                    myBitmap = imageCache.getDefaultUserImage();
                }
            }
            // The large icon is left out while the device is locked with a secure lock, so the
            // avatar does not show on the lock screen.
            if (myBitmap!=null && !ClientSingleton.getClassSingleton().isDeviceLockedAndSecure()){
                builder.setLargeIcon(myBitmap);
            }
        }

        builder.setSmallIcon(getLogo())
                .setColor(ContextCompat.getColor(ClientSingleton.getClassSingleton().getApplicationContext(), R.color.tabTextColor))
                .setContentTitle(senderName)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        boolean multiple = false;
        Object showPush = ClientSingleton.getClassSingleton().getClientConnector().getProperty("showpushmessages");
        // When push content is not to be shown and a replacement text is configured, that text
        // replaces the body, though the title is kept.
        if (Boolean.FALSE.equals(showPush)&& ClientSingleton.getClassSingleton().getClientConnector().getProperty("push_message")!=null){
            body = ClientSingleton.getClassSingleton().getClientConnector().getProperty("push_message").toString();
        }

        if (session!=null && session.getParties()!=null && session.getParties().size()>1) {
            multiple = true;
        }

        // Only the style that will be used is created; each is built once with the app name as the
        // local user.
        if (!multiple) {
            if (messagingStyleSingle==null) {
                Person user = new Person.Builder().setName(ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.app_name)).build();
                messagingStyleSingle = new NotificationCompat.MessagingStyle(user).setGroupConversation(false);
            }
        } else {
            if (messagingStyleGroup==null){
                Person user = new Person.Builder().setName(ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.app_name)).build();
                messagingStyleGroup = new NotificationCompat.MessagingStyle(user).setGroupConversation(true);
            }
        }
        // The avatar goes on the sender Person as well, so each line in the conversation shows its
        // own icon.
        Person senderPerson = new Person.Builder().setIcon(myBitmap != null ? IconCompat.createWithBitmap(myBitmap) : null).setName(senderName).build();

        // addMessage appends to the shared history, so the posted notification lists every message
        // since the last clear, newest last.
        if (multiple) {
            messagingStyleGroup.addMessage(body, System.currentTimeMillis(), senderPerson);
            builder.setStyle(messagingStyleGroup);
        } else {
            messagingStyleSingle.addMessage(body, System.currentTimeMillis(), senderPerson);
            builder.setStyle(messagingStyleSingle);
        }


        String packageName = ClientSingleton.getClassSingleton().getPackageName();
        final Intent launchIntent = ClientSingleton.getClassSingleton().getPackageManager().getLaunchIntentForPackage(packageName);
        // With no launcher intent for the package, nothing is posted, even though the message was
        // already added to the style history.
        if (launchIntent == null) {
            return;
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        // Push-started notifications pass the sender to the activity, plus the raw message when it
        // contains "Missed call".
        if (isPushStarted && sender!=null) {
            launchIntent.putExtra("isPushStarted", true);
            launchIntent.putExtra("sender", sender);
            if (message.indexOf("Missed call") != -1) {
                launchIntent.putExtra("body", message);
            }
        }
        launchIntent.setAction(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        if (session!=null && session.getSessionId()!=null && session.getSessionId().length()>0)
            launchIntent.putExtra("sessionId",session.getSessionId());

        Context context = ClientSingleton.getClassSingleton().getApplicationContext();

        // FLAG_UPDATE_CURRENT reuses one PendingIntent per conversation kind and replaces its
        // extras, so a tap opens the session of the latest message.
        PendingIntent contentIntent = PendingIntent.getActivity(context, multiple ? ONGOING_NOTIFICATION_GROUP_ID : ONGOING_NOTIFICATION_SINGLE_ID, launchIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setWhen(System.currentTimeMillis()).setShowWhen(true);
        try {
            if (ClientSingleton.getClassSingleton().getBooleanProperty("showm1toolbar") == false) {
                builder.setAutoCancel(true);
            }
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        } catch (Exception e){}
        Notification notification;
        // On O and later, sound comes from the channel, so it is stripped from the notification
        // and a single vibration is triggered by hand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager.getNotificationChannel(NotificationsUtils.STR_ONGOING_NOTIFICATION_ID) == null) {
                createNotificationChannel();
            }
            builder.setContentIntent(contentIntent);
            builder.setChannelId(NotificationsUtils.STR_ONGOING_NOTIFICATION_ID);
            notification =  builder.build();
            removeSoundAndVibration(notification);
            singleVibro(ClientSingleton.getClassSingleton().getApplicationContext());
        } else {
            // Before O there are no channels, so priority, category and default sound and
            // vibration are set on the builder itself.
            builder.setCategory(NotificationCompat.CATEGORY_CALL).setPriority(NotificationCompat.PRIORITY_MAX).setContentIntent(contentIntent).setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            notification = builder.build();
        }
        // Because the ID is fixed per kind, each post replaces the previous notification of that
        // kind instead of adding a new one.
        notificationManager.notify(multiple ? ONGOING_NOTIFICATION_GROUP_ID : ONGOING_NOTIFICATION_SINGLE_ID, notification);
        ClientSingleton.toLog("NotificationUtils", ""+(multiple ? ONGOING_NOTIFICATION_GROUP_ID : ONGOING_NOTIFICATION_SINGLE_ID)+" notification=" + notification);
        // Wakes the screen only when the app is in the background; the lock times out after 60
        // seconds on its own.
        if (ClientSingleton.getClassSingleton().isDeviceInBackground()) {
            PowerManager powerManager = (PowerManager) ClientSingleton.getClassSingleton().getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
            wakeLock.acquire(60000L);
        }
	}

    /**
     * Skips the debounce and posts at once, with the app name as title, a fixed body and the
     * contact's avatar, since no session is given.
     */
    public static void contactNotificationRequest(ContactInfo contactInfo){
        String name = contactInfo.getFullName()!=null ? contactInfo.getFullName() : contactInfo.getName();
        String toStr = contactInfo.getDescriptionDetail().toString();
        notifyMessage(null,
                ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.notify),
                ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.app_name),
                null,
                contactInfo,
                false,
                true);
    }

    /**
     * Clears the legacy sound, vibration, insistent and defaults fields on an already built
     * notification, so it alerts only through its channel or not at all.
     */
    public static void removeSoundAndVibration(Notification mNotification2) {
        mNotification2.sound = null;
        mNotification2.vibrate = null;
        mNotification2.flags &= ~Notification.FLAG_INSISTENT;
        mNotification2.defaults = 0;
    }

    /**
     * More than one queued entry, seen only while the timer is posting, gives the chat icon;
     * otherwise the package name picks a brand icon, with a generic one as fallback.
     */
    private static int getLogo() {
        if (messages.size()>1) {
            return R.drawable.chat;
        } else if (ClientSingleton.getClassSingleton().getPackageName().contains("brandalpha")) {
            return R.drawable.buzznetworks_notification_logo;
        } else if (ClientSingleton.getClassSingleton().getPackageName().contains("brandbeta")) {
            return R.drawable.netexpress_notification_logo;
        } else if (ClientSingleton.getClassSingleton().getPackageName().contains("brandgamma")) {
            return R.drawable.avs_notification_logo;
        } else {
            return R.drawable.notification_logo;
        }
    }

    private static void clearMessages() {
        if (!messages.isEmpty()) {
            messages.clear();
        }
    }

    /**
     * Silent ringer mode suppresses the vibration; on O and later it also needs the messages
     * channel to exist and allow vibration.
     */
    private static void singleVibro(Context context) {
        AudioManager audio = (AudioManager)ClientSingleton.getClassSingleton().getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audio.getRingerMode();
        if(ringerMode == AudioManager.RINGER_MODE_SILENT){
            return;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.O) {
            ClientSingleton.getClassSingleton().singleVibro();
        } else {
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(NotificationsUtils.STR_ONGOING_NOTIFICATION_ID);
            if (notificationChannel!=null && notificationChannel.shouldVibrate()) {
                ClientSingleton.getClassSingleton().singleVibro();
            }
        }
    }

    /**
     * Builds but does not post the notification; its content intent opens RestartActivity, and it
     * is made silent before it is returned.
     */
    public static Notification getBaseNotification() {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ClientSingleton.getClassSingleton().getApplicationContext());
        mBuilder.setSmallIcon(getLogo()).setColor(ContextCompat.getColor(ClientSingleton.getClassSingleton().getApplicationContext(), R.color.tabTextColor)).setContentTitle(ClientSingleton.getClassSingleton().getResources().getString(R.string.app_name)).setContentText(ClientSingleton.getClassSingleton().getResources().getString(R.string.notify));
        Bitmap ic_notify;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                ic_notify = ClientSingleton.getClassSingleton().getImageCache().getImage(getLogo());
                mBuilder.setLargeIcon(ic_notify);
            } catch (Exception e) {
                ClientApplication.errorToLog(e);
            }
        }
        Intent resultIntent = new Intent(ClientSingleton.getClassSingleton().getApplicationContext(), RestartActivity.class);
        PendingIntent surface
                = PendingIntent.getActivity(ClientSingleton.getClassSingleton().getApplicationContext(),
                NotificationsUtils.FOREGROUND_NOTIFICATION_ID, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setWhen(System.currentTimeMillis()).setShowWhen(true).setDefaults(0);

        // The public visibility set here is overridden by the private visibility in the pre-O
        // branch below, so it holds only on O and later.
        if (ClientSingleton.getClassSingleton().getBooleanProperty("popupwindows")==false) {
            mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        }
        mBuilder.setContentIntent(surface);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager)ClientSingleton.getClassSingleton().getSystemService(Context.NOTIFICATION_SERVICE);
            mBuilder.setContentIntent(surface);
            // On O and later the notification uses the low-importance call channel, creating it
            // first if it does not exist.
            if (notificationManager.getNotificationChannel(CallNotification.CALL_NOTIFICATION_LOW_ID) == null) {
                CallNotification.createLowCallNotificationChannel();
            }
            mBuilder.setChannelId(CallNotification.CALL_NOTIFICATION_LOW_ID);
        } else {
            mBuilder.setAutoCancel(true).setCategory(NotificationCompat.CATEGORY_SERVICE).setPriority(NotificationCompat.PRIORITY_LOW).
                    setVisibility(NotificationCompat.VISIBILITY_PRIVATE).
                    setVibrate(new long[]{(long)0});
        }

        Notification new_sms = mBuilder.build();
        NotificationsUtils.removeSoundAndVibration(new_sms);

        return new_sms;
    }

    public static void reloadNotifyForegroundM1() {
    }
}
