/*
 * Adds tag access to an address header named From, built from an Address or parsed from text.
 */
package com.smile.telephony.sip.header;

import java.text.ParseException;

import com.smile.telephony.sip.address.Address;

/**
 * From (RFC 3261 §20.20); a request's From always carries a tag (§8.1.1.3).
 */
public class FromHeader extends AddressHeader {

    public FromHeader(Address address, String tag) {
        super("From", address);
        // A null tag adds no parameter here, whereas setTag(null) stores "" and leaves a bare
        // ";tag".
        if (tag != null) setParameter("tag", tag);
    }

    public FromHeader(String value) throws ParseException {
        super("From", value);
    }

    public String getTag() {
        return getParameter("tag");
    }

    public void setTag(String tag) {
        setParameter("tag", tag);
    }
}
