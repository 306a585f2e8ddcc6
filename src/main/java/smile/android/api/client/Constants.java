/*
 * Holds shared keys for the Android client: int codes for which part of an item changed, a few
 * fixed string keys, tracker names, and many action strings built by adding a suffix to the
 * running application's package name taken from ClientSingleton. Those prefixed strings are
 * computed once, while the class is first initialized, so ClientSingleton must already be able to
 * report its package name by then; if that call fails, initialization of Constants fails with it.
 * The nested GSM_PHONE_STATE enum lists phone states and keeps one shared timestamp of the last
 * recorded state change.
 */
package smile.android.api.client;

import smile.android.api.mainclasses.ClientSingleton;

// константы для передачи на сервис, запуска и всяческих размышлений в android-проекте
public class Constants {

    /* состояние телефонной трубки */
    public enum GSM_PHONE_STATE { RINGING, OFFHOOK, IDLE, HAS_EXTERNAL_CALL, HAS_NOT_EXTERNAL_CALL;
        /**
         * One timestamp shared by the whole enum, not one per constant; it starts at the moment
         * the enum class is initialized, so getStateTime returns that load time until setStateTime
         * is first called.
         */
        static long stateTime = System.currentTimeMillis();
        
        /**
         * Overwrites the shared timestamp with the current wall-clock milliseconds; nothing in the
         * enum calls it, so the value changes only when outside code does.
         */
        public static void setStateTime() {
            stateTime = System.currentTimeMillis();
        }
		
		/**
		 * Returns epoch milliseconds from System.currentTimeMillis, taken either at class
		 * initialization or at the latest setStateTime call.
		 */
		public static long getStateTime() {
			return stateTime;
		}
    }
    
    /**
     * Update codes are distinct ints running 0 to 5 and then 7 to 10, with 6 left unassigned, so a
     * new code has to avoid every taken value to stay distinguishable.
     */
    public static final int UPDATE_AVATAR = 0;
    public static final int UPDATE_STATUS = 1;
    public static final int UPDATE_LAST_MESSAGE = 2;
    public static final int UPDATE_STATE = 3;
    public static final int LOAD_NEW_AVATAR = 4;
    public static final int NEW_COUNT = 5;
    public static final int NAME_CHANGED = 7;
    public static final int UPDATE_IMAGE = 8;
    public static final int UPDATE_NAME = 9;
    public static final int UPDATE_BIND = 10;
    
    // устройства для звонка и громкой связи
    public static final String RING_DEVICE = "smile.ringotel.RING_DEVICE";
    /**
     * This key and RING_DEVICE above are fixed literals, unlike the action strings further down,
     * and do not depend on the application package name.
     */
    public static final String SPEAKER_DEVICE = "smile.ringotel.SPEAKER_DEVICE";

    /**
     * Plain key with no package prefix, so its value is the same whatever package the app runs
     * under.
     */
    public static final String IS_FAVORITE = "isFavorite";

    /**
     * Its value, 16, lies outside the 0–10 range of the update codes above, so it does not collide
     * with any of them.
     */
    public static final int NO_DISTURB = 16;

    /* actions to tracker */
    public static final String TRACKER_NUMBER_ACTION = "it_number_action";
    /**
     * The tracker strings fall into *_ACTION names and TRACKER_TYPE_* names; all are plain
     * literals with no package prefix, so their values do not change with the package name.
     */
    public static final String TRACKER_TRUNK_ACTION = "it_trunkAction";
    public static final String TRACKER_MESSENGER_ACTION = "it_messengerAction";
    public static final String TRACKER_TYPE_GET_NUMBER = "get_number";
    public static final String TRACKER_TYPE_AUTH_CALL = "call_to_authorized";
    public static final String TRACKER_TYPE_NOTAUTH_CALL = "call_to_not_authorized";
    public static final String TRACKER_TYPE_SEND_SMS = "send_SMS";
    public static final String TRACKER_TYPE_SEND_MESSAGE = "send_message";
    public static final String TRACKER_TYPE_SEND_FILE = "send_file";
    public static final String TRACKER_TYPE_TOPUP_NUMBER = "top_up_number";
    public static final String TRACKER_TYPE_ADD_TRUNK = "add_sip_trunk";
    public static final String TRACKER_TYPE_DELETE_TRUNK = "delete_sip_trunk";

