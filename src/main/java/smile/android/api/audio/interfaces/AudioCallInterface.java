package smile.android.api.audio.interfaces;

import smile.cti.client.LineInfo;

/**
 * The main screen's side of a call: what it shows as the call goes on.
 */
public interface AudioCallInterface {

    void hasCall(LineInfo lineInfo);

    void connectCall(LineInfo lineInfo);

    void callOnHold(LineInfo lineInfo);

    void disconnectCall(LineInfo lineInfo);

    void showCallWindow();

    void hideCallWindow();

    void showVideoCallWindow(LineInfo lineInfo);

    void createSession(LineInfo lineInfo);

    void openProfile(LineInfo lineInfo);
}
