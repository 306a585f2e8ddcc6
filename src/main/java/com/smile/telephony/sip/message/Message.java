/*
 * Holds a message's headers in the order they were added or parsed plus its body, fills them from
 * raw bytes through parseHeaders, and writes the message back with encode. Lookup by name goes
 * through HeaderFactory.fullName, so compact and full forms find the same headers, and the typed
 * getters cast what createHeader produced. Parsing reads Content-Length only to size the body and
 * stores no header for it, and encode writes it from the body length.
 */
package com.smile.telephony.sip.message;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import com.smile.telephony.sip.SipEndpoint;
import com.smile.telephony.sip.header.CallIdHeader;
import com.smile.telephony.sip.header.CSeqHeader;
import com.smile.telephony.sip.header.Header;
import com.smile.telephony.sip.header.HeaderFactory;
import com.smile.telephony.sip.header.ViaHeader;

/**
 * What requests and responses share (RFC 3261 §7): a start line, headers in their order, and a
 * body whose Content-Length is written on encoding.
 */
public abstract class Message {

    private final List<Header> headers = new ArrayList<Header>();
    /**
     * Starts empty rather than null, so encode works for a message without a body.
     */
    private byte[] content = new byte[0];

    protected abstract String getStartLine();

    public void addHeader(Header header) {
        headers.add(header);
    }

    /**
     * The first header of that name (full or compact, any case), or null.
     */
    public Header getHeader(String name) {
        ListIterator<Header> it = getHeaders(name);
        return it.hasNext() ? it.next() : null;
    }

    public ListIterator<Header> getHeaders(String name) {
        String full = HeaderFactory.fullName(name);
        List<Header> found = new ArrayList<Header>();
        // Stored names are compared as written; headers made by createHeader already carry full
        // names.
        for (Header h : headers) {
            if (h.getName().equalsIgnoreCase(full)) found.add(h);
        }
        return found.listIterator();
    }

    public String getCallId() {
        Header h = getHeader("Call-ID");
        // The cast needs the header to have been made as the typed class, as createHeader does; a
        // plain Header of that name would throw ClassCastException.
        return h == null ? null : ((CallIdHeader) h).getCallId();
    }

    public CSeqHeader getCSeq() {
        return (CSeqHeader) getHeader("CSeq");
    }

    /**
     * The first Via in list order is the topmost one in the message.
     */
    public ViaHeader getTopVia() {
        return (ViaHeader) getHeader("Via");
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public byte[] encode() {
        StringBuilder b = new StringBuilder(getStartLine()).append("\r\n");
        for (Header h : headers) {
            b.append(h).append("\r\n");
        }
        // The length written is the byte length of the body, not a character count.
        b.append("Content-Length: ").append(content.length).append("\r\n\r\n");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(b.toString().getBytes(StandardCharsets.UTF_8));
        out.writeBytes(content);
        return out.toByteArray();
    }

    public String toString() {
        return new String(encode(), StandardCharsets.UTF_8);
    }

    /**
     * Reads the header lines (folded lines joined, §7.3.1) and the body, which Content-Length
     * bounds, into this message, and returns the start line.
     */
    protected String parseHeaders(byte[] data, int offset, int length) throws ParseException {
        // ISO-8859-1 maps each byte to one char, so string indexes here are byte offsets into
        // data; the head is decoded again as UTF-8 below.
        String text = new String(data, offset, length, StandardCharsets.ISO_8859_1);
        int end = text.indexOf("\r\n\r\n");
        int bodyStart = end + 4;
        if (end == -1) {
            end = text.indexOf("\n\n");
            bodyStart = end + 2;
        }
        // With no blank line at all, everything is head and the body is empty.
        if (end == -1) {
            end = text.length();
            bodyStart = end;
        }
        String head = new String(text.substring(0, end).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        String[] lines = head.replaceAll("\r?\n[ \t]+", " ").split("\r?\n");
        // The body defaults to all bytes after the blank line, and a Content-Length can only
        // shorten it. Example: 120 bytes after it with Content-Length 100 gives a 100-byte body,
        // with 500 gives 120, and a negative value gives none.
        int contentLength = length - bodyStart;
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            // The error offset is the line index, not a character position.
            if (colon <= 0) throw new ParseException("Bad header line: " + lines[i], i);
            String name = lines[i].substring(0, colon).trim();
            String value = lines[i].substring(colon + 1).trim();
            if (HeaderFactory.fullName(name).equalsIgnoreCase("Content-Length")) {
                try {
                    contentLength = Math.min(Integer.parseInt(value), contentLength);
                } catch (NumberFormatException ex) {
                    throw new ParseException("Bad Content-Length: " + value, i);
                }
                continue;
            }
            // A list header adds one header per comma-separated value, in order.
            for (String v : isList(name) ? split(value) : List.of(value)) {
                addHeader(SipEndpoint.sipHeaderFactory.createHeader(name, v));
            }
        }
        content = new byte[Math.max(contentLength, 0)];
        System.arraycopy(data, offset + bodyStart, content, 0, content.length);
        return lines[0];
    }

    /**
     * Headers whose comma-separated values are each a header (§7.3.1); the challenge and
     * credential headers hold commas of their own.
     */
    private static boolean isList(String name) {
        String n = HeaderFactory.fullName(name);
        return n.equalsIgnoreCase("Contact") || n.equalsIgnoreCase("Via") || n.equalsIgnoreCase("Route") || n.equalsIgnoreCase("Record-Route");
    }

    /**
     * Splits at commas outside quotes and angle brackets.
     */
    private static List<String> split(String value) {
        // A quote toggles unless a backslash precedes it, and '<' and '>' track depth, so '"Desk,
        // 2" <sip:a@h>, <sip:b@h>' splits into two parts.
        List<String> parts = new ArrayList<String>();
        boolean quoted = false;
        int angle = 0, start = 0;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '"' && (i == 0 || value.charAt(i - 1) != '\\')) quoted = !quoted;
            else if (!quoted && c == '<') angle++;
            else if (!quoted && c == '>') angle--;
            else if (!quoted && angle == 0 && c == ',') {
                parts.add(value.substring(start, i).trim());
                start = i + 1;
            }
        }
        parts.add(value.substring(start).trim());
        return parts;
    }
}
