/*
 * Holds fixed contact-field keys for the profile screens, grouped by kind, plus display labels for
 * some of them.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone;

import android.util.Pair;

import smile.ringotel.it.R;

public class ProfileConstants {


    /**
     * Pairs a field key with the string resource id used as its menu label; the array is raw, so
     * readers must cast first and second themselves.
     */
    public static final Pair[] CONTACT_CONTACT_TYPES = new Pair[]{
            new Pair<>("Mobile", R.string.menu_contact_mobile),
            new Pair<>("Phone", R.string.menu_contact_phone),
            new Pair<>("SIP", R.string.menu_contact_sip),
            new Pair<>("BusinessPhone", R.string.menu_contact_buseness),
            new Pair<>("Email", R.string.menu_contact_email),
            new Pair<>("JobTitle", R.string.menu_contact_jobs),
            new Pair<>("Organization", R.string.menu_contact_company)

    };
    /**
     * Keys are plain strings matched against contact field names, so a spelling change here breaks
     * the match.
     */
    public static final String[] CONTACT_TYPES = new String[]{
            "SIP", "Mobile", "BusinessMobile", "PrivateMobile", "Phone", "BusinessPhone", "PrivatePhone",
            "Email", "Fax", "Web", "BusinessFax", "PrivateFax", "BusinessEmail", "PrivateEmail", "BusinessWeb", "PrivateWeb"
    };

    //должность  Директор и компания ( Организация )
    public static final String[] CONTACT_JOBS = new String[]{
            "JobTitle", "Organization", "Branch", "Department"
    };

    public static final String[] CONTACT_ADDRESSES = new String[]{
            "Address", "BusinessAddress", "PrivateAddress"
    };

    /**
     * Skype is listed both here and in CONTACT_MESSAGERS, so code that walks both groups sees it
     * twice.
     */
    public static final String[] CONTACT_SOCIALS = new String[]{
            "Facebook", "Skype", "LinkedIn", "Twitter"
    };

    public static final String[] CONTACT_MESSAGERS = new String[]{
            "FacebookMessenger", "Skype", "Viber"
    };

}
