package smile.android.api.util.menu;

/**
 * Closes a menu; its views call it when an item was chosen.
 */
public interface IClose {
    void close();
}
