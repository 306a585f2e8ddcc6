/*
 * Hosts the trunk list in a RecyclerView and forwards list operations to its single adapter.
 * onAttach requires the host context to implement the listener interface and throws otherwise.
 * onCreateView sets up the layout manager, creates the adapter once per fragment instance and
 * starts a load. The adapter calls back into setSipProgressBar and uses getActivity() for strings.
 * addTrunk, updateTrunks and getTrunks need onCreateView to have run first, or the adapter is
 * still null.
 */
package smile.ringotel.it.settings.sipaccounts.fragments.viewaccounts;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Map;

import smile.android.api.util.recylcerview.MyLinearLayoutManager;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.R;

/**
 * A fragment representing a list of SIP accounts.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnAccountEnabledFragmentInteractionListener}
 * interface.
 */
public class SipAccountViewFragment extends Fragment {

    private static final String ARG_COLUMN_COUNT = "column-count";
    private int mColumnCount = 1;
    private OnAccountEnabledFragmentInteractionListener mListener;
    private SAViewRecyclerViewAdapter saViewRecyclerViewAdapter;
    private RecyclerView recyclerView;
    private RelativeLayout sipProgressBar;
    private List<ContactInfo> members;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public SipAccountViewFragment() {
    }

    /**
     * Sets no arguments bundle.
     */
    public static SipAccountViewFragment newInstance() {
        SipAccountViewFragment fragment = new SipAccountViewFragment();
        return fragment;
    }

    public  RecyclerView getRecyclerView() {
        return  recyclerView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sipaccounts_list, container, false);
        // Stays null until this runs, so setSipProgressBar called earlier would throw.
        sipProgressBar = view.findViewById(R.id.sipProgressBar);
        view.getContext();
        recyclerView = (RecyclerView) view.findViewById(R.id.list);

        MyLinearLayoutManager linearLayoutManager = new MyLinearLayoutManager(recyclerView);
        linearLayoutManager.setAutoMeasureEnabled(false);

        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        linearLayoutManager.setOverScrollMode(recyclerView.OVER_SCROLL_ALWAYS);
        recyclerView.setLayoutManager(linearLayoutManager);

        // Tells the RecyclerView that adapter changes never resize the view itself.
        recyclerView.setHasFixedSize(true);

        // Keeps up to 50 off-screen rows ready without rebinding them.
        recyclerView.setItemViewCacheSize(50);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        // Reused when the fragment instance outlives its view, so the list survives view
        // recreation. The listener it holds is the one passed at first creation, which onAttach
        // has set by this point.
        if (saViewRecyclerViewAdapter == null) {
            saViewRecyclerViewAdapter = new SAViewRecyclerViewAdapter(mListener, this);
        }
        recyclerView.setAdapter(saViewRecyclerViewAdapter);
        try {
            // Exceptions from the synchronous part of the load are printed, and the view is still
            // returned.
            saViewRecyclerViewAdapter.updateItems();
        } catch (Exception e) {
            e.printStackTrace();
        }


        return view;
    }


    public  void setSipProgressBar(int visibility) {
        sipProgressBar.setVisibility(visibility);
    }




    /**
     * Replaces the shown list with this one trunk.
     */
    public  void addTrunk(Map trunk){
        saViewRecyclerViewAdapter.addTrunk(trunk);
    }

    public void updateTrunks() {
        try {
            saViewRecyclerViewAdapter.updateItems();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the adapter's live list.
     */
    public List<Map> getTrunks() {
        return saViewRecyclerViewAdapter.getValues();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnAccountEnabledFragmentInteractionListener) {
            mListener = (OnAccountEnabledFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears only this field; the adapter keeps the listener it was given.
        mListener = null;
    }

    /**
     * The first method fires on a switch toggle with the already-updated map and the row's holder.
     * The second fires on a row click when "adm" is 0.
     */
    public interface OnAccountEnabledFragmentInteractionListener {
        void onAccountEnabledFragmentInteractionListener(Map trunk, SAViewRecyclerViewAdapter.ViewHolder holder);
        void onAccountEditFragmentInteractionListener(Map trunk);
    }
}
