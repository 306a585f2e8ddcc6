package com.smile.telephony.sip.header;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Base64;

/**
 * Authorization, or Proxy-Authorization (RFC 3261 §20.7, §20.28): Digest credentials
 * (RFC 2617 §3.2.2), or Basic ones (RFC 7617) where a transport asks for them.
 */
public class AuthorizationHeader extends AuthenticationHeader {

    private String username;
    private String password;

    public AuthorizationHeader(String name, String scheme) throws ParseException {
        super(name, scheme);
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
        if (!isBasic()) setParameter("username", username);
    }

    /**
     * Basic sends it (base64 of user:password); Digest keeps it out of the header.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    private boolean isBasic() {
        return "Basic".equalsIgnoreCase(getScheme());
    }

    protected boolean isQuoted(String name) {
        return !name.equals("algorithm") && !name.equals("qop") && !name.equals("nc");
    }

    public String getValue() {
        if (!isBasic()) return super.getValue();
        String pair = (username == null ? "" : username) + ":" + (password == null ? "" : password);
        return getScheme() + " " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8));
    }
}
