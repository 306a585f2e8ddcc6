/*
 * Turns a contact's raw details into an ordered list of DetailValue items. Each detail's label is
 * matched, ignoring case, against the detailValues templates, and containsContactDetail builds a
 * fresh copy so the shared templates are not changed. getDetails then fills in the value and the
 * contact's admin flag, strips spaces from phone-type values, and orders the result by detail
 * type.
 */
package smile.ringotel.it.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import smile.cti.client.ContactInfo;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.newprofile.DetailValue;

public class TypeConstantsRT {
    /**
     * Templates in canonical spelling; lookups copy from them and never return these instances.
     */
    public static DetailValue[] detailValues = new DetailValue[]{
            new DetailValue("SIP"), new DetailValue("Mobile"),
            new DetailValue("BusinessMobile"), new DetailValue("PrivateMobile"), new DetailValue("Phone")
            , new DetailValue("BusinessPhone"), new DetailValue("PrivatePhone"), new DetailValue("Email")
            , new DetailValue("Fax"), new DetailValue("Web"), new DetailValue("BusinessFax")
            , new DetailValue("PrivateFax"), new DetailValue("BusinessEmail")
            , new DetailValue("PrivateEmail"), new DetailValue("BusinessWeb"), new DetailValue("PrivateWeb"),
            new DetailValue("JobTitle"), new DetailValue("Organization"), new DetailValue("Branch"),
            new DetailValue("Company"), new DetailValue("Department"), new DetailValue("Position"),
            new DetailValue("Address"), new DetailValue("BusinessAddress"),
            new DetailValue("PrivateAddress")
    };

    public static String contains(String type, String[] source) {
        for (int i = 0; i < source.length; i++) {
            if (source[i].toLowerCase().equals(type.toLowerCase()))
                return source[i];
        }
        return null;
    }

    /**
     * Compares exactly, so it relies on the canonical key spelling that containsContactDetail
     * passes in.
     */
    private static int getDetailType(String type) {
        if (Arrays.asList(TypeConstantsIT.CONTACT_ADDRESSES).contains(type))
            return 3;
        if (Arrays.asList(TypeConstantsIT.CONTACT_JOBS).contains(type))
            return 3;
        return 0;
    }


    /**
     * Returns a new empty list when list is null or empty; otherwise it returns type 0 details
     * first, then type 1, then all others, each group in input order.
     */
    public static List<DetailValue> getDetails(List<ContactInfo.Detail> list, ContactInfo cInfo) {
        List<DetailValue> keyValues = new ArrayList<>();
        if (list != null && !list.isEmpty()) {
            List<DetailValue> phones = new ArrayList<>();
            List<DetailValue> informationals = new ArrayList<>();
            List<DetailValue> others = new ArrayList<>();
            for (ContactInfo.Detail detail : list) {
                String label = detail.getLabel();
                Object object = detail.getValue();
                Log.e("TypeConstants", "detail label=" + label + " object=" + object);
                // Skips the About entry (spelled "About" or "about") and details without a value.
                if (label.equals("About") || label.equals("About".toLowerCase()) || object == null) continue;
                String value = object.toString();
                if (value.isEmpty()) continue;
                DetailValue rtDetail = containsContactDetail(label);
                // Labels with no template are dropped.
                if (rtDetail == null) continue;
                // Type 0 values other than SIP lose all whitespace when they are strings, e.g. "+1
                // 555 0100" becomes "+15550100".
                if (rtDetail.getDetailType() == 0 && !rtDetail.getKey().equals("SIP")) {
                    if (object instanceof String)
                        value = value.replaceAll("\\s+", "");
                }
                rtDetail.setAdmin(cInfo.isAdmin());
                rtDetail.setValue(value);
                // sort details by type
                if (rtDetail.getDetailType() == 0) {
                    phones.add(rtDetail);
                } else if (rtDetail.getDetailType() == 1) {
                    informationals.add(rtDetail);
                } else others.add(rtDetail);

            }
            // concat all details for keyValues
            List<DetailValue> infosAndSocials = Stream
                    .concat(phones.stream(), informationals.stream())
                    .collect(Collectors.toList());
            // With no others, the combined phones-and-informationals list is returned as is.
            if (!others.isEmpty()) {
                return Stream.concat(infosAndSocials.stream(),
                        others.stream())
                        .collect(Collectors.toList());
            } else return infosAndSocials;
        }
        return keyValues;
    }

    public static DetailValue containsContactDetail(String detail) {
        // Matching ignores case, and since the template keys are unique at most one matches, e.g.
        // "businessaddress" finds "BusinessAddress".
        List<DetailValue> detailValue = Arrays.stream(detailValues)
                .filter(d -> d.getKey().toLowerCase().equals(detail.toLowerCase()))
                .collect(Collectors.toList());
        // Unknown labels give null, which getDetails drops.
        if (detailValue.isEmpty()) return null;
        // A copy, so that setValue and setAdmin in getDetails don't alter the shared template.
        DetailValue dV = new DetailValue(detailValue.get(0).getKey());
        dV.setLabel(detailValue.get(0).getLabel());
        dV.setDetailType(detailValue.get(0).getDetailType());
        dV.setAdmin(detailValue.get(0).isAdmin());
        // Overrides the type just copied, using the matched template key.
        dV.setDetailType(getDetailType(dV.getKey()));
        return dV;
    }
}
