package smile.ringotel.it.sessions.chat.chatfragment;

import java.io.File;

import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;

/**
 * This interface must be implemented by activities that contain this
 * fragment to allow an interaction in this fragment to be communicated
 * to the activity.
 */
public interface OnChatItemClickListener {
    void onListFragmentInteraction(MessageInfo messageInfo);
    void stopPlayFile(File messageInfo);
    void playWavFile(File messageInfo);
    void onViewPost(String messageInfo);
    void onMessageSelected(int multiSelectedMessagesSize);
    void onAvatarImagePress(ContactInfo contactInfo);
    /**
     * Called with the session's first party, renamed to the session's display string, when the
     * contact-request button is pressed.
     */
    void acceptRequestDialog(ContactInfo contactInfo);
}
