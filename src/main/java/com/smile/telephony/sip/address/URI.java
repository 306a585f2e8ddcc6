package com.smile.telephony.sip.address;

/**
 * An absolute URI (RFC 3986) kept as written, such as tel: in a name-addr. SipURI parses sip:
 * and sips: ones into their parts.
 */
public class URI {

    protected String scheme;
    private String text;

    protected URI() {
    }

    public URI(String text) throws java.text.ParseException {
        int n = text.indexOf(':');
        if (n <= 0) throw new java.text.ParseException("No scheme in URI: " + text, 0);
        this.scheme = text.substring(0, n).toLowerCase();
        this.text = text;
    }

    public String getScheme() {
        return scheme;
    }

    public boolean equals(Object o) {
        return o instanceof URI && !(o instanceof SipURI) && text.equalsIgnoreCase(((URI) o).text);
    }

    public int hashCode() {
        return text.toLowerCase().hashCode();
    }

    public String toString() {
        return text;
    }
}
