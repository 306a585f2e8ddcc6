package com.smile.telephony.sip.address;

/**
 * A name-addr or addr-spec (RFC 3261 §20.10, §25.1): an optional display name and a URI. It is
 * always written as a name-addr, so the URI's own parameters stay inside the angle brackets.
 */
public class Address {

    private final String displayName;
    private final URI uri;

    public Address(String displayName, URI uri) {
        this.displayName = displayName;
        this.uri = uri;
    }

    public String getDisplayName() {
        return displayName;
    }

    public URI getURI() {
        return uri;
    }

    public String toString() {
        String name = displayName == null || displayName.isEmpty() ? ""
            : "\"" + displayName.replace("\\", "\\\\").replace("\"", "\\\"") + "\" ";
        return name + "<" + uri + ">";
    }
}
