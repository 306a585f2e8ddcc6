package com.smile.telephony.sip;

import com.smile.telephony.sip.address.AddressFactory;
import com.smile.telephony.sip.address.SipURI;
import com.smile.telephony.sip.address.URI;
import com.smile.telephony.sip.header.AuthorizationHeader;
import com.smile.telephony.sip.header.CallIdHeader;
import com.smile.telephony.sip.header.Header;
import com.smile.telephony.sip.header.HeaderFactory;
import com.smile.telephony.sip.header.ProxyAuthenticateHeader;
import com.smile.telephony.sip.header.WWWAuthenticateHeader;
import com.smile.telephony.sip.message.Request;
import com.smile.telephony.sip.message.Response;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import smile.util.ResourceStore;

/**
 * A SIP user agent's transport and client transactions over UDP (RFC 3261 §17.1.2, §18), with
 * digest authentication (RFC 2617, RFC 3261 §22.4) and the table of its registrations. The
 * responses to a Registration's requests go to it by their Call-ID; requests from elsewhere are
 * not served.
 */
public class SipEndpoint {

    public static final AddressFactory sipAddressFactory = new AddressFactory();
    public static final HeaderFactory  sipHeaderFactory  = new HeaderFactory();

    /**
     * RFC 3261 timers in milliseconds: T1 (round trip), T2 (longest retransmit interval) and T4
     * (how long a UDP response may linger in the network).
     */
    static final long T1 = 500, T2 = 4000, T4 = 5000;

