package smile.ringotel.it.sessions.groupsessions.groupsessions;

/**
 * Told of the contacts added to or checked in a group session's member list.
 */
public interface OnAddContactListener {
    void onAddContact(Object object);

    void onAddContact(int position, boolean checked);

    void onAddMember(boolean admin);
}
