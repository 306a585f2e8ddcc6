/*
 * Keeps the request line's method and target and adds the headers a request needs through
 * Message.addHeader, in a fixed order. The Via list comes first, then Max-Forwards, To, From,
 * Call-ID and CSeq. getStartLine supplies the first line of the text form, such as "REGISTER "
 * plus the URI's string form plus " SIP/2.0".
 */
package com.smile.telephony.sip.message;

import java.util.List;

import com.smile.telephony.sip.address.URI;
import com.smile.telephony.sip.header.CSeqHeader;
import com.smile.telephony.sip.header.CallIdHeader;
import com.smile.telephony.sip.header.ExpiresHeader;
import com.smile.telephony.sip.header.FromHeader;
import com.smile.telephony.sip.header.MaxForwardsHeader;
import com.smile.telephony.sip.header.ToHeader;
import com.smile.telephony.sip.header.ViaHeader;

/**
 * A SIP request (RFC 3261 §7.1, §8.1.1) with the headers every request carries; more are added.
 */
public class Request extends Message {

    private final URI requestURI;
    private final String method;

    public Request(URI requestURI, String method, CallIdHeader callId, CSeqHeader cseq, FromHeader from, ToHeader to,
                   List<ViaHeader> via, MaxForwardsHeader maxForwards) {
        this.requestURI = requestURI;
        this.method = method;
        // Via headers are added in the order the list gives them, before any other header.
        for (ViaHeader v : via) {
            addHeader(v);
        }
        addHeader(maxForwards);
        addHeader(to);
        addHeader(from);
        addHeader(callId);
        addHeader(cseq);
    }

    public URI getRequestURI() {
        return requestURI;
    }

    public String getMethod() {
        return method;
    }

    /**
     * The cast assumes that whatever getHeader returns under "Expires" is an ExpiresHeader.
     */
    public ExpiresHeader getExpires() {
        return (ExpiresHeader) getHeader("Expires");
    }

    protected String getStartLine() {
        // The URI goes in through its toString.
        return method + " " + requestURI + " SIP/2.0";
    }
}
