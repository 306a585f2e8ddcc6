/*
 * Builds the Android notification for an active call line and keeps its notification channels in
 * place. The channel methods delete two legacy channel ids and create the high- and low-importance
 * call channels when they are absent. foregroundNotification fills a big RemoteViews with the
 * caller name, a state message and an avatar, and wires its buttons to media-button broadcasts.
 * With a small view it posts on the low channel as a collapsed/expanded pair; without one it uses
 * the high channel and a full-screen launch intent. Avatars come from the image cache, then an
 * avatar file from the client connector, or else a resized default icon loaded once with the other
 * static bitmaps.
 */
package smile.android.api.audio.call.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.session.MediaButtonReceiver;

import java.io.File;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;

import smile.android.api.R;
import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.notification.NotificationsUtils;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.permissions.BatteryOptimization;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;

/**
 * Notification for the active call
 */

public class CallNotification {

    /**
     * Each channel id is the package name plus a fixed suffix, so ids differ per installed
     * package. These static initializers, like the static block below, call
     * ClientSingleton.getClassSingleton() when the class is first loaded, so that object must
     * already be usable by then.
     */
    public static final String CALL_NOTIFICATION_LOW_ID = ClientSingleton.getClassSingleton().getPackageName() + ".Ringotel Shell.callLowNotification";
    /**
     * The two legacy ids are only ever deleted by checkNotificationChannels and are never created
     * in this class.
     */
    private static final String CALL_NOTIFICATION_OLD_ID = ClientSingleton.getClassSingleton().getPackageName() + ".Ringotel Shell.callNotification";
    private static final String CALL_NOTIFICATION_OLD10_ID = ClientSingleton.getClassSingleton().getPackageName() + ".Ringotel Shell.callNotification10";
    private static final String CALL_NOTIFICATION_HIGH_ID = ClientSingleton.getClassSingleton().getPackageName() + ".Ringotel Shell.callHighNotification";
    /**
     * Shared request code for the full-screen/delete PendingIntent and the content PendingIntent
     * built for every call notification.
     */
    private final static int EMPTY_CODE = 13447;
    private static Bitmap ic_not_answer = null;
    private static Bitmap ic_not_hang_up = null;
    private static Bitmap ic_not_mic_off = null;
    private static Bitmap ic_not_mic_on = null;
    private static Bitmap ic_hold_play = null;
    private static Bitmap ic_hold_pause = null;
    /**
     * Filled once by the static block below and reused by every notification built afterwards.
     */
    private static Bitmap ic_default_avatar = null;
    static {
            // Each SVG resource is rasterized once at class load, not on each repaint.
            ic_not_answer = ImageCache.getSvgImage(R.raw.ic_not_answer);
            ic_not_hang_up = ImageCache.getSvgImage(R.raw.ic_not_hang_up);
            ic_not_mic_off = ImageCache.getSvgImage(R.raw.ic_not_mic_off);
            ic_not_mic_on = ImageCache.getSvgImage(R.raw.ic_not_mic_on);
            ic_hold_play = ImageCache.getSvgImage(R.raw.ic_play_arrow_night);
            ic_hold_pause = ImageCache.getSvgImage(R.raw.ic_pause_night);
            ic_default_avatar = ImageCache.getSvgImage(R.raw.ic_it_call_avatar);
    }

    /**
     * Run this before posting so the channels exist. Legacy channels are removed if present, and
     * the high, low and ongoing channels are created only when missing, so an existing channel is
     * left untouched here.
     */
    public static void checkNotificationChannels(){
        ClientSingleton.toLog("CallNotification", " checkNotificationChannels");
        NotificationManager mNotificationManager = (NotificationManager) ClientSingleton.getClassSingleton().getSystemService(Context.NOTIFICATION_SERVICE);
        //old channel
        if (mNotificationManager.getNotificationChannel(CALL_NOTIFICATION_OLD_ID) != null )
            mNotificationManager.deleteNotificationChannel(CALL_NOTIFICATION_OLD_ID);
        //old10
        if (mNotificationManager.getNotificationChannel(CALL_NOTIFICATION_OLD10_ID) != null )
            mNotificationManager.deleteNotificationChannel(CALL_NOTIFICATION_OLD10_ID);
        //high
        if (mNotificationManager.getNotificationChannel(CALL_NOTIFICATION_HIGH_ID) == null )
            CallNotification.createHighCallNotificationChannel();
        //low
        if (mNotificationManager.getNotificationChannel(CALL_NOTIFICATION_LOW_ID) == null )
            CallNotification.createLowCallNotificationChannel();
        //ongoing
        if (mNotificationManager.getNotificationChannel(NotificationsUtils.STR_ONGOING_NOTIFICATION_ID) == null )
            NotificationsUtils.createNotificationChannel();
    }

