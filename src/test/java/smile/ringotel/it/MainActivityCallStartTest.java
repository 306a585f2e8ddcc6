/*
 * Covers two starts of MainActivity while a call is up, with bob signed in as a second client of
 * the same stub calling alice. In the first, the call already rings before the activity is built,
 * and the call layout must be shown instead of the main tabs. In the second, the activity is
 * opened with CALL_ANSWERED as the notification's answer would open it; after that call ends, a
 * second call rings and a pause and resume must leave it ringing. Line states are polled through
 * SignedInApplication's waits, and the stub server is stopped once after the class.
 */
package smile.ringotel.it;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import smile.android.api.callmedia.mediasession.MediaSessionService;
import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;
import smile.ringotel.it.fragments.fragment_calls.DialerCallTest;

/** The start while a call is up: the call screen instead of the tabs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
public class MainActivityCallStartTest {

    @AfterClass
    public static void stopServer() {
        // Stops the static stub server once the class ends, when one was started.
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void startDuringACallShowsTheCallScreen() throws Exception {
        ClientConnector alice = SignedInApplication.alice();
        ClientConnector bob = SignedInApplication.signIn("bob");
        // bob can call alice only after she shows up among his contacts.
        SignedInApplication.waitFor("alice among bob's contacts", () -> bob.getContact("alice") != null);
        bob.makeCall(bob.getContact("alice"));
        // An active line on the singleton shows that alice's phone rings before the activity
        // exists.
        SignedInApplication.waitFor("alice's phone ringing", () -> ClientSingleton.getClassSingleton().getActiveLine().isPresent());

        // Built only after the call rings, so the start itself has to choose the call screen.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The call layout shown and the main layout gone together show that the call screen took
        // the place of the tabs.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llCallLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.llMainActivityLayout).getVisibility());
    }

    /** A call answered from the notification: the next call, ringing when the screen resumes, is not answered too. */
    @Test
    @Config(instrumentedPackages = "fresh.sandbox.answered")
    public void theNotificationsAnswerAnswersOnlyItsCall() throws Exception {
        ClientConnector alice = SignedInApplication.alice();
        ClientConnector bob = SignedInApplication.signIn("bob");
        SignedInApplication.waitFor("alice among bob's contacts", () -> bob.getContact("alice") != null);
        // Hands a created MediaSessionService to the application before any call rings.
        SignedInApplication.mediaSessionBinder(Robolectric.buildService(MediaSessionService.class).create().get());
        bob.makeCall(bob.getContact("alice"));
        DialerCallTest.ringingAt(alice);
        Intent answered = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra(Constants.CALL_ANSWERED, true);
        // The activity is started with the answered extra while the first call rings, and the
        // controller is kept so it can be paused and resumed later.
        org.robolectric.android.controller.ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, answered).setup();
        // Bob's line reaching state 3, labelled talking, shows the extra answered the first call.
        SignedInApplication.waitOnMain("talking", () -> SignedInApplication.busyLine(bob) != null && SignedInApplication.busyLine(bob).getState() == 3);
        bob.dropCall(SignedInApplication.busyLine(bob));
        // Alice's busy line becoming null marks the first call as over before the second starts.
        SignedInApplication.waitOnMain("the call over", () -> SignedInApplication.busyLine(alice) == null);

        bob.makeCall(bob.getContact("alice"));
        DialerCallTest.ringingAt(alice);
        // The resume happens while the second call rings and the activity still holds the intent
        // that carries CALL_ANSWERED.
        main.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // 1.5 s of real time, with idles before and after, gives any answer the resume might
        // trigger time to reach the stub.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        // State 2 is the value this test checks as still ringing: the second call must not have
        // been answered.
        assertEquals("still ringing", 2, SignedInApplication.busyLine(alice).getState());
        // Ends the second call so nothing keeps ringing after the test.
        bob.dropCall(SignedInApplication.busyLine(bob));
    }
}
