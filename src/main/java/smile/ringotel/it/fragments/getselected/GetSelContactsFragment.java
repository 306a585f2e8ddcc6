/*
 * Hosts a scrollable list of contacts the user can pick, backed by
 * GetSelContactsRecyclerViewAdapter. newInstance stores the search flag and session id in the
 * arguments, onCreate reads them back, and onCreateView builds the list. It then wires either a
 * letter index bar (normal mode) or a focused text field (search mode) and asks the adapter to
 * load the session's contacts with an empty filter. Picks live in the static checkedItems list,
 * which the adapter edits and which outlives any single fragment instance. updateHolder lets
 * callers refresh the avatars of visible rows that match a user or session id.
 */
package smile.ringotel.it.fragments.getselected;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.recylcerview.IndexLayoutManager;
import smile.android.api.util.scrollrecyclerlistview.ObservableRecyclerView;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.getselected.holder.SelViewHolder;

/**
 * A fragment listing contacts that can be selected.
 */
public class GetSelContactsFragment extends Fragment  {

    private static final String ARG_CONTACTS = "arg_contacts";


    private String sessionId;
    private int mColumnCount = 1;
    /**
     * Shared by every instance and by the adapter's setChecked. ContactInfo objects are added on
     * check and removed by equality on uncheck, and nothing here ever clears the list.
     */
    public static List checkedItems = new ArrayList<>();

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    private GetSelContactsRecyclerViewAdapter addToChatAdapter;


    public GetSelContactsRecyclerViewAdapter getAddToChatAdapter() {
        return addToChatAdapter;
    }

    private ObservableRecyclerView recyclerView;
    private IndexLayoutManager mIndexLayoutManager;
    /**
     * Decides how onCreateView builds the screen: false attaches the index bar, true focuses the
     * etAbout field. It is read from the arguments in onCreate, before the view exists.
     */
    private boolean isSearchMode = false;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public GetSelContactsFragment() {
    }

    /**
     * Use this factory rather than the constructor so the flags survive re-creation; the keys
     * "search" and "sessionId" must match the ones read in onCreate.
     */
    @SuppressWarnings("unused")
    public static GetSelContactsFragment newInstance(boolean isSearchMode, String sessionId) {
        GetSelContactsFragment fragment = new GetSelContactsFragment();
        Bundle args = new Bundle();
        args.putBoolean("search", isSearchMode);
        args.putString("sessionId", sessionId);
        fragment.setArguments(args);
        return fragment;
    }


    @SuppressWarnings("unused")
    private Context context;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no arguments, isSearchMode stays false and sessionId stays null, so the adapter
        // loads every contact and skips session handling.
        if (getArguments() != null) {
            isSearchMode = getArguments().getBoolean("search");
            sessionId = getArguments().getString("sessionId");
        }

    }

    private TextInputEditText about;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.getsel_contacts_fragment_list, container, false);

        // Set the adapter
        Context context = view.getContext();
        recyclerView = (ObservableRecyclerView) view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The adapter gets the fragment so that its view holders can call back into it.
        addToChatAdapter = new GetSelContactsRecyclerViewAdapter(this, isSearchMode);
        recyclerView.setAdapter(addToChatAdapter);
        recyclerView.setThumbColor(getResources().getColor(R.color.colorPrimary));
        recyclerView.setPopupBgColor(getResources().getColor(R.color.colorPrimary));
        recyclerView.setPopupTextColor(getResources().getColor(R.color.listsColor));

        if (!isSearchMode) {
            // The index layout is looked up only in normal mode, so in that mode the inflated
            // layout must contain R.id.index_layout or attach throws a NullPointerException.
            mIndexLayoutManager = (IndexLayoutManager) view.findViewById(R.id.index_layout);
            mIndexLayoutManager.attach(recyclerView);
        } else {
            about = view.findViewById(R.id.etAbout);
            if (about != null){
                about.requestFocus();
            }
        }
        // Loading is asynchronous, so the list stays empty until the adapter's background task
        // delivers its results.
        addToChatAdapter. updateData(sessionId, "");
        return view;
    }

    /**
     * Returns the typed text, or the field's hint when nothing was typed. about is assigned only
     * in search mode in onCreateView, so call this only on a search-mode fragment whose view has
     * been created.
     */
    public String getRequestInfo() {
        String request = about.getText().toString();
        if (request.length() == 0){
            request = about.getHint().toString();
        }
        return request;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }
    /**
     * Filters as the user types: each edit reruns the adapter load with the lowercased text, which
     * the background task matches against lowercased contact fields.
     */
    class SearchTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void afterTextChanged(Editable s) {
            String text = s.toString().toLowerCase();
            if (s == null || s.length() == 0){
                getAddToChatAdapter().updateData(sessionId, "");
            }
            getAddToChatAdapter().updateData(sessionId, text);
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    };


    /**
     * Walks every adapter position, but only rows currently laid out have a holder; the rest
     * return null and are skipped. Contact rows match on user id. Session rows match on session id
     * or, when the session has exactly one party, on that party's user id.
     */
    public void updateHolder(String id) {
        for (int i = 0; i < getAddToChatAdapter().getValues().size(); i++){
            final SelViewHolder holder = (SelViewHolder) getRecyclerView().findViewHolderForAdapterPosition(i);
            if (holder != null) {
                if (holder.mItem instanceof ContactInfo){
                    ContactInfo item = holder.mItem;
                    if (id.equals(ClientSingleton.getClassSingleton().getUserID(item))){
                        holder.updateAvatar();
                    }
                } else {
                    SessionInfo item = (SessionInfo) (Object) holder.mItem;
                    if (id.equals(item.getSessionId())) {
                        holder.updateAvatar();
                    } else if (item.getParties().size() == 1 && id.equals(item.getParties().get(0).getUserID())) {
                        holder.updateAvatar();
                    }
                }
            }

        }
    }
}
