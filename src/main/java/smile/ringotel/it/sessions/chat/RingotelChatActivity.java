/*
 * Shows and drives the chat of one session. onCreate resolves the session, builds the views,
 * attaches or reuses the message list fragment and registers a receiver whose events are passed to
 * that fragment once init has supplied the list adapter; until then most list work is skipped by
 * chatListViewAdapter null checks. User input arrives through onClick, the text watchers and the
 * fragment's OnChatItemClickListener calls, and leads to sends, selection actions, search,
 * filters, recorder panels and pickers whose answers come back in onActivityResult. The static
 * filter, unread and selection fields are shared with other classes, so onCreate and onDestroy
 * both reset them. Calls are not made here: makeAction returns the call action as the activity
 * result and finishes.
 */
package smile.ringotel.it.sessions.chat;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import smile.android.api.activity.PermissionRequestCallback;
import smile.android.api.client.ClientUtils;
import smile.android.api.client.Constants;
import smile.android.api.client.IntentConstants;
import smile.android.api.client.SendRequest;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.audiomessage.AudioPlayer;
import smile.android.api.util.diffutils.parserutils.JsonMessageParser;
import smile.android.api.util.files.FileLocation;
import smile.android.api.util.files.FileUtils;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.android.api.util.threadpool.avatarimages.AvatarImageView;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.BaseActivity;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.groupsessions.editgroup.PRGroupSessionInfoActivity;
import smile.ringotel.it.sessions.chat.audiomessage.AudioMessageLayout;
import smile.ringotel.it.sessions.chat.audiomessage.Audiomessage;
import smile.ringotel.it.sessions.chat.chatfragment.ChatListViewAdapterR;
import smile.ringotel.it.sessions.chat.chatfragment.ChatMessagesPaneFragmentR;
import smile.ringotel.it.sessions.chat.chatfragment.OnChatItemClickListener;
import smile.ringotel.it.sessions.chat.chatfragment.holders.ViewHolder;
import smile.ringotel.it.sessions.chat.chatmenu.Chatmenu;
import smile.ringotel.it.sessions.chat.mention.MentionPopup;
import smile.ringotel.it.sessions.sendtosession.SendToSessionActivity;

/**
 * The chat screen of one session. The session comes from the "sessionId" extra or, without it,
 * from ClientSingleton.getObjectParsel() (a new session without an id). It hosts the message list
 * (ChatMessagesPaneFragmentR), the message input with its attachment menu, mentions and voice
 * recorders, the search and filter of the list and the bar of actions on selected messages. Calls
 * are placed by MainActivity: the screen finishes with the call action as its result.
 */
