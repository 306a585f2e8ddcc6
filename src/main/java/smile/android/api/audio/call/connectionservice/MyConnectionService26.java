/*
 * A self-managed ConnectionService that the controller uses on Android O and above. Incoming and
 * outgoing requests both go through iniMyConnection, which finds the LineInfo by the "lineName"
 * hash in the request extras. It configures a MyConnection for that line and registers the
 * connection with ClientSingleton under the same hash. Both failure callbacks share onFailed,
 * which starts a media session for the line if it is found.
 */
package smile.android.api.audio.call.connectionservice;

import android.content.Intent;
import android.os.Bundle;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccountHandle;

import java.util.Set;

import smile.android.api.mainclasses.ClientSingleton;

public class MyConnectionService26 extends ConnectionService {
    public final String TAG= MyConnectionService26.class.getSimpleName();

    public MyConnectionService26() {
        ClientSingleton.toLog(TAG,"MyConnectionService created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        ClientSingleton.toLog(TAG,"onCreateIncomingConnection");
        return iniMyConnection(request);
    }

    @Override
    public void onCreateIncomingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        onFailed(true, request);
    }
    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        ClientSingleton.toLog(TAG,"onCreateOutgoingConnection");
        return iniMyConnection(request);
    }

    @Override
    public void onCreateOutgoingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        onFailed(false, request);
    }

    /**
     * isIncome only chooses which message is logged; incoming and outgoing failures are handled
     * the same way.
     */
    private void onFailed(boolean isIncome,  ConnectionRequest request){
        printRequest(request);
        Bundle bundle = request.getExtras();
        // A missing key yields 0 from getInt, and the lookup below then finds nothing and does
        // nothing.
        int lineHash = bundle.getInt("lineName");
        ClientSingleton.toLog(TAG,"onCreateIncomingConnectionFailed lineHash " + lineHash);
        ClientSingleton.getClassSingleton().getLineInfo(lineHash).ifPresent(lineInfo -> {
            if(isIncome)
                ClientSingleton.toLog(TAG,"onCreateIncomingConnectionFailed lineInfo " + lineInfo);
            else
                ClientSingleton.toLog(TAG,"onCreateOutgoingConnectionFailed lineInfo " + lineInfo);
            ClientSingleton.getClassSingleton().createMediaSession(lineInfo);
        });
    }

    private MyConnection iniMyConnection(ConnectionRequest request){
        printRequest(request);
        Bundle bundle = request.getExtras();
        int lineHash = bundle.getInt("lineName");
        MyConnection connection = new MyConnection();
        // All setup happens only when the line is found; otherwise a bare MyConnection with no
        // line is returned. Unlike the older service, this path sets no capabilities and no
        // ringing state.
        ClientSingleton.getClassSingleton().getLineInfo(lineHash).ifPresent(lineInfo -> {
            connection.setLineInfo(lineInfo);
            // The request extras, including "lineName", are copied onto the connection.
            connection.setExtras(request.getExtras());
            // Self-managed connections must carry this property, matching the self-managed account
            // registered by the controller.
            connection.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
            connection.setCurrentDisplayName(lineInfo);
            // Audio goes to Bluetooth when a Bluetooth device is connected, otherwise to the
            // earpiece.
            if(ClientSingleton.getClassSingleton().isBluetoothDeviceConnected())
                connection.setAudioRoute(CallAudioState.ROUTE_BLUETOOTH);
            else
                connection.setAudioRoute(CallAudioState.ROUTE_EARPIECE);
            // Registered under the hash from the extras, the key the controller derived from the
            // line's hashCode.
            ClientSingleton.getClassSingleton().addConnectionService(lineHash, connection);

        });
        return connection;
    }

    private void printRequest(ConnectionRequest request) {
        ClientSingleton.toLog(TAG, "printRequest");
        Bundle bundle = request.getExtras();
        Set<String> set = bundle.keySet();

        // Logs each extras key with its value, as in the older service.
        set.stream().forEach(s -> {
            ClientSingleton.toLog(TAG, "key =" + s + " " + bundle.get(s));
        });

    }

}
