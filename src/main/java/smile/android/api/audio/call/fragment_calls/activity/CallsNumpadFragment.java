/*
 * Shows a dial pad above a call-history list and sends the typed number to the host activity.
 * onViewCreated runs create, which wires the buttons, builds the list adapter in init and then
 * loads it. Every edit in the pad goes through SearchTextWatcher to searchCall, which either
 * reloads the full list or filters it by the text. The host is captured in onAttach and must be a
 * CallsActivityWithNumpad, because the click handlers and the adapter use it for permissions,
 * calls and the contact picker. hideDialer and showDialer swap the pad and the floating keypad
 * button.
 */
package smile.android.api.audio.call.fragment_calls.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import smile.android.api.R;
import smile.android.api.audio.call.fragment_calls.CallHistoryRecyclerViewAdapter;
import smile.android.api.audio.call.fragment_calls.MyKeyboard;
import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.recylcerview.MyLinearLayoutManager;
import smile.cti.client.SessionInfo;

public class CallsNumpadFragment extends Fragment {

    /**
     * Set in onAttach by casting getActivity(), so any other host activity fails there with a
     * ClassCastException; it is read by the click handlers, the adapter constructor and
     * createSession.
     */
    private CallsActivityWithNumpad context;
    private CallHistoryRecyclerViewAdapter callHistoryRecyclerViewAdapter;

    private RecyclerView recyclerView;
    private MyKeyboard keyboard;
    private String phoneRequested;
    private MyImageView ibAddContact;
    private LinearLayout llPlus;
    private MyImageView ivPlus;
    private FloatingActionButton fabKeyPad;


    public static CallsNumpadFragment newInstance() {
        return new CallsNumpadFragment();
    }
    // ----------------------------------------------- LIFECYCLE -----------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.calls_numpad_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        getArguments();

