/*
 * Turns line-state events from the CTI client connector into call handling: media setup,
 * notifications, broadcasts, wake locks and teardown. Every lookup walks the connector's
 * getLines() in order, and a line counts as working when its state is none of 0, 18 or 8.
 * getWorkingLines drives the choices made in putLine and disconnectLine. stateChanged is the entry
 * point: it dispatches on the line state to putLine, to connect or hold notifications, or to
 * teardown through disconnectLine. The steps share the static IS_PUSH_CALL, IS_VIDEO_CHANNEL_VIEW
 * and IS_VIDEO_CHANNEL_SHOW flags on ClientSingleton and the lineInfoForM1 field.
 */
package smile.android.api.audio;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.Optional;

import smile.android.api.audio.call.connectionservice.MyConnection;
import smile.android.api.audio.call.connectionservice.PhoneCallReceiver;
import smile.android.api.client.CallConstants;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ClientConnector;
import smile.cti.client.LineEventListener;
import smile.cti.client.LineInfo;

public class DeviceLine implements LineEventListener {
    private String TAG = getClass().getSimpleName();

    /**
     * Last line seen in state 1 or 2. When a state 3 or 10 event arrives while this is null,
     * stateChanged starts a video channel or push call instead of notifying a normal connect. It
     * is reset to null only when no working lines remain.
     */
    private LineInfo lineInfoForM1 = null;

    /**
     * Same working-line test that the other lookups write inline: any state except 0, 18 and 8.
     */
    public boolean isActiveLine(LineInfo line) {
        return line.getState() != 0 && line.getState() != 18 && line.getState() != 8;
    }

    /**
     * Returns the first working line in connector order. It is empty when there is no connector or
     * no line qualifies.
     */
    public Optional<LineInfo> getActiveLine() {
        if (ClientSingleton.getClassSingleton().getClientConnector() == null) {
            return Optional.empty();
        }
        LineInfo ret = null;
        for (LineInfo line : ClientSingleton.getClassSingleton().getClientConnector().getLines()) {
            if (line.getState() != 0 &&
                    line.getState() != 18 &&
                    line.getState() != 8) {
                ret = line;
                break;
            }
        }
        return Optional.ofNullable(ret);
    }

    /**
     * Returns the first line in state 3, 5 or 1, in connector order. The first matching line wins,
     * whichever of the three states it has.
     */
    public Optional<LineInfo> getConnectedOrDialingLine() {
        if (ClientSingleton.getClassSingleton().getClientConnector() == null) {
            return Optional.empty();
        }
        LineInfo ret = null;
        for (LineInfo line : ClientSingleton.getClassSingleton().getClientConnector().getLines()) {
            if ((line.getState() == 3) ||
                    (line.getState() == 5) ||
                    (line.getState() == 1)
            ) {
                ret = line;
                break;
            }
        }
        return Optional.ofNullable(ret);
    }

    /**
     * Disconnects every line, whatever its state, and returns how many were asked to disconnect.
     * For example, three lines including an idle one give 3. It returns 0 when there is no
     * connector.
     */
    public int dropVideoCall() {
        ClientConnector clientConnector = ClientSingleton.getClassSingleton().getClientConnector();
        if (clientConnector == null) {
            return 0;
        }
        int count=0;
        for (LineInfo line : ClientSingleton.getClassSingleton().getClientConnector().getLines()) {
            ClientSingleton.getClassSingleton().disconnectCall(line);
            count++;
        }
        return count;
    }

    /**
     * Same sweep as dropVideoCall, without counting.
     */
    public void dropPushCall() {
        if (ClientSingleton.getClassSingleton().getClientConnector() == null) {
            return;
        }
        for (LineInfo line : ClientSingleton.getClassSingleton().getClientConnector().getLines()) {
            ClientSingleton.getClassSingleton().disconnectCall(line);
        }
    }

    /**
     * Matches on hashCode, the same key that connection services and notifications use for a line.
     * If two lines share a hash, the first in connector order is returned.
     */
    public Optional<LineInfo> getLineInfo(int hashCode) {
        if (ClientSingleton.getClassSingleton().getClientConnector() == null) {
            return Optional.empty();
        }
        LineInfo ret = null;
        for (LineInfo line : ClientSingleton.getClassSingleton().getClientConnector().getLines()) {
            if (line.hashCode() == hashCode) {
                ret = line;
                break;
            }
        }
        return Optional.ofNullable(ret);
    }

