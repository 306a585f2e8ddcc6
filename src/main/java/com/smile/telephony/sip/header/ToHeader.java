/*
 * Adds tag access to an address header named To, built from an Address or parsed from text.
 */
package com.smile.telephony.sip.header;

import java.text.ParseException;

import com.smile.telephony.sip.address.Address;

/**
 * To (RFC 3261 §20.39).
 */
public class ToHeader extends AddressHeader {

    public ToHeader(Address address, String tag) {
        super("To", address);
        // A null tag adds no parameter.
        if (tag != null) setParameter("tag", tag);
    }

    public ToHeader(String value) throws ParseException {
        super("To", value);
    }

    public String getTag() {
        return getParameter("tag");
    }
}