    /**
     * Builds a low-importance channel under any id the caller passes, with the same settings as
     * the low call channel.
     */
    public static void createOldCallNotificationChannel(String id) {
        NotificationManager mNotificationManager = (NotificationManager) ClientSingleton.getClassSingleton().getSystemService(Context.NOTIFICATION_SERVICE);
        //Delete old
        mNotificationManager.deleteNotificationChannel(id);
        // The user-visible channel name comes from the notify_message__ string resource; the high
        // and low channels share it.
        NotificationChannel mChannel = new NotificationChannel(
                id,
                ClientSingleton.getClassSingleton().getResources().getString(R.string.notify_message__),
                NotificationManager.IMPORTANCE_LOW);
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        // A one-element pattern of zero with vibration enabled gives a channel that is flagged as
        // vibrating but has no vibration length.
        mChannel.setVibrationPattern(new long[]{0});
        mChannel.enableVibration(true);
        // A null sound keeps the channel silent.
        mChannel.setSound(null, null);
        ClientSingleton.toLog("CallNotification", mChannel.toString());
        mNotificationManager.createNotificationChannel(mChannel);
    }

    //Create low priority notification channel (call in progress)
    public static void createLowCallNotificationChannel() {
        NotificationManager mNotificationManager = (NotificationManager) ClientSingleton.getClassSingleton().getSystemService(Context.NOTIFICATION_SERVICE);
        //Delete old channel
        mNotificationManager.deleteNotificationChannel(CALL_NOTIFICATION_LOW_ID);
        // Low importance with private lockscreen visibility, used for the in-call notification
        // that carries a small view.
        NotificationChannel mChannel = new NotificationChannel(
                CALL_NOTIFICATION_LOW_ID,
                ClientSingleton.getClassSingleton().getResources().getString(R.string.notify_message__),
                NotificationManager.IMPORTANCE_LOW);
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        mChannel.setVibrationPattern(new long[]{0});
        mChannel.enableVibration(true);
        mChannel.setSound(null, null);
        ClientSingleton.toLog("CallNotification", mChannel.toString());
        mNotificationManager.createNotificationChannel(mChannel);
    }

    //Create high priority notification channel
    private static void createHighCallNotificationChannel() {
        NotificationManager mNotificationManager = (NotificationManager) ClientSingleton.getClassSingleton().getSystemService(Context.NOTIFICATION_SERVICE);
        //Delete old channel
        mNotificationManager.deleteNotificationChannel(CALL_NOTIFICATION_HIGH_ID);
        // High importance with public lockscreen visibility and vibration disabled, used when no
        // small view is given, together with the full-screen intent.
        NotificationChannel mChannel = new NotificationChannel(
                CALL_NOTIFICATION_HIGH_ID,
                ClientSingleton.getClassSingleton().getResources().getString(R.string.notify_message__),
                NotificationManager.IMPORTANCE_HIGH);
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        mChannel.setVibrationPattern(new long[]{0});
        mChannel.enableVibration(false);
        mChannel.setSound(null, null);
        ClientSingleton.toLog("CallNotification", mChannel.toString());
        mNotificationManager.createNotificationChannel(mChannel);
    }

    /**
     * Builds the collapsed view from the same name, state message and avatar as the big view.
     * Passing it on sends foregroundNotification down the low-channel path with no full-screen
     * intent.
     */
    public static Notification repaintForegroundNotification(LineInfo lineInfo) {
        String callStateMessage = getCallStateMessage(lineInfo);
        Bitmap btAvatar = getLineBitmap(lineInfo);
        //---------------------
        RemoteViews smallNotificationView = new RemoteViews(ClientSingleton.getClassSingleton().getPackageName(), R.layout.call_small_notification10);
        smallNotificationView.setTextViewText(R.id.tvName, getName(lineInfo));
        smallNotificationView.setTextViewText(R.id.tvCallState, callStateMessage);
        setImageViewBitmap(smallNotificationView, R.id.ivAvatar, btAvatar);

        return foregroundNotification(lineInfo, smallNotificationView);
    }

