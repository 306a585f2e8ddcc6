/*
 * Builds the flat list of Detail rows shown on a contact's profile from a ContactInfo. getUserList
 * first adds fixed rows: full name, an optional group, number and about text. It then copies the
 * contact's custom details of each known phone, job and address type into static per-kind tables,
 * and setData turns each table into a section. Each row carries a type code: -5 opens a block, -10
 * closes it, -1 is a labeled fixed row, and 0, 1 and 2 mark phone, job and address values. The
 * static tables are shared by all calls, so getUserList clears the value tables first and
 * overwrites the label entries each time.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactprofile;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.R;
import smile.ringotel.it.util.TypeConstantsIT;

public class ContactsProfileData {
    /**
     * Maps a type key to the display label for phone types, filled by putLabels from a string
     * array on each getUserList call; contact_jobs and contact_addresses hold the same for job and
     * address types.
     */
    private static Hashtable<String, String> contact_names = new Hashtable<String, String>();
    private static Hashtable<String, String> contact_ns = new Hashtable<String, String>();
    private static Hashtable<String, String> contact_jobs = new Hashtable<String, String>();
    private static Hashtable<String, String> contact_js = new Hashtable<String, String>();
    private static Hashtable<String, String> contact_addresses = new Hashtable<String, String>();

    /**
     * Maps a type key to the distinct values found for that type, with one table per kind (phones,
     * jobs, addresses); setPhone, setJob and setAddress fill them and setData reads them.
     */
    private static Hashtable<String, List> contacts = new Hashtable<String, List>();
    private static Hashtable<String, List> jobs = new Hashtable<String, List>();
    private static Hashtable<String, List> addresses = new Hashtable<String, List>();

    private static SimpleDateFormat S1FMT = new SimpleDateFormat("dd.MM.yyyy");

    /**
     * Returns rows in this order: a divider and the full name, the group if present, the number,
     * the about text, then the phone, job and address sections, then the description block. The
     * context comes from ClientSingleton, so that must be set up before the call.
     */
    public static List<Detail> getUserList(ContactInfo user) {
        Context context = ClientSingleton.getClassSingleton().getApplicationContext();

        List<Detail> list = new ArrayList<Detail>();

        list.add(new Detail(-5, "", ""));
        list.add(new Detail(-1, context.getString(R.string.contact_fullname), user.getFullName()));

        // Group is shown only when the contact has that custom detail, and its row uses the
        // detail's toString rather than getValue.
        ContactInfo.Detail group = user.getCustomDetail("Group");
        if (group != null) {
            list.add(new Detail(-10, "", ""));
            list.add(new Detail(-1, context.getString(R.string.contact_fullname), group.toString()));
        }

        list.add(new Detail(-10, "", ""));
        list.add(new Detail(-1, context.getString(R.string.contact_number), user.getNumber()));
        list.add(new Detail(-10, "", ""));
        list.add(new Detail(-1, context.getString(R.string.contact_about), user.getDescription()));

        // values from a previously shown contact must not leak into this one
        contacts.clear();
        addresses.clear();
        jobs.clear();

        // row labels are the display names, paired by index with the type keys
        putLabels(contact_names, TypeConstantsIT.CONTACT_TYPES, context.getResources().getStringArray(R.array.contact_types));
        putLabels(contact_jobs, TypeConstantsIT.CONTACT_JOBS, context.getResources().getStringArray(R.array.contact_jobs));
        putLabels(contact_addresses, TypeConstantsIT.CONTACT_ADDRESSES, context.getResources().getStringArray(R.array.contact_addresses));

        // заносим телефоны
        for (String type : TypeConstantsIT.CONTACT_TYPES) {
            ContactInfo.Detail detail = user.getCustomDetail(type);
            // A type with no detail, or with a null value, adds nothing; the value is stored as
            // its toString.
            if (detail != null && detail.getValue() != null)
                setPhone(type, detail.getValue().toString());
        }
        // заносим все адреса
        for (String type : TypeConstantsIT.CONTACT_ADDRESSES) {
            ContactInfo.Detail detail = user.getCustomDetail(type);
            if (detail != null && detail.getValue() != null)
                setAddress(type, detail.getValue().toString());
        }
        // заносим все рабочие данные
        for (String type : TypeConstantsIT.CONTACT_JOBS) {
            ContactInfo.Detail detail = user.getCustomDetail(type);
            if (detail != null && detail.getValue() != null)
                setJob(type, detail.getValue().toString());
        }
        // Sections come out as phones, then jobs, then addresses, each only when its table holds
        // at least one value.
        setData(list, 0); // Телефоны
        setData(list, 1); // Работа
        setData(list, 2); // Адреса

        // The description detail gets its own block, with an opening -5 row and a closing -10 row,
        // only when its value is non-null.
        ContactInfo.Detail descr = user.getDescriptionDetail();
        if (descr != null && descr.getValue() != null) {
            list.add(new Detail(-5, "", ""));
            list.add(new Detail(-1, context.getString(R.string.contact_about), descr.getValue().toString()));
            list.add(new Detail(-10, "", ""));
        }
        return list;
    }

    /**
     * Pairs types[i] with labels[i]. types must have at least as many entries as labels, or an
     * ArrayIndexOutOfBoundsException is thrown; extra types get no label, so names.get returns
     * null for them.
     */
    private static void putLabels(Hashtable<String, String> names, String[] types, String[] labels) {
        for (int i = 0; i < labels.length; i++)
            names.put(types[i], labels[i]);
    }

    /**
     * typeField 0 selects phones, 1 selects jobs and any other value selects addresses, and the
     * same number becomes the type of each emitted row. Types are walked in the order of the
     * constant array, not the order values were added. For example, with values for types[1] and
     * types[3] the rows are -5, the types[1] values, the types[3] values, then -10. The -5/-10
     * pair is added only around a section that has at least one row.
     */
    private static void setData(List<Detail> list, int typeField) {
        Hashtable<String, List> values;
        Hashtable<String, String> names;
        String[] types;
        if (typeField == 0) {
            values = contacts;
            names = contact_names;
            types = TypeConstantsIT.CONTACT_TYPES;
        } else if (typeField == 1) {
            values = jobs;
            names = contact_jobs;
            types = TypeConstantsIT.CONTACT_JOBS;
        } else { // адреса
            values = addresses;
            names = contact_addresses;
            types = TypeConstantsIT.CONTACT_ADDRESSES;
        }
        if (!values.isEmpty()) {
            boolean isStart = false;
            for (int i=0; i<types.length; i++) {
                String typePhone = types[i];
                if (values.containsKey(typePhone)){
                    if (!isStart) {
                        list.add(new Detail(-5, "", ""));
                        isStart = true;
                    }
                    List value = values.get(typePhone);
                    String key = names.get(typePhone);
                    // Each value becomes its own row, and all rows of one type share the same
                    // label.
                    for (String shell : (List<String>) value)
                        list.add(new Detail(typeField, key, shell));
                }
            }
            if (isStart) list.add(new Detail(-10, "", ""));
        }
    }

    /**
     * A new type gets a one-element list, and a further distinct value for an existing type goes
     * to the front: values "A" then "B" give [B, A]. A repeated value is dropped. setAddress and
     * setJob follow the same rule for their tables.
     */
    private static void setPhone(String typeField, String shell) {
        List value = contacts.get(typeField);
        if (value != null) {
            if (!value.contains(shell)) {
                value.add(0, shell);
            }
        } else {
            List<String> values = new ArrayList<String>();
            values.add(shell);
            contacts.put(typeField, values);
        }
    }

    private static void setAddress(String typeField, String address) {
        List value = addresses.get(typeField);
        if (value != null) {
            if (!value.contains(address)) {
                value.add(0, address);
            }
        } else {
            List<String> values = new ArrayList<String>();
            values.add(address);
            addresses.put(typeField, values);
        }
    }

    private static void setJob(String typeField, String s) {
        List value = jobs.get(typeField);
        if (value != null) {
            if (!value.contains(s)) {
                value.add(0, s);
            }
        } else {
            List<String> values = new ArrayList<String>();
            values.add(s);
            jobs.put(typeField, values);
        }
    }
}
