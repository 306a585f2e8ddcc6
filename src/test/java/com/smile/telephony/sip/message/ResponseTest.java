/*
 * Parses one raw SIP response that mixes compact header names, a folded Contact list, commas
 * inside quotes and a body longer than its Content-Length. It then checks each field.
 */
package com.smile.telephony.sip.message;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.ListIterator;

import org.junit.Test;

import com.smile.telephony.sip.address.SipURI;
import com.smile.telephony.sip.header.ContactHeader;
import com.smile.telephony.sip.header.ExpiresHeader;
import com.smile.telephony.sip.header.WWWAuthenticateHeader;

public class ResponseTest {

    @Test
    public void compactFoldedAndListedHeadersAreRead() throws Exception {
        // v, i, m and l are the compact forms of Via, Call-ID, Contact and Content-Length; the
        // Contact value continues on the next line, which starts with a space.
        byte[] data = ("SIP/2.0 200 OK\r\n"
            + "v: SIP/2.0/UDP 127.0.0.1:5070;branch=z9hG4bKabc;rport=5070\r\n"
            + "i: 42@host\r\nCSeq: 7 REGISTER\r\n"
            + "m: <sip:a@10.0.0.1:5070;transport=udp>;expires=30,\r\n \"B, C\" <sip:b@10.0.0.2>;expires=60\r\n"
            + "Expires: 30\r\n"
            + "WWW-Authenticate: Digest realm=\"r, s\", nonce=\"n\\\"1\", algorithm=MD5\r\n"
            + "l: 4\r\n\r\nbodyextra").getBytes(StandardCharsets.UTF_8);
        Response r = Response.parse(data, 0, data.length);
        assertEquals(200, r.getStatusCode());
        assertEquals("z9hG4bKabc", r.getTopVia().getBranch());
        assertEquals("42@host", r.getCallId());
        ListIterator<?> contacts = r.getHeaders("Contact");
        ContactHeader a = (ContactHeader) contacts.next(), b = (ContactHeader) contacts.next();
        assertEquals("udp", ((SipURI) a.getAddress().getURI()).getTransportParam());
        assertEquals(30, a.getExpires());
        assertEquals("B, C", b.getAddress().getDisplayName());
        assertEquals(60, b.getExpires());
        // The lowercase lookup finds the Expires header, so header names must match without regard
        // to case.
        assertEquals(30, ((ExpiresHeader) r.getHeader("expires")).getExpires());
        WWWAuthenticateHeader challenge = (WWWAuthenticateHeader) r.getHeader("WWW-Authenticate");
        assertEquals("r, s", challenge.getParameter("realm"));
        assertEquals("n\"1", challenge.getParameter("nonce"));
        // Content-Length 4 keeps only the first four of the nine bytes after the blank line.
        assertEquals("body", new String(r.getContent(), StandardCharsets.UTF_8));
    }
}
