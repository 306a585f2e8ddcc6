package com.smile.telephony.sip.address;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class SipURITest {

    private static SipURI uri(String text) throws Exception {
        return (SipURI) new AddressFactory().createURI(text);
    }

    @Test
    public void equalityFollowsRfc3261() throws Exception {
        // §19.1.4: host without case, escapes in the user part, other parameters only when both have them
        assertEquals(uri("sip:%61lice@Example.COM;foo=1"), uri("sip:alice@example.com;bar=2"));
        // no port differs from the default one, and transport counts when only one has it
        assertNotEquals(uri("sip:alice@example.com"), uri("sip:alice@example.com:5060"));
        assertNotEquals(uri("sip:alice@example.com"), uri("sip:alice@example.com;transport=tcp"));
        assertNotEquals(uri("sip:Alice@example.com"), uri("sip:alice@example.com"));
    }

    @Test
    public void aHostGivenWithItsPortKeepsBoth() throws Exception {
        SipURI u = new AddressFactory().createSipURI("3001", "[::1]:5080");
        assertEquals("[::1]", u.getHost());
        assertEquals(5080, u.getPort());
        assertEquals("sip:3001@[::1]:5080", u.toString());
    }
}
