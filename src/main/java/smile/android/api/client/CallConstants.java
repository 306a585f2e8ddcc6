/*
 * Defines two int codes for the call directions and a set of call event and action name strings,
 * each made by appending a fixed suffix to the application's package name. Every string value is
 * computed when the class is first initialized, through ClientSingleton's application context.
 * That context must therefore be available before any constant here is touched, and a failure
 * there surfaces as a class initialization error.
 */
package smile.android.api.client;

import smile.android.api.mainclasses.ClientSingleton;

public class CallConstants {

    /**
     * Distinct int codes 0 and 1 for the two directions; they are plain numbers and carry no
     * package prefix.
     */
    public static final int INCOMING_CALL = 0;
    public static final int OUTGOING_CALL = 1;

    /**
     * Prefixing with the package name ties each value to the installed application. For a package
     * named pkg, this constant is "pkg.gotIncomingCall".
     */
    public static final String GOT_INCOMING_CALL = ClientSingleton.getClassSingleton().getApplicationContext().getPackageName() + ".gotIncomingCall";
    public static final String GOT_OUTGOING_CALL = ClientSingleton.getClassSingleton().getApplicationContext().getPackageName() + ".gotOutgoingCall";
    public static final String GOT_CONNECT_CALL = ClientSingleton.getClassSingleton().getApplicationContext().getPackageName() + ".gotConnectCall";
    public static final String GOT_DISCONNECT_CALL = ClientSingleton.getClassSingleton().getApplicationContext().getPackageName() + ".gotDisconnectCall";
    public static final String GOT_MUTING_CALL = ClientSingleton.getClassSingleton().getApplicationContext().getPackageName() + ".gotMutingCall";
    public static final String GOT_SPEAKER_CALL = ClientSingleton.getClassSingleton().getApplicationContext().getPackageName() + ".gotSpeakerCall";
    /**
     * Every getPackageName call here returns the same name, so all string constants share one
     * prefix and differ only by suffix.
     */
    public static final String GOT_SHOW_END_CALL = ClientSingleton.getClassSingleton().getApplicationContext().getPackageName() + ".gotShowEndCall";
    public static final String GOT_HIDE_SCREEN = ClientSingleton.getClassSingleton().getApplicationContext().getPackageName() + ".gotHideCallScreen";
    public static final String GOT_SHOW_SCREEN = ClientSingleton.getClassSingleton().getApplicationContext().getPackageName() + ".gotShowCallScreen";
    public static final String GOT_FINISH_SCREEN = ClientSingleton.getClassSingleton().getApplicationContext().getPackageName() + ".gotFinishScreen";
    public static final String GOT_VIDEO_CALL = ClientSingleton.getClassSingleton().getApplicationContext().getPackageName() + ".gotVideoCall";
    public static final String GOT_ON_HOLD = ClientSingleton.getClassSingleton().getApplicationContext().getPackageName() + ".gotOnHold";
    public static final String GOT_ON_CONFERENCE = ClientSingleton.getClassSingleton().getApplicationContext().getPackageName() + ".gotConference";
    public static final String GOT_CREATE_SESSION = ClientSingleton.getClassSingleton().getApplicationContext().getPackageName() + ".gotCreateSession";
    public static final String GOT_OPEN_PROFILE= ClientSingleton.getClassSingleton().getApplicationContext().getPackageName() + ".gotOpenProfile";

    /**
     * The ACTION_ strings follow the same package-prefixed scheme as the GOT_ strings, so equality
     * checks compare the full string, prefix included.
     */
    public static final String ACTION_CALL_HANG_UP = ClientSingleton.getClassSingleton().getApplicationContext().getPackageName() + ".callHang_up";
    public static final String ACTION_CALL_REJECT = ClientSingleton.getClassSingleton().getApplicationContext().getPackageName() + ".callReject";
    public static final String ACTION_SWITCH_MODE = ClientSingleton.getClassSingleton().getApplicationContext().getPackageName() + ".setSwitchViewMode";
    public static final String ACTION_MICROPHONE_SET = ClientSingleton.getClassSingleton().getApplicationContext().getPackageName() + ".setMicrophoneMute";
    public static final String ACTION_SPEAKER_SET = ClientSingleton.getClassSingleton().getApplicationContext().getPackageName() + ".setSwitchNotConnectedSpeakerMode";
    public static final String ACTION_SPEAKER_NOT_CONNECTED_SET = ClientSingleton.getClassSingleton().getApplicationContext().getPackageName() + ".setSwitchSpeakerMode";
    public static final String ACTION_SWITCH_FROM_HOLD_SET = ClientSingleton.getClassSingleton().getApplicationContext().getPackageName() + ".setSwitchFromHold";
    public static final String ACTION_CONFERENCE_SET = ClientSingleton.getClassSingleton().getApplicationContext().getPackageName() + ".setConference";
    /**
     * Unlike its neighbours, this is an int and not a package-prefixed string, so it can never
     * equal any of the string names in this class.
     */
    public static final int ACTION_MUTE_SET = 520;

    /**
     * These two are not final, so they can be reassigned at run time; readers see the current
     * value, not necessarily the initial package-prefixed one.
     */
    public static String ACTION_CALL_ANSWER = ClientSingleton.getClassSingleton().getApplicationContext().getPackageName() + ".CallAnswer";
    public static String ACTION_CALL_DROP = ClientSingleton.getClassSingleton().getApplicationContext().getPackageName() + ".CallDrop";


}
