/*
 * Asks the user for Android runtime permissions on behalf of calling, chat, file, camera, location
 * and contact features, then resumes the waiting feature once the answer arrives. Most check
 * methods first store the context the follow-up needs (call object, number, document authority,
 * gallery flag) in fields. On Android 6.0 and later they request only the missing permissions
 * under a distinct request code, returning false while that request is pending and true when
 * nothing is missing. onRequestPermissionsResult switches on that code and calls one of the
 * registered callbacks, so the callback and stored fields must be in place before the user
 * answers. The activity also takes the result of a contact pick and passes it to the client
 * connector held by ClientSingleton to place, transfer or join a call.
 */
package smile.android.api.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import smile.android.api.R;
import smile.android.api.audio.call.layouts.CallLayoutNew;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.files.FileUtils;
import smile.android.api.util.menu.MyMenu;
import smile.cti.client.ContactInfo;

public class PermissionRequestActivity extends AppCompatActivity implements ChatInterface {
   /**
    * Request codes handed to requestPermissions; onRequestPermissionsResult switches on them to
    * choose the follow-up, so each value must differ from every other code in this class.
    */
   public static final int REQUEST_WRITE_EXTERNAL_STORAGE = 1100;
   public static final int REQUEST_VIDEO_PERMISSION = 1110;
   public static final int REQUEST_CAMERA_PERMISSION = 1111;
   public static final int REQUEST_RECORD_PERMISSION = 1120;
   public static final int REQUEST_OUT_RECORD_PERMISSION = 1125;
   public static final int REQUEST_LOCATION_PERMISSION = 1130;
   public static final int REQUEST_READ_EXTERNAL_STORAGE = 1140;
   public static final int REQUEST_ADD_EXT_PERMISSION = 1141;
   public static final int REQUEST_CALL_EXT_PERMISSION = 1142;
   public static final int REQUEST_LOAD_CONTACTS_PERMISSION = 1143;

   /**
    * PERMISSIONS_REQUEST_FIRST_PERMISSION has no case in the result switch, so a grant under it
    * triggers no callback; the caller has to check again itself.
    */
   public static final int PERMISSIONS_REQUEST_CALL_LOG = 1150;
   public static final int PERMISSIONS_REQUEST_CALL_STATE = 1151;
   public static final int PERMISSIONS_REQUEST_SMS = 1152;
   public static final int PERMISSIONS_REQUEST_PHOTO_STATE = 1153;
   public static final int PERMISSIONS_REQUEST_CALL_PHONE = 1154;
   public static final int PERMISSIONS_REQUEST_FIRST_PERMISSION = 1155;

   /**
    * Set through the setters below and read only when a permission result arrives, so a callback
    * registered after the check but before the user answers is still used.
    */
   private PermissionRequestCallback permissionRequestCallback;
   private PermissionExtRequestCallback permissionExtRequestCallback;
   private PermissionCameraCallback permissionCameraCallback;

   /**
    * Stored by checkCallPhonePermission and the two audio record checks and handed back to the
    * callback after a grant. It starts as an empty string, so it stays non-null unless a caller
    * passes null, and only Boolean false opens the message recorder.
    */
   private Object isAudioCall = "";
   /**
    * Stored by checkVideoPermission and passed to makeVideoCall once camera and microphone are
    * both granted.
    */
   private Object videoCall = "";
   /**
    * Stored by checkPhoneCallPermission and dialled through makeCall after CALL_PHONE is granted.
    */
   private String number = "";

