/*
 * Hosts the expandable list of SIP accounts and its progress overlay, and links the adapter to the
 * hosting activity. onAttach takes the activity as the listener, onCreateView builds the adapter
 * with that listener and starts the first load, and updateTrunks reloads on request. The adapter
 * calls back into setSipProgressBar and getExpandableListView from the main thread.
 */
package smile.ringotel.it.settings.sipaccounts.fragments.group_trunks;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import java.util.Map;

import smile.android.api.client.ClientSettings;
import smile.android.api.client.Constants;
import smile.ringotel.it.R;
import smile.ringotel.it.settings.sipaccounts.SipAccountsActivity;

/**
 * A fragment representing a list of Items.
 * Activities containing this fragment MUST implement the
 * {@link OnAccountEnabledFragmentInteractionListener} interface.
 */
public class GroupTrunkFragment extends Fragment {

    private  SipAccountsActivity activity;
    private RelativeLayout sipProgressBar;
    private CustomExpandableListAdapter expandableListAdapter;

    /**
     * Set in onAttach, which runs before onCreateView, so the adapter receives it; the adapter
     * keeps its own copy, so clearing this field in onDetach does not reach it.
     */
    private OnAccountEnabledFragmentInteractionListener mListener;
    private ExpandableListView expandableListView ;

    public GroupTrunkFragment() { }

    public static GroupTrunkFragment newInstance() {
        GroupTrunkFragment fragment = new GroupTrunkFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sipaccounts_grouplist, container, false);

        sipProgressBar = (RelativeLayout) view.findViewById(R.id.sipViewProgressBar);
        expandableListView = (ExpandableListView) view.findViewById(R.id.expandableListView);

        //Создание адаптера
        expandableListAdapter = new CustomExpandableListAdapter(this, mListener);
        expandableListView.setAdapter(expandableListAdapter);

        //Стрелка группы для светлой темы
        if (!ClientSettings.getBoolean(Constants.IS_DARK_THEME)) {
            // Only the light theme gets the custom arrow; the dark theme keeps the list's default
            // group indicator.
            Drawable d = getResources().getDrawable(R.drawable.group_arrow_selector);
            expandableListView.setGroupIndicator(d);
        }

        // The group is toggled here, and the result of collapseGroup or expandGroup is returned,
        // which marks the click handled when the group changed state.
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                if (expandableListView.isGroupExpanded(groupPosition)) {
                    return expandableListView.collapseGroup(groupPosition);
                } else {
                    return expandableListView.expandGroup(groupPosition);
                }
            }
        });

        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                // Returning false leaves child clicks unhandled here; rows react through their own
                // switch and layout_item listeners.
                return false;
            }
        });

        expandableListAdapter.collectTrunks();

        return view;
    }

    /**
     * Works only after onCreateView has found the overlay; the adapter posts its calls to the main
     * thread.
     */
    public void setSipProgressBar(int visibility) {
        sipProgressBar.setVisibility(visibility);
    }

    public void updateTrunks() {
        // Before the view exists there is no adapter, and the call does nothing.
        if (expandableListAdapter != null) {
            expandableListAdapter.collectTrunks();
        }
    }

    public ExpandableListView getExpandableListView() {
        return expandableListView;
    }

    public SipAccountsActivity getSipActivity() {
        return activity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException for any context that is not a SipAccountsActivity,
        // before the listener check runs.
        activity = (SipAccountsActivity) context;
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
        mListener = null;
    }

    /**
     * Callbacks from rows: the first gets an account map whose state was just set to 1 or 0
     * together with the row's holder, and the second gets an account map whose adm is 0.
     */
    public interface OnAccountEnabledFragmentInteractionListener {
        void onAccountEnabledFragmentInteractionListener(Map trunk, CustomExpandableListAdapter.ViewHolder holder);
        void onAccountEditFragmentInteractionListener(Map trunk);
    }
}
