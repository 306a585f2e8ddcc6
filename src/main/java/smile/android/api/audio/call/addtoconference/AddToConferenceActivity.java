/*
 * Hosts the contact picker for adding to, transferring or extending a call on one line. It returns
 * the choice to its caller through setResult with a CallLayoutNew action code and then finishes.
 * The mode flags come from the launching intent and are handed to the fragment, whose callbacks
 * land here. A numpad activity and the phone contact picker can be opened, and their results are
 * handled in onActivityResult and mapped to the same codes. While the activity is resumed, a
 * receiver closes it when the call disconnects.
 */
package smile.android.api.audio.call.addtoconference;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

import smile.android.api.R;
import smile.android.api.activity.PermissionExtRequestCallback;
import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.audio.call.fragment_calls.activity.CallsActivityWithNumpad;
import smile.android.api.audio.call.layouts.CallLayoutNew;
import smile.android.api.client.Constants;
import smile.android.api.contactbook.ContactBookPhones;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.menu.MyMenu;
import smile.cti.client.ContactInfo;

public class AddToConferenceActivity extends PermissionRequestActivity implements PermissionExtRequestCallback, OnListFragmentInteractionListener
{
	private AlertDialog adTransfer;
	/**
	 * These request codes let onActivityResult tell the contact picker and the numpad activity
	 * apart.
	 */
	private final int PICK_CONTACT_REQUEST = 11022;
	private final int PICK_EXTERNAL_CALLS_REQUEST = 11023;

	private DisconnectBroadcastReceiver disconnectBroadcastReceiver;
	private AddGetSelectedFragment getSelContactsFragment;
	private int lineHash;

