package smile.android.api.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.tts.TextToSpeech;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

import smile.android.api.audio.call.layouts.IncomingCallTest;
import smile.android.api.audio.utils.VoiceUtils;
import smile.android.api.client.ClientSettings;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.ChatCallTest;

/**
 * With the caller announcement on and a headset plugged in, bob's call to alice is spoken
 * ("Incoming call from" and the caller) instead of rung; with it off nothing is spoken.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class, shadows = ChatCallTest.SystemMediaSessions.class)
public class CallerAnnounceTest {

    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void withTheAnnouncementOnBobsCallIsSpokenInTheHeadset() throws Exception {
        ClientConnector bob = callWithHeadset(true);
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // the device's speech engine is ready and has the device's language and country: a device's
        // engine answers LANG_COUNTRY_AVAILABLE, which Robolectric's gives for a voice of another variant
        Locale device = Locale.getDefault();
        ShadowTextToSpeech.addLanguageAvailability(new Locale(device.getLanguage(), device.getCountry(), "engine"));
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        SignedInApplication.waitOnMain("the caller spoken", () -> shadowOf(engine).getLastSpokenText() != null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.call_incoming) + " " + IncomingCallTest.aliceLine(),
                shadowOf(engine).getLastSpokenText());
        assertEquals("bob", IncomingCallTest.aliceLine().getContacts().iterator().next().getUserID());
    }

    @Test
    @Config(instrumentedPackages = "fresh.sandbox.announce.language")
    public void anEngineWithTheLanguageAloneSpeaksTheCaller() throws Exception {
        callWithHeadset(true);
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // the engine has the device's language, but for no country (LANG_AVAILABLE)
        ShadowTextToSpeech.addLanguageAvailability(new Locale(Locale.getDefault().getLanguage()));
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        SignedInApplication.waitOnMain("the caller spoken", () -> shadowOf(engine).getLastSpokenText() != null);
    }

    @Test
    @Config(instrumentedPackages = "fresh.sandbox.announce.off")
    public void withTheAnnouncementOffNothingIsSpoken() throws Exception {
        callWithHeadset(false);
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    /** Alice's announcement setting as the settings screen stores it, her headset plugged in, and bob's call ringing at her. */
    private static ClientConnector callWithHeadset(boolean announce) throws Exception {
        MainActivity main = IncomingCallTest.start();
        ClientSettings.setParameter(VoiceUtils.VOICE_ANNOUNCE_CALLER_NUMBER, announce);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        SignedInApplication.waitOnMain("the headset plugged", () -> ClientSingleton.getClassSingleton().isHeadsetConnected());
        ClientConnector bob = IncomingCallTest.bob();
        bob.makeCall(bob.getContact("alice"));
        IncomingCallTest.ring(main, 1);
        return bob;
    }
}
