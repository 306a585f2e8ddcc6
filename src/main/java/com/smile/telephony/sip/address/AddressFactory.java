package com.smile.telephony.sip.address;

import java.text.ParseException;

/**
 * Makes the URIs and addresses of SIP messages (SipEndpoint.sipAddressFactory).
 */
public class AddressFactory {

    /**
     * A SipURI for sip: and sips:, a plain URI for other schemes.
     */
    public URI createURI(String text) throws ParseException {
        text = text.trim();
        String lower = text.toLowerCase();
        return lower.startsWith("sip:") || lower.startsWith("sips:") ? new SipURI(text) : new URI(text);
    }

    /**
     * sip:user@host; a host may carry its port ("host:5080"). A null user leaves it out.
     */
    public SipURI createSipURI(String user, String host) throws ParseException {
        SipURI uri = new SipURI("sip:" + host);
        uri.setUser(user);
        return uri;
    }

    public Address createAddress(URI uri) {
        return new Address(null, uri);
    }

    public Address createAddress(String displayName, URI uri) {
        return new Address(displayName, uri);
    }

    /**
     * Parses a name-addr ("Name" <sip:...>) or a bare URI, whose parameters then all belong to
     * the URI.
     */
    public Address createAddress(String text) throws ParseException {
        text = text.trim();
        int open = text.indexOf('<');
        if (open == -1) return new Address(null, createURI(text));
        int close = text.indexOf('>', open);
        if (close == -1) throw new ParseException("No '>' in " + text, open);
        String name = text.substring(0, open).trim();
        if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"")) {
            name = name.substring(1, name.length() - 1).replaceAll("\\\\(.)", "$1");
        }
        return new Address(name.isEmpty() ? null : name, createURI(text.substring(open + 1, close)));
    }
}
