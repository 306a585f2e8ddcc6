package com.smile.telephony.sip.header;

import java.text.ParseException;

/**
 * Proxy-Authenticate (RFC 3261 §20.27): a proxy's challenge, in a 407.
 */
public class ProxyAuthenticateHeader extends WWWAuthenticateHeader {

    public ProxyAuthenticateHeader(String value) throws ParseException {
        super("Proxy-Authenticate", value);
    }
}
