/*
 * Drives the chat attachment menu: it inflates a hidden panel into the activity's menu container,
 * slides it in and out, and turns taps on its items into camera, gallery, file or location actions
 * on RingotelChatActivity. One flag, isChatmenuShown, records whether the panel is open.
 * chatmenuUpDown reads it to decide whether to show or hide the panel. Every tap goes through
 * onClick, which runs the chosen action and then always closes the menu. Each action first asks
 * the activity for the needed permission and does nothing if it is refused.
 */
package smile.ringotel.it.sessions.chat.chatmenu;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import smile.android.api.location.googlemap.GoogleMapActivity;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.RingotelChatActivity;

public class Chatmenu implements View.OnClickListener {
	
	private ViewGroup mainScreen, llChatmenu, llChatmenuLayout;
	
	private int screenHeight = 0;
	/**
	 * Set true as soon as the slide-in starts and false as soon as the slide-out starts, so a
	 * toggle during the hide animation counts the menu as already hidden.
	 */
	private boolean isChatmenuShown;
	
	private RingotelChatActivity context;
	private Handler mHandler = new Handler();

	public Chatmenu(final RingotelChatActivity context) {
		this.context = context;
		
		mainScreen = (ViewGroup) context.findViewById(R.id.mainScreen);
		llChatmenu = (ViewGroup) context.findViewById(R.id.llChaticonsmeenu);
		// Inflated with attachToRoot false and then added by hand, so the panel takes its layout
		// params from llChatmenu while staying a separate child that can be shown and hidden.
		llChatmenuLayout = (ViewGroup) context.getLayoutInflater().inflate(R.layout.chat_selectedmenu, llChatmenu, false);
		llChatmenu.addView(llChatmenuLayout);
		// Starts hidden, matching the flag below.
		llChatmenuLayout.setVisibility(View.GONE);
		isChatmenuShown = false;
		
		// Every descendant of the panel, text labels included, routes taps to onClick; the icons
		// below are then looked up and given their SVGs.
		setOnClickListeners(llChatmenuLayout);
		MyImageView icon = (MyImageView)llChatmenuLayout.findViewById(R.id.ibBackAttachment);
		icon.setOnClickListener(this);
		MobileApplication.setSvgToView(icon, R.raw.chat_close);
		icon = (MyImageView)llChatmenuLayout.findViewById(R.id.ibPhotoAttachment);
		icon.setOnClickListener(this);
		// Each icon takes the night SVG when ClientSingleton.IS_DARK_THEME is set, otherwise the
		// day one.
		MobileApplication.setSvgToView(icon, !ClientSingleton.IS_DARK_THEME?R.raw.chat_menu_photo:R.raw.chat_menu_photo_night);
		icon = (MyImageView)llChatmenuLayout.findViewById(R.id.ibGalleryAttachment);
		icon.setOnClickListener(this);
		MobileApplication.setSvgToView(icon, !ClientSingleton.IS_DARK_THEME?R.raw.chat_menu_gallery:R.raw.chat_menu_gallery_night);
		icon = (MyImageView)llChatmenuLayout.findViewById(R.id.ibFileAttachment);
		icon.setOnClickListener(this);
		MobileApplication.setSvgToView(icon, !ClientSingleton.IS_DARK_THEME?R.raw.chat_menu_folder:R.raw.chat_menu_folder_night);
		icon = (MyImageView)llChatmenuLayout.findViewById(R.id.ibLocationAttachment);
		icon.setOnClickListener(this);
		MobileApplication.setSvgToView(icon, !ClientSingleton.IS_DARK_THEME?R.raw.chat_menu_loc:R.raw.chat_menu_loc_night);
	}
	
	public boolean isChatmenuShown() {
		return isChatmenuShown;
	}

	@Override
	public void onClick(View view) {
		// Each icon and its label share one action. Any other id, such as ibBackAttachment,
		// matches no case and only closes the menu.
		switch (view.getId()) {
			case R.id.ibFileAttachment:
			case R.id.tvFileAttachment:
				showFileChooser();
				break;
			case R.id.ibGalleryAttachment:
			case R.id.tvGalleryAttachment:
				showImageFileChooser();
				break;
			case R.id.ibLocationAttachment:
			case R.id.tvLocationAttachment:
				sendLocation();
				break;
			case R.id.ibPhotoAttachment:
			case R.id.tvPhotoAttachment:
				showPhotoCapture();
				break;
		}
		
		// any click, including the back button, closes the menu
		chatmenuDown();
	}

