/*
 * Builds a response only through parse. Message.parseHeaders reads the header block and returns
 * the start line. The start line is then split into version, status code and reason phrase, and
 * each part is checked. A response that lacks a top Via, a CSeq or a Call-ID is rejected.
 */
package com.smile.telephony.sip.message;

import java.text.ParseException;

/**
 * A SIP response (RFC 3261 §7.2).
 */
public class Response extends Message {

    private int statusCode;
    private String reasonPhrase;

    private Response() {
    }

    /**
     * Parses a received response; the endpoint needs its Via, CSeq and Call-ID (§8.1.3.3).
     */
    public static Response parse(byte[] data, int offset, int length) throws ParseException {
        Response r = new Response();
        String line = r.parseHeaders(data, offset, length);
        // A limit of 3 keeps spaces inside the reason phrase: "SIP/2.0 486 Busy Here" gives
        // "SIP/2.0", "486" and "Busy Here".
        String[] parts = line.split(" ", 3);
        // A line with no space has one part and is rejected; the version is matched ignoring case.
        if (parts.length < 2 || !parts[0].equalsIgnoreCase("SIP/2.0")) throw new ParseException("Not a SIP response: " + line, 0);
        try {
            r.statusCode = Integer.parseInt(parts[1]);
        } catch (NumberFormatException ex) {
            // Offset 8 is where the code starts, just after the 7 characters of "SIP/2.0" and a
            // space.
            throw new ParseException("Bad status code: " + line, 8);
        }
        // Only the 1xx to 6xx classes are accepted, so "099" or "700" fail here.
        if (r.statusCode < 100 || r.statusCode > 699) throw new ParseException("Bad status code: " + line, 8);
        // "SIP/2.0 200" with no phrase gets an empty phrase.
        r.reasonPhrase = parts.length > 2 ? parts[2] : "";
        if (r.getTopVia() == null || r.getCSeq() == null || r.getCallId() == null) throw new ParseException("Via, CSeq or Call-ID missing", 0);
        return r;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }

    protected String getStartLine() {
        return "SIP/2.0 " + statusCode + " " + reasonPhrase;
    }
}