    /**
     * The line passed in is already in a working state, so getWorkingLines includes it.
     */
    public void putLine(final LineInfo lineInfo) {
        ClientSingleton.toLog(TAG, "putLine lineInfo.hash =" + lineInfo.getName() + " " + lineInfo +" getWorkingLines()="+ getWorkingLines());
        // With the "Incoming lines" property set to 3 and 2 working lines, this branch is taken
        // and the new line is dropped rather than set up. The property is cast straight to int.
        if (ClientSingleton.getClassSingleton().getClientConnector().getProperty("Incoming lines") != null && getWorkingLines() == (int) ClientSingleton.getClassSingleton().getClientConnector().getProperty("Incoming lines") - 1) {
            // The disconnect runs on its own thread after a 100 ms sleep, off the listener's
            // calling thread. An interrupt only prints the trace and still disconnects.
            new Thread(() -> {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                ClientSingleton.toLog(TAG, "LINE STATE CHANGED disconnect lineInfo = " + lineInfo.getName());
                ClientSingleton.getClassSingleton().disconnectCall(lineInfo);
            }).start();
        } else if (!ClientSingleton.IS_PUSH_CALL && !ClientSingleton.IS_VIDEO_CHANNEL_VIEW) {
            // Media setup is skipped entirely while a push call or video channel view is active. A
            // single working line only gets initMediaConnect.
            if (getWorkingLines() == 1) {
                ClientSingleton.getClassSingleton().initMediaConnect(lineInfo);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && Boolean.TRUE.equals(ClientSettings.getBoolean("keyUseCallBluetoothInterface", false))
                    && ClientSingleton.getClassSingleton().hasConnectionServices()) {
                // Before Android O, a further line gets media connect only when the
                // bluetooth-interface setting is on and connection services exist.
                ClientSingleton.getClassSingleton().initMediaConnect(lineInfo);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && ClientSingleton.getClassSingleton().hasConnectionServices()) {
                // From Android O with connection services, the line gets both media connect and
                // content setup, and the first-line-call flag is raised.
                ClientSingleton.getClassSingleton().initMediaConnect(lineInfo);
                ClientSingleton.getClassSingleton().setHaveFirstLineCall(true);
                ClientSingleton.getClassSingleton().initMediaContentOnPutLine(lineInfo);
            } else {
                // In the remaining cases initMediaConnect is not called; only the content setup
                // and the flag are applied.
                ClientSingleton.getClassSingleton().setHaveFirstLineCall(true);
                ClientSingleton.getClassSingleton().initMediaContentOnPutLine(lineInfo);
            }
        }
    }

    /**
     * The count is taken after the line reached a terminal state, so 0 means this was the last
     * working line. Notification update, state logging and ringtone stop run for every count.
     */
    public void disconnectLine(LineInfo lineInfo) {
        int count = getWorkingLines();
        Log.e(DeviceLine.this.getClass().getSimpleName(), "disconnectLine count= " + count);
        // Full teardown sends the end-call broadcast, then handles exactly one of three cases:
        // video channel view, video channel show, or push call. View is checked before show, which
        // is checked before push.
        if (count == 0) {
            Intent notifyIntent = new Intent(CallConstants.GOT_SHOW_END_CALL);
            notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ClientSingleton.getClassSingleton().getApplicationContext().sendBroadcast(notifyIntent);
            if (ClientSingleton.IS_VIDEO_CHANNEL_VIEW) {
                ClientSingleton.IS_VIDEO_CHANNEL_VIEW = false;
                Intent intent = new Intent(Constants.LIVE_TV_DISCONNECTED);
                ClientSingleton.getClassSingleton().getApplicationContext().sendBroadcast(intent);
            } else if (ClientSingleton.IS_VIDEO_CHANNEL_SHOW) {
                ClientSingleton.getClassSingleton().stopVideoChannelTransmit();
                ClientSingleton.IS_VIDEO_CHANNEL_SHOW = false;
            } else {
                Intent intent = new Intent(Constants.PUSH_CALL_DISCONNECTED);
                ClientSingleton.getClassSingleton().getApplicationContext().sendBroadcast(intent);
                ClientSingleton.IS_PUSH_CALL = false;
            }
            ClientSingleton.getClassSingleton().setSpeakerphoneOn(false);
            ClientSingleton.getClassSingleton().setMicrophoneMute(false);
            // Skipped when no connection service is registered under this line's hash. A present
            // service is cast to MyConnection and told to disconnect with code 4.
            ClientSingleton.getClassSingleton().getConnectionServiceById(lineInfo.hashCode()).ifPresent(
                    connection -> ((MyConnection) connection).onDisconnectCall(4)
            );
        } else if (count == 1) {
            // With one other line left, this line is handed to setActiveLineWhenHold.
            ClientSingleton.getClassSingleton().setActiveLineWhenHold(lineInfo);
        }
        ClientSingleton.getClassSingleton().setNotificationState(CallConstants.GOT_DISCONNECT_CALL, lineInfo.hashCode());
        printStates();
        ClientSingleton.getClassSingleton().stopRingtone();
    }

