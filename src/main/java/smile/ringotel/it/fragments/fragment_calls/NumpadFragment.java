/*
 * Shows a dial keypad over a call history list and routes the list's row callbacks to calls,
 * chats, profiles and delete screens. Text typed on the keypad goes through a text watcher into
 * searchCall, which either reloads the full list or filters it in the adapter. A handler on the
 * main looper runs deferred work chosen by the message's arg1: showing the keypad, logging a
 * contacts property, or refreshing one row's unread counter. The activity, keypad and adapter are
 * set up in create, called from onViewCreated, and most other methods use them without checking
 * for null, so they must run after the view exists.
 */
package smile.ringotel.it.fragments.fragment_calls;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.apache.commons.lang3.StringUtils;

import smile.android.api.audio.AudioCaller;
import smile.android.api.client.Constants;
import smile.android.api.listeners.NewMessagesControl;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.SessionInfoObject;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.recylcerview.MyLinearLayoutManager;
import smile.android.api.util.scrollrecyclerlistview.HidingScrollListener;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.BaseFragment;
import smile.ringotel.it.fragments.fragment_calls.deletecalls.DeleteCallsActivity;
import smile.ringotel.it.fragments.fragment_calls.holder.ViewHolder;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer.RingoContactProfileViewerActivity;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.newprofile.UserProfileViewerActivityNew;
import smile.ringotel.it.settings.webview.WebviewActivity;

/**
 * Registered with the adapter as its OnCallHistoryClick listener, so taps on history rows come
 * back into the overridden callbacks below.
 */
public class NumpadFragment extends BaseFragment implements OnCallHistoryClick{

    /**
     * Hosting activity, assigned in create; it stays null until onViewCreated has run, which is
     * why setCallIsHistory checks it before posting a message.
     */
    private MainActivity context;
    private CallHistoryRecyclerViewAdapter callHistoryRecyclerViewAdapter;
    private boolean isCallActivity;
    private RecyclerView recyclerView;
    private LinearLayout llPlus;
    private MyImageView ivSendSmsButton, ivPlus, ibAddContact;
    /**
     * The three action codes travel in Message.arg1, not Message.what, and RefreshHandlerCallback
     * switches on arg1.
     */
    private final int ACTION_REQUEST = 0;
    private final int ACTION_VISIBILITY = 1;
    private final int ACTION_NEW_COUNT = 2;
    private String phoneRequested;
    private MyKeyboard keyboard;
    /**
     * Bound to the main looper, so each posted action runs on the UI thread on a later pass of the
     * loop, not inside the caller.
     */
    private Handler mServiceHandler = new Handler(Looper.getMainLooper(), new RefreshHandlerCallback());

    /**
     * Returning true marks every message as handled, including those with an unknown arg1, so the
     * Handler's own handleMessage is never reached.
     */
    class RefreshHandlerCallback implements Handler.Callback {
        @Override public boolean handleMessage(Message msg) {
            switch (msg.arg1){
                case ACTION_REQUEST:
                    try {
                        // Failures are printed and dropped so that one bad request does not break
                        // the main loop.
                        initContactsRequest();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case ACTION_VISIBILITY:
                    // Opposite of hideDialer: the keypad becomes visible and the activity's main
                    // floating button is hidden.
                    keyboard.setVisibility(View.VISIBLE);
                    context.setMainFabVisibility(View.GONE);
                    break;
                case ACTION_NEW_COUNT:
                    // The session id is placed in obj by sendDeliveryReport, one message per
                    // session that had unread items.
                    String sessionId = (String) msg.obj;
                    setNewCallsCounter(sessionId);
                    break;
            }
            return true;
        }
    }


    public NumpadFragment() {
    }

    /**
     * The flag is stored under the "isCallActivity" key, the same key onCreate reads back.
     */
    public static NumpadFragment newInstance(boolean isCallActivity) {
        NumpadFragment fragment = new NumpadFragment();
        Bundle args = new Bundle();
        args.putBoolean("isCallActivity", isCallActivity);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            isCallActivity = getArguments().getBoolean("isCallActivity");
        }
        Log.e(getClass().getSimpleName(), "NumpadFragment onCreate");
    }

