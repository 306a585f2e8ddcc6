/*
 * Each test starts a fresh stub server and SIP endpoint, then drives a Registration through an
 * answered challenge, a refused password, a timed refresh followed by cancellation, and a fixed
 * digest check. The server's count of SIP bindings for 3001 is how each test sees what the
 * registrar kept.
 */
package com.smile.telephony.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stub.StubServer;

/**
 * REGISTER through SipEndpoint against the stub server's registrar on 127.0.0.1, with the SIP
 * account its users file gives carol (3001, secret3001).
 */
public class RegistrationTest {

    private StubServer server;
    private SipEndpoint sip;
    private String registrar;

    @Before
    public void start() throws Exception {
        // The server is started on port 0, and its SIP port is read back afterwards, so the
        // registrar address can only be built once start returns.
        server = StubServer.start(0, new File("stubs/server/users.txt"));
        sip = new SipEndpoint(0);
        registrar = "127.0.0.1:" + server.getSipPort();
    }

    @After
    public void stop() {
        server.stop();
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // The wait is 400 polls 25 ms apart, about 10 s, before the test fails.
        for (int i = 0; i < 400; i++) {
            if (condition.getAsBoolean()) return;
            Thread.sleep(25);
        }
        fail("timed out waiting for " + what);
    }

    @Test
    public void theChallengeIsAnsweredAndTheBindingAccepted() throws Exception {
        Registration r = sip.createRegistration(registrar, "3001", "3001", "secret3001", 600, "test");
        assertEquals(200, r.getRegistrationResult());
        assertEquals(Registration.REGISTERED, r.getStatus());
        // the 200 answered credentials sent for the registrar's 401
        assertNotNull(r.getAuthorizationHeader());
        assertEquals("127.0.0.1", r.getRegisteredAddress());
        assertEquals(1, server.getSipBindings("3001"));
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        Registration r = sip.createRegistration(registrar, "3001", "3001", "wrong", 600, "test");
        assertEquals(403, r.getRegistrationResult());
        assertEquals(Registration.AUTHORIZATION, r.getStatus());
        assertNull(r.getRegisteredAddress());
        assertEquals(0, server.getSipBindings("3001"));
    }

    @Test
    public void theThreadRefreshesBeforeExpiryAndUnregistersWhenCancelled() throws Exception {
        // the registrar grants the 2 s asked for, so the refresh comes 1 s later
        Registration r = sip.createRegistration(registrar, "3001", "3001", "secret3001", 2, "test");
        // As a daemon, the registration thread cannot keep the JVM alive if a failed test leaves
        // it running.
        r.setDaemon(true);
        r.start();
        await("registered", () -> r.getStatus() == Registration.REGISTERED);
        long first = r.getLastRegistrationTime();
        // The refresh is seen as a later registration time than the first one, while the status is
        // still REGISTERED.
        await("refreshed", () -> r.getLastRegistrationTime() > first && r.getStatus() == Registration.REGISTERED);
        assertEquals(1, server.getSipBindings("3001"));

        r.cancelRegistration(true);
        // Joining waits up to 5 s for the thread to finish unregistering before the binding count
        // is checked to be zero.
        r.join(5000);
        assertEquals(0, server.getSipBindings("3001"));
    }

    @Test
    public void theDigestIsRfc2617s() {
        // RFC 2617 §3.5
        assertEquals("6629fae49393a05397450978507c4ef1",
            SipEndpoint.digest(null, "Mufasa", "testrealm@host.com", "Circle Of Life", "dcd98b7102dd2f0e8b11d0f600bfb0c093",
                               "00000001", "0a4f113b", "auth", "GET", "/dir/index.html", new byte[0]));
    }
}
