/*
 * Shows the contacts that can be added to or given the current call, and passes each user choice
 * to the host activity. When the view is built, it collects user IDs from the line's contacts.
 * Outside transfer mode it also adds every slot contact. The IDs go to the adapter, and the
 * fragment wires the floating button, the dial pad, the call button and the activity's search box.
 * onAttach stores the host as both listener and context, and onCreateView depends on both. A
 * global layout listener tracks the soft keyboard so the dial pad and the search field can be
 * reset when it closes.
 */
package smile.android.api.audio.call.addtoconference;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import smile.android.api.R;
import smile.android.api.audio.call.addtoconference.contactlist.ContactsRecyclerViewAdapter;
import smile.android.api.audio.call.keyboard.CallKeyboard;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.recylcerview.IndexLayoutManager;
import smile.android.api.util.recylcerview.MyLinearLayoutManager;
import smile.android.api.util.scrollrecyclerlistview.ObservableRecyclerView;
import smile.cti.client.ContactInfo;

public class AddGetSelectedFragment extends Fragment {

    /**
     * Set in onAttach, which runs before onCreateView. It is used to find etSearch, which lives in
     * the activity layout rather than in this fragment's view.
     */
    AddToConferenceActivity context;

    private OnListFragmentInteractionListener mListener;
    private int mColumnCount = 1;
    private ContactsRecyclerViewAdapter contactsRecyclerViewAdapter;

    private IndexLayoutManager mIndexLayoutManager;
    FloatingActionButton fabC;

    /**
     * Whether the soft keyboard was showing on the previous layout pass. The layout listener
     * compares the current pass against this value.
     */
    private boolean showKeyBoard;
    CallKeyboard myKeyboard;

    private int lineHash;
    private boolean isConferenceMode;
    private boolean isTransferMode;
    private boolean isVideoMode;


    private ObservableRecyclerView recyclerView;

    public RecyclerView getRecyclerView(){
        return recyclerView;
    }