    /* TERMINAL_ID */
    public static final String TERMINAL_ID = ClientSingleton.getClassSingleton().getPackageName()+"smile.uccproject.terminalID";

    /* INITIALIZE_APPLICATION */
    public static String INIT_APPLICATION = ClientSingleton.getClassSingleton().getPackageName()+"smile.uccproject.initApplication";

    /**
     * From here on most strings are getPackageName() plus a suffix, so builds under different
     * package names get different values; with package org.demo, START_LOGIN becomes
     * org.demo.onStartLogin and ON_EXIT becomes org.demo.onExit.
     */
    public static String START_LOGIN = ClientSingleton.getClassSingleton().getPackageName()+".onStartLogin";
    public static String ON_EXIT = ClientSingleton.getClassSingleton().getPackageName()+".onExit";
    /* DATA_LOADED */
    public static String DATA_LOADED = ClientSingleton.getClassSingleton().getPackageName()+"smile.uccproject.dataLoaded";

    /* ALERT_MESSAGE */
    public static String ALERT_MESSAGE = ClientSingleton.getClassSingleton().getPackageName()+"smile.uccproject.alertMessage";

    /* PUSHSTARTED_INIT_OK */
    public static String PUSHSTARTED_INIT_OK = ClientSingleton.getClassSingleton().getPackageName()+"smile.uccproject.pushStartedInitOk";
    
    /**
     * Each field is assigned during static initialization in declaration order, so every later
     * read returns the string built then instead of calling getPackageName again.
     */
    public static String SESSION_LISTENER_SET = ClientSingleton.getClassSingleton().getPackageName()+".sessionListenerSet";

     /* OPEN_SESSION */
    public static String OPEN_SESSION = ClientSingleton.getClassSingleton().getPackageName()+".openSession";
    /**
     * Suffixes differ in form, some starting with a dot and some with smile.uccproject, so code
     * that matches these values should compare against the field itself rather than rebuild the
     * string by hand.
     */
    public static String OPEN_SESSION_AFTER_SMS = ClientSingleton.getClassSingleton().getPackageName()+".openSessionAfterSMS";

    /* LEAVE SESSION */
    public static String LEAVE_SESSION = ClientSingleton.getClassSingleton().getPackageName()+"smile.uccproject.listener.leaveSession";
    public static String SESSION_CLEARE = ClientSingleton.getClassSingleton().getPackageName()+".sessionCleare";
    public static String OPEN_SESSIONS_FRAGMENT = ClientSingleton.getClassSingleton().getPackageName()+".openSessionsFragment";

    /* AVATAR_LOAD */
    public static String GIF_AVATAR_LOAD = ClientSingleton.getClassSingleton().getPackageName()+".ifAvatarLoad";

    public static String PHONE_CONTACTS_UPDATED = ClientSingleton.getClassSingleton().getPackageName()+".phoneContactUpdated";
    public static String HIDE_WAIT_LAYOUT = ClientSingleton.getClassSingleton().getPackageName()+".hideWaitLayout";

