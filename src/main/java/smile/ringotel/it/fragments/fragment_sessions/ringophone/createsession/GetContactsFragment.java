/*
 * Hosts a searchable, letter-indexed list of contacts in a RecyclerView backed by
 * GetContactsRecyclerViewAdapter. The host supplies an OnSessionsListener in onAttach, and
 * onCreateView hands it to the adapter, which starts loading as soon as it is constructed. Once
 * the view exists, callers narrow the list through setContacts and refresh single avatars through
 * updateHolder.
 */
package smile.ringotel.it.fragments.fragment_sessions.ringophone.createsession;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.recylcerview.IndexLayoutManager;
import smile.android.api.util.recylcerview.MyLinearLayoutManager;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.createsession.sessionholder.OnSessionsListener;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.createsession.sessionholder.ViewHolder;

public class GetContactsFragment extends Fragment {

    private static final String ARG_CONTACTS = "arg_contacts";
    private GetContactsRecyclerViewAdapter addToChatAdapter;
    private OnSessionsListener mListener;
    private Context context;
    private View mView;
    private int mColumnCount = 1;
    private IndexLayoutManager mIndexLayoutManager;
    private RecyclerView recyclerView;
    public RecyclerView getRecyclerView(){
        return recyclerView;
    }
    private List<ContactInfo> mValues = new ArrayList<ContactInfo>();

    public static GetContactsFragment newInstance() {
        GetContactsFragment fragment = new GetContactsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_contactsimport_list, container, false);
        Context context = mView.getContext();
        recyclerView = (RecyclerView) mView.findViewById(R.id.recyclerview);
        RecyclerView.LayoutManager layoutManager = new MyLinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter's constructor starts loading all contacts with an empty filter. mListener is
        // already set at this point because onAttach runs before onCreateView.
        addToChatAdapter = new GetContactsRecyclerViewAdapter(mListener);
        recyclerView.setAdapter(addToChatAdapter);
        mIndexLayoutManager = (IndexLayoutManager) mView.findViewById(R.id.index_layout);
        mIndexLayoutManager.attach(recyclerView);
        mView.findViewById(R.id.fab).setVisibility(View.GONE);
        mView.findViewById(R.id.pbcontainer).setVisibility(View.GONE);
        return mView;
    }

    /**
     * Valid only after onCreateView has created the adapter; before that addToChatAdapter is null.
     * The text is matched case-insensitively in the background, and the list changes only when
     * that search finishes.
     */
    public void setContacts(String searchText) {
        addToChatAdapter.setContacts(searchText);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement OnSessionsListener fails here, before any view or adapter
        // is created.
        if (context instanceof OnSessionsListener) {
            mListener = (OnSessionsListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Refreshes the avatar of each bound row that belongs to the given ID. Only rows that
     * currently have a holder can be refreshed; findViewHolderForAdapterPosition returns null for
     * the others, and those are skipped.
     */
    public void updateHolder(String sessionOrUserID) {

        ViewHolder mHolder;

        for (int i = 0; i < addToChatAdapter.getValues().size(); i++) {
            mHolder = (ViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
            if (mHolder==null) continue;
            // A contact row matches on its user ID. Any other item is treated as a SessionInfo and
            // matches on its session ID or, for a session with exactly one party, on that party's
            // user ID. For example, a one-to-one session with user "42" is refreshed when "42" is
            // passed.
            if (mHolder.mItem instanceof ContactInfo) {
                if (sessionOrUserID.equals(ClientSingleton.getClassSingleton().getUserID(mHolder.mItem))) {
                    mHolder.avatarOnAttach();
                }
            } else {
                SessionInfo sessionInfo = (SessionInfo) (Object) mHolder.mItem;
                if (sessionOrUserID.equals(sessionInfo.getSessionId()))
                    mHolder.avatarOnAttach();
                else if (sessionInfo.getParties().size() == 1) {
                    ContactInfo partyContact = sessionInfo.getParties().get(0);
                    if (sessionOrUserID.equals(partyContact.getUserID()))
                        mHolder.avatarOnAttach();
                }
            }
        }
    }
}
