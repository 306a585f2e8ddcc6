package smile.android.api.callmedia.handset;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import smile.android.api.mainclasses.ClientSingleton;

/**
 * A wired headset plugged in and pulled out: the receiver's state reaches the call media, which
 * the ringing and the media keys then follow; an event without a state changes nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class HandsetConnectionReceiverTest {

    @Test
    public void plugEventsSetTheHeadsetState() {
        Application app = RuntimeEnvironment.getApplication();
        HandsetConnectionReceiver receiver = new HandsetConnectionReceiver();
        ClientSingleton singleton = ClientSingleton.getClassSingleton();

        receiver.onReceive(app, new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertTrue(singleton.isHeadsetConnected());

        receiver.onReceive(app, new Intent(Intent.ACTION_HEADSET_PLUG));
        assertTrue(singleton.isHeadsetConnected());

        receiver.onReceive(app, new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertFalse(singleton.isHeadsetConnected());
    }
}
