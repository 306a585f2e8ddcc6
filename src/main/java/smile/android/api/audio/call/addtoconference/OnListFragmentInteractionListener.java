package smile.android.api.audio.call.addtoconference;

import android.content.Intent;

import java.util.List;

import smile.cti.client.ContactInfo;

/**
 * What the contact list of the add-to-conference screen asks of its activity.
 */
public interface OnListFragmentInteractionListener {
    void onContactItemInteraction(ContactInfo item, boolean isLongClick);
    void onListLongClickFragmentInteraction(ContactInfo item);
    /** joins the chosen contacts to the current call */
    void onJoinToConference(List<ContactInfo> contactInfos);
    void onMakeCallInteraction(String sourceNumber);
    void onMakeCallFromContactsBook();
    /** transfers the call to the target in the intent ("callNumber" or "contactId") */
    void onTransferCall(Intent data);
    void onTransferCall(String contactNumber);
    void onTransferCall(ContactInfo contactInfo);
}
