/*
 * Shows a scrollable, alphabet-indexed list of contacts and sessions to start a new session from,
 * inside CreateSessionActivity. onAttach takes the host as both that activity type and the
 * OnSessionsListener. onCreateView hands that listener to the adapter, so row choices reach the
 * host. The list is filled in onViewCreated and narrowed by setContacts. updateHolder refreshes
 * the rows on screen that match a given id.
 */
package smile.ringotel.it.fragments.fragment_sessions.createsession;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.recylcerview.IndexLayoutManager;
import smile.android.api.util.recylcerview.MyLinearLayoutManager;
import smile.android.api.util.scrollrecyclerlistview.ObservableRecyclerView;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_sessions.createsession.sessionholder.OnSessionsListener;
import smile.ringotel.it.fragments.fragment_sessions.createsession.sessionholder.ViewHolder;

public class CreateSessionFragment extends Fragment {

    private static final String ARG_CONTACTS = "arg_contacts";
    private int mColumnCount = 1;
    private CreateSessionRecyclerViewAdapter addToChatAdapter;
    private IndexLayoutManager mIndexLayoutManager;
    private ObservableRecyclerView recyclerView;
    private OnSessionsListener mListener;
    private View mView;
    /**
     * Host activity set in onAttach; it serves as the context for the list's layout manager.
     */
    private CreateSessionActivity context;


    public RecyclerView getRecyclerView() {
        return recyclerView;
    }


    /**
     * No arguments bundle is set; the list content comes entirely from the adapter.
     */
    public static CreateSessionFragment newInstance() {
        CreateSessionFragment fragment = new CreateSessionFragment();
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
        recyclerView = mView.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new MyLinearLayoutManager(context));


        // mListener is already set here, because onAttach runs before onCreateView.
        addToChatAdapter = new CreateSessionRecyclerViewAdapter(mListener);
        recyclerView.setAdapter(addToChatAdapter);
        recyclerView.setThumbColor(getResources().getColor(R.color.colorPrimary));
        recyclerView.setPopupBgColor(getResources().getColor(R.color.colorPrimary));
        recyclerView.setPopupTextColor(getResources().getColor(R.color.textColor));

        // Attaches the index bar to the list so it can jump through the entries.
        mIndexLayoutManager = mView.findViewById(R.id.index_layout);
        mIndexLayoutManager.attach(recyclerView);

        // The shared contacts layout's floating button and progress container are not used on this
        // screen.
        mView.findViewById(R.id.fab).setVisibility(View.GONE);
        mView.findViewById(R.id.pbcontainer).setVisibility(View.GONE);

        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The adapter is loaded only once the view exists, since it is created in onCreateView.
        addToChatAdapter.updateContactList();
    }

    /**
     * Requires onCreateView to have run, because the adapter is created there.
     */
    public void setContacts(String filter) {
        addToChatAdapter.searchContacts(filter);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a CreateSessionActivity that implements OnSessionsListener; any other
        // host fails here with ClassCastException.
        this.context = (CreateSessionActivity) context;
        mListener = (OnSessionsListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }



    /**
     * Walks every adapter position, refreshing rows that match contactID. A contact matches on its
     * user id. A session matches on its session id, or, with exactly one party, on that party's
     * user id. For example, "u1" matches a one-party session whose party is u1.
     */
    public void updateHolder(String contactID) {
        for (int position =0;position<addToChatAdapter.getValues().size();position++)
        {
            // Positions that are not laid out return null and are skipped.
            ViewHolder viewHolder = (ViewHolder)recyclerView.findViewHolderForAdapterPosition(position);

            if (viewHolder != null)
            {
                Object object  = viewHolder.mItem;

                if (object instanceof ContactInfo)
                {
                    ContactInfo user = (ContactInfo)object;

                    // contactID must not be null, since equals is called on it.
                    if (contactID.equals(ClientSingleton.getClassSingleton().getUserID(user)))
                    {
                        viewHolder.updateAttach();
                    }
                } else if (object instanceof SessionInfo)
                {
                    SessionInfo sessionInfo = (SessionInfo)object;

                    if (contactID.equals(sessionInfo.getSessionId()))
                    {
                        viewHolder.updateAttach();
                    } else if (sessionInfo.getParties().size() == 1
                            && contactID.equals(sessionInfo.getParties().get(0).getUserID()))
                    {
                        viewHolder.updateAttach();

                    }
                }


            }
        }

    }


}
