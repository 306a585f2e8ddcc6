/*
 * Holds a CSeq number and method, given as values or parsed from text, and writes them back as
 * "number method".
 */
package com.smile.telephony.sip.header;

import java.text.ParseException;

/**
 * CSeq (RFC 3261 §20.16): sequence number and method.
 */
public class CSeqHeader extends Header {

    private final long seqNumber;
    private final String method;

    public CSeqHeader(long seqNumber, String method) {
        super("CSeq", null);
        this.seqNumber = seqNumber;
        this.method = method;
    }

    public CSeqHeader(String value) throws ParseException {
        super("CSeq", null);
        String[] parts = value.trim().split("\\s+");
        try {
            // A wrong part count is thrown as NumberFormatException so that one catch turns it and
            // a non-numeric number into the same ParseException; "1 INVITE" passes, "INVITE" does
            // not.
            if (parts.length != 2) throw new NumberFormatException();
            seqNumber = Long.parseLong(parts[0]);
        } catch (NumberFormatException ex) {
            throw new ParseException("Bad CSeq: " + value, 0);
        }
        method = parts[1];
    }

    public long getSeqNumber() {
        return seqNumber;
    }

    public String getMethod() {
        return method;
    }

    public String getValue() {
        return seqNumber + " " + method;
    }
}
