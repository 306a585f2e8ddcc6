/*
 * Hosts the SIP account screens in one activity, swapping a single fragment at a time into
 * container_body: the account list, the edit form, the provider picker and the number request. On
 * start it loads the accounts on a pool thread, then on the UI thread opens the list if any exist
 * or the provider picker if none. displayView is the one switch point; it records the screen in
 * currentFragment and sets the title, the add button and the ok and delete menu items to match.
 * Saves, deletes and enable toggles call the client connector off the UI thread, and a broadcast
 * receiver held between onResume and onPause tracks connection state.
 */
package smile.ringotel.it.settings.sipaccounts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import smile.android.api.client.IntentConstants;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.eventexecutor.EventThreadPoolManager;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.settings.sipaccounts.fragments.EditSipAccountFragment;
import smile.ringotel.it.settings.sipaccounts.fragments.add_provider.CreateSipProviderFragment;
import smile.ringotel.it.settings.sipaccounts.fragments.add_provider.NumberRequestFragment;
import smile.ringotel.it.settings.sipaccounts.fragments.classes.ProviderHeader;
import smile.ringotel.it.settings.sipaccounts.fragments.group_trunks.CustomExpandableListAdapter;
import smile.ringotel.it.settings.sipaccounts.fragments.group_trunks.GroupTrunkFragment;
import smile.ringotel.it.settings.sipaccounts.registration_it_old_number.RegistrationOldNumberActivity;

/**
 * Acts as the listener for the list, provider picker and number request fragments and for the ok
 * and delete menu items, so each of their callbacks routes back into displayView or a connector
 * call.
 */