    /**
     * With a null small view this takes the high-priority path with a full-screen intent and the
     * big view as both content views.
     */
    public  static Notification foregroundNotification(LineInfo lineInfo ) {
        return foregroundNotification( lineInfo,  null );
    }
    //Creates and returns a foreground service notification
    public static Notification foregroundNotification(LineInfo lineInfo, RemoteViews smallNotificationView ) {
        Context context = ClientSingleton.getClassSingleton().getApplicationContext();
        ClientSingleton.toLog("CallNotification", "foregroundNotification lineInfo=" +lineInfo+" smallNotificationView="+smallNotificationView);

        // State text, avatar and name are derived from lineInfo again here, so this overload also
        // works when called directly.
        String callStateMessage = getCallStateMessage(lineInfo);
        Bitmap btAvatar = getLineBitmap(lineInfo);

        ClientSingleton.getClassSingleton().getImageCache();

        //---------------------
        RemoteViews bigNotificationView = new RemoteViews(context.getPackageName(), R.layout.call_big_notification10);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        bigNotificationView.setTextViewText(R.id.tvName, getName(lineInfo));
        bigNotificationView.setTextViewText(R.id.tvCallState, callStateMessage);
        setImageViewBitmap(bigNotificationView, R.id.ivAvatar, btAvatar);
        ClientSingleton.toLog("CallNotification", "foregroundNotification btAvatar=" +btAvatar);
        // The end button always sends ACTION_STOP as a media-button broadcast, whatever the line
        // state.
        PendingIntent pendingIntentEnd = MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP);
        //Button end
        if (lineInfo.getState() == 2) {
            // For state 2 the second button answers the call through ACTION_PLAY.
            PendingIntent pendingIntentAnswer = MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PLAY);
            //Button answer - incoming
            bigNotificationView.setTextViewText(R.id.tvBt2, context.getString(R.string.answer_call));
            setImageViewBitmap(bigNotificationView, R.id.bt2, ic_not_answer);
            bigNotificationView.setOnClickPendingIntent(R.id.llBt2, pendingIntentAnswer);
        } else if (lineInfo.getState() != 1) {
            // For any state other than 1 or 2 the second button toggles mute through
            // ACTION_SKIP_TO_NEXT. For state 1 no second-button label, icon or click intent is set
            // here.
            PendingIntent pendingIntentMute = MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_SKIP_TO_NEXT);
            //Button mute -established
            bigNotificationView.setTextViewText(R.id.tvBt2, context.getString( !ClientSingleton.getClassSingleton().isMicrophoneMute() ? R.string.mute_on_call : R.string.mute_off_call));
            setImageViewBitmap(bigNotificationView, R.id.bt2, null);
            Bitmap mute = !ClientSingleton.getClassSingleton().isMicrophoneMute() ? ic_not_mic_off : ic_not_mic_on;
            setImageViewBitmap(bigNotificationView, R.id.bt2, mute);
            bigNotificationView.setOnClickPendingIntent(R.id.llBt2, pendingIntentMute);
        }

        // State 2 labels the end button dismiss_call and every other state labels it drop_call;
        // both send the same ACTION_STOP intent.
        bigNotificationView.setTextViewText(R.id.tvBt1, context.getString((lineInfo.getState() == 2) ? R.string.dismiss_call : R.string.drop_call));
        setImageViewBitmap(bigNotificationView, R.id.bt1, ic_not_hang_up);
        bigNotificationView.setOnClickPendingIntent(R.id.llBt1, pendingIntentEnd);

        // EMPTY_CODE is the request code for both this intent and the content intent.
        // FLAG_UPDATE_CURRENT puts fresh extras on an existing matching PendingIntent, which
        // stays valid after it is sent.
        PendingIntent intent = getPendingIntentForAndroid10(context, lineInfo, false, false, EMPTY_CODE);
        //Create notification
        NotificationCompat.Builder mBuilder ;
        //For Android 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The presence of a small view picks the channel: a small view gives the low channel,
            // null gives the high one. A missing channel is recreated before the builder uses its
            // id.
            String channelId = (smallNotificationView != null) ? CALL_NOTIFICATION_LOW_ID : CALL_NOTIFICATION_HIGH_ID;
            NotificationChannel mNotificationChannel = notificationManager.getNotificationChannel(channelId);
            if (mNotificationChannel == null){
                if (smallNotificationView == null)
                    createHighCallNotificationChannel();
                else
                    createLowCallNotificationChannel();
            }
            mBuilder = new NotificationCompat.Builder(context, channelId);
        } else {
            // Below API 26 there are no channels, so the builder gets a null channel id, and the
            // same low/high split is expressed through priority and visibility instead.
            mBuilder = new NotificationCompat.Builder(context, (String) null);
            //For small notification
            if (smallNotificationView != null) {
                mBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
                mBuilder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
            } else {//For big notification
                mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
                mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            }
        }

        // With a small view, the collapsed view is the small layout and the expanded view is the
        // big layout, inside the system-decorated frame.
        if (smallNotificationView != null) {
            mBuilder.setCustomContentView(smallNotificationView)
                    .setCustomBigContentView(bigNotificationView)
            .setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        }
        else {
            //call from background
            mBuilder.setFullScreenIntent(intent, true);
            // On MIUI devices a small view with name, state and avatar is built, and the decorated
            // style is applied together with the full-screen intent.
            if (BatteryOptimization.isMiui(context)){
                RemoteViews miuiSmallView = new RemoteViews(context.getPackageName(), R.layout.call_small_notification10);
                miuiSmallView.setTextViewText(R.id.tvName, getName(lineInfo));
                miuiSmallView.setTextViewText(R.id.tvCallState, callStateMessage);
                setImageViewBitmap(miuiSmallView, R.id.ivAvatar, btAvatar);
                mBuilder.setFullScreenIntent(intent, true)
                        .setCustomContentView(miuiSmallView)
                        .setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            }
            // This call runs after the MIUI branch, so it replaces any content view set there; the
            // big layout becomes both the collapsed and expanded view.
            mBuilder.setCustomContentView(bigNotificationView);
            mBuilder.setCustomBigContentView(bigNotificationView);
            mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        }
        // The same full-screen PendingIntent is reused as the delete intent. Auto-cancel is off,
        // so tapping the notification does not remove it.
        mBuilder.setSmallIcon(R.drawable.hangup_red)
                .setDeleteIntent(intent) //to launch app on dismiss
                .setContentIntent(getContentIntent(context, EMPTY_CODE)) //tap and slide down to show intent
                .setAutoCancel(false);

        Notification notification = mBuilder.build();
        // Applied to the built Notification, so it acts on the final object rather than on the
        // builder settings.
        NotificationsUtils.removeSoundAndVibration(notification);

        ClientSingleton.toLog("CallNotification", "notification="+notification );
        return notification;
    }

    /**
     * Posts a plain notification with id 1 on the low channel, with one action that sends
     * ACTION_STOP, and cancels it from a Timer thread 5000 ms later.
     */
    private static void testNotification(){
        Context context = ClientSingleton.getClassSingleton().getApplicationContext();
        PendingIntent pendingIntentHold = MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP);
        NotificationCompat.Action action = new NotificationCompat.Action.Builder(
                R.drawable.ic_logo_notify_ringo, "Hallo", pendingIntentHold).build();
        //-----------------------------
        Notification notification = new NotificationCompat.Builder(context, CallNotification.CALL_NOTIFICATION_LOW_ID)
                .setSmallIcon(R.drawable.ic_logo_notify_ringo)
                .setContentTitle("Dialwave")
                .setContentText("IncomingCall")
                .addAction(action).build();
        //---------------------
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        int notifyID = 1;
        notificationManager.notify(notifyID, notification);

        Log.e("testNotification", "testNotification");
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                notificationManager.cancel(notifyID);
            }
        }, 5000);
    }

    /**
     * Clears the image slot first and then sets the new bitmap; a null bitmap leaves the slot
     * cleared. Any exception is printed and swallowed, so a failed image never stops the
     * notification from being built.
     */
    private static void setImageViewBitmap(RemoteViews remoteView, int id, Bitmap bitmap){
        try {
            remoteView.setImageViewBitmap(id, null);
            remoteView.setImageViewBitmap(id, bitmap);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    //Get call status and up bts
    private static String getCallStateMessage(LineInfo lineInfo) {
        Context context = ClientSingleton.getClassSingleton().getApplicationContext();
        // Maps line state codes to message strings: 1 and 15 share line_message2, 4 and 16 share
        // line_message5, 2 gives line_message1, 5 gives line_message6, and any other code falls
        // back to line_message4.
        switch (lineInfo.getState()) {
            case 1:
                return context.getString(R.string.line_message2);
            case 5:
                return context.getString(R.string.line_message6);
            case 2:
                return context.getString(R.string.line_message1);
            case 4:
                return context.getString(R.string.line_message5);
            case 16:
                return context.getString(R.string.line_message5);
            case 15:
                return context.getString(R.string.line_message2);
            default:
                return context.getString(R.string.line_message4);
        }
    }

    /**
     * An empty contact list gives an empty name. Several contacts are joined from the list's
     * toString with its first and last characters dropped; for example, a text "[A, B]" becomes
     * "A, B". If that throws, the connected number is used instead. A single contact uses the
     * LineInfo's own toString.
     */
    private static String getName(LineInfo lineInfo) {
        if (lineInfo.getContacts().isEmpty())
            return "";
        String callerDisplayName = "";
        if (lineInfo.getContacts().size() > 1) {
            try {
                callerDisplayName = lineInfo.getContacts().toString();
                // Strings of length 2 or less, such as "[]", are kept unstripped.
                if (callerDisplayName.length() > 2)
                    callerDisplayName = callerDisplayName.substring(1, callerDisplayName.length() - 1);
            } catch (Exception e) {
                callerDisplayName = lineInfo.getConnectedNumber();
            }
        } else {
            callerDisplayName = lineInfo.toString();
        }
        return callerDisplayName;
    }

    private static Bitmap getLineBitmap(LineInfo lineInfo){

        // An empty Optional becomes null, which getContactInfoBitmap turns into the default
        // avatar.
        Optional<ContactInfo> contactInfo = ClientSingleton.getClassSingleton().getContactInfo(lineInfo);
        return getContactInfoBitmap(contactInfo.orElse(null));
    }

    /**
     * The lookup order is the cached avatar first, which is returned as is, then the contact's
     * avatar file scaled to the call_notify_image dimension and rounded with SMALL_RADIUS. Only a
     * freshly loaded file is rounded here. Any exception along the way is printed and leads to the
     * default avatar scaled to 120 by 120.
     */
    public static Bitmap getContactInfoBitmap(ContactInfo contactInfo){
        Bitmap originAvatar = null;
        int diameter = ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.call_notify_image);
        int radius = ImageCache.SMALL_RADIUS;
        try {
            if (contactInfo != null) {
                //Try to get cached avatar
                originAvatar = ClientSingleton.getClassSingleton().getImageCache().getContactInfoAvatar(contactInfo);
                //Get new
                if (originAvatar == null) {
                    if (contactInfo.hasAvatar()) {
                        File cachedAvatarFile = ClientSingleton.getClassSingleton().getClientConnector().getAvatar(contactInfo);
                        // Only an avatar file that already exists on disk is decoded; otherwise
                        // the code falls through to the default avatar.
                        if (cachedAvatarFile.exists())
                            originAvatar = ClientSingleton.getClassSingleton().getImageCache().getProfileAvatar(cachedAvatarFile, diameter, diameter);
                    }
                    if (originAvatar != null) //round the loaded avatar
                        originAvatar = ClientSingleton.getClassSingleton().getImageCache().getRoundedBitmap(radius, false, originAvatar);
                }
            }
        }catch (Exception e){e.printStackTrace();}
        //Default avatar
        if (originAvatar == null)
            originAvatar = ImageCache.getResizedBitmap(ic_default_avatar,  120, 120 );

        return originAvatar;
    }

    //For Android 10
    private static PendingIntent getPendingIntentForAndroid10(Context context, LineInfo lineInfo, boolean isCallDrop, boolean isCallAnswer, int requestCode){
        // Starts from the app's launch intent and clears the existing task, so the call screen
        // opens in a fresh task.
        String packageName = context.getPackageName();
        Intent intentNotification = context.getPackageManager().getLaunchIntentForPackage(packageName);
        intentNotification.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentNotification.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The receiving activity gets the line's hashCode rather than the LineInfo itself. Both
        // flags are first written as false, so they are always present, and they are overwritten
        // only when the matching argument is true.
        intentNotification.putExtra(Constants.LINE_INFO_HASH, lineInfo.hashCode());
        intentNotification.putExtra(Constants.CALL_ANSWERED, false);
        intentNotification.putExtra(Constants.CALL_DROPPED, false);
        //add specific options
        if (isCallAnswer){
            intentNotification.putExtra(Constants.CALL_ANSWERED, isCallAnswer);
        }
        if (isCallDrop){
            intentNotification.putExtra(Constants.CALL_DROPPED, isCallDrop);
        }
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code and matching intent, so each rebuild carries the current line hash.
        return PendingIntent.getActivity(context, requestCode, intentNotification, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Builds the tap target: the launch intent with its package cleared, started in a new task, or
     * brought forward with RESET_TASK_IF_NEEDED when that task already exists.
     */
    private static PendingIntent getContentIntent(Context context, int requestCode){
        Intent intentLauncher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intentLauncher.setPackage(null);
        intentLauncher.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        return PendingIntent.getActivity(ClientSingleton.getClassSingleton().getApplicationContext(), requestCode, intentLauncher, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
