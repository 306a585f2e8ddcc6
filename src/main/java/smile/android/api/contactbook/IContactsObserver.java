package smile.android.api.contactbook;

import java.util.List;

import smile.cti.client.ContactInfo;

/**
 * Receives the device's contacts once ContactBookPhones has loaded them.
 */
public interface IContactsObserver {
    void updateContactsList(List<ContactInfo> list);
}
