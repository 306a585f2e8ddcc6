package smile.android.api.util.menu;

/**
 * Something that a menu closes when an item is picked.
 */
public interface IClose {

    void close();
}
