/*
 * Writes settings through ClientSettings' static setters and checks both the decrypted read-back
 * and the raw entries in the default SharedPreferences of the singleton's context. Each test
 * starts from an empty store. One test checks that values round-trip and that raw names and values
 * hide the originals, one alters every stored value and expects reads to fail, and one round-trips
 * a serialized list.
 */
package smile.android.api.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import smile.android.api.mainclasses.ClientSingleton;

/**
 * The settings that ClientSettings keeps encrypted: they come back as they were written and
 * neither their names nor their values can be read in the plain SharedPreferences.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ClientSettingsTest {

    /**
     * A raw view of the store ClientSettings writes to; the entry counts asserted below show that
     * its writes land here.
     */
    private SharedPreferences plain;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        ClientSingleton.getClassSingleton().setClientApplicationContext(app);
        // the singleton keeps the first Application it was given for the whole run
        plain = PreferenceManager.getDefaultSharedPreferences(ClientSingleton.getClassSingleton().getApplicationContext());
        // commit writes synchronously, so each test counts its entries from zero.
        plain.edit().clear().commit();
    }

    @Test
    public void encryptedParametersRoundTripAndStayUnreadable() {
        ClientSettings.setConnectionParameters("127.0.0.1", "", "8443");
        ClientSettings.setAuthorizeParams("alice", "alice123");

        assertEquals("127.0.0.1", ClientSettings.getDecryptParameter(ClientSettings.keyAddress, null));
        assertEquals("8443", ClientSettings.getDecryptParameter(ClientSettings.keyPort, null));
        assertEquals("alice123", ClientSettings.getPassword());
        assertEquals("alice", ClientSettings.getLogin());
        // A key never written yields the default passed in, here null.
        assertNull(ClientSettings.getDecryptParameter("keyMissing", null));

        // The connection setter writes three entries (one per argument, the empty one included)
        // and the login setter writes two: 3 + 2 = 5.
        assertEquals(5, plain.getAll().size());
        for (Map.Entry<String, ?> e : plain.getAll().entrySet()) {
            assertFalse(e.getKey(), e.getKey().contains(ClientSettings.keyAddress) || e.getKey().contains(ClientSettings.keyPort));
            String value = String.valueOf(e.getValue());
            assertFalse(value, value.contains("127.0.0.1") || value.contains("8443") || value.contains("alice123"));
        }
    }

    @Test
    public void tamperedValueIsRefused() {
        ClientSettings.setConnectionParameters("127.0.0.1", "", "8443");
        assertEquals(3, plain.getAll().size());
        for (Map.Entry<String, ?> e : plain.getAll().entrySet()) {
            String v = (String) e.getValue();
            // Character 20 becomes 'A', or 'B' if it already was 'A', so every value really
            // changes; each stored value must be at least 21 characters long.
            char c = v.charAt(20);
            plain.edit().putString(e.getKey(), v.substring(0, 20) + (c == 'A' ? 'B' : 'A') + v.substring(21)).commit();
        }
        // each of the three values was changed: none decrypts
        assertEquals("", ClientSettings.getDecryptParameter(ClientSettings.keyAddress, null));
        assertEquals("", ClientSettings.getDecryptParameter(ClientSettings.keyPort, null));
    }

    @Test
    public void serializedListRoundTrips() {
        ClientSettings.setObjectSerialized("recent", new ArrayList<>(Arrays.asList("a", "b")));
        assertEquals(Arrays.asList("a", "b"), ClientSettings.getObjectSerialized("recent"));
        // A key never written reads back as an empty list rather than null.
        assertEquals(new ArrayList<>(), ClientSettings.getObjectSerialized("none"));
    }
}
