/*
 * Parses a WWW-Authenticate challenge; the protected constructor lets a subclass reuse the parsing
 * under its own header name.
 */
package com.smile.telephony.sip.header;

import java.text.ParseException;

/**
 * WWW-Authenticate (RFC 3261 §20.44, RFC 2617 §3.2.1): a registrar's or UAS's challenge.
 */
public class WWWAuthenticateHeader extends AuthenticationHeader {

    public WWWAuthenticateHeader(String value) throws ParseException {
        this("WWW-Authenticate", value);
    }

    protected WWWAuthenticateHeader(String name, String value) throws ParseException {
        super(name, value);
    }

    protected boolean isQuoted(String name) {
        // algorithm and stale are written as tokens, every other parameter as a quoted-string.
        return !name.equals("algorithm") && !name.equals("stale");
    }
}
