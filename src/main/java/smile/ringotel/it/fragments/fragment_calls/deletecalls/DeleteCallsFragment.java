/*
 * Lists sessions for deletion in a RecyclerView. onCreate takes the list that ClientSingleton
 * holds as its object parcel and clears that slot. onCreateView builds the adapter and attaches a
 * filter to the host's search field, and onViewCreated hands the list to the adapter. The host
 * calls selectAll and getSelectedSessions, while the adapter reports back through the IFrameAction
 * methods, which forward selection counts to the activity. onAttach must run first: it stores the
 * host cast to DeleteCallsActivity, which onCreateView needs.
 */
package smile.ringotel.it.fragments.fragment_calls.deletecalls;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.SessionInfoObject;
import smile.android.api.util.recylcerview.MyLinearLayoutManager;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.contactlist.OnListFragmentInteractionListener;
import smile.ringotel.it.fragments.fragment_contacts.importcontacts.IFrameAction;

public class DeleteCallsFragment extends Fragment implements IFrameAction {

    private RecyclerView recyclerView;
    private FloatingActionButton fabC;
    private List<SessionInfoObject> list = new ArrayList<>();
    private DeleteCallsRecyclerViewAdapter deleteCallsRecyclerViewAdapter;
    /**
     * The host activity, set in onAttach; onCreateView uses it for the layout manager and to find
     * the search field in the activity's layout.
     */
    private DeleteCallsActivity context;

    public DeleteCallsFragment() {
    }

    @SuppressWarnings("unused")
    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @SuppressWarnings("unused")
    public static DeleteCallsFragment newInstance() {
        DeleteCallsFragment fragment = new DeleteCallsFragment();
        Bundle args = new Bundle();
        fragment.setArguments( args);
        return fragment;
    }

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate( savedInstanceState);
        // The parcel is cleared right after copying, so the list is consumed once; if nothing was
        // put there, the list stays empty.
        List<SessionInfoObject> object = (List<SessionInfoObject>) ClientSingleton.getClassSingleton().getObjectParsel();
        if ( object != null) {
            list.addAll( object );
            ClientSingleton.getClassSingleton().setObjectParsel( null );
        }

        getArguments();
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate( R.layout.fragment_tab_numpad, container, false);

        recyclerView = (RecyclerView) view.findViewById( R.id.list );
        recyclerView.setLayoutManager( new MyLinearLayoutManager( context ));
        recyclerView.setHasFixedSize( true );

        try {
            deleteCallsRecyclerViewAdapter = new DeleteCallsRecyclerViewAdapter( this );
            recyclerView.setAdapter( deleteCallsRecyclerViewAdapter );

            fabC = (FloatingActionButton )view.findViewById( R.id.fabKeyPad );
            // The numpad layout's floating button and keyboard are hidden, leaving only the list.
            fabC.setVisibility( View.GONE );

            // The search field belongs to the activity layout, so it is found through the host
            // rather than this fragment's view; an exception anywhere in this block is printed and
            // the view is still returned.
            final EditText textView = (EditText) context.findViewById(R.id.etSearch);
            textView.addTextChangedListener( new SearchTextWatcher() );
            textView.setTextColor( getActivity().getResources().getColor( R.color.textColor ));
            view.findViewById( R.id.keyboard).setVisibility( View.GONE );
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState) {
        // The list captured in onCreate reaches the adapter only here, once the view exists.
        setProgressBarVisibility( View.VISIBLE );
        deleteCallsRecyclerViewAdapter.updateList( list );
    }

    class SearchTextWatcher implements TextWatcher {
        /**
         * Lower-cased snapshot of the text before each change, compared in afterTextChanged.
         */
        String oldStr = "";

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            oldStr = charSequence.toString().toLowerCase();
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged( Editable editable) {
            String newStr = editable.toString().toLowerCase();

            // No refilter when both texts are blank or equal after lower-casing: "A" to "a" and "
            // " to "" are both skipped.
            if ((oldStr.trim().isEmpty() && newStr.trim().isEmpty()) || oldStr.equals( newStr )) {
                return;
            }

            if ( editable == null) {
                newStr = "";
            }

            // An empty query restores the full list through updateList(); anything else is
            // searched as typed, in lower case, so "ab" changed to "a " searches for "a ".
            if( newStr.isEmpty() ){
                deleteCallsRecyclerViewAdapter.updateList();
            }else {
                deleteCallsRecyclerViewAdapter.searchInList(newStr);
            }
        }
    }

    @Override
    public void setProgressBarVisibility( int visibility) {

    }


    public void selectAll(boolean b) {
        deleteCallsRecyclerViewAdapter.selectAll( b );
    }

    public List<SessionInfoObject> getSelectedSessions() {
        return deleteCallsRecyclerViewAdapter.getSelectedSessions();
    }

    @Override
    public void setListViewVisibility( boolean b ) {
        // The flag is inverted: true hides the list and false shows it.
        recyclerView.setVisibility( b ?  View.GONE : View.VISIBLE );
    }

    /**
     * Both count callbacks reach the same activity method, so either one updates the header title.
     */
    @Override
    public void setSelectedContactsCount( int count ) {
        context.setSelectedSessionsCount( count );
    }

    @Override
    public String wasUpdated() {
        return context.wasUpdated();
    }


    @Override
    public void setSelectedSessionsCount(int trackCount ) {
        context.setSelectedSessionsCount( trackCount );
    }

    /**
     * Unlike the watcher, this passes the text to the adapter without lower-casing it.
     */
    public void setContacts(String cut ) {
        deleteCallsRecyclerViewAdapter.searchInList( cut );
    }

    @Override
    public void onAttach( Context context ) {
        super.onAttach( context );
        // The check only needs the listener interface, but the cast below requires the host to be
        // DeleteCallsActivity itself.
        if (!( context instanceof OnListFragmentInteractionListener)) {
            throw new RuntimeException( context.toString() + " must implement OnListFragmentInteractionListener");
        }

        this.context = (DeleteCallsActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

}
