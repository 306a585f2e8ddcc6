package smile.android.api.callmedia.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static smile.android.api.util.diffutils.SignedInApplication.busyLine;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Parcel;
import android.telecom.ConnectionRequest;
import android.telecom.TelecomManager;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelecomManager;

import smile.android.api.audio.call.connectionservice.MyConnectionService26;
import smile.android.api.callmedia.mediasession.MediaSessionService;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;
import smile.ringotel.it.sessions.chat.ChatCallTest;

/**
 * A Bluetooth headset on bob's call to alice, driven by the broadcasts the system sends, with
 * telecom refusing the self-managed call (with a telecom connection the receivers leave the audio
 * to telecom): once connected, the ringing call's audio goes to SCO with the speaker off; the
 * headset's audio dropping and coming back answers the call; its audio dropping during the talk
 * hangs up at both ends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class, shadows = {ChatCallTest.SystemMediaSessions.class})
public class BluetoothHeadsetTest {

    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void aHeadsetTakesTheRingingCallsAudioAnswersItAndHangsUpOnAudioLoss() throws Exception {
        ClientConnector[] ends = start();
        ClientConnector alice = ends[0], bob = ends[1];
        BluetoothDevice headset = device("00:11:22:33:44:55", BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET);
        connect(headset);
        SignedInApplication.waitFor("the headset connected", () -> ClientSingleton.getClassSingleton().isBluetoothDeviceConnected());

        AudioManager audio = ring(alice, bob);
        SignedInApplication.waitOnMain("the ringing call on SCO, speaker off", () -> audio.isBluetoothScoOn() && !audio.isSpeakerphoneOn());

        // the headset's audio drops while it rings: the app reopens SCO, and the headset's audio
        // coming back on it answers the call
        audioState(headset, BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
        SignedInApplication.waitOnMain("SCO reopened", audio::isBluetoothScoOn);
        audioState(headset, BluetoothHeadset.STATE_AUDIO_CONNECTED);
        SignedInApplication.waitOnMain("alice and bob talking", () -> busyLine(alice).getState() == 3 && busyLine(bob) != null && busyLine(bob).getState() == 3);

        audioState(headset, BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
        SignedInApplication.waitOnMain("the call ended at both ends", () -> busyLine(alice) == null && busyLine(bob) == null);
    }

    /** A watch alone is no headset: it connecting leaves the ringing call's audio off SCO. */
    @Test
    @Config(instrumentedPackages = "fresh.sandbox.bluetooth.watch")
    public void aWatchAloneDoesNotTakeTheCallsAudio() throws Exception {
        ClientConnector[] ends = start();
        BluetoothDevice watch = device("00:11:22:33:44:66", BluetoothClass.Service.RENDER | BluetoothClass.Device.WEARABLE_WRIST_WATCH);
        connect(watch);
        AudioManager audio = ring(ends[0], ends[1]);
        assertFalse(ClientSingleton.getClassSingleton().isBluetoothDeviceConnected());
        assertFalse(audio.isBluetoothScoOn());
        assertEquals(2, busyLine(ends[0]).getState());
    }

    private static ClientConnector[] start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ChatCallTest.mediaService = SignedInApplication.mediaSessionBinder(Robolectric.buildService(MediaSessionService.class).create().get());
        SignedInApplication.mainScreen();
        ClientConnector bob = SignedInApplication.signIn("bob");
        SignedInApplication.waitFor("alice among bob's contacts", () -> bob.getContact("alice") != null);
        return new ClientConnector[]{SignedInApplication.alice(), bob};
    }

    private static AudioManager ring(ClientConnector alice, ClientConnector bob) throws Exception {
        bob.makeCall(bob.getContact("alice"));
        SignedInApplication.waitOnMain("alice's phone ringing", () -> busyLine(alice) != null && busyLine(alice).getState() == 2);
        Application app = RuntimeEnvironment.getApplication();
        // telecom refuses the self-managed call (as it does while it can't take one), so the app
        // runs the call's audio itself: its media session, ringing and Bluetooth routing
        ShadowTelecomManager telecom = shadowOf((TelecomManager) app.getSystemService(Context.TELECOM_SERVICE));
        SignedInApplication.waitOnMain("the call handed to telecom", () -> telecom.getAllIncomingCalls().size() == 1);
        ShadowTelecomManager.IncomingCallRecord record = telecom.getAllIncomingCalls().get(0);
        Robolectric.buildService(MyConnectionService26.class).create().get().onCreateIncomingConnectionFailed(
                record.phoneAccount, new ConnectionRequest(record.phoneAccount, null, record.extras));
        // the host starts the media-session service the call bound, which starts the ringing
        Intent[] started = new Intent[1];
        SignedInApplication.waitOnMain("the call's media-session service start", () -> {
            for (Intent next; started[0] == null && (next = shadowOf(app).getNextStartedService()) != null; )
                if (MediaSessionService.class.getName().equals(next.getComponent().getClassName())) started[0] = next;
            return started[0] != null;
        });
        ChatCallTest.mediaService.onStartCommand(started[0], 0, 1);
        return (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    /** A paired device of the given class, as the adapter hands it out. */
    private static BluetoothDevice device(String address, int bluetoothClass) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(bluetoothClass);
        parcel.setDataPosition(0);
        shadowOf(device).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(parcel));
        parcel.recycle();
        return device;
    }

    private static void connect(BluetoothDevice device) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED)
                .putExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, BluetoothProfile.STATE_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void audioState(BluetoothDevice device, int state) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, state)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
