/*
 * Shows a searchable, letter-indexed list of contacts that the user can tap, and redraws single
 * row avatars on request. The host activity must implement OnSessionsListener. onAttach stores it,
 * and onCreateView, which the lifecycle runs later, hands it to a new
 * GetContactsRecyclerViewAdapter that loads contacts in the background. setContacts reruns that
 * load with a search string. updateHolder finds the visible rows that belong to a user or session
 * ID and redraws their avatars.
 */
package smile.ringotel.it.fragments.fragment_sessions.getcontacts;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.recylcerview.IndexLayoutManager;
import smile.android.api.util.recylcerview.MyLinearLayoutManager;
import smile.android.api.util.scrollrecyclerlistview.ObservableRecyclerView;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_sessions.createsession.sessionholder.OnSessionsListener;
import smile.ringotel.it.fragments.fragment_sessions.createsession.sessionholder.ViewHolder;

public class GetContactsFragment extends Fragment {

    private static final String ARG_CONTACTS = "arg_contacts";

    private int mColumnCount = 1;

    private OnSessionsListener mListener;
    private List<ContactInfo> mValues = new ArrayList<>();
    private GetContactsRecyclerViewAdapter addToChatAdapter;
    private View mView;
    private Context context;
    private ObservableRecyclerView recyclerView;
    private TextInputEditText about;
    private IndexLayoutManager mIndexLayoutManager;

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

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
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        mView = inflater.inflate(R.layout.fragment_contactsimport_list, container, false);
        Context context = mView.getContext();

        recyclerView = (ObservableRecyclerView) mView.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new MyLinearLayoutManager(context));
        // mListener is already set here because onAttach runs before onCreateView; the adapter
        // starts its first, unfiltered load in its constructor.
        addToChatAdapter = new GetContactsRecyclerViewAdapter(mListener);
        recyclerView.setAdapter(addToChatAdapter);
        recyclerView.setThumbColor(getResources().getColor(R.color.colorPrimary));
        recyclerView.setPopupBgColor(getResources().getColor(R.color.colorPrimary));
        recyclerView.setPopupTextColor(getResources().getColor(R.color.textColor));

        mIndexLayoutManager = (IndexLayoutManager) mView.findViewById(R.id.index_layout);
        mIndexLayoutManager.attach(recyclerView);

        mView.findViewById(R.id.fab).setVisibility(View.GONE);
        mView.findViewById(R.id.pbcontainer).setVisibility(View.GONE);
        return mView;
    }

    /**
     * Valid only after onCreateView, since the adapter is created there; each call starts a new
     * background load that replaces the whole list.
     */
    public void setContacts(String search){
        addToChatAdapter.setContacts(search);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without OnSessionsListener fails at attach time rather than on the first tap.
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
     * Redraws the avatar of each row whose contact user ID, session ID, or single party's user ID
     * equals userId. Only rows that are laid out have a holder; the others get their avatar when
     * they are next bound.
     */
    public void updateHolder(String userId){
        for(int i = 0; i < addToChatAdapter.getValues().size(); i++) {
            // Returns null for positions with no bound view, such as rows scrolled off screen.
            ViewHolder viewHolder = (ViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
            if (viewHolder != null){
                if (viewHolder.mItem.getItem() instanceof ContactInfo){
                    ContactInfo contactInfo = (ContactInfo) viewHolder.mItem.getItem();
                    if (userId.equals(ClientSingleton.getClassSingleton().getUserID(contactInfo))){
                        viewHolder.updateAttach();
                    }
                } else {
                    SessionInfo sessionInfo = (SessionInfo) viewHolder.mItem.getItem();
                    if (userId.equals(sessionInfo.getSessionId())){
                        viewHolder.updateAttach();
                    } else if ((sessionInfo.getParties().size() == 1) && userId.equals(sessionInfo.getParties().get(0).getUserID())){
                        viewHolder.updateAttach();
                    }
                }
            }
        }
    }

}
