package smile.android.api.callmedia.bluetooth.cliectserver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

/**
 * Opens an RFCOMM connection to a paired device, trying each of the service UUIDs it reported
 * until one connects.
 */
public class BluetoothConnectBySocket {

    private final BluetoothDevice device;
    private final boolean secure;
    private final BluetoothAdapter adapter;
    private final List<UUID> uuidCandidates;

    public BluetoothConnectBySocket(BluetoothDevice device, boolean secure, BluetoothAdapter adapter, List<UUID> uuidCandidates) {
        this.device = device;
        this.secure = secure;
        this.adapter = adapter;
        this.uuidCandidates = uuidCandidates;
    }

    /**
     * The connected socket; IOException when no UUID gave a connection.
     */
    public BluetoothSocket connect() throws IOException {
        if (adapter != null)
            adapter.cancelDiscovery();
        IOException last = new IOException("no service UUID to connect to");
        for (UUID uuid : uuidCandidates) {
            BluetoothSocket socket = secure ? device.createRfcommSocketToServiceRecord(uuid)
                    : device.createInsecureRfcommSocketToServiceRecord(uuid);
            try {
                socket.connect();
                return socket;
            } catch (IOException e) {
                last = e;
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
        throw last;
    }
}