    @Override
    public void onDestroyView() {
        Log.e(getClass().getSimpleName(), "NumpadFragment onDestroyView");
        super.onDestroyView();

    }

    @Override
    public void onDestroy() {
        Log.e(getClass().getSimpleName(), "NumpadFragment onDestroyView");
        super.onDestroy();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view=inflater.inflate(R.layout.fragment_tab_numpad, container, false);
        Log.e(getClass().getSimpleName(), "NumpadFragment onCreateView");
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.e(getClass().getSimpleName(), "NumpadFragment onViewCreated");
        Bundle extras = getArguments();
        create(view);

    }

    public CallHistoryRecyclerViewAdapter getCallHistoryRecyclerViewAdapter() {
        return callHistoryRecyclerViewAdapter;
    }

    /**
     * Reloads the adapter with an empty tag; it does nothing until create has built the adapter.
     */
    @Override
    public void updateFragment(){
        if(callHistoryRecyclerViewAdapter != null) {
            callHistoryRecyclerViewAdapter.setCallsItems("");
        }
    }

    /**
     * Wires the keypad, the action buttons and the list, then starts with the keypad hidden and
     * the list loaded; context must be assigned first because the click lambdas and hideDialer use
     * it.
     */
    private void create(View view) {
        context = getMainActivity();
        keyboard = (MyKeyboard) view.findViewById(R.id.keyboard);
        final EditText editText = keyboard.getEditText();
        editText.addTextChangedListener(new SearchTextWatcher());
        MyImageView ivBackArrow = (MyImageView) view.findViewById(R.id.ivBackArrow);
        // Picks the backspace image to match the dark or light theme.
        int res = ClientSingleton.IS_DARK_THEME ? R.raw.numpad_backspase_night : R.raw.numpad_backspase;
        MobileApplication.setSvgToView(ivBackArrow, res);
        View llCall = view.findViewById(R.id.llCall);
        llCall.setVisibility(View.VISIBLE);
        MyImageView ibCall = (MyImageView) view.findViewById(R.id.ibCall);
        MobileApplication.setSvgToView(ibCall, R.raw.nav_audiocall);

        ibCall.setOnClickListener(v -> {
            String number = keyboard.getEditText().getText().toString();
            Log.d(getClass().getSimpleName(), "number=" + number);
            // A call is placed only when the keypad holds text and the activity reports the audio
            // record permission; makeClickCall checks for empty text again.
            if (number.length() > 0 && context.checkAudioRecordPermission(true)) {
                makeClickCall();
            }
        });
        ivBackArrow = (MyImageView) view.findViewById(R.id.ivBackArrow);
        res = ClientSingleton.IS_DARK_THEME ? R.raw.numpad_backspase_night : R.raw.numpad_backspase;
        MobileApplication.setSvgToView(ivBackArrow, res);

        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        llPlus = (LinearLayout) view.findViewById(R.id.llPlus);
        ivSendSmsButton = (MyImageView) view.findViewById(R.id.ivSendSmsButton);
        ivSendSmsButton.setVisibility(View.GONE);
        ivPlus = (MyImageView) view.findViewById(R.id.ivPlus);
        ibAddContact = (MyImageView) view.findViewById(R.id.ibAddContact);
        // The add-contact button gets the night image whatever the theme is.
        res = R.raw.numpad_activity_night;
        MobileApplication.setSvgToView(ibAddContact, res);
        Log.e(getClass().getSimpleName(), "NumpadFragment ibAddContact.getVisibility() "+ibAddContact.getVisibility());
        // These two checks force the plus row hidden and the add-contact button shown, whatever
        // the layout declares.
        if(llPlus.getVisibility() != View.GONE)
            llPlus.setVisibility(View.GONE);
        if(ibAddContact.getVisibility() != View.VISIBLE)
            ibAddContact.setVisibility(View.VISIBLE);
        ibAddContact.setOnClickListener((View v) -> {
            if(context.checkCallExternalContactPermission()) {
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                // Started through the activity, so the picked contact arrives in MainActivity with
                // request code PICK_CONTACT_REQUEST.
                getMainActivity().startActivityForResult(intent, MainActivity.PICK_CONTACT_REQUEST);
            }
        });
        Log.e(getClass().getSimpleName(), "NumpadFragment llPlus.getVisibility() "+llPlus.getVisibility());

        res = ClientSingleton.IS_DARK_THEME ? R.raw.combobox_arrow_night : R.raw.menu_down;
        MobileApplication.setSvgToView((MyImageView) view.findViewById(R.id.ibHideKeyboard), res);
        // Clearing the text first makes the text watcher run searchCall with an empty string,
        // which restores the full list before the keypad is hidden.
        view.findViewById(R.id.ibHideKeyboard).setOnClickListener(v -> {
            String str = keyboard.getEditText().getText().toString();
            if(str.length() != 0){
                keyboard.getEditText().setText("");
            }
            hideDialer();
        });
        // Set the adapter
        recyclerView.setLayoutManager(new MyLinearLayoutManager(recyclerView));
        recyclerView.setHasFixedSize(true);
        recyclerView.setDrawingCacheEnabled(false);
        // The fragment itself is passed as the click listener, so row actions call back into the
        // overrides in this class.
        callHistoryRecyclerViewAdapter = new CallHistoryRecyclerViewAdapter(this, false);
        recyclerView.setAdapter(callHistoryRecyclerViewAdapter);
        // Scrolling hides or shows the activity's surrounding views through hideViews and
        // showViews.
        recyclerView.setOnScrollListener(new HidingScrollListener(){
            @Override public void onHide(){
                context.hideViews(null);
            }
            @Override public void onShow(){
                context.showViews(null);
            }
            @Override public void onStateIdle() {
                // Runs only while the keypad is hidden. The count of fully visible rows is last
                // minus first plus one, so first 0 and last 5 give 6; if the adapter holds 6 items
                // or fewer, everything fits on screen and the activity's views are shown again,
                // since no scroll could bring them back.
                if(keyboard.getVisibility() != View.GONE) return;
                int cnt = ((MyLinearLayoutManager)recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition()
                        - ((MyLinearLayoutManager)recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition() + 1;
                if (callHistoryRecyclerViewAdapter.getItemCount() <= cnt) {
                    context.showViews(null);
                }
            }
        });
        // hideDialer runs before the first load, so the fragment always opens on the list rather
        // than the keypad.
        hideDialer();
        updateFragment();
        Log.e(getClass().getSimpleName(), "NumpadFragment llPlus.getVisibility() "+llPlus.getVisibility());
        Log.e(getClass().getSimpleName(), "NumpadFragment callHistoryRecyclerViewAdapter created "+callHistoryRecyclerViewAdapter);
    }


    /**
     * Every change, including setText("") done by code, lowercases the whole text and passes it to
     * searchCall, so clearing the keypad after a call also resets the list.
     */
    class SearchTextWatcher implements TextWatcher {
        String number = "";
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            number = s.toString().toLowerCase();
        }
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        @Override public void afterTextChanged(Editable s) {
            searchCall(s.toString().toLowerCase());
        }
    }


    /**
     * Passes a tel: URI only when the text has at least 7 characters and all of them are digits:
     * "5551234" becomes tel:5551234, while "12345" or "55-1234" give null data. If starting the
     * intent throws, a plain contact insert screen is opened instead, and the keypad is cleared in
     * both cases.
     */
    private void createContact(View view){
        if(context.checkCallExternalContactPermission()) {
            String number = keyboard.getEditText().getText().toString();
            try {
                Intent intent = new Intent("com.android.contacts.action.SHOW_OR_CREATE_CONTACT",
                        number.length() < 7 || !StringUtils.isNumeric(number) ? null : Uri.parse("tel:" + number));
                intent.putExtra("com.android.contacts.action.FORCE_CREATE", true);
                getMainActivity().startActivityForResult(intent, MainActivity.PICK_CREATE_CONTACT_REQUEST);
            } catch (Exception e) {
                Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                getMainActivity().startActivityForResult(intent, MainActivity.PICK_CREATE_CONTACT_REQUEST);
            }
            keyboard.getEditText().setText("");
        }
    }

    /**
     * Returns quietly when there is no connector yet; otherwise its only effect is to log the
     * CONTACTS_EXPORTED property.
     */
    public void initContactsRequest() throws Exception {
        ClientConnector clientConnector = ClientSingleton.getClassSingleton().getClientConnector();
         if(clientConnector == null) return;
        MobileApplication.toLog(getClass().getSimpleName(), "CONTACTS_EXPORTED="+clientConnector.getProperty(Constants.CONTACTS_EXPORTED));
    }

    /**
     * Reads the keypad text itself, so an empty keypad is ignored; clearing afterwards runs the
     * text watcher and reloads the full list.
     */
    public void makeClickCall(){
        String number = keyboard.getEditText().getText().toString();
        if(number.isEmpty())return;
        MobileApplication.makeAudioCall(getActivity(), null, number, true);
        keyboard.getEditText().setText("");
    }

    public MyKeyboard getKeyboard(){
        return keyboard;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Wrapper that prints and drops any exception from setCallIsHistory.
     */
    public void updateCallIsHistory(){
        try {
            setCallIsHistory(false);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads the list at once, then posts ACTION_REQUEST so the contacts request runs on the main
     * loop later; the post is skipped while context is still null.
     */
    public void setCallIsHistory(boolean isCall){
        if (callHistoryRecyclerViewAdapter == null) return;
        callHistoryRecyclerViewAdapter.setCallsItems("");
        if (context == null) return;
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = ACTION_REQUEST;
        mServiceHandler.sendMessage(msg);
    }


    @Override public void onAvatarClick(SessionInfo sessionInfo) {
        context.openChatWithSessionInfo(sessionInfo);
    }

    @Override public void onHideDialer() {
        hideDialer();
    }

    /**
     * An empty query reloads everything with the "onCreate" tag, while updateFragment passes an
     * empty tag; any other text filters the list through collectInList.
     */
    public void searchCall(String nameOrNumber){
        Log.e(getClass().getSimpleName(), "searchCall str="+nameOrNumber);
        if(callHistoryRecyclerViewAdapter == null) return;
        if(nameOrNumber.length() == 0){
            callHistoryRecyclerViewAdapter.setCallsItems("onCreate");
        }else{
            callHistoryRecyclerViewAdapter.collectInList(nameOrNumber);
        }
    }

    /**
     * The main floating button comes back only when the activity's search layout is not showing.
     */
    public void hideDialer(){
        keyboard.setVisibility(View.GONE);
        if(!context.isSearchLayoutVisibility()) context.setMainFabVisibility(View.VISIBLE);
    }
    /**
     * The search layout is hidden at once, but the keypad appears only when the handler runs
     * ACTION_VISIBILITY on a later main-loop pass.
     */
    public void showDialer(){
        context.hideSearchLayout();
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = ACTION_VISIBILITY;
        mServiceHandler.sendMessage(msg);
    }

    public interface OnFragmentInteractionListener {
        void onMakeCallInteraction(String number);
    }

    /**
     * The contact must carry a non-null number; an empty number places no call and leaves the
     * keypad unchanged.
     */
    public void makeCall(final ContactInfo contactInfo){
        final String phoneNumber = contactInfo.getNumber();
        if(phoneNumber.length() > 0) {
            MobileApplication.makeAudioCall(getActivity(), contactInfo);
            keyboard.getEditText().setText("");
        }
    }
    /**
     * One-shot: it acts only when phoneRequested is set, hands the number to the system with
     * ACTION_CALL, then clears both the keypad and phoneRequested so it cannot be repeated.
     */
    public void makeCall(){
        if(phoneRequested != null) {
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + phoneRequested));
            getMainActivity().startActivity(intent);
            keyboard.getEditText().setText("");
            phoneRequested = null;
        }
    }

    /**
     * Builds a confirm dialog: the negative button only dismisses it, and the positive button
     * opens WebviewActivity with the onlineconnection extra set to true.
     */
    private void makeMobileCall(){
        AlertDialog alertDialog;
        final MainActivity activity = getMainActivity();
        alertDialog = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle( context.getString(R.string.mobile_call_title))
                .setMessage( context.getString(R.string.mobile_call_message))
                .setNegativeButton(context.getString(R.string.chat_change_name_no), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                    }
                }).setPositiveButton(context.getString(R.string.sip_title1), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(context, WebviewActivity.class);
                        intent.putExtra("onlineconnection", true);
                        context.startActivity(intent);
                    }
                }).create();

        // Touching outside does not dismiss the dialog, so one of the two buttons has to be
        // pressed.
        alertDialog.setCanceledOnTouchOutside(false);
        // Dialog buttons exist only once the dialog is shown, so the negative button's margins and
        // text color are applied in this listener.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button cancel = ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                int margin =  MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                layoutParams.setMargins(margin,0,margin,0);
                cancel.setLayoutParams(layoutParams);
                cancel.setTextColor(ContextCompat.getColor(activity, R.color.item_title));
            }
        });

        alertDialog.show();
    }

    /**
     * For each listed session with unread items, sends a read report and posts ACTION_NEW_COUNT so
     * that row's counter is refreshed on the main thread; the global new-message check runs once
     * afterwards, and only if at least one report was sent.
     */
    public void sendDeliveryReport(){
        if(callHistoryRecyclerViewAdapter == null || callHistoryRecyclerViewAdapter.getItems() == null) return;
        boolean isSend = false;
        for(SessionInfoObject infoObject : callHistoryRecyclerViewAdapter.getItems()) {
            SessionInfo sessionInfo = ClientSingleton.getClassSingleton().getClientConnector().getSessionInfo(infoObject.getSessionId());
            if (sessionInfo != null && sessionInfo.getNewMessagesCount() > 0){
                isSend = true;
                ClientSingleton.getClassSingleton().getClientConnector().sendRead(sessionInfo);
                Message msg = mServiceHandler.obtainMessage();
                msg.obj = sessionInfo.getSessionId();
                msg.arg1 = ACTION_NEW_COUNT;
                mServiceHandler.sendMessage(msg);
            }
        }
        if (isSend) NewMessagesControl.checkNewMessages(500);
    }


    /**
     * Builds an SMS dialog: a text box between two 1-pixel spacer rows. Send posts the message to
     * the number on the keypad, then clears the keypad and the list; Cancel only clears the
     * keypad. Both buttons then hide the soft keyboard.
     */
    public void onSendSmsToNumber() {
        try {
            // Opening the soft keyboard can fail, for instance when no view has focus, so the
            // error is caught and the dialog is still shown.
            showKeyboard();
        } catch (final Exception e) {
            e.printStackTrace();
        }
        final int length = MobileApplication.getApplicationResources().getDimensionPixelSize(R.dimen.send_log_height);
        LinearLayout dialogLayout = new LinearLayout(context);
        dialogLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, length));
        dialogLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout ll_top = new LinearLayout(context);
        ll_top.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        dialogLayout.addView(ll_top);

        //------------------(define cursor)
        final EditText messageInput = new EditText(getActivity());
        try {
            MobileApplication.getInstance().setCursorColor(messageInput, getResources().getColor(R.color.cursorColor));
        } catch (Exception e) {
            e.printStackTrace();
        }
        dialogLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        messageInput.setGravity(Gravity.TOP| Gravity.LEFT);
        // Padding is given in raw pixels, not density-scaled units.
        messageInput.setPadding(30, 10, 30, 10);
        messageInput.setMaxLines(10);
        final int buttonSize = ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.button_big_size);
        messageInput.setMaxLines(10);
        // The minimum height equals the big button size, so an empty box is never shorter than one
        // button.
        messageInput.setMinHeight(buttonSize);
        messageInput.setTextColor(getActivity().getResources().getColor(R.color.textColor));
        dialogLayout.addView(messageInput);
        //------------------(end cursor)
        LinearLayout ll_bottom = new LinearLayout(context);
        ll_bottom.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        dialogLayout.addView(ll_bottom);
        AlertDialog alertDialog = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(getResources().getString(R.string.send_sms_message))
                .setView(dialogLayout)
                .setPositiveButton(getResources().getString(R.string.send_sms), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        String message = messageInput.getText().toString();
                        // With an empty message nothing is sent and the keypad keeps its text, but
                        // the keyboard is still hidden and the dialer shown again.
                        if (!message.isEmpty()) {
                            String number = keyboard.getEditText().getText().toString();
                            AudioCaller.sendSMS(context, number, message);
                            keyboard.getEditText().setText("");
                            callHistoryRecyclerViewAdapter.setCallsItems("");
                        }
                        try {
                            hideSoftKeyboard(messageInput);
                        } catch (final Exception e) {
                            e.printStackTrace();
                        }
                        showDialer();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.chat_change_name_no), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        keyboard.getEditText().setText("");
                        try {
                            hideSoftKeyboard(messageInput);
                        } catch (final Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            // Same button restyling as in makeMobileCall, applied after show because the button
            // does not exist before then.
            @Override
            public void onShow(DialogInterface dialog) {
                Button cancel = ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                int margin =  MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                layoutParams.setMargins(margin,0,margin,0);
                cancel.setLayoutParams(layoutParams);
                cancel.setTextColor(ContextCompat.getColor(context, R.color.item_title));
            }
        });

        alertDialog.show();
    }
    @Override public void openChatWithSessionInfo(final SessionInfo sessionInfo) {
        context.openChatWithSessionInfo(sessionInfo);
    }

    /**
     * Rows with no parties are ignored. For status -3 with a last message of status 6, the number
     * is taken from that message's call party; in every other case the first party is called.
     */
    @Override public void onAudioCallClick(final SessionInfo logItem) {
        if(logItem.getParties().isEmpty())return;
        ContactInfo contactInfo = logItem.getParties().get(0);
        if(logItem.getStatus() == -3) {
            if(logItem.getLastMessage() != null && logItem.getLastMessage().getStatus() == 6) {
                final String number = logItem.getLastMessage().getCallPartyNumber();
                MobileApplication.makeAudioCall(context, logItem, number, true);
            }else{
                MobileApplication.makeAudioCall(context, contactInfo);
            }
        }else{
            MobileApplication.makeAudioCall(context, contactInfo);
        }
    }

    @Override public void onSendSmsOrMessageClick(final SessionInfo logItem) {
        context.openChatWithSessionInfo(logItem);
    }
    /**
     * Reads the first party without checking for an empty list. The contact is stored on the
     * application object before the viewer starts. List members open the new profile viewer with
     * the activity receiving the result; other contacts open the Ringo viewer only when their
     * status is 0 and their state is -1, and otherwise nothing happens.
     */
    @Override public void onInfoClick(final SessionInfo sessionInfo){
        ContactInfo contactInfo = sessionInfo.getParties().get(0);
        MobileApplication.getInstance().setObjectParsel(contactInfo);
        if(ClientSingleton.getClassSingleton().isMemberOfList(contactInfo)) {
            Intent intent = new Intent(context, UserProfileViewerActivityNew.class);
            // Started from the activity, so the result for PROFILE_SCROLLING_ACTIVITY goes to MainActivity.
            context.startActivityForResult(intent, MainActivity.PROFILE_SCROLLING_ACTIVITY);
        }else{
            if(MobileApplication.getContactStatus(contactInfo) == 0 && contactInfo.getState() == -1) {
                Intent intent = new Intent(context, RingoContactProfileViewerActivity.class);
                // Started from the fragment, so the result for PROFILE_SCROLLING_ACTIVITY comes back to this fragment.
                startActivityForResult(intent, MainActivity.PROFILE_SCROLLING_ACTIVITY);
            }
        }
    }

    @Override public void onVideoCallClick(SessionInfo sessionInfo) {
        AudioCaller.makeVideoCall(context, sessionInfo.getParties().get(0));
    }

    /**
     * The confirmation text depends on whether the client works with channels: remove chat if so,
     * remove call if not.
     */
    @Override public void onListLongPressed(SessionInfo sessionInfo) {
        context.onListLongPressed(sessionInfo,
                ClientSingleton.getClassSingleton().isWithChannels() ? R.string.remove_chat_dialog : R.string.remove_call_dialog);
    }

    /**
     * Only rows currently attached to the layout manager are visited; any whose action buttons are
     * showing have them hidden.
     */
    @Override public void checkedHolders() {
        final MyLinearLayoutManager layoutManager = (MyLinearLayoutManager)recyclerView.getLayoutManager();
        for (int i = 0; i < layoutManager.getChildCount(); i++) {
            View itemView = layoutManager.getChildAt(i);
            if(itemView != null) {
                ViewHolder holder = (ViewHolder) recyclerView.getChildViewHolder(itemView);
                if(holder != null && holder.llActionButtons.getVisibility() == View.VISIBLE) {
                    holder.hideActionButtons();
                }
            }
        }
    }

    /**
     * Runs on an AsyncTask: the progress bar is shown before the work, each listed session is
     * removed in the background, and the progress bar is hidden and the list reloaded afterwards.
     */
    public void removeCallHistory(){
        new RemoveCallsTaskClass().execute();
    }

    class RemoveCallsTaskClass extends AsyncTask<Void, Void, Void> {
        @Override protected Void doInBackground(Void... voids) {
            try {
                // One try covers the whole loop, so the first failing removal stops it and the
                // sessions after it stay in place.
                for (SessionInfoObject sessionInfoObject : callHistoryRecyclerViewAdapter.getItems()) {
                    ClientSingleton.getClassSingleton().getClientConnector().removeCallHistory(sessionInfoObject.getSessionId());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        @Override protected void onPreExecute() {
            setProgressBarVisibility(View.VISIBLE);
        }
        @Override protected void onPostExecute(Void result) {
            setProgressBarVisibility(View.GONE);
            callHistoryRecyclerViewAdapter.setCallsItems("");
        }
    }

    /**
     * Delegates to the activity, so the progress bar shown belongs to MainActivity, not to this
     * fragment.
     */
    @Override public void setProgressBarVisibility(final int visibility){
        getMainActivity().setProgressBarVisibility(visibility);
    }

    @Override public void smoothScrollToPosition(int index){
        // Focus is cleared first so that a focused child does not hold the list in place during
        // the smooth scroll.
        recyclerView.clearFocus();
        recyclerView.smoothScrollToPosition(index);
    }

    @Override public void onCallLongClick(final SessionInfoObject item){
        // DeleteCallsActivity reads the current values from the singleton, so they are set before
        // the intent starts. Result DELETE_CALL_ACTIVITY returns to this fragment.
        ClientSingleton.getClassSingleton().setObjectParsel(callHistoryRecyclerViewAdapter.getValues());
        Intent intent = new Intent(context, DeleteCallsActivity.class);
        intent.putExtra("sessionId",  item.getSessionId());
        startActivityForResult(intent, MainActivity.DELETE_CALL_ACTIVITY);
    }
    // show softKeyboard
    public void showKeyboard(){
        final InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the window token of the activity's focused view; getCurrentFocus returns null when
        // nothing has focus, which makes this line throw.
        inputMethodManager.toggleSoftInputFromWindow(context.getCurrentFocus().getWindowToken(), InputMethodManager.SHOW_FORCED, 0);
    }

    // hide softKeyboard
    public void hideSoftKeyboard(EditText e) {
        // Focus is cleared before the input method is asked to hide for this field's window.
        e.clearFocus();
        InputMethodManager inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(e.getWindowToken(), 0);
    }
    /**
     * Visits every adapter position, but findViewHolderForAdapterPosition returns null for rows
     * not laid out, so only visible rows that match the session refresh their avatar and last
     * message.
     */
    public void updateHolder(String sessionId){
        if(callHistoryRecyclerViewAdapter == null) return;
        for (int index =0; index < callHistoryRecyclerViewAdapter.getValues().size(); index ++) {
            final ViewHolder holder = ((ViewHolder)recyclerView.findViewHolderForAdapterPosition(index));
            if (holder != null && sessionId.equals(holder.mItem.getSessionInfo().getSessionId())) {
                holder.updateAvatar();
                holder.updateLastMessage();
            }
        }
    }
    /**
     * Same scan as updateHolder, run from ACTION_NEW_COUNT; only a visible row for the given
     * session refreshes its counter.
     */
    public void setNewCallsCounter(String sessionId){
        if(callHistoryRecyclerViewAdapter == null) return;
        for (int index =0; index < callHistoryRecyclerViewAdapter.getValues().size(); index ++) {
            final ViewHolder holder = ((ViewHolder)recyclerView.findViewHolderForAdapterPosition(index));
            if (holder != null && sessionId.equals(holder.mItem.getSessionInfo().getSessionId())) {
                holder.setNewCallsCounter();
            }
        }
    }
}
