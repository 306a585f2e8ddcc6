/*
 * Shows one contact's profile, received through MobileApplication.getObjectParsel, and turns taps
 * into result codes, server requests or other activities, after which the activity usually
 * finishes. onCreate calls init, initFab and setInfo in that order. init fills the label tables
 * that setData reads, and setInfo sorts the contact's details into phone, address and job lists
 * that become the details shown by ProfileDataAdapter. Calls, chats and updates mostly leave
 * through setResult and finish, often after a short Handler delay, so the calling activity acts on
 * the result code. The avatar actions share pictureImagePath: the camera, the file chooser, the
 * stored-avatar loader and the remove action each write it, and update passes its latest value to
 * setAvatar.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactprofile;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.emoji.widget.EmojiTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.activity.PermissionRequestCallback;
import smile.android.api.audio.AudioCaller;
import smile.android.api.client.Constants;
import smile.android.api.client.IntentConstants;
import smile.android.api.client.SendRequest;
import smile.android.api.contactbook.ContactBookPhones;
import smile.android.api.contactbook.ContactHandler;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.files.FileLocation;
import smile.android.api.util.files.FileUtils;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.images.ScalingUtilities;
import smile.android.api.util.menu.MyMenu;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.settings.webview.WebviewActivity;
import smile.ringotel.it.util.TypeConstantsIT;

/**
 * Implements CallInterface through the call, SMS, email, camera and gallery callbacks near the end
 * of the class. It also implements PermissionRequestCallback, which onCreate registers with
 * setPermissionRequestCallback.
 */
