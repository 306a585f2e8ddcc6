package smile.android.api.audio.utils;

import java.util.Locale;

import smile.android.api.callmedia.tts.RxTTS;
import smile.android.api.client.ClientSettings;
import smile.cti.client.LineInfo;

/**
 * Announces an incoming caller by speech, when the setting VOICE_ANNOUNCE_CALLER_NUMBER is on.
 */
public class VoiceUtils {

    public static final String VOICE_ANNOUNCE_CALLER_NUMBER = ClientSettings.keyAnnounceCallId;

    public VoiceUtils() {
    }

    /**
     * Each announcement gets its own speech engine, in the device's language.
     */
    public void speakTTSLineInfo(LineInfo lineInfo) throws Exception {
        new RxTTS(Locale.getDefault()).speakTTSLineInfo(lineInfo);
    }
}