	private Toolbar mToolbar;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.addtoconferenceactivity);

		mToolbar = findViewById(R.id.toolbar);

		setSupportActionBar(mToolbar);

		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);



		Intent intent = getIntent();

		// Becomes 0 if the extra is missing. The fragment then finds no line and lists no line
		// contacts.
		lineHash = intent.getIntExtra(Constants.LINE_INFO_HASH, 0);

		boolean isTransferMode = getIntent().getBooleanExtra(Constants.IS_TRANSFER_MODE, false);
		// Defaults to true, matching the default in the fragment's onCreate.
		boolean isConferenceMode = getIntent().getBooleanExtra(Constants.IS_CONFERENCE_MODE, true);
		boolean isVideoMode = getIntent().getBooleanExtra(Constants.IS_VIDEO_MODE, false);
		// Sends permission results to this activity.
		setPermissionExtRequestCallback(this);


		try
		{
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			getSelContactsFragment = AddGetSelectedFragment.newInstance(lineHash, isTransferMode, isConferenceMode, isVideoMode);
			transaction.replace(R.id.container_body, getSelContactsFragment);
			// Unlike commit, commitAllowingStateLoss does not throw if the activity's state has
			// already been saved.
			transaction.commitAllowingStateLoss();
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
		}

		MyImageView ivSearch = (MyImageView) findViewById(R.id.ivSearchButton);

		Bitmap bitmap = ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(!ClientSingleton.IS_DARK_THEME ? R.raw.toolpad_search : R.raw.toolpad_search_night);

		ivSearch.setImageBitmap(bitmap);

		mToolbar.getNavigationIcon().setColorFilter(getResources().getColor(R.color.home_arrow), PorterDuff.Mode.SRC_ATOP);

		bitmap = ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.ic_numpad_blue);

		final MyImageView ibNumpad = (MyImageView) findViewById(R.id.ibNumpad);
		ibNumpad.setImageBitmap(bitmap);
		ibNumpad.setOnClickListener(view -> {

			Intent numpadIntent = new Intent(ClientSingleton.getClassSingleton().getApplicationContext(), CallsActivityWithNumpad.class);
			numpadIntent.putExtra(Constants.IS_TRANSFER_MODE, isConferenceMode);
			// The numpad's result returns under PICK_EXTERNAL_CALLS_REQUEST.
			startActivityForResult(numpadIntent, PICK_EXTERNAL_CALLS_REQUEST);

		});

		final EditText textView = (EditText) findViewById(R.id.etSearch);
		textView.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				Log.d(getClass().getSimpleName(), "EditorInfo.IME_ACTION_DONE actionId="+actionId+" event="+event);

				// Done empties the search box, which through the fragment's watcher restores the
				// full list. It then hides the soft keyboard. Returning false lets default
				// handling continue.
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					textView.setText("");
					InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(textView.getWindowToken(), 0);
					textView.clearFocus();
				}

				return false;
			}
		});

		// Keeps the soft keyboard closed when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


	}


	public void preventClicks(View v)
	{

	}

	@Override
	public void addExternalContact()
	{
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:

				// Up navigation first makes the line the active-on-hold line, if it exists. It
				// then finishes without setting a result.
				ClientSingleton.getClassSingleton().getLineInfo(lineHash).ifPresent(lineInfo -> {

					ClientSingleton.getClassSingleton().setActiveLineWhenHold(lineInfo);
				});

				finish();

				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume()
	{
		// Registered here and unregistered in onPause, so there is only one registration at a time
		// while resumed.
		IntentFilter statusIntentFilter = new IntentFilter(Constants.PUSH_CALL_DISCONNECTED);
		disconnectBroadcastReceiver = new DisconnectBroadcastReceiver();
		registerReceiver(disconnectBroadcastReceiver, statusIntentFilter);
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		unregisterReceiver(disconnectBroadcastReceiver);
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(findViewById(R.id.etSearch).getWindowToken(), 0);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case PICK_EXTERNAL_CALLS_REQUEST:
				// A missing intent drops the result whatever its code.
				if (data == null)
					break;

				// RESULT_OK carries a phone contact URI. The transfer code opens the transfer
				// menu. The make-call code forwards a number, or else a contact. For example, a
				// numpad result of ACTION_MAKE_CALL with "callNumber" goes to
				// onMakeCallInteraction and straight back to the caller.
				if (resultCode == RESULT_OK)
					makeCall(data);
				else if (resultCode == CallLayoutNew.ACTION_TRANSFER_CALL)
					showTransferDialog(data);
				else if (resultCode == CallLayoutNew.ACTION_MAKE_CALL)
					if (data.hasExtra("callNumber"))
						onMakeCallInteraction(data.getStringExtra("callNumber"));
					else if (data.hasExtra("contactId"))
					{
						// The numpad's intent is passed on unchanged, so the caller reads
						// "contactId" from it.
						setResult(CallLayoutNew.ACTION_MAKE_CALL, data);
						finish();
					}


				break;
			////////////////////////////////////////
			case PICK_CONTACT_REQUEST:
				if (resultCode == RESULT_OK)
				{
					makeCall(data);
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	private void showTransferDialog(Intent data)
	{
		ContactInfo contactInfo = (ContactInfo) data.getSerializableExtra("contactId");
		// A slot contact gets one menu item. Any other contact gets two, blind and attended
		// transfer.
		String[] titles = contactInfo != null && contactInfo.isSlot() ? new String[]{getString(R.string.create_sip_message9)} : new String[]{getString(R.string.call_blind_transfer), getString(R.string.call_att_transfer)};
		String callNumber = data.getStringExtra("callNumber");

		// The menu's extra label prefers the dialed number and otherwise uses the contact's text.
		if (callNumber == null && contactInfo != null)
			callNumber = contactInfo.toString();


		adTransfer = new MyMenu(this).setMenuTitleLabel(getString(R.string.action_call_transfer)).addExtraLabel(callNumber).setItemTitles(titles).setOnItemClickListener(view -> {


			// A clicked item with id 0 becomes a transfer. Any other id becomes a new call.
			makeTransfer(data, view.getId() != 0 ? CallLayoutNew.ACTION_MAKE_CALL : CallLayoutNew.ACTION_TRANSFER_CALL);
			adTransfer.dismiss();


		}).build();
		adTransfer.setCanceledOnTouchOutside(true);
		adTransfer.show();


	}


	/**
	 * A "callNumber" extra takes precedence over "contactId". A number goes through onTransferCall
	 * or onMakeCallInteraction. A contact-only intent is returned whole with the chosen code.
	 */
	private void makeTransfer(Intent data, int action)
	{

		if (action == CallLayoutNew.ACTION_TRANSFER_CALL)
		{
			Log.e(getClass().getSimpleName(), "makeTransfer data.hasExtra(\"callNumber\")=" + data.hasExtra("callNumber")+" data.hasExtra(IntentConstants.KEY_CONTACT_ID)="+ data.hasExtra("contactId"));


			if (data.hasExtra("callNumber"))
				onTransferCall(data.getStringExtra("callNumber"));
			else if (data.hasExtra("contactId"))
			{
				setResult(CallLayoutNew.ACTION_TRANSFER_CALL, data);
				finish();
			}
		}
		else if (action == CallLayoutNew.ACTION_MAKE_CALL)
			if (data.hasExtra("callNumber"))
				onMakeCallInteraction(data.getStringExtra("callNumber"));
			else if (data.hasExtra("contactId"))
			{
				setResult(CallLayoutNew.ACTION_MAKE_CALL, data);
				finish();
			}

	}

	private void makeCall(Intent data)
	{
		// A null lookup is treated as an empty String. Any String result is shown as a warning,
		// and only a ContactInfo leads to a call.
		Object contentInfo = ContactBookPhones.getPhoneContactInfo(this, data.getData());

		if (contentInfo == null)
			contentInfo = "";

		if (contentInfo instanceof String)
			ClientSingleton.showAlert(this, getString(R.string.contactbook_warning1) + " " + contentInfo.toString() + " " + getString(R.string.contactbook_warning2), "Warning");
		else
		{
			ContactInfo contactInfo = (ContactInfo) contentInfo;


			Intent intent = new Intent();
			// Only the primary phone number is returned.
			intent.putExtra("callNumber", contactInfo.getPrimaryPhoneNumber());
			setResult(CallLayoutNew.ACTION_MAKE_CALL, intent);
			finish();
		}


	}

	@Override
	public void makeExternalCall()
	{

		// The picker opens only if the permission check passes.
		if (checkMobileCallPermission())
		{
			Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(intent, PICK_CONTACT_REQUEST);
		}
	}

	@Override
	public void onListLongClickFragmentInteraction(ContactInfo item)
	{
	}

	@Override
	public void onContactItemInteraction(ContactInfo item, boolean isLongClick)
	{
		// Any tap, long or short, returns the whole contact under "contactId" with the make-call
		// code.
		Intent intent = new Intent();
		intent.putExtra("contactId", item);
		setResult(CallLayoutNew.ACTION_MAKE_CALL, intent);
		finish();
	}

	@Override
	public void onJoinToConference(List<ContactInfo> contactInfos) {
		// The selected list is handed over through the singleton, not the intent. The caller must
		// read it from there after receiving ACTION_JOIN_GR_CALL.
		ClientSingleton.getClassSingleton().setParsel(contactInfos);
		setResult(CallLayoutNew.ACTION_JOIN_GR_CALL, new Intent());
		finish();
	}

	@Override
	public void onMakeCallInteraction(String sourceNumber)
	{
		Intent intent = new Intent();
		intent.putExtra("callNumber", sourceNumber);
		setResult(CallLayoutNew.ACTION_MAKE_CALL, intent);
		finish();
	}

	@Override
	public void onMakeCallFromContactsBook()
	{
		makeExternalCall();
	}


	@Override
	public void loadContactBook()
	{
	}

	@Override
	public void onTransferCall(Intent data)
	{
		showTransferDialog(data);
	}

	@Override
	public void onTransferCall(String contactNumber)
	{
		try
		{
			// The exception is caught at once, so its stack trace goes to the log. The number is
			// then returned with the transfer code.
			throw new Exception("onTransferCall number=" + contactNumber);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Intent intent = new Intent();
			intent.putExtra("callNumber", contactNumber);
			setResult(CallLayoutNew.ACTION_TRANSFER_CALL, intent);
			finish();
		}

	}

	@Override
	public void onTransferCall(ContactInfo contactInfo)
	{
		try
		{
			throw new Exception("onTransferCall contactInfo=" + contactInfo);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Intent intent = new Intent();
			// Returns the contact itself rather than a number, so the caller reads "contactId".
			intent.putExtra("contactId", contactInfo);
			setResult(CallLayoutNew.ACTION_TRANSFER_CALL, intent);
			finish();
		}

	}


	/**
	 * Finishes on a disconnect broadcast without setting a result. The caller then receives the
	 * default RESULT_CANCELED unless a result was set earlier.
	 */
	class DisconnectBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (Constants.PUSH_CALL_DISCONNECTED.equals(action))
				finish();

		}
	}


}