    /**
     * Packs the line hash and the three mode flags into the arguments, where onCreate reads them
     * back. Because they are arguments, they survive the fragment being recreated.
     */
    public static AddGetSelectedFragment newInstance(int lineHash, boolean isTransferMode, boolean isConferenceMode, boolean isVideoMode) {
        AddGetSelectedFragment fragment = new AddGetSelectedFragment();
        Bundle args = new Bundle();
        args.putInt(Constants.LINE_INFO_HASH, lineHash);
        args.putBoolean(Constants.IS_CONFERENCE_MODE, isConferenceMode);
        args.putBoolean(Constants.IS_TRANSFER_MODE, isTransferMode);
        args.putBoolean(Constants.IS_VIDEO_MODE, isVideoMode);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            lineHash = getArguments().getInt(Constants.LINE_INFO_HASH);
            // Defaults to true only when the key is absent. newInstance always writes the key, so
            // the default matters only for fragments made another way.
            isConferenceMode = getArguments().getBoolean(Constants.IS_CONFERENCE_MODE, true);
            isTransferMode = getArguments().getBoolean(Constants.IS_TRANSFER_MODE);
            isVideoMode = getArguments().getBoolean(Constants.IS_VIDEO_MODE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_addcontacts_list, container, false);

        recyclerView = (ObservableRecyclerView) view.findViewById(R.id.contactsrecyclerC);

        recyclerView.setLayoutManager(new MyLinearLayoutManager(context));

        // set your color you like
        recyclerView.setThumbColor(getResources().getColor(R.color.te70colorAccent));
        recyclerView.setPopupBgColor(getResources().getColor(R.color.te70colorAccent));
        recyclerView.setPopupTextColor(getResources().getColor(R.color.textColor));

        try {

            // User IDs for the line's contacts come first, then the slot contacts. Duplicates are
            // not removed.
            final List<String> contactUsers = new ArrayList<>();

            // If no line matches lineHash, this step adds nothing and the list starts empty.
            ClientSingleton.getClassSingleton().getLineInfo(lineHash).ifPresent(lineInfo -> {
                for (ContactInfo connectedContactInfo : lineInfo.getContacts()) {
                    contactUsers.add(ClientSingleton.getClassSingleton().getUserID(connectedContactInfo));
                }
            });

            // In transfer mode only the line's own contacts are offered.
            if (!isTransferMode) {
                Iterator<ContactInfo> iterator = ClientSingleton.getClassSingleton().getClientConnector().getContactInfos();
                while (iterator.hasNext()) {
                    final ContactInfo contactInfo = iterator.next();
                    if (contactInfo.isSlot())
                        contactUsers.add(ClientSingleton.getClassSingleton().getUserID(contactInfo));
                }
            }

            // mListener was set in onAttach. The adapter reports item clicks to it.
            contactsRecyclerViewAdapter = new ContactsRecyclerViewAdapter(contactUsers, mListener, isConferenceMode, isVideoMode);
            recyclerView.setAdapter(contactsRecyclerViewAdapter);

            myKeyboard = (CallKeyboard) view.findViewById(R.id.keyboardAdd);

            fabC = (FloatingActionButton) view.findViewById(R.id.fabC);
            // The floating button appears only in conference mode. There it sends the contacts
            // ticked in the adapter to onJoinToConference.
            if (!isConferenceMode)
                fabC.setVisibility(View.GONE);
            else {
                Bitmap bitmap = ClientSingleton.getClassSingleton().getImageCache().svgToBitmap(isConferenceMode ? R.raw.profile_audio_call : R.raw.ic_dialpad, false);
                fabC.setImageBitmap(bitmap);
                fabC.setOnClickListener(v -> {
                    if (isConferenceMode) {

                        final List<ContactInfo> selectedContacts = contactsRecyclerViewAdapter.getSelectedContacts();
                        mListener.onJoinToConference(selectedContacts);

                    } else {

                        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(context.findViewById(R.id.etSearch).getWindowToken(), 0);

                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            public void run() {
                                if (!((EditText) context.findViewById(R.id.etSearch)).getText().toString().isEmpty())
                                    ((EditText) context.findViewById(R.id.etSearch)).setText("");
                                fabC.hide();
                                myKeyboard.setVisibility(View.VISIBLE);
                            }
                        }, 300);

                    }
                });
            }


            EditText editText = (EditText) context.findViewById(R.id.etSearch);

            // Runs on every layout pass and detects the soft keyboard from the visible frame. For
            // example, with a root height of 2000 and a visible bottom of 1200, the gap is 800,
            // which is more than 300 (15%), so the keyboard counts as showing. With a visible
            // bottom of 1950 the gap is only 50, so it does not.
            view.findViewById(R.id.frameScreen).getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                Rect r = new Rect();
                view.findViewById(R.id.frameScreen).getWindowVisibleDisplayFrame(r);
                int screenHeight = view.findViewById(R.id.frameScreen).getRootView().getHeight();
                int keypadHeight = screenHeight - r.bottom;
                boolean isKeyboardShowing = false;
                if (keypadHeight > screenHeight * 0.15) { // if more than 15% of the screen, its probably a keyboard ...
                    isKeyboardShowing = true;
                }

                // Acts only if the keyboard was up on the previous pass. It swaps the dial pad
                // back to the floating button and clears the dialed text. If the keyboard has now
                // closed, it also unfocuses and empties the search box, and the watcher then
                // restores the full list.
                if (showKeyBoard) {
                    if (myKeyboard.getVisibility() == View.VISIBLE) {
                        fabC.show();
                        myKeyboard.setVisibility(View.GONE);
                        myKeyboard.getEditText().setText("");
                    }

                    editText.setCursorVisible(true);

                    if (!isKeyboardShowing) {
                        editText.clearFocus();
                        editText.setCursorVisible(false);
                        editText.setText("");
                    }

                }

