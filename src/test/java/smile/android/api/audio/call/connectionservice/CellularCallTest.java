package smile.android.api.audio.call.connectionservice;

import static org.junit.Assert.assertEquals;
import static smile.android.api.util.diffutils.SignedInApplication.busyLine;

import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import smile.android.api.audio.call.layouts.CallTransferTest;
import smile.android.api.client.Constants;
import smile.android.api.util.diffutils.SignedInApplication;
import smile.ringotel.it.sessions.chat.ChatCallTest;

/**
 * A cellular call during alice's app call with bob: the system's PHONE_STATE broadcasts reach the
 * manifest's PhoneCallReceiver, which holds the app line when the cellular call is taken and
 * takes it back when the cellular call ends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class, shadows = ChatCallTest.SystemMediaSessions.class)
public class CellularCallTest {

    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void aCellularCallTakenHoldsTheAppCallAndItsEndResumesIt() throws Exception {
        CallTransferTest.Talk t = CallTransferTest.talkWith("bob");

        phoneState("RINGING");
        phoneState("OFFHOOK");
        SignedInApplication.waitOnMain("alice's call held", () -> busyLine(t.alice).getState() == 4);

        phoneState("IDLE");
        SignedInApplication.waitOnMain("alice talking again", () -> busyLine(t.alice).getState() == 3);
        assertEquals(Constants.GSM_PHONE_STATE.HAS_NOT_EXTERNAL_CALL, PhoneCallReceiver.CALL_TYPE);
        assertEquals(3, busyLine(t.others[0]).getState());
    }

    /**
     * A ringing cellular call only flags the external call; a broadcast without a state changes
     * nothing; IDLE with no call held before clears the flag and leaves the app call as it was.
     */
    @Test
    @Config(instrumentedPackages = "fresh.sandbox.cellular.ringing")
    public void aRingingCellularCallIsFlaggedAndAnIdleWithoutOffHookKeepsTheCall() throws Exception {
        CallTransferTest.Talk t = CallTransferTest.talkWith("bob");

        phoneState("RINGING");
        assertEquals(Constants.GSM_PHONE_STATE.HAS_EXTERNAL_CALL, PhoneCallReceiver.CALL_TYPE);
        assertEquals(Constants.GSM_PHONE_STATE.RINGING, PhoneCallReceiver.TELE_PHONE_STATE);

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        SignedInApplication.waitOnMain("the broadcast delivered", () -> true);
        assertEquals(Constants.GSM_PHONE_STATE.RINGING, PhoneCallReceiver.TELE_PHONE_STATE);

        phoneState("IDLE");
        assertEquals(Constants.GSM_PHONE_STATE.HAS_NOT_EXTERNAL_CALL, PhoneCallReceiver.CALL_TYPE);
        SignedInApplication.waitOnMain("the line settled", () -> true);
        assertEquals(3, busyLine(t.alice).getState());
        assertEquals(3, busyLine(t.others[0]).getState());
    }

    /** The system's broadcast of the cellular line's state, delivered on the main looper. */
    private static void phoneState(String state) throws InterruptedException {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state));
        SignedInApplication.waitOnMain(state + " received", () -> PhoneCallReceiver.TELE_PHONE_STATE.name().equals(state));
    }
}
