/*
 * A ConnectionService that the controller uses below Android O. For each incoming request it reads
 * the "lineName" hash from the extras and looks up the LineInfo. It then builds a ringing
 * MyConnection and registers it with ClientSingleton. If Telecom cannot create the connection, the
 * line gets a media session instead. When Telecom merges two connections it builds a Conference
 * and asks the client connector to join the lines.
 */
package smile.android.api.audio.call.connectionservice;

import android.content.Intent;
import android.os.Bundle;
import android.telecom.Conference;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccountHandle;

import java.util.Set;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.threadpool.eventexecutor.EventThreadPoolManager;

public class MyConnectionService extends ConnectionService {
    public final String TAG = MyConnectionService.class.getSimpleName();
    /**
     * Taken from the latest incoming request and passed to the Conference in onConference.
     */
    private PhoneAccountHandle connectionManagerPhoneAccount;
    private Conference conference;

    public MyConnectionService() {
        ClientSingleton.toLog(TAG, "MyConnectionService created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        ClientSingleton.toLog(TAG, "onCreateIncomingConnection");
        this.connectionManagerPhoneAccount = connectionManagerPhoneAccount;
        printRequest(request);
        Bundle bundle = request.getExtras();
        // Bundle.getInt returns 0 when the key is absent, so a missing hash simply finds no line.
        int lineHash = bundle.getInt("lineName");
        MyConnection connection = new MyConnection();
        // If no line matches, the connection is still returned, but it has no line, name or
        // registry entry.
        ClientSingleton.getClassSingleton().getLineInfo(lineHash).ifPresent(lineInfo -> {
            connection.setLineInfo(lineInfo);
            connection.setCurrentDisplayName(lineInfo);
            ClientSingleton.getClassSingleton().addConnectionService(lineInfo.hashCode(), connection);
        });
        connection.setConnectionCapabilities(Connection.CAPABILITY_HOLD | Connection.CAPABILITY_SUPPORT_HOLD | Connection.CAPABILITY_MUTE );
        // Marks the connection as ringing so Telecom treats it as an incoming call waiting for an
        // answer.
        connection.setRinging();
        return connection;
    }

    @Override
    public void onCreateIncomingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        printRequest(request);
        Bundle bundle = request.getExtras();
        int lineHash = bundle.getInt("lineName");

        ClientSingleton.getClassSingleton().getLineInfo(lineHash).ifPresent(lineInfo -> {
            ClientSingleton.toLog(TAG, "onCreateIncomingConnectionFailed lineInfo " + lineInfo);
            ClientSingleton.getClassSingleton().createMediaSession(lineInfo);
        });

    }

    @Override
    public void onConference(Connection connection1, Connection connection2) {
        ClientSingleton.toLog(TAG, "onConference connection1 " + connection1+" connection2="+connection2);
        // Conference is abstract, so an empty anonymous subclass is created on the stored account
        // handle.
        conference = new Conference(connectionManagerPhoneAccount) {};
        conference.addConnection(connection1);
        conference.addConnection(connection2);
        // The join runs on the event thread pool, off the Telecom callback thread. It uses only
        // the first connection's line and assumes the connection is a MyConnection.
        EventThreadPoolManager.getInstance().execute(() -> {
            ClientSingleton.getClassSingleton().getClientConnector().joinToConference(((MyConnection)connection1).getLineInfo());
        });

    }

    private void printRequest(ConnectionRequest request) {
        ClientSingleton.toLog(TAG, "printRequest");
        Bundle bundle = request.getExtras();
        Set<String> set = bundle.keySet();

        // Logs every extras key with its value for diagnosis.
        set.stream().forEach(s -> {
            ClientSingleton.toLog(TAG, "key =" + s + " " + bundle.get(s));
        });

    }

}
