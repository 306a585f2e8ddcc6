package com.smile.telephony.sip.header;

import java.text.ParseException;

import com.smile.telephony.sip.SipEndpoint;
import com.smile.telephony.sip.address.Address;

/**
 * A header holding a name-addr and parameters (RFC 3261 §20.10, §20.20, §20.39): To, From,
 * Contact. The value "*" (a Contact removing all bindings) has no address.
 */
public class AddressHeader extends ParametersHeader {

    private Address address;

    public AddressHeader(String name, Address address) {
        super(name);
        this.address = address;
    }

    /**
     * Parses a header value. Without angle brackets, everything after the first ';' is a header
     * parameter (§20).
     */
    public AddressHeader(String name, String value) throws ParseException {
        super(name);
        value = value.trim();
        if (value.startsWith("*")) {
            parseParameters(value.substring(1));
            return;
        }
        int close = value.indexOf('>');
        int end = value.indexOf('<') != -1 && close != -1 ? close + 1 : value.indexOf(';') != -1 ? value.indexOf(';') : value.length();
        address = SipEndpoint.sipAddressFactory.createAddress(value.substring(0, end));
        parseParameters(value.substring(end));
    }

    public Address getAddress() {
        return address;
    }

    public String getValue() {
        return (address == null ? "*" : address.toString()) + encodeParameters();
    }
}