    private final DatagramSocket socket;
    private final SecureRandom random = new SecureRandom();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "SIP timer"));
    private final Map<String, Transaction> transactions = new ConcurrentHashMap<String, Transaction>();
    private final Map<String, Registration> clients = new ConcurrentHashMap<String, Registration>();
    private final Map<String, Registration> registrations = new ConcurrentHashMap<String, Registration>();
    private final Map<String, Registration> registrationAddresses = new ConcurrentHashMap<String, Registration>();
    private final Map<String, Integer> nonceCounts = new HashMap<String, Integer>();

    /**
     * Listens on that UDP port (0: any free one).
     */
    public SipEndpoint(int port) throws SocketException {
        socket = new DatagramSocket(port);
        daemon(this::receive, "SIP receiver " + socket.getLocalPort()).start();
    }

    private static Thread daemon(Runnable task, String name) {
        Thread t = new Thread(task, name);
        t.setDaemon(true);
        return t;
    }

    /**
     * A registration of user at address (host[:port]) through this endpoint, not yet started;
     * the responses to its requests go to it.
     */
    public Registration createRegistration(String address, String user, String auth, String password, int ttl,
                                           String userAgent) throws Exception {
        Registration r = new Registration(this, address, user, auth, password, ttl, null, null, null, null, userAgent);
        clients.put(r.getCallId(), r);
        return r;
    }

    public String getTransport() {
        return "UDP";
    }

    public int getListenerPort() {
        return socket.getLocalPort();
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    public String createCallId() {
        return hex(16);
    }

    /**
     * A first CSeq well below 2^31 (§8.1.1.5), so that it can grow.
     */
    public int createSeqNumber() {
        return 1 + random.nextInt(1 << 16);
    }

    public String createTag() {
        return hex(8);
    }

    /**
     * Branches begin with RFC 3261's magic cookie (§8.1.1.7).
     */
    public String createBranchId() {
        return "z9hG4bK" + hex(12);
    }

    /**
     * This endpoint has no outbound proxy of its own, so a request keeps the route set it was
     * given (a Registration's proxy).
     */
    public void addOutboundRouteHeaders(Request request) {
    }

    /**
     * Where a request goes (RFC 3263 without SRV): the host and port of its first Route, else of
     * its request URI; 5060 when none is given.
     */
    private InetSocketAddress destination(Request request) throws Exception {
        Header route = request.getHeader("Route");
        URI uri = route != null ? sipAddressFactory.createAddress(route.getValue().split(",")[0]).getURI() : request.getRequestURI();
        if (!(uri instanceof SipURI)) throw new IOException("Cannot send to " + uri);
        SipURI sip = (SipURI) uri;
        String host = sip.getHost().startsWith("[") ? sip.getHost().substring(1, sip.getHost().length() - 1) : sip.getHost();
        return new InetSocketAddress(InetAddress.getByName(host), sip.getPort() == -1 ? 5060 : sip.getPort());
    }

    /**
     * Starts a non-INVITE client transaction: the request is retransmitted from T1 on, doubling
     * up to T2 (Timer E), until a final response or 64*T1 (Timer F, then the owner's
     * processTimeout). Responses go to the Registration whose Call-ID the request has.
     */
    public void sendRequest(Request request) throws Exception {
        byte[] data = request.encode();
        Transaction t = new Transaction(key(request.getTopVia().getBranch(), request.getCSeq().getMethod()),
                                        clients.get(request.getCallId()),
                                        new DatagramPacket(data, data.length, destination(request)));
        transactions.put(t.key, t);
        socket.send(t.packet);
        synchronized (t) {
            t.retransmit = timer.schedule(() -> retransmit(t), T1, TimeUnit.MILLISECONDS);
            t.timeout = timer.schedule(() -> timeout(t), 64 * T1, TimeUnit.MILLISECONDS);
        }
    }

    private static String key(String branch, String method) {
        return branch + " " + method;
    }

    private final class Transaction {
        final String key;
        final Registration owner;
        final DatagramPacket packet;
        long interval = T1;
        boolean proceeding;
        boolean terminated;
        ScheduledFuture<?> retransmit;
        ScheduledFuture<?> timeout;

        Transaction(String key, Registration owner, DatagramPacket packet) {
            this.key = key;
            this.owner = owner;
            this.packet = packet;
        }

        /**
         * Ends it; later responses (retransmissions among them) are dropped for T4 and
         * forgotten afterwards.
         */
        void terminate() {
            terminated = true;
            if (retransmit != null) retransmit.cancel(false);
            if (timeout != null) timeout.cancel(false);
            timer.schedule(() -> transactions.remove(key, this), T4, TimeUnit.MILLISECONDS);
        }
    }

    private void retransmit(Transaction t) {
        synchronized (t) {
            if (t.terminated) return;
            try {
                socket.send(t.packet);
            } catch (IOException ex) {
                ResourceStore.error("SIP retransmit", ex);
            }
            t.interval = t.proceeding ? T2 : Math.min(2 * t.interval, T2);
            t.retransmit = timer.schedule(() -> retransmit(t), t.interval, TimeUnit.MILLISECONDS);
        }
    }

    private void timeout(Transaction t) {
        synchronized (t) {
            if (t.terminated) return;
            t.terminate();
        }
        if (t.owner != null) t.owner.processTimeout();
    }

    private void receive() {
        byte[] buf = new byte[65535];
        while (!socket.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
                if (!new String(buf, 0, Math.min(p.getLength(), 8), StandardCharsets.ISO_8859_1).equalsIgnoreCase("SIP/2.0 ")) {
                    ResourceStore.toLog("SIP request from " + p.getSocketAddress() + " not served");
                    continue;
                }
                onResponse(Response.parse(buf, 0, p.getLength()));
            } catch (Exception ex) {
                if (!socket.isClosed()) ResourceStore.error("SIP receive", ex);
            }
        }
    }

    /**
     * Matches a response to its transaction by the top Via's branch and the CSeq method
     * (§17.1.3); strays and retransmissions after the final response are dropped.
     */
    private void onResponse(Response response) {
        Transaction t = transactions.get(key(response.getTopVia().getBranch(), response.getCSeq().getMethod()));
        if (t == null) return;
        synchronized (t) {
            if (t.terminated) return;
            if (response.getStatusCode() < 200) t.proceeding = true;
            else t.terminate();
        }
        if (t.owner != null) t.owner.processResponse(response);
    }

    /**
     * UDP keeps no connection: the request's transaction ends, so responses to it are dropped.
     */
    public void closeConnection(Request request) {
        Transaction t = transactions.get(key(request.getTopVia().getBranch(), request.getCSeq().getMethod()));
        if (t == null) return;
        synchronized (t) {
            if (!t.terminated) t.terminate();
        }
    }

    /**
     * Answers a challenge (RFC 2617 §3.2.2, RFC 3261 §22.4): Authorization for a 401's
     * WWW-Authenticate, Proxy-Authorization for a 407's Proxy-Authenticate. MD5 or MD5-sess,
     * qop auth (or auth-int) when offered, a fresh cnonce and a count per nonce.
     */
    public void addAuthorizationHeader(Request request, WWWAuthenticateHeader challenge, String user, String password)
            throws Exception {
        if (!"Digest".equalsIgnoreCase(challenge.getScheme())) throw new Exception("Unsupported scheme " + challenge.getScheme());
        String algorithm = challenge.getParameter("algorithm");
        if (algorithm != null && !algorithm.equalsIgnoreCase("MD5") && !algorithm.equalsIgnoreCase("MD5-sess")) {
            throw new Exception("Unsupported algorithm " + algorithm);
        }
        String realm = challenge.getParameter("realm");
        String nonce = challenge.getParameter("nonce");
        if (realm == null || nonce == null) throw new Exception("Challenge without realm or nonce");
        String qop = null;
        String offered = challenge.getParameter("qop");
        if (offered != null) {
            for (String q : offered.split(",")) {
                q = q.trim().toLowerCase();
                if (q.equals("auth") || (q.equals("auth-int") && qop == null)) qop = q;
            }
            if (qop == null) throw new Exception("Unsupported qop " + offered);
        }
        String nc = null;
        String cnonce = null;
        if (qop != null || (algorithm != null && algorithm.equalsIgnoreCase("MD5-sess"))) {
            cnonce = hex(8);
        }
        if (qop != null) {
            synchronized (nonceCounts) {
                if (nonceCounts.size() > 64) nonceCounts.clear();
                int count = nonceCounts.merge(nonce, 1, Integer::sum);
                nc = String.format("%08x", count);
            }
        }
        String uri = request.getRequestURI().toString();
        AuthorizationHeader h = challenge instanceof ProxyAuthenticateHeader
            ? sipHeaderFactory.createProxyAuthorizationHeader("Digest")
            : sipHeaderFactory.createAuthorizationHeader("Digest");
        h.setUsername(user);
        h.setPassword(password);
        h.setParameter("realm", realm);
        h.setParameter("nonce", nonce);
        h.setParameter("uri", uri);
        h.setParameter("response", digest(algorithm, user, realm, password, nonce, nc, cnonce, qop,
                                          request.getMethod(), uri, request.getContent()));
        if (algorithm != null) h.setParameter("algorithm", algorithm);
        if (cnonce != null) h.setParameter("cnonce", cnonce);
        h.setParameter("opaque", challenge.getParameter("opaque"));
        if (qop != null) {
            h.setParameter("qop", qop);
            h.setParameter("nc", nc);
        }
        request.addHeader(h);
    }

    /**
     * The request-digest of RFC 2617 §3.2.2.1: KD(H(A1), nonce:nc:cnonce:qop:H(A2)), or
     * KD(H(A1), nonce:H(A2)) without qop.
     */
    static String digest(String algorithm, String user, String realm, String password, String nonce, String nc,
                         String cnonce, String qop, String method, String uri, byte[] body) {
        String ha1 = md5(user + ":" + realm + ":" + password);
        if ("MD5-sess".equalsIgnoreCase(algorithm)) ha1 = md5(ha1 + ":" + nonce + ":" + cnonce);
        String a2 = method + ":" + uri;
        if ("auth-int".equals(qop)) a2 += ":" + md5(body);
        String ha2 = md5(a2);
        return qop == null ? md5(ha1 + ":" + nonce + ":" + ha2)
                           : md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2);
    }

    private static String md5(String s) {
        return md5(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(data)) {
                b.append(String.format("%02x", x));
            }
            return b.toString();
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    // ---- the registration table

    /**
     * A registration that a registrar accepted, by auth@address.
     */
    public void addRegistration(String key, Registration r) {
        registrations.put(key, r);
    }

    /**
     * The registrar's host (no port) that r registered at, for requests that come from it.
     */
    public void addRegistrationAddress(String host, Registration r) {
        registrationAddresses.put(host, r);
    }

    /**
     * Forgets r; true when it was held as accepted.
     */
    public boolean removeRegistration(Registration r) {
        clients.remove(r.getCallId(), r);
        registrationAddresses.values().remove(r);
        return registrations.values().remove(r);
    }

    /**
     * A new Call-ID for r after a lost registration; its responses follow it.
     */
    public CallIdHeader getNewRegistrationId(Registration r) {
        CallIdHeader id = new CallIdHeader(createCallId());
        clients.remove(r.getCallId(), r);
        clients.put(id.getCallId(), r);
        return id;
    }

    public void onRegistrationFound(String id) {
        ResourceStore.syslog("SIP registration found: " + id);
    }

    public void onRegistrationLost(String id) {
        ResourceStore.syslog("SIP registration lost: " + id);
    }
}
