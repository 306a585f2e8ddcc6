/*
 * Shows the list of forward targets in a RecyclerView backed by a
 * SendToSessionRecyclerViewAdapter, which is loaded for the session id from newInstance. The host
 * activity must implement OnAddToChatListFragmentInteractionListener, or attaching throws. It
 * reads the list and adapter through the getters. Search mode focuses a text field whose IME Done
 * action finishes the activity; otherwise an index bar is attached to the list. A watcher from
 * getSearchTextWatcher filters rows by name and passes the matching value indices to the adapter.
 */
package smile.ringotel.it.sessions.sendtosession;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.util.recylcerview.IndexLayoutManager;
import smile.android.api.util.scrollrecyclerlistview.ObservableRecyclerView;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.R;

public class SendToSessionFragment extends Fragment {

	private static final String ARG_CONTACTS = "arg_contacts";
	private int mColumnCount = 1;
	/**
	 * Set in onAttach and cleared in onDetach.
	 */
	private OnAddToChatListFragmentInteractionListener mListener;
	private ObservableRecyclerView recyclerView;
	private List<ContactInfo> members = new ArrayList<>();
	private List<ContactInfo> mValues = new ArrayList<>();
	private SendToSessionRecyclerViewAdapter addToChatAdapter;
	private Context context;
	/**
	 * Set only in search mode and only if the layout contains etAbout; otherwise it stays null and
	 * getRequestInfo returns "".
	 */
	private TextInputEditText about;
	private boolean isSearchMode = false;
	private String sessionId;

	public RecyclerView getRecyclerView() {
		return recyclerView;
	}

	public SendToSessionFragment() {
	}

	/**
	 * Static, so it is shared by all instances. Each onCreate that has arguments overwrites it,
	 * and newInstance always stores false.
	 */
	public static boolean withSessions;

	/**
	 * The argument keys written here must match the ones onCreate reads.
	 */
	@SuppressWarnings("unused")
	public static SendToSessionFragment newInstance(boolean search, String sessionId) {

		SendToSessionFragment fragment = new SendToSessionFragment();
		Bundle args = new Bundle();
		args.putBoolean("search", search);
		args.putString("sessionId", sessionId);
		args.putBoolean("withSessions", false);

		Log.e("GetSelContactsFragment", "GetSelContactsActivity sid=" + sessionId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without arguments, for example when built with the bare constructor, the fragment keeps
		// its defaults: non-search mode and a null sessionId.
		if (getArguments() != null) {
			withSessions = getArguments().getBoolean("withSessions");
			isSearchMode = getArguments().getBoolean("search");
			sessionId = getArguments().getString("sessionId");
		}

		Log.e("GetSelContactsFragment", "GetSelContactsActivity sessionId=" + sessionId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate( R.layout.getsel_contacts_fragment_list, container, false);


		Context context = view.getContext();
		recyclerView = (ObservableRecyclerView) view.findViewById(R.id.recyclerview);

		recyclerView.setLayoutManager(new LinearLayoutManager(context));
		// A new adapter is created each time the view is created, so getAddToChatAdapter returns
		// the adapter of the latest view.
		addToChatAdapter =  new SendToSessionRecyclerViewAdapter(isSearchMode);
		recyclerView.setAdapter(addToChatAdapter);

		recyclerView.setThumbColor(getResources().getColor(R.color.colorPrimary));
		recyclerView.setPopupBgColor(getResources().getColor(R.color.colorPrimary));
		recyclerView.setPopupTextColor(getResources().getColor(R.color.textColor));


		if (!isSearchMode)
			((IndexLayoutManager) view.findViewById(R.id.index_layout)).attach(recyclerView);
		else if (isSearchMode) {

			about = view.findViewById(R.id.etAbout);


			if (about != null) {

				about.requestFocus();

				about.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						boolean handled = false;
						// Only the Done action is consumed; any other editor action is returned as
						// unhandled.
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							getActivity().finish();
							handled = true;
						}
						return handled;
					}
				});
			}
		}

		// The data is loaded only after the adapter is attached to the list.
		addToChatAdapter.updateData(sessionId);
		return view;
	}


	public SendToSessionRecyclerViewAdapter getAddToChatAdapter() {
		return addToChatAdapter;
	}

	/**
	 * Returns the typed text, or the hint when the field is empty. Example: an empty field with
	 * the hint "Hi" returns "Hi".
	 */
	public String getRequestInfo() {

		if (about == null)
			return "";

		String text = about.getText().toString();

		return text.length() == 0 ? about.getHint().toString() : text;
	}


	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host is checked here, so a host that does not implement the interface fails as soon
		// as the fragment attaches.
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
		mListener = null;
	}

	/**
	 * SendToSessionActivity implements both methods; only the index/checked one updates the view
	 * there.
	 */
	public interface OnAddToChatListFragmentInteractionListener {
		void onAddToChatListFragmentInteraction(int index, boolean checked);
		void onAddToChatListFragmentInteraction(ContactInfo contact);
	}


	/**
	 * Each call returns a new watcher, which the caller must attach to an EditText.
	 */
	public SearchTextWatcher getSearchTextWatcher() {
		return new SearchTextWatcher();
	}

	private class SearchTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {

			String text = s.toString().toLowerCase();


			// For empty input, updateVisibleRows(null) runs, and then the loop runs too. Every
			// name contains "", so all indices are added; for example, 3 values give [0,1,2].
			if (s == null || s.length() == 0) {
				getAddToChatAdapter().updateVisibleRows(null);
			}

			List<Integer> list = new ArrayList<>();

			List<?> objects = getAddToChatAdapter().getValues();

			int count = objects.size();

			for (int i = 0; i < count; i++) {

				// ContactInfo values are matched on getName and other values on toString, whereas
				// the activity's search uses toString and the number.
				String contactName = (objects.get(i) instanceof ContactInfo) ?
						((ContactInfo) objects.get(i)).getName()
						:
						objects.get(i).toString();

				if (contactName.toLowerCase().contains(text.toLowerCase()))
					list.add(i);
			}

			getAddToChatAdapter().updateVisibleRows(list);
		}
	}
}
