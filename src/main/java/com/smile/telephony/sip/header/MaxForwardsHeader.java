/*
 * Stores a Max-Forwards hop count as its decimal text value.
 */
package com.smile.telephony.sip.header;

/**
 * Max-Forwards (RFC 3261 §20.22).
 */
public class MaxForwardsHeader extends Header {

    public MaxForwardsHeader(int hops) {
        super("Max-Forwards", Integer.toString(hops));
    }
}