public class ContactProfileViewerActivity extends PermissionRequestActivity implements View.OnClickListener, CallInterface,
		PermissionRequestCallback {
	/**
	 * checkPhoneCallPermission passes this request code to requestPermissions, and the grant
	 * result returns to the activity under the same code.
	 */
	public static final int PERMISSIONS_REQUEST_CALL_STATE = 1151;
	private String contactId;
	private ContactInfo contactInfo;
	private ImageCache imageCache;
	private MyImageView imageViewAvatar;
	private String[] scontact_addresses;
	private String[] scontact_jobs;
	private String[] scontact_types;
	private TextView tvConnectionLost;
	private MyImageView ibMenu;
	private FloatingActionButton fab;
	private Handler mHandler = new Handler();
	private AlertDialog myMenu;
	private MenuItem settingsItem;
	private AppBarLayout appBarLayout;
	private AvatarBroadcastReceiver avatarBroadcastReceiver;
	private StateBroadcastReceiver stateBroadcastReceiver;
	private AlertDialog menuAlertDialog;
	/**
	 * Both sizes stay -1 until ogl reads the measured app bar. The avatar tasks scale their
	 * bitmaps to these values.
	 */
	private int appWidth = -1;
	private int appHeight = -1;
	/**
	 * contact_names maps each TypeConstantsIT.CONTACT_TYPES key to its localized label, and
	 * contact_ns maps the label back to the key. The job pair and the address pair below follow
	 * the same scheme. initInfoArrays fills all six tables.
	 */
	private Hashtable<String,String> contact_names = new Hashtable<String,String>();
	private Hashtable<String,String> contact_ns = new Hashtable<String,String>();
	private Hashtable<String,String> contact_jobs = new Hashtable<String,String>();
	private Hashtable<String,String> contact_js = new Hashtable<String,String>();
	private Hashtable<String,String> contact_addresses = new Hashtable<String,String>();
	private Hashtable<String,String> contact_as = new Hashtable<String,String>();
	private Hashtable<Integer,View> phoneViews = new Hashtable<Integer, View>();
	private Hashtable<Integer,View> addressViews = new Hashtable<Integer, View>();
	private Hashtable<Integer,View> jobViews = new Hashtable<Integer, View>();
	/**
	 * Each table maps a detail type key to its values, with the newest value first. setPhone,
	 * setJob and setAddress fill them, and setData flattens them into details.
	 */
	public Hashtable<String, List> contacts = new Hashtable<String, List>();
	public Hashtable<String, List> jobs = new Hashtable<String, List>();
	public Hashtable<String, List> addresses = new Hashtable<String, List>();
	private boolean isphone;
	private SimpleDateFormat S1FMT = new SimpleDateFormat("dd.MM.yyyy");
	/**
	 * Filled by the three setData calls in setInfo. setInfo then hands the list to
	 * ProfileDataAdapter, or hides the list when it is empty.
	 */
	private ArrayList<Detail> details = new ArrayList<Detail>();
	private String TAG = getClass().getSimpleName();
	private String phoneRequested;
	private boolean takePhotoPressed = false;
	private boolean takeFilePressed = false;
	/**
	 * Holds the name entered in changeName. It is written to contactInfo only when update runs, so
	 * leaving without pressing Done drops it.
	 */
	private String newName = null;
	/**
	 * Waits for the first layout of the app bar, because its size is unknown until then and the
	 * avatar bitmap is scaled to that size.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener ogl = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			appWidth = appBarLayout.getWidth();
			appHeight = appBarLayout.getHeight();

			// Loads the avatar again now that real sizes are known. The earlier load started by
			// init ran while both sizes were still -1.
			new SetCurrentAvatar().execute();

			// Removing the listener makes it run once. Otherwise every later layout pass would
			// start another SetCurrentAvatar. The removal method was renamed at API 16, hence the
			// version check.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				appBarLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}else{
				appBarLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_viewer_activity);
		contactId = getIntent().getStringExtra("contactId");
		// The contact comes through the application object, not through intent extras. A null
		// value takes the else branch, which only logs and finishes.
		contactInfo = (ContactInfo) MobileApplication.getInstance().getObjectParsel();
		if (contactInfo != null) {
			ClientSingleton.toLog(getClass().getSimpleName(), "contactInfo "+contactInfo.toString()+ " contactInfo.getUserID= "+ClientSingleton.getClassSingleton().getUserID(contactInfo) +"\n"+
					"contactInfo.getName= "+contactInfo.getName() + " contactInfo.hashCode()="+contactInfo.hashCode() +"  state="+contactInfo.getState() +" status="+MobileApplication.getContactStatus(contactInfo) +"\n"+
					"contactInfo.getNumber()="+contactInfo.getNumber() +"\n"+
					"contactInfo.getPhoneNumbers()="+contactInfo.getPhoneNumbers( ) +"\n"+
					"contactInfo.getPrimaryPhoneNumber()="+contactInfo.getPrimaryPhoneNumber() +"\n"+
					"contactInfo.isAdmin()="+contactInfo.isAdmin() +"\n"+
					"contactInfo.getGlobalId()="+contactInfo.getGlobalId() +" contactInfo.getLocalId()="+contactInfo.getLocalId() +"\n"+
					"contactId="+contactInfo.getCustomDetail("cursorId")
			);
			TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
			tvTitle.setText(contactInfo.toString());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					Window window = getWindow();
					window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
					// Status bar coloring through Window needs API 21, so older devices keep the
					// theme's color.
					window.setStatusBarColor(getResources().getColor(MainActivity.statusBarColor));
				}
			imageCache = MobileApplication.getInstance().getImageCache();
			imageViewAvatar   = (MyImageView) findViewById(R.id.ivAvatar);
			appBarLayout = (AppBarLayout) findViewById(R.id.app_bar);
			// The listener is added before init, but it fires only after layout, so init's own
			// avatar load runs first.
			appBarLayout.getViewTreeObserver().addOnGlobalLayoutListener(ogl);
			// init must run before setInfo. initInfoArrays, called from init, fills contact_names,
			// contact_jobs and contact_addresses, and setData reads them to label each Detail.
			// Without them every label would be null.
			init();
			initFab();
			setInfo();
			findViewById(R.id.cvBlock).setOnClickListener(this);
			findViewById(R.id.cvSendRequest).setOnClickListener(this);
			findViewById(R.id.cvDelete).setOnClickListener(this);
			findViewById(R.id.tvChangeName).setOnClickListener(this);
			// A long press copies the contact's user id to the clipboard and shows a confirmation
			// alert. Returning false reports the long click as not consumed.
			findViewById(R.id.tvNumber).setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("Copied ContactInfoId Shell", ClientSingleton.getClassSingleton().getUserID(contactInfo));
					clipboard.setPrimaryClip(clip);

					ClientSingleton.showAlert(ContactProfileViewerActivity.this, getString(R.string.user_id_copied), "Warning");
					return false;
				}
			});
			// Registers this activity for permission-request results from
			// PermissionRequestActivity. The avatar receiver registered next stays active until
			// onDestroy.
			setPermissionRequestCallback(this);
			initReceivers();
		} else {
			// No contact was handed over, so the activity closes without registering the avatar
			// receiver. onDestroy tolerates that by catching the unregister failure.
			ClientSingleton.toLog(getClass().getSimpleName(), "contactInfo "+contactInfo);
			finish();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Builds every detail section from contactInfo. It fills the number and block label, collects
	 * unique phone, address and job values, adds localized extra rows, sets the About text and
	 * finally attaches the RecyclerView adapter.
	 */
	private void setInfo() {
		// Posted through the number view's queue. A contact status of 3 selects the alternate
		// block label, which matches the cvBlock branch that calls unblockContact for status 3.
		findViewById(R.id.tvNumber).post(new Runnable() {
			@Override
			public void run() {
				((TextView) findViewById(R.id.tvNumber)).setText(contactInfo.getNumber());
				((TextView) findViewById(R.id.tvBlock)).setText((MobileApplication.getContactStatus(contactInfo) ==
						3 ? R.string.chat_menu_item6_ : R.string.chat_menu_item6));
			}
		});

		// Custom details take priority. User details are used only when the custom list is null or
		// empty, so the two lists are never merged.
		List<ContactInfo.Detail> userDetailList = contactInfo.getCustomDetails();
		if (userDetailList == null || userDetailList.isEmpty() ) {
			userDetailList = contactInfo.getUserDetails();
			ClientSingleton.toLog(getClass().getSimpleName(), "contactInfo.getUserDetailList()="+userDetailList );
		}

		ContactInfo.Detail devs = null;
		if (userDetailList != null && !userDetailList.isEmpty()) {
			ClientSingleton.toLog(getClass().getSimpleName(), "contactInfo.getNumber()="+contactInfo.getNumber() );
			ClientSingleton.toLog(getClass().getSimpleName(), "contactInfo.getCustomDetails()="+contactInfo.getCustomDetails() );
			// Holds every value already seen, so a repeated value is skipped whatever its label.
			// String values are compared with all whitespace removed, so "555 0100" and "5550100"
			// count as one value and only the first is kept.
			List<Object> valueArray = new ArrayList<Object>();
			for (ContactInfo.Detail detail : userDetailList) {
				String label = detail.getLabel();
				Object value = detail.getValue();
				// An "About" or "about" detail is set aside for the About section and never goes
				// through the duplicate check or the type lookup.
				if (label.equals("About") || label.equals("About".toLowerCase())) {
					devs = detail;
					continue;
				}
				if(value instanceof String) {
					String valueString = value.toString().replaceAll("\\s+","");
					if (!valueArray.contains(valueString)) {
						valueArray.add(valueString);
					} else {
						continue;
					}
				} else {
					if (!valueArray.contains(value)) {
						valueArray.add(value);
					} else {
						continue;
					}
				}
				// Labels are tried against the phone types first, then addresses, then jobs. A
				// label that matches none of the three is dropped without any message.
				String contactKey = TypeConstantsIT.contains(label, TypeConstantsIT.CONTACT_TYPES);
				if (contactKey != null) {
					Object valueObject = detail.getValue();
					// A phone detail may carry a Map instead of a plain value. In that case its
					// "value" entry is shown, and any other entries are ignored.
					String contactValue = (valueObject instanceof Map? (String)((Map) valueObject).get("value") : detail.getValue().toString());
					setPhone(contactKey, contactValue);
					continue;
				}
				String addressKey = TypeConstantsIT.contains(label, TypeConstantsIT.CONTACT_ADDRESSES);
				if (addressKey != null) {
					setAddress(addressKey, detail.getValue().toString());
					continue;
				}
				String key = TypeConstantsIT.contains(label, TypeConstantsIT.CONTACT_JOBS);
				if (key != null) {
					setJob(key, detail.getValue().toString());
				}
			}
		}  else {
			// With no details at all, the whole detail block is hidden. setData still runs below
			// but finds empty tables.
			findViewById(R.id.llDetailList).setVisibility(View.GONE);
		}

		// Extra rows appear only when the contact has user-info details for the language named by
		// the device_lang string.
		if (contactInfo.getUserInfoDetails(getString(R.string.device_lang)) != null) {
			initLabels();
		}

		// The call order sets the display order: every phone entry first, then jobs, then
		// addresses, each group in its TypeConstantsIT key order.
		setData(0);
		setData(1);
		setData(2);


		ClientSingleton.toLog(getClass().getSimpleName(), "devs about="+devs );
		// Falls back to a custom "About" detail when the detail loop found none. A missing detail
		// or a null value hides the About section.
		if (devs == null) {
			devs = contactInfo.getCustomDetail("About");
		}
		if (devs == null || devs.getValue() == null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					findViewById(R.id.llAbout).setVisibility(View.GONE);
				}
			});
		} else {
			((TextView) findViewById(R.id.etAbout)).setText(devs.getValue().toString());
		}
		RecyclerView detailList = (RecyclerView) findViewById(R.id.detailList);
		// Data is loaded by now, so the progress bar goes away. When setData produced nothing, the
		// RecyclerView is hidden instead of getting an empty adapter.
		findViewById(R.id.progressViewBar).setVisibility(View.GONE);
		if (details.isEmpty()) {
			detailList.setVisibility(View.GONE);
		} else {
			ProfileDataAdapter detailDataAdapter = new ProfileDataAdapter(this, details);
			RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
			detailList.setLayoutManager(layoutManager);
			detailList.setAdapter(detailDataAdapter);
		}
	}

	@Override
	public void onContactCall(String number) {
		// This is the same state-0 check that makes init show the connection-lost banner. While
		// that state holds, call requests are ignored.
		if (ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false).getState() == 0 ) return;

		// A contact with status -1 and state -1, when AudioCaller reports no trunks, gets the
		// mobile-call dialog instead of a call. Otherwise the number goes to makeCall as a String,
		// which returns ACTION_MAKE_AUDIO_CALL_WITH_N.
		if (MobileApplication.getContactStatus(contactInfo) == -1 && contactInfo.getState() == -1 && AudioCaller.getTrunksForIT().isEmpty()) {
			phoneRequested = number;
			makeMobileCall();
		} else {
			makeCall(number, false);
		}
	}

	@Override
	public void onContactVideoCall(String number) {
		if (ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false).getState() == 0 ) return;

		makeVideoCall(number);
	}

	@Override
	public void onSendSms(String number) {
		// The trunk check runs before the connection check, so with no trunks the mobile-call
		// dialog appears even while the connection state is 0.
		if (AudioCaller.getTrunksForIT().isEmpty()) {
			makeMobileCall();
		} else {
			if (ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false).getState() == 0)
				return;

			sendSmsTo(number);
		}
	}

	@Override
	public void onSendEmail(String email) {
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		// Uri.encode keeps characters such as "+" or spaces in the address from breaking the
		// mailto URI. createChooser makes the user pick a mail app each time.
		intent.setData(Uri.parse("mailto:" + Uri.encode(email)));
		startActivity(Intent.createChooser(intent, getString(R.string.send_email_via)));
	}

	/**
	 * Offers to open WebviewActivity with onlineconnection set to true. The negative button only
	 * dismisses the dialog.
	 */
	private void makeMobileCall() {
		String alertDialogTitle1 = getString(R.string.mobile_call_title);
		String alertDialogTitle2 = getString(R.string.mobile_call_message);
		AlertDialog dialog = new AlertDialog.Builder(ContactProfileViewerActivity.this, R.style.AppCompatAlertDialogStyle)
				.setTitle(alertDialogTitle1)
				.setMessage(alertDialogTitle2)
				.setNegativeButton(getString(R.string.chat_change_name_no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
					}
				})
				.setPositiveButton(getString(R.string.sip_title1), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						Intent intent = new Intent(ContactProfileViewerActivity.this, WebviewActivity.class);
						intent.putExtra("onlineconnection", true);
						startActivity(intent);
					}
				})
				.create();
		// Tapping outside cannot dismiss the dialog, so it closes only through its buttons. The
		// show listener restyles the negative button once the button exists, which is not before
		// show.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				AlertDialog d = (AlertDialog) dialog;
				Button nbutton = d.getButton(DialogInterface.BUTTON_NEGATIVE);
				LinearLayout.LayoutParams negativeParams = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT
				);
				int margins = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
				negativeParams.setMargins(margins, 0, margins, 0);
				nbutton.setLayoutParams(negativeParams);
				nbutton.setTextColor(ContextCompat.getColor(ContactProfileViewerActivity.this, R.color.item_title));
			}
		});
		dialog.show();
	}

	/**
	 * Returns true when CALL_PHONE and READ_PHONE_STATE are both granted, or on systems before API
	 * 23. Otherwise it asks only for the missing ones under PERMISSIONS_REQUEST_CALL_STATE and
	 * returns false, so the caller must wait for the grant result.
	 */
	public boolean checkPhoneCallPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int phoneCallPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE);
			int phonePermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE);
			List<String> needCallPermissions= new ArrayList<String>();
			String[] permissionArray=null;

			if (phoneCallPermission!= PackageManager.PERMISSION_GRANTED) {
				needCallPermissions.add(Manifest.permission.CALL_PHONE);
			}
			if (phonePermission!= PackageManager.PERMISSION_GRANTED) {
				needCallPermissions.add(Manifest.permission.READ_PHONE_STATE);
			}
			if (!needCallPermissions.isEmpty()) {
				permissionArray = new String[needCallPermissions.size()];
				permissionArray = needCallPermissions.toArray(permissionArray);
				ActivityCompat.requestPermissions(ContactProfileViewerActivity.this, permissionArray, PERMISSIONS_REQUEST_CALL_STATE);
			} else {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Picks one of four button setups. An admin gets only fabCall1. A contact in state -1 that has
	 * status -1 or is a list member gets the single photo fab. Any other list member gets the
	 * call, chat and video row. Everyone else gets the photo fab, unless the status is 0, which
	 * hides it.
	 */
	private void initFab() {
		fab = (FloatingActionButton) findViewById(R.id.fab);
		fab.setOnClickListener(this);
		if (contactInfo.isAdmin()) {
			fab.hide();
			fabVisibility(View.GONE);
			FloatingActionButton fabCall1 = (FloatingActionButton) findViewById(R.id.fabCall1);
			Bitmap callIcon = imageCache.getSvgBitmap(R.raw.profile_audio_call);
			findViewById(R.id.fabCall1).setVisibility(View.VISIBLE);
			fabCall1.setImageBitmap(callIcon);
			fabCall1.setOnClickListener(this);
		} else if	((MobileApplication.getContactStatus(contactInfo) == -1 && contactInfo.getState() == -1) ||
				(ClientSingleton.getClassSingleton().isMemberOfList(contactInfo) && contactInfo.getState() == -1 )) {
			Bitmap contactIcon = imageCache.getSvgBitmap(R.raw.fab_photo);
			fab.setImageBitmap(contactIcon);
			fab.setOnClickListener(this);
			fab.show();
			fabVisibility(View.GONE);
		} else if	(ClientSingleton.getClassSingleton().isMemberOfList(contactInfo)) {
			fabVisibility(View.VISIBLE);
			fab.hide();

			FloatingActionButton fabCall = (FloatingActionButton) findViewById(R.id.fabCall);
			fabCall.setImageBitmap(imageCache.getSvgBitmap(R.raw.profile_audio_call));
			fabCall.setOnClickListener(this);

			FloatingActionButton fabChat = (FloatingActionButton) findViewById(R.id.fabChat);
			fabChat.setImageBitmap(imageCache.getSvgBitmap(R.raw.profile_caht));
			fabChat.setOnClickListener(this);
			FloatingActionButton fabVideo = (FloatingActionButton) findViewById(R.id.fabVideo);
			fabVideo.setImageBitmap(imageCache.getSvgBitmap(R.raw.profile_video_call));
			fabVideo.setOnClickListener(this);
		} else {
			fabVisibility(View.GONE);
			if (MobileApplication.getContactStatus(contactInfo) == 0) {
				fab.hide();
			} else {
				Bitmap bmp = imageCache.getSvgBitmap(R.raw.fab_photo);
				fab.setImageBitmap(bmp);
				fab.setOnClickListener(this);
				fab.show();
			}
		}

		// Collapsing the app bar hides the call, chat and video buttons, and expanding shows them
		// again. The listener does nothing while the actionFabs row is not visible, so the other
		// setups are unaffected.
		appBarLayout.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (appBarLayout, verticalOffset) -> {
			if (((LinearLayout) findViewById(R.id.actionFabs)).getVisibility() ==  View.VISIBLE) {
				FloatingActionButton fabVideo = (FloatingActionButton) findViewById(R.id.fabVideo);
				FloatingActionButton fabChat = (FloatingActionButton) findViewById(R.id.fabChat);
				FloatingActionButton fabCall = (FloatingActionButton) findViewById(R.id.fabCall);
				// Example: with a total scroll range of 400 px and an offset of -350, 400 - 350 =
				// 50, which is below 100, so the three buttons hide. At an offset of -250 the
				// result is 150 and they show.
				if ((appBarLayout.getTotalScrollRange() - Math.abs(verticalOffset)) < 100) {
					if (fabVideo.isShown()) fabVideo.hide();
					if (fabChat.isShown()) fabChat.hide();
					if (fabCall.isShown()) fabCall.hide();
				} else {
					if (!fabVideo.isShown()) fabVideo.show();
					if (!fabChat.isShown()) fabChat.show();
					if (!fabCall.isShown()) fabCall.show();
				}
			}
		});
	}

	/**
	 * Shows the favorite star when contactInfo is a favorite. Otherwise it shows the dark-theme or
	 * light-theme outline star.
	 */
	private void setFavoriteBitmap() {
		MyImageView ivFavorite = ((MyImageView) findViewById(R.id.ivFavorite));
		Bitmap bmp = imageCache.getSvgBitmap(contactInfo.isFavorite() ? R.raw.star_send :
				((ClientSingleton.IS_DARK_THEME) ? R.raw.filter_star_dark_night : R.raw.filter_star_dark));
		ivFavorite.setImageBitmap(bmp);
	}

	private void fabVisibility(int visibility) {
		LinearLayout actionFabs = (LinearLayout) findViewById(R.id.actionFabs);
		actionFabs.setVisibility(visibility);
	}

	// 0 - contacts, 1 - jobs, otherwise addresses
	private void setData(int contactsType) {
		Hashtable<String, List> valuesByKey;
		Hashtable<String, String> namesByKey;
		String[] scontact;
		if (contactsType == 0) {
			valuesByKey = contacts;
			namesByKey = contact_names;
			scontact = TypeConstantsIT.CONTACT_TYPES;
		} else if (contactsType == 1) {
			valuesByKey = jobs;
			namesByKey = contact_jobs;
			scontact = TypeConstantsIT.CONTACT_JOBS;
		} else {
			valuesByKey = addresses;
			namesByKey = contact_addresses;
			scontact = TypeConstantsIT.CONTACT_ADDRESSES;
		}

		// For each type key in constant-array order, every stored value becomes one Detail labeled
		// with the localized name. The admin flag is copied onto each Detail.
		if (!valuesByKey.isEmpty()) {
			for (int i = 0; i < scontact.length; i++) {
				String key = scontact[i];
				List dta = valuesByKey.get(key);
				String nm = namesByKey.get(key);
				if (dta != null) {
					for (Object obj : dta) {
						// The cast holds because setPhone, setJob and setAddress only store
						// Strings.
						Detail detail = new Detail(contactsType, nm, (String) obj);
						detail.isAdmin = contactInfo.isAdmin();
						details.add(detail);
					}
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * New values go to the front of the key's list and exact duplicates are skipped. Example:
	 * adding A and then B under "mobile" gives [B, A], and adding A again leaves [B, A].
	 */
	private void setPhone(String key, String value) {
		List a = contacts.get(key);
		List<String> list = null;
		if (a != null) {
			if (!a.contains(value)) {
				a.add(0, value);
			}
		} else {
			list = new ArrayList<String>();
			list.add(value);
			contacts.put(key, list);
		}
	}

	/**
	 * Same insert-at-front and skip-duplicate rule as setPhone, applied to the addresses table.
	 */
	private void setAddress(String addressType, String value) {
		List a = addresses.get(addressType);
		List<String> list = null;
		if (a != null) {
			if (!a.contains(value)) {
				a.add(0, value);
			}
		} else {
			list = new ArrayList<String>();
			list.add(value);
			addresses.put(addressType, list);
		}
	}

	/**
	 * Same insert-at-front and skip-duplicate rule as setPhone, applied to the jobs table.
	 */
	private void setJob(String jobType, String value) {
		List j = jobs.get(jobType);
		List<String> list = null;
		if (j != null) {
			if (!j.contains(value)) {
				j.add(0, value);
			}
		} else {
			list = new ArrayList<String>();
			list.add(value);
			jobs.put(jobType, list);
		}
	}

	/**
	 * Sets up the header and the action rows, starts the first avatar load and fills the label
	 * tables. It reads imageCache, so onCreate must assign imageCache before calling it.
	 */
	private void init() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		tvConnectionLost = (TextView) findViewById(R.id.tvConnectionLost);
		// The connector's own user info decides the banner. State 0 shows the connection-lost
		// text, and StateBroadcastReceiver updates it later.
		tvConnectionLost.setVisibility(ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false).getState() ==
				0 ? View.VISIBLE : View.GONE);

		MyImageView ivProfileHome = (MyImageView) findViewById(R.id.ivProfileHome);
		Bitmap entranceIcon = imageCache.getSvgBitmap(ClientSingleton.IS_DARK_THEME ? R.raw.nav_back_night : R.raw.nav_back);
		ivProfileHome.setImageBitmap(entranceIcon);
		ivProfileHome.setOnClickListener(this);
		// Editing in the device address book is offered only for contacts that carry a cursorId
		// custom detail.
		if (contactInfo.getCustomDetail("cursorId") == null) {
			findViewById(R.id.tvEditProfile).setVisibility(View.GONE);
		} else {
			findViewById(R.id.tvEditProfile).setOnClickListener(this);
		}
		// A negative contact status hides the favorite star, so its click branch cannot be reached
		// for such contacts.
		if (contactInfo.getStatus() < 0 ) {
			findViewById(R.id.ivFavorite).setVisibility(View.GONE);
		} else {
			findViewById(R.id.ivFavorite).setOnClickListener(this);
			setFavoriteBitmap();
		}
		MyImageView ivFavorite = (MyImageView) findViewById(R.id.ivProfileFavorite);
		ivFavorite.setVisibility(View.GONE);

		ibMenu = (MyImageView) findViewById(R.id.ivProfileDone);
		Bitmap doneIcon = imageCache.getSvgBitmap(ClientSingleton.IS_DARK_THEME ? R.raw.nav_done_night : R.raw.nav_done);
		ibMenu.setImageBitmap(doneIcon);
		ibMenu.setOnClickListener(this);
		// Admin contacts lose the Done button, renaming, blocking, deletion and the number row.
		ibMenu.setVisibility(contactInfo.isAdmin() ? View.GONE : View.VISIBLE);
		if (contactInfo.isAdmin()) {
			findViewById(R.id.tvChangeName).setVisibility(View.GONE);
			findViewById(R.id.cvBlock).setVisibility(View.GONE);
			findViewById(R.id.cvDelete).setVisibility(View.GONE);
			findViewById(R.id.llNumber).setVisibility(View.GONE);
		} else {
			// A contact with an empty name or status -1 offers renaming and hides the number row.
			if (contactInfo.getName().isEmpty() || MobileApplication.getContactStatus(contactInfo) == -1) {
				findViewById(R.id.tvChangeName).setVisibility(View.VISIBLE);
				findViewById(R.id.llNumber).setVisibility(View.GONE);
			}
		}
		findViewById(R.id.cvSendRequest).setVisibility(View.GONE);
		// This first avatar load runs before layout, with appWidth and appHeight still -1. ogl
		// starts a second load with the measured size.
		new SetCurrentAvatar().execute();
		initInfoArrays();
	}

	/**
	 * Index i of each resource array is paired with index i of the matching TypeConstantsIT array.
	 * Each resource array must therefore be no longer than its constant array, or the lookup
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private void initInfoArrays() {
		scontact_types = getResources().getStringArray(R.array.contact_types);
		for (int i = 0; i < scontact_types.length; i++) {
			String item = scontact_types[i];
			contact_names.put(TypeConstantsIT.CONTACT_TYPES[i], item);
			contact_ns.put(item, TypeConstantsIT.CONTACT_TYPES[i]);
		}
		scontact_jobs = getResources().getStringArray(R.array.contact_jobs);
		for (int i = 0; i < scontact_jobs.length; i++) {
			String item = scontact_jobs[i];
			contact_jobs.put(TypeConstantsIT.CONTACT_JOBS[i], item);
			contact_js.put(item, TypeConstantsIT.CONTACT_JOBS[i]);
		}
		scontact_addresses = getResources().getStringArray(R.array.contact_addresses);
		for (int i = 0; i < scontact_addresses.length; i++) {
			String item = scontact_addresses[i];
			contact_addresses.put(TypeConstantsIT.CONTACT_ADDRESSES[i], item);
			contact_as.put(item, TypeConstantsIT.CONTACT_ADDRESSES[i]);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// The toolbar home item closes the activity. The item is still passed to the superclass
		// afterwards.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onDestroy(){
		// The avatar receiver is registered only when a contact was present. The catch covers the
		// case where onCreate finished early and the receiver was never registered.
		try {
			unregisterReceiver(avatarBroadcastReceiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		// Registers the connection-state receiver on every resume. onPause removes it, so it is
		// active only while the activity is in the foreground.
		initReceiver();
		super.onResume();
	}
	
	@Override
	public void onPause() {
		unregisterReceiver(stateBroadcastReceiver);
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// While the connector's user state is 0, only ivProfileHome does anything. Every other tap
		// returns here.
		if (ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false).getState() == 0 ) {
			if (v.getId() != R.id.ivProfileHome) return;
			finish();
		}

		switch (v.getId()) {
			case R.id.ivProfileDone:
				// Done applies the pending name and avatar, sends them, and closes with
				// ACTION_UPDATE_LIST.
				update();
				break;
			case  R.id.ivProfileHome:
				// Returns the contact's user id with ACTION_UPDATE_LIST so the caller can refresh
				// that entry.
				Intent intent = new Intent();
				intent.putExtra("contactId", ClientSingleton.getClassSingleton().getUserID(contactInfo));
				setResult(MainActivity.ACTION_UPDATE_LIST,  intent);
				finish();
				break;
			case R.id.tvChangeName:
				changeName();
				break;
			case R.id.cvSendRequest:
				sendRequest(false);
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				}, 100);
				break;
			case R.id.cvBlock:
				try {
					// Status 3 unblocks and any other status blocks. The delayed finish gives the
					// request 500 ms to start before the activity closes.
					if (MobileApplication.getContactStatus(contactInfo) == 3) {
						SendRequest.unblockContact(ContactProfileViewerActivity.this, contactInfo);
					} else {
						SendRequest.blockContact(ContactProfileViewerActivity.this, contactInfo);
					}
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							finish();
						}
					}, 500);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
			case R.id.cvDelete:
				// Deletion needs confirmation. Only the Yes button sends deleteContact and closes
				// the activity 200 ms later.
				new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
						.setTitle(ClientSingleton.APPLICATION_NAME)
						.setMessage(getString(R.string.removeContactWarning))
						.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						})
						.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								SendRequest.deleteContact(ContactProfileViewerActivity.this, contactInfo);
								mHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										finish();
									}
								}, 200);
							}
						}).create().show();
				break;
			case R.id.tvEditProfile:
				profileEdit();
				break;
			case R.id.fab:
				// A status of -1 or lower with state -1, or any contact that is not a list member
				// with a non -1 state, opens the avatar menu. A list member whose state is not -1
				// only hides the button.
				if (MobileApplication.getContactStatus(contactInfo) <= -1 && contactInfo.getState() == -1) {
					makeAvatarMenu();
				} else if (contactInfo != null && ClientSingleton.getClassSingleton().isMemberOfList(contactInfo) && contactInfo.getState() != -1) {
					fab.hide();
				} else {
					makeAvatarMenu();
				}
				break;
			case R.id.fabCall:
			// Both buttons pass the ContactInfo itself, so makeCall returns ACTION_MAKE_AUDIO_CALL
			// rather than the number-based code.
			case R.id.fabCall1:
				makeCall(contactInfo, false);
				break;
			case R.id.fabChat:
				// Returns ACTION_MAKE_CHAT with the user id. The 50 ms delay lets the result be
				// set before finish runs.
				Intent intent2 = new Intent();
				intent2.putExtra("contactId", ClientSingleton.getClassSingleton().getUserID(contactInfo));
				setResult(MainActivity.ACTION_MAKE_CHAT,  intent2);
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				}, 50);
				break;
			case R.id.fabVideo:
				// The video call starts only when checkVideoPermission returns true for this
				// contact.
				if (checkVideoPermission(contactInfo)) {
					makeCall(contactInfo, true);
				}
				break;
			case R.id.ivFavorite:
				// The favorite flag is flipped locally and the star redrawn. makeAction(19)
				// schedules the close, while updateContactStatus sends the change at once, before
				// the 50 ms finish.
				if (!contactInfo.isFavorite()) {
					contactInfo.setFavorite(true);
				} else {
					contactInfo.setFavorite(false);
				}
				setFavoriteBitmap();
				makeAction(19);
				SendRequest.updateContactStatus(contactInfo, contactInfo.getStatus());
				break;
			case R.id.ivProfileFavorite:
				MyImageView ivFavorite = (MyImageView) findViewById(R.id.ivProfileFavorite);
				// For status 0 or -1 the favorite flag lives in the device contact, under the
				// cursorId value of the contact.
				if (MobileApplication.getContactStatus(contactInfo) == 0 || MobileApplication.getContactStatus(contactInfo) == -1) {
					String status = (String) contactInfo.getCustomDetail("cursorId").getValue();
					String favorite = ContactHandler.getCustomValue(status, ContactHandler.CONTACT_FAVORITE);
					// A missing or non "1" value becomes "1", and "1" becomes "0". Example: null
					// gives "1", and "1" gives "0".
					favorite = (favorite == null || !favorite.equals("1") ? "1" : "0") ;
					ContactHandler.setCustomValue((String) contactInfo.getCustomDetail("cursorId").getValue(), ContactHandler.CONTACT_FAVORITE, favorite);
					Bitmap bitmap = imageCache.getSvgBitmap(favorite.equals("1") ? R.raw.mess_menu_star : R.raw.mess_menu_star_night);
					ivFavorite.setImageBitmap(bitmap);
				} else if (MobileApplication.getContactStatus(contactInfo) == 4 || MobileApplication.getContactStatus(contactInfo) == 16) {
					// For status 4 or 16 the status is swapped, 4 to 16 and 16 to 4, and the
					// swapped value only picks the icon. Nothing is written here.
					int contactStatus = (MobileApplication.getContactStatus(contactInfo) == 4 ? 16 :
							(MobileApplication.getContactStatus(contactInfo) == 16 ? 4 :
									MobileApplication.getContactStatus(contactInfo))) ;

					Bitmap bitmap = imageCache.getSvgBitmap((contactStatus == 16 ? R.raw.mess_menu_star : R.raw.mess_menu_star_night));
					ivFavorite.setImageBitmap(bitmap);
					ivFavorite.setOnClickListener(this);
				}
				break;
			default:
				break;
		}// end of switch
	}


	/**
	 * Sets the given code as the activity result, with the contact's user id, and finishes 50 ms
	 * later.
	 */
	private void makeAction(int code) {
		Intent intent = new Intent();
		intent.putExtra("contactId", ClientSingleton.getClassSingleton().getUserID(contactInfo));
		setResult(code,  intent);
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 50);
	}

	/**
	 * The close is scheduled first, so the activity finishes 200 ms later with result -1 even if
	 * the invite below throws.
	 */
	public void sendRequest(boolean encryptionDisabled) {
		mHandler.postDelayed(new Runnable() {
			public void run() {
				setResult(-1);
				mHandler.removeCallbacks(this);
				finish();
			}
		}, 200);

		String contact_request = getString(R.string.contact_request);
		try {
			MobileApplication.toLog(getClass().getSimpleName(), "ContactProfileActivity sendRequest :" + contactInfo.hashCode()+" contactInfo="+contactInfo+ contactInfo.getCustomDetail("lookupKey"));
			int status = SendRequest.sendInviteContact(ContactProfileViewerActivity.this, contactInfo, contact_request);
			MobileApplication.toLog(getClass().getSimpleName(), "ContactProfileActivity sendInviteContact status :" + status);
			// An invite status of 0 shows the user-blocked alert. Status 1 also sends a contact
			// accept at once. Any other status only leads to the reload broadcast.
			if (status == 0) {
				ClientSingleton.showAlert(ContactProfileViewerActivity.this, getString(R.string.user_blocked),
						getString(R.string.warning_warning));
			} else if (status == 1) {
				String contact_accept = getString(R.string.contact_accept);
				SendRequest.sendContactAccept(ContactProfileViewerActivity.this, contactInfo, contact_accept);
			}

			// ------- send reload contacts to contactActivity
			Intent intent = new Intent(Constants.RELOAD_CONTACTS);
			intent.putExtra("contactId", ClientSingleton.getClassSingleton().getUserID(contactInfo));
			sendBroadcast(intent);
		} catch (Exception ex) {
			MobileApplication.errorToLog(ex);
		}

	}

	// ActivityResults
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 41 comes from showFileChooser and carries the picked image's Uri. Request 44
		// comes from openFrontCamera, which has already written the photo to pictureImagePath.
		// Cancelled results do nothing.
		switch (requestCode) {
			case 41:
				if (resultCode ==  RESULT_OK) {
					Uri uri = data.getData();
					new SetUriAvatar().execute(uri);
				}
				break;
			case 44:
				if ( resultCode ==  RESULT_OK) {
					new SetPhotoAvatar().execute();
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Listens for avatar loads, avatar changes and status changes. The receiver stays registered
	 * from onCreate until onDestroy.
	 */
	private void initReceivers() {
		IntentFilter intentFilter = new IntentFilter(Constants.IMAGE_LOAD);
		intentFilter.addAction(IntentConstants.CONTACT_IMAGE_CHANGED);
		intentFilter.addAction(IntentConstants.CONTACT_STATUS_CHANGED);
		avatarBroadcastReceiver = new AvatarBroadcastReceiver();
		registerReceiver(avatarBroadcastReceiver, intentFilter);
	}

	/**
	 * The clicked item's tag is matched against the titles, so the title order decides the action:
	 * camera, then gallery, and any other item removes the icon. If a permission check returns
	 * false, this listener takes no further action.
	 */
	private void makeAvatarMenu() {
		String[] itemTitles = new String[]{getString(R.string.menu_takephoto), getString(R.string.menu_chooseimage),
				getString(R.string.menu_removeimage)};
		myMenu = new MyMenu(ContactProfileViewerActivity.this)
				.setMenuTitleLabel(getString(R.string.menu_setavatar))
				.setItemTitles(itemTitles)
				.setOnItemClickListener((View v) -> {
					String value = (String) v.getTag();
					if (itemTitles[0].equals(value)) {
						if (checkPhotoPermission("null.documents")) {
							openFrontCamera();
						}
					} else if (itemTitles[1].equals(value)) {
						if (checkExternalStoragePermission(true, "null.documents")) {
							showFileChooser();
						}
					} else {
						removeUserIcon();
					}
					myMenu.dismiss();
				}).build();
		myMenu.setCanceledOnTouchOutside(true);
		myMenu.show();
	}

	/**
	 * Result code 41 returns to onActivityResult, which passes the picked Uri to SetUriAvatar.
	 */
	private void showFileChooser() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		startActivityForResult(Intent.createChooser(intent, getString(R.string.chooseafile)), 41);
	}

	/**
	 * Creates the file that the camera writes into and stores it in pictureImagePath. Result code
	 * 44 then makes SetPhotoAvatar read that file.
	 */
	public void openFrontCamera() {
		pictureImagePath = null;
		// On API 29 and above the file goes into the app's own external Pictures folder, otherwise
		// into the external storage root. The name is IMG_ plus a yyyyMMdd_HHmmss stamp, and
		// createTempFile adds a random suffix.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			String imageFileName = "IMG_" + timeStamp;
			try {
				pictureImagePath = File.createTempFile(imageFileName, ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES));
				Log.e(getClass().getSimpleName(), "showPhotoCapture openBackCamera 0= "+pictureImagePath);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			try {
				String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
				String imageFileName = "IMG_" + timeStamp;
				pictureImagePath = File.createTempFile(imageFileName, ".jpg", Environment.getExternalStorageDirectory());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// If the first location failed, the cache directory from FileLocation is tried next.
		if (pictureImagePath == null) {
			try {
				String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
				String imageFileName = "IMG_" + timeStamp;
				pictureImagePath = File.createTempFile(imageFileName, ".jpg", FileLocation.getCacheDirectory());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		Uri photoURI = ClientSingleton.getClassSingleton().getUriFromFile(pictureImagePath);

		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// EXTRA_OUTPUT sends the photo to the file's Uri. The three other extras are hints for a
		// front-facing camera, and a camera app may ignore them.
		cameraIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
		cameraIntent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
		cameraIntent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
		startActivityForResult(cameraIntent, 44);
	}
	/**
	 * Shared avatar file. openFrontCamera, SetCurrentAvatar, SetUriAvatar, SetPhotoAvatar and
	 * removeUserIcon write it, and update uploads whatever it holds when Done is pressed.
	 */
	private File pictureImagePath = null;

	/**
	 * Loads the contact's stored avatar in the background and shows it, or the default profile
	 * image.
	 */
	class SetCurrentAvatar extends AsyncTask<Void, Void, Bitmap> {
		@Override
		protected void onPreExecute() {}

		@Override
		protected Bitmap doInBackground(Void... voids) {
			Bitmap defaultContactImage = null;
			// Only contacts with an avatar are fetched. A fetch also replaces pictureImagePath
			// with the stored file, even if the user had just picked another image.
			if (contactInfo.hasAvatar()) {
				try {
					pictureImagePath = ClientSingleton.getClassSingleton().getClientConnector().getAvatar(contactInfo);
					defaultContactImage = MobileApplication.getInstance().getImageCache().getProfileAvatar(pictureImagePath, appWidth, appHeight);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			return defaultContactImage;
		}


		@Override
		protected void onPostExecute(final Bitmap bitmap) {
			// Clearing the bitmap first forces the view to drop the old image before the new one
			// or the default is set.
			imageViewAvatar.setImageBitmap(null);
			if (bitmap != null) {
				imageViewAvatar.setImageBitmap(bitmap);
			} else {
				Bitmap profileAvatar = MobileApplication.getInstance().getImageCache().getSvgBitmap(R.raw.profile_ava);
				imageViewAvatar.setImageBitmap(profileAvatar);
			}
			imageViewAvatar.invalidate();
		}
	}

	/**
	 * Turns an image picked in the chooser into a preview bitmap and a local file in
	 * pictureImagePath. The loader is shown while it runs.
	 */
	class SetUriAvatar extends AsyncTask<Uri, Void, Bitmap> {
		@Override
		protected void onPreExecute() {
			findViewById(R.id.avatar_loader).setVisibility(View.VISIBLE);
		}

		@Override
		protected Bitmap doInBackground(Uri... uris) {
			Bitmap defaultContactImage = null;
			Uri uri = uris[0];
			// URIs under these two content authorities are not read as file paths. The bitmap
			// comes straight from the Uri, and the stream is copied into a file.
			if (uri.toString().startsWith("content://com.google.android.apps.photos.content") ||
					uri.toString().startsWith("content://com.google.android.apps.docs.storage")) {
				defaultContactImage = ScalingUtilities.extractThumbnail(uri, appWidth, appHeight);
				InputStream inputStream = null;
				try {
					inputStream = getContentResolver().openInputStream(uri);
					pictureImagePath = FileUtils.getFileFromInputStream(inputStream);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			} else {
				String path = null;
				// Content URIs are first queried for the Images DATA column. A failed query leaves
				// path null, and the cursor is closed either way.
				if ("content".equalsIgnoreCase(uri.getScheme())) {
					String[] projection = { MediaStore.Images.Media.DATA };
					Cursor cursor = null;
					try {
						cursor = getContentResolver().query(uri, projection, null, null, null);
						if (cursor != null) {
							int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
							if (cursor.moveToFirst()) {
								path = cursor.getString(column_index);
							}
						}
					} catch (Exception e) {
					}finally {
						try {
							if (cursor != null) {
								cursor.close();
							}
						} catch (Exception e) {}
					}
				} else if ("file".equalsIgnoreCase(uri.getScheme())) {
					path = uri.getPath();
				}
				// When neither the query nor a file scheme produced a path, FileUtils.getPath gets
				// a last try.
				if (path == null) {
					try {
						path = FileUtils.getPath(ContactProfileViewerActivity.this, uri);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				// A resolved path gives both the preview and the file. rotatePhoto's result
				// replaces the file, so the upload uses the rotated image. With no path the bitmap
				// stays null and the default avatar is shown.
				if (path != null) {
					defaultContactImage = ScalingUtilities.extractThumbnail(path, appWidth, appHeight);
					try {
						pictureImagePath = new File(path);
						pictureImagePath = FileUtils.rotatePhoto(pictureImagePath);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
			return defaultContactImage;
		}

		@Override
		protected void onPostExecute(final Bitmap bitmap) {
			findViewById(R.id.avatar_loader).setVisibility(View.GONE);
			imageViewAvatar.setImageBitmap(null);
			if (bitmap != null) {
				imageViewAvatar.setImageBitmap(bitmap);
			} else {
				Bitmap profileAvatar = MobileApplication.getInstance().getImageCache().getSvgBitmap(R.raw.profile_ava);
				imageViewAvatar.setImageBitmap(profileAvatar);
			}
			imageViewAvatar.invalidate();
		}
	}

	/**
	 * Runs after the camera returns result 44. It reads the file that openFrontCamera stored in
	 * pictureImagePath.
	 */
	class SetPhotoAvatar extends AsyncTask<Void, Void, Bitmap> {
		@Override
		protected void onPreExecute() {}
		@Override
		protected Bitmap doInBackground(Void... voids) {
			Bitmap defaultContactImage = null;
			// This assumes openFrontCamera set pictureImagePath before the camera was launched. A
			// null path leaves the default avatar.
			if (pictureImagePath != null && pictureImagePath.exists()) {
				try {
					// The rotated file from rotatePhoto replaces pictureImagePath before the
					// preview is built from it.
					pictureImagePath = FileUtils.rotatePhoto(pictureImagePath);
					defaultContactImage = MobileApplication.getInstance().getImageCache().getProfileAvatar(pictureImagePath, appWidth, appHeight);
				} catch (Exception ex) {
					try {
						ex.printStackTrace();
					} catch (Exception ex1) {
						ClientApplication.errorToLog(ex1);
					}
				}
			}
			return defaultContactImage;
		}

		@Override
		protected void onPostExecute(final Bitmap bitmap) {
			imageViewAvatar.setImageBitmap(null);
			if (bitmap != null) {
				imageViewAvatar.setImageBitmap(bitmap);
			} else {
				Bitmap profileAvatar = MobileApplication.getInstance().getImageCache().getSvgBitmap(R.raw.profile_ava);
				imageViewAvatar.setImageBitmap(profileAvatar);
			}
			imageViewAvatar.invalidate();
		}
	}

	/**
	 * Shows the default avatar at once and sets pictureImagePath to null, so a later update sends
	 * null to setAvatar.
	 */
	private void removeUserIcon() {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				mHandler.post(new Runnable() {
					public void run() {
						Bitmap profileAvatar = MobileApplication.getInstance().getImageCache().getSvgBitmap(R.raw.profile_ava);
						imageViewAvatar.setImageBitmap(profileAvatar);
					}
				});
				pictureImagePath = null;
			}
		});
		thread.start();
	}

	/**
	 * Writes the pending name, sends the avatar file and then the contact info, and closes 200 ms
	 * later with ACTION_UPDATE_LIST and the user id.
	 */
	private void update() {
		Log.e(getClass().getSimpleName(), "update");
		if (newName != null) {
			contactInfo.setName(newName);
		}
		try {
			// A failing avatar upload is only logged, so the contact info below is still sent.
			ClientSingleton.getClassSingleton().getClientConnector().setAvatar(contactInfo, pictureImagePath);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// hasAvatar is read after setAvatar, so it reports the state after the upload attempt.
		SendRequest.setContactInfo(ContactProfileViewerActivity.this, contactInfo, contactInfo.hasAvatar());
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent();
				intent.putExtra("contactId", ClientSingleton.getClassSingleton().getUserID(contactInfo));
				setResult(MainActivity.ACTION_UPDATE_LIST, intent);
				finish();
			}
		}, 200);
	}

	/**
	 * Asks for a new name, prefilled with the current title. The new name is only shown and kept
	 * in newName; update writes it to the contact.
	 */
	private void changeName() {
		LinearLayout container = new LinearLayout(this);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		container.setLayoutParams(layoutParams);
		AppCompatEditText etName = new AppCompatEditText(this);
		try {
			int cursorColor = getResources().getColor(R.color.cursorColor) ;
			MobileApplication.getInstance().setCursorColor(etName, cursorColor);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		container.addView(etName);
		LinearLayout.LayoutParams etLayoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
		etLayoutParams.setMargins(0,30 , 0, 30);
		etName.setPadding(30, 20, 30, 20);
		etName.setLayoutParams(etLayoutParams);
		etName.setMinHeight(ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.item_dbline_height_dp));
		etName.setText(((TextView) findViewById(R.id.tvTitle)).getText());
		etName.setTextColor(getResources().getColor(R.color.textColor));

		AlertDialog newNameDialog = new AlertDialog.Builder(ContactProfileViewerActivity.this, R.style.AppCompatAlertDialogStyle)
				.setTitle(getString(R.string.chat_change_name_title))
				.setView(container)
				.setPositiveButton(getString(R.string.chat_change_name_yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Empty input changes nothing, so the title and newName keep their earlier
						// values.
						final String newName = etName.getText().toString();
						if (newName.length() > 0) {
							ContactProfileViewerActivity.this.newName = newName;
							((TextView) findViewById(R.id.tvTitle)).setText(newName);
						}
					}
				})
				.setNegativeButton(getString(R.string.chat_change_name_no), null)
				.create();
		newNameDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				AlertDialog d = (AlertDialog) dialog;
				Button nbutton = d.getButton(DialogInterface.BUTTON_NEGATIVE);
				LinearLayout.LayoutParams negativeParams = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT
				);
				int margins = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
				negativeParams.setMargins(margins, 0, margins, 0);
				nbutton.setLayoutParams(negativeParams);
				nbutton.setTextColor(ContextCompat.getColor(ContactProfileViewerActivity.this, R.color.item_title));
			}
		});
		newNameDialog.show();
	}

	/**
	 * Asks for an SMS text in a dialog. Send passes the text and the number to sendsms, and the
	 * negative button only closes the dialog.
	 */
	private void sendSmsTo(String number) {
		LinearLayout container = new LinearLayout(this);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		container.setLayoutParams(layoutParams);
		AppCompatEditText etName = new AppCompatEditText(this);
		try {
			int cursorColor = getResources().getColor(R.color.cursorColor) ;
			MobileApplication.getInstance().setCursorColor(etName, cursorColor);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		container.addView(etName);
		LinearLayout.LayoutParams etLayoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
		etLayoutParams.setMargins(0,30 , 0, 30);
		etName.setPadding(30, 20, 30, 20);
		etName.setLayoutParams(etLayoutParams);
		etName.setHint(getString(R.string.chat_update_message_hint));
		etName.setTextColor(getResources().getColor(R.color.textColor));
		etName.setHint(getString(R.string.typeinYourMessage));

		AlertDialog newNameDialog = new AlertDialog.Builder(ContactProfileViewerActivity.this, R.style.AppCompatAlertDialogStyle)
				.setTitle(getString(R.string.send_sms_message))
				.setView(container)
				.setPositiveButton(getString(R.string.send_sms), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final String text = etName.getText().toString();
						sendsms(text, number);
					}
				})
				.setNegativeButton(getString(R.string.chat_change_name_no), null)
				.create();
		newNameDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				AlertDialog d = (AlertDialog) dialog;
				Button nbutton = d.getButton(DialogInterface.BUTTON_NEGATIVE);
				LinearLayout.LayoutParams negativeParams = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT
				);
				int margins = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
				negativeParams.setMargins(margins, 0, margins, 0);
				nbutton.setLayoutParams(negativeParams);
				nbutton.setTextColor(ContextCompat.getColor(ContactProfileViewerActivity.this, R.color.item_title));
			}
		});
		newNameDialog.show();
	}

	/**
	 * Only an informational dialog with a single dismiss button; it sends nothing.
	 */
	private void sendSMS(String number) {
		String smsDialogTitle = getString(R.string.alert_dialog_title1);
		String mobile_sms_ = getString(R.string.mobile_sms_);
		AlertDialog dialog = new AlertDialog.Builder(ContactProfileViewerActivity.this, R.style.AppCompatAlertDialogStyle)
				.setTitle(smsDialogTitle)
				.setMessage(mobile_sms_)
				.setNegativeButton(getString(R.string.chat_change_name_no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
					}
				})
				.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				AlertDialog d = (AlertDialog) dialog;
				Button nbutton = d.getButton(DialogInterface.BUTTON_NEGATIVE);
				LinearLayout.LayoutParams negativeParams = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT
				);
				int margins = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
				negativeParams.setMargins(margins, 0, margins, 0);
				nbutton.setLayoutParams(negativeParams);
				nbutton.setTextColor(ContextCompat.getColor(ContactProfileViewerActivity.this, R.color.item_title));
			}
		});
		dialog.show();
	}

	/**
	 * Empty text sends nothing. The SMS goes out only when a session exists for the contact's user
	 * id. A missing session gives no message, and errors are only logged.
	 */
	private void sendsms(String text, String number) {
		if (text.length() > 0) {
			try {
				SessionInfo sessionInfo =  ClientSingleton.getClassSingleton().getExistSessionInfoByUserId(contactInfo.getUserID());
				if (sessionInfo != null) {
					AudioCaller.sendSMS(this, sessionInfo, number ,  text);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Opens the device address book. If any phone value of the contact matches a device contact,
	 * that contact is opened for editing; otherwise a new contact is started with the values
	 * filled in. It calls isEmpty on getCustomDetails, so that list must not be null.
	 */
	private void profileEdit() {
		List<ContactInfo.Detail> userDetailList = contactInfo.getCustomDetails();
		List<String> localNumbers = new ArrayList<String>();
		if (!userDetailList.isEmpty()) {
			for (ContactInfo.Detail obj : userDetailList) {
				String label = obj.getLabel();
				ClientSingleton.toLog(getClass().getSimpleName(), "label=" + label+" detail.getValue()="+ obj.getValue());
				String key = TypeConstantsIT.contains(label, TypeConstantsIT.CONTACT_TYPES);
				if (key != null) {
					localNumbers.add(obj.getValue().toString());
				}
			}
		}
		String[] keys = null;
		if (!localNumbers.isEmpty()) {
			// The first phone that ContactBookPhones maps to device keys wins, and later phones
			// are not checked.
			for (String phone : localNumbers) {
				keys = ContactBookPhones.getContactKeys(phone);
				ClientSingleton.toLog(getClass().getSimpleName(), "phone=" + phone +" keys="+keys);
				if (keys != null) {
					break;
				}
			}
			if (keys != null) {
				// keys[0] is the lookup key and keys[1] the numeric contact id. Both are needed to
				// build the lookup Uri, and a non-numeric id makes parseLong throw.
				String mCurrentLookupKey = keys[0];
				long mCurrentId = Long.parseLong(keys[1]);
				Uri mSelectedContactUri = null;
				mSelectedContactUri = ContactsContract.Contacts.getLookupUri(mCurrentId, mCurrentLookupKey);
				ClientSingleton.toLog(getClass().getSimpleName(), "mCurrentLookupKey=" + mCurrentLookupKey+" mCurrentId="+ mCurrentId);
				ClientSingleton.toLog(getClass().getSimpleName(), "mSelectedContactUri="+mSelectedContactUri);
				Intent transactionIntent = new Intent(Intent.ACTION_EDIT);
				transactionIntent.setDataAndType(mSelectedContactUri, ContactsContract.Contacts.CONTENT_ITEM_TYPE);
				startActivity(transactionIntent);
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				}, 100);
			}
		}
		// No match, or no phone values, falls through to the insert form, prefilled with the
		// display name.
		if (keys == null) {
			Intent i = new Intent(Intent.ACTION_INSERT);
			i.setType(ContactsContract.RawContacts.CONTENT_TYPE);
			i.putExtra(ContactsContract.Intents.Insert.NAME, contactInfo.toString());

			ArrayList<ContentValues> data = new ArrayList<ContentValues>();

			ContentValues row = new ContentValues();

			// Adds one data row whose _ID is the contact's user id, passed through Insert.DATA.
			row.put(ContactsContract.Data._ID, ClientSingleton.getClassSingleton().getUserID(contactInfo));
			data.add(row);

			i.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);

			if (!userDetailList.isEmpty()) {
				for (ContactInfo.Detail obj : userDetailList) {
					String label = obj.getLabel();
					ClientSingleton.toLog(getClass().getSimpleName(), "label=" + label+" detail.getValue()="+ obj.getValue());
					String key = TypeConstantsIT.contains(label, TypeConstantsIT.CONTACT_TYPES);
					if (key != null) {
						int labelInt = ContactBookPhones.getType(label);
						// A detail whose toString contains "@" is filled in as an email, anything
						// else as a phone. Each put replaces the previous one, so only the last
						// matching detail of each kind stays.
						if (obj.toString().contains("@")) {
							i.putExtra(ContactsContract.Intents.Insert.EMAIL, obj.toString())
									.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, labelInt);
						} else {
							i.putExtra(ContactsContract.Intents.Insert.PHONE, obj.toString())
									.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, labelInt);
						}
					}
				}
			}
			startActivity(i);
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			}, 100);
		}
	}

	/**
	 * Builds one row per localized user-info detail: a fixed-width label cell and a value cell
	 * that wraps. It also hides the number row.
	 */
	private void initLabels() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.llNumber).setVisibility(View.GONE);
				int margins = ContactProfileViewerActivity.this.getResources().getDimensionPixelSize(R.dimen.profile_line_height);
				int minHeight = ContactProfileViewerActivity.this.getResources().getDimensionPixelSize(R.dimen.reg1_black_line);
				if (contactInfo.getUserInfoDetails(getString(R.string.device_lang)) != null) {
					// Labels may name a code point as "U+" plus hex digits, and such a label is
					// shown as the character itself.
					List<ContactInfo.Detail> details = contactInfo.getUserInfoDetails(getString(R.string.device_lang));
					if (details != null)
						for (ContactInfo.Detail detail : details) {
							String label = detail.getLabel();
							String value = detail.getValue().toString();
							ClientSingleton.toLog(getClass().getSimpleName(), "devs label=" + label + " detail.getValue()=" + value);
							LinearLayout layout = new LinearLayout(ContactProfileViewerActivity.this);
							layout.setMinimumHeight(minHeight);
							TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
							layoutParams.setMargins(0, 0, 15, 5);
							layout.setLayoutParams(layoutParams);
							layout.setOrientation(LinearLayout.HORIZONTAL);

							EmojiTextView nameView = null;
							try {
								nameView = new EmojiTextView(ContactProfileViewerActivity.this);
								TableRow.LayoutParams nameParams = new TableRow.LayoutParams(margins, ViewGroup.LayoutParams.MATCH_PARENT);
								nameView.setLayoutParams(nameParams);
								nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
								nameView.setGravity(Gravity.CENTER);
								// labels of the form "U+XXXX" are rendered as the emoji they encode
								if (label.startsWith("U+")) {
									label = label.replace("U+", "");
									String emoji = null;
									if (label.length() == 4) {
										emoji = StringEscapeUtils.unescapeJava("\\u" + label);
									} else {
										// Any other length goes to getSurrogatePair, which expects
										// a code point above 0xFFFF.
										emoji = getSurrogatePair(label);
									}
									nameView.setText(emoji);
								} else {
									nameView.setText(label);
								}
								layout.addView(nameView);
							} catch (Exception e) {
							}

							TableRow.LayoutParams layoutParams2x = new TableRow.LayoutParams(
									ViewGroup.LayoutParams.WRAP_CONTENT,
									ViewGroup.LayoutParams.MATCH_PARENT,
									1.0f
							);
							TextView textView = new TextView(ContactProfileViewerActivity.this);
							textView.setPadding(0, 0, 30, 0);
							textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
							textView.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
							textView.setLayoutParams(layoutParams2x);
							textView.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
							textView.setSingleLine(false);
							// Values that isLink accepts become one tappable underlined link, and
							// all others are plain text.
							if (isLink(value)) {
								setTextViewHTML(textView, value);
							} else {
								textView.setText(value);
							}
							layout.addView(textView);
							layout.setClickable(true);
							layout.setFocusable(true);
							// The tag keeps the raw value on the row.
							layout.setTag(value);
							((LinearLayout) findViewById(R.id.container)).addView(layout);
						}
				} else {
					findViewById(R.id.container).setVisibility(View.GONE);
				}

			}
		});
	}

	// converts a hex code point above 0xFFFF into its UTF-16 surrogate pair
	private String getSurrogatePair(String scanned) {
		// Splits the code point into high and low halves. An unparsable input is caught and
		// returns the empty string.
		scanned = scanned.trim();
		String emoji = "";
		try {
			double highSurrogate = Math.floor(((Long.parseLong(scanned, 16)) - 0x10000L) / 0x400) + 0xD800;
			double lowSurrogate = ((Long.parseLong(scanned, 16)) - 0x10000L) % 0x400 + 0xDC00;
			emoji = StringEscapeUtils.unescapeJava("\\u" + Long.toHexString((int) highSurrogate).toUpperCase()) +
					StringEscapeUtils.unescapeJava("\\u" + Long.toHexString((int) lowSurrogate).toUpperCase());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return emoji;
	}

	private boolean isLink(String textUrl) {
		return (!textUrl.startsWith (ClientSingleton.LOCATION_PREFIX) &&
				(textUrl.indexOf("http://") != -1 || textUrl.indexOf("https://") != -1 || textUrl.indexOf("www.") != -1));
	}

	protected void setTextViewHTML(TextView text, String html)
	{
		CharSequence sequence = Html.fromHtml("<a href='"+ (html.contains("://") ? html : html.replace("www.", "http://")) +"'><u>"+ html +"</u></a>");
		SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
		int end = sequence.length();
				// Each URLSpan that fromHtml created is passed to makeLinkClickable, and
				// LinkMovementMethod makes the spans react to taps.
				URLSpan[] urls = strBuilder.getSpans(0, end, URLSpan.class);
		for (URLSpan span : urls) {
			MobileApplication.toLog(toString(), "span="+span);
			makeLinkClickable(strBuilder, span);
		}
		text.setText(strBuilder);
		text.setMovementMethod(LinkMovementMethod.getInstance());
	}

	protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span)
	{
		int start = strBuilder.getSpanStart(span);
		int end = strBuilder.getSpanEnd(span);
		int flags = strBuilder.getSpanFlags(span);
		// Adds a ClickableSpan over the same range with the same flags. The URLSpan stays in
		// place.
		ClickableSpan clickable = new ClickableSpan() {
			public void onClick(View view) {
				MobileApplication.toLog(toString(), "cklick");
			}
		};
		strBuilder.setSpan(clickable, start, end, flags);
	}


	/**
	 * Only shows the informational SMS dialog. The number argument is not passed on.
	 */
	@Override
	public void sendSms(String number) {
		sendSMS(number);
	}

	/**
	 * Forwarded as a non-video call, so the object's type picks the result code in makeCall.
	 */
	@Override
	public void makeAudioCall(Object obj) {
		makeCall(obj, false);
	}

	/**
	 * Result codes for the caller: ACTION_MAKE_VIDEO_CALL is video (ContactInfo id or toString of
	 * anything else), ACTION_MAKE_AUDIO_CALL_WITH_N is audio by number string, and
	 * ACTION_MAKE_AUDIO_CALL is audio by ContactInfo. Other types set no result but
	 * still finish.
	 */
	private void makeCall(Object obj, boolean isVideo) {
		Intent intent = new Intent();
		if (isVideo) {
			if (obj instanceof ContactInfo) {
				intent.putExtra("contactId", ((ContactInfo) obj).getUserID());
			}	else {
				intent.putExtra("contactId", obj.toString());
			}
			setResult(MainActivity.ACTION_MAKE_VIDEO_CALL, intent);
		} else {
			if (obj instanceof String) {
				intent.putExtra("contactId", (String) obj);
				setResult(MainActivity.ACTION_MAKE_AUDIO_CALL_WITH_N, intent);
			} else if (obj instanceof ContactInfo) {
				intent.putExtra("contactId", ((ContactInfo) obj).getUserID());
				setResult(MainActivity.ACTION_MAKE_AUDIO_CALL, intent);
			}
		}
		// finish runs on every path. When no setResult ran here, the caller gets whatever result
		// was last set, RESULT_CANCELED by default.
		finish();
	}

	@Override
	public void makeVideoCall(Object obj) {
		makeCall(obj, true);
	}

	@Override
	public void getMobileCallLog(){

	}

	@Override
	public void makeCall(String number) {
	}

	/**
	 * Same front-camera flow as the avatar menu, ending in result 44.
	 */
	@Override
	public void openCamera() {
		openFrontCamera();
	}

	@Override
	public void openFileChooser() {

	}

	/**
	 * Same chooser as the avatar menu, ending in result 41.
	 */
	@Override
	public void openGallery() {
		showFileChooser();
	}

	@Override
	public void openMessageRecorder() {

	}

	@Override
	public void sendLocation() {

	}

	/**
	 * Registration errors are swallowed, so the banner simply stops updating until the next
	 * resume.
	 */
	private void initReceiver(){
		IntentFilter intentFilter = new IntentFilter(IntentConstants.CLIENT_STATE_CHANGED);
		stateBroadcastReceiver = new StateBroadcastReceiver();
		try {
			registerReceiver(stateBroadcastReceiver, intentFilter);
		} catch (Exception ex) {
		}

	}

	/**
	 * Broadcast receiver class for profile avatar
	 */
	class AvatarBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both image actions hide the loader and reload the stored avatar, which also rewrites
			// pictureImagePath.
			String action = intent.getAction();
			if ( Constants.IMAGE_LOAD.equals(action) || IntentConstants.CONTACT_IMAGE_CHANGED.equals(action)){
				findViewById(R.id.avatar_loader).setVisibility(View.GONE);
				new SetCurrentAvatar().execute();
			} else if (IntentConstants.CONTACT_STATUS_CHANGED.equals(action)) {
				String message = intent.getStringExtra("contactId");
				// A status change updates the block label only when the broadcast's contactId
				// equals this contact's user id. A missing id on either side is ignored.
				if (message != null && ClientSingleton.getClassSingleton().getUserID(contactInfo) != null &&
						ClientSingleton.getClassSingleton().getUserID(contactInfo).equals(message)) {

					TextView tvBlock = ((TextView) findViewById(R.id.tvBlock));
					tvBlock.setText((MobileApplication.getContactStatus(contactInfo) ==
							3 ? R.string.chat_menu_item6_ : R.string.chat_menu_item6));
				}

			}
		}
	}

	/**
	 * Keeps the connection-lost banner in step with the connector's state while the activity is in
	 * the foreground.
	 */
	class StateBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (IntentConstants.CLIENT_STATE_CHANGED.equals(action)) {
				// The local name hides the contactInfo field. It holds the connector's user info,
				// the same source init reads, and state 0 shows the banner.
				ContactInfo contactInfo = ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false);
				tvConnectionLost.setVisibility(contactInfo.getState() == 0 ? View.VISIBLE : View.GONE);
			}
		}
	}
}
