package smile.android.api.callmedia.bluetooth.cliectserver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

/**
 * STAND-IN for the Bluetooth RFCOMM client (a device with Bluetooth hardware is needed; none can
 * be had here). It does the plain thing: tries the device's service UUIDs in order and keeps the
 * first socket that connects; without hardware every attempt fails with the IOException of the
 * last one.
 */
public class BluetoothConnectBySocket {

    private final BluetoothDevice device;
    private final boolean secure;
    private final BluetoothAdapter adapter;
    private final List<UUID> uuidCandidates;

    public BluetoothConnectBySocket(BluetoothDevice device, boolean secure, BluetoothAdapter adapter,
            List<UUID> uuidCandidates) {
        this.device = device;
        this.secure = secure;
        this.adapter = adapter;
        this.uuidCandidates = uuidCandidates;
    }

    public BluetoothSocket connect() throws IOException {
        if (adapter != null) {
            adapter.cancelDiscovery();
        }
        IOException failure = new IOException("no service UUID to connect to");
        for (UUID uuid : uuidCandidates) {
            BluetoothSocket socket = null;
            try {
                socket = secure ? device.createRfcommSocketToServiceRecord(uuid)
                        : device.createInsecureRfcommSocketToServiceRecord(uuid);
                socket.connect();
                return socket;
            } catch (IOException | RuntimeException e) {
                failure = e instanceof IOException ? (IOException) e : new IOException(e);
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        throw failure;
    }
}
