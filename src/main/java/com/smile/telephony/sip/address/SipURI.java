/*
 * Parses a sip: or sips: URI into user, password, host, port, parameters and header part, writes
 * it back with toString, and compares two of them by the rules its equals comment gives. The
 * constructor cuts the text in a fixed order and ends in setHost, which also takes off a port.
 * equals relies on unescape for user and password and on isSignificant for parameters present on
 * one side only.
 */
package com.smile.telephony.sip.address;

import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A sip: or sips: URI (RFC 3261 §19.1): user[:password]@host[:port];params?headers. Port -1 means
 * none was given, and equals compares as §19.1.4 says.
 */
public class SipURI extends URI {

    private String user;
    private String password;
    private String host;
    private int port = -1;
    /**
     * Names are lower-cased on parse and on lookup, values kept as written, and a parameter
     * without '=' holds ""; a repeated name keeps its first place but its last value.
     */
    private final Map<String, String> parameters = new LinkedHashMap<String, String>();
    /**
     * The raw text after '?', or null when there is none; it is neither split nor unescaped.
     */
    private String headers;

    public SipURI(String text) throws ParseException {
        int n = text.indexOf(':');
        scheme = n <= 0 ? "" : text.substring(0, n).toLowerCase();
        if (!scheme.equals("sip") && !scheme.equals("sips")) throw new ParseException("Not a SIP URI: " + text, 0);
        String rest = text.substring(n + 1);
        // The '?' part is cut off first, so a ';' or '@' inside it never reaches the later steps.
        n = rest.indexOf('?');
        if (n != -1) {
            headers = rest.substring(n + 1);
            rest = rest.substring(0, n);
        }
        n = rest.indexOf('@');
        if (n != -1) {
            String userinfo = rest.substring(0, n);
            rest = rest.substring(n + 1);
            int c = userinfo.indexOf(':');
            user = c == -1 ? userinfo : userinfo.substring(0, c);
            if (c != -1) password = userinfo.substring(c + 1);
        }
        n = rest.indexOf(';');
        if (n != -1) {
            for (String p : rest.substring(n + 1).split(";")) {
                if (p.isEmpty()) continue;
                int e = p.indexOf('=');
                parameters.put((e == -1 ? p : p.substring(0, e)).toLowerCase(), e == -1 ? "" : p.substring(e + 1));
            }
            rest = rest.substring(0, n);
        }
        // An empty host is rejected only after setHost has split any port off.
        setHost(rest);
        if (host.isEmpty()) throw new ParseException("No host in URI: " + text, 0);
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getHost() {
        return host;
    }

    /**
     * A host with a port ("host:5080", "[::1]:5080") sets both.
     */
    public void setHost(String host) throws ParseException {
        // A trailing ":digits" is a port unless the last ':' is inside an IPv6 reference:
        // "[::1]:5080" gives host "[::1]" and port 5080, while "[::1]" has a ']' after its last
        // ':' and gets no port. With no port part the current port is left as it was, and a
        // non-numeric port raises ParseException.
        int n = host.lastIndexOf(':');
        if (n != -1 && host.indexOf(']', n) == -1 && (!host.startsWith("[") || host.charAt(n - 1) == ']')) {
            try {
                port = Integer.parseInt(host.substring(n + 1));
            } catch (NumberFormatException ex) {
                throw new ParseException("Bad port in " + host, n + 1);
            }
            host = host.substring(0, n);
        }
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getParameter(String name) {
        return parameters.get(name.toLowerCase());
    }

    public void setTransportParam(String transport) {
        parameters.put("transport", transport.toLowerCase());
    }

    public String getTransportParam() {
        return parameters.get("transport");
    }

    /**
     * RFC 3261 §19.1.4: user and password by their unescaped characters, host without case, the
     * port only as given (no port differs from 5060), the transport, user, ttl, method and maddr
     * parameters when either URI has them, other parameters when both have them, and the headers.
     */
    public boolean equals(Object o) {
        if (!(o instanceof SipURI)) return false;
        SipURI u = (SipURI) o;
        if (!scheme.equals(u.scheme) || !host.equalsIgnoreCase(u.host) || port != u.port) return false;
        if (!Objects.equals(unescape(user), unescape(u.user)) || !Objects.equals(unescape(password), unescape(u.password))) return false;
        // A parameter on both sides must match with value case ignored; one on only one side makes
        // the URIs unequal only for the names isSignificant lists. Example: ";transport=udp"
        // against no parameters is unequal, ";foo=1" against none is equal.
        for (Map.Entry<String, String> e : parameters.entrySet()) {
            String other = u.parameters.get(e.getKey());
            if (other != null ? !other.equalsIgnoreCase(e.getValue()) : isSignificant(e.getKey())) return false;
        }
        for (String name : u.parameters.keySet()) {
            if (!parameters.containsKey(name) && isSignificant(name)) return false;
        }
        return Objects.equals(headers, u.headers);
    }

    private static boolean isSignificant(String name) {
        return name.equals("transport") || name.equals("user") || name.equals("ttl") || name.equals("method") || name.equals("maddr");
    }

    /**
     * Each %XX becomes the char of that hex value, so "a%20b" reads "a b"; a '%' without two valid
     * hex digits after it is kept as written.
     */
    private static String unescape(String s) {
        if (s == null || s.indexOf('%') == -1) return s;
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()) {
                try {
                    b.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
                    i += 2;
                    continue;
                } catch (NumberFormatException ex) {
                    // not an escape: kept as written
                }
            }
            b.append(c);
        }
        return b.toString();
    }

    /**
     * Parameters, password and headers are left out, so URIs that equals accepts despite differing
     * non-significant parameters still hash alike.
     */
    public int hashCode() {
        return Objects.hash(scheme, unescape(user), host.toLowerCase(), port);
    }

    /**
     * A port of -1 is left out, and a parameter holding "" is written as a bare name.
     */
    public String toString() {
        StringBuilder b = new StringBuilder(scheme).append(':');
        if (user != null) {
            b.append(user);
            if (password != null) b.append(':').append(password);
            b.append('@');
        }
        b.append(host);
        if (port != -1) b.append(':').append(port);
        for (Map.Entry<String, String> e : parameters.entrySet()) {
            b.append(';').append(e.getKey());
            if (!e.getValue().isEmpty()) b.append('=').append(e.getValue());
        }
        if (headers != null) b.append('?').append(headers);
        return b.toString();
    }
}
