/*
 * Hosts the list of contacts that can be added to a group or chat. onCreateView builds a
 * GetSelectedContactsAdapter from the parties and members handed in earlier and wires it to an
 * indexed, fast-scrolling RecyclerView. The host context must implement
 * OnAddToChatListFragmentInteractionListener; onAttach stores it and onCreateView passes it to the
 * adapter. setMembers and setSessionParties must run before the view is created, since their lists
 * are read only there.
 */
package smile.ringotel.it.fragments.fragment_contacts.addcontactstogroup;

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
import smile.android.api.util.scrollrecyclerlistview.ObservableRecyclerView;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.addcontactstogroup.holder.ViewHolder;

public class GetSelectedContactsFragment extends Fragment {

    private static final String ARG_CONTACTS = "arg_contacts";
    private static final String ARG_MODE = "arg_mode";

    private int mColumnCount = 1;

    private OnAddToChatListFragmentInteractionListener mListener;
    private GetSelectedContactsAdapter addToChatAdapter;
    private ObservableRecyclerView recyclerView;
    private IndexLayoutManager mIndexLayoutManager;
    private List<ContactInfo> members = new ArrayList<>();
    private List<ContactInfo> parties = new ArrayList<>();
    private List<ContactInfo> mValues = new ArrayList<>();

    public GetSelectedContactsFragment() {
    }

    /**
     * Appends rather than replaces, so repeated calls accumulate members.
     */
    public void setMembers(List<ContactInfo> members) {
        this.members.addAll(members);
    }

    /**
     * A non-empty parties list becomes the adapter's fixed source, so staff contacts are not
     * loaded.
     */
    public void setSessionParties(List<ContactInfo> parties) {
        this.parties.addAll(parties);
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public static GetSelectedContactsFragment newInstance() {
        return new GetSelectedContactsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.getsel_contacts_fragment_list, container, false);

        // Set the adapter
            Context context = view.getContext();
            recyclerView = view.findViewById(R.id.recyclerview);
            recyclerView.setLayoutManager(new MyLinearLayoutManager(context));
            // mValues keeps its earlier contents, so parties are appended to whatever it already
            // holds.
            mValues.addAll(parties);
            // mListener is already set here, because onAttach runs before onCreateView.
            addToChatAdapter = new GetSelectedContactsAdapter(mValues, members, mListener);
            recyclerView.setAdapter(addToChatAdapter);

            // Fast-scroll thumb and popup use the primary color, and the popup text uses
            // listsColor.
            recyclerView.setThumbColor(getResources().getColor(R.color.colorPrimary));
            recyclerView.setPopupBgColor(getResources().getColor(R.color.colorPrimary));
            recyclerView.setPopupTextColor(getResources().getColor(R.color.listsColor));

            // Attached after the adapter is set so the index view works with a populated
            // RecyclerView.
            mIndexLayoutManager = (IndexLayoutManager) view.findViewById(R.id.index_layout);
            mIndexLayoutManager.attach(recyclerView);

        return view;
    }

    /**
     * Needs onCreateView to have run; before that addToChatAdapter is null.
     */
    public void setContacts(String filter) {
        addToChatAdapter.setContacts(filter);
    }

    public GetSelectedContactsAdapter getAddToChatAdapter() {
        return addToChatAdapter;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast with a RuntimeException when the host cannot receive the callbacks.
        if (context instanceof OnAddToChatListFragmentInteractionListener) {
            mListener = (OnAddToChatListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to a detached context; the adapter keeps the
        // one it got at creation.
        mListener = null;
    }

    public void updateHolder(String key) {
        for (int i = 0; i < addToChatAdapter.getValues().size(); i++) {
            // Only rows with a bound holder return non-null, so off-screen positions are skipped.
            ViewHolder holder = (ViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
            if (holder != null && holder.mItem instanceof ContactInfo) {
                ContactInfo contactInfo = holder.mItem;
                // Refreshes the avatar of the row whose user ID equals key.
                if (key.equals(ClientSingleton.getClassSingleton().getUserID(contactInfo))) {
                    holder.avatarOnAttach();
                }
            } else if (holder != null) {
                SessionInfo sessionInfo = (SessionInfo) (Object) holder.mItem;
                if (key.equals(sessionInfo.getSessionId())) {
                    holder.avatarOnAttach();
                } else if (sessionInfo.getParties().size() == 1) {
                    if (key.equals(sessionInfo.getParties().get(0).getUserID())) holder.avatarOnAttach();
                }
            }
        }
    }

    /**
     * Implemented by the host context; one callback reports a row position and its checked state,
     * the other a single contact.
     */
    public interface OnAddToChatListFragmentInteractionListener {
        void onAddToChatListFragmentInteraction(int pos, boolean isChecked);
        void onAddToChatListFragmentInteraction(ContactInfo contactInfo);
    }
}
