package smile.android.api.contactbook;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;

/**
 * The device's address book (ContactsContract), as far as the client uses it: sending its phone
 * numbers to the server, listing them for an import, finding and deleting an entry by number.
 */
public class ContactBookPhones {

    private static final String TAG = "ContactBookPhones";

    /**
     * Reads every contact with a phone number (one entry per contact, with its numbers) and sends
     * them with ClientConnector.uploadContacts. Does nothing without READ_CONTACTS or a connector;
     * with onlyChanged the upload is skipped when the book is the same as at the last upload.
     */
    public static void uploadContactPhonesBook(Context context, boolean onlyChanged) throws Exception {
        if (context.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
            return;
        ClientConnector connector = ClientSingleton.getClassSingleton().getClientConnector();
        if (connector == null)
            return;
        Map<String, ContactInfo> book = new LinkedHashMap<>();
        ContentResolver resolver = context.getContentResolver();
        String[] projection = {ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER};
        try (Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                String key = cursor.getString(0);
                String number = cursor.getString(2);
                if (key == null || number == null)
                    continue;
                ContactInfo contact = book.get(key);
                if (contact == null) {
                    contact = new ContactInfo();
                    contact.setName(cursor.getString(1));
                    book.put(key, contact);
                }
                contact.addUserDetail(number.replaceAll("[^+0-9*#]", ""), number);
            }
        }
        int hash = book.keySet().hashCode() * 31 + book.values().toString().hashCode();
        if (onlyChanged && hash == lastUploadHash)
            return;
        lastUploadHash = hash;
        List<ContactInfo> list = new ArrayList<>(book.values());
        connector.uploadContacts(list);
        ClientSingleton.toLog(TAG, "uploaded " + list.size() + " contacts");
    }

    private static int lastUploadHash;

    /**
     * Deletes the address-book entries that have this number.
     */
    public static void deleteContact(Context context, String number) {
        if (number == null || context.checkSelfPermission(Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED)
            return;
        ContentResolver resolver = context.getContentResolver();
        Uri lookup = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        try (Cursor cursor = resolver.query(lookup, new String[]{ContactsContract.PhoneLookup.LOOKUP_KEY}, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, cursor.getString(0));
                resolver.delete(uri, null, null);
            }
        } catch (Exception e) {
            ClientSingleton.toLog(TAG, "deleteContact " + number + " : " + e);
        }
    }

    /**
     * The address-book contact that a pick returned (a Contacts URI): a ContactInfo with its
     * name and phone numbers, or its name alone (a String) when it has no number; null when the
     * URI finds no contact.
     */
    public static Object getPhoneContactInfo(Context context, Uri contactUri) {
        if (contactUri == null)
            return null;
        ContentResolver resolver = context.getContentResolver();
        String id;
        String name;
        try (Cursor cursor = resolver.query(contactUri, new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME}, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst())
                return null;
            id = cursor.getString(0);
            name = cursor.getString(1);
        }
        ContactInfo contact = new ContactInfo();
        contact.setName(name);
        try (Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[]{id}, null)) {
            while (cursor != null && cursor.moveToNext()) {
                String number = cursor.getString(0);
                if (number != null)
                    contact.addUserDetail(number.replaceAll("[^+0-9*#]", ""), number);
            }
        }
        if (contact.getPrimaryPhoneNumber() == null)
            return name == null ? "" : name;
        return contact;
    }

    /**
     * Reads the address book's contacts with a phone number (one entry per contact, by name) on a
     * pool thread and hands them to the observer on the activity's main thread; an empty list
     * without READ_CONTACTS.
     */
    public static void getContactBookPhones(Activity activity, IContactsObserver observer) {
        if (activity == null || observer == null)
            return;
        ThreadPoolManager.getInstance().execute(() -> {
            List<ContactInfo> list = new ArrayList<>();
            if (activity.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                Map<String, ContactInfo> book = new LinkedHashMap<>();
                String[] projection = {ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER};
                try (Cursor cursor = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        projection, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)) {
                    while (cursor != null && cursor.moveToNext()) {
                        String key = cursor.getString(0);
                        String number = cursor.getString(2);
                        if (key == null || number == null)
                            continue;
                        ContactInfo contact = book.get(key);
                        if (contact == null) {
                            contact = new ContactInfo();
                            contact.setName(cursor.getString(1));
                            book.put(key, contact);
                        }
                        contact.addUserDetail(number.replaceAll("[^+0-9*#]", ""), number);
                    }
                } catch (Exception e) {
                    ClientSingleton.toLog(TAG, "getContactBookPhones " + e);
                }
                list.addAll(book.values());
            }
            activity.runOnUiThread(() -> observer.updateContactsList(list));
        });
    }

    /**
     * The address-book contact that has this phone number: {lookup key, contact id}, or null when
     * none has it or READ_CONTACTS is not granted.
     */
    public static String[] getContactKeys(String phone) {
        Context context = ClientSingleton.getClassSingleton();
        if (phone == null || phone.isEmpty()
                || context.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
            return null;
        Uri lookup = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
        try (Cursor cursor = context.getContentResolver().query(lookup,
                new String[]{ContactsContract.PhoneLookup.LOOKUP_KEY, ContactsContract.PhoneLookup._ID}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null)
                return new String[]{cursor.getString(0), String.valueOf(cursor.getLong(1))};
        } catch (Exception e) {
            ClientSingleton.toLog(TAG, "getContactKeys " + phone + " : " + e);
        }
        return null;
    }

    /**
     * The address book's type for a detail label (TypeConstantsIT.CONTACT_TYPES): an Email type
     * for the e-mail labels, else a Phone type; "BusinessEmail" gives Email.TYPE_WORK, "Mobile"
     * Phone.TYPE_MOBILE.
     */
    public static int getType(String label) {
        String type = label == null ? "" : label.toLowerCase();
        if (type.endsWith("email")) {
            if (type.startsWith("business"))
                return ContactsContract.CommonDataKinds.Email.TYPE_WORK;
            if (type.startsWith("private"))
                return ContactsContract.CommonDataKinds.Email.TYPE_HOME;
            return ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
        }
        switch (type) {
            case "mobile":
            case "privatemobile":
                return ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
            case "businessmobile":
                return ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE;
            case "businessphone":
                return ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
            case "privatephone":
                return ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
            case "phone":
                return ContactsContract.CommonDataKinds.Phone.TYPE_MAIN;
            case "fax":
                return ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX;
            case "businessfax":
                return ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
            case "privatefax":
                return ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME;
            default:
                return ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
        }
    }
}
