package smile.android.api.activity;

/**
 * A screen that shows a chat's messages.
 */
public interface ChatInterface {

    void goToBottomOfList(String username);
}
