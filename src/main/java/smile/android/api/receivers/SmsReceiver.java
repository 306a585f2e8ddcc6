/*
 * Picks a verification code out of incoming SMS broadcasts and rebroadcasts it inside the app.
 * Once a code is sent, ClientSingleton.IS_SMS_CODE_REQUESTED is cleared, so later SMS are ignored
 * until the flag is set again.
 */
package smile.android.api.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;

/**
 * Forwards a numeric SMS body as the code broadcast's "number" extra, only while IS_SMS_CODE_REQUESTED is set.
 */
public class SmsReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(final Context context, Intent intent) {

        if(!intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) return;
        if (!ClientSingleton.IS_SMS_CODE_REQUESTED){
            return;
        }

        Bundle b = intent.getExtras();
        if(b != null) {
            try {

                // Each PDU is one SMS part; a missing "pdus" extra makes this null, and the outer
                // catch logs the failure.
                Object[] pdusRaw = (Object[]) b.get("pdus");
                SmsMessage[] msgs = new SmsMessage[pdusRaw.length];

                for(int idx=0; idx<msgs.length; idx++) {
                    msgs[idx] = SmsMessage.createFromPdu((byte[]) pdusRaw[idx]);

                    msgs[idx].getOriginatingAddress();
                    String messageBody = msgs[idx].getMessageBody();

                    
                    try {
                        // only a numeric body is taken as the code
                        Integer.parseInt(messageBody);
                        
                        Intent smsCodeReceivedBroadcast = new Intent(Constants.SEND_REGISTRATION_CODE);
                        // setPackage limits delivery to receivers inside this app.
                        smsCodeReceivedBroadcast.setPackage(context.getPackageName());
                        smsCodeReceivedBroadcast.putExtra("number", messageBody);
                        context.sendBroadcast(smsCodeReceivedBroadcast);
                        ClientSingleton.IS_SMS_CODE_REQUESTED = false;
                    } catch(Exception e) {
                        ClientApplication.errorToLog(e);
                    }
                }
            } catch(Exception e) {
                ClientApplication.errorToLog(e);
            }
        }
    }
}
