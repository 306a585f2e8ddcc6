/*
 * Shows one chat session's messages in a reverse-laid-out RecyclerView backed by
 * ChatListViewAdapterR, and turns user gestures and broadcast actions into adapter calls. The
 * session must be supplied through newInstance or setSessionInfo, and onAttach must run before
 * onCreateView, because the view setup uses both the activity and the click listener. Pulling to
 * refresh, or jumping to a reply, asks SendRequest for older messages and sets messagesRequest; a
 * delayed handler later stops the spinner and clears the flag. A floating button either accepts a
 * pending contact request or scrolls back to position 0, and a floating day label follows the
 * topmost visible message while scrolling.
 */
package smile.ringotel.it.sessions.chat.chatfragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

import smile.android.api.client.Constants;
import smile.android.api.client.IntentConstants;
import smile.android.api.client.SendRequest;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.recylcerview.MyLinearLayoutManager;
import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.RingotelChatActivity;
import smile.ringotel.it.sessions.chat.chatfragment.holders.ViewHolder;
import smile.ringotel.it.sessions.chat.utils.MessageInfoDay;
import smile.ringotel.it.util.CustomLinearLayoutManager;

/**
 * A fragment representing a list of chat messages.
 */
public class ChatMessagesPaneFragmentR extends Fragment {
    /**
     * Key under which newInstance stores the session and onCreate reads it back; both sides use
     * this one constant, so they always match.
     */
    private static final String ARG_SESSION_INFO = "column-count";
    private int mColumnCount = 1;
    private OnChatItemClickListener mClickListener;
    private smile.ringotel.it.sessions.chat.chatfragment.ChatListViewAdapterR chatListViewAdapter;
    private SessionInfo sessionInfo;
    private SwipeRefreshLayout swipeLayout;
    private RecyclerView listView;
    private RingotelChatActivity mActivity;
    private View mView;
    private String TAG = "ChatMPFragment";
    private RelativeLayout rlDayShadowMessage;
    private TextView tvDayShadowMessage;
    private boolean loading = true;
    private MyLinearLayoutManager myLinearLayoutManager;
    private CustomLinearLayoutManager mLayoutManager;
    /**
     * Read only in onCreateView, so it has to be set before the view is created; in report mode
     * pull-to-refresh and the list itself are disabled.
     */
    public boolean isReportMode = false;
    /**
     * Set to true when older messages are requested, and cleared by onItemsLoadComplete or by the
     * runnables posted from setToBottom and scrollToPosition.
     */
    private boolean messagesRequest = false;
    private FloatingActionButton fab;
    private FloatingActionButton trashFab;

    /**
     * Another way to give the session besides newInstance; if the fragment also has arguments,
     * onCreate overwrites this value with the one from the bundle.
     */
    public void setSessionInfo(SessionInfo sessionInfo) {
        this.sessionInfo = sessionInfo;
    }

    public void setReportMode(boolean isReportMode) {
        this.isReportMode = isReportMode;
    }

    @SuppressWarnings("unused")
    public static ChatMessagesPaneFragmentR newInstance(SessionInfo sessionInfo) {
        ChatMessagesPaneFragmentR fragment = new ChatMessagesPaneFragmentR();
        Bundle args = new Bundle();
        args.putSerializable(ARG_SESSION_INFO, sessionInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment was built with the bare constructor; sessionInfo
        // then keeps whatever setSessionInfo stored.
        if (getArguments() != null) {
            sessionInfo = (SessionInfo) getArguments().getSerializable(ARG_SESSION_INFO);
        }
    }

    public RecyclerView getRecyclerView() {
        return listView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.chat_messages_rfragment_list, container, false);


        mView = view;

        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipelayout);

        listView = (RecyclerView) view.findViewById(R.id.chatrecyclerview);