    /* изменение состояния линии */
    public static String LINE_CONNECTED = ClientSingleton.getClassSingleton().getPackageName()+".main.LineConnected";
    /**
     * Connection and disconnection of a line get separate strings that differ only in the suffix,
     * so a comparison must use exact equality to tell them apart.
     */
    public static String LINE_DISCONNECTED = ClientSingleton.getClassSingleton().getPackageName()+".main.LineDisConnected";
    public static String CALL_REPORT = ClientSingleton.getClassSingleton().getPackageName()+".main.callReport";
    public static String RELOAD_PHONEBOOK_CONTACTS = ClientSingleton.getClassSingleton().getPackageName()+".main.reloadPhoneBookContacts";
    public static String RELOAD_CONTACTS = ClientSingleton.getClassSingleton().getPackageName()+".main.reloadContacts";
    public static String EXIT_DIALOG = ClientSingleton.getClassSingleton().getPackageName()+".main.exitDialog";

    public static String ON_BACK_PRESSED = ClientSingleton.getClassSingleton().getPackageName()+".onBackPressed";
    public static String CHECK_NEW_MESSAGES = ClientSingleton.getClassSingleton().getPackageName()+".ocheckNewMessages";
    public static String SET_NEW_MESSAGES = ClientSingleton.getClassSingleton().getPackageName()+".setNewMessages";
    
    public static String FILE_LOADED = ClientSingleton.getClassSingleton().getPackageName()+".fileLoaded";
    public static String ADD_HIDEN_MESSAGE = ClientSingleton.getClassSingleton().getPackageName()+".addHidenMessage";
    public static String SHOW_ALL_CHATS = ClientSingleton.getClassSingleton().getPackageName()+".showAllChats";
    public static String REMOVE_HIDEN_MESSAGE = ClientSingleton.getClassSingleton().getPackageName()+".removeHidenMessage";
    public static String PUSH_CALL_DISCONNECTED = ClientSingleton.getClassSingleton().getPackageName()+".disconnectedPushCall";
    public static String PUSH_CALL_CONNECTED = ClientSingleton.getClassSingleton().getPackageName()+".connectedPushCall";

    public static String SIP_CRENENTIAL_STATE = ClientSingleton.getClassSingleton().getPackageName()+"smile.uccproject.SipCredencials";

    // для отмены звонка
    public static String CANCEL_CALL = ClientSingleton.getClassSingleton().getPackageName()+"smile.uccproject.cancelCall";
    /**
     * The video call strings append class-path-like suffixes to the package name; they are plain
     * strings and do not load or refer to any class at run time.
     */
    public static String VIDEOCALL_SWITCH_MICROPHONE = ClientSingleton.getClassSingleton().getPackageName()+"smile.uccproject.activities.VideoCall.switchMicrophone";
    public static String VIDEOCALL_DISCONNECT = ClientSingleton.getClassSingleton().getPackageName()+"smile.uccproject.activities.VideoCall.disconnectCall";
    public static String VIDEOCALL_OFF = ClientSingleton.getClassSingleton().getPackageName()+"videoCallOff";
    public static String VIDEOCALL_REINIT_VIDEOPLAYER = ClientSingleton.getClassSingleton().getPackageName()+"smile.uccproject.activities.VideoCall.reinitVideoPlayer";


    public static String GROUP_REMOVED = ClientSingleton.getClassSingleton().getPackageName()+"smile.uccproject.GroupRemoved";
    public static String GROUP_UPDATED = ClientSingleton.getClassSingleton().getPackageName()+"smile.uccproject.GroupUpdated";


    public static String REPAINT_CHAT_MESSAGE = ClientSingleton.getClassSingleton().getPackageName()+".repaintChatMessage";
    public static String REPAINT_IMAGE_VIEWER = ClientSingleton.getClassSingleton().getPackageName()+".repaintImageViewer";
    public static String REPAINT_ORIGINATOR = ClientSingleton.getClassSingleton().getPackageName()+".repaintOriginator";

    public static String LINE_INFO_HASH = ClientSingleton.getClassSingleton().getPackageName()+".lineInfoHashCode";
    public static String IS_CONFERENCE_MODE = ClientSingleton.getClassSingleton().getPackageName()+".isConferenceMode";
    public static String IS_TRANSFER_MODE = ClientSingleton.getClassSingleton().getPackageName()+".isTransferMode";
    public static String IS_VIDEO_MODE = ClientSingleton.getClassSingleton().getPackageName()+".isVideoMode";
    
