/*
 * Hosts the main contact list. Once its view exists it builds the RecyclerView, the adapter, a
 * scroll listener that hides or shows the activity's bars, and the alphabetic index sidebar. It
 * then exposes entry points the activity uses to reload, search, show or hide the index, and
 * refresh single rows. The host must be a MainActivity that implements
 * OnListFragmentInteractionListener, because create casts it. The adapter, RecyclerView and index
 * manager stay null until onViewCreated has run. updateFragment, updateContactList and
 * updateHolder check for that, but search, searchContacts and setSectionSelection must only be
 * called afterwards.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactlist;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.recylcerview.IndexLayoutManager;
import smile.android.api.util.recylcerview.MyLinearLayoutManager;
import smile.android.api.util.scrollrecyclerlistview.HidingScrollListener;
import smile.android.api.util.scrollrecyclerlistview.SmoothScrollLinearLayoutManager;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.BaseFragment;
import smile.ringotel.it.fragments.fragment_contacts.contactlist.holder.ContactViewHolder;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer.RingoContactCreateEditorActivity;

public class ContactsFragment extends BaseFragment {

    private ContactsRecyclerViewAdapter contactsRecyclerViewAdapter;
    private OnListFragmentInteractionListener mListener;
    private RecyclerView recyclerView;
    private SmoothScrollLinearLayoutManager linearLayoutManager;
    private IndexLayoutManager mIndexLayoutManager;

    public void setBackTextViewVisibility() {
    }

    public ContactsFragment() {
    }

    public static ContactsFragment newInstance() {
        ContactsFragment fragment = new ContactsFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates without attaching to the container. All wiring happens in onViewCreated, where the
     * inflated view is available for findViewById.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_tab_contacts, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Bundle bundle = getArguments();

        create(view);

    }

    /**
     * Before onViewCreated has built the adapter this does nothing, so an early refresh request is
     * dropped.
     */
    @Override
    public void updateFragment() {
        if (contactsRecyclerViewAdapter != null) {
            contactsRecyclerViewAdapter.updateContactList();

        }
    }

    public void setParkingCount(int count) {
        getMainActivity().setParkingCount(count);
    }

    /**
     * Order matters here. The layout manager is set before the adapter, and the scroll listener
     * casts the layout manager back to MyLinearLayoutManager, so changing the manager type here
     * would break onStateIdle.
     */
    private void create(View view) {
        final MainActivity context = getMainActivity();
        // Throws ClassCastException, outside the try below, if the host activity does not
        // implement the listener interface.
        mListener = (OnListFragmentInteractionListener) context;

        recyclerView = view.findViewById(R.id.contactsrecyclerC);
        recyclerView.setLayoutManager(new MyLinearLayoutManager(recyclerView));

        // Fixed size lets RecyclerView skip a full relayout of itself when only the adapter's
        // contents change.
        recyclerView.setHasFixedSize(true);
        recyclerView.setDrawingCacheEnabled(false);

        recyclerView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        // Turning off change animations stops rows from cross-fading each time a single item is
        // rebound, for example by updateHolder.
        if (recyclerView.getItemAnimator() != null) {
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        }

        // Any failure while building the adapter or listeners sets MainActivity.needRefresh and
        // leaves the list partly wired.
        try {
            contactsRecyclerViewAdapter = new ContactsRecyclerViewAdapter(this, mListener);
            recyclerView.setAdapter(contactsRecyclerViewAdapter);

            recyclerView.setOnScrollListener(new HidingScrollListener() {
                @Override
                public void onHide() {
                    context.hideViews(null);

                }

                @Override
                public void onShow() {
                    context.showViews(null);
                }

                @Override
                public void onStateIdle() {
                    // This counts the rows that are fully on screen. For example, first 0 and last
                    // 9 give 10. If the adapter holds 10 or fewer items, the list cannot scroll
                    // far enough to trigger onShow, so the bars are forced visible.
                    int visibleItemCount = ((MyLinearLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition() -
                            ((MyLinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition() + 1;
                    if (contactsRecyclerViewAdapter.getItemCount() <= visibleItemCount) {
                        context.showViews(null);
                    }
                }
            });

            // The index sidebar is attached to the same RecyclerView so that tapping a letter can
            // move the list. It is shown or hidden later through setSectionSelection.
            mIndexLayoutManager = view.findViewById(R.id.index_layout);
            mIndexLayoutManager.attach(recyclerView);

            // The first list load is posted 200 ms later on this thread's Handler instead of
            // running inside create, so view creation returns before the contact list is built.
            new Handler().postDelayed(() -> {
                contactsRecyclerViewAdapter.updateContactList();
            }, 200);


        } catch (Exception e) {
            MainActivity.needRefresh = true;
            e.printStackTrace();
        }
    }

    /**
     * Starts the contact editor with an intent that carries no extras. requireNonNull throws if
     * the fragment is no longer attached to an activity.
     */
    public void fabOnClickAction() {
        Intent intent = new Intent(getMainActivity(), RingoContactCreateEditorActivity.class);

        Objects.requireNonNull(getActivity()).startActivity(intent);
    }

    private boolean check() {
        MainActivity context = getMainActivity();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int readPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS);
            int writePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS);

            List<String> listPermissionsNeeded = new ArrayList<>();

            if (writePermission != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.WRITE_CONTACTS);
            }

            if (readPermission != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.READ_CONTACTS);
            }

            return listPermissionsNeeded.isEmpty();
        } else {
            return true;
        }
    }

    public boolean isSearchLineVisible() {
        return getMainActivity().isSearchLayoutVisibility();
    }

    /**
     * Expects create to have run, otherwise mIndexLayoutManager is null.
     */
    public void setSectionSelection(boolean isSelection) {
        if (isSelection) {
            mIndexLayoutManager.show();
        } else {
            mIndexLayoutManager.hide();
        }
    }


    public void setProgressBarVisibility(int visibility) {
        MainActivity context = getMainActivity();
        context.setProgressBarVisibility(visibility);
    }

    /**
     * Refreshes only the part of one visible row named by statusType, instead of rebinding the
     * whole list. Unknown keys (position -1), rows not currently laid out (null holder) and
     * statusType values outside the four cases all leave the list unchanged.
     */
    public void updateHolder(String contactKey, int statusType) {
        if (recyclerView != null) {
            if (contactsRecyclerViewAdapter != null) {
                int position = contactsRecyclerViewAdapter.getPosition(contactKey);
                if (position != -1) {
                    ContactViewHolder contactViewHolder = (ContactViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
                    if (contactViewHolder == null) {
                        return;
                    }
                    switch (statusType) {
                        case Constants.UPDATE_AVATAR:
                            contactViewHolder.updateAvatar();
                            break;
                        case Constants.UPDATE_STATUS:
                            contactViewHolder.setStatus();
                            break;
                        case Constants.UPDATE_STATE:
                            contactViewHolder.setState();
                            break;
                        case Constants.UPDATE_BIND:
                            // UPDATE_BIND reruns the adapter's full bind for that row, which also
                            // resets its listeners and section header.
                            contactsRecyclerViewAdapter.onBindViewHolder(contactViewHolder, position);
                    }
                }
            }
        }
    }

    public ContactsRecyclerViewAdapter getContactsAdapter() {
        return contactsRecyclerViewAdapter;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public IndexLayoutManager getIndexLayoutManager() {
        return mIndexLayoutManager;
    }


    /**
     * A null or empty prefix restores the full list through updateContactList. Any other text
     * filters the current list with searchInList.
     */
    public void search(String prefix) {
        ClientSingleton.toLog(getClass().getSimpleName(), "prefix=" + prefix);
        if (prefix == null || prefix.length() == 0) {
            getContactsAdapter().updateContactList();
        } else {
            getContactsAdapter().searchInList(prefix);
        }

    }

    public void updateContactList() {
        if (contactsRecyclerViewAdapter != null) {
            contactsRecyclerViewAdapter.updateContactList();
        }
    }

    public void searchContacts(String filter) {
        contactsRecyclerViewAdapter.searchContacts(filter);
    }
}