    private void printStates() {
        ClientSingleton.toLog(TAG, "disconnectLine getWorkingLines()=" + getWorkingLines() +
                "\nClientSingleton.getClassSingleton().isHavePhoneCall()=" + PhoneCallReceiver.TELE_PHONE_STATE +
                "\nClientSingleton.getClassSingleton().isHaveFirstLineCall()=" + ClientSingleton.getClassSingleton().isHaveFirstLineCall() +
                "\nClientSingleton.getClassSingleton().isShortDistance() =" + ClientSingleton.getClassSingleton().isShortDistance()
        );
    }

    /**
     * Counts working lines. For example, lines in states 3, 4 and 0 give 2.
     */
    public int getWorkingLines() {
        int count = 0;
        for (LineInfo line : ClientSingleton.getClassSingleton().getClientConnector().getLines()) {
            if (line.getState() != 0 &&
                    line.getState() != 18 &&
                    line.getState() != 8) count++;
        }
        return count;
    }

    /**
     * Returns the first working line whose hash differs from the given one. It is empty when the
     * given line is the only working line.
     */
    public Optional<LineInfo> getAnotherLine(LineInfo lineInfo) {
        LineInfo ret = null;
        for (LineInfo line : ClientSingleton.getClassSingleton().getClientConnector().getLines()) {
            if (line.hashCode() != lineInfo.hashCode() && line.getState() != 0 &&
                    line.getState() != 18 &&
                    line.getState() != 8) {
                ret = line;
                break;
            }
        }
        return Optional.ofNullable(ret);
    }

