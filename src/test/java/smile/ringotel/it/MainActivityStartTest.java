package smile.ringotel.it;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import smile.android.api.mainclasses.SipService;

/**
 * The start: on a fresh install the launcher shows the login's domain page, then its login page.
 * The start of a signed-in user (MainActivitySignedInStartTest) and the start during a call
 * (MainActivityCallStartTest) are classes of their own: surefire gives each class its own JVM, and
 * the library's singletons live as long as the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void freshInstallAsksForTheDomainAndThenTheLogin() {
        // the host delivers the SIP service's binder, as a device does when the Connector binds it
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), SipService.class), new SipService().onBind(null));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llDomainContent).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.llLoginContent).getVisibility());

        ((EditText) activity.findViewById(R.id.etDomain)).setText("example.org");
        activity.findViewById(R.id.bButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.llLoginContent).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.llDomainContent).getVisibility());
    }
}
