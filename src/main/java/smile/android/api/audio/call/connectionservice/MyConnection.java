/*
 * A Telecom Connection for one LineInfo that turns framework callbacks (answer, hold, unhold,
 * DTMF, reject, disconnect) into calls on the client connector reached through ClientSingleton.
 * The connection services create it and set the line afterwards, so the line can be null.
 * onShowIncomingCallUi, onAnswer and disconnectCall check for null. Ending a call runs
 * onDisconnect or onReject, then onDisconnectCall, then disconnectCall. disconnectCall schedules
 * the server drop on a timer, removes the registry entry and destroys the connection. Many
 * branches depend on whether the device runs Android O or later and on
 * PhoneCallReceiver.CALL_TYPE.
 */
package smile.android.api.audio.call.connectionservice;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.TelecomManager;

import java.util.Timer;
import java.util.TimerTask;

import smile.android.api.R;
import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.LineInfo;

public class MyConnection extends Connection {

    private LineInfo lineInfo;
    /**
     * Adds the instance hashCode so log lines from several connections can be told apart.
     */
    private String TAG = this.getClass().getSimpleName() + " "+hashCode();

    public void setLineInfo(LineInfo lineInfo) {
        this.lineInfo = lineInfo;
        ClientSingleton.toLog(TAG,"setLineInfo lineInfo="+lineInfo);
    }

    public LineInfo getLineInfo() {
        return lineInfo;
    }

    @Override
    public void onShowIncomingCallUi() {
        ClientSingleton.toLog(TAG,"Connection onShowIncomingCallUi lineInfo="+lineInfo);
        if(lineInfo ==null)
            return;
        ClientSingleton.getClassSingleton().createMediaSession(lineInfo);

        ClientSingleton.getClassSingleton().getContextWithUpp(true);


    }

    @Override
    public void onStateChanged(int state) {
        ClientSingleton.toLog(TAG,"onStateChanged  state="+state);
        // When Telecom reports the call active, a line in state 4 is made the connector's active
        // line. The external-call flag is cleared in every active case.
        if( state == STATE_ACTIVE){
            if( lineInfo.getState() == 4)
                ClientSingleton.getClassSingleton().getClientConnector().setActiveLine(lineInfo);
            PhoneCallReceiver.setCallType(Constants.GSM_PHONE_STATE.HAS_NOT_EXTERNAL_CALL);
        }
        super.onStateChanged(state);
    }

    @Override
    public void onAnswer() {

        ClientSingleton.toLog(TAG,"Connection onAnswer lineInfo "+lineInfo);

        // If no line was set, the singleton's active line is adopted. If there is none either, the
        // method returns before super.onAnswer and setActive, so Telecom's state is left
        // unchanged.
        if(lineInfo == null){
            if(ClientSingleton.getClassSingleton().getActiveLine().isPresent()){
                lineInfo = ClientSingleton.getClassSingleton().getActiveLine().get();
            }else
                return;
        }
        ClientSingleton.toLog(TAG,"Connection onAnswer lineInfo.getState()="+lineInfo.getState());
        // The server answer is sent only for a line in state 2; the Telecom connection is set
        // active in any case.
        if(lineInfo.getState() == 2)
            ClientSingleton.getClassSingleton().getClientConnector().answerCall(lineInfo, false);
        super.onAnswer();
        super.setActive();
    }


    public void onExtrasChanged (Bundle extras){
        super.onExtrasChanged(extras);
    }

    @Override
    public void onCallEvent(String event, Bundle extras) {
        super.onCallEvent(event, extras);
    }
    @Override
    public void onPlayDtmfTone(char c) {
        super.onPlayDtmfTone(c);
        // A failed sendDigit is only logged, so an error never escapes this callback.
        try {
            ClientSingleton.getClassSingleton().getClientConnector().sendDigit(c);
        } catch (Exception e) {
            ClientSingleton.toLog(TAG,"onPlayDtmfTone sendDigit failed c="+c+" e="+e);
        }
    }

    @Override
    public void onUnhold() {
        ClientSingleton.toLog(TAG,"onUnhold lineInfo "+lineInfo+" PhoneCallReceiver.CALL_TYPE="+PhoneCallReceiver.CALL_TYPE);
        // Below Android O, an external GSM call flagged by PhoneCallReceiver is dropped before
        // this line is resumed.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.O)
            if(PhoneCallReceiver.CALL_TYPE == Constants.GSM_PHONE_STATE.HAS_EXTERNAL_CALL){
                PhoneCallReceiver.dropGSMCall();
            }
        ClientSingleton.getClassSingleton().setActiveLineWhenHold(lineInfo);
        super.setActive();
    }

    @Override
    public void onHold() {
        // The server hold is sent only when exactly one line is working and this line is not in
        // state 4. The Telecom side is put on hold regardless.
        if(ClientSingleton.getClassSingleton().getWorkingLines()==1 && lineInfo.getState() != 4)
            ClientSingleton.getClassSingleton().getClientConnector().holdCall(lineInfo);
        super.setOnHold();
    }


