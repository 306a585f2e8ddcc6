package smile.ringotel.it.fragments.fragment_contacts.contactlist;

import smile.cti.client.ContactInfo;

/**
 * What the contact lists report to the activity that hosts them.
 */
public interface OnListFragmentInteractionListener {

    void onContactItemInteraction(ContactInfo contactInfo, boolean isChecked);

    void onListLongClickFragmentInteraction(ContactInfo contactInfo);

    void onInviteContact();

    void onMakeCallInteraction(String number);
}
