/*
 * Holds an Expires value as an int of seconds; getValue writes it as decimal text, so the Header
 * value passed up stays null.
 */
package com.smile.telephony.sip.header;

/**
 * Expires (RFC 3261 §20.19), in seconds.
 */
public class ExpiresHeader extends Header {

    private final int expires;

    public ExpiresHeader(int expires) {
        super("Expires", null);
        this.expires = expires;
    }

    public int getExpires() {
        return expires;
    }

    public String getValue() {
        return Integer.toString(expires);
    }
}