        create(view);
    }



    /**
     * Does nothing until init has built the adapter; after that it reloads the adapter with an
     * empty-string argument.
     */
    public void updateFragment(){
        if (callHistoryRecyclerViewAdapter != null)
            callHistoryRecyclerViewAdapter.setCallsItems("");
    }

    private void create(@NonNull View view) {

        ClientSingleton classSingleton = ClientSingleton.getClassSingleton();
        ImageCache imageCache = classSingleton.getImageCache();
        int icKeypad = R.raw.nav_audiocall;
        Bitmap svgBitmap = imageCache.getSvgBitmap(icKeypad, false);
        // Btn Dialer get view
        keyboard = view.findViewById(R.id.keyboard);
        fabKeyPad = view.findViewById(R.id.fabKeyPad);
        Bitmap keypadBitmap = imageCache.getSvgBitmap(R.raw.ic_keypad);
        fabKeyPad.setImageBitmap(keypadBitmap);
        fabKeyPad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialer();
            }
        });
        // Btn Call get view
        MyImageView ibCall = view.findViewById(R.id.ibCall);
        ibCall.setImageBitmap(svgBitmap);
        // The call starts only for non-empty text and only when the host's audio-record permission
        // check returns true; makeClickCall tests for empty text again.
        ibCall.setOnClickListener(view1 -> {
           if (keyboard.getEditText().getText().toString().length() > 0
                   && context.checkAudioRecordPermission(true))
               makeClickCall();
       });
        int ivBackArrow = R.raw.numpad_backspase;
        // In the dark theme the night variant of the backspace icon replaces the default.
        if (ClientSingleton.IS_DARK_THEME)
            ivBackArrow = R.raw.numpad_backspase_night;
        Bitmap backspase = imageCache.getSvgBitmap(ivBackArrow, false);
        // Btn Backspace get view
        MyImageView ivBackspace = view.findViewById(R.id.ivBackArrow);
        ivBackspace.setImageBitmap(backspase);

        recyclerView = view.findViewById(R.id.list);
        keyboard = view.findViewById(R.id.keyboard);
        // Every edit, including the clearing done by makeClickCall and the hide button, reaches
        // searchCall through this watcher.
        keyboard.getEditText().addTextChangedListener(new SearchTextWatcher());
        llPlus = view.findViewById(R.id.llPlus);
        ibAddContact = view.findViewById(R.id.ibAddContact);
        ivPlus = view.findViewById(R.id.ivPlus);
        // At start the plus row is INVISIBLE, so it keeps its space, and the phone-book button is
        // shown; initContactsRequest later gives that button its icon and listener.
        llPlus.setVisibility(View.INVISIBLE);
        ibAddContact.setVisibility(View.VISIBLE);
        MyImageView ibHideKeyboard = (MyImageView) view.findViewById(R.id.ibHideKeyboard);

        int arrowDown = R.raw.combobox_arrow_night;
        Bitmap hideKeyboardBtn = imageCache.getSvgBitmap(arrowDown);
        ibHideKeyboard.setImageBitmap(hideKeyboardBtn);
        ibHideKeyboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text fires the watcher with an empty string, so searchCall reloads
                // the whole list with "onCreate" before the pad hides.
                if (keyboard.getEditText().getText().length() != 0)
                    keyboard.getEditText().setText("");
                hideDialer();
            }
        });

        // init must run first, because updateFragment does nothing while the adapter is still
        // null.
        init();
        updateFragment();


        // A failure here is only printed, so the view is still set up, but the phone-book button
        // may be left without its listener.
        try {
            initContactsRequest();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns early when the singleton has no client connector, which leaves the phone-book button
     * with no icon or listener. The picked contact comes back to the activity's onActivityResult
     * under PICK_CONTACT_REQUEST, because the activity, not this fragment, starts the picker.
     */
    public void initContactsRequest() throws Exception {
        if (ClientSingleton.getClassSingleton().getClientConnector() == null)
            return;
        Bitmap bitmap = ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.ic_call_phone_book);
        ibAddContact.setImageBitmap(bitmap);
        ibAddContact.setOnClickListener(view -> {
            if (context.checkCallExternalContactPermission()) {
                Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                context.startActivityForResult(i, CallsActivityWithNumpad.PICK_CONTACT_REQUEST);
            }
        });
    }

    /**
     * The number goes to the host first and the field is cleared after; clearing makes the watcher
     * reload the full list.
     */
    public void makeClickCall() {
        String text = keyboard.getEditText().getText().toString();
        if (text.isEmpty())
            return;
        context.onAudioCallClick(text);
        keyboard.getEditText().setText("");
    }

    public MyKeyboard getKeyboard() {
        return keyboard;
    }

    public RecyclerView getRecyclerView(){
        return this.recyclerView;
    }


    class SearchTextWatcher implements TextWatcher {

        String number = "";

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Holds the text as it was before each edit, lower-cased.
            number = s.toString().toLowerCase();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Lower-casing changes only letters, so a digit-only query such as "123" reaches
            // searchCall as it was typed.
            final String search = s.toString().toLowerCase();
            searchCall(search);
        }
    }

    /**
     * Sets up the list with a fixed-size layout, 50 cached item views and drawing cache on. The
     * adapter is built with the host activity, so this must run after onAttach.
     */
    private void init() {
        MyLinearLayoutManager llm = new MyLinearLayoutManager(recyclerView);
        recyclerView.setLayoutManager(llm);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(50);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        callHistoryRecyclerViewAdapter = new CallHistoryRecyclerViewAdapter(context);
        recyclerView.setAdapter(callHistoryRecyclerViewAdapter);

    }

    /**
     * With true, the list is reloaded only when the adapter holds no items; with false, it is
     * always reloaded. Both reloads re-run initContactsRequest, whose exception is passed on to
     * the caller.
     */
    public void setCallIsHistory(boolean isCallsHistory) throws Exception {
        if (callHistoryRecyclerViewAdapter == null) return;
        if (isCallsHistory){
            if (callHistoryRecyclerViewAdapter.getItemCount() == 0) {
                callHistoryRecyclerViewAdapter.setCallsItems("");
                initContactsRequest();
            }
        } else {
            callHistoryRecyclerViewAdapter.setCallsItems("");
            initContactsRequest();
        }
    }

    public void onAvatarClick(SessionInfo item){
        createSession(item);
    }
    public void onHideDialer(){
        hideDialer();
    }


    /**
     * An empty query, such as after the field is cleared, reloads the full list with "onCreate";
     * any other text goes to collectInList to filter the items.
     */
    private void searchCall(String likeName){
        if (callHistoryRecyclerViewAdapter == null)
            return;
        if (likeName.length() == 0)
            callHistoryRecyclerViewAdapter.setCallsItems("onCreate");
        else
            callHistoryRecyclerViewAdapter.collectInList(likeName);
    }

    /**
     * The pad hides at once, while the floating button's change is posted to its view queue and
     * runs after the current message.
     */
    private void hideDialer(){
        keyboard.setVisibility(View.GONE);
        fabKeyPad.post(()->{
            fabKeyPad.setVisibility(View.VISIBLE);
        });
    }
    /**
     * The reverse of hideDialer: the pad shows at once and the floating button hides on its posted
     * runnable.
     */
    private void showDialer(){
        keyboard.setVisibility(View.VISIBLE);
        fabKeyPad.post(()->{
            fabKeyPad.setVisibility(View.GONE);
        });
    }


    /**
     * Broadcasts OPEN_SESSION with the item's session id, then posts finish() to the main looper
     * 50 ms later instead of calling it directly.
     */
    public void createSession(SessionInfo item) {
        Intent intent = new Intent(Constants.OPEN_SESSION);
        intent.putExtra("sessionId", item.getSessionId());
        context.sendBroadcast(intent);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(()->{
            context.finish();
        },50);
    }


    @Override
    public void onAttach(@NonNull Context c) {
        super.onAttach(c);
        context = (CallsActivityWithNumpad) getActivity();
    }


}
