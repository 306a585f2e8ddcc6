package com.smile.telephony.sip.header;

import java.text.ParseException;

import com.smile.telephony.sip.address.Address;

/**
 * Contact (RFC 3261 §20.10); in a REGISTER's 200 each binding with its expires parameter (§10.3).
 */
public class ContactHeader extends AddressHeader {

    public ContactHeader(Address address) {
        super("Contact", address);
    }

    public ContactHeader(String value) throws ParseException {
        super("Contact", value);
    }

    /**
     * Seconds of the expires parameter, -1 when it has none.
     */
    public int getExpires() {
        try {
            String v = getParameter("expires");
            return v == null ? -1 : Integer.parseInt(v);
        } catch (NumberFormatException ex) {
            return -1;
        }
    }
}
