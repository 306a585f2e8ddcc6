/*
 * Stores the product text given as the User-Agent value unchanged.
 */
package com.smile.telephony.sip.header;

/**
 * User-Agent (RFC 3261 §20.41).
 */
public class UserAgentHeader extends Header {

    public UserAgentHeader(String product) {
        super("User-Agent", product);
    }
}
