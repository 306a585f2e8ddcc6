/*
 * Listens for phone-state broadcasts from the cellular telephony system and keeps two shared
 * static flags in step with them. TELE_PHONE_STATE mirrors the ringing, off-hook or idle state,
 * and CALL_TYPE records whether a cellular call competes with the app's own active line. onReceive
 * sets TELE_PHONE_STATE first, then hands off to actionOn below API 26 or to actionOn26 from API
 * 26 on. Those read the app's active line and connection through ClientSingleton, and may hold or
 * resume that line. dropGSMCall ends the cellular call through TelecomManager from API 28, or
 * through declinePhone on older releases.
 */
package smile.android.api.audio.call.connectionservice;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.telecom.Connection;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.Optional;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;

public class PhoneCallReceiver extends BroadcastReceiver {
    private Context mContext = null;
    private static final String TAG = "Phone call";
    /**
     * Written on the broadcast thread and read on the timer thread in actionOn26, hence volatile;
     * it stays IDLE until the first broadcast that carries a state extra.
     */
    public static volatile Constants.GSM_PHONE_STATE TELE_PHONE_STATE = Constants.GSM_PHONE_STATE.IDLE;
    /**
     * HAS_EXTERNAL_CALL marks a cellular call that arrived while the app had a line; dropGSMCall
     * does nothing while this is HAS_NOT_EXTERNAL_CALL.
     */
    public static volatile Constants.GSM_PHONE_STATE  CALL_TYPE = Constants.GSM_PHONE_STATE.HAS_NOT_EXTERNAL_CALL;
    private static int hookCount = 0;


    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();

        ClientSingleton.toLog(TAG, "onReceive - PhoneCallReceiver action=" + intent.getAction()  +" TELE_PHONE_STATE=" + TELE_PHONE_STATE);

        // Every extra is logged before any filtering, with NULL written for absent values.
        if(bundle != null) {
            for (String key : bundle.keySet()) {
                Log.e(TAG, "onReceive - PhoneCallReceiver=" + key + " : " + (bundle.get(key) != null ? bundle.get(key) : "NULL"));
            }
        }
        // Broadcasts without a call-state extra change nothing, so both flags keep their last
        // values.
        if(!intent.hasExtra(TelephonyManager.EXTRA_STATE))
            return;

