package com.smile.telephony.sip.header;

/**
 * One SIP header field (RFC 3261 §7.3), written "Name: value". Headers the endpoint reads are
 * subclasses that parse their value; all others keep it as text.
 */
public class Header {

    protected final String name;
    private String value;

    public Header(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String toString() {
        return name + ": " + getValue();
    }
}