public class RingotelChatActivity extends BaseActivity implements OnChatItemClickListener, FileTransferListener,
        PermissionRequestCallback, View.OnClickListener {

    /**
     * These values are also the item ids and the order of the filter PopupMenu, so the menu lists
     * them in this order. A chosen id is stored in CURRENT_FILTER as it is. FILTER_ALL must stay
     * the one value that clears the filter label.
     */
    public static final int FILTER_ALL = 0;
    public static final int FILTER_CALLS = 1;
    public static final int FILTER_FILES = 2;
    public static final int FILTER_STAR = 3;
    public static final int FILTER_LINKS = 4;

    /**
     * The filter of the message list; read by ChatListViewAdapterR when it refreshes.
     */
    public static int CURRENT_FILTER = FILTER_ALL;
    /**
     * The unread messages when the chat opened; the first refresh scrolls to the first of them and
     * clears it.
     */
    public static int unReadedMessages = 0;
    /**
     * While true, a tap on a message selects it instead of opening it.
     */
    public static boolean isMessageSelectedMenuMode = false;

    /** displayView: the bar of actions on the selected messages. */
    public static final int VIEW_SELECTED = 0;
    /** displayView: the search bar. */
    public static final int VIEW_SEARCH = 1;
    /** displayView: the title bar and the message input (the usual screen). */
    public static final int VIEW_SEND = 2;

    /**
     * Request codes that onActivityResult uses to tell the results apart, so they must stay
     * distinct from each other.
     */
    private static final int FILE_SELECT_CODE = 45101;
    private static final int IMAGE_SELECT_CODE = 45102;
    private static final int CAMERA_CODE = 45103;
    private static final int MENU_DIALOG_CODE = 45104;
    /**
     * With this tag onCreate finds a fragment restored after recreation and does not add a second
     * one.
     */
    private static final String FRAGMENT_TAG = "chatMessages";
    /**
     * Milliseconds. While the input is not empty, a typing indication is sent at most once in this
     * interval. Keystrokes at T, T+2000 and T+6000 send at T and at T+6000 only.
     */
    private static final long TYPING_INTERVAL = 5000;

    /**
     * Never null after onCreate, because onCreate finishes at once without a session. Many methods
     * use it without a check.
     */
    private SessionInfo sessionInfo;
    private ChatMessagesPaneFragmentR fragment;
    /**
     * Null until the fragment calls init. Broadcast handling, search, filters and transfer
     * repaints skip their list work while it is null.
     */
    private ChatListViewAdapterR chatListViewAdapter;
    /**
     * Bound to the current adapter. init replaces it, and stops the old one, whenever the adapter
     * changes.
     */
    private AudioPlayer audioPlayer;
    private Chatmenu chatmenu;
    /**
     * Only one of the two recorder panels is set after an open call, because each open goes
     * through clearAudioMessage first.
     */
    private Audiomessage audiomessage;
    private AudioMessageLayout audioMessageLayout;
    private MentionPopup mentionPopup;
    private ProgressDialog waitDialog;
    private BroadcastReceiver chatBroadcastReceiver;

    /**
     * Kept in the order the messages were selected. Copying, forwarding and deleting use this
     * order.
     */
    private final List<ViewHolder> selectedHolders = new ArrayList<>();
    /**
     * Ids of location messages whose address was already asked for. Set.add returns false for a
     * duplicate, so each id is looked up at most once while this activity lives, even when the
     * lookup fails.
     */
    private final Set<String> locationRequests = new HashSet<>();
    /**
     * The message the next sent text answers. Null means a plain message.
     */
    private MessageInfo replyTo;
    /**
     * The file the camera writes into. It is saved in the instance state, so a result that arrives
     * after recreation still finds it.
     */
    private File photoFile;
    /**
     * Id of the file whose loading was started by a tap. When that file loads, transferEnded opens
     * it.
     */
    private String pendingOpenFileId;
    /**
     * Starts at 0, so the first non-empty text always sends a typing indication.
     */
    private long lastTypingSent;

    private ViewGroup mainScreen;
    private ViewGroup llTitleBar;
    private ViewGroup llSearchBar;
    private ViewGroup llSelectedBar;
    private ViewGroup llInput;
    private ViewGroup llReply;
    private ViewGroup llAudiomessage;
    private TextView tvTitle;
    private TextView tvState;
    private TextView tvFilter;
    private TextView tvSelectedCount;
    private TextView tvReplyText;
    private EditText etMessage;
    private EditText etSearch;
    private AvatarImageView ivChatAvatar;
    private MyImageView ibSend;
    private MyImageView ibAudioMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The photo path is restored before anything else, so a camera result delivered to a
        // recreated activity can still be matched to its file.
        String savedPhoto = savedInstanceState != null ? savedInstanceState.getString("photoFile") : null;
        if (savedPhoto != null) {
            photoFile = new File(savedPhoto);
        }
        sessionInfo = loadSessionInfo();
        // Without a session nothing below could work, so the activity ends before it inflates any
        // layout.
        if (sessionInfo == null) {
            // The session is gone (removed, or the app restarted without it).
            finish();
            return;
        }
        setContentView(R.layout.chat_session_activity);
        // Resize mode shrinks the layout when the keyboard opens, which keeps the input row
        // visible above it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // A failure to colour the status bar is only logged. The chat still opens.
        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, MainActivity.statusBarColor));
        } catch (Exception e) {
            MobileApplication.errorToLog(e);
        }

        // The static fields outlive any one instance, so a new chat starts unfiltered, with no
        // selection, and with the unread count of its own session.
        CURRENT_FILTER = FILTER_ALL;
        isMessageSelectedMenuMode = false;
        unReadedMessages = sessionInfo.getNewMessagesCount();
        setPermissionRequestCallback(this);

        // The views must exist before Chatmenu, MentionPopup, showTitle and displayView run,
        // because those use them.
        initViews();

        chatmenu = new Chatmenu(this);
        mentionPopup = new MentionPopup(this);

        FragmentManager fm = getSupportFragmentManager();
        fragment = (ChatMessagesPaneFragmentR) fm.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = ChatMessagesPaneFragmentR.newInstance(sessionInfo);
            // commitNow runs the add at once, not later, so the fragment is attached before
            // onCreate goes on.
            fm.beginTransaction().add(R.id.flChatMessages, fragment, FRAGMENT_TAG).commitNow();
        } else {
            // A restored fragment holds a copy of the session; it gets the live one.
            fragment.setSessionInfo(sessionInfo);
        }

        showTitle();
        displayView(VIEW_SEND);
        // The receiver is registered last, once the fragment and the views exist for the events it
        // passes on.
        registerChatReceiver();
    }

    private SessionInfo loadSessionInfo() {
        // The sessionId extra wins. The shared object parcel is read only when the extra is
        // missing, and a parcel that is not a SessionInfo yields null, which makes onCreate
        // finish.
        String sessionId = getIntent().getStringExtra("sessionId");
        if (sessionId != null) {
            return ClientSingleton.getClassSingleton().getExistSession(sessionId);
        }
        Object parsel = ClientSingleton.getClassSingleton().getObjectParsel();
        return parsel instanceof SessionInfo ? (SessionInfo) parsel : null;
    }

    private void initViews() {
        mainScreen = findViewById(R.id.mainScreen);
        llTitleBar = findViewById(R.id.llTitleBar);
        llSearchBar = findViewById(R.id.llSearchBar);
        llSelectedBar = findViewById(R.id.llSelectedBar);
        llInput = findViewById(R.id.llInput);
        llReply = findViewById(R.id.llReply);
        llAudiomessage = findViewById(R.id.llAudiomessage);
        tvTitle = findViewById(R.id.tvChatTitle);
        tvState = findViewById(R.id.tvChatState);
        tvFilter = findViewById(R.id.tvChatFilter);
        tvSelectedCount = findViewById(R.id.tvSelectedCount);
        tvReplyText = findViewById(R.id.tvReplyText);
        etMessage = findViewById(R.id.etMessage);
        etSearch = findViewById(R.id.etChatSearch);
        ivChatAvatar = findViewById(R.id.ivChatAvatar);
        ibSend = findViewById(R.id.ibSend);
        ibAudioMessage = findViewById(R.id.ibAudioMessage);

        // setIcon casts each view to MyImageView, so every id listed here must be a MyImageView in
        // the layout.
        setIcon(R.id.ivChatBack, R.raw.nav_back_night);
        setIcon(R.id.ivAudioCall, R.raw.nav_audiocall);
        setIcon(R.id.ivVideoCall, R.raw.profile_video_call);
        setIcon(R.id.ivChatSearch, R.raw.toolpad_search);
        setIcon(R.id.ivAddPeople, R.raw.add_user_white);
        setIcon(R.id.ivChatFilter, R.raw.filter_files_dark);
        setIcon(R.id.ivSearchClose, R.raw.chat_close);
        setIcon(R.id.ivSelectedClose, R.raw.chat_close);
        setIcon(R.id.ivSelectedCopy, !ClientSingleton.IS_DARK_THEME ? R.raw.file : R.raw.file_night);
        setIcon(R.id.ivSelectedStar, R.raw.mess_menu_star);
        setIcon(R.id.ivSelectedReply, R.raw.dark_reply);
        setIcon(R.id.ivSelectedForward, R.raw.dark_forward);
        setIcon(R.id.ivSelectedDelete, !ClientSingleton.IS_DARK_THEME ? R.raw.delete : R.raw.delete_night);
        setIcon(R.id.ivReplyClose, R.raw.chat_close);
        setIcon(R.id.ibChatMenu, R.raw.ic_plus_white);
        setIcon(R.id.ibSend, R.raw.chat_send);
        setIcon(R.id.ibAudioMessage, R.raw.ic_microphon);

        // Calls are offered only when the session allows them and its status is not negative. The
        // video button needs this and video permission for the session as well.
        boolean canCall = sessionInfo.canMakeCall() && sessionInfo.getStatus() >= 0;
        findViewById(R.id.ivAudioCall).setVisibility(canCall ? View.VISIBLE : View.GONE);
        findViewById(R.id.ivAddPeople).setVisibility(sessionInfo.isGroup() ? View.VISIBLE : View.GONE);
        findViewById(R.id.ivVideoCall).setVisibility(canCall && sessionInfo.canMakeVideoCall() ? View.VISIBLE : View.GONE);
        // displayView applies the same canChat rule again whenever it returns to the usual screen.
        llInput.setVisibility(sessionInfo.canChat() ? View.VISIBLE : View.GONE);
        llReply.setVisibility(View.GONE);
        tvFilter.setVisibility(View.GONE);

        // A long press opens the recorder that records at once, and a plain tap opens the other
        // panel in onClick. Returning true consumes the long press, so the click does not fire as
        // well.
        ibAudioMessage.setOnLongClickListener(v -> {
            if (checkAudioRecordPermission(Boolean.TRUE)) {
                openHoldRecorder();
            }
            return true;
        });

        etMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text of only whitespace counts as empty, so the microphone stays in place of the
                // send button.
                boolean empty = s.toString().trim().isEmpty();
                ibSend.setVisibility(empty ? View.GONE : View.VISIBLE);
                ibAudioMessage.setVisibility(empty ? View.VISIBLE : View.GONE);
                // No typing indication is sent for a session that has no id yet.
                if (!empty && sessionInfo.getSessionId() != null
                        && System.currentTimeMillis() - lastTypingSent > TYPING_INTERVAL) {
                    lastTypingSent = System.currentTimeMillis();
                    SendRequest.sendTypingIndication(RingotelChatActivity.this, sessionInfo, true);
                }
                // Runs on every change, so the mention popup follows the word at the cursor.
                collectMention();
            }
        });
        // The input starts empty, so only the microphone shows at first.
        ibSend.setVisibility(View.GONE);

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Changes are ignored while the search bar is hidden. closeSearch clears the text
                // while the bar is still visible, so that clear first reloads with false here, and
                // closeSearch then reloads again with true.
                if (chatListViewAdapter == null || llSearchBar.getVisibility() != View.VISIBLE) {
                    return;
                }
                // An emptied field brings back the whole list. Any other text is passed to
                // findItems as the search mask.
                if (s.length() == 0) {
                    chatListViewAdapter.reloadItems(false);
                } else {
                    chatListViewAdapter.findItems(s.toString());
                }
            }
        });

        // Every id here goes to onClick. findViewById returns null for an id missing from the
        // layout, and setOnClickListener on it would throw.
        int[] clickable = {R.id.ivChatBack, R.id.ivAudioCall, R.id.ivVideoCall, R.id.ivChatSearch, R.id.ivChatFilter,
                R.id.tvChatFilter, R.id.ivChatAvatar, R.id.llChatTitle, R.id.ivSearchClose, R.id.ivSelectedClose,
                R.id.ivSelectedCopy, R.id.ivSelectedStar, R.id.ivSelectedReply, R.id.ivSelectedForward, R.id.ivSelectedDelete,
                R.id.ivReplyClose, R.id.ibChatMenu, R.id.ibSend, R.id.ibAudioMessage, R.id.ivAddPeople};
        for (int id : clickable) {
            findViewById(id).setOnClickListener(this);
        }
    }

    private void setIcon(int viewId, int rawId) {
        MobileApplication.setSvgToView((MyImageView) findViewById(viewId), rawId);
    }

    private void registerChatReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(IntentConstants.MESSAGE_RECEIVED);
        filter.addAction(IntentConstants.CALL_MESSAGE_RECEIVED);
        filter.addAction(IntentConstants.UPDATED_MESSAGE);
        filter.addAction(IntentConstants.REMOVED_MESSAGE);
        filter.addAction(IntentConstants.MESSAGES_LOADED);
        filter.addAction(IntentConstants.FILE_TRANSFER_STARTED);
        filter.addAction(IntentConstants.FILE_TRANSFER_ENDED);
        filter.addAction(IntentConstants.CONTACT_STATE_CHANGED);
        filter.addAction(IntentConstants.SESSION_UPDATED);
        filter.addAction(IntentConstants.SESSION_REMOVED);
        filter.addAction(IntentConstants.LOAD_LOCATION_IMAGE);
        filter.addAction(Constants.FILE_LOADED);
        filter.addAction(Constants.REMOVE_HIDEN_MESSAGE);
        filter.addAction(Constants.REPAINT_CHAT_MESSAGE);
        filter.addAction(Constants.ALERT_MESSAGE);
        chatBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onChatBroadcast(intent);
            }
        };
        // RECEIVER_NOT_EXPORTED lets only this app's own broadcasts reach the receiver.
        ContextCompat.registerReceiver(this, chatBroadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void onChatBroadcast(Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        String sessionId = intent.getStringExtra("sessionId");
        // A broadcast without a sessionId extra counts as being for this chat. An extra naming
        // another session makes it not ours.
        boolean ours = sessionId == null || sessionId.equals(sessionInfo.getSessionId());
        if (Constants.ALERT_MESSAGE.equals(action)) {
            String message = intent.getStringExtra("alertMessage");
            if (message != null && !message.isEmpty()) {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else if (IntentConstants.SESSION_REMOVED.equals(action)) {
            // Only a removal that names this session closes the screen. A removal without an id
            // does not.
            if (sessionId != null && ours) {
                finish();
            }
        } else if (IntentConstants.SESSION_UPDATED.equals(action)) {
            if (ours) {
                showTitle();
            }
        } else if (IntentConstants.LOAD_LOCATION_IMAGE.equals(action)) {
            if (fragment != null && chatListViewAdapter != null && intent.hasExtra("messageId")) {
                fragment.setLocation(intent.getStringExtra("messageId"));
            }
        } else {
            // A contact's state change refreshes the title whichever session it names. The event
            // then still goes on to the fragment.
            if (IntentConstants.CONTACT_STATE_CHANGED.equals(action)) {
                showTitle();
            }
            // A session created here gets its id from the server; until then it gets no events.
            if (fragment != null && chatListViewAdapter != null && sessionInfo.getSessionId() != null) {
                fragment.action(action, intent);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The notification receiver is told which session is in front before the null check.
        smile.android.api.notification.RingotelNotificationReceiver.currentSessionInfo = sessionInfo;
        if (sessionInfo == null) {
            return;
        }
        // Everything shown here counts as read.
        if (sessionInfo.getSessionId() != null && ClientSingleton.getClassSingleton().getClientConnector() != null) {
            try {
                SendRequest.sendDeliveryReport(this, sessionInfo);
            } catch (Exception e) {
                MobileApplication.errorToLog(e);
            }
        }
        showTitle();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a pending camera file needs to survive recreation. Everything else is rebuilt in
        // onCreate.
        if (photoFile != null) {
            outState.putString("photoFile", photoFile.getAbsolutePath());
        }
    }

    @Override
    public void onDestroy() {
        // The IllegalArgumentException from unregisterReceiver is expected when the receiver is
        // not registered. Clearing the field keeps a second pass from trying again.
        if (chatBroadcastReceiver != null) {
            try {
                unregisterReceiver(chatBroadcastReceiver);
            } catch (IllegalArgumentException e) {
                // was not registered
            }
            chatBroadcastReceiver = null;
        }
        if (audioPlayer != null) {
            audioPlayer.onExit();
        }
        // fragment.onExit is called only after init has run.
        if (fragment != null && chatListViewAdapter != null) {
            fragment.onExit();
        }
        if (audiomessage != null) {
            audiomessage.closeRecordMessage();
        }
        if (audioMessageLayout != null) {
            audioMessageLayout.onExit();
        }
        if (mentionPopup != null) {
            mentionPopup.dismiss();
        }
        closeWaitDialog();
        // Cleared so that no other screen and no next chat sees this chat's selection mode or
        // filter.
        isMessageSelectedMenuMode = false;
        CURRENT_FILTER = FILTER_ALL;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Each press closes only the topmost layer: the attachment menu, then the recorder panel,
        // then the selection, then the search. The chat itself closes with RESULT_OK only when
        // none of these is open.
        if (chatmenu != null && chatmenu.isChatmenuShown()) {
            chatmenu.chatmenuDown();
        } else if (audiomessage != null && audiomessage.isAudiomessageShown()) {
            audiomessage.closeRecordMessage();
            audiomessage.onExit();
            audiomessage = null;
        } else if (isMessageSelectedMenuMode) {
            clearSelection();
        } else if (isSearchLayoutVisibility()) {
            closeSearch();
        } else {
            setResult(RESULT_OK);
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.ivChatBack) {
            onBackPressed();
        } else if (id == R.id.ivAudioCall) {
            // The permission check is made for the first party. A session with no parties starts
            // no call.
            if (!sessionInfo.getParties().isEmpty() && checkOutAudioRecordPermission(sessionInfo.getParties().get(0))) {
                makeAction(MainActivity.ACTION_MAKE_AUDIO_CALL);
            }
        } else if (id == R.id.ivVideoCall) {
            if (!sessionInfo.getParties().isEmpty() && checkVideoPermission(sessionInfo.getParties().get(0))) {
                makeAction(MainActivity.ACTION_MAKE_VIDEO_CALL);
            }
        } else if (id == R.id.ivChatSearch) {
            displayView(VIEW_SEARCH);
        } else if (id == R.id.ivChatFilter || id == R.id.tvChatFilter) {
            showFilterMenu(view);
        } else if (id == R.id.ivChatAvatar || id == R.id.llChatTitle) {
            // In a private chat this opens the first party's profile. In a group it opens the
            // group's info screen for this session id.
            if (!sessionInfo.isGroup() && !sessionInfo.getParties().isEmpty()) {
                onAvatarImagePress(sessionInfo.getParties().get(0));
            } else if (sessionInfo.isGroup()) {
                startActivity(new Intent(this, PRGroupSessionInfoActivity.class).putExtra("sessionId", sessionInfo.getSessionId()));
            }
        } else if (id == R.id.ivSearchClose) {
            closeSearch();
        } else if (id == R.id.ivSelectedClose) {
            clearSelection();
        } else if (id == R.id.ivSelectedCopy) {
            copySelected();
        } else if (id == R.id.ivSelectedStar) {
            // The loop runs over a copy, so any change to selectedHolders made from a holder call
            // cannot break it.
            for (ViewHolder holder : new ArrayList<>(selectedHolders)) {
                holder.makeStarMessage();
            }
            clearSelection();
        } else if (id == R.id.ivSelectedReply) {
            // A reply needs exactly one selected message. The selection ends either way.
            if (selectedHolders.size() == 1) {
                setReplyTo(selectedHolders.get(0).mItem);
            }
            clearSelection();
        } else if (id == R.id.ivSelectedDelete) {
            deleteSelected();
        } else if (id == R.id.ivSelectedForward) {
            // SendToSessionActivity takes the messages to forward from the object parcel
            ClientSingleton.getClassSingleton().setObjectParsel(selectedMessages());
            startActivity(new Intent(this, SendToSessionActivity.class).putExtra("sessionId", sessionInfo.getSessionId()));
            clearSelection();
        } else if (id == R.id.ivAddPeople) {
            // the same picker in its add-people mode: the checked contacts join this chat
            startActivity(new Intent(this, SendToSessionActivity.class).putExtra("sessionId", sessionInfo.getSessionId()).putExtra("addPeople", true));
        } else if (id == R.id.ivReplyClose) {
            setReplyTo(null);
        } else if (id == R.id.ibChatMenu) {
            // The same button opens and closes the attachment menu.
            chatmenu.chatmenuUpDown();
        } else if (id == R.id.ibSend) {
            sendText();
        } else if (id == R.id.ibAudioMessage) {
            if (checkAudioRecordPermission(Boolean.FALSE)) {
                openMessageRecorder();
            }
        }
    }

    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    /**
     * Called by the fragment when its list adapter is ready (and on every resume).
     */
    public void init(ChatListViewAdapterR adapter) {
        // On a resume with the same adapter nothing changes. A new adapter stops the old player
        // and gets a new AudioPlayer bound to it.
        if (chatListViewAdapter != adapter) {
            if (audioPlayer != null) {
                audioPlayer.onExit();
            }
            chatListViewAdapter = adapter;
            audioPlayer = new AudioPlayer(adapter);
        }
    }

    /**
     * The presence state of the other party of a private chat, shown under the title.
     */
    public void setState(int state) {
        // tvState is null when this is called before initViews, and then nothing is shown.
        if (tvState == null) {
            return;
        }
        // Posted to the UI thread, so it may be called from any thread.
        runOnUiThread(() -> {
            // A negative state hides the line. Any other state shows its resource text.
            tvState.setText(state < 0 ? "" : MobileApplication.getResourceStateString(state));
            tvState.setVisibility(state < 0 ? View.GONE : View.VISIBLE);
        });
    }

    /**
     * The session's name and, under it, "typing", the party's state or the number of members.
     */
    public void showTitle() {
        if (tvTitle == null) {
            return;
        }
        // The title is the session's toString. The avatar shows the first party of a private chat,
        // or the session itself for a group or a chat without parties.
        tvTitle.setText(sessionInfo.toString());
        if (!sessionInfo.isGroup() && !sessionInfo.getParties().isEmpty()) {
            ivChatAvatar.setObjectInfo(sessionInfo.getParties().get(0));
        } else {
            ivChatAvatar.setObjectInfo(sessionInfo);
        }
        // Typing takes priority over the member count and over the party's state.
        if (isTyping()) {
            tvState.setText(R.string.chat_message_typing);
            tvState.setVisibility(View.VISIBLE);
        } else if (sessionInfo.isGroup()) {
            // The count shown is one more than the size of the parties list.
            tvState.setText(getString(R.string.chat_members, sessionInfo.getParties().size() + 1));
            tvState.setVisibility(View.VISIBLE);
        } else {
            setState(sessionInfo.getPartyState());
        }
    }

    /**
     * True when the message list holds a message of the typing type that is not outgoing. A list
     * changed by another thread during the loop is treated as not typing.
     */
    private boolean isTyping() {
        try {
            for (MessageInfo messageInfo : sessionInfo.getMessages()) {
                if (messageInfo.getType() == MessageInfo.MESSAGE_TYPE_TYPING
                        && messageInfo.getStatus() != MessageInfo.MESSAGE_OUTGOING) {
                    return true;
                }
            }
        } catch (Exception e) {
            // the list changed meanwhile
        }
        return false;
    }

    /**
     * Shows one of the three bars: VIEW_SELECTED, VIEW_SEARCH or VIEW_SEND (title and input).
     */
    public void displayView(int view) {
        // Exactly one of the three bars is visible after this call. An unknown value hides all
        // three.
        llSelectedBar.setVisibility(view == VIEW_SELECTED ? View.VISIBLE : View.GONE);
        llSearchBar.setVisibility(view == VIEW_SEARCH ? View.VISIBLE : View.GONE);
        llTitleBar.setVisibility(view == VIEW_SEND ? View.VISIBLE : View.GONE);
        // Focus moves into the search field only for the search bar, and is taken from it
        // otherwise.
        if (view == VIEW_SEARCH) {
            etSearch.requestFocus();
        } else {
            etSearch.clearFocus();
        }
        // The input row is set again only for VIEW_SEND. The other two views leave it as it was.
        if (view == VIEW_SEND) {
            llInput.setVisibility(sessionInfo.canChat() ? View.VISIBLE : View.GONE);
        }
    }

    public String getSearchMask() {
        // Returns an empty mask while the search bar is hidden, so text left in the hidden field
        // cannot filter the list.
        if (etSearch == null || !isSearchLayoutVisibility()) {
            return "";
        }
        return etSearch.getText().toString();
    }

    public boolean isSearchLayoutVisibility() {
        return llSearchBar != null && llSearchBar.getVisibility() == View.VISIBLE;
    }

    private void closeSearch() {
        // The text is cleared before the bar is hidden, which makes the watcher reload the list
        // once here.
        etSearch.setText("");
        setKeyBoardDown();
        displayView(VIEW_SEND);
        if (chatListViewAdapter != null) {
            chatListViewAdapter.reloadItems(true);
        }
    }

    /**
     * Back to the whole list, without a filter.
     */
    public void resetFilter() {
        // Only the filter and its label change. The caller reloads the list.
        CURRENT_FILTER = FILTER_ALL;
        if (tvFilter != null) {
            tvFilter.setText("");
            tvFilter.setVisibility(View.GONE);
        }
    }

    private void showFilterMenu(View anchor) {
        PopupMenu menu = new PopupMenu(this, anchor);
        // Item id and order are the filter constant itself, so the click handler can store
        // item.getItemId() directly.
        menu.getMenu().add(Menu.NONE, FILTER_ALL, FILTER_ALL, R.string.chat_filter_all);
        menu.getMenu().add(Menu.NONE, FILTER_CALLS, FILTER_CALLS, R.string.chat_filter_calls);
        menu.getMenu().add(Menu.NONE, FILTER_FILES, FILTER_FILES, R.string.chat_filter_files);
        menu.getMenu().add(Menu.NONE, FILTER_STAR, FILTER_STAR, R.string.chat_filter_star);
        menu.getMenu().add(Menu.NONE, FILTER_LINKS, FILTER_LINKS, R.string.chat_filter_links);
        menu.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == FILTER_ALL) {
                resetFilter();
            } else {
                CURRENT_FILTER = item.getItemId();
                tvFilter.setText(item.getTitle());
                tvFilter.setVisibility(View.VISIBLE);
            }
            // The list is reloaded after any choice, the same one included.
            if (chatListViewAdapter != null) {
                chatListViewAdapter.reloadItems(true);
            }
            return true;
        });
        menu.show();
    }

    // selected messages

    /**
     * A long press: starts the selection (when it has not started) with this message.
     */
    public void addToSelectedHolders(ViewHolder viewHolder) {
        // Only the first long press switches the mode, hides the keyboard and shows the selected
        // bar. Later ones only toggle their message.
        if (!isMessageSelectedMenuMode) {
            isMessageSelectedMenuMode = true;
            setKeyBoardDown();
            displayView(VIEW_SELECTED);
        }
        holderSelected(viewHolder);
    }

    /**
     * A tap while selecting: the message is selected, or unselected when it was.
     */
    public void holderSelected(ViewHolder viewHolder) {
        // A holder with no message is ignored, so it cannot enter the selection.
        if (viewHolder == null || viewHolder.mItem == null) {
            return;
        }
        ViewHolder found = null;
        // An entry matches by being the same holder or by having the same non-null message id. The
        // second test finds the entry even when the holder object now showing the message is not
        // the one that was stored.
        for (ViewHolder holder : selectedHolders) {
            if (holder == viewHolder || (holder.mItem != null && holder.mItem.getId() != null
                    && holder.mItem.getId().equals(viewHolder.mItem.getId()))) {
                found = holder;
                break;
            }
        }
        if (found != null) {
            selectedHolders.remove(found);
            // Both backgrounds are cleared, the stored holder's and the tapped one's, because
            // after an id match they can be different objects.
            found.setBackground(false);
            viewHolder.setBackground(false);
        } else {
            selectedHolders.add(viewHolder);
            viewHolder.setBackground(true);
        }
        onMessageSelected(selectedHolders.size());
    }

    @Override
    public void onMessageSelected(int multiSelectedMessagesSize) {
        // When the last message is unselected, the selection mode ends and the usual bars come
        // back.
        if (multiSelectedMessagesSize == 0) {
            clearSelection();
            return;
        }
        tvSelectedCount.setText(String.valueOf(multiSelectedMessagesSize));
        // Reply is offered only for a single selected message, and only in a chat that allows
        // sending.
        findViewById(R.id.ivSelectedReply).setVisibility(multiSelectedMessagesSize == 1 && sessionInfo.canChat() ? View.VISIBLE : View.GONE);
    }

    /**
     * Backgrounds are reset before the list is cleared, while the holders are still known.
     */
    private void clearSelection() {
        for (ViewHolder holder : selectedHolders) {
            holder.setBackground(false);
        }
        selectedHolders.clear();
        isMessageSelectedMenuMode = false;
        displayView(VIEW_SEND);
    }

    private void copySelected() {
        // A single selected file is not copied. Its message menu opens instead, and the return
        // skips the copied toast.
        if (selectedHolders.size() == 1 && selectedHolders.get(0).mItem instanceof FileInfo) {
            MessageInfo file = selectedHolders.get(0).mItem;
            clearSelection();
            openMessageMenu(file);
            return;
        } else if (selectedHolders.size() == 1) {
            // A single text message puts its own text on the clipboard through its holder.
            selectedHolders.get(0).setToClip();
        } else if (!selectedHolders.isEmpty()) {
            // Several messages become one line each, in selection order. A from A "hi" and B "ok"
            // gives [A]:"hi" then a newline and [B]:"ok". An unknown sender leaves the brackets
            // empty.
            StringBuilder text = new StringBuilder();
            for (ViewHolder holder : selectedHolders) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                ContactInfo sender = ClientSingleton.getClassSingleton().getOriginator(holder.mItem.getSenderId());
                text.append('[').append(sender != null ? sender.toString() : "").append("]:\"")
                        .append(holder.mItem.getContent()).append('"');
            }
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.app_name), text.toString()));
        }
        Toast.makeText(this, R.string.chat_copied, Toast.LENGTH_SHORT).show();
        clearSelection();
    }

    private List<MessageInfo> selectedMessages() {
        // The messages come in selection order. Forwarding and deleting use this list.
        List<MessageInfo> messages = new ArrayList<>();
        for (ViewHolder holder : selectedHolders) {
            messages.add(holder.mItem);
        }
        return messages;
    }

    private void deleteSelected() {
        // The list is taken when the dialog opens. Pressing No sends nothing and keeps the
        // selection.
        final List<MessageInfo> messages = selectedMessages();
        new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(ClientSingleton.APPLICATION_NAME)
                .setMessage(getString(R.string.chat_delete_messages, messages.size()))
                .setNegativeButton(getString(R.string.no), null)
                .setPositiveButton(getString(R.string.yes), (DialogInterface dialog, int which) -> {
                    SendRequest.deleteMessages(RingotelChatActivity.this, sessionInfo, messages);
                    clearSelection();
                })
                .create().show();
    }

    // the message input

    private void setReplyTo(MessageInfo messageInfo) {
        // Null hides the reply strip and empties it. A message fills it with "sender: content", or
        // only the content when the sender is unknown, and moves focus to the input.
        replyTo = messageInfo;
        if (messageInfo == null) {
            llReply.setVisibility(View.GONE);
            tvReplyText.setText("");
        } else {
            ContactInfo sender = ClientSingleton.getClassSingleton().getOriginator(messageInfo.getSenderId());
            tvReplyText.setText((sender != null ? sender.toString() + ": " : "") + messageInfo.getContent());
            llReply.setVisibility(View.VISIBLE);
            etMessage.requestFocus();
        }
    }

    private void sendText() {
        // The text is trimmed, so a message of only spaces is not sent and the reply target is
        // kept.
        String text = etMessage.getText().toString().trim();
        if (text.isEmpty()) {
            return;
        }
        if (replyTo != null) {
            SendRequest.sendMessage(this, text, sessionInfo, replyTo);
        } else {
            SendRequest.sendMessage(this, text, sessionInfo);
        }
        // Clearing the input fires the text watcher, which swaps the send button back to the
        // microphone.
        etMessage.setText("");
        setReplyTo(null);
        if (mentionPopup != null) {
            mentionPopup.clear();
        }
    }

    /**
     * In a group, a word being typed that starts with "@" lists the matching users.
     */
    private void collectMention() {
        // Mentions work only in group chats.
        if (mentionPopup == null || !sessionInfo.isGroup()) {
            return;
        }
        String namePart = getMentionPart();
        // With no "@" word at the cursor an open popup is cleared. A closed popup stays closed.
        if (namePart == null) {
            if (mentionPopup.isShowing()) {
                mentionPopup.clear();
            }
            return;
        }
        mentionPopup.collectMentions(namePart);
        // showAtLocation needs the input attached to a window. Without a token the popup is not
        // shown on this change, and a failed show is only logged.
        if (!mentionPopup.isShowing() && etMessage.getWindowToken() != null) {
            try {
                mentionPopup.showAtLocation(etMessage, Gravity.BOTTOM | Gravity.START, 0, llInput.getHeight());
            } catch (Exception e) {
                MobileApplication.errorToLog(e);
            }
        }
    }

    /**
     * The text after the "@" that starts the word before the cursor, or null when there is none.
     */
    private String getMentionPart() {
        // For "hi @jo" with the cursor at 6, the last "@" before the cursor is at 3. The character
        // before it is a space, so the result is "jo". In "mail@x" the "@" follows "l", so the
        // result is null.
        int cursor = etMessage.getSelectionStart();
        String text = etMessage.getText().toString();
        if (cursor < 0 || cursor > text.length()) {
            return null;
        }
        // With the cursor at 0 the search starts at index -1 and finds nothing, so the result is
        // null.
        int at = text.lastIndexOf('@', cursor - 1);
        if (at < 0 || (at > 0 && !Character.isWhitespace(text.charAt(at - 1)))) {
            return null;
        }
        String part = text.substring(at + 1, cursor);
        // A space or line break between the "@" and the cursor means that word is finished.
        return part.contains(" ") || part.contains("\n") ? null : part;
    }

    /**
     * Puts the chosen user in place of the "@" word being typed.
     */
    public void setMention(ContactInfo contactInfo) {
        if (contactInfo == null) {
            return;
        }
        int cursor = etMessage.getSelectionStart();
        String text = etMessage.getText().toString();
        // The "@" is looked up the same way as in getMentionPart. For "hi @jo" with the cursor at
        // 6, characters 3 to 6 become "@" plus the contact's name and a space. Without an "@" the
        // mention is inserted at the cursor, or at 0 when the cursor is negative.
        int at = cursor > 0 ? text.lastIndexOf('@', cursor - 1) : -1;
        String mention = "@" + contactInfo.toString() + " ";
        if (at >= 0) {
            etMessage.getText().replace(at, cursor, mention);
        } else {
            etMessage.getText().insert(Math.max(cursor, 0), mention);
        }
        mentionPopup.clear();
    }

    public void setKeyBoardDown() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = getCurrentFocus();
        if (imm != null) {
            // With no focused view the input's window token is used.
            imm.hideSoftInputFromWindow(focus != null ? focus.getWindowToken() : etMessage.getWindowToken(), 0);
        }
    }

    // voice messages

    /**
     * The panel where holding the circle records and the send button sends.
     */
    @Override
    public void openMessageRecorder() {
        // A second tap while this panel is up does nothing.
        if (audiomessage != null && audiomessage.isAudiomessageShown()) {
            return;
        }
        clearAudioMessage();
        audiomessage = new Audiomessage(this);
        // Each panel gets the height of the whole window's root view.
        audiomessage.setScreenHeight(mainScreen.getRootView().getHeight());
        audiomessage.audiomessageUp();
    }

    /**
     * The panel that records at once; a swipe left drops the recording.
     */
    private void openHoldRecorder() {
        // Opening here replaces whatever recorder panel was set before.
        clearAudioMessage();
        audioMessageLayout = new AudioMessageLayout(this);
        audioMessageLayout.setScreenHeight(mainScreen.getRootView().getHeight());
        audioMessageLayout.audiomessageUp();
    }

    /**
     * A recorder panel has closed: its views go.
     */
    public void clearAudioMessage() {
        // Both panel fields are cleared and their container emptied, whichever of the two panels
        // was open.
        audioMessageLayout = null;
        audiomessage = null;
        if (llAudiomessage != null) {
            llAudiomessage.removeAllViews();
        }
    }

    // attachments

    public void showFileChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Several files may be picked at once. onActivityResult sends each of them.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try {
            // The system chooser is shown. When no app can pick, a toast says so.
            startActivityForResult(Intent.createChooser(intent, getString(R.string.chat_file_title)), FILE_SELECT_CODE);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, R.string.chat_no_app, Toast.LENGTH_SHORT).show();
        }
    }

    public void showImageFileChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // The type alone asks for images. The extra MIME types widen it to images and videos where
        // the picker supports them.
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try {
            startActivityForResult(Intent.createChooser(intent, getString(R.string.chat_gallery_title)), IMAGE_SELECT_CODE);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, R.string.chat_no_app, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Takes a photo into the app's cache; onActivityResult sends it.
     */
    public void openBackCamera() {
        // The time in the name keeps each capture in a new file in the cache directory.
        photoFile = new File(getCacheDir(), "photo-" + System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app writes the photo to this URI, and the grant flags let it write there and
        // read it.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, ClientSingleton.getClassSingleton().getUriFromFile(photoFile));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivityForResult(intent, CAMERA_CODE);
        } catch (ActivityNotFoundException ex) {
            // No camera app: the pending file is forgotten so no result can be matched to it.
            photoFile = null;
            Toast.makeText(this, R.string.chat_no_app, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FILE_SELECT_CODE || requestCode == IMAGE_SELECT_CODE) {
            if (resultCode == RESULT_OK && data != null) {
                // With several picked items the URIs come in ClipData. One item may come only as
                // getData.
                if (data.getClipData() != null) {
                    for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                        FileUtils.sendFile(data.getClipData().getItemAt(i).getUri(), sessionInfo);
                    }
                } else if (data.getData() != null) {
                    FileUtils.sendFile(data.getData(), sessionInfo);
                }
            }
        } else if (requestCode == CAMERA_CODE) {
            // The pending file is cleared before any check, so it is handled at most once whatever
            // the result.
            final File taken = photoFile;
            photoFile = null;
            // Only a photo that exists and is not empty is sent. A cancelled capture sends
            // nothing.
            if (resultCode == RESULT_OK && taken != null && taken.exists() && taken.length() > 0) {
                // Rotation and sending run on the pool thread. If rotatePhoto throws, the photo is
                // sent as it was taken.
                ThreadPoolManager.getInstance().execute(() -> {
                    File toSend = taken;
                    try {
                        toSend = FileUtils.rotatePhoto(taken);
                    } catch (Exception e) {
                        MobileApplication.errorToLog(e);
                    }
                    SendRequest.sendFile(RingotelChatActivity.this, toSend, sessionInfo, false);
                });
            }
        } else if (requestCode == MENU_DIALOG_CODE) {
            onMenuDialogResult(resultCode, data);
        }
        // super runs after this class's own codes, so fragments that started requests still get
        // their results.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void onMenuDialogResult(int resultCode, Intent data) {
        MessageInfo messageInfo = null;
        // The message is looked up by the returned id. A missing id or an unknown message leaves
        // it null, and the delete, send and gallery branches then do nothing.
        if (data != null && data.getStringExtra("messageId") != null) {
            messageInfo = sessionInfo.getMessage(data.getStringExtra("messageId"));
        }
        if (resultCode == MenuDialogActivity.SET_CLIPPBOARD_PRESSED) {
            Toast.makeText(this, R.string.chat_copied, Toast.LENGTH_SHORT).show();
        } else if (resultCode == MenuDialogActivity.DIAL && data != null) {
            // The returned number is parsed as a URI and its scheme-specific part dialled, so
            // "tel:123" dials "123".
            MobileApplication.makeAudioCall(this, null, Uri.parse(data.getStringExtra("number")).getSchemeSpecificPart(), true);
        } else if (resultCode == MenuDialogActivity.MESSAGE_DELETE && messageInfo != null) {
            SendRequest.deleteMessage(this, sessionInfo, messageInfo);
        } else if (resultCode == MenuDialogActivity.SEND_FILE && messageInfo instanceof FileInfo) {
            File file = FileLocation.getFile((FileInfo) messageInfo);
            // A file is shared only when its local copy exists.
            if (file != null && file.exists()) {
                ClientSingleton.getClassSingleton().shareIntentSpecificApps(this, file, "");
            }
        } else if (resultCode == MenuDialogActivity.COPY_TO_GALLERY && messageInfo instanceof FileInfo) {
            File file = FileLocation.getFile((FileInfo) messageInfo);
            try {
                MediaStore.Images.Media.insertImage(getContentResolver(), file.getAbsolutePath(), file.getName(), null);
                Toast.makeText(this, R.string.chat_saved_to_gallery, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                MobileApplication.errorToLog(e);
            }
        }
    }

    // PermissionRequestCallback: the actions that wait for a permission

    @Override
    public void makeVideoCall(Object contact) {
        // The contact argument is not used. Every call action here goes through makeAction for
        // this session.
        makeAction(MainActivity.ACTION_MAKE_VIDEO_CALL);
    }

    @Override
    public void makeAudioCall(Object contact) {
        makeAction(MainActivity.ACTION_MAKE_AUDIO_CALL);
    }

    /**
     * The number argument is ignored: the call is made to this session through makeAction.
     */
    @Override
    public void makeCall(String number) {
        makeAction(MainActivity.ACTION_MAKE_AUDIO_CALL);
    }

    @Override
    public void sendSms(String number) {
    }

    @Override
    public void openGallery() {
        showImageFileChooser();
    }

    @Override
    public void openFileChooser() {
        showFileChooser();
    }

    @Override
    public void openCamera() {
        openBackCamera();
    }

    @Override
    public void sendLocation() {
        chatmenu.sendLocation();
    }

    @Override
    public void getMobileCallLog() {
    }

    /**
     * Hands an action on this session to MainActivity (22 calls back, 21 makes a video call) and
     * closes the chat.
     */
    public void makeAction(int action) {
        // MainActivity reads the sessionId extra together with the action passed as the result
        // code.
        Intent data = new Intent();
        data.putExtra("sessionId", sessionInfo.getSessionId());
        setResult(action, data);
        finish();
    }

    // OnChatItemClickListener

    /**
     * A tap on a message: a file opens (after loading it), a location opens in a map, anything
     * else opens the message menu.
     */
    @Override
    public void onListFragmentInteraction(MessageInfo messageInfo) {
        if (messageInfo == null) {
            return;
        }
        if (messageInfo instanceof FileInfo) {
            FileInfo fileInfo = (FileInfo) messageInfo;
            File file = FileLocation.getFile(fileInfo);
            // A file opens at once only when its local copy exists and the file info says it is
            // loaded. Otherwise a wait dialog shows, this screen listens for the transfer and a
            // load is requested, and transferEnded opens it when done.
            if (file != null && file.exists() && fileInfo.isLoaded()) {
                openFile(file);
            } else {
                pendingOpenFileId = fileInfo.getId();
                startReceiveFile(fileInfo.getFileName());
                fileInfo.addTransfrerListener(this);
                SendRequest.loadFile(this, fileInfo);
            }
            return;
        }
        String content = messageInfo.getContent() == null ? "" : messageInfo.getContent();
        // A message counts as a location when its type says so or its content holds the location
        // prefix anywhere.
        int geo = content.indexOf(ClientSingleton.LOCATION_PREFIX);
        if (messageInfo.getType() == MessageInfo.MESSAGE_TYPE_LOCATION || geo >= 0) {
            // The coordinates are the text after the prefix, or the whole trimmed content without
            // one. For "50.45,30.52" the map is asked to open geo:50.45,30.52?q=50.45,30.52.
            String coordinates = geo >= 0 ? content.substring(geo + ClientSingleton.LOCATION_PREFIX.length()).trim() : content.trim();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + coordinates + "?q=" + coordinates)));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(this, R.string.chat_no_app, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        openMessageMenu(messageInfo);
    }

    /** The message menu of this message: a file's menu offers to send it on, an image's to save it to the gallery. */
    private void openMessageMenu(MessageInfo messageInfo) {
        String content = messageInfo.getContent() == null ? "" : messageInfo.getContent();
        Intent intent = new Intent(this, MenuDialogActivity.class);
        // The menu always gets the text to copy, and returns SET_CLIPPBOARD_PRESSED when copying
        // was chosen, which onMenuDialogResult reports with a toast.
        intent.putExtra("clippboardMode", MenuDialogActivity.SET_CLIPPBOARD_PRESSED);
        intent.putExtra("clippboardText", content);
        // the menu knows every file as type 2: a photo (6) gets its send and gallery rows too
        intent.putExtra("messageType", messageInfo instanceof FileInfo ? MessageInfo.MESSAGE_TYPE_FILE : messageInfo.getType());
        intent.putExtra("isImage", messageInfo instanceof FileInfo && ((FileInfo) messageInfo).isImage());
        intent.putExtra("messageId", messageInfo.getId());
        // For a call message the number to offer comes from its JSON. Content that does not parse
        // gives no number.
        if (messageInfo.getType() == MessageInfo.MESSAGE_TYPE_CALL) {
            try {
                Pair<String, Integer> call = JsonMessageParser.getMessageString(content, messageInfo.getStatus(), false);
                intent.putExtra("call", call.first);
            } catch (Exception e) {
                // not a call's JSON: no number to dial
            }
        } else if (messageInfo.getType() == MessageInfo.MESSAGE_TYPE_TEXT) {
            // In a text message the first run of three or more digits, with an optional leading
            // plus, is offered as a number. "call +38044 now" offers "+38044". "12 cats" offers
            // nothing.
            java.util.regex.Matcher number = java.util.regex.Pattern.compile("\\+?\\d{3,}").matcher(content);
            if (number.find()) intent.putExtra("call", number.group());
        }
        startActivityForResult(intent, MENU_DIALOG_CODE);
    }

    private void openFile(File file) {
        try {
            // Any failure to open the file is shown as having no app for it.
            FileUtils.openFile(this, file);
        } catch (IOException | RuntimeException e) {
            Toast.makeText(this, R.string.chat_no_app, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void stopPlayFile(File file) {
        if (audioPlayer != null) {
            audioPlayer.stopPlay();
        }
    }

    @Override
    public void playWavFile(File file) {
        if (audioPlayer != null) {
            audioPlayer.playWavFile(file);
        }
    }

    /**
     * Scrolls to a quoted message, loading older messages when it is not in the list yet.
     */
    @Override
    public void onViewPost(String messageId) {
        // An unknown or null id does nothing.
        MessageInfo messageInfo = messageId == null ? null : sessionInfo.getMessage(messageId);
        if (messageInfo != null && fragment != null) {
            fragment.scrollToReplyItem(messageInfo);
        }
    }

    @Override
    public void onAvatarImagePress(ContactInfo contactInfo) {
        if (contactInfo != null) {
            MobileApplication.callViewProfile(this, contactInfo);
        }
    }

    /**
     * The other party asks to be a contact: accept, or reject and leave the chat.
     */
    @Override
    public void acceptRequestDialog(ContactInfo contactInfo) {
        // No rejects the contact and closes the chat with RESULT_OK. Yes sends the acceptance with
        // an empty text and keeps the chat open.
        new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(ClientSingleton.APPLICATION_NAME)
                .setMessage(getString(R.string.chat_accept_request, contactInfo.toString()))
                .setNegativeButton(getString(R.string.no), (DialogInterface dialog, int which) -> {
                    SendRequest.sendContactReject(RingotelChatActivity.this, sessionInfo);
                    setResult(RESULT_OK);
                    finish();
                })
                .setPositiveButton(getString(R.string.yes), (DialogInterface dialog, int which) ->
                        SendRequest.sendContactAccept(RingotelChatActivity.this, contactInfo, ""))
                .create().show();
    }

    /**
     * Looks up, off the UI thread, the address of a location message and shows it in its row.
     */
    public void onLocationAddressRequest(MessageInfo messageInfo) {
        // A duplicate or id-less request returns at once. Only the first request for an id starts
        // a lookup.
        if (messageInfo == null || messageInfo.getId() == null || !locationRequests.add(messageInfo.getId())) {
            return;
        }
        final String id = messageInfo.getId();
        final String content = messageInfo.getContent() == null ? "" : messageInfo.getContent();
        ThreadPoolManager.getInstance().execute(() -> {
            int geo = content.indexOf(ClientSingleton.LOCATION_PREFIX);
            // The coordinates are split on commas, semicolons and whitespace, so "50.45, 30.52"
            // gives "50.45" and "30.52". Fewer than two parts, or no geocoder on the device, ends
            // the lookup with nothing stored.
            String[] latLon = (geo >= 0 ? content.substring(geo + ClientSingleton.LOCATION_PREFIX.length()) : content).trim().split("[,;\\s]+");
            if (latLon.length < 2 || !Geocoder.isPresent()) {
                return;
            }
            try {
                double latitude = Double.parseDouble(latLon[0]);
                double longitude = Double.parseDouble(latLon[1]);
                // The fallback text is the two numbers to five decimals with a dot, "50.45000,
                // 30.52000". It is replaced by the first address line when the geocoder finds one.
                String text = String.format(Locale.US, "%.5f, %.5f", latitude, longitude);
                // getFromLocation blocks until it has an answer, which is why this runs on the
                // pool thread.
                List<Address> addresses = new Geocoder(this, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
                if (addresses != null && !addresses.isEmpty() && addresses.get(0).getMaxAddressLineIndex() >= 0) {
                    text = addresses.get(0).getAddressLine(0);
                }
                // The text is stored before the row is repainted, so the repaint can show it.
                ClientUtils.setLocationMessage(id, text);
                runOnUiThread(() -> {
                    if (fragment != null && chatListViewAdapter != null) {
                        fragment.setLocation(id);
                    }
                });
            } catch (Exception e) {
                MobileApplication.errorToLog(e);
            }
        });
    }

    // file loading

    /**
     * A wait dialog while a file loads; name, when given, is shown in it.
     */
    public void startReceiveFile(String name) {
        // Posted to the UI thread, so it may be called from any thread. One dialog is reused: a
        // second file only changes its message.
        runOnUiThread(() -> {
            if (isFinishing()) {
                return;
            }
            if (waitDialog == null) {
                waitDialog = new ProgressDialog(this, R.style.AppCompatAlertDialogStyle);
                waitDialog.setTitle(ClientSingleton.APPLICATION_NAME);
                waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
            String message = getString(R.string.wait_loadfile);
            waitDialog.setMessage(name == null || name.isEmpty() ? message : message + "\n" + name);
            if (!waitDialog.isShowing()) {
                waitDialog.show();
            }
        });
    }

    public void closeWaitDialog() {
        // The dialog is dropped after dismissing, so the next startReceiveFile builds a fresh one.
        runOnUiThread(() -> {
            if (waitDialog != null) {
                waitDialog.dismiss();
                waitDialog = null;
            }
        });
    }

    @Override
    public void transferStarted(FileInfo file) {
    }

    @Override
    public void transferProgress(FileInfo file) {
    }

    /**
     * A file this screen asked for has loaded: its row is repainted, and a file tapped to be
     * opened opens.
     */
    @Override
    public void transferEnded(FileInfo file) {
        // The listener is removed first, so each load asked for here ends in one call.
        file.removeTransfrerListener(this);
        runOnUiThread(() -> {
            // Only the most recently tapped file opens. Other loads that end only repaint their
            // rows.
            boolean opening = file.getId() != null && file.getId().equals(pendingOpenFileId);
            if (opening) {
                pendingOpenFileId = null;
                closeWaitDialog();
            }
            if (chatListViewAdapter != null && file.getId() != null) {
                chatListViewAdapter.transferEnded(file.getId(), true);
            }
            // The file is not opened while the activity is finishing, or when its local copy is
            // missing.
            if (opening && !isFinishing()) {
                File local = FileLocation.getFile(file);
                if (local != null && local.exists()) {
                    openFile(local);
                }
            }
        });
    }
}
