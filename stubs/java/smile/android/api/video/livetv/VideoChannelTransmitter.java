/*
 * Stand-in for the video channel transmitter, which sends the device camera's picture to the
 * server for terminal (live TV) mode. No camera or video encoder can be had here, so it keeps
 * only its state (transmitting or not, closed) and logs each change; it sends no picture.
 */
package smile.android.api.video.livetv;

import smile.android.api.mainclasses.ClientSingleton;

public class VideoChannelTransmitter {

    private boolean transmitting;
    private boolean closed;

    public VideoChannelTransmitter() {
    }

    public synchronized void startTransmit() {
        if (closed)
            throw new IllegalStateException("transmitter closed");
        transmitting = true;
        ClientSingleton.toLog("VideoChannelTransmitter", "startTransmit");
    }

    public synchronized void stopTransmit() {
        transmitting = false;
        ClientSingleton.toLog("VideoChannelTransmitter", "stopTransmit");
    }

    public synchronized void onExit() {
        transmitting = false;
        closed = true;
    }
}
