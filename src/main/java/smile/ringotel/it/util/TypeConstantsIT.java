/*
 * Holds fixed tables of contact detail keys, grouped into phone numbers, general contact channels,
 * job fields, addresses, social networks and messengers. It also offers a case-insensitive lookup
 * that maps a given type to its spelling in a table.
 */
package smile.ringotel.it.util;

import java.util.Arrays;

public class TypeConstantsIT {
    public static final String[] CONTACT_TYPES = new String[]{"SIP", "Mobile", "BusinessMobile", "PrivateMobile",
            "Phone", "BusinessPhone", "PrivatePhone", "Email",
            "Fax", "Web", "BusinessFax", "PrivateFax", "BusinessEmail"
            , "PrivateEmail", "BusinessWeb", "PrivateWeb"};
    private static final String[] PHONE_TYPES = new String[]{"SIP", "Mobile", "BusinessMobile", "PrivateMobile",
            "Phone", "BusinessPhone", "PrivatePhone"};
    public static final String[] CONTACT_JOBS = new String[]{"JobTitle", "Organization", "Branch", "Company",
            "Department", "Position"};
    public static final String[] CONTACT_ADDRESSES = new String[]{"Address", "BusinessAddress", "PrivateAddress"};
    private static final String[] CONTACT_SOCIALS = new String[]{"Facebook", "Skype", "LinkedIn", "Twitter"};
    private static final String[] CONTACT_MESSAGERS = new String[]{"FacebookMessenger", "Skype", "Viber"};

    /**
     * Returns the table's own spelling of the first entry equal to type ignoring case, e.g.
     * "businessphone" gives "BusinessPhone", or null if none matches.
     */
    public static String contains(String type, String[] source) {
        for (int i = 0; i < source.length; i++) {
            if (source[i].toLowerCase().equals(type.toLowerCase()))
                return source[i];
        }
        return null;
    }

    /**
     * The match here is case-sensitive: address and job keys give 3, anything else gives 0.
     */
    private static int getDetailType(String type) {
        if (Arrays.asList(CONTACT_ADDRESSES).contains(type))
            return 3;
        if (Arrays.asList(CONTACT_JOBS).contains(type))
            return 3;
        return 0;
    }

}
