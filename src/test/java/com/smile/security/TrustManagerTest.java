package com.smile.security;

import java.io.InputStream;
import java.net.InetAddress;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.Test;

/**
 * The server's certificate check. The test class path holds security/cacert.p12 with one CA,
 * "Stub CA" (stubs/server/cacert.p12); server.pem is a chain that it issued for
 * server.example.test, rogue.pem one that "Other CA" issued for the same name.
 */
public class TrustManagerTest {

    private static X509Certificate[] chain(String name) throws Exception {
        try (InputStream in = TrustManagerTest.class.getResourceAsStream(name)) {
            return CertificateFactory.getInstance("X.509").generateCertificates(in).toArray(new X509Certificate[0]);
        }
    }

    /** A public address (TEST-NET-3, never contacted). */
    private static TrustManager connectedTo(String host) throws Exception {
        return new TrustManager(InetAddress.getByAddress(host, new byte[]{(byte) 203, 0, 113, 10}));
    }

    @Test
    public void trustsTheServerCertificateThatItsCaIssued() throws Exception {
        connectedTo("server.example.test").checkServerTrusted(chain("server.pem"), "RSA");
    }

    @Test(expected = CertificateException.class)
    public void refusesACertificateFromAnotherCa() throws Exception {
        connectedTo("server.example.test").checkServerTrusted(chain("rogue.pem"), "RSA");
    }

    @Test(expected = CertificateException.class)
    public void refusesACertificateIssuedForAnotherHost() throws Exception {
        connectedTo("other.example.test").checkServerTrusted(chain("server.pem"), "RSA");
    }

    @Test(expected = CertificateException.class)
    public void refusesACertificateIssuedForAnotherHostOnAPrivateNetwork() throws Exception {
        new TrustManager(InetAddress.getByAddress("other.example.test", new byte[]{10, 0, 0, 10}))
                .checkServerTrusted(chain("server.pem"), "RSA");
    }
}
