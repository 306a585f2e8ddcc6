/*
 * Registers a Telecom phone account for the app and asks Telecom to create incoming or outgoing
 * calls on it. The constructor picks the connection service by API level: MyConnectionService26
 * with a self-managed account on Android O and above, MyConnectionService with connection-manager
 * and call-provider capabilities below. Both call methods reuse the stored handle and put the
 * LineInfo's hashCode in the extras under "lineName". The connection services read that key to
 * look the line up again. If an incoming call cannot be added, the line falls back to a media
 * session.
 */
package smile.android.api.audio.call.connectionservice;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import androidx.core.app.ActivityCompat;
import androidx.core.graphics.drawable.IconCompat;

import smile.android.api.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.LineInfo;

public class ConnectionServiceController {

    /**
     * Built once in the constructor and used by both call methods, so Telecom routes their
     * requests to the service chosen here.
     */
    private PhoneAccountHandle phoneAccountHandle;

    public ConnectionServiceController() {
        ClientSingleton.toLog(this.getClass().getSimpleName(), "Create ConnectionServiceController");
        Resources resources = ClientSingleton.getClassSingleton().getResources();
        Bitmap icon = ((BitmapDrawable)resources.getDrawable(R.drawable.ic_ringo_logo_new)).getBitmap();
        // The package name is prepended, so each installed app package registers its own account
        // id.
        String id = ClientSingleton.getClassSingleton().getPackageName()+".Ringotel.ConnectionServiceId";
        PhoneAccount phoneAccount;
        int capabilities;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            capabilities = PhoneAccount.CAPABILITY_SELF_MANAGED;
            phoneAccountHandle = new PhoneAccountHandle(new ComponentName(ClientSingleton.getClassSingleton().getApplicationContext(), MyConnectionService26.class),id);
        }
        else {
            capabilities = PhoneAccount.CAPABILITY_CONNECTION_MANAGER | PhoneAccount.CAPABILITY_CALL_PROVIDER;
            phoneAccountHandle = new PhoneAccountHandle(new ComponentName(ClientSingleton.getClassSingleton().getApplicationContext(), MyConnectionService.class),id);}
        PhoneAccount.Builder builder = new PhoneAccount.Builder(phoneAccountHandle, "Ringotel");
        // A missing bitmap only leaves the account without an icon; the account is still built and
        // registered.
        if(icon!=null)
            builder.setIcon(IconCompat.createWithBitmap(icon).toIcon());

        builder.setCapabilities(capabilities);
        phoneAccount = builder.build();
        TelecomManager telecomManager = (TelecomManager) ClientSingleton.getClassSingleton().getApplicationContext().getSystemService(Context.TELECOM_SERVICE);
        // The account must be registered before addNewIncomingCall or placeCall can use the
        // handle.
        telecomManager.registerPhoneAccount(phoneAccount);
        ClientSingleton.toLog(this.getClass().getSimpleName(), "Create phoneAccountHandle="+phoneAccountHandle + " \nphoneAccount="+phoneAccount);
    }

    public void gotIncomingCallWithConnection(LineInfo lineInfo){
        TelecomManager telecomManager = (TelecomManager) ClientSingleton.getClassSingleton().getApplicationContext().getSystemService(Context.TELECOM_SERVICE);
        Bundle bundle = new Bundle();
        // The hashCode is the only link to the LineInfo; the connection service passes this int to
        // getLineInfo to find the line.
        bundle.putInt("lineName", lineInfo.hashCode());
        try{

            // If Telecom throws here, for example a SecurityException, the catch logs it and
            // starts a media session for the line instead.
            telecomManager.addNewIncomingCall(phoneAccountHandle, bundle);
        }catch (Exception e){
            ClientSingleton.toLog(this.getClass().getSimpleName(), "IncomingCall Exception: "+e.getMessage());
            ClientSingleton.getClassSingleton().createMediaSession(lineInfo);
        }
    }

    public boolean makeOutgoingCallWithConnection(LineInfo LineInfo){
        TelecomManager telecomManager = (TelecomManager) ClientSingleton.getClassSingleton().getApplicationContext().getSystemService(Context.TELECOM_SERVICE);
        Bundle bundle = new Bundle();
        // Naming the account in the extras makes placeCall route the call to this app's connection
        // service.
        bundle.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccountHandle);
        bundle.putInt("lineName", LineInfo.hashCode());
        // Without CALL_PHONE the method returns false and places no call, so callers must handle
        // the false result.
        boolean notHasPermission = ActivityCompat.checkSelfPermission(ClientSingleton.getClassSingleton().getApplicationContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED;
        // isOutgoingCallPermitted exists only from API 26, so it is logged only on those versions.
        ClientSingleton.toLog("MyConnectionService", "makeOutgoingCall notHasPermission=" + notHasPermission + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? " isOutgoingCallPermitted="+telecomManager.isOutgoingCallPermitted(phoneAccountHandle) : ""));
        if (notHasPermission) {
            return false;
        }
        String connectedNumber;
        // A line with more than one contact shows a string resource instead of a single number.
        if(LineInfo.getContacts().size()>1)
            connectedNumber = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.line_message6);
        else
           connectedNumber = LineInfo.getConnectedNumber();
        ClientSingleton.toLog("MyConnectionService", "makeOutgoingCall number="+connectedNumber);
        // The number becomes a tel: URI; with more than one contact, the resource text above is
        // wrapped as the number.
        telecomManager.placeCall(Uri.fromParts("tel", connectedNumber, null), bundle);
        return true;
    }

}