	public void sendLocation() {
		Log.e("ChatLocation", "context.checkLocationPermission()=" + context.checkLocationPermission());
		// The map screen opens only when the activity reports location permission, and it gets the
		// current session id under the key sessionId.
		if(context.checkLocationPermission()) {
			Intent intent = new Intent(context, GoogleMapActivity.class);  
			intent.putExtra("sessionId", context.getSessionInfo().getSessionId());
	        context.startActivity(intent);
		}
	}

	private void showPhotoCapture() {
		// On a refused permission this returns at once, yet onClick still closes the menu
		// afterwards.
		if(!context.checkPhotoPermission("null.documents")) {
			return;
		}
		context.openBackCamera();
	}

	public void showFileChooser() {
		// The boolean passed here is false for the file chooser and true for the image chooser
		// below.
		if(!context.checkExternalStoragePermission(false, "null.documents")) {
			return;
		}
		context.showFileChooser();
	}

	public void showImageFileChooser() {
		if(!context.checkExternalStoragePermission(true, "null.documents")) {
			return;
		}
		context.showImageFileChooser();
	}
	
	@SuppressWarnings("unused")
	private void showSettingsAlert(){
        new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(ClientSingleton.APPLICATION_NAME)
        			.setMessage(context.getString(R.string.service_denide))
        				.setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int which) { 
			                }
        				})
        					.setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
        						public void onClick(DialogInterface dialog,int which) {
        							Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        							context.startActivity(intent);
        						}
        					})
        						.create().show();      
    }
	
	public void chatmenuUp() {
		chatmenuUpDown();
	}
	
	/**
	 * The container height is set before toggling, so when the menu is already shown this call
	 * hides it instead.
	 */
	public void chatmenuUp(final int h) {
		llChatmenu.getLayoutParams().height = h;
		chatmenuUpDown();
	}
	
	public void chatmenuDown() {
		// The guard keeps the slide-out from replaying on a menu that is already hidden.
		if(isChatmenuShown) {
			hideChatmenu();
		}
	}
	
	private void hideChatmenu() {
		isChatmenuShown = false;
		MobileApplication.toLog(toString(), "chatmenuUpDown hideChatmenu=" + isChatmenuShown);
		
		// Setup the animations
        Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.slide_out_right);  
        animation.setAnimationListener(new Animation.AnimationListener() {
	          @Override
	          public void onAnimationEnd(Animation animation) {
	        	  // The panel goes GONE only after the slide-out ends, so it stays visible while
	        	  // it animates.
	        	  isChatmenuShown = false;
	        	  llChatmenuLayout.setVisibility(View.GONE);
	          }

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
        });
        llChatmenuLayout.startAnimation(animation);
	}
	
	public void chatmenuUpDown() {
		if (!isChatmenuShown) {
			MobileApplication.toLog(toString(), "chatmenuUpDown isChatmenuShown=" + isChatmenuShown);
			
			// The keyboard is closed first so it does not cover the panel as it slides in.
			context.setKeyBoardDown();
			
			// Places the panel from mainScreen's left and right edges, with its top at
			// mainScreen's bottom and its bottom at screenHeight, before it becomes visible.
			llChatmenuLayout.layout(mainScreen.getLeft(), mainScreen.getBottom(), mainScreen.getRight(), screenHeight);
			llChatmenuLayout.setVisibility(View.VISIBLE);
			
			// Setup the animations
	        Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left);
			llChatmenuLayout.startAnimation(animation);
			isChatmenuShown = true;
		} else {
			hideChatmenu();
		}
	}
	
	private void setOnClickListeners(View view) {
		// getAllChildren may return null, in which case no listener is set.
		ArrayList<View> views = MobileApplication.getInstance().getAllChildren(view);
		if(views != null) {
			for(View v : views){
				v.setOnClickListener(this);
			}
		}
	}
}
