/*
 * Shows the phone-book contact list inside ContactBookImportActivity, with an alphabetical index
 * bar, a search filter and a floating button that starts multi-selection. onAttach stores the host
 * activity, which onCreateView needs to build the layout manager, wire the FAB and attach a
 * SearchTextWatcher to the activity's etSearch field. onViewCreated shows the progress overlay and
 * asks ContactBookPhones to load the phone book with this fragment as the IContactsObserver. The
 * observer callbacks push the loaded list into ContactsBookRecyclerViewAdapter, toggle the views
 * and forward the selection count to the activity. The activity drives selection mode, select-all
 * and the selected-contact query through the public methods.
 */
package smile.ringotel.it.fragments.fragment_contacts.importcontacts;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

import smile.android.api.contactbook.ContactBookPhones;
import smile.android.api.contactbook.IContactsObserver;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.ContactInfoObject;
import smile.android.api.util.recylcerview.IndexLayoutManager;
import smile.android.api.util.recylcerview.MyLinearLayoutManager;
import smile.android.api.util.scrollrecyclerlistview.ObservableRecyclerView;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.contactlist.OnListFragmentInteractionListener;

public class ContactBookImportFragment extends Fragment implements IContactsObserver, IFrameAction{

    private OnListFragmentInteractionListener mListener;
    private IndexLayoutManager mIndexLayoutManager;
    private ContactsBookRecyclerViewAdapter contactsRecyclerViewAdapter;
    private ObservableRecyclerView recyclerView;
    /**
     * Typed as the concrete activity; onAttach casts the host, so any other host fails there.
     */
    private ContactBookImportActivity context;
    private FloatingActionButton fabC;
    private RelativeLayout rlProgressBar;

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Arguments are an empty bundle.
     */
    public static ContactBookImportFragment newInstance() {
        ContactBookImportFragment fragment = new ContactBookImportFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View baseView = inflater.inflate(R.layout.fragment_import_contacts_list, container, false);
        recyclerView = baseView.findViewById(R.id.contactsrecyclerC);

        // context comes from onAttach, which runs before onCreateView.
        recyclerView.setLayoutManager(new MyLinearLayoutManager(context));
        recyclerView.setThumbColor(getResources().getColor(R.color.te70colorAccent));
        recyclerView.setPopupBgColor(getResources().getColor(R.color.te70colorAccent));
        recyclerView.setPopupTextColor(getResources().getColor(R.color.textColor));
        // Any exception while wiring views is only printed, and the partially set up view is still
        // returned.
        try {
            contactsRecyclerViewAdapter = new ContactsBookRecyclerViewAdapter(this,mListener);
            recyclerView.setAdapter(contactsRecyclerViewAdapter);

            fabC = (FloatingActionButton) baseView.findViewById(R.id.fabC);
            final Bitmap bitmap = ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.ic_queue);
            fabC.setImageBitmap(bitmap);

            // Switches the activity header and the adapter to multi selection, then hides itself;
            // setSelectionMode shows it again on return to single mode.
            fabC.setOnClickListener(v -> {
                context.setCurrentViewMode(ContactBookImportActivity.MULTI_SELECTION);
                contactsRecyclerViewAdapter.setSelectionMode(ContactBookImportActivity.MULTI_SELECTION);
                fabC.hide();
            });


            // The search field lives in the activity layout, which setContentView loads before
            // this fragment is added.
            final EditText editText = context.findViewById(R.id.etSearch);
            editText.addTextChangedListener(new ContactBookImportFragment.SearchTextWatcher());
            editText.setTextColor(getActivity().getResources().getColor(R.color.textColor));

            mIndexLayoutManager = baseView.findViewById(R.id.index_layout);
            mIndexLayoutManager.attach(recyclerView);

            rlProgressBar = (RelativeLayout)baseView.findViewById(R.id.rlProgressBar);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return baseView;
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The progress overlay is shown before the phone-book load starts; ContactBookPhones gets
        // this fragment as its observer.
        setProgressBarVisibility(View.VISIBLE);
        ContactBookPhones.getContactBookPhones(getActivity(), this);
    }

    /**
     * The null check covers calls made before onCreateView has built the adapter, such as the one
     * made from the activity's onCreate.
     */
    public void setSelectionMode(){
        if(contactsRecyclerViewAdapter!=null) {
            contactsRecyclerViewAdapter.setSelectionMode(ContactBookImportActivity.SINGLE_SELECTION);
            fabC.show();
        }
    }

    public void selectAll(boolean selectAll){
        contactsRecyclerViewAdapter.selectAll(selectAll);
    }

    public List<ContactInfoObject> getSelectedContacts(){
        return contactsRecyclerViewAdapter.getSelectedContacts();
    }

    @Override
    public void setListViewVisibility(boolean vis) {
        // true hides the list and the index bar; false shows both.
        recyclerView.setVisibility(vis? View.GONE:View.VISIBLE);
        mIndexLayoutManager.setVisibility(vis? View.GONE:View.VISIBLE);
    }

    @Override
    public void setProgressBarVisibility(int visibility) {
        rlProgressBar.setVisibility(visibility);
    }

    @Override
    public void setSelectedContactsCount(int count){
        // Relays the adapter's count to the activity header label.
        context.setSelectedContactsCount(count);
    }

    public void setContacts(String search){
        contactsRecyclerViewAdapter.searchInList(search);
    }

    @Override
    public void updateContactsList(List<ContactInfo> list) {
        contactsRecyclerViewAdapter.updateContactsList(list);
    }

    @Override
    public void setSelectedSessionsCount(int size) {

    }

    @Override
    public String wasUpdated(){
        return null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener throws here, before the cast to the
        // activity.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
        this.context = (ContactBookImportActivity)context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Lower-cases the text before and after each edit so that a change in case alone does not
     * start a search.
     */
    class SearchTextWatcher implements TextWatcher {
        String oldStr = "";

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            oldStr = s.toString().toLowerCase();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            final String newStr = s.toString().toLowerCase();

            // Skips the update when the text is blank both before and after the edit, or unchanged
            // apart from case. For example, "" to " " is skipped and "a" to "A" is skipped. "an"
            // to "" calls the no-argument updateContactsList, and "a" to "an" searches for "an".
            if (!(oldStr.trim().isEmpty() && newStr.trim().isEmpty())&&!oldStr.equals(newStr)) {
                if (s == null)
                    s = new SpannableStringBuilder("");
                if(s.toString().isEmpty()) {
                        contactsRecyclerViewAdapter.updateContactsList();
                }else contactsRecyclerViewAdapter.searchInList(s.toString().toLowerCase());
            }

        }
    }

}
