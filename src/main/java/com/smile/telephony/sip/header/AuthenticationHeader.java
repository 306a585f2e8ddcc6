/*
 * Parses a challenge or credential value into a scheme and an ordered map of auth-params, and
 * writes it back quoted as each subclass's isQuoted decides. getValue is built from the map, so
 * the Header value passed up stays null.
 */
package com.smile.telephony.sip.header;

import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A scheme and comma-separated auth-params (RFC 2617 §1.2, §3.2; RFC 3261 §20.27, §20.44,
 * §20.7, §20.28): challenges and credentials.
 */
public abstract class AuthenticationHeader extends Header {

    private final String scheme;
    /**
     * Keys are lower-cased, values stripped of quotes and escapes; a repeated key keeps its last
     * value.
     */
    private final Map<String, String> parameters = new LinkedHashMap<String, String>();

    /**
     * Parses 'Digest realm="r", nonce="n", algorithm=MD5' (or a scheme alone); quoted values lose
     * their quotes and escapes.
     */
    protected AuthenticationHeader(String name, String value) throws ParseException {
        super(name, null);
        value = value.trim();
        int sp = value.indexOf(' ');
        scheme = sp == -1 ? value : value.substring(0, sp);
        int i = sp == -1 ? value.length() : sp + 1;
        // Each round reads one key=value and leaves i just past the comma ending it. Example:
        // 'Digest realm="a, b", algorithm=MD5' gives realm "a, b" and algorithm "MD5", since the
        // comma inside quotes does not end the pair.
        while (i < value.length()) {
            int eq = value.indexOf('=', i);
            if (eq == -1) throw new ParseException("Bad auth-param in " + value, i);
            String key = value.substring(i, eq).trim().toLowerCase();
            StringBuilder v = new StringBuilder();
            i = eq + 1;
            while (i < value.length() && value.charAt(i) == ' ') i++;
            if (i < value.length() && value.charAt(i) == '"') {
                for (i++; i < value.length() && value.charAt(i) != '"'; i++) {
                    // A backslash drops itself and keeps the next character, so an escaped quote
                    // stays in the value.
                    if (value.charAt(i) == '\\' && i + 1 < value.length()) i++;
                    v.append(value.charAt(i));
                }
                if (i >= value.length()) throw new ParseException("Unclosed quote in " + value, i);
                i++;
            }
            while (i < value.length() && value.charAt(i) != ',') v.append(value.charAt(i++));
            parameters.put(key, v.toString().trim());
            i++;
        }
    }

    public String getScheme() {
        return scheme;
    }

    public String getParameter(String name) {
        return parameters.get(name.toLowerCase());
    }

    public void setParameter(String name, String value) {
        if (value == null) parameters.remove(name.toLowerCase());
        else parameters.put(name.toLowerCase(), value);
    }

    /**
     * Whether a parameter is written as a quoted-string; the others are tokens.
     */
    protected abstract boolean isQuoted(String name);

    public String getValue() {
        StringBuilder b = new StringBuilder(scheme);
        String sep = " ";
        for (Map.Entry<String, String> e : parameters.entrySet()) {
            b.append(sep).append(e.getKey()).append('=');
            // Backslashes are escaped before quotes, so the backslashes added for quotes are not
            // doubled.
            if (isQuoted(e.getKey())) b.append('"').append(e.getValue().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            else b.append(e.getValue());
            sep = ", ";
        }
        return b.toString();
    }
}