public class SipAccountsActivity extends AppCompatActivity
		implements GroupTrunkFragment.OnAccountEnabledFragmentInteractionListener,
				CreateSipProviderFragment.OnProviderClickListener, NumberRequestFragment.OnNumberRequestClickListener, 
				MenuItem.OnMenuItemClickListener {
	
	/**
	 * Screen ids passed to displayView and stored in currentFragment; they select the switch case
	 * there and drive back and Up navigation.
	 */
	private final int VIEW_SIP_ACCOUNTS = 0;
	private final int EDIT_SIP_ACCOUNTS = 1;
	private final int CREATE_SIP_ACCOUNTS = 2;
	private final int NUMBER_REQUEST_ACCOUNTS = 3;


	/**
	 * Screen now shown; -1 until the first displayView, so that first call is never skipped by the
	 * same-screen check.
	 */
	private int currentFragment = -1;


	private CreateSipProviderFragment createSipProviderFragment;

	private NumberRequestFragment numberRequestFragment;

	private GroupTrunkFragment groupTrunkFragment;

	private FloatingActionButton fab;

	/**
	 * Accounts as Maps from the connector. It starts as an empty list and is replaced once the
	 * background load returns; back and Up navigation test it for emptiness to choose between the
	 * list and the provider picker.
	 */
	private List trunks;

	private RelativeLayout rlProgressBar;
	
	private TextView tvConnectionLost;
	
	private AlertDialog alertDialog;

	private StateBroadcastReceiver stateBroadcastReceiver;
	
	private MenuItem okItem;
	
	private MenuItem deleteItem;

	/**
	 * Held only while the edit screen is open; switching to the list or the picker sets it to
	 * null, so the next edit builds a new form instance.
	 */
	private EditSipAccountFragment editSipAccountFragment;
	

	private String TAG = "SipAccountsActivity";

	private Handler mHandler = new Handler();
	
	public SipAccountsActivity() {
		this.trunks = new ArrayList<Map>();
	}

	protected void onCreate(Bundle inState) {
		super.onCreate(inState);
		setContentView(R.layout.sip_account_activity);

		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		this.tvConnectionLost = findViewById(R.id.tvConnectionLost);
		ContactInfo userInfo = null;
		try {
			// A failed lookup leaves userInfo null, which shows the connection lost banner below.
			userInfo = ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false);
		} catch (Exception e) {
			e.printStackTrace();
			
		}
		// A non-null user with a non-zero state hides the banner and any other case shows it; the
		// same test gates the add button, the menu actions and the receiver's refresh.
		if (userInfo != null && userInfo.getState() != 0) {
			tvConnectionLost.setVisibility(View.GONE);
        } else {
        	tvConnectionLost.setVisibility(View.VISIBLE);
        }

		this.fab = (FloatingActionButton) findViewById(R.id.fab);
		ImageCache imageCache = MobileApplication.getInstance().getImageCache();
		Bitmap fabBitmap = imageCache.getSvgBitmap(R.raw.ic_plus_white);
		fab.setImageBitmap(fabBitmap);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens the provider picker only when the user state is non-zero; otherwise the
				// tap does nothing.
				ContactInfo userInfo = ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false);
				if (userInfo != null && userInfo.getState() != 0) {
					try {
						displayView(CREATE_SIP_ACCOUNTS, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
		});

		this.rlProgressBar = (RelativeLayout) this.findViewById(R.id.progressBar);

		// The account load blocks, so it runs on the pool; the fragment switch is posted back with
		// runOnUiThread because fragment transactions must run on the main thread.
		EventThreadPoolManager.getInstance().execute(() -> {
			try {
				trunks = ClientSingleton.getClassSingleton().getClientConnector().getSIPAccounts();
				
				ClientSingleton.toLog(TAG, "SIPS getSIPAccounts = " + trunks);
				// A null reply counts as no accounts, so the picker opens and back from it closes
				// the activity.
				if (trunks == null) {
					trunks = new ArrayList<Map>();
				}
				
				runOnUiThread(() -> {
					if (trunks != null && !trunks.isEmpty()) {
						displayView(VIEW_SIP_ACCOUNTS, new HashMap());
					} else {
						displayView(CREATE_SIP_ACCOUNTS, null);
					}
				});
			} catch (Exception e) {
				// On a load error the list screen is shown anyway; trunks keeps its earlier value,
				// the empty list from the constructor when the call itself threw.
				runOnUiThread(() -> displayView(VIEW_SIP_ACCOUNTS, new HashMap()));
				e.printStackTrace();
			}
			Log.e(this.getClass().getSimpleName(), "trunks=" + trunks);
		});


		// Проверяем версию ОС
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			try {
				// В случае новой версии Android (начиная с Lollipop) выполняем перекраску статус бара
				Window window = getWindow();
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.setStatusBarColor(getResources().getColor(MainActivity.statusBarColor));
			} catch (Exception e) {
				MobileApplication.errorToLog(e);
			}
        }
	}

	
	/**
	 * A new receiver is registered on each resume and onPause unregisters it, so the two calls
	 * must stay paired.
	 */
	public void onResume(){
		initReceiver();
		super.onResume();
	}

	public void onPause(){
		if (stateBroadcastReceiver != null) {
			unregisterReceiver(stateBroadcastReceiver);
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ImageCache imageCache = MobileApplication.getInstance().getImageCache();
		getMenuInflater().inflate(R.menu.sip_account_menu, menu);
		
		// The menu can be created after displayView has already run, so visibility is set here
		// from currentFragment, and displayView checks okItem for null before touching the items.
		this.okItem = menu.findItem(R.id.action_ok);
		// Icons are rendered from SVG raw resources, picking the night variant when the dark theme
		// is on.
		int okResId = !ClientSingleton.IS_DARK_THEME ? R.raw.nav_done : R.raw.nav_done_night;
		Bitmap bitmap = imageCache.getSvgBitmap(okResId, false);
    	BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
    	this.okItem.setIcon(bitmapDrawable);
    	this.okItem.setOnMenuItemClickListener(this);
    	
    	this.deleteItem = menu.findItem(R.id.action_delete);
    	int deleteResId = !ClientSingleton.IS_DARK_THEME ? R.raw.delete : R.raw.delete_night;
    	bitmap = imageCache.getSvgBitmap(deleteResId, false);
    	bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
		deleteItem.setIcon(bitmapDrawable);
    	deleteItem.setOnMenuItemClickListener(this);
		
		// Both items show only while the edit screen is current.
		if (currentFragment == EDIT_SIP_ACCOUNTS) {
    		okItem.setVisible(true);
    		deleteItem.setVisible(true);
    	} else {
    		okItem.setVisible(false);
    		deleteItem.setVisible(false);
    	}
		
		return true;
	}
	
	/**
	 * Shorthand with no provider; only the number request screen reads one.
	 */
	public void displayView(int position, Map trunk) {
		displayView(position, trunk, null);
	}


    public void displayView(int position, Map trunk, ProviderHeader providerBean) {
		ClientSingleton.toLog(TAG, "displayView position=" + position);

    	// Asking for the screen already shown does nothing, so a second edit request while editing
    	// keeps the first trunk in the form.
    	if (currentFragment == position) {
    		return;
    	}
		currentFragment = position;

		ClientSingleton.toLog(TAG, "displayView currentFragment=" + currentFragment + " trunk=" + trunk);

    	// commitAllowingStateLoss lets the switch run even after the activity state has been
    	// saved, such as when the background load returns late; such a change may be lost on
    	// restore.
    	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    	switch (position) {
    	case VIEW_SIP_ACCOUNTS:
    		if (groupTrunkFragment == null) {
    			groupTrunkFragment = GroupTrunkFragment.newInstance();
    		}
    		TextView tvUserName = (TextView) findViewById(R.id.tvUserName);
    		tvUserName.setText(getString(R.string.drawer_sip_accounts));
    		
    		if (!fab.isShown()) {
    			fab.show();
    		}

    		if (okItem != null) {
    			okItem.setVisible(false);
    			deleteItem.setVisible(false);
    		}
    		
    		// Hides any keyboard left open by the edit form before the list appears.
    		downKey();
			ft.replace(R.id.container_body, groupTrunkFragment);
			ft.commitAllowingStateLoss();

			// Dropping the form here means the next edit screen starts from a new instance.
			editSipAccountFragment = null;
    		break;
    	case EDIT_SIP_ACCOUNTS:
    		if (editSipAccountFragment == null) {
        		editSipAccountFragment = EditSipAccountFragment.newInstance();
    		}

    		// trunk must be non-null on this screen. An empty map means a new account, titled
    		// create with only ok shown; a filled map is an existing account, titled edit with
    		// delete shown too. Example: the manual provider passes a new HashMap, so the title
    		// reads create.
    		editSipAccountFragment.setTrunk(trunk);
    		tvUserName = (TextView) findViewById(R.id.tvUserName);
    		tvUserName.setText(getString((!trunk.isEmpty()) ? R.string.edit_sip_accounts : R.string.create_sip_accounts));

    		if (fab.isShown()) {
    			fab.hide();
    		}
    		
    		if (okItem != null) {
    			okItem.setVisible(true);
    			if (!trunk.isEmpty()) {
    				deleteItem.setVisible(true);
    			}
    		}
    		
			ft.replace(R.id.container_body, editSipAccountFragment);
			ft.commitAllowingStateLoss();
    		break;
    	case CREATE_SIP_ACCOUNTS:
    		if (createSipProviderFragment == null) {
    			createSipProviderFragment = CreateSipProviderFragment.newInstance();
    		}
    		
    		tvUserName = (TextView) findViewById(R.id.tvUserName);
    		tvUserName.setText(getString(R.string.create_sip_accounts));
    		
    		if (okItem != null) {
    			okItem.setVisible(false);
    			deleteItem.setVisible(false);
    		}

    		downKey();
    		
    		fab.hide();

    		ft.replace(R.id.container_body, createSipProviderFragment);
			ft.commitAllowingStateLoss();

			// Clearing both fragments makes the next edit or provider pick build fresh instances.
			editSipAccountFragment = null;
			numberRequestFragment = null;
    		break;
			case NUMBER_REQUEST_ACCOUNTS:
				if (numberRequestFragment == null) {
					// Built with the provider passed on entry. The create screen drops it, so
					// each provider pick builds a fresh instance.
					numberRequestFragment = NumberRequestFragment.newInstance(providerBean);
				}

				tvUserName = (TextView) findViewById(R.id.tvUserName);
				// The title is the provider's toString, so providerBean must be non-null for this
				// screen.
				tvUserName.setText(providerBean.toString());

				if (fab.isShown()) {
					fab.hide();
				}

				if (okItem != null) {
					okItem.setVisible(false);
					deleteItem.setVisible(false);
				}

				ft.replace(R.id.container_body, numberRequestFragment);
				ft.commitAllowingStateLoss();

				break;
    	}
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		ClientSingleton.toLog(TAG, "onOptionsItemSelected id=" + id + " currentFragment=" + currentFragment);
		
		if (id == android.R.id.home) {
			ClientSingleton.toLog(TAG, "onOptionsItemSelected currentFragment=" + currentFragment);
			// Up navigation: from the list it closes the activity. With no accounts, create closes
			// and any other screen returns to create. With accounts, any other screen returns to the list.
			if (currentFragment != VIEW_SIP_ACCOUNTS) {
				try {
					if (trunks.isEmpty()) {
						if (currentFragment == CREATE_SIP_ACCOUNTS) {
							finish();
						} else {
							displayView(CREATE_SIP_ACCOUNTS, null);
						}
					} else {
						displayView(VIEW_SIP_ACCOUNTS, null);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				finish();
			}
		}
		
		return true;
	}

	@Override
	public void onBackPressed() {

		// Back follows the same rule as Up, except that leaving falls through to the default back
		// handling instead of finish.
		if (currentFragment != VIEW_SIP_ACCOUNTS) {
			try {
				if (trunks.isEmpty()) {
					if (currentFragment == CREATE_SIP_ACCOUNTS) {
						super.onBackPressed();
					} else {
						displayView(CREATE_SIP_ACCOUNTS, null);
					}
				} else {
					displayView(VIEW_SIP_ACCOUNTS, null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onAccountEnabledFragmentInteractionListener(Map trunk, CustomExpandableListAdapter.ViewHolder holder) {
		new Thread(new Runnable() {
			public void run() {
				try {
					// Sends 1 for a checked switch and 0 otherwise, keyed by the account's oid.
					ClientSingleton.getClassSingleton().getClientConnector().setSIPAccountState((String) trunk.get("oid"), (holder.swSwitch.isChecked()) ? 1 : 0);
				} catch (Exception e) {
					// On failure the map is marked -2 and the server is asked to disable the
					// account; the alert text depends on whether the error message is exactly
					// ServiceNotAvailable.
					trunk.put("state", -2);
					if ("ServiceNotAvailable".equals(e.getMessage())) {
						ClientSingleton.showAlert(SipAccountsActivity.this,
								getString(R.string.ServiceNotAvailable), getString(R.string.error_warning));
					} else {
						ClientSingleton.showAlert(SipAccountsActivity.this,
								getString(R.string.sip_warning_2), getString(R.string.error_warning));
					}
					try {
						ClientSingleton.getClassSingleton().getClientConnector().setSIPAccountState((String) trunk.get("oid"), 0);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					e.printStackTrace();
				}
				// After 200 ms on the main looper the row is redrawn from the map's state; on
				// success the map is not changed here, so the row shows whatever state it already
				// held.
				new Handler(SipAccountsActivity.this.getMainLooper()).postDelayed(new Runnable() {
					public void run() {
						holder.setState((Integer) trunk.get("state"));
					}
				}, 200);
			}
		}).start();
	}

	@Override
	public void onAccountEditFragmentInteractionListener(Map trunk) {
		try {
			displayView(EDIT_SIP_ACCOUNTS, trunk);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		
		// Menu actions are ignored while the user state is null or zero; returning false in every
		// case also lets the item reach the normal options handling.
		ContactInfo userInfo = ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false);
		if (userInfo == null || userInfo.getState() == 0) {
			return false;
		}
		
		int id = item.getItemId();
        switch (id) {
        case(R.id.action_ok):
        	try {
        		Map trunk = editSipAccountFragment.getTrunk();
        		// Saving needs a non-empty name, domain and pass, checked in that order. An empty
        		// name shows no alert, a missing domain shows sip_warning_1 and a missing password
        		// the password hint.
        		if (trunk != null && trunk.get("name") != null) {
        			if (trunk.get("name") != null && trunk.get("name").toString().length() != 0) {
        				if (trunk.get("domain") != null && !trunk.get("domain").toString().isEmpty()) {
        					if (trunk.get("pass") != null && !trunk.get("pass").toString().isEmpty()) {
        						new MyAsyncTask().execute(trunk, true);
        					} else {
        						ClientSingleton.showAlert(this, getString(R.string.log_hint_password), getString(R.string.error_warning));
        					}
        				} else {
        					ClientSingleton.showAlert(this, getString(R.string.sip_warning_1), getString(R.string.error_warning));
        				}
        			}
        		}
        	} catch(Exception e) {
        		e.printStackTrace();
        	}
        	break;
        case(R.id.action_delete):
        	try {
        		Map trunk = editSipAccountFragment.getTrunk();
        		if (trunk != null) {
        			// The false flag makes the task delete by oid instead of saving.
        			new MyAsyncTask().execute(trunk, false);
        		}
        	} catch(RuntimeException e) {
        	} catch(Exception e) {
        		e.printStackTrace();
        	}
        	break;
        default:
        	break;
        }
		return false;
	}

	/**
	 * Hides the soft keyboard for whichever view has focus; with no focused view it does nothing.
	 */
	private void downKey() {
        View v = getCurrentFocus();
        if (v != null) {
	        InputMethodManager imm = (InputMethodManager)getSystemService(
	                                            Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
	}

	/**
	 * Runs a save or delete with the progress overlay shown. The params are the trunk Map and a
	 * Boolean; the result is 1 when done, 2 when the call failed and an alert was shown, and -1
	 * when the argument count is not two.
	 */
	class MyAsyncTask extends AsyncTask<Object, Void, Integer> {

		@Override
		protected Integer doInBackground(Object... params) {
			int result = -1;
			if (params != null && params instanceof Object[]) {
				Object[] obj = params;
				if (obj != null && obj.length == 2) {
					// True saves the whole map with setSIPAccount; false deletes the account by
					// its oid.
					boolean isSetSip = (Boolean) obj[1];
					Map<String, Object> trunk = (Map<String, Object>) obj [0];
					if (isSetSip) {
						try {
							ClientSingleton.getClassSingleton().getClientConnector().setSIPAccount(trunk);

							ClientSingleton.toLog(TAG, "setSIPAccount isSetSip=" + isSetSip + " trunk=" + trunk);

							ClientApplication.sendTrackerCustomEvent("it_trunkAction", "add_sip_trunk");

							result = 1;
						} catch (Exception e) {
							String message = e.getMessage();
							ClientSingleton.toLog(TAG, "setSIPAccount message=" + message);
							// The error text selects the alert: Forbidden gives sip_warning_3,
							// InvalidParameters gives sip_warning_2 and anything else, including a
							// null message, gives CommunicationError.
							if (message != null && message.contains("Forbidden")) {
								ClientSingleton.showAlert(SipAccountsActivity.this,
										getString(R.string.sip_warning_3), getString(R.string.error_warning));
							} else if (message != null && message.contains("InvalidParameters")) {
								ClientSingleton.showAlert(SipAccountsActivity.this,
										getString(R.string.sip_warning_2), getString(R.string.error_warning));
							} else {
								ClientSingleton.showAlert(SipAccountsActivity.this,
										getString(R.string.CommunicationError), getString(R.string.error_warning));
							}
							result = 2;
						}
					} else {
						try {
		        			ClientSingleton.getClassSingleton().getClientConnector().deleteSIPAccount((String) trunk.get("oid"));

							ClientApplication.sendTrackerCustomEvent("it_trunkAction", "delete_sip_trunk");

							result = 1;
		        		} catch (Exception e) {
		        			ClientSingleton.showAlert(SipAccountsActivity.this, getString(R.string.CommunicationError), getString(R.string.error_warning));
		        			result = 2;
		        		}
					}
				}
			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			SipAccountsActivity.this.rlProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(Integer result) {
			SipAccountsActivity.this.rlProgressBar.setVisibility(View.GONE);
			// Only a result of 1 returns to the list; on failure the edit form stays open with its
			// values.
			if (result == 1) {
				displayView(VIEW_SIP_ACCOUNTS, null);
			}
		}
	}


	@Override
	public void onProviderClickListener(ProviderHeader providerHeader) {
		if (providerHeader.id.equals("-1")) { // Вручную
			try {
				// An empty map makes the edit screen a create form with only ok shown.
				displayView(EDIT_SIP_ACCOUNTS, new HashMap<String, Object>());
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (providerHeader.id.equals("intertelecom")) { // IT
			// Open Intertelecom dialog
			View dialogView = getLayoutInflater().inflate(R.layout.create_sip_start_activity, null);
			MyImageView ivLogo = dialogView.findViewById(R.id.ivLogo);
			ImageCache imageCache = MobileApplication.getInstance().getImageCache();
			ivLogo.setImageBitmap(imageCache.getSvgBitmap(R.raw.it_logo_ua));

			// Create account opens the number request screen inside this activity; Enter starts a
			// separate registration activity with the provider as an extra.
			dialogView.findViewById(R.id.bCreateAccount).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						displayView(NUMBER_REQUEST_ACCOUNTS, new HashMap<String, Object>(), providerHeader);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The dialog is dismissed once an option is chosen.
					SipAccountsActivity.this.alertDialog.dismiss();
				}
			});

			dialogView.findViewById(R.id.bEnter).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(SipAccountsActivity.this, RegistrationOldNumberActivity.class);
					intent.putExtra("providerHeader", providerHeader);
					SipAccountsActivity.this.startActivity(intent);
					SipAccountsActivity.this.alertDialog.dismiss();
				}
			});

			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
			// The dialog is kept in alertDialog so both button handlers can dismiss it.
			this.alertDialog = dialogBuilder.setView(dialogView).create();
			alertDialog.show();
		} else {
			try {
				// Any other provider goes straight to the number request screen without a dialog.
				displayView(NUMBER_REQUEST_ACCOUNTS, new HashMap<String, Object>(), providerHeader);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

    /**
     * Closing the number request screen returns to the list, even when there are no accounts.
     */
    @Override
    public void onCloseClickListener() {
        try {
            displayView(VIEW_SIP_ACCOUNTS, new HashMap<String, Object>());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Registers the receiver for client state changes.
	 */
	private void initReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(IntentConstants.CLIENT_STATE_CHANGED);
		stateBroadcastReceiver = new StateBroadcastReceiver();
		registerReceiver(stateBroadcastReceiver, filter);
	}

	class StateBroadcastReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// On reconnect the banner hides and the list fragment, if already built, reloads its
			// accounts; on loss only the banner is shown.
			if (IntentConstants.CLIENT_STATE_CHANGED.equals(action)) {
				ContactInfo userInfo = ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false);
				if (userInfo != null && userInfo.getState() != 0) {
					tvConnectionLost.setVisibility(View.GONE);
					if (groupTrunkFragment != null) {
						groupTrunkFragment.updateTrunks();
					}
		        } else {
		        	tvConnectionLost.setVisibility(View.VISIBLE);
		        }
			}
		}
	}

}