                // Stored for the next pass, so the block above only fires after a pass where the
                // keyboard was seen.
                showKeyBoard = isKeyboardShowing;
            });

            editText.addTextChangedListener(new SearchTextWatcher());
            editText.setTextColor(getActivity().getResources().getColor(R.color.textColor));
            // The shared layout contains a send button that this screen hides.
            view.findViewById(R.id.ivSendSmsButton).setVisibility(View.GONE);


            MyImageView ibAddContact = (MyImageView) view.findViewById(R.id.ibAddContact);
            ibAddContact.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.ic_activity));
            ibAddContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Delegates to the host, which opens the phone's contact picker.
                    mListener.onMakeCallFromContactsBook();

                }
            });

            boolean isDarkTheme = ClientSettings.getBoolean(Constants.IS_DARK_THEME);


            MyImageView ibHideKeyboard = (MyImageView) view.findViewById(R.id.ibHideKeyboard);
            ibHideKeyboard.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().svgToBitmap(R.raw.menu_down, false));
            ibHideKeyboard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Returns from the dial pad to the list view and discards the typed digits.
                    fabC.show();
                    myKeyboard.setVisibility(View.GONE);
                    myKeyboard.getEditText().setText("");
                }
            });


            Bitmap bitmap = ClientSingleton.getClassSingleton().getImageCache().svgToBitmap(R.raw.nav_audiocall, false);
            MyImageView ibCall = (MyImageView) view.findViewById(R.id.ibCall);
            ibCall.setImageBitmap(bitmap);
            ibCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Empty dial pad input does nothing beyond hiding the soft keyboard.
                    String target = myKeyboard.getEditText().getText().toString();
                    InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(context.findViewById(R.id.etSearch).getWindowToken(), 0);

                    if (target.length() > 0) {
                        if (mListener != null) {
                            // mListener is null after onDetach. In that case the call is skipped,
                            // but the digits are still cleared.
                            mListener.onMakeCallInteraction(target);
                        }

                        myKeyboard.getEditText().setText("");
                    }

                }
            });


            MyImageView ivBackArrow = (MyImageView) view.findViewById(R.id.ivBackArrow);
            Bitmap bitmapDel = ClientSingleton.getClassSingleton().getImageCache().svgToBitmap(isDarkTheme ? R.raw.numpad_backspase_night : R.raw.numpad_backspase, false);
            ivBackArrow.setImageBitmap(bitmapDel);


            mIndexLayoutManager = (IndexLayoutManager) view.findViewById(R.id.index_layout);
            // Binds the index strip to the list so that tapping a letter can scroll the list.
            mIndexLayoutManager.attach(recyclerView);


            // Fills the list with all contacts for the first time.
            contactsRecyclerViewAdapter.updateContactList();

        } catch (Exception e) {
            // Any failure during setup is only printed. The view is still returned, possibly with
            // only some parts wired.
            e.printStackTrace();
        }

        return view;
    }


    /**
     * Filters the list by search. The adapter is only created in onCreateView, so this must run
     * after it.
     */
    public void setContacts(String search) {

        contactsRecyclerViewAdapter.searchInList(search);
    }

    public IndexLayoutManager getIndexLayoutManager() {
        return mIndexLayoutManager;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener or attaching fails. The following cast also
        // requires the host to be AddToConferenceActivity.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }

        this.context = (AddToConferenceActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that callbacks arriving after detach do not reach the old activity.
        mListener = null;
    }

    /**
     * Refilters the adapter when the search text changes. It compares lower-cased text from before
     * and after each edit.
     */
    class SearchTextWatcher implements TextWatcher {

        String oldStr = "";

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Captured before each edit so that afterTextChanged can tell whether the text really
            // changed.
            oldStr = s.toString().toLowerCase();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String str = s.toString().toLowerCase();

            // Skips no-op edits. For example, typing a space into an empty box gives "" then " ",
            // which are both blank, so the list is left alone. Changing "Ann" to "ann" also
            // matches after lower-casing and is skipped.
            if (oldStr.trim().isEmpty() && str.trim().isEmpty() || oldStr.equals(str))
                return;

            if (s == null)
                str = "";

            // Clearing the box restores the full list. Any other text, untrimmed and lower-cased,
            // goes to searchInList.
            if (str.isEmpty())
                contactsRecyclerViewAdapter.updateContactList();
            else {
                contactsRecyclerViewAdapter.searchInList(str);
            }
        }

    }


}
