/*
 * Keeps the parameters of a header in an ordered map, filled by parseParameters from the text
 * after the address or sent-by and written back by encodeParameters.
 */
package com.smile.telephony.sip.header;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A header whose value ends in ;name=value parameters (To, From, Contact, Via). Names are kept in
 * lower case; a parameter without a value has "".
 */
public abstract class ParametersHeader extends Header {

    private final Map<String, String> parameters = new LinkedHashMap<String, String>();

    protected ParametersHeader(String name) {
        super(name, null);
    }

    public String getParameter(String name) {
        return parameters.get(name.toLowerCase());
    }

    public void setParameter(String name, String value) {
        // Null becomes "", so both are written as a bare name, while getParameter returns null
        // only for an absent name.
        parameters.put(name.toLowerCase(), value == null ? "" : value);
    }

    /**
     * Reads ";a=b;c" (a quoted value may hold ';').
     */
    protected void parseParameters(String text) {
        // Text before the first ';' is skipped, and each parameter runs to the next ';' outside
        // double quotes. Example: ';tag=x;lr;q="a;b"' gives tag=x, lr="" and q="a;b" with its
        // quotes kept; an empty piece such as ';;' is dropped and a repeated name keeps its last
        // value.
        int i = 0;
        while (i < text.length()) {
            int semi = text.indexOf(';', i);
            if (semi == -1) break;
            int end = semi + 1;
            boolean quoted = false;
            while (end < text.length() && (quoted || text.charAt(end) != ';')) {
                if (text.charAt(end) == '"') quoted = !quoted;
                end++;
            }
            String p = text.substring(semi + 1, end).trim();
            int e = p.indexOf('=');
            if (!p.isEmpty()) setParameter(e == -1 ? p : p.substring(0, e).trim(), e == -1 ? "" : p.substring(e + 1).trim());
            i = end;
        }
    }

    protected String encodeParameters() {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> e : parameters.entrySet()) {
            b.append(';').append(e.getKey());
            if (!e.getValue().isEmpty()) b.append('=').append(e.getValue());
        }
        return b.toString();
    }
}
