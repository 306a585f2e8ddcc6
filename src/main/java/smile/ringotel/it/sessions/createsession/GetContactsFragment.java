/*
 * Shows the contact list as a RecyclerView with a fast-scroll thumb and an alphabet index bar, and
 * forwards search and refresh requests from the host activity to GetContactsRecyclerViewAdapter.
 * The host must implement OnSessionsListener; onAttach stores it before onCreateView hands it to
 * the adapter, which in turn hands it to each row's ViewHolder. setContacts and updateHolder use
 * the adapter and RecyclerView built in onCreateView, so they need the view to exist before they
 * are called.
 */
package smile.ringotel.it.sessions.createsession;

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
import smile.ringotel.it.sessions.createsession.sessionholder.OnSessionsListener;
import smile.ringotel.it.sessions.createsession.sessionholder.ViewHolder;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnSessionsListener} interface.
 */
public class GetContactsFragment extends Fragment {
    /**
     * Gives access to the list created in onCreateView; it is null until then.
     */
    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    private static final String ARG_CONTACTS = "arg_contacts";
    private int mColumnCount = 1;
    /**
     * The host activity, captured in onAttach; it receives the picked contact.
     */
    private OnSessionsListener mListener;
    private View mView;
    private GetContactsRecyclerViewAdapter addToChatAdapter;
    private TextInputEditText about;
    private IndexLayoutManager mIndexLayoutManager;
    private Context context;
    private ObservableRecyclerView recyclerView;
    private List<ContactInfo> mValues = new ArrayList<>();

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public GetContactsFragment() {
    }

    @SuppressWarnings("unused")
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
        // The layout's floating button and progress container are hidden below because this screen
        // uses neither.
        mView = inflater.inflate(R.layout.fragment_contactsimport_list, container, false);

        // Set the adapter
        Context context = mView.getContext();
        recyclerView = (ObservableRecyclerView) mView.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new MyLinearLayoutManager(context));
        // Building the adapter starts the first, unfiltered contact load right away.
        addToChatAdapter = new GetContactsRecyclerViewAdapter(mListener);
        recyclerView.setAdapter(addToChatAdapter);

        recyclerView.setThumbColor(getResources().getColor(R.color.colorPrimary));
        recyclerView.setPopupBgColor(getResources().getColor(R.color.colorPrimary));
        recyclerView.setPopupTextColor(getResources().getColor(R.color.textColor));

        mIndexLayoutManager = (IndexLayoutManager) mView.findViewById(R.id.index_layout);
        // Attaching ties the index bar to the list so that touching a letter can scroll it.
        mIndexLayoutManager.attach(recyclerView);
        mView.findViewById(R.id.fab).setVisibility(View.GONE);
        mView.findViewById(R.id.pbcontainer).setVisibility(View.GONE);

        return mView;
    }

    /**
     * Passes the search text through to start a background refilter; the adapter must already
     * exist.
     */
    public void setContacts(String toString) {
        addToChatAdapter.setContacts(toString);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws when the host does not implement the listener, so a row click can never reach a
        // missing listener.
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
     * Redraws the attachment or avatar view of every visible row whose item matches the given id,
     * which may be a user id or a session id.
     */
    public void updateHolder(String id) {
        List<ContactInfo> contactInfos = (addToChatAdapter.getValues());
        for (int i = 0; i < contactInfos.size(); i++) {
            // This returns null for rows that are not currently laid out, so rows off screen are
            // skipped; they pick up the new image when they are bound again.
            ViewHolder holder = (ViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
            if (holder != null) {
                if (holder.mItem instanceof ContactInfo) {
                    ContactInfo item = holder.mItem;
                    // Contacts are matched by the user id the client derives for them.
                    if (id.equals(ClientSingleton.getClassSingleton().getUserID(item))) {
                        holder.updateAttach();
                    }
                } else {
                    // Session items match on their own session id, or, for a one-party session, on
                    // that party's user id.
                    SessionInfo item = (SessionInfo) (Object) holder.mItem;
                    if (id.equals(item.getSessionId())) {
                        holder.updateAttach();
                    } else if (item.getParties().size() == 1 && id.equals(item.getParties().get(0).getUserID())) {
                        holder.updateAttach();
                    }
                }
            }

        }

    }

}