    public static String LINE_INFO = ClientSingleton.getClassSingleton().getPackageName()+".LineInfo";
    public static String IMAGE_LOAD = ClientSingleton.getClassSingleton().getPackageName()+".contactImadeLoad";

    public static String LIVE_TV_CONNECTED = ClientSingleton.getClassSingleton().getPackageName()+".liveTVConnected";
    public static String LIVE_TV_DISCONNECTED = ClientSingleton.getClassSingleton().getPackageName()+".liveTVDisconnected";

    /**
     * From BIG_SIZE down to WIFI_IS_OFF the fields are final, so they cannot be reassigned after
     * static initialization, unlike the non-final strings declared above them.
     */
    public static final String BIG_SIZE = ClientSingleton.getClassSingleton().getPackageName()+".setBigSize";
    
    public static final String ADD_CONTACT_LAYOUT = ClientSingleton.getClassSingleton().getPackageName()+".addContactLayout";
    public static final String REMOVE_CONTACT_LAYOUT = ClientSingleton.getClassSingleton().getPackageName()+".removeContactLayout";
    public static final String RELOAD_CALL_LAYOUT = ClientSingleton.getClassSingleton().getPackageName()+".reloadCallLayout";
    public static final String ADD_CALL_LAYOUT = ClientSingleton.getClassSingleton().getPackageName()+".addCallLayout";

    public static final String ADD_CODE_LAYOUT = ClientSingleton.getClassSingleton().getPackageName()+".addCodeLayout";
    public static final String UPDATE_CODE_LAYOUT = ClientSingleton.getClassSingleton().getPackageName()+".updateCodeLayout";
    public static final String REMOVE_CODE_LAYOUT = ClientSingleton.getClassSingleton().getPackageName()+".removeCodeLayout";

    public static final String CHAT_GO_TO_BOTTOM_LIST = ClientSingleton.getClassSingleton().getPackageName()+".goToBottomList";

    /**
     * Dropped, answered and incoming calls each have their own string; all three share the package
     * prefix and differ only in their suffix.
     */
    public static final String CALL_DROPPED = ClientSingleton.getClassSingleton().getPackageName()+".callDropped";
    public static final String CALL_ANSWERED = ClientSingleton.getClassSingleton().getPackageName()+".callAnswered";
    public static final String CALL_INCOMING = ClientSingleton.getClassSingleton().getPackageName()+".callIncoming";

    public static final String SEND_REGISTRATION_CODE = ClientSingleton.getClassSingleton().getPackageName()+".sendRegistrationLayout";
    /** чтобы запустить видеотрансмиттер */
    public static final String START_VIDEOTRANSMIT = ClientSingleton.getClassSingleton().getPackageName()+".startVideoChanelTransmit";
    /**
     * Pairs with START_VIDEOTRANSMIT above; the two values differ only in the start or stop word
     * of the suffix.
     */
    public static final String STOP_VIDEOTRANSMIT = ClientSingleton.getClassSingleton().getPackageName()+".stopVideoChanelTransmit";
    public static final String SET_LOCATION = ClientSingleton.getClassSingleton().getPackageName()+".setLocation";

    /** провайдер геопозиции включен/выключен */
    public static final String LOCATION_PROVIDER = ClientSingleton.getClassSingleton().getPackageName()+".locationProviderEnable";
    public static final String FIND_CONTACT_BY = ClientSingleton.getClassSingleton().getPackageName()+".findContactBy";
    public static final String REFRESH_ALL = ClientSingleton.getClassSingleton().getPackageName()+".refreshAll";
    public static final String HIDE_KEYBOARD = ClientSingleton.getClassSingleton().getPackageName()+".hideKeyboard";

