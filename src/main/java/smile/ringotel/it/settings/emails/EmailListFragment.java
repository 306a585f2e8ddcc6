package smile.ringotel.it.settings.emails;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Map;

import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;

/**
 * The user's email channels. A tap on one opens it for editing, the add button opens an empty
 * one (a null map).
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class EmailListFragment extends Fragment {

    private OnListFragmentInteractionListener mListener;
    private EmailsRecyclerViewAdapter emailsRecyclerViewAdapter;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public EmailListFragment() {
    }

    public static EmailListFragment newInstance() {
        return new EmailListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_emails_list, container, false);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));

        // The listener passed here is the one set in onAttach, which runs before this.
        if (emailsRecyclerViewAdapter == null) {
            emailsRecyclerViewAdapter = new EmailsRecyclerViewAdapter(mListener);
        }
        recyclerView.setAdapter(emailsRecyclerViewAdapter);

        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setImageBitmap(MobileApplication.getInstance().getImageCache().getSvgBitmap(R.raw.ic_plus_white));
        fab.setOnClickListener(clickedView -> {
            // A null map makes the edit screen start a new mailbox.
            if (mListener != null) mListener.onEditEmailSettings(null);
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on every return, so a channel added or deleted on the edit screen shows here.
        emailsRecyclerViewAdapter.updateEmails(null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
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
     * The item is the channel's map, with "name" and "profileid"; null asks for a new channel.
     */
    public interface OnListFragmentInteractionListener {
        void onEditEmailSettings(Map emailSettings);
    }
}
