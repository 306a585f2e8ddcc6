/*
 * Hosts the provider list: it inflates a list layout, wires a vertical RecyclerView to a
 * CreateSipProviderAdapter and asks the adapter to load its items right away. The hosting
 * SipAccountsActivity, captured in onAttach, serves as the provider click listener. While loading,
 * the adapter calls back into setSipProgressBar.
 */
package smile.ringotel.it.settings.sipaccounts.fragments.add_provider;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import smile.android.api.util.recylcerview.MyLinearLayoutManager;
import smile.ringotel.it.R;
import smile.ringotel.it.settings.sipaccounts.SipAccountsActivity;
import smile.ringotel.it.settings.sipaccounts.fragments.classes.ProviderHeader;

/**
 * A fragment representing a list of Items.
 */
public class CreateSipProviderFragment extends Fragment {

    /**
     * Set in onAttach, which runs before onCreateView, so it is ready when the adapter is built;
     * the cast requires the host to be a SipAccountsActivity.
     */
    private SipAccountsActivity activity;
    private RecyclerView recyclerView;
    private RelativeLayout sipProgressBar;
    private CreateSipProviderAdapter saViewRecyclerViewAdapter;


    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public CreateSipProviderFragment() {
    }

    public static CreateSipProviderFragment newInstance() {
        CreateSipProviderFragment fragment = new CreateSipProviderFragment();
        return fragment;
    }

    public RecyclerView getRecyclerView(){
        return recyclerView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sipaccounts_list, container, false);

        // The activity is passed as the OnProviderClickListener, so provider taps reach it.
        saViewRecyclerViewAdapter = new CreateSipProviderAdapter(activity, this);
        // Looked up before updateItems runs, because that call can show the progress bar through
        // setSipProgressBar straight away.
        sipProgressBar = view.findViewById(R.id.sipProgressBar);

        // Set the adapter
        Context context = view.getContext();
        recyclerView = view.findViewById(R.id.list);
        RecyclerView.LayoutManager layoutManager = new MyLinearLayoutManager(recyclerView);
        ((MyLinearLayoutManager) layoutManager).setAutoMeasureEnabled(false);
        ((MyLinearLayoutManager) layoutManager).setOrientation(RecyclerView.VERTICAL);
        ((MyLinearLayoutManager) layoutManager).setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        recyclerView.setLayoutManager(layoutManager);
        // A fixed size tells the RecyclerView that adapter changes do not alter its own size, and
        // up to 50 off-screen rows are kept without rebinding.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(50);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.setAdapter(saViewRecyclerViewAdapter);
        // A failure while starting the load is only printed; the view is still returned, with an
        // empty list.
        try {
            saViewRecyclerViewAdapter.updateItems();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return view;
    }

    /**
     * Takes a View visibility constant such as VISIBLE or GONE; the adapter calls it from
     * main-thread code.
     */
    public void setSipProgressBar(int visibility){
        sipProgressBar.setVisibility(visibility);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (SipAccountsActivity) getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnProviderClickListener {
        /**
         * Receives the tapped row's header, including the trailing no-argument one.
         */
        void onProviderClickListener(ProviderHeader item);
    }
}