    /** сообщения о состоянии вифи */
    public static final String WIFI_IS_ON = ClientSingleton.getClassSingleton().getPackageName()+".wifiIsOn";
    /**
     * Counterpart of WIFI_IS_ON; only one suffix word differs, so the two must stay distinct
     * whenever either is edited.
     */
    public static final String WIFI_IS_OFF = ClientSingleton.getClassSingleton().getPackageName()+".wifiIsOff";


/*
 * строки для запросов >>>>>>>>>>>>>>>>>>
 *
 */

    /* запрос геопозиции */
    public static String GEO_REQUEST = ClientSingleton.getClassSingleton().getPackageName()+"#yourgeo";
    /* геолокация выключена */
    public static String GEO_DISABLE = ClientSingleton.getClassSingleton().getPackageName()+"#geodisabled";
    /* запрос фото с фронтальной камеры */
    public static String CAM1_PHOTO_REQUEST = ClientSingleton.getClassSingleton().getPackageName()+"#yourphoto$front";
    /* запрос фото с задней камеры */
    public static String CAM2_PHOTO_REQUEST = ClientSingleton.getClassSingleton().getPackageName()+"#yourphoto$back";
    /* запрос геолокации */
    public static String GET_LOCATION_REQUEST = ClientSingleton.getClassSingleton().getPackageName()+"#yourgeolocation";


/*
 * строки для запросов <<<<<<<<<<<<<<<
 *
 */

    /** для оповещения контактов об их принятии
     */
    public static String PHONE_CONTACT_ACCEPTED = ClientSingleton.getClassSingleton().getPackageName()+".phoneContactAccepted";

    public static String ADDRESS_LOCATOR = ClientSingleton.getClassSingleton().getPackageName()+".addressLocatior";



    /** сообщения для рингтона
     */
    public static String START_RINGTONE = ClientSingleton.getClassSingleton().getPackageName()+".startRingTone";
    /**
     * START_RINGTONE, STOP_RINGTONE and ERROR_RINGTONE form one group; like the other prefixed
     * strings, they are fixed once Constants is initialized.
     */
    public static String STOP_RINGTONE = ClientSingleton.getClassSingleton().getPackageName()+".stopRingTone";
    public static String ERROR_RINGTONE = ClientSingleton.getClassSingleton().getPackageName()+".errorRingTone";

    /** сообщение об экспорте контактов
     */
    public static String CONTACTS_EXPORTED = ClientSingleton.getClassSingleton().getPackageName()+".contactsWasExported";

    /**
     * сообщение о смене оформления
     */
    public static String IS_DARK_THEME = ClientSingleton.getClassSingleton().getPackageName()+"is.dark.ThemeMode";


    /**
     * переключить вкладку на контакты
     */
    public static String SWITCH_TO_CONTACTS = "switchToContacts";

    /**
     * переключить вкладку на сессии
     */
    public static String SWITCH_TO_SESSIONS = "switchToSessions";



    /**
     Переменные для загрузки и выгрузки файлов
     */
    public static final String LOADING_PROGRESS_MESSAGE = ClientSingleton.getClassSingleton().getPackageName()+".loadingProgressMessage";
    /**
     * File and avatar loading use parallel strings, ADD_*_TO_LOAD and ADD_*_NEXT, one each for
     * files and for avatars, giving four distinct values besides the progress message above.
     */
    public static final String ADD_FILE_TO_LOAD = ClientSingleton.getClassSingleton().getPackageName()+".addFileToLoad";
    public static final String ADD_AVATAR_TO_LOAD = ClientSingleton.getClassSingleton().getPackageName()+".addAvatarToLoad";

    public static final String ADD_FILE_NEXT = ClientSingleton.getClassSingleton().getPackageName()+".addFileToNextLoad";
    public static final String ADD_AVATAR_NEXT = ClientSingleton.getClassSingleton().getPackageName()+".addAvatarToNextLoad";
}