    /**
     * Null events are ignored, and so are all events while the call-activity flag on
     * ClientApplication is off.
     */
    @Override
    public void stateChanged(LineInfo lineInfo) {
        if (lineInfo == null)
            return;
        Context applicationContext = ClientSingleton.getClassSingleton().getApplicationContext();
        if (!ClientApplication.IS_RINGOTEL_CALL_ACTIVITY) {
            return;
        }
        print(lineInfo);
        // Runs before the switch for states 1, 2 and 3. States 1 and 2 record the line in
        // lineInfoForM1 and lock the CPU, passing true only for state 2. State 3 registers the
        // sensor listener. Exceptions are printed and swallowed so the switch below still runs.
        if (lineInfo.getState() == 2
                || lineInfo.getState() == 1
                || lineInfo.getState() == 3
        ) {
            if (lineInfo.getState() != 3) {
                lineInfoForM1 = lineInfo;
                try {
                    ClientSingleton.getClassSingleton().lockCPUAwake(lineInfo.getState() == 2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    ClientSingleton.getClassSingleton().sensorListenerRegistration(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        switch (lineInfo.getState()) {
            case 2:
            case 1:
            case 15:
                // States 2, 1 and 15 all go through putLine's line-count logic.
                putLine(lineInfo);
                break;
            case 3:
            case 10:
                // With no earlier 1 or 2 state, the connect starts a video channel when
                // isVideoCall holds, or otherwise marks a push call and runs putLine after setting
                // the flag. Either way the ringtone stops.
                if (lineInfoForM1 == null) {
                    if (isVideoCall(lineInfo)) {
                        ClientSingleton.IS_VIDEO_CHANNEL_SHOW = true;
                        ClientSingleton.getClassSingleton().startVideoChannelTransmit();
                    } else {
                        ClientSingleton.IS_PUSH_CALL = true;
                        putLine(lineInfo);
                    }
                    ClientSingleton.getClassSingleton().stopRingtone();
                } else if (ClientSingleton.IS_PUSH_CALL) {
                    Intent intent = new Intent(Constants.PUSH_CALL_CONNECTED);
                    applicationContext.sendBroadcast(intent);
                } else if (ClientSingleton.IS_VIDEO_CHANNEL_VIEW) {
                    Intent intent = new Intent(Constants.LIVE_TV_CONNECTED);
                    applicationContext.sendBroadcast(intent);
                } else {
                    // A video-call notification needs both isVideoCall and a granted CAMERA
                    // permission. Otherwise the plain connect notification is used.
                    int permissionCheck = ContextCompat.checkSelfPermission(ClientSingleton.getClassSingleton().getApplicationContext(),
                            Manifest.permission.CAMERA);
                    if (isVideoCall(lineInfo) && permissionCheck == PackageManager.PERMISSION_GRANTED) {
                        ClientSingleton.getClassSingleton().setNotificationState(CallConstants.GOT_VIDEO_CALL, lineInfo.hashCode());
                    } else {
                        ClientSingleton.getClassSingleton().notificationOnConnectLine(lineInfo.hashCode());
                    }
                }
                // Every state 3 or 10 path also updates the current display name.
                ClientSingleton.getClassSingleton().setCurrentDisplayName(lineInfo);
                break;
            case 5:
                // State 5 uses the video notification when isVideoCall holds, and the conference
                // notification otherwise.
                if (isVideoCall(lineInfo)) {
                    ClientSingleton.getClassSingleton().setNotificationState(CallConstants.GOT_VIDEO_CALL, lineInfo.hashCode());
                } else {
                    ClientSingleton.getClassSingleton().setNotificationState(CallConstants.GOT_ON_CONFERENCE, lineInfo.hashCode());
                }
                ClientSingleton.getClassSingleton().setCurrentDisplayName(lineInfo);
                break;
            case 4:
            case 16:
                // States 4 and 16 only update the hold notification.
                ClientSingleton.getClassSingleton().notificationOnHold(lineInfo.hashCode());
                break;
            case 8:
            case 18:
            // Terminal states clear the short-distance and first-line flags and this line's own
            // video flag, so a later event on the same line no longer counts as video.
            // disconnectLine then runs.
            case 0:
                Log.e(this.getClass().getSimpleName(), "lineInfo=" + lineInfo + " state=" + lineInfo.getState());
                ClientSingleton.getClassSingleton().setShortDistance(false);
                ClientSingleton.getClassSingleton().setHaveFirstLineCall(false);
                lineInfo.setMyVideoEnabledFlag(false);
                disconnectLine(lineInfo);
                // The audio line closes and lineInfoForM1 is reset only once no working lines
                // remain.
                if (getWorkingLines() == 0) {
                    lineInfoForM1 = null;
                    ClientSingleton.getClassSingleton().getAudioDevice().closeLine();
                }

                // Wi-Fi, CPU lock and wake locks are released only when no active line is left. A
                // failure releasing wake locks is printed and ignored.
                if (!getActiveLine().isPresent()) {
                    ClientSingleton.getClassSingleton().makeWifiOff();
                    ClientSingleton.getClassSingleton().unlockCPU();
                    try {
                        ClientSingleton.getClassSingleton().releaseWakelocks();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    @Override
    public void setRecording(LineInfo lineInfo, boolean b) {
        ClientSingleton.toLog(this.getClass().getSimpleName(), "setRecording lineInfo=" + lineInfo + " b=" + b);
        ClientSingleton.getClassSingleton().setLineRecordingMode();
    }

    private void print(LineInfo lineInfo) {
        ClientSingleton.toLog(TAG, "LINE STATE CHANGED " + lineInfo + " lineInfo.getConnectedNumber()=" + lineInfo.getConnectedNumber() +
                "\nstateChanged line=" + lineInfo.getName() + " state=" + lineInfo.getState() +
                " video1=" + lineInfo.isVideoEnabled() + " video2=" + lineInfo.isMyVideoEnabledFlag() +
                " parties=" + lineInfo.getContacts() +
                "\nlineInfo.getDescription()=" + lineInfo.getDescription() +
                "\nlinesCount=" + getWorkingLines());
    }

    /**
     * Both the line's video capability and its own video flag must be true. The terminal-state
     * path in stateChanged clears the own flag.
     */
    public boolean isVideoCall(LineInfo lineInfo) {
        return (lineInfo.isVideoEnabled() && lineInfo.isMyVideoEnabledFlag());
    }
}
