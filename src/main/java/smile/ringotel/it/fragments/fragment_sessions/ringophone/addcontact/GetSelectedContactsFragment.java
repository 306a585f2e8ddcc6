/*
 * Shows contacts in a scrolling list for the user to pick from. newInstance packs the two lists
 * and a flag into fragment arguments, and onCreate unpacks them into the fields. onCreateView
 * copies the candidate list into mValues and builds GetSelectedContactsAdapter from it, the second
 * list, the host listener and the flag, then attaches the index bar. onAttach requires the host to
 * implement OnAddContactListener, and Android calls it before onCreate and onCreateView, so the
 * listener and activity are set when the adapter is built.
 */
package smile.ringotel.it.fragments.fragment_sessions.ringophone.addcontact;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.util.MyParsel;
import smile.android.api.util.recylcerview.IndexLayoutManager;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.createsession.PRCreateSessionActivity;
import smile.ringotel.it.sessions.groupsessions.groupsessions.OnAddContactListener;

public class GetSelectedContactsFragment extends Fragment {

    private static final String ARG_MEMBERS = "arg_members";
    private static final String ARG_PARTIES = "arg_parties";
    private static final String ARG_PUBLIC = "arg_public";
    private int mColumnCount = 1;

    private OnAddContactListener mListener;
    private RecyclerView recyclerView;
    private IndexLayoutManager mIndexLayoutManager;
    private Activity activity;
    private GetSelectedContactsAdapter addToChatAdapter;
    /**
     * Rows actually shown; onCreateView fills it from parties.
     */
    private List<ContactInfo> mValues = new ArrayList<>();
    /**
     * Raw list passed as the adapter's second argument, next to the shown rows.
     */
    private List members = new ArrayList<>();
    private List parties = new ArrayList<>();
    private boolean onlyPublic;

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public GetSelectedContactsFragment() { }

    /**
     * Each list is wrapped in a MyParsel so it can go into the Bundle with putSerializable;
     * isPublic becomes onlyPublic, which reaches the adapter.
     */
    public static GetSelectedContactsFragment newInstance(List members, List parties, boolean isPublic) {

        GetSelectedContactsFragment fragment = new GetSelectedContactsFragment();

        Bundle args = new Bundle();
        MyParsel pm = new MyParsel();
        pm.setList(members);

        MyParsel pp = new MyParsel();
        pp.setList(parties);

        args.putSerializable(ARG_MEMBERS, pm);
        args.putSerializable(ARG_PARTIES, pp);
        args.putBoolean(ARG_PUBLIC, isPublic);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Items are appended to the field lists, so they hold exactly what newInstance received.
        if (getArguments() != null) {
            MyParsel pm = (MyParsel) getArguments().getSerializable(ARG_MEMBERS);
            members.addAll(pm.getList());
            pm = (MyParsel) getArguments().getSerializable(ARG_PARTIES);
            parties.addAll(pm.getList());
            onlyPublic = getArguments().getBoolean(ARG_PUBLIC);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.getsel_contacts_fragment_list, container, false);
        Context context = view.getContext();

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        LinearLayoutManager llm = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(llm);

        // Clearing first means a recreated view (for example, after returning from the back stack)
        // starts from parties again instead of listing each contact twice.
        mValues.clear();
        mValues.addAll(parties);

        // The scroll listener is added only when the host is PRCreateSessionActivity and there is
        // at least one row; other hosts get a plain list.
        if (activity instanceof PRCreateSessionActivity) {
            RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
            if (lm instanceof LinearLayoutManager) {
                if(!mValues.isEmpty()) {
                    // Show the create-session bar only while the list is scrolled to the top
                    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                            super.onScrollStateChanged(recyclerView, newState);
                        }

                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);

                            // For example, at the top row 0 is the first fully visible row, so the
                            // bar is VISIBLE; once the list scrolls until row 3 is the topmost
                            // full row, the bar is GONE.
                            int findFirstCompletelyVisibleItemPosition = llm.findFirstCompletelyVisibleItemPosition();

                            // While the activity reports a search string, scrolling leaves the bar
                            // as it is.
                            if(!((PRCreateSessionActivity) activity).isHasSearchString()) {
                                if (findFirstCompletelyVisibleItemPosition == 0) {
                                    ((PRCreateSessionActivity) activity).setCreateSessionVisibility(View.VISIBLE);
                                } else if (findFirstCompletelyVisibleItemPosition != 0) {
                                    ((PRCreateSessionActivity) activity).setCreateSessionVisibility(View.GONE);
                                }
                            }
                        }
                    });
                }
            }
        }

        addToChatAdapter = new GetSelectedContactsAdapter(mValues, members, mListener, onlyPublic);
        recyclerView.setAdapter(addToChatAdapter);
        mIndexLayoutManager = view.findViewById(R.id.index_layout);
        mIndexLayoutManager.attach(recyclerView);

        return view;
    }

    /**
     * Forwards the search text to the adapter. This needs onCreateView to have run, because the
     * adapter field is null until then.
     */
    public void setContacts(String search){
        addToChatAdapter.setContacts(search);
    }

    public GetSelectedContactsAdapter getAddToChatAdapter() {
        return addToChatAdapter;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without OnAddContactListener is rejected here, so every later use of mListener in
        // the adapter has a host behind it.
        if (context instanceof OnAddContactListener) {
            mListener = (OnAddContactListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }

        activity = (Activity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only the listener is cleared; activity keeps the last host.
        mListener = null;
    }
}