        if(bundle != null) {
            String currentGsmPhoneState = bundle.getString(TelephonyManager.EXTRA_STATE);
            // Any value other than RINGING or OFFHOOK, IDLE included, maps to IDLE, so
            // TELE_PHONE_STATE is set before either handler reads it.
            switch (currentGsmPhoneState) {

                case "RINGING": // TelephonyManager.EXTRA_STATE_RINGING, not a compile-time constant in the framework jar
                    TELE_PHONE_STATE = Constants.GSM_PHONE_STATE.RINGING;
                    break;

                case "OFFHOOK": // TelephonyManager.EXTRA_STATE_OFFHOOK
                    TELE_PHONE_STATE =Constants.GSM_PHONE_STATE.OFFHOOK;
                    break;
                default:
                    TELE_PHONE_STATE =Constants.GSM_PHONE_STATE.IDLE;
            }


            ClientSingleton.toLog(TAG, "onReceive - PhoneCallReceiver currentGsmPhoneState=" + currentGsmPhoneState);
            // Below API 26 the incoming-number extra is still consulted; from API 26 only the
            // state and the app's own line decide CALL_TYPE.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
                actionOn(bundle);
            } else {
                actionOn26();
            }
        }
    }


    /**
     * Looks up a contact by the caller's number, and numbers with no contact fall through to
     * actionOn26. For a known contact, an off-hook phone with an external call already marked
     * triggers dropGSMCall, and an idle phone clears CALL_TYPE. A ringing known contact changes
     * nothing here.
     */
    private void actionOn(Bundle bundle){
        String incomingCall = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
        try{
            ContactInfo contactInfo =  ClientSingleton.getClassSingleton().getContactByString(incomingCall);
            ClientSingleton.toLog(TAG, "onReceive - PhoneCallReceiver incomingCall=" + incomingCall + " contactInfo=" +  contactInfo + " ");

            if(contactInfo == null) {
                    actionOn26();
                    return;
            }

            // The return also skips the idle reset below, so CALL_TYPE stays marked after the drop
            // attempt.
            if((TELE_PHONE_STATE == Constants.GSM_PHONE_STATE.OFFHOOK) && (CALL_TYPE == Constants.GSM_PHONE_STATE.HAS_EXTERNAL_CALL)){
                    dropGSMCall();
                    return;
            }
            if(TELE_PHONE_STATE == Constants.GSM_PHONE_STATE.IDLE){
                    setCallType(Constants.GSM_PHONE_STATE.HAS_NOT_EXTERNAL_CALL);
                }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Derives CALL_TYPE from TELE_PHONE_STATE and the app's active line. All exceptions are
     * printed and swallowed, so the broadcast never crashes.
     */
    private void actionOn26(){
        try {
            if(ClientSingleton.getClassSingleton() != null){
                ClientSingleton.toLog(TAG, "onReceive - PhoneCallReceiver lineInfo=" +
                        ClientSingleton.getClassSingleton().getActiveLine() + "\nhasConnectionServices="
                        +   ClientSingleton.getClassSingleton().hasConnectionServices());
                // Reads TELE_PHONE_STATE as onReceive just set it, so this must run after that
                // assignment.
                switch (TELE_PHONE_STATE){
                    case RINGING:
                        // RINGING marks the cellular call external in two cases: there is no
                        // active app line, or the active line has no connection-service entry.
                        if(ClientSingleton.getClassSingleton().getActiveLine().isPresent()){
                            LineInfo lineInfo = ClientSingleton.getClassSingleton().getActiveLine().get();
                            // Connection entries are looked up by the line's hashCode.
                            Optional<MyConnection> connection = ClientSingleton.getClassSingleton().getConnectionServiceById(lineInfo.hashCode());
                            if(!connection.isPresent()) {
                                setCallType(Constants.GSM_PHONE_STATE.HAS_EXTERNAL_CALL);
                                break;
                            }
                            ClientSingleton.toLog(TAG,"onReceive - PhoneCallReceiver connection.getState()=" + connection.get().getState()  );
                            // && binds tighter than ||, so a HOLDING connection marks the call
                            // external whatever the working-line count. An ACTIVE connection needs
                            // exactly one working line, so with two working lines and an ACTIVE
                            // connection CALL_TYPE is left unchanged.
                            if(ClientSingleton.getClassSingleton().getWorkingLines() == 1 && connection.get().getState()  == Connection.STATE_ACTIVE  ||connection.get().getState()  == Connection.STATE_HOLDING){
                                setCallType(Constants.GSM_PHONE_STATE.HAS_EXTERNAL_CALL);
                            }
                        } else {
                            setCallType(Constants.GSM_PHONE_STATE.HAS_EXTERNAL_CALL);
                        }
                        break;

                    case OFFHOOK:

                        // OFFHOOK acts only when the app has an active line. Without connection
                        // services, a line that is not active is put on hold. With a Bluetooth
                        // device and an active connection, the pre-26 branch holds the line only
                        // if the call is external, and the 26+ branch clears the flag instead.
                        ClientSingleton.getClassSingleton().getActiveLine().ifPresent(lineInfo -> {
                            int connectionState= ClientSingleton.getClassSingleton().getConnectionState(lineInfo);
                            if((!ClientSingleton.getClassSingleton().hasConnectionServices()) && (lineInfo.getState() != Connection.STATE_ACTIVE)){
                                ClientSingleton.getClassSingleton().setOnHold(lineInfo);
                            } else if(ClientSingleton.getClassSingleton().isBluetoothDeviceConnected() && connectionState == Connection.STATE_ACTIVE){
                                // actionOn26 is also reached below API 26 through actionOn when
                                // the caller has no contact, so this version check is live.
                                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                    if (CALL_TYPE == Constants.GSM_PHONE_STATE.HAS_EXTERNAL_CALL) {
                                        ClientSingleton.getClassSingleton().setOnHold(lineInfo);
                                    }
                                } else {
                                    setCallType(Constants.GSM_PHONE_STATE.HAS_NOT_EXTERNAL_CALL);
                                }
                            }
                        });
                        break;
                   // IDLE means the cellular call has ended: the active line is handed to
                   // setActiveLineWhenHold and CALL_TYPE is cleared. Only the pre-26 Bluetooth
                   // path delays the clearing.
                   case IDLE:
                            Optional<LineInfo> lineInfo = ClientSingleton.getClassSingleton().getActiveLine();
                            if(ClientSingleton.getClassSingleton().hasConnectionServices()){
                                lineInfo.ifPresent( li-> ClientSingleton.getClassSingleton().setActiveLineWhenHold(li));
                                setCallType(Constants.GSM_PHONE_STATE.HAS_NOT_EXTERNAL_CALL);
                                break;
                            }
                           if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
                               lineInfo.ifPresent( li-> ClientSingleton.getClassSingleton().setActiveLineWhenHold(li));
                                if(ClientSingleton.getClassSingleton().isBluetoothDeviceConnected()){
                                   // goAsync keeps the broadcast alive while SCO is reconnected;
                                   // the result is finished right after the timer is scheduled,
                                   // not when it fires.
                                   PendingResult pendingResult =  goAsync();

                                   ClientSingleton.getClassSingleton().reconnectSCO();

                                   // One-shot timer: 3000 ms later it clears the flag on the timer
                                   // thread if the phone is still idle, then cancels itself so its thread ends.
                                   final Timer timer = new Timer();
                                   timer.schedule(new TimerTask() {
                                       @Override
                                       public void run() {
                                           // Rechecked because a RINGING or OFFHOOK broadcast
                                           // within the 3000 ms must keep the CALL_TYPE it set.
                                           if (TELE_PHONE_STATE == Constants.GSM_PHONE_STATE.IDLE) {
                                               setCallType(Constants.GSM_PHONE_STATE.HAS_NOT_EXTERNAL_CALL);
                                           }
                                           cancel();
                                           timer.cancel();
                                           timer.purge();
                                       }
                                   }, 3000);

                                   // A result code only carries meaning for ordered broadcasts.
                                   if (isOrderedBroadcast()) {
                                       pendingResult.setResultCode(Activity.RESULT_OK);
                                   }

                                   pendingResult.finish();
                           } else {
                                    setCallType(Constants.GSM_PHONE_STATE.HAS_NOT_EXTERNAL_CALL);
                                }
                           } else {
                               // the line OFFHOOK held (no connection services) is taken back from hold
                               lineInfo.ifPresent( li-> ClientSingleton.getClassSingleton().setActiveLineWhenHold(li));
                               setCallType(Constants.GSM_PHONE_STATE.HAS_NOT_EXTERNAL_CALL);
                           }

                        break;
                    default:
                }

               // Logged after the synchronous changes only; the delayed clear from the timer is
               // not shown here.
               ClientSingleton.toLog(TAG,"onReceive - PhoneCallReceiver CALL_TYPE=" + CALL_TYPE);
           }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Public so other code can mark or clear an external call; a plain volatile write with no
     * check of TELE_PHONE_STATE.
     */
    public static void setCallType(Constants.GSM_PHONE_STATE callType) {
        CALL_TYPE = callType;
    }



    /**
     * Returns false without acting when no external call is marked, or on API 28+ when
     * ANSWER_PHONE_CALLS is not granted. Otherwise it returns true whether or not the call
     * actually ended: a null TelecomManager, a failed endCall and a swallowed reflection error all
     * still give true.
     */
    public static boolean dropGSMCall(){
        if(CALL_TYPE == Constants.GSM_PHONE_STATE.HAS_NOT_EXTERNAL_CALL) return false;
        // The ringtone is stopped on every path past the flag check, even if the later permission
        // check then returns false.
        ClientSingleton.getClassSingleton().stopRingtone();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {


            ClientSingleton.toLog(TAG, "dropGSMCall Manifest.permission.ANSWER_PHONE_CALLS " +
                    ContextCompat.checkSelfPermission(ClientSingleton.getClassSingleton().getApplicationContext(), Manifest.permission.ANSWER_PHONE_CALLS));

            if(ContextCompat.checkSelfPermission(ClientSingleton.getClassSingleton().getApplicationContext(), Manifest.permission.ANSWER_PHONE_CALLS)
                    == PackageManager.PERMISSION_GRANTED) {
                TelecomManager tm = (TelecomManager) ClientSingleton.getClassSingleton().getSystemService(Context.TELECOM_SERVICE);
                if(tm != null) {
                    // endCall needs the ANSWER_PHONE_CALLS permission checked above. On failure
                    // the app's active line is disconnected instead; on success the ringtone is
                    // stopped once more.
                    boolean success = tm.endCall();
                    ClientSingleton.toLog(TAG, "endCall success=" + success);

                    if (!success) {

                        ClientSingleton.getClassSingleton().getActiveLine().ifPresent(l ->

                        ClientSingleton.getClassSingleton().disconnectCall(l));

                    } else {
                        ClientSingleton.getClassSingleton().stopRingtone();
                    }

                }
            } else {
                return false;
            }

        } else  {
            // Below API 28 the hidden telephony interface is the only route tried.
            declinePhone();
        }

        return true;
    }



    // Ends the call through the hidden ITelephony interface obtained via reflection
    private static void declinePhone() {
        try {

            ClientSingleton.toLog(TAG, "dropGSMCall declinePhone");
            String serviceManagerName = "android.os.ServiceManager";
            String serviceManagerNativeName = "android.os.ServiceManagerNative";
            String telephonyName = "com.android.internal.telephony.ITelephony";
            Class<?> telephonyClass;
            Class<?> telephonyStubClass;
            Class<?> serviceManagerClass;
            Class<?> serviceManagerNativeClass;
            Method telephonyEndCall;
            Object telephonyObject;
            Object serviceManagerObject;
            telephonyClass = Class.forName(telephonyName);
            // The first nested class of ITelephony is used as its Stub, whose asInterface turns
            // the phone binder into a callable proxy.
            telephonyStubClass = telephonyClass.getClasses()[0];
            serviceManagerClass = Class.forName(serviceManagerName);
            serviceManagerNativeClass = Class.forName(serviceManagerNativeName);
            Method getServiceMethod = serviceManagerClass.getMethod("getService",
                    String.class);
            Method tempInterfaceMethod = serviceManagerNativeClass.getMethod(
                    "asInterface", IBinder.class);
            tempInterfaceMethod.setAccessible(true);
            // The Binder is given a null local interface, so asInterface does not find a local
            // object and wraps the binder instead, giving an object to call getService on.
            Binder tmpBinder = new Binder();
            tmpBinder.attachInterface(null, "fake");
            serviceManagerObject = tempInterfaceMethod.invoke(null, tmpBinder);
            // Looks up the binder registered under the name "phone".
            IBinder retbinder = (IBinder) getServiceMethod.invoke(serviceManagerObject, "phone");
            Method serviceMethod = telephonyStubClass.getMethod("asInterface",
                    IBinder.class);
            serviceMethod.setAccessible(true);
            telephonyObject = serviceMethod.invoke(null, retbinder);
            telephonyEndCall = telephonyClass.getMethod("endCall");
            telephonyEndCall.invoke(telephonyObject);
            ClientSingleton.getClassSingleton().stopRingtone();
            ClientSingleton.toLog(TAG, "endCall");

        } catch (Exception e) {
            // Any reflection failure, such as a missing class or method or a refused call, is
            // printed and swallowed, so dropGSMCall still returns true.
            e.printStackTrace();
            Log.d("unable", "msg cant dissconect call....");
        }

    }






}
