/*
 * Handles wired-headset plug broadcasts: an unplug records the disconnected state and, during a
 * video call, turns the speakerphone on, while a plug-in turns the speakerphone off for an active
 * line and then records the connected state. All state changes go through the shared client
 * singleton, which owns the audio routing and the active-line lookup.
 */
package smile.android.api.callmedia.handset;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import smile.android.api.callmedia.mediasession.MediaSessionHelper;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.LineInfo;

public class HandsetConnectionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A null or empty action is ignored, so the equals call below never sees null.
        if (TextUtils.isEmpty(action)) return;
        if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
            // A missing extra yields -1, which matches no case, so the broadcast is dropped
            // without changing any state.
            int state = intent.getIntExtra("state", -1);
            switch (state) {
                case 0:     // "0" - Benutzer hat das Handset entfernt
                    ClientSingleton.toLog("HandsetConnection", "HEADSET DISCONNECTED");
                    // The disconnected state is stored before the speaker change, so code reacting
                    // to the speaker switch already sees the headset as gone.
                    ClientSingleton.getClassSingleton().setHeadsetConnected(MediaSessionHelper.HAND_SET_STATES.HAND_SET_DISCONNECTED);
                    ClientSingleton.getClassSingleton().getActiveLine().ifPresent(lineInfo -> {
                        // Only video calls are moved to the speaker; an audio call keeps whatever
                        // route the singleton picks.
                        if (ClientSingleton.getClassSingleton().isVideoCall(lineInfo)) {
                            ClientSingleton.getClassSingleton().setSpeakerphoneOn(true);
                        }
                    });
                    break;
                case 1:         // "1" - Benutzer hat das Handset eingesetzt
                    ClientSingleton.toLog("HandsetConnection", "HEADSET CONNECTED  isMicrophoneMute()=" + ClientSingleton.getClassSingleton().isMicrophoneMute());
                    ClientSingleton.getClassSingleton().getActiveLine().ifPresent(lineInfo -> {
                                if (ClientSingleton.getClassSingleton().isSpeakerphoneOn()) {
                                    ClientSingleton.getClassSingleton().setSpeakerphoneOn(false);
                                }
                            }
                    );
                    // The connected state is stored only after the speaker is turned off, and even
                    // when no line is active.
                    ClientSingleton.getClassSingleton().setHeadsetConnected(MediaSessionHelper.HAND_SET_STATES.HAND_SET_CONNECTED);
                    break;
            }
        }
    }
}
