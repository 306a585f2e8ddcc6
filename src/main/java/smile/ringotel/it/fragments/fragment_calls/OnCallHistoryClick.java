/*
 * Callbacks a call-history list sends to its host: per-session actions such as chat, message,
 * audio or video call, info and avatar taps, plus list-level requests for progress visibility,
 * scrolling, hiding the dialer and selection changes.
 */
package smile.ringotel.it.fragments.fragment_calls;

import smile.android.api.util.diffutils.SessionInfoObject;
import smile.cti.client.SessionInfo;

public interface OnCallHistoryClick {
     void openChatWithSessionInfo(SessionInfo sessionInfo);
     void onSendSmsOrMessageClick(SessionInfo sessionInfo);
     void onAudioCallClick(SessionInfo sessionInfo);
     void onVideoCallClick(SessionInfo sessionInfo);
     void onInfoClick(SessionInfo sessionInfo);

     void checkedHolders();

     void onListLongPressed( SessionInfo sessionInfo);

    void setProgressBarVisibility(int visibility);

    void onHideDialer();

    void smoothScrollToPosition(int position);

    void onAvatarClick(SessionInfo sessionInfo);

    void onCallLongClick(SessionInfoObject object);


}
