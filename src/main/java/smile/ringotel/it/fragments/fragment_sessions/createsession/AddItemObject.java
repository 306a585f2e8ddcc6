/*
 * Wraps one entry of the create-session list. The entry is either an arbitrary item, typically a
 * contact, or a placeholder title chosen by an empty-list mode. Its toString drives sorting and
 * section letters.
 */
package smile.ringotel.it.fragments.fragment_sessions.createsession;

import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.R;

public class AddItemObject {

    private Object item;

    /**
     * Stays -1 when the object is built from an item; only the mode constructor sets it.
     */
    private int emptyMode = -1;
    public int getEmptyMode() {
        return emptyMode;
    }

    public AddItemObject(int emptyMode) {
        this.emptyMode = emptyMode;
        // Modes 0 and 1 pick their own titles; any other value falls back to the phones title.
        if (emptyMode == 0) {
            item = ClientSingleton.getClassSingleton().getResources().getString(R.string.contact_title_favorite);

        } else if (emptyMode == 1) {
            item = ClientSingleton.getClassSingleton().getResources().getString(R.string.contact_title_my_team);
        } else {
            item = ClientSingleton.getClassSingleton().getResources().getString(R.string.contact_title_phones);
        }
    }

    public AddItemObject(Object item) {
        this.item = item;
    }

    public Object getItem() {
        return item;
    }

    public int getState() {
        if (item instanceof ContactInfo) {
            return ((ContactInfo) item).getState();
        } else {
            return -1;
        }
    }

    public String toString() {
        return item.toString();
    }
}
