/*
 * Host callbacks through which the adapter reports progress, empty-list state and selected contact
 * counts.
 */
package smile.ringotel.it.fragments.fragment_contacts.importcontacts;

public interface IFrameAction {
    String wasUpdated();
    void setProgressBarVisibility(int visibility);
    void setListViewVisibility(boolean visibility);
    void setSelectedContactsCount(int size);
    void setSelectedSessionsCount(int size);
}