    @Override
    public void onDisconnect() {
        // On Android O and above, disconnect usually holds the line rather than ending it. The
        // call is ended only when a Bluetooth device is connected and no external call is flagged.
        // Below O, disconnect always ends the call with CANCELED.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){

            if(ClientSingleton.getClassSingleton().isBluetoothDeviceConnected()){
                if(PhoneCallReceiver.CALL_TYPE == Constants.GSM_PHONE_STATE.HAS_EXTERNAL_CALL)
                    ClientSingleton.getClassSingleton().setOnHold(lineInfo);
                else
                   onDisconnectCall(DisconnectCause.CANCELED);
            }else
                ClientSingleton.getClassSingleton().setOnHold(lineInfo);
        }else
            onDisconnectCall(DisconnectCause.CANCELED);
    }

    @Override
    public void onSeparate() {
        ClientSingleton.toLog(TAG,"Connection onSeparate");
        super.onSeparate();
    }

    @Override
    public void onAbort() {
        super.onAbort();
    }

    @Override
    public void onReject() {
        // Delegates to the String overload with an empty reason, so both reject paths behave the
        // same.
        onReject("");
    }

    @Override
    public void onReject(String s) {
        // Only below Android O does a reject end the call; on O and later this callback leaves the
        // connection as it is.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.O) {
            onDisconnectCall(DisconnectCause.REJECTED);
        }
    }


    public void onDisconnectCall(int disconnectCause){
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.O)
            disconnectCall(disconnectCause);
        else {
            // On Android O and above, a line not in state 2 with an external call still flagged
            // only has the flag reset, and the connection stays. Otherwise the call is
            // disconnected.
            if (lineInfo.getState() != 2 && PhoneCallReceiver.CALL_TYPE != Constants.GSM_PHONE_STATE.HAS_NOT_EXTERNAL_CALL) {
                PhoneCallReceiver.setCallType(Constants.GSM_PHONE_STATE.HAS_NOT_EXTERNAL_CALL);
            } else {
                disconnectCall(disconnectCause);
            }
        }
    }

    private void disconnectCall(int disconnectCause){
        // With no line there is nothing to drop on the server or remove from the registry, so only
        // the Telecom connection is closed.
        if(lineInfo == null){
            ClientSingleton.toLog(TAG,"disconnectCall lineInfo=null");
            super.setDisconnected(new DisconnectCause(disconnectCause));
            super.destroy();
            return;
        }
        // The server drop waits 500 ms for a line in state 4 and 10 ms otherwise. Example: a line
        // in state 4 is first made active, then dropped half a second later.
        long delay = lineInfo.getState() == 4 ? 500: 10;
        ClientSingleton.toLog(TAG,"disconnectCall lineInfo="+lineInfo + " state = "+lineInfo.getState());
        if(lineInfo.getState() == 4 )
            ClientSingleton.getClassSingleton().getClientConnector().setActiveLine(lineInfo);
        else if (Build.VERSION.SDK_INT<Build.VERSION_CODES.O) {
            // Below Android O, when this line is not in state 4, another line is checked after 600
            // ms and made active if it is then in state 4.
            ClientSingleton.getClassSingleton().getAnotherLine(lineInfo).ifPresent(anotherLine -> {
                ClientSingleton.toLog(TAG,"disconnectCall anotherLine="+anotherLine +" anotherLine.getState()=" + anotherLine.getState());
                final Timer anotherTimer = new Timer();
                anotherTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if(anotherLine.getState() == 4)
                            ClientSingleton.getClassSingleton().getClientConnector().setActiveLine(anotherLine);
                        // Both the task and its Timer are cancelled so the timer's thread ends
                        // after this single run.
                        cancel();
                        anotherTimer.cancel();
                    }
                },600);

            });
        }
        // Copied to a final local so the TimerTask can capture it.
        final LineInfo line = lineInfo;
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                ClientSingleton.getClassSingleton().getClientConnector().dropCall(line);
                cancel();
                timer.cancel();
            }
        },delay);
        // Removes the registry entry under the line's hashCode, the key under which the connection
        // services add it.
        ClientSingleton.getClassSingleton().removeConnectionService(lineInfo.hashCode());
        ClientSingleton.toLog(TAG,"onDisconnectCall");
        // The Telecom connection is closed right away, while dropCall still runs later on the
        // timer thread.
        super.setDisconnected(new DisconnectCause(disconnectCause));
        super.destroy();
    }

    /**
     * Sets the caller name and the address Telecom shows. The address is the connected number, a
     * fixed resource string for more than one contact, or a fallback.
     */
    public void setCurrentDisplayName(LineInfo lineInfo) {

        setCallerDisplayName(lineInfo.getPartyName(), TelecomManager.PRESENTATION_ALLOWED);

        String connectedNumber;
        if(lineInfo.getContacts().size()>1)
            connectedNumber = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.line_message6);
        else{
            connectedNumber = lineInfo.getConnectedNumber();
            // Without a connected number the party name is used, and if that is also null an empty
            // string, so Uri.parse never gets null.
            if(connectedNumber ==null){
                connectedNumber = lineInfo.getPartyName();
                if(connectedNumber == null)
                    connectedNumber ="";
            }
        }
        Uri uri = Uri.parse(connectedNumber);
        setAddress(uri, TelecomManager.PRESENTATION_ALLOWED);

    }

}