   /**
    * Chooses between openGallery (true) and openFileChooser (false) once write access to storage
    * is granted.
    */
   private boolean isGalleryOpen = false;
   /**
    * Stored by the photo and storage checks and passed to FileUtils.setSaveFileOnExternalStore
    * after the matching grant.
    */
   private String documentAuthority = "";
   
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
   }
   

   @Override
   public void onResume() {
      super.onResume();
   }
   


   /**
    * Handles only ADD_CONTACT_TO_CALL. A make or transfer result uses the "callNumber" string
    * extra when present and otherwise the ContactInfo under "contactId"; a join-group result dials
    * the first contact held by ClientSingleton.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == CallLayoutNew.ADD_CONTACT_TO_CALL) {
         if (resultCode == CallLayoutNew.ACTION_MAKE_CALL || resultCode == CallLayoutNew.ACTION_TRANSFER_CALL) {
            // With no data or no connector the method returns here, so super.onActivityResult is
            // not called for this result.
            if (data != null && ClientSingleton.getClassSingleton().getClientConnector() != null) {
               String callNumber = data.getStringExtra("callNumber");
               if (callNumber != null) {
                  if (resultCode == CallLayoutNew.ACTION_MAKE_CALL) {
                     ClientSingleton.getClassSingleton().getClientConnector().makeCall(callNumber);
                  } else {
                     ClientSingleton.getClassSingleton().getClientConnector().transferCall(callNumber);
                  }
               } else {
                  // Fallback when no number string came back; if neither extra is present the
                  // result is dropped without any call.
                  ContactInfo contactInfo = (ContactInfo) data.getSerializableExtra("contactId");
                  if (contactInfo != null) {
                     if (resultCode == CallLayoutNew.ACTION_MAKE_CALL) {
                        ClientSingleton.getClassSingleton().getClientConnector().makeCall(contactInfo);
                     } else {
                        ClientSingleton.getClassSingleton().getClientConnector().transferCall(contactInfo);
                     }
                  }
               }
            } else {
               return;
            }
         } else if (resultCode == CallLayoutNew.ACTION_JOIN_GR_CALL) {
            // The contacts come from the singleton rather than the Intent, and only the first
            // entry is dialled; a null or empty list returns before super.onActivityResult.
            List<ContactInfo> concactInfo = ClientSingleton.getClassSingleton().getParsel();
            if (concactInfo == null || concactInfo.isEmpty()) {
               return;
            }
            ClientSingleton.getClassSingleton().getClientConnector().makeCall(concactInfo.get(0));
         }
      }

      // Reached for any other request code and for the handled branches that did not return early.
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Held in a field so the click listener can dismiss the dialog it belongs to.
    */
   private AlertDialog adTransfer;
   /**
    * Shows a two-item menu for a picked contact. The listener treats view id 0 as makeCall and any
    * other id as transferCall, with the same number-before-ContactInfo precedence as
    * onActivityResult.
    */
   private void showTransferDialog(Intent data) {
      String[] menuItemTitles = { getString(R.string.call_transfer), getString(R.string.call_blind_transfer) };
      String callNumber = data.getStringExtra("callNumber");
      // Label only: falls back to the contact's toString, and stays null when neither extra is
      // present.
      if (callNumber == null) {
         ContactInfo contactInfo = (ContactInfo) data.getSerializableExtra("contactId");
         if (contactInfo != null) {
            callNumber = contactInfo.toString();
         }
      }
      adTransfer = new MyMenu(this)
            .setMenuTitleLabel(getString(R.string.action_call_transfer))
            .addExtraLabel(callNumber)
            .setItemTitles(menuItemTitles)
            .setOnItemClickListener(v -> {
               int id = v.getId();
               // The extras are read again at click time instead of reusing the label value, so a
               // ContactInfo-only pick still sends the ContactInfo object rather than its text.
               String callNumberFinal = data.getStringExtra("callNumber");
               if (callNumberFinal != null) {
                  if (id == 0) {
                     ClientSingleton.getClassSingleton().getClientConnector().makeCall(callNumberFinal);
                  } else {
                     ClientSingleton.getClassSingleton().getClientConnector().transferCall(callNumberFinal);
                  }
               } else {
                  ContactInfo contactInfo = (ContactInfo) data.getSerializableExtra("contactId");
                  if (contactInfo != null) {
                     if (id == 0) {
                        ClientSingleton.getClassSingleton().getClientConnector().makeCall(contactInfo);
                     } else {
                        ClientSingleton.getClassSingleton().getClientConnector().transferCall(contactInfo);
                     }
                  }
               }

               // Dismisses after every click, including one where neither extra was found and
               // nothing was sent.
               adTransfer.dismiss();

            })
            .build();
      adTransfer.setCanceledOnTouchOutside(true);
      adTransfer.show();
   }

   /**
    * Setters only store the reference; the matching result case reads it when the user answers.
    */
   public void setPermissionRequestCallback(PermissionRequestCallback permissionRequestCallback) {
      this.permissionRequestCallback = permissionRequestCallback;
   }

   public void setPermissionCameraCallback(PermissionCameraCallback permissionCameraCallback) {
      this.permissionCameraCallback = permissionCameraCallback;
   }

   public void setPermissionExtRequestCallback(PermissionExtRequestCallback permissionExtRequestCallback) {
      this.permissionExtRequestCallback = permissionExtRequestCallback;
   }

   /**
    * Requests all missing phone and microphone permissions in one dialog at startup. Returns true
    * below Android 6.0 or when all are already held, otherwise false with the request pending.
    */
   public boolean checkFirstPermissions() {
      // Below Android 6.0 permissions are granted at install time, so each check in this class
      // falls through to true there.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

         int callPhoneStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
         int phoneStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
         int recordStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
         // Below Android O this stays PERMISSION_DENIED. The inner version
         // check further down keeps ANSWER_PHONE_CALLS, which does not exist there, out of the
         // request.
         int answerPhoneStatus = PackageManager.PERMISSION_DENIED;

         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            answerPhoneStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.ANSWER_PHONE_CALLS);
         }

         List<String> listPermissionsNeeded = new ArrayList<>();

         if (callPhoneStatus != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CALL_PHONE);
         }
         if (phoneStatus != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
         }
         if (recordStatus != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
         }
         if (answerPhoneStatus != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
               listPermissionsNeeded.add(Manifest.permission.ANSWER_PHONE_CALLS);
            }
         }

         // Logs which permissions are about to be requested, for example [CALL_PHONE,
         // RECORD_AUDIO] when only those two are missing.
         ClientSingleton.toLog("checkFirstPermissions", "listPermissionsNeeded=" + listPermissionsNeeded);

         if (!listPermissionsNeeded.isEmpty()) {
            // The array is sized exactly to the list, so toArray fills it rather than allocating a
            // new one.
            String[] strings = new String[listPermissionsNeeded.size()];
            // The request is asynchronous; returning false tells the caller to wait instead of
            // proceeding.
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(strings), PERMISSIONS_REQUEST_FIRST_PERMISSION);
            return false;
         }
      }
      return true;
   }

   /**
    * Checks only READ_PHONE_STATE but requests it under PERMISSIONS_REQUEST_CALL_LOG. Worked
    * through the result handler: CALL_PHONE and READ_CONTACTS are seeded as granted, so a grant of
    * READ_PHONE_STATE alone reaches getMobileCallLog.
    */
   public boolean checkMobileCallPermission() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         int stateStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
         List<String> listPermissionsNeeded = new ArrayList<>();
         if (stateStatus != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
         }
         if (!listPermissionsNeeded.isEmpty()) {
            String[] strings = new String[listPermissionsNeeded.size()];
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(strings), PERMISSIONS_REQUEST_CALL_LOG);
            return false;
         }
      }
      return true;
   }

   /**
    * Runs the check once after a delay of time milliseconds on the Timer's own thread, then
    * cancels the task and the timer so that thread ends.
    */
   public void checkMobileCallPermission(long time) {
      Timer timer = new Timer();
      timer.schedule(new TimerTask() {
         @Override
         public void run() {
            checkMobileCallPermission();
            this.cancel();
            timer.cancel();
            timer.purge();
         }
      }, time);
   }

   /**
    * Stores the call object, then needs only CALL_PHONE; after a grant the result handler passes
    * the stored object to makeAudioCall.
    */
   public boolean checkCallPhonePermission(Object isAudioCall) {
      this.isAudioCall = isAudioCall;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         int callStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
         List<String> listPermissionsNeeded = new ArrayList<>();
         if (callStatus != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CALL_PHONE);
         }
         ClientSingleton.toLog("checkCallPhonePermission", "PhoneCallReceiver.... listPermissionsNeeded=" + listPermissionsNeeded);

         if (!listPermissionsNeeded.isEmpty()) {
            String[] strings = new String[listPermissionsNeeded.size()];
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(strings), PERMISSIONS_REQUEST_CALL_PHONE);
            return false;
         }
      }
      return true;
   }

   /**
    * Stores the number and checks CALL_PHONE, READ_PHONE_STATE and, on Android 9 and later,
    * READ_CALL_LOG. The result handler looks only at CALL_PHONE, so the number is dialled when
    * that one is granted even if the others were denied.
    */
   public boolean checkPhoneCallPermission(String number) {
      this.number = number;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         int callStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
         int stateStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
         List<String> listPermissionsNeeded = new ArrayList<>();
         if (callStatus != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CALL_PHONE);
         }
         if (stateStatus != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
         }
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            int logStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG);
            if (logStatus != PackageManager.PERMISSION_GRANTED) {
               listPermissionsNeeded.add(Manifest.permission.READ_CALL_LOG);
            }
         }

         ClientSingleton.toLog("checkPhoneCallPermission", "PhoneCallReceiver.... listPermissionsNeeded=" + listPermissionsNeeded);

         if (!listPermissionsNeeded.isEmpty()) {
            String[] strings = new String[listPermissionsNeeded.size()];
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(strings), PERMISSIONS_REQUEST_CALL_STATE);
            return false;
         }
      }
      return true;
   }

   /**
    * Stores the authority and checks camera and both storage permissions. The result handler opens
    * the camera only when CAMERA and WRITE_EXTERNAL_STORAGE are granted and does not look at
    * READ_EXTERNAL_STORAGE.
    */
   public boolean checkPhotoPermission(String authority) {
      documentAuthority = authority;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         int cameraStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
         int writeStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
         int readStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

         List<String> listPermissionsNeeded = new ArrayList<>();
         if (cameraStatus != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
         }
         if (writeStatus != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
         }
         if (readStatus != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
         }
         if (!listPermissionsNeeded.isEmpty()) {
            String[] strings = new String[listPermissionsNeeded.size()];
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(strings), PERMISSIONS_REQUEST_PHOTO_STATE);
            return false;
         }
      }
      return true;
   }

   /**
    * Requests fine location alone; a grant leads to sendLocation on the request callback.
    */
   public boolean checkLocationPermission() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
            return false;
         }
      }
      return true;
   }

   /**
    * Stores the authority and requests read access; the result case for this code takes no action
    * on a grant.
    */
   public boolean checkReadExternalStoragePermission(String authority) {
      documentAuthority = authority;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
         if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_EXTERNAL_STORAGE);
            return false;
         }
      }
      return true;
   }

   /**
    * Stores the gallery flag and authority before checking, since the result handler reads both
    * after a grant.
    */
   public boolean checkExternalStoragePermission(boolean isGalleryOpen, String authority) {
      this.isGalleryOpen = isGalleryOpen;
      documentAuthority = authority;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         int writeStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
         int readStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

         List<String> listPermissionsNeeded = new ArrayList<>();
         if (readStatus != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
         }
         if (writeStatus != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
         }
         if (!listPermissionsNeeded.isEmpty()) {
            String[] strings = new String[listPermissionsNeeded.size()];
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(strings), REQUEST_WRITE_EXTERNAL_STORAGE);
            return false;
         }
      }
      return true;
   }

   /**
    * Same permission as checkOutAudioRecordPermission but a different request code, which makes
    * the result handler open the message recorder instead of starting a call.
    */
   public boolean checkAudioRecordPermission(Object isAudioCall) {
      this.isAudioCall = isAudioCall;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_PERMISSION);
            return false;
         }
      }
      return true;
   }

   /**
    * The separate request code routes a grant to makeAudioCall with the stored object.
    */
   public boolean checkOutAudioRecordPermission(Object isAudioCall) {
      this.isAudioCall = isAudioCall;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_OUT_RECORD_PERMISSION);
            return false;
         }
      }
      return true;
   }

   /**
    * Camera alone; a grant is reported through the camera callback, not the request callback.
    */
   public boolean checkCameraPermission() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
         List<String> listPermissionsNeeded = new ArrayList<>();
         if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
         }
         if (!listPermissionsNeeded.isEmpty()) {
            String[] strings = new String[listPermissionsNeeded.size()];
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(strings), REQUEST_CAMERA_PERMISSION);
            return false;
         }
      }
      return true;
   }

   /**
    * Stores the call object and checks camera and microphone together, since the result handler
    * needs both granted before makeVideoCall.
    */
   public boolean checkVideoPermission(Object videoCall) {
      this.videoCall = videoCall;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         int videoStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
         int audioStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
         List<String> listPermissionsNeeded = new ArrayList<>();
         if (videoStatus != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
         }
         if (audioStatus != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
         }
         if (!listPermissionsNeeded.isEmpty()) {
            String[] strings = new String[listPermissionsNeeded.size()];
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(strings), REQUEST_VIDEO_PERMISSION);
            return false;
         }
      }
      return true;
   }

   /**
    * Requests contact and microphone access for an external call. The result handler starts the
    * call once READ_CONTACTS is granted, whatever happened to RECORD_AUDIO.
    */
   public boolean checkCallExternalContactPermission() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         int readContactStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
         int audioStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
         int writeContactStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS);

         List<String> listPermissionsNeeded = new ArrayList<>();
         if (writeContactStatus != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_CONTACTS);
         }
         if (readContactStatus != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_CONTACTS);
         }
         if (audioStatus != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
         }
         if (!listPermissionsNeeded.isEmpty()) {
            String[] strings = new String[listPermissionsNeeded.size()];
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(strings), REQUEST_CALL_EXT_PERMISSION);
            return false;
         }
      }
      return true;
   }

   /**
    * Only reports whether both contact permissions are held; it never opens a request dialog.
    */
   public boolean checkContactBookPermission() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         int readContactStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
         int writeContactStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS);

         List<String> listPermissionsNeeded = new ArrayList<>();
         if (writeContactStatus != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_CONTACTS);
         }
         if (readContactStatus != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_CONTACTS);
         }
         return listPermissionsNeeded.isEmpty();
      }
      return true;
   }

   /**
    * A grant of READ_CONTACTS under this code leads to addExternalContact.
    */
   public boolean checkAddExternalContactPermission() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         int readContactStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
         int writeContactStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS);

         List<String> listPermissionsNeeded = new ArrayList<>();
         if (writeContactStatus != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_CONTACTS);
         }
         if (readContactStatus != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_CONTACTS);
         }
         if (!listPermissionsNeeded.isEmpty()) {
            String[] strings = new String[listPermissionsNeeded.size()];
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(strings), REQUEST_ADD_EXT_PERMISSION);
            return false;
         }
      }
      return true;
   }

   /**
    * The result handler needs both contact permissions granted to call loadContactBook.
    */
   public boolean checkLoadContactBookPermission() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         int readContactStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
         int writeContactStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS);

         List<String> listPermissionsNeeded = new ArrayList<>();
         if (writeContactStatus != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_CONTACTS);
         }
         if (readContactStatus != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_CONTACTS);
         }
         if (!listPermissionsNeeded.isEmpty()) {
            String[] strings = new String[listPermissionsNeeded.size()];
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(strings), REQUEST_LOAD_CONTACTS_PERMISSION);
            return false;
         }
      }
      return true;
   }

   /**
    * Merges the answer into a map of per-permission results, then runs the follow-up for the
    * request code. Denying the microphone for video, audio or external-call requests ends the
    * active line.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      // Seeded with PERMISSION_GRANTED, so a seeded permission that
      // was not part of this request reads as granted in the checks below. WRITE_CONTACTS has no
      // seed and reads as null unless it was in the request.
      Map<String, Integer> perms = new HashMap<>();
      // Initial
      perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
      perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
      perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
      perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
      perms.put(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
      perms.put(Manifest.permission.CALL_PHONE, PackageManager.PERMISSION_GRANTED);
      perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
      perms.put(Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED);
      // Fill with results
      for (int i = 0; i < permissions.length; i++)
         perms.put(permissions[i], grantResults[i]);

      // Logs the merged map, so seeded entries appear here as granted next to the real results.
      ClientSingleton.toLog("Chat Permissions : ", "requestCode perms=" + perms);

      switch (requestCode) {
         case REQUEST_VIDEO_PERMISSION:
            // An empty result array, as the framework delivers when the dialog is interrupted,
            // does nothing. Example: only CAMERA was missing and is granted; RECORD_AUDIO keeps
            // its seeded grant, so makeVideoCall runs. If CAMERA is denied, the seeded
            // RECORD_AUDIO still reads granted and neither branch runs.
            if (grantResults.length > 0 && perms.get(Manifest.permission.CAMERA) != null) {
               // All Permissions Granted
               if (perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                     perms.get(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                  if (videoCall != null) {
                     if (permissionRequestCallback != null) {
                        permissionRequestCallback.makeVideoCall(videoCall);
                     }
                  }
               } else if (perms.get(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                  // getActiveLine yields an Optional, so nothing happens without a line. Any
                  // exception from disconnecting is swallowed so it cannot escape this callback.
                  ClientSingleton.getClassSingleton().getActiveLine().ifPresent(activeLine -> {
                     try {
                        ClientSingleton.getClassSingleton().disconnectCall(activeLine);
                        ClientSingleton.getClassSingleton().disconnectLine(activeLine);
                     } catch (Exception e) {
                     }
                  });
               }
            }
            break;
         // Only WRITE_EXTERNAL_STORAGE decides here; READ_EXTERNAL_STORAGE is ignored.
         case REQUEST_WRITE_EXTERNAL_STORAGE:
            if (grantResults.length > 0 && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) != null) {
               if (perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                  if (permissionRequestCallback != null) {
                     if (isGalleryOpen) {
                        permissionRequestCallback.openGallery();
                     } else {
                        permissionRequestCallback.openFileChooser();
                     }
                  }
                  // The save-location flag is set even when no request callback is registered.
                  FileUtils.setSaveFileOnExternalStore(true, documentAuthority);
               }
            }
            break;
         // Both record codes share the grant and denial checks and differ only in the action taken
         // on a grant.
         case REQUEST_RECORD_PERMISSION:
         case REQUEST_OUT_RECORD_PERMISSION:
            if (grantResults.length > 0 && perms.get(Manifest.permission.RECORD_AUDIO) != null) {
               // All Permissions Granted
               if (perms.get(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                  if (permissionRequestCallback != null) {
                     if (isAudioCall != null) {
                        // The outgoing-call code passes the stored object on whatever its type.
                        if (requestCode == REQUEST_OUT_RECORD_PERMISSION) {
                           permissionRequestCallback.makeAudioCall(isAudioCall);
                        } else {
                           // Only Boolean false opens the recorder; any other value, including the
                           // initial empty string, leads to no action.
                           if (isAudioCall instanceof Boolean && !(Boolean) isAudioCall) {
                              permissionRequestCallback.openMessageRecorder();
                           }
                        }
                     }
                  }
               } else {
                  // A denied microphone ends the active call and line, as in the video case.
                  ClientSingleton.getClassSingleton().getActiveLine().ifPresent(activeLine -> {
                     try {
                        ClientSingleton.getClassSingleton().disconnectCall(activeLine);
                        ClientSingleton.getClassSingleton().disconnectLine(activeLine);
                     } catch (Exception e) {
                     }
                  });
               }
            }
            break;
         // A grant leads straight to sendLocation on the request callback.
         case REQUEST_LOCATION_PERMISSION:
            if (grantResults.length > 0 && perms.get(Manifest.permission.ACCESS_FINE_LOCATION) != null) {
               // All Permissions Granted
               if (perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                  permissionRequestCallback.sendLocation();
               }
            }
            break;
         // Grants under this code go to the separate camera callback.
         case REQUEST_CAMERA_PERMISSION:
            if (grantResults.length > 0 && perms.get(Manifest.permission.CAMERA) != null) {
               if (perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                  if (permissionCameraCallback != null) {
                     permissionCameraCallback.permissionGranted();
                  }
               }
            }
            break;
         // A grant here changes nothing; the stored authority stays set for later use.
         case REQUEST_READ_EXTERNAL_STORAGE:
            if (grantResults.length > 0 && perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) != null) {
               if (perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
               }
            }
            break;

         // READ_CONTACTS alone decides whether the external call starts.
         case REQUEST_CALL_EXT_PERMISSION:
            if (grantResults.length > 0 && perms.get(Manifest.permission.RECORD_AUDIO) != null
                  && perms.get(Manifest.permission.READ_CONTACTS) != null) {
               if (perms.get(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                  if (permissionExtRequestCallback != null) {
                     permissionExtRequestCallback.makeExternalCall();
                  }
               } else if (perms.get(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                  ClientSingleton.getClassSingleton().getActiveLine().ifPresent(activeLine -> {
                     try {
                        ClientSingleton.getClassSingleton().disconnectCall(activeLine);
                        ClientSingleton.getClassSingleton().disconnectLine(activeLine);
                     } catch (Exception e) {
                     }
                  });
               }
            }
            break;
         // Requires both contact permissions granted before loading the contact book.
         case REQUEST_LOAD_CONTACTS_PERMISSION:
            if (grantResults.length > 0 && perms.get(Manifest.permission.READ_CONTACTS) != null) {
               // Because WRITE_CONTACTS has no seed, this passes only when WRITE_CONTACTS was part
               // of the request, so a request for READ_CONTACTS alone ends here without a
               // callback.
               if (grantResults.length > 0 && perms.get(Manifest.permission.WRITE_CONTACTS) != null) {
                  if (perms.get(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED &&
                        perms.get(Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                     if (permissionExtRequestCallback != null) {
                        permissionExtRequestCallback.loadContactBook();
                     }
                  }
               }
            }
            break;

         // Only READ_CONTACTS decides; WRITE_CONTACTS is not consulted for adding a contact.
         case REQUEST_ADD_EXT_PERMISSION:
            if (grantResults.length > 0 && perms.get(Manifest.permission.READ_CONTACTS) != null) {
               if (perms.get(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                  // Add external contact
                  if (permissionExtRequestCallback != null) {
                     permissionExtRequestCallback.addExternalContact();
                  }
               }
            }
            break;

         // The CALL_PHONE test always passes, since that key is seeded. The outcome rests on
         // READ_PHONE_STATE, plus READ_CONTACTS, which reads as seeded granted.
         case PERMISSIONS_REQUEST_CALL_LOG:
            if (grantResults.length > 0 && perms.get(Manifest.permission.CALL_PHONE) != null) {
               if (perms.get(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED &&
                     perms.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                  if (permissionRequestCallback != null) {
                     permissionRequestCallback.getMobileCallLog();
                  }
               }
            }
            break;

         // Only CALL_PHONE decides, although READ_PHONE_STATE and READ_CALL_LOG may have been
         // requested too.
         case PERMISSIONS_REQUEST_CALL_STATE:
            if (grantResults.length > 0 && perms.get(Manifest.permission.CALL_PHONE) != null) {
               if (perms.get(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                  if (permissionRequestCallback != null) {
                     permissionRequestCallback.makeCall(number);
                  }
               }
            }
            break;
         // A CALL_PHONE grant hands the object stored by checkCallPhonePermission to
         // makeAudioCall.
         case PERMISSIONS_REQUEST_CALL_PHONE:
            if (grantResults.length > 0 && perms.get(Manifest.permission.CALL_PHONE) != null) {
               if (perms.get(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                  if (isAudioCall != null) {
                     permissionRequestCallback.makeAudioCall(isAudioCall);
                  }
               }
            }
            break;
         // Camera and write storage must both be granted; the camera is opened before the
         // save-location flag is set.
         case PERMISSIONS_REQUEST_PHOTO_STATE:
            if (grantResults.length > 0 && perms.get(Manifest.permission.CAMERA) != null) {
               if (perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                     perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                  permissionRequestCallback.openCamera();
                  FileUtils.setSaveFileOnExternalStore(true, documentAuthority);
               }
            }
            break;
      }
   }
   /**
    * Starts the text-to-speech data check on the given activity, so its answer arrives in that
    * activity's onActivityResult under the given code.
    */
   public void requestTTS(Activity context, int code) {
      Intent checkIntent = new Intent();
      checkIntent.setAction(android.speech.tts.TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
      context.startActivityForResult(checkIntent, code);
   }


   /**
    * Does nothing here; the interface method is satisfied without any action.
    */
   @Override
   public void goToBottomOfList(String username) {

   }

}
