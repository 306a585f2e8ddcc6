/*
 * Callback for starting an audio call from either a dialled number string or a call-history
 * session.
 */
package smile.android.api.audio.call.fragment_calls;

import smile.cti.client.SessionInfo;

public interface OnCallHistoryClick {
    void onAudioCallClick(String phoneNumber);    //phone dialer
    void onAudioCallClick(SessionInfo session);
}
