/*
 * A placeholder call-screen layout that implements the audio line listener but does nothing on any
 * call event: every callback is empty and every view getter returns null. Its only real state is
 * two flags, chat opened and outgoing call, which callers set and read through plain accessors.
 * The constructor takes the application context from the client singleton, so the screen can be
 * built without an Activity, but only after that singleton has its context.
 */
package smile.android.api.Stub;

import android.view.View;
import android.widget.LinearLayout;

import smile.android.api.audio.interfaces.AudioLineListener;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;

public class AudioCallScreen extends LinearLayout implements AudioLineListener {

    /**
     * Package-private, unlike isOutgoingCall, so code in the same package can read or set it
     * directly as well as through the accessors.
     */
    boolean isChatOpened=false;
    private boolean isOutgoingCall=false;

    public AudioCallScreen() {
        super(ClientSingleton.getClassSingleton().getApplicationContext());
    }
    public void gotConnected(LineInfo lineInfo){}
    public void gotOutgoingCall(LineInfo lineInfo){}
    public void gotIncomingCall(LineInfo lineInfo){}
    public void gotDisconnected(LineInfo lineInfo){}
    public void setIncomingVideoCall(LineInfo lineInfo) {}
    public void setIncomingCall(LineInfo lineInfo) {}
    public void endCallScreen(LineInfo lineInfo){}
    public void gotConference(LineInfo lineInfo){}
    public View getTime() {
        return null;
    }
    public View getName() {
        return null;
    }
    public View getAvattarView(){return null;}
    public void setHoldLine(LineInfo lineInfo){}
    public void callVideoActivity(ContactInfo contactInfo){}
    /**
     * Always reports zero lines, since no callback here records any line.
     */
    public int getLinesCount() {
        return 0;
    }
    public void clickOnAvattar() {}
    public void setBackarrowAvatar() {}
    public void restoreAvatar() {}
    @Override
    public void setMicrophoneMute(boolean isMicrophoneMute) {

    }

    @Override
    public void setSpeakerphoneOn(boolean isSpeakerphoneOn) { }
    @Override
    public void setLineRecordingMode() { }

    public void setChatOpened(boolean chatOpened) {
        isChatOpened = chatOpened;
    }

    public boolean isChatOpened() {
        return isChatOpened;
    }

    public void setOutgoingCall(boolean outgoingCall) {
        isOutgoingCall = outgoingCall;
    }

    public boolean isOutgoingCall() {
        return isOutgoingCall;
    }
}
