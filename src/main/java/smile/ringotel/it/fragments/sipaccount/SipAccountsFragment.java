/*
 * Shows a list of SIP connection entries handed in through newInstance, and passes taps and long
 * presses on them to the host activity. newInstance stores the list in the arguments bundle and
 * onCreate reads it back. onCreateView then builds the RecyclerView adapter from that list and
 * from the listener captured in onAttach. A host that does not implement
 * OnListFragmentInteractionListener makes onAttach throw.
 */
package smile.ringotel.it.fragments.sipaccount;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import smile.ringotel.it.R;
import smile.util.ConnectionInfo;

/**
 * A list of SIP accounts, shown through {@link SipAccountsRecyclerViewAdapter}.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class SipAccountsFragment extends Fragment {

    private static final String ARG_ITEMS = "items";
    /**
     * Starts empty, so the adapter gets a list even when no arguments or no list were given.
     */
    private ArrayList<ConnectionInfo> items = new ArrayList<>();
    private OnListFragmentInteractionListener mListener;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public SipAccountsFragment() {
    }

    public static SipAccountsFragment newInstance(ArrayList<ConnectionInfo> items) {
        SipAccountsFragment fragment = new SipAccountsFragment();
        Bundle args = new Bundle();
        // Kept in the arguments bundle so the list comes back when the system recreates the
        // fragment through the empty constructor.
        args.putSerializable(ARG_ITEMS, items);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().getSerializable(ARG_ITEMS) != null) {
            items = (ArrayList<ConnectionInfo>) getArguments().getSerializable(ARG_ITEMS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sipaccounts_list, container, false);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        // onAttach runs before onCreateView, so mListener is already set when the adapter receives
        // it.
        recyclerView.setAdapter(new SipAccountsRecyclerViewAdapter(items, mListener));

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            // Throwing here stops a host without the listener as soon as it attaches, not at the
            // first tap.
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that the fragment holds no reference to the activity after it is detached.
        mListener = null;
    }

    /**
     * A tap and a long press on an account.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(ConnectionInfo item);
        void onListLongPressed(ConnectionInfo item);
    }
}
