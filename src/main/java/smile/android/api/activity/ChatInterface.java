package smile.android.api.activity;

/**
 * Callback of a screen that shows a chat: scrolls its message list to the newest message.
 */
public interface ChatInterface {
    void goToBottomOfList(String username);
}
