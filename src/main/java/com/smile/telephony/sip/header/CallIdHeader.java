/*
 * Keeps a Call-ID as the trimmed Header value.
 */
package com.smile.telephony.sip.header;

/**
 * Call-ID (RFC 3261 §20.8).
 */
public class CallIdHeader extends Header {

    public CallIdHeader(String callId) {
        super("Call-ID", callId.trim());
        // A blank Call-ID fails with IllegalArgumentException rather than ParseException.
        if (getValue().isEmpty()) throw new IllegalArgumentException("Empty Call-ID");
    }

    public String getCallId() {
        return getValue();
    }
}
