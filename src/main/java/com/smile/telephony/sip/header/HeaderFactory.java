package com.smile.telephony.sip.header;

import java.text.ParseException;

import com.smile.telephony.sip.address.Address;

/**
 * Makes the headers of SIP messages (SipEndpoint.sipHeaderFactory), and parses a received one
 * into its class by name.
 */
public class HeaderFactory {

    /**
     * Full names of the compact forms (RFC 3261 §7.3.3), lower case.
     */
    private static final String[][] COMPACT = {
        {"i", "Call-ID"}, {"m", "Contact"}, {"e", "Content-Encoding"}, {"l", "Content-Length"},
        {"c", "Content-Type"}, {"f", "From"}, {"s", "Subject"}, {"k", "Supported"}, {"t", "To"}, {"v", "Via"}
    };

    /**
     * The full name of a header as written in a message (compact or any case), for comparison
     * without case.
     */
    public static String fullName(String name) {
        for (String[] c : COMPACT) {
            if (c[0].equalsIgnoreCase(name)) return c[1];
        }
        return name;
    }

    public UserAgentHeader createUserAgentHeader(String product) {
        return new UserAgentHeader(product);
    }

    public ToHeader createToHeader(Address address, String tag) {
        return new ToHeader(address, tag);
    }

    public FromHeader createFromHeader(Address address, String tag) {
        return new FromHeader(address, tag);
    }

    /**
     * With rport (RFC 3581): the sent-by is only what this host thinks it is, so the response
     * goes back to where the request came from.
     */
    public ViaHeader createViaHeader(String host, int port, String transport, String branch) {
        ViaHeader via = new ViaHeader(host, port, transport, branch);
        via.setParameter("rport", null);
        return via;
    }

    public CSeqHeader createCSeqHeader(int seqNumber, String method) {
        return new CSeqHeader(seqNumber, method);
    }

    public ExpiresHeader createExpiresHeader(int seconds) {
        return new ExpiresHeader(seconds);
    }

    public MaxForwardsHeader createMaxForwardsHeader(int hops) {
        return new MaxForwardsHeader(hops);
    }

    public ContactHeader createContactHeader(Address address) {
        return new ContactHeader(address);
    }

    public Header createAllowHeader(String methods) {
        return new Header("Allow", methods);
    }

    public Header createRouteHeader(Address address) {
        return new Header("Route", address.toString());
    }

    public AuthorizationHeader createAuthorizationHeader(String scheme) throws ParseException {
        return new AuthorizationHeader("Authorization", scheme);
    }

    public AuthorizationHeader createProxyAuthorizationHeader(String scheme) throws ParseException {
        return new AuthorizationHeader("Proxy-Authorization", scheme);
    }

    /**
     * A received header: the classes above for the names they stand for, a plain Header for the
     * rest.
     */
    public Header createHeader(String name, String value) throws ParseException {
        name = fullName(name);
        switch (name.toLowerCase()) {
          case "to":                 return new ToHeader(value);
          case "from":               return new FromHeader(value);
          case "contact":            return new ContactHeader(value);
          case "via":                return new ViaHeader(value);
          case "cseq":               return new CSeqHeader(value);
          case "call-id":            return new CallIdHeader(value);
          case "www-authenticate":   return new WWWAuthenticateHeader(value);
          case "proxy-authenticate": return new ProxyAuthenticateHeader(value);
          case "expires":
              try {
                  return new ExpiresHeader(Integer.parseInt(value.trim()));
              } catch (NumberFormatException ex) {
                  throw new ParseException("Bad Expires: " + value, 0);
              }
          default:                   return new Header(name, value.trim());
        }
    }
}
