/*
 * Checks the domain page of a fresh install. A blank domain is refused with a field error and the
 * new-install flag is left alone. A bare name is stored with BuildConfig.DEFAULT_SUB_DOMAIN
 * appended, together with the proxy, and the page moves on to login. Going back shows the domain
 * exactly as typed.
 */
package smile.ringotel.it.registration.ringophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import smile.android.api.client.ClientSettings;

import smile.ringotel.it.MainActivity;
import smile.ringotel.it.R;

/** The domain page keeps what is typed; a bare name gets the default sub-domain. */
@RunWith(RobolectricTestRunner.class)
public class LoginFragmentDomainTest {

    @Test
    public void blankDomainIsRefusedAndABareNameGetsTheDefaultSubDomain() {
        MainActivity activity = LoginFragmentTest.launch();
        // The domain is whitespace only, which is refused in the same way as an empty one.
        LoginFragmentTest.enterDomain(activity, "  ", "");
        assertEquals(LoginFragmentTest.text(R.string.regDomainWarning), ((TextInputLayout) activity.findViewById(R.id.llDomain)).getError().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llDomainContent).getVisibility());
        // Reading with a default of true passes whether the flag is stored as true or not stored
        // at all; the only thing that fails is a stored false.
        assertTrue(ClientSettings.getBoolean(ClientSettings.keyNewInstall, true));

        LoginFragmentTest.enterDomain(activity, "acme", "5061");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llLoginContent).getVisibility());
        // Both values are stored encrypted and read back with getDecryptParameter. "acme" is
        // stored as "acme" plus the default sub-domain suffix.
        assertEquals("acme" + smile.ringotel.it.BuildConfig.DEFAULT_SUB_DOMAIN, ClientSettings.getDecryptParameter(ClientSettings.keyAddress, ""));
        assertEquals("5061", ClientSettings.getDecryptParameter(ClientSettings.keyProxy, ""));
        // The new-install flag is cleared only once a domain has been accepted.
        assertFalse(ClientSettings.getBoolean(ClientSettings.keyNewInstall, true));

        // the preferences icon of the login page goes back to the domain, shown as typed
        activity.findViewById(R.id.ibPreferences).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llDomainContent).getVisibility());
        // The field shows the bare name typed, not the expanded address stored at 125.
        assertEquals("acme", ((EditText) activity.findViewById(R.id.etDomain)).getText().toString());
    }
}
