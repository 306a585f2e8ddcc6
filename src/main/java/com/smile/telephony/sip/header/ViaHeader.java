/*
 * Holds a Via's transport, sent-by and parameters, either from host, port, transport and branch or
 * parsed from text, and writes them back as "SIP/2.0/TRANSPORT sent-by;params".
 */
package com.smile.telephony.sip.header;

import java.text.ParseException;

/**
 * Via (RFC 3261 §20.42): SIP/2.0/transport sent-by and parameters, of which branch identifies the
 * transaction (§17.1.3).
 */
public class ViaHeader extends ParametersHeader {

    private String transport;
    private String sentBy;

    public ViaHeader(String host, int port, String transport, String branch) {
        super("Via");
        this.transport = transport.toUpperCase();
        // A port of zero or less leaves the sent-by as the bare host.
        this.sentBy = port > 0 ? host + ":" + port : host;
        setParameter("branch", branch);
    }

    public ViaHeader(String value) throws ParseException {
        super("Via");
        value = value.trim();
        // The slash sought is the last one before the first space, the one ending the protocol.
        // Example: "SIP/2.0/udp h:5060;branch=b1" gives transport UDP, sent-by "h:5060" and branch
        // b1; anything but exactly two words between that slash and the first ';' is rejected.
        int slash = value.lastIndexOf('/', value.indexOf(' ') == -1 ? value.length() : value.indexOf(' '));
        int semi = value.indexOf(';');
        if (slash == -1 || !value.regionMatches(true, 0, "SIP/2.0/", 0, 8)) throw new ParseException("Bad Via: " + value, 0);
        String[] parts = value.substring(slash + 1, semi == -1 ? value.length() : semi).trim().split("\\s+");
        if (parts.length != 2) throw new ParseException("Bad Via: " + value, slash);
        transport = parts[0].toUpperCase();
        sentBy = parts[1];
        if (semi != -1) parseParameters(value.substring(semi));
    }

    public String getTransport() {
        return transport;
    }

    public String getBranch() {
        return getParameter("branch");
    }

    public String getValue() {
        return "SIP/2.0/" + transport + " " + sentBy + encodeParameters();
    }
}