        // mClickListener is already set here because onAttach runs before onCreateView; the
        // adapter gets this fragment for selection and location callbacks.
        chatListViewAdapter = new ChatListViewAdapterR(sessionInfo, mClickListener, this);
        myLinearLayoutManager = new MyLinearLayoutManager(listView.getContext());
        myLinearLayoutManager.setAutoMeasureEnabled(false);
        // With reverse layout, adapter position 0 is drawn at the bottom edge, so the "down"
        // button scrolls to 0 and hides itself once position 0 is first visible.
        myLinearLayoutManager.setReverseLayout(true);
        myLinearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        listView.setLayoutManager(myLinearLayoutManager);
        // Keeps up to 100 off-screen item views bound, so scrolling back over them does not rebind
        // them.
        listView.setItemViewCacheSize(100);
        listView.setDrawingCacheEnabled(true);
        listView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        listView.setAdapter(chatListViewAdapter);

        if (!isReportMode) {
            swipeLayout.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            refreshItems();
                        }
                    }
            );
        } else {
            swipeLayout.setEnabled(false);
            listView.setEnabled(false);
        }
        rlDayShadowMessage = (RelativeLayout) view.findViewById(R.id.rlDayShadowMessage);
        tvDayShadowMessage = (TextView) view.findViewById(R.id.tvDayShadowMessage);
        fab = (FloatingActionButton) view.findViewById(R.id.fab);
        // When a contact request is pending for this session, the button accepts it; otherwise it
        // becomes a scroll-to-bottom button and the day label is wired up.
        if (MobileApplication.getInstance().ifContactRequested(sessionInfo)) {
            fab.setImageBitmap(MobileApplication.getInstance().getImageCache().getSvgBitmap(R.raw.add_user_white));
            fab.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Uses the first party of the session as the requesting contact and replaces
                    // its name with the session's display text before handing it to the activity.
                    ContactInfo contactInfo = sessionInfo.getParties().get(0);
                    contactInfo.setName(sessionInfo.toString());
                    mClickListener.acceptRequestDialog(contactInfo); //call listener
                }
            });


            fab.show();
        } else {
            fab.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    listView.smoothScrollToPosition(0);
                }
            });

            // One listener drives both the visibility of the button and the text and visibility of
            // the day label.
            listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    // When scrolling stops, the label is hidden 3 seconds later; the visibility is
                    // checked again when the runnable fires.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (rlDayShadowMessage.getVisibility() == View.VISIBLE) {
                            Handler mainHandler = new Handler(mActivity.getMainLooper());
                            mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (rlDayShadowMessage.getVisibility() == View.VISIBLE)
                                rlDayShadowMessage.setVisibility(View.GONE);
                            }
                        }, 3000);
                    }

                }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                    // Position 0 visible means the bottom of the chat is in view, so the button is
                    // hidden; any other first position shows it.
                    final int firstVisibleItemPosition = myLinearLayoutManager.findFirstVisibleItemPosition();
                    if (firstVisibleItemPosition != 0) {
                        if (!fab.isShown()) {
                            fab.show();
                        }
                    } else {
                        fab.hide();
                    }
                // Exceptions from looking up items at these positions are only printed, so a
                // failed lookup never interrupts scrolling.
                try {
                    final int lastVisibleItem = myLinearLayoutManager.findLastVisibleItemPosition();
                    if (lastVisibleItem != RecyclerView.NO_POSITION) {

                        // If the bottom visible item is not a MessageInfo, the label is hidden; in
                        // reverse layout the last visible position is the topmost row on screen.
                        if (!(chatListViewAdapter.getItem(firstVisibleItemPosition) instanceof MessageInfo)) {
                            MobileApplication.toLog(getClass().getSimpleName(), "chatListViewAdapter.getItem(firstVisibleItemPosition)=" + chatListViewAdapter.getItem(firstVisibleItemPosition));
                            if (rlDayShadowMessage.getVisibility() == View.VISIBLE)
                                rlDayShadowMessage.setVisibility(View.GONE);
                        } else if (chatListViewAdapter.getItem(lastVisibleItem) instanceof MessageInfoDay) {
                            if (rlDayShadowMessage.getVisibility() == View.VISIBLE)
                                rlDayShadowMessage.setVisibility(View.GONE);
                        } else if (chatListViewAdapter.getItem(lastVisibleItem) instanceof MessageInfo) {
                            MessageInfo lastVisibleMessage = chatListViewAdapter.getItem(lastVisibleItem);

                            // The text is replaced only for a positive local time; otherwise the
                            // label keeps its previous date while being made visible.
                            if (ClientSingleton.getClassSingleton().getClientConnector().getLocalTime(lastVisibleMessage.getTime()) > 0) {

                                String date = MobileApplication.getInstance().getDateYMonthString(ClientSingleton.getClassSingleton().getClientConnector().getLocalTime(lastVisibleMessage.getTime()));
                                tvDayShadowMessage.setText(date);
                            }
                            if (rlDayShadowMessage.getVisibility() == View.GONE)
                                rlDayShadowMessage.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception e) {e.printStackTrace();
                }
                }
            });
            // The button starts hidden and appears only after onScrolled finds a first visible
            // position other than 0.
            fab.hide();
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                ViewCompat.setBackgroundTintList(fab, ColorStateList.valueOf(getResources().getColor(R.color.chat_down)));
            }
            else {
                ViewCompat.setBackgroundTintList(fab, ColorStateList.valueOf(getResources().getColor(R.color.chat_down)));
            }
            fab.setPadding(0 ,0 ,0 ,0);
            fab.setCompatElevation(0);
            // The arrow icon depends on the dark-theme flag; padding and elevation are zeroed so
            // the bitmap fills the button flat.
            fab.setImageBitmap(MobileApplication.getInstance().getImageCache().getSvgBitmap(!ClientSingleton.IS_DARK_THEME ? R.raw.menu_down : R.raw.combobox_arrow_night));
        }

            // Runs for both button modes: the day label is hidden 3 seconds after the view is
            // built if it is still showing.
            Handler mainHandler = new Handler(mActivity.getMainLooper());
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (rlDayShadowMessage.getVisibility() == View.VISIBLE)
                        rlDayShadowMessage.setVisibility(View.GONE);
                }
            }, 3000);
        try {
            // Loading starts only after the adapter is attached to the list; a failure is printed
            // so the view is still returned.
            chatListViewAdapter.loadMessages();
        } catch (Exception e) {e.printStackTrace();
        }

        return view;
    }
    /**
     * Lets the activity toggle the button; fab is assigned in onCreateView, so this must be called
     * only after the view exists.
     */
    public void showFab(boolean isShowed) {
        if (isShowed) fab.show();
        else {
            fab.hide();
        }
    }
    public boolean isFabShown() {
        return fab.isShown();
    }
    // Инициатор обновления списка
    private void refreshItems() {
        // While the search layout is open, the pull is cancelled and the swipe re-enabled without
        // requesting anything.
        if (mActivity.isSearchLayoutVisibility()) {
            swipeLayout.setEnabled(true);
            swipeLayout.setRefreshing(false);
            return;
        }
        messagesRequest = true;
        // Disabling the swipe blocks a second pull until the delayed runnable enables it again,
        // whether or not any messages arrived.
        swipeLayout.setEnabled(false);
        SendRequest.loadPreviousMessages(mActivity, sessionInfo);
        // Запуск функции обновления с задержкой в 3 сек.
        // для подтверждения факта обновления
        Handler mainHandler = new Handler(mActivity.getMainLooper());
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!swipeLayout.isEnabled())
                    swipeLayout.setEnabled(true);
                onItemsLoadComplete();
            }
        }, 3000);
    }

    // Инициатор обновления списка
    public void scrollToReplyItem(MessageInfo messageInfo) {
        if (mActivity.isSearchLayoutVisibility()) {
            swipeLayout.setEnabled(true);
            swipeLayout.setRefreshing(false);
            return;
        }
        messagesRequest = true;
        swipeLayout.setEnabled(false);
        swipeLayout.setRefreshing(true);
        SendRequest.loadPreviousMessages(mActivity, sessionInfo, messageInfo);
        // Запуск функции обновления с задержкой в 5 сек.
        // для подтверждения факта обновления
        Handler mainHandler = new Handler(mActivity.getMainLooper());
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!swipeLayout.isEnabled())
                    swipeLayout.setEnabled(true);
                List<MessageInfo> list = (List<MessageInfo>) (List<?>) chatListViewAdapter.getValues();
                for (int i=list.size()-1; i>=0; i--){
                    if (list.get(i).getId().equals(messageInfo.getId())) {
                            scrollToPosition(i);
                            break;
                    }
                }

                onItemsLoadComplete();
            }
        }, 5000);
    }

    /**
     * Shared end step of both delayed loads: it stops the spinner and clears messagesRequest.
     */
    void onItemsLoadComplete() {
        // Обновление завершено
        swipeLayout.setRefreshing(false);
        messagesRequest = false;
    }


    public smile.ringotel.it.sessions.chat.chatfragment.ChatListViewAdapterR getListViewAdapter() {
        return chatListViewAdapter;
    }

    /**
     * Selection is handled by the activity; the fragment only forwards the holder.
     */
    public void holderSelected(ViewHolder viewHolder) {
        mActivity.holderSelected(viewHolder);
    }
    public void addToSelectedHolders(ViewHolder viewHolder) {
        mActivity.addToSelectedHolders(viewHolder);
    }

    @Override
    public void onAttach(Context context) {
        // The activity is cast and stored before the listener check, so a context that is not a
        // RingotelChatActivity fails here with a ClassCastException; one that does not implement
        // OnChatItemClickListener throws a RuntimeException.
        mActivity = (RingotelChatActivity) context;
        super.onAttach(context);
        if (context instanceof OnChatItemClickListener) {
            mClickListener = (OnChatItemClickListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    public RingotelChatActivity getContextActivity() {
        return mActivity;
    }

    public void onExit() {
        chatListViewAdapter.onExit();
    }

    @Override
    public void onDetach() {
        // The adapter may be null if onCreateView never ran, which is why it is checked before
        // stopping any audio it is playing.
        super.onDetach();
        mClickListener = null;
        if (chatListViewAdapter != null) {chatListViewAdapter.stopAllPlayingFiles();}
    }

    public void onLocationAddressRequest(MessageInfo messageInfo) {
        if (mActivity instanceof RingotelChatActivity) {
            mActivity.onLocationAddressRequest(messageInfo);
        }
    }


    /**
     * Redraws the holder for the given uid so a resolved location address is shown.
     */
    public void setLocation(String uid) {
        chatListViewAdapter.reloadHolder(uid);
    }

    /**
     * Dispatches a broadcast by its action name. An intent carrying a sessionId for another
     * session is ignored, while intents without a sessionId are handled for this session.
     */
    public void action(final String action, Intent intent) {
        final String id = intent.getStringExtra("messageId");
        Log.e(getClass().getSimpleName(), "action=" + action + " messageId=" + id + " intent.hasExtra(IntentConstants.KEY_SESSION_ID)=" + intent.hasExtra("sessionId"));
        if (intent.hasExtra("sessionId")) {
            String sessionId = intent.getStringExtra("sessionId");
            if (IntentConstants.MESSAGE_RECEIVED.equals(action)) {
                int status = intent.getIntExtra("status", -1);
                if (status == MessageInfo.MESSAGE_INCOMING_NEW && sessionInfo.getProperty("nodisturb") != null) {
                    ((Boolean) sessionInfo.getProperty("nodisturb")).booleanValue();
                }
            }
            if (!sessionInfo.getSessionId().equals(sessionId)) {
                return;
            }
        }

        if (IntentConstants.MESSAGE_RECEIVED.equals(action)) {
            final int status = intent.getIntExtra("status", -1);
            final int messageType = intent.getIntExtra("type", -1);
            // A typing message only refreshes the title. No message is added and no delivery report is
            // sent.
            if (messageType == MessageInfo.MESSAGE_TYPE_TYPING)
                mActivity.showTitle();
            else {
                if (status == MessageInfo.MESSAGE_INCOMING_NEW && messageType != MessageInfo.MESSAGE_TYPE_TYPING) {
                    // A new incoming message triggers a delivery report for this session before the message is
                    // added.
                    SendRequest.sendDeliveryReport(mActivity, sessionInfo);
                }
                // runOnUiThread runs the addition at once on the main thread, or otherwise queues
                // it there, so the adapter is changed only on the UI thread.
                mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                chatListViewAdapter.addMessage(id);
                                            }
                                        }
                );

            }
        } else if (IntentConstants.CALL_MESSAGE_RECEIVED.equals(action)) {
            // This action carries the whole MessageInfo, but only its id is passed to the adapter;
            // a missing object is skipped.
            final MessageInfo messageInfo = (MessageInfo) intent.getSerializableExtra("messageInfo");
            MobileApplication.toLog(ChatMessagesPaneFragmentR.this.toString(), "action=" + action + " messageInfo=" + messageInfo);
            if (messageInfo != null)
                mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            chatListViewAdapter.addMessage(messageInfo.getId());
                                        }
                                    }
                );
        } else if (IntentConstants.UPDATED_MESSAGE.equals(action)) {
            // A failed status update is logged through ClientApplication instead of escaping to
            // the sender.
            try {
                chatListViewAdapter.updateMessageStatus(id);
            } catch (Exception e) {
                ClientApplication.errorToLog(e);
            }
        } else if (IntentConstants.REMOVED_MESSAGE.equals(action)) {
            // Removing a typing message only refreshes the title, mirroring how typing arrivals
            // are handled above.
            final int messageType = intent.getIntExtra("type", -1);
            if (messageType == MessageInfo.MESSAGE_TYPE_TYPING)
                mActivity.showTitle();
            else
                chatListViewAdapter.removeMessage(id);
        } else if (IntentConstants.MESSAGES_LOADED.equals(action)) {

            // The reload happens only when the id names a session known to the client singleton
            // and equal to this fragment's session.
            String sessionId = intent.getStringExtra("sessionId");
            if (sessionId == null) return;
            SessionInfo sInfo = ClientSingleton.getClassSingleton().getExistSession(sessionId);

            if (sInfo != null) {
                if (sInfo.getSessionId().equals(sessionInfo.getSessionId()))
                    try {
                        chatListViewAdapter.reloadItems(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }

        } else if (IntentConstants.FILE_TRANSFER_STARTED.equals(action)) {
            chatListViewAdapter.transferStarted(id);
        } else if (IntentConstants.FILE_TRANSFER_ENDED.equals(action) || Constants.FILE_LOADED.equals(action)) {
            // Both a finished transfer and a loaded file end the transfer; the flag passed tells
            // whether the intent named a file.
            chatListViewAdapter.transferEnded(id, intent.hasExtra("name"));
        } else if (Constants.REMOVE_HIDEN_MESSAGE.equals(action)) {
            // Both the message id and a hash code, defaulting to -1, identify the hidden message
            // to remove.
            chatListViewAdapter.removeHidenMessage(id, intent.getIntExtra("hashCode", -1));
        } else if (Constants.REPAINT_CHAT_MESSAGE.equals(action)) {
            chatListViewAdapter.reloadHolder(id);
        } else if (IntentConstants.CONTACT_STATE_CHANGED.equals(action)) {
            // Only state 1 repaints every holder; a missing extra counts as 0 and does nothing.
            int state = intent.getIntExtra("state", 0);
            if (state == 1) {
                chatListViewAdapter.reloadHolder();
            }
        }
    }


    /**
     * Drags the button with the finger and treats a short press as a tap. For example, with the
     * button at (50,60) and the touch going down at raw (100,200), a move to (130,180) places the
     * button at (80,40). A release within 120 ms of the press opens the accept-request dialog for
     * the first party.
     */
    class onTouchListener implements View.OnTouchListener {
        private int initialX;
        private int initialY;
        private float initialTouchX, initialTouchY;
        private long presstime;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    initialX = (int) fab.getX();
                    initialY = (int) fab.getY();
                    initialTouchX = event.getRawX();
                    initialTouchY = event.getRawY();

                    presstime = System.currentTimeMillis();
                    return true;
                case MotionEvent.ACTION_UP:
                    // определяем есть ли нажатие или движение кнопки
                    if (System.currentTimeMillis() - presstime < 120) {
                        ContactInfo contactInfo = sessionInfo.getParties().get(0);
                        contactInfo.setName(sessionInfo.toString());
                        mClickListener.acceptRequestDialog(contactInfo); //call listener
                    }

                    // Returning false on release leaves the up event unconsumed, while down and
                    // move return true to keep receiving the gesture.
                    return false;
                case MotionEvent.ACTION_MOVE:
                    // в данном методе изменяем положение наших view
                    int dx = (int) (event.getRawX() - initialTouchX);
                    int dy = (int) (event.getRawY() - initialTouchY);
                    fab.setX(initialX + dx);
                    fab.setY(initialY + dy*1);

                    return true;
            }
            return true;
        }
    }


    /**
     * Returns how much of the view's height is on screen, in percent. With height 200 and a
     * visible rect starting at top 50, it gives (200-50)*100/200 = 75; with top 0 and bottom 120
     * it gives 60; a fully visible view keeps 100.
     */
    private int getVisibilityPercents(View view){
        int percents = 100;
        Rect currentViewRect = new Rect();
        view.getLocalVisibleRect(currentViewRect);
        int height = view.getHeight();
        if (currentViewRect.top > 0) {
            percents = (height - currentViewRect.top) * 100 / height;
        } else if (currentViewRect.bottom > 0 && currentViewRect.bottom < height) {
            percents = currentViewRect.bottom * 100 / height;
        }
        return percents;
    }

    /**
     * Converts a position counted from the other end of the list into an adapter position: with 50
     * items, position 10 becomes 39. Results below zero are clamped to 0, and posting to the list
     * runs the scroll after any pending layout.
     */
    public void setToBottom(int position) {

        Log.e(TAG, "setToBottom messagesRequest=" + messagesRequest + " position="+position+ " chatListViewAdapter.getItemCount()="+chatListViewAdapter.getItemCount()+" pos ="+(chatListViewAdapter.getItemCount()-position-1)+" messagesRequest="+messagesRequest);
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.clearFocus();
                messagesRequest = false;
                int pos = chatListViewAdapter.getItemCount()-position-1;
                listView.smoothScrollToPosition(pos>=0? pos : 0);
            }
        });
    }

    /**
     * Unlike setToBottom, the position is used as an adapter index without conversion and is
     * smooth-scrolled by the layout manager with a fresh State.
     */
    public void scrollToPosition(int position) {
        Log.e(TAG, "scrollToPosition messagesRequest=" + messagesRequest + " position="+position+ " chatListViewAdapter.getItemCount()="+chatListViewAdapter.getItemCount()+" pos ="+(chatListViewAdapter.getItemCount()-position-1)+" messagesRequest="+messagesRequest);
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.clearFocus();
                messagesRequest = false;
                int pos = chatListViewAdapter.getItemCount();
                myLinearLayoutManager.smoothScrollToPosition(listView, new RecyclerView.State(), position);
            }
        });
    }



    @Override
    public void onResume() {
        // The activity receives the adapter before the adapter's own onResume runs.
        if (mActivity != null && mActivity instanceof RingotelChatActivity) mActivity.init(chatListViewAdapter);
        chatListViewAdapter.onResume();
        super.onResume();
    }

    /**
     * Only holders currently bound on screen are found; positions without a view return null and
     * are skipped, and a null contactId returns at once.
     */
    public void updateHolder(String contactId) {
        if (contactId == null) return;
        for (int i=0; i < chatListViewAdapter.getValues().size(); i++) {
            ViewHolder holder = (ViewHolder) getRecyclerView().findViewHolderForAdapterPosition(i);
            if (holder != null && holder.getContactId() != null && contactId.equals(holder.getContactId()))
                holder.updateAvatar();
        }
    }

}
